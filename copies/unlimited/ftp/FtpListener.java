/*
 * Declares the callbacks through which FTP code can reach a user interface: events, status text,
 * error display, message, busy and progress dialogs, and yes/no or multi-choice prompts. It also
 * declares queries for login, security, busy and status state, plus the properties. The four
 * NOTIFY constants run from 0 for none to 3 for error.
 */
package unlimited.ftp;

import java.util.Properties;

import unlimited.common.util.BusyTask;
import unlimited.common.util.ProgressTask;

public interface FtpListener {
    static final int NOTIFY_NONE = 0;
    static final int NOTIFY_INFO = 1;
    static final int NOTIFY_WARNING = 2;
    static final int NOTIFY_ERROR = 3;

    public abstract void handleUFTPEvent(UftpEvent event);

    public abstract void showStatus2(String status);

    public abstract void display(Throwable error);

    public abstract void showMessage(String title, String message);

    public abstract void showMessageDialog(String title, String message, boolean modal);

    public abstract void showInfo(String message);

    public abstract void showBusyDialog(BusyTask task, String message);

    public abstract void showProgress(ProgressTask progress);

    public abstract boolean confirm(String title, String message);

    public abstract int choose(String title, String message);

    public abstract int showConfirmResume(String title, String message);

    public abstract void dismissBusy();

    public abstract int getStatus();

    public abstract boolean isLoggedIn();

    public abstract Properties getProperties();

    public abstract boolean isSecure();

    public abstract boolean isBusy();

    public abstract boolean confirmContinue();

    public abstract boolean redirectOtherError();
}
