/*
 * Drives a TransferDialog and a ProgressDialog directly on the test thread. Transfer feeds
 * progress percentages through PlaybackState's observer calls. The first test checks that the
 * dialog follows them in its title, completion flag and status label. It then checks that pressing
 * Cancel with confirmation off calls setEnabled(true) on the transfer, marks the dialog cancelled
 * and detaches the dialog as an observer. The second test checks that a window-closing event hides
 * the busy dialog.
 */
package unlimited.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Properties;
import org.junit.Test;
import unlimited.ftp.ClientContext;
import unlimited.support.PlaybackState;

public class TransferDialogTest {

  /** A transfer of one 1000-byte file that reports the percent it is given. */
  static class Transfer extends PlaybackState {
    int percent;
    boolean cancelled;
    /**
     * Marks the state changed and then notifies the observers. The assertions after each call rely
     * on the dialog having updated itself within this call.
     */
    void progress(int p) { percent = p; setChanged(); notifyObservers(); }
    public boolean isCancelled() { return false; }
    public boolean isAborted() { return false; }
    /**
     * Records the flag that the dialog passes on cancel; the test expects true.
     */
    public void setEnabled(boolean state) { cancelled = state; }
    public int getFilePercent() { return percent; }
    public double getFileRate() { return 2.5; }
    public double getFileElapsed() { return 0; }
    public int getTotalPercent() { return percent; }
    public int getSize() { return 1; }
    public int getFileNumber() { return 1; }
    public String getName() { return "a.zip"; }
    public long getTotalBytes() { return 1000; }
    /**
     * Done bytes follow the percent of the 1000-byte total, so 40 percent gives 400 bytes.
     */
    public long getTotalDoneBytes() { return percent * 10; }
    public long getFileSize() { return 1000; }
    public long getTime() { return percent * 10; }
    public double elapsedSeconds() { return 0; }
    public double getTotalRate() { return 2.5; }
  }

  @Test
  public void followsTheTransferToTheEndAndCancelStopsIt() {
    final Frame frame = new Frame();
    final Properties messages = new Properties();
    messages.setProperty("DIALOG.CANCEL", "Cancel");
    ClientContext context = new ClientContext() {
      public Properties getMessages() { return messages; }
      public Frame findFrame() { return frame; }
    };
    Transfer transfer = new Transfer();
    TransferDialog dialog = new TransferDialog(transfer, context, frame, false);
    assertEquals("Cancel", dialog.cancelButton.getLabel());
    transfer.progress(40);
    assertEquals("40%", dialog.getTitle());
    assertFalse(dialog.isComplete());
    transfer.progress(100);
    assertEquals("100%", dialog.getTitle());
    assertTrue(dialog.isComplete());
    assertEquals("a.zip", dialog.statusLabel.getText());

    // With confirmation off, the Cancel press below is expected to act at once.
    dialog.setConfirmOnCancel(false);
    ActionEvent press = new ActionEvent(dialog.cancelButton, ActionEvent.ACTION_PERFORMED, dialog.cancelButton.getActionCommand());
    // The button's own listeners are called with the event a click would send, so no event queue
    // or visible window is needed.
    for (ActionListener l : dialog.cancelButton.getActionListeners())
      l.actionPerformed(press);
    assertTrue(transfer.cancelled);
    assertTrue(dialog.isCancelled());
    // No observers remain, so later progress no longer reaches the dialog.
    assertEquals(0, transfer.countObservers());
    frame.dispose();
  }

  @Test
  public void theBusyDialogHidesWhenItsWindowIsClosed() {
    Frame frame = new Frame();
    ProgressDialog busy = new ProgressDialog(frame, new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "Please wait", "Connecting...");
    assertTrue(busy.isVisible());
    // dispatchEvent delivers the closing event to the dialog's window listeners at once, as the
    // close box would.
    busy.dispatchEvent(new WindowEvent(busy, WindowEvent.WINDOW_CLOSING));
    assertFalse(busy.isVisible());
    frame.dispose();
  }
}
