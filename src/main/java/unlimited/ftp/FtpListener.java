/*
 * Implementations get events, status text, errors and transfer progress, show dialogs and busy
 * indicators, and answer overwrite and resume prompts with int codes.
 */
package unlimited.ftp;

import java.util.Properties;
import unlimited.support.OptionState;
import unlimited.support.PlaybackState;

/**
 * Receives session callbacks and answers state queries such as applet, ready, cancelled and closing.
 */
public interface FtpListener {

  /**
   * Message severity codes; onMessage itself takes its type as a String rather than one of these
   * ints.
   */
  public static final int MESSAGE_INFO = 0;
  public static final int MESSAGE_WARNING = 1;
  public static final int MESSAGE_ERROR = 2;
  public static final int MESSAGE_DEBUG = 3;

  /**
   * Receives FtpEvent objects whose getEventType tells which file list changed or that the
   * connection dropped.
   */
  public abstract void fireEvent(FtpEvent event);

  public abstract void onStatus(String message);

  public abstract void onError(Throwable ex);

  public abstract void onMessage(String message,String type);

  public abstract void showDialog(String message,String title,boolean isError);

  public abstract void showBusy(String filename);

  public abstract void showCancellableBusy(OptionState option,String type);

  public abstract void onTransfer(PlaybackState ps);

  public abstract boolean isConfirmed(String message,String title);

  public abstract int askOverwrite(String a,String b);
  
  public abstract int askResume(String a,String b);  
  
  public abstract void closeBusyDialog();

  public abstract int getTransferType();

  public abstract boolean isApplet();

  public abstract Properties getSettings();

  public abstract boolean isSecure();

  public abstract boolean isReady();

  public abstract boolean isCancelled();

  public abstract boolean isClosing();
}
