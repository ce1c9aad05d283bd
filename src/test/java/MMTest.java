/*
 * JUnit tests that launch the MM MIDlet headless in MicroEmulator before every test, wait for its
 * form and then drive it only through its commands and form items, as a user would. The helpers
 * poll the emulator's display. await waits for a screen type, command and fire find and trigger a
 * command by label, tick waits for the chart to be redrawn, and reserve fills the size field and
 * fires the reserve command. Every check reads form items by index, so the tests rely on item
 * order: readouts at 0 to 2, chart at 3, size field at 4 and the auto reset choice at 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts MM headless in MicroEmulator for each test and uses it as a user would.
 */
public class MMTest
{
  /**
   * Matches digits grouped in threes by single spaces, with one to three digits in the lead group,
   * e.g. "8 000 000".
   */
  private static final String GROUPED = "\\d{1,3}( \\d{3})*";

  private MIDlet        mm;
  private Form          form;

  @Before
  public void start() throws Exception
  {
    // Runs before every test, starting the emulator without a window on the MIDlet class MM.
    Headless.main(new String[]{"--appclassloader", "system", "MM"});
    mm = MIDletBridge.getCurrentMIDlet();
    // The form is kept so that later assertSame checks can prove the MIDlet shows this same Form
    // instance again.
    form = (Form)await(Form.class);
  }

