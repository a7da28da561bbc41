/*
 * Implements FtpListener for the engine tests: each report the engine makes is kept in a
 * collection the tests read, and each question gets a fixed answer or one set in a field. Status
 * lines go to log, errors and messages to shown, event types to events, and the latest
 * PlaybackState to transfer. The isSecure, isReady and isCancelled callbacks store how a job ended
 * in outcome and release the finished semaphore, so a test can block until a job ends. getSettings
 * returns a Properties object holding only two message texts.
 */
package unlimited.ftp;

import java.applet.Applet;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import unlimited.support.OptionState;
import unlimited.support.PlaybackState;

/** Stands in for the applet: records what the engine reports and gives fixed answers. */
class RecordingListener extends Applet implements FtpListener {
  /**
   * StringBuffer and the Vectors below have synchronized methods, so appends from the engine's
   * threads and reads from the test thread don't interleave within one call.
   */
  final StringBuffer log = new StringBuffer();
  final Vector<String> shown = new Vector<String>();
  final Vector<Integer> events = new Vector<Integer>();
  /**
   * Starts with no permits; each end callback adds one, so an acquire waits for the next job to
   * end.
   */
  final Semaphore finished = new Semaphore(0);
  volatile String outcome;
  volatile PlaybackState transfer;
  /**
   * Returned as is by getTransferType; FtpSessionTest sets 0 to get ASCII transfers.
   */
  int transferType = 1;
  /**
   * Returned unchanged by askOverwrite and askResume, so a test can change the answer before
   * starting a job.
   */
  int overwriteAnswer = 2;
  int resumeAnswer = 0;
  final Properties resources = new Properties();

  RecordingListener() {
    // The tests look for these two texts in shown to tell which error the engine reported.
    resources.setProperty("DIALOG.ERROR.TRANSFER", "transfer error");
    resources.setProperty("DIALOG.DELETE.ERROR", "delete error");
  }

  public void fireEvent(FtpEvent event) { events.add(event.getEventType()); }
  public void onStatus(String message) { log.append(message); }
  public void onError(Throwable ex) { shown.add(String.valueOf(ex)); }
  public void onMessage(String title, String message) { shown.add(message); }
  public void showDialog(String title, String message, boolean isError) { shown.add("error " + message); }
  public void showBusy(String message) {}
  public void showCancellableBusy(OptionState task, String message) {}
  /** When set, each transfer is cancelled as soon as it has moved some bytes. */
  volatile boolean cancelOnProgress;

  public void onTransfer(final PlaybackState ps) {
    transfer = ps;
    if (cancelOnProgress) {
      // The observer removes itself at the first update with bytes done, then calls
      // setEnabled(true) from a new thread rather than inside the PlaybackState's own
      // notification.
      ps.addObserver(new Observer() {
        public void update(Observable o, Object arg) {
          if (ps.getTotalDoneBytes() > 0) {
            ps.deleteObserver(this);
            new Thread(() -> ps.setEnabled(true)).start();
          }
        }
      });
    }
  }
  public boolean isConfirmed(String message, String title) { return true; }
  public int askOverwrite(String title, String message) { return overwriteAnswer; }
  public int askResume(String title, String message) { return resumeAnswer; }
  public void closeBusyDialog() {}
  public int getTransferType() { return transferType; }
  public boolean isApplet() { return false; }

  public Properties getSettings() { return resources; }
  /**
   * All three end callbacks return false after recording which one was called, so outcome only
   * names the callback the engine picked.
   */
  public boolean isSecure() { return end("completed"); }
  public boolean isReady() { return end("failed"); }
  public boolean isCancelled() { return end("cancelled"); }
  public boolean isClosing() { return false; }

  private boolean end(String how) {
    outcome = how;
    finished.release();
    return false;
  }
}
