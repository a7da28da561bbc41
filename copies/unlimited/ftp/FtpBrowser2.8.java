/*
 * Holds the state of one FTP browsing session and runs two background jobs against it, each
 * reporting through the session's listener and through Observer notifications. ConnectTask
 * connects and logs in, then reads the server's system type to pick a transfer mode and path
 * separator. It then resolves and enters the saved directories and marks the session connected.
 * UploadTask gathers listings for a set of names, may filter them, and hands the result to a new
 * TransferTask thread. The tasks read and write the owner's fields (connection, pathSeparator,
 * transferMode, lastPath, homePath, cancelled, busy) from their own threads without
 * synchronization.
 */
package unlimited.ftp;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Observer;
import java.util.Vector;
import unlimited.common.tasks.BusyTask;
import unlimited.common.tasks.TransferItem;

public class FtpBrowser2
{
    /**
     * Starts at 1, the value ConnectTask also picks for a Unix reply; ConnectTask sets 2 to 5 for
     * the other recognised systems.
     */
    int transferMode = 1;
    public static final int LOCATION_DESKTOP = 1;
    public static final int MODE_DOWNLOAD = 0;
    public static final int CHANNEL_DATA = 0;
    boolean enabled = true;
    String homePath = "";
    boolean busy = false;
    Hashtable attributes = new Hashtable<>();
    /**
     * When true, UploadTask passes its gathered entries through filterUnchanged before
     * transferring them.
     */
    boolean keepAlive = false;
    Vector fileList = new Vector<>();
    Vector itemList = new Vector<>();
    String currentDirName = "";
    /**
     * ConnectTask resets this to false when the home directory cannot be entered and the listener
     * does not take over the error; if it is still true after that step, currentDirName is re-read
     * from the server.
     */
    boolean cancelled = false;
    /**
     * Transient, so default Java serialization of this object skips the listener.
     */
    transient FtpListener listener = null;
    boolean connected = false;
    String host = "";
    FtpConnection connection;
    /**
     * May be relative; ConnectTask prefixes it with the server root before trying to enter or
     * create it.
     */
    String lastPath = "";
    /**
     * ConnectTask switches this to "." for MVS, OS/400 and TANDEM and back to "/" for Windows NT
     * and Unix.
     */
    String pathSeparator = "/";
    String defaultPath = "";
    /**
     * Cleared as soon as ConnectTask.run starts.
     */
    boolean connecting = false;
    private boolean ready = false;
    int currentIndex = -1;
    /**
     * Chooses whether the host name is appended to the connecting notice and to the connect-error
     * dialog.
     */
    boolean autoRename = true;
    private boolean binaryMode;
    public static final String CURRENT_DIR = "?";
    public static final String FIELD_SEPARATOR2 = "|";
    boolean humanSizes;
    private boolean appending = false;

    static class TransferTask extends TransferItem implements Runnable, Observer
    {
        long totalBytes;
        long startTime;

        /**
         * Wall-clock seconds since startTime; for example startTime 1000 ms and a current time of
         * 3500 ms give 2.5.
         */
        public double getElapsedSeconds()
        {
            return ((double) System.currentTimeMillis() - ((double) this.startTime)) / 1000D;
        }
    }

    static class UploadTask extends BusyTask implements Runnable
    {
        /**
         * Names whose listings are gathered in order; cancellation is checked only between names.
         */
        Vector files;
        boolean cancelled;
        boolean running;
        boolean finished;
        boolean failed;
        private final FtpBrowser2 owner;

        public boolean isFinished()
        {
            return finished;
        }

        public boolean isFailed()
        {
            return failed;
        }

        public boolean isRunning()
        {
            return running;
        }

        public UploadTask(FtpBrowser2 owner, Vector filenames)
        {
            this.owner = owner;
            this.cancelled = false;
            this.running = false;
            this.finished = false;
            this.failed = false;
            this.files = filenames;
        }

        public void setCancelled(boolean b)
        {
            this.cancelled = b;
        }

        public boolean isCancelled()
        {
            return this.cancelled;
        }

        public void notifyUpdate()
        {
            this.setChanged();
            this.notifyObservers();
        }

