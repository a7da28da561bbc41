package unlimited.ftp;

import java.util.Properties;
import unlimited.support.OptionState;
import unlimited.support.PlaybackState;

/**
 * Receives session callbacks and answers state queries such as busy, ready, cancelled and enabled.
 */
public interface FtpListener {

  /**
   * Message severity levels. onMessage takes its type as a String, so these ints cannot be passed
   * to it directly.
   */
  public static final int MESSAGE_INFO = 0;
  public static final int MESSAGE_WARNING = 1;
  public static final int MESSAGE_ERROR = 2;
  public static final int MESSAGE_DEBUG = 3;

  public abstract void fireEvent(FtpEvent event);

  public abstract void onStatus(String message);

  public abstract void onError(Throwable ex);

  public abstract void onMessage(String message,String type);

  public abstract void showDialog(String message,String title,boolean isError);

  public abstract void onProgress(String filename);

  public abstract void onTransferFailure(OptionState option,String type);

  public abstract void onTransfer(PlaybackState ps);

  public abstract boolean isConfirmed(String message,String title);

  public abstract int compareValues(String a,String b);
  
  public abstract int compareNames(String a,String b);  
  
  public abstract void onDisconnected();

  public abstract int getStatus();

  public abstract boolean isBusy();

  public abstract Properties getSettings();

  public abstract boolean isSecure();

  public abstract boolean isReady();

  public abstract boolean isCancelled();

  public abstract boolean isClosing();
}