  private DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess(mm).getDisplayAccess();
  }

  private Displayable await(Class type) throws InterruptedException
  {
    // Polls at most 50 times at 100 ms, about five seconds, then fails with a message such as "no
    // Alert".
    for ( int i=0; !type.isInstance(display().getCurrent()); i++ )
    {
      assertTrue("no " + type.getSimpleName(), i < 50);
      Thread.sleep(100);
    }
    return display().getCurrent();
  }

  private Command command(String label)
  {
    // Only the commands of the screen now shown are searched, and labels must match exactly,
    // including the trailing space of the reserve label.
    for ( Object ui : display().getCurrentUI().getCommandsUI() )
    {
      Command command = ((CommandUI)ui).getCommand();
      if ( command.getLabel().equals(label) )
      {
        return command;
      }
    }
    throw new AssertionError("no command " + label);
  }

  private void fire(String label)
  {
    // Hands the command to the display's commandAction with the current screen, as pressing it
    // would.
    display().commandAction(command(label), display().getCurrent());
  }

  private String text(int index)
  {
    return ((StringItem)form.get(index)).getText();
  }

  private ImageItem chart()
  {
    return (ImageItem)form.get(3);
  }

  // Waits for two refreshes, so that the second one began after whatever came before.
  private void tick() throws InterruptedException
  {
    for ( int n=0; n<2; n++ )
    {
      Image last = chart().getImage();
      // A refresh is seen only when a new Image object replaces the old one, since references are
      // compared and not pixels.
      for ( int i=0; chart().getImage() == last; i++ )
      {
        assertTrue("no refresh", i < 50);
        Thread.sleep(100);
      }
    }
  }

  private void reserve(String size)
  {
    ((TextField)form.get(4)).setString(size);
    fire("Резервировать ");
  }

  private static long number(String grouped)
  {
    // Spaces are stripped, so "8 000 000" parses as 8000000.
    return Long.parseLong(grouped.replace(" ", ""));
  }

  private long used()
  {
    // The used readout has the form "<in use> (<reserved>)", and only the part before " (" is
    // parsed.
    return number(text(2).substring(0, text(2).indexOf(" (")));
  }

  @Test
  public void startShowsTheFormWithItsCommands()
  {
    assertEquals("MemoryManager", form.getTitle());
    assertEquals("Всего (байт):", form.get(0).getLabel());
    assertEquals("Свободно (байт):", form.get(1).getLabel());
    assertEquals("Используется (байт):", form.get(2).getLabel());
    assertEquals(128, chart().getImage().getWidth());
    assertEquals("256000", ((TextField)form.get(4)).getString());
    assertEquals(" авто сброс", ((ChoiceGroup)form.get(5)).getString(0));
    for ( String label : new String[]{"Резервировать ", "Освободить", "Сброс памяти", "Информация", "Свернуть", "Выход"} )
    {
      command(label);
    }
  }

  @Test
  public void readoutRefreshesWithGroupedDigitsAndChartsFreeMemory() throws Exception
  {
    reserve("256000");
    tick();
    Image image = chart().getImage();
    assertTrue(text(0), text(0).matches(GROUPED));
    assertTrue(text(1), text(1).matches(GROUPED));
    // The reserved total appears grouped in parentheses after the amount in use.
    assertTrue(text(2), text(2).matches(GROUPED + " \\(256 000\\)"));

    int[] column = new int[64];
    // Reads 64 pixels from column 127, the last of the 128-pixel-wide chart, one pixel per row.
    image.getRGB(column, 0, 1, 127, 0, 1, 64);
    int blue = 0;
    for ( int rgb : column )
    {
      blue += (rgb & 0xFFFFFF) == 0x0000FF ? 1 : 0;
    }
    // Expects free * 64 / total blue pixels with integer division, e.g. 30000000 free of 60000000
    // gives 32.
    assertEquals(number(text(1)) * 64 / number(text(0)), blue);
  }

  @Test
  public void reservationsAddUp() throws Exception
  {
    reserve("3000000");
    reserve("5000000");
    tick();
    assertTrue(text(2), text(2).endsWith(" (8 000 000)"));
  }

  @Test
  public void failedReservationsAlertAndCountNothing() throws Exception
  {
    // An empty size must raise an alert titled "Throwable", and 2147483647 bytes one reporting too
    // little memory.
    String[][] cases = {{"", "Throwable"}, {"2147483647", "Недостаточно памяти"}};
    for ( String[] c : cases )
    {
      reserve(c[0]);
      Alert alert = (Alert)await(Alert.class);
      assertEquals(c[1], alert.getTitle());
      display().commandAction(Alert.DISMISS_COMMAND, alert);
      assertSame(form, await(Form.class));
    }
    tick();
    // Neither failed attempt may add to the reserved total.
    assertTrue(text(2), text(2).endsWith(" (0)"));
  }

  @Test
  public void freeReturnsTheReservedTotalToZero() throws Exception
  {
    reserve("3000000");
    fire("Освободить");
    tick();
    assertTrue(text(2), text(2).endsWith(" (0)"));
  }

  private long reserveAndFree() throws Exception
  {
    // After freeing, the refreshed in-use figure can still include the uncollected 200000000
    // bytes.
    reserve("200000000");
    fire("Освободить");
    tick();
    return used();
  }

  @Test
  public void memoryResetCollectsFreedBlocks() throws Exception
  {
    long before = reserveAndFree();
    fire("Сброс памяти");
    tick();
    // A reset must lower the amount in use by more than 100000000 bytes.
    assertTrue(before + " -> " + used(), used() < before - 100000000);
  }

  @Test
  public void autoResetCollectsOnTheNextRefresh() throws Exception
  {
    long before = reserveAndFree();
    ((ChoiceGroup)form.get(5)).setSelectedIndex(0, true);
    tick();
    assertTrue(before + " -> " + used(), used() < before - 100000000);
  }

  @Test
  public void infoStaysUntilDismissed() throws Exception
  {
    fire("Информация");
    Alert alert = (Alert)await(Alert.class);
    assertTrue(alert.getString(), alert.getString().startsWith("Author Name"));
    assertTrue(alert.getString(), alert.getString().contains("Перевод от Translator"));
    // Refreshes go on while the alert is shown, yet it must still be current afterwards.
    tick();
    assertSame(alert, display().getCurrent());
    display().commandAction(Alert.DISMISS_COMMAND, alert);
    assertSame(form, await(Form.class));
  }

  @Test
  public void minimizePausesAndStartAppRestoresTheScreen() throws Exception
  {
    fire("Свернуть");
    // After minimizing, the MIDlet still has a context, so it was not destroyed.
    assertNotNull(MIDletBridge.getMIDletContext(mm));
    // Calls startApp directly, as the emulator does when the MIDlet is resumed.
    MIDletBridge.getMIDletAccess(mm).startApp();
    tick();
    assertSame(form, display().getCurrent());
  }

  @Test
  public void exitDestroysMMAndStartsTheLauncher() throws Exception
  {
    fire("Выход");
    assertNull(MIDletBridge.getMIDletContext(mm));
    // After exit the context is gone and the emulator's launcher becomes the current MIDlet.
    assertTrue(MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
    Thread.sleep(100);
    Image last = chart().getImage();
    Thread.sleep(1500);
    // No new chart image within 1.5 seconds shows that refreshing stopped with the exit.
    assertSame("refreshed after exit", last, chart().getImage());
  }
}