        /**
         * Runs on its own thread: shows a busy dialog, accumulates listDirectory results for each
         * name, and starts a transfer thread only if not cancelled, the owner allows a refresh and
         * is not busy.
         */
        public void run()
        {
            try
            {
                owner.listener.showBusyDialog(this, 
                    this.owner.listener.getProperties().getProperty("DIALOG.BUSY.PUT"));
                Vector entries = new Vector();
                
                int counter = 0;
                // A cancel stops the loop before the next name, so with files ["a", "b"] and a
                // cancel during "a", the entries hold only what the listing of "a" returned and
                // nothing is transferred.
                while (true)
                {
                    if (counter >= this.files.size() ||
                            this.cancelled)
                    {
                        break;
                    }
                    entries = FtpBrowser2.appendVector(
                            entries,
                            this.owner.listDirectory((String) this.files.elementAt(counter), this));
                    counter++;
                }
                
                if (this.owner.keepAlive && !this.cancelled)
                {
                    entries = this.owner.filterUnchanged(entries);
                }
                
                // The busy dialog is dismissed before any transfer starts, whether or not one will
                // start.
                this.owner.listener.dismissBusy();
                
                if (this.owner.canRefresh() && !this.owner.busy &&
                     !this.cancelled)
                {
                    new Thread(new TransferTask(owner, entries)).start();
                }
                
                if (this.cancelled)
                {
                    this.owner.listener.showStatus2("Upload Cancelled.");
                }
            }
            catch (Exception e)
            {
                this.owner.listener.dismissBusy();
                this.owner.listener.display(e);
            }
        }
    }

    static class ConnectTask extends BusyTask implements Runnable
    {
        boolean finished;
        boolean failed;
        boolean aborted;
        boolean running;
        private final FtpBrowser2 owner;

        public ConnectTask(FtpBrowser2 owner)
        {
            this.owner = owner;

            this.finished = false;
            this.failed = false;
            this.aborted = false;
            this.running = false;
        }

        public void notifyUpdate()
        {
            this.setChanged();
            this.notifyObservers();
        }

