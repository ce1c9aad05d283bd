/*
 * Reports the heap's total, free and used bytes on a form once a second and draws a chart of
 * recent free-memory samples. Commands let the user allocate byte arrays of a chosen size to
 * consume memory, drop them all, or ask for garbage collection. A timer thread started in the
 * constructor calls updateDisplay, while commandAction runs on the UI side, so both touch the
 * shared fields blocks and reservedTotal.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MM extends MIDlet implements CommandListener
{
  private Display       display;
  private Displayable   savedDisplayable;

  private Form          form;

  private Command       exitCommand       = new Command("Выход", Command.ITEM, 0);
  private Command       minimizeCommand   = new Command("Свернуть", Command.ITEM, 0);
  private Command       infoCommand       = new Command("Информация", Command.ITEM, 0);
  private Command       reserveCommand    = new Command("Резервировать ", Command.ITEM, 0);
  private Command       freeCommand       = new Command("Освободить", Command.ITEM, 0);
  private Command       resetCommand      = new Command("Сброс памяти", Command.ITEM, 0);

  private StringItem    totalItem         = new StringItem("Всего (байт):", "");
  private StringItem    freeItem          = new StringItem("Свободно (байт):", "");
  private StringItem    usedItem          = new StringItem("Используется (байт):", "");
  private TextField     sizeField         = new TextField("Размер для резервации:", "256000", 16, TextField.NUMERIC);
  /**
   * Holds every reserved array so it stays reachable and cannot be collected until it is removed.
   */
  private Vector        blocks            = new Vector();
  private ChoiceGroup   autoResetGroup    = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[]{" авто сброс"}, null);
  private Image         chartImage        = Image.createImage(128, 64);
  private ImageItem     chartItem         = new ImageItem("", chartImage, ImageItem.LAYOUT_CENTER, "");
  /**
   * Circular buffer with one free-memory sample per pixel column of the chart.
   */
  private int[]         history           = new int[chartImage.getWidth()];
  /**
   * Slot that the next sample is written to.
   */
  private int           historyIndex      = 0;
  
  /**
   * Sum of the sizes of successful reservations, shown in brackets after the used count.
   */
  private int           reservedTotal     = 0;
  private Timer         timer;

  public MM()
  {
    display = Display.getDisplay(this);
    form = new Form("MemoryManager");

    form.append(totalItem);
    form.append(freeItem);
    form.append(usedItem);
    form.append(chartItem);
    form.append(sizeField);
    form.append(autoResetGroup);
    form.addCommand(reserveCommand);
    form.addCommand(freeCommand);
    form.addCommand(resetCommand);
    form.addCommand(infoCommand);
    form.addCommand(minimizeCommand);
    form.addCommand(exitCommand);
    form.setCommandListener(this);
    
    // The task first runs at once and then every 1000 ms until destroyApp cancels the timer,
    // including while the app is paused.
    timer = new Timer();
    timer.scheduleAtFixedRate(new TimerTask()
    {
      public void run()
      {
        updateDisplay();
      }
    }, 0, 1000);

  }

  public final void startApp()
  {
    // Null on first start and after destroyApp, so the main form is shown then.
    if ( savedDisplayable == null )
    {
      display.setCurrent(form);
    }
    else
    {
      display.setCurrent(savedDisplayable);
    }
  }

  public final void pauseApp()
  {
    savedDisplayable = display.getCurrent();
  }

  public final void destroyApp(boolean unconditional)
  {
    timer.cancel();
    savedDisplayable = null;
    display.setCurrent(null);
  }
  
  private void minimizeApp()
  {
    // Saves the current screen so that startApp restores it when the app is resumed.
    pauseApp();
    notifyPaused();
    display.setCurrent(null);
  }
  
  private void quitApp()
  {
    destroyApp(false);
    notifyDestroyed();
  }
  
  public final void commandAction(Command command, Displayable displayable)
  {
    if ( command == exitCommand )
    {
      quitApp();
    }
    else if ( command == minimizeCommand )
    {
      minimizeApp();
    }
    else if ( command == infoCommand )
    {
      Alert alert = new Alert("Информация");
      alert.setString("Author Name\r\n"+
        "t. Sampletown, 2008\r\n\r\n"+
        "Перевод от Translator \r\n"+
        "translator@mail.example");

      alert.setTimeout(Alert.FOREVER);
      display.setCurrent(alert, form);

      return;
    }
    else if ( command == reserveCommand )
    {
      try
      {
        // An empty field makes parseInt throw and a negative size makes the allocation throw, and
        // both go to the Throwable branch.
        int size = Integer.parseInt(sizeField.getString());
        blocks.addElement(new byte[size]);
        // Runs only after the allocation succeeds, so a failed reservation leaves the total
        // unchanged.
        reservedTotal += size;
      }
      catch (OutOfMemoryError oome)
      {
        Alert alert = new Alert("Недостаточно памяти");
        alert.setString(""+oome.getMessage());
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, form);

        return;
      }
      catch (Throwable t)
      {
        Alert alert = new Alert("Throwable");
        alert.setString(""+t.getMessage());
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, form);

        return;
      }
    }
    else if ( command == freeCommand )
    {
      // Dropping the references only makes the arrays collectable, so free memory rises after the
      // next collection.
      while ( blocks.size() > 0 )
      {
        blocks.removeElementAt(0);
      }
      
      reservedTotal = 0;
    }
    else if ( command == resetCommand )
    {
      Runtime.getRuntime().gc();
      System.gc();
    }
  }

  // Groups the digits in threes, separated by spaces.
  private static String formatBytes(long bytes)
  {
    String data = "";

    String str = ""+bytes;
    // Walks the digits from the last to the first, adding a space before every third one, so
    // 1234567 becomes "1 234 567 " and trim removes the trailing space.
    for ( int i=0; i<str.length(); i++ )
    {
      if ( i%3 == 0 )
      {
        data = " "+data;
      }
      data = str.substring(str.length()-1-i, str.length()-i)+data;
    }

    return data.trim();
  }

  public final void updateDisplay()
  {
    // The choice group has one entry, so one flag holds its state.
    boolean flags[] = new boolean[1];
    autoResetGroup.getSelectedFlags(flags);
    if ( flags[0] )
    {
      Runtime.getRuntime().gc();
      System.gc();
    }

    Runtime runtime = Runtime.getRuntime();
    long free = runtime.freeMemory();
    long total = runtime.totalMemory();

    totalItem.setText(formatBytes(total));
    freeItem.setText(formatBytes(free));
    usedItem.setText(formatBytes(total-free)+" ("+formatBytes(reservedTotal)+")");

    // Stores the sample in the current slot before drawing, so the rightmost column always shows
    // it.
    history[historyIndex] = (int)free;

    Image img = chartImage;
    Graphics g = img.getGraphics();
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, img.getWidth(), img.getHeight());
    g.setColor(0, 0, 0);
    g.drawLine(0, 0, 0, img.getHeight());
    g.drawLine(0, img.getHeight()-1, img.getWidth(), img.getHeight()-1);
    g.setColor(0, 0, 255);

    // Walk the circular history buffer backwards from the newest sample, drawing right to left.
    int index = historyIndex;
    for ( int i=img.getWidth()-1; i>=0; i-- )
    {
      long sample = history[index];
      // The bar height is free memory as a share of the image height, so with total 2,000,000,
      // free 500,000 and height 64 the bar is 16 pixels. Slots not yet filled hold 0 and draw an
      // empty bar.
      long h = (sample * img.getHeight()) / total;
      g.drawLine(i, img.getHeight()-1, i, img.getHeight() - (int)h);

      index --;
      if ( index < 0 )
      {
        index = img.getWidth()-1;
      }
    }

    chartItem.setImage(img);

    // Moves to the oldest slot after drawing, so the next tick overwrites it and wraps to 0 after
    // the last column.
    historyIndex ++;
    if ( historyIndex >= img.getWidth() )
      historyIndex = 0;
  }
}
