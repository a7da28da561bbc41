package unlimited.ftp;

import java.util.Properties;
import unlimited.support.OptionState;
import unlimited.support.PlaybackState;

/**
 * Receives session callbacks and answers state queries such as busy, ready, cancelled and enabled.
 */
public interface FtpListener {

  /**
   * Message severity levels. showMessage takes its type as a String, so these ints cannot be passed
   * to it directly.
   */
  public static final int MESSAGE_INFO = 0;
  public static final int MESSAGE_WARNING = 1;
  public static final int MESSAGE_ERROR = 2;
  public static final int MESSAGE_DEBUG = 3;

  public abstract void onEvent(FtpEvent event);

  public abstract void log(String message);

  public abstract void showException(Throwable ex);

  public abstract void showMessage(String message,String type);

  public abstract void showError(String message,String title,boolean isError);

  public abstract void showBusy(String filename);

  public abstract void showBusy(OptionState option,String type);

  public abstract void monitorTransfer(PlaybackState ps);

  public abstract boolean startTransfer(String message,String title);

  public abstract int askOverwrite(String a,String b);
  
  public abstract int askResume(String a,String b);  
  
  public abstract void hideBusy();

  public abstract int getTransferType();

  public abstract boolean isSupported();

  public abstract Properties getResources();

  public abstract boolean transferCompleted();

  public abstract boolean transferFailed();

  public abstract boolean transferCancelled();

  public abstract boolean isClosing();
}