        /**
         * Result codes from connectAndLogin are handled as: 0 finishes setup, 1 reports a
         * connection error, 2 reports a logon error and resets the connection; any other value
         * skips to the final state update.
         */
        public void run()
        {
            this.owner.connecting = false;
            int result;
            running = true;
            // Observers are told the task is running before the blocking connect starts.
            this.notifyUpdate();
            if (this.owner.autoRename)
            {
                this.owner.listener.showInfo(
                        this.owner.listener.getProperties().getProperty(
                                "DIALOG.BUSY.CONNECTING")
                                + " " + this.owner.host);
            }
            else
            {
                this.owner.listener
                        .showInfo(this.owner.listener.getProperties().getProperty(
                                "DIALOG.BUSY.CONNECTING"));
            }
            result = this.owner.connectAndLogin();
            if (result == 0)
            {
                this.owner.listener.dismissBusy();
                // An IOException from the system-type query is ignored; the finally block still
                // reads whatever reply text the connection holds, so mode selection always runs
                // after a successful login.
                try
                {
                    owner.connection.querySystemType();
                }
                catch (IOException e)
                {
                }
                finally
                {
                    String sysType = owner.connection.getReplyText();

                    // Pick the transfer mode and path separator from the server's system type
                    if (sysType.indexOf("MVS") != -1)
                    {
                        owner.transferMode = 2;
                        owner.pathSeparator = ".";
                    }
                    else if (sysType.indexOf("OS/400") != -1)
                    {
                        owner.transferMode = 3;
                        owner.pathSeparator = ".";
                    }
                    else if (sysType.toLowerCase().indexOf(
                            "windows_nt") != -1)
                    {
                        owner.transferMode = 5;
                        owner.pathSeparator = "/";
                    }
                    else if (sysType.indexOf("Unix") != -1)
                    {
                        owner.transferMode = 1;
                        owner.pathSeparator = "/";
                    }
                    else if (owner.getLocalRoot().indexOf("TANDEM") != -1)
                    {
                        owner.transferMode = 4;
                        owner.pathSeparator = ".";
                    }

                    owner.listener.showStatus2(sysType);
                }

                String rootpath;

                // The server's current directory at login, used to make relative saved paths
                // absolute.
                rootpath = owner.refreshValue(false);

                // A relative lastPath is joined to the root with one separator: root "/home/u" and
                // lastPath "in" give "/home/u/in", while root "/" gives "/in".
                if (owner.lastPath.compareTo("") != 0)
                {
                    if (!owner.lastPath.startsWith(owner.getPathSeparator()))
                    {
                        if (!rootpath.endsWith(owner.getPathSeparator()))
                        {
                            rootpath += owner.getPathSeparator();
                        }
                        owner.lastPath = rootpath + owner.lastPath;
                    }

                    // Tries ensureDirectory first and browseDirectory as a fallback; if both fail
                    // the task ends without marking the session connected, and when the listener
                    // does not redirect the error the connection is also reset and a message
                    // shown.
                    if (!owner.ensureDirectory(owner.lastPath))
                    {
                        if (!owner.browseDirectory(owner.lastPath))
                        {
                            if (!owner.listener.redirectOtherError())
                            {
                                failed = true;
                                aborted = true;
                                owner.resetConnection();

                                owner.listener
                                        .showMessage(owner.listener.getProperties()
                                                .getProperty("DIALOG.ERROR.TITLE"),
                                                "Unable to create directory "
                                                        + owner.lastPath);
                                finished = true;
                                running = false;
                                notifyUpdate();
                                return;
                            }
                            finished = true;
                            running = false;
                            notifyUpdate();
                            return;
                        }
                    }
                }

                // rootpath may already carry a trailing separator from the lastPath step; the
                // endsWith test keeps it from being doubled.
                if (owner.homePath.compareTo("") != 0)
                {
                    if (!owner.homePath.startsWith(owner.getPathSeparator()))
                    {
                        if (!rootpath.endsWith(owner.getPathSeparator()))
                        {
                            rootpath += owner.getPathSeparator();
                        }
                        owner.homePath = rootpath + owner.homePath;
                    }

                    // A trailing separator is dropped, so "/home/u/out/" becomes "/home/u/out"
                    // before changeDirectory.
                    if (owner.homePath.endsWith(owner.getPathSeparator()))
                    {
                        owner.homePath = owner.homePath.substring(0,
                                owner.homePath.length() - 1);
                    }
                    
                    System.out.println("iremotedir: " + owner.homePath);

                    // On failure, a false from redirectOtherError clears the home path and carries
                    // on to a connected state; a true ends the task unconnected.
                    if (!owner.changeDirectory(owner.homePath))
                    {
                        if (!owner.listener.redirectOtherError())
                        {
                            owner.homePath = "";
                            owner.currentDirName = "";
                            owner.cancelled = false;
                        }
                        else
                        {
                            finished = true;
                            running = false;
                            notifyUpdate();
                            return;
                        }
                    }
                }

                if (owner.cancelled)
                {
                    owner.currentDirName = owner.refreshValue(false);
                }

                // Reached only on the success path; listeners are told after the flag is set.
                owner.connected = true;
                owner.fireUpdateEvent();
            }
            else if (result == 1)
            {
                failed = true;
                this.owner.listener.dismissBusy();
                // Running is cleared and observers notified before the error dialog, so the UI
                // sees the stop first.
                running = false;
                notifyUpdate();
                boolean redir = this.owner.listener.redirectOtherError();
                if (redir)
                {
                    return;
                }
                if (!redir)
                {
                    if (this.owner.autoRename)
                    {
                        this.owner.listener.showMessageDialog(this.owner.listener
                                .getProperties().getProperty("DIALOG.ERROR.TITLE"),
                                this.owner.listener.getProperties().getProperty(
                                        "DIALOG.ERROR.CONNECTERROR")
                                        + " " + this.owner.host, true);
                    }
                    else
                    {
                        this.owner.listener.showMessageDialog(this.owner.listener
                                .getProperties().getProperty("DIALOG.ERROR.TITLE"),
                                this.owner.listener.getProperties().getProperty(
                                        "DIALOG.ERROR.CONNECTERROR"), true);
                    }
                }
            }
            else if (result == 2)
            {
                this.owner.listener.dismissBusy();
                running = false;
                notifyUpdate();
                boolean redir = this.owner.listener.redirectOtherError();
                if (redir)
                {
                    return;
                }
                if (!redir)
                {
                    this.owner.listener.showMessageDialog(this.owner.listener.getProperties()
                            .getProperty("DIALOG.ERROR.TITLE"), this.owner.listener
                            .getProperties().getProperty("DIALOG.ERROR.LOGONERROR"),
                            true);
                }
                failed = true;
                aborted = true;
                // The connection is reset only after the logon-error dialog, and only when the
                // listener did not redirect the error.
                this.owner.resetConnection();
            }
            finished = true;
            running = false;
            notifyUpdate();
        }

        public boolean isDone()
        {
            return this.finished;
        }

        public boolean isFailed()
        {
            return this.failed;
        }

        /**
         * Deliberately does nothing, and isCancelled always reports false, so a busy dialog cannot
         * cancel a connect.
         */
        public void setCancelled(boolean b)
        {
        }

        public boolean isCancelled()
        {
            return false;
        }

        public boolean isRunning()
        {
            return this.running;
        }

        /**
         * Same flag as isDone; both report whether run reached a final state.
         */
        @Override
        public boolean isFinished()
        {
            return this.finished;
        }
    }
}
