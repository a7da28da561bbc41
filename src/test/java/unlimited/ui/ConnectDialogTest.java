package unlimited.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Button;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.InputStream;
import javax.swing.SwingUtilities;
import org.junit.Test;

public class ConnectDialogTest {
  /**
   * Runs main in its own VM as the README does, clicks where main's dialog shows the button, and
   * returns what main prints. The hidden owner frame keeps that VM alive, so it is destroyed then,
   * which takes its windows off the screen.
   */
  static String runMainAndClick(Button button) throws Exception {
    final Robot robot = new Robot();
    final Point at = new Point(button.getWidth() / 2, button.getHeight() / 2);
    SwingUtilities.convertPointToScreen(at, button);
    final long end = System.currentTimeMillis() + 20000;
    final Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), ConnectDialog.class.getName()).start();
    try {
      final InputStream out = p.getInputStream();
      // Clicks until main answers: a click before its dialog is up lands on no button.
      while (out.available() == 0 && System.currentTimeMillis() < end) {
        robot.mouseMove(at.x, at.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Thread.sleep(200);
      }
      return new String(out.readNBytes(out.available())).trim();
    } finally {
      p.destroy();
      p.waitFor();
    }
  }

  /** main prints true when the dialog is confirmed (Connect) and false when it is cancelled. */
  @Test
  public void mainPrintsWhetherTheDialogWasConfirmed() throws Exception {
    // Never shown: main's dialog has the same size and place, centred on the screen.
    final ConnectDialog layout = new ConnectDialog();
    assertEquals("true", runMainAndClick(layout.connectButton));
    assertEquals("false", runMainAndClick(layout.cancelButton));
    layout.getOwner().dispose();
  }
}
