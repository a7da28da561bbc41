/*
 * Adds remote file operations to FtpBrowser2: rename, recursive collection, delete, permission
 * change, download, synchronization and opening a file in a viewer. Long operations are nested
 * Runnables that run on their own threads. DownloadTask and SyncTask expand the selection through
 * collectFiles and the change filters, then pass a flat list to RetrieveTask, which opens one
 * FileTransfer per file and joins its thread before starting the next. They share the inherited
 * busy flag, connection, listener and listing caches, and rename and delete clear those caches.
 * Code that walks remote directories changes the working directory and must restore it, because
 * later listings read the current one.
 */
package unlimited.ftp;

import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.security.PrivilegeManager;
import unlimited.a.FileTransfer;
import unlimited.b.FileLauncher;
import unlimited.b.FileSorter;
import unlimited.c.a.BusyTask;
import unlimited.c.a.TransferItem;

public class FtpBrowser extends FtpBrowser2 {

    /**
     * Read only by downloadAll: when true, directory entries in the download list are recreated
     * under the local current path, provided isInsideLocalDir accepts the result. File entries
     * create their parent directory whatever this flag says.
     */
    boolean createParentDirs = true;
    /**
     * Read and write buffer size given to each FileTransfer, except where a platform branch in
     * RetrieveTask forces 256 or 1024 bytes. openTransfer also uses it for the local output stream
     * when it exceeds 1024.
     */
    private int bufferSize3 = 256;
    /**
     * Remote directory that RetrieveTask.run enters before transferring; empty means stay where
     * the browser is. It is cleared when that change fails, and downloadAll goes up one directory
     * and clears it when done, so each value applies to a single run.
     */
    private String targetDir = "";

    /**
     * Opens in viewer mode: the false flag makes RemoteFileOpener call FileLauncher.open rather
     * than FileLauncher.launch.
     */
    public void openRemoteFile(String path) {
        openRemoteFileAsync(path, false);
    }

    /**
     * Returns at once, and the download, the move into the temporary directory and the opening all
     * happen on the new thread. The flag becomes RemoteFileOpener's launchAfter, which chooses
     * FileLauncher.launch over FileLauncher.open.
     */
    public void openRemoteFileAsync(String path, boolean usePermanentFile) {
        new Thread(new RemoteFileOpener(path, usePermanentFile)).start();
    }

    /**
     * Same as openLocalFileAsync with the flag false, so the file goes to FileLauncher.open.
     */
    public void openLocalFile(String filePath) {
        openLocalFileAsync(filePath, false);
    }

    /**
     * Runs LocalFileOpener on a new thread and returns immediately; failures surface only as an
     * error dialog raised from that thread.
     */
    public void openLocalFileAsync(String filePath, boolean usePermanentFile) {
        new Thread(new LocalFileOpener(filePath, usePermanentFile)).start();
    }

    /**
     * Drops only the cache entry keyed by the current remote value from getValueNow. The next
     * listing of this directory is fetched again, while other directories keep their cached
     * listings.
     */
    public void clearCachedListing() {
        String currentPath = getValueNow();
        cache.remove(currentPath);
    }

    @Override
    public void onConnectionClosed() {
    }

    /**
     * When the platform type is neither 2 nor 3, the five PrivilegeManager privileges are
     * requested first, as in the other local file methods here. The result comes from
     * File.renameTo, so a failed rename returns false instead of throwing. RemoteFileOpener uses
     * this method to move a finished download into the temporary directory.
     */
    public boolean renameLocalFile(String oldname, String newname) {
        if ((getPlatformType() != 2)&&(getPlatformType() != 3)) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }
        File f = new File(oldname);
        return f.renameTo(new File(newname));
    }

    /**
     * Outside transfer mode 2, both names must begin with currentDirName, or the browsing-limit
     * message is shown and false returned. For example, with currentDirName /pub a rename of
     * /etc/a is refused. In mode 2 each name keeps only the text from two characters past its last
     * single quote. The server rename runs only when canRefresh holds and busy is not set.
     */
    public boolean renameRemoteFile(String oldname, String newname) {
        if ((transferMode != 2)&&((!oldname.startsWith(currentDirName)||!newname.startsWith(currentDirName)))) {
            listener.showStatus2(listener.getProperties().getProperty("MESSAGE.BROWSING.LIMIT") + " " + currentDirName + "\n");
            return false;
        }
        if (transferMode == 2) {
            // Example: for abc' x.txt, lastIndexOf finds the quote, and +2 skips the quote and the
            // character after it, leaving x.txt.
            oldname = oldname.substring(oldname.lastIndexOf("'") + 2);
            newname = newname.substring(newname.lastIndexOf("'") + 2);
        }
        if ((this.canRefresh()) && !busy) {
            try {
                busy = true;
                connection.rename(oldname, newname);
                listener.showStatus2(connection.getLastCommand() + "\n");
                String response = connection.takeResponse();
                listener.showStatus2(response);
                busy = false;
                // A rename can move a whole directory, so all four caches are cleared rather than
                // one entry. Every later listing and attribute lookup then goes back to the
                // server.
                createdDirectories.clear();
                attributeCache.clear();
                directoryPaths.clear();
                cache.clear();
                return true;
            }
            catch (Exception ex) {
                // The failing command and the server reply are still shown so the user sees the
                // cause; busy is released before false is returned.
                busy = false;
                listener.showStatus2(connection.getLastCommand() + "\n");
                String response = connection.takeResponse();
                listener.showStatus2(response);
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * True when directoryPaths has the path as a key. DownloadTask uses this to spot directories
     * given without a trailing separator.
     */
    boolean isCached(String path) {
        return (directoryPaths.containsKey(path));
    }

    /**
     * Recursive form of collectEntries: directories are expanded into their contents.
     */
    Vector collectFiles(String path, BusyTask task) throws Exception {
        return collectEntries(path, task, true);
    }

    /**
     * Returns a flat list of paths for path. A directory contributes itself followed by everything
     * below it, and a file contributes itself if its extension passes allowedTypes. Anything after
     * the first < in path is dropped. The loops stop early when task reports a cancel request and
     * return what was collected so far.
     */
    Vector collectEntries(String path, BusyTask task,
            boolean recurse) throws Exception {
        StringTokenizer tokens = new StringTokenizer(path, "<");
        String filePath = tokens.nextToken();
        Vector output = new Vector();
        // Any path that contains .. followed by the separator yields an empty list, so collection
        // never climbs out through a parent reference.
        if (filePath.indexOf(".." + getPathSeparator()) != -1) {
            return output;
        }

        // A path ending in the separator plus % is an alias. settings maps it to the real
        // directory, which is walked like a directory except that the directory itself is not
        // added to the output.
        if (filePath.endsWith(getPathSeparator() + "%")) {
            // The current directory is saved first so it can be restored by path after the walk,
            // whatever depth the alias points to.
            String currentDir = refreshValue(false);
            String entryPath = settings.getProperty(filePath);
            // Strips one trailing separator so changeDirectory gets, for example, /pub/docs
            // instead of /pub/docs/.
            if (entryPath.endsWith(getPathSeparator())) {
                entryPath = entryPath.substring(0, (entryPath.length() -
                        1));
            }
            // If the directory cannot be entered, the empty list is returned.
            if (changeDirectory(entryPath)) {
                Vector items = listCurrentFiles();
                for (int i = 0; (i < items.size()) && !task.isCancelRequested();
                        i++) {
                    String item = items.elementAt(i).toString();
                    // Listing entries starting with ? are skipped. For the rest only the text
                    // after the last | is kept, so a|b|name becomes name.
                    if (!item.startsWith("?")) {
                        if (item.indexOf("|") != -1) {
                            item = item.substring(item.lastIndexOf("|") +
                                    1, item.length());
                        }
                        Vector zvData = collectFiles(entryPath +
                                getPathSeparator() + item, task);
                        output = appendVector(output, zvData);
                    }
                }
                changeDirectory(currentDir);
            }
            return output;
        }
        else if (filePath.endsWith(getPathSeparator()) && recurse) {
            // The directory is added, with its trailing separator, before its contents.
            // RetrieveTask.downloadAll therefore meets it first and can create the local directory
            // before any file inside it arrives.
            output.addElement(filePath);
            if (filePath.endsWith(getPathSeparator())) {
                filePath = filePath.substring(0, (filePath.length() - 1));
            }
            if (changeDirectory(filePath)) {
                Vector items = listCurrentFiles();
                for (int i = 0; (i < items.size()) && !task.isCancelRequested();
                        i++) {
                    String item = items.elementAt(i).toString();
                    if (!item.startsWith("?")) {
                        if (item.indexOf("|") != -1) {
                            item = item.substring(item.lastIndexOf("|") +
                                    1, item.length());
                        }
                        Vector zvData = collectFiles(filePath +
                                getPathSeparator() + item, task);
                        output = appendVector(output, zvData);
                    }
                }
                // Steps back with changeToParent instead of a saved path. Each recursive call
                // entered one child of the caller's directory, so this returns the walk to the
                // directory the caller is iterating.
                changeToParent();
            }
            return output;
        }
        else {
            // Also reached by a directory path when recurse is false; such a path is then filtered
            // like a file. An empty allowedTypes accepts every entry, otherwise the extension from
            // getExtension must be in it.
            if ((allowedTypes.size() == 0) ||
                    allowedTypes.contains(getExtension(filePath))) {
                output.addElement(filePath);
            }
            return output;
        }
    }

    /**
     * Counts the entries of path that do not end with the separator, meaning files but not
     * subdirectories. The current directory is saved, with an empty value replaced by the
     * separator so the root can be re-entered, and is restored after the listing. If path cannot
     * be entered, items stays null and the result is 0.
     */
    public int countFiles(String path) {
        int count = 0;
        String currentDir = refreshValue(false);
        if (currentDir.compareTo("") == 0) {
            currentDir = getPathSeparator();
        }
        Vector items = null;
        if (changeDirectory(path)) {
            items = listCurrentFiles();
            changeDirectory(currentDir);
        }
        for (int i = 0; items != null && i < items.size(); i++) {
            if (!items.elementAt(i).toString().endsWith(getPathSeparator())) {
                count++;
            }
        }
        return count;
    }

    /**
     * The direction becomes SyncTask's mode. The values 0 and 1 choose its filtering and preset
     * RetrieveTask's overwrite choice.
     */
    public void startSync(int direction) {
        (new Thread(new SyncTask(this, direction))).start();
    }

    /**
     * Both branches end in listCurrent, so the result is the same whatever transferMode is.
     */
    public Vector listEntries() {
        if (transferMode == 2) {
            return listFormattedEntries();
        }
        else {
            return listNameEntries();
        }
    }

    private Vector listFormattedEntries() {
        return listCurrent();
    }

    private Vector listNameEntries() {
        return listCurrent();
    }

    /**
     * The first element is the current remote value and the second a newline. Then comes one
     * string per cached listing item: the modification time in MM-dd-yy hh:mmaa, five spaces, then
     * the name, in getFileListData order.
     */
    public Vector listRemoteWithDates() {
        FileListData list = getFileListData();
        Vector output = new Vector();
        DateFormat dtf = new SimpleDateFormat("MM-dd-yy hh:mmaa");
        String currentName = getValueNow();
        output.addElement(currentName);
        output.addElement("\n");
        for (int i = 0; i < list.size(); i++) {
            FileListDataItem item = list.getItem(i);
            output.addElement(dtf.format(new Date(item.getModified())) +
                    "     " + item.getName());
        }
        return output;
    }

    /**
     * Builds a dated listing of the local current directory with the same two header elements as
     * listRemoteWithDates. On a Windows host at the pseudo-root \ it returns only the roots from
     * getRoots, with no header. Otherwise names are sorted through FileSorter.sortIndices, which
     * yields an index array: the i-th output line uses names[resource[i]].
     */
    public Vector listLocalWithDates() {
        if ((getPlatformType() != 2)&&(getPlatformType() != 3)) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }
        String names[] = null;
        Vector output = new Vector();
        String ltmpCmd = "";
        if (isWindowsHost() && currentDir.toString().equals("\\")) {
            String roots[] = getRoots();
            for (int i = 0; i < roots.length; i++) {
                output.addElement(roots[i]);
            }
        } else {
            String path;
            // This branch applies on platform type 0 with a non-slash suffix and a three-character
            // directory such as C:\. The path is cut before its last suffix, giving C:, and names
            // come from listNamesViaBatch instead of File.list. The suffix is added back below,
            // giving C:\ again.
            if ((this.getPathSuffix().compareTo("/") != 0)
                    && (currentDir.toString().length() == 3)
                    && (getPlatformType() == 0)) {
                path = currentDir.toString().substring(0, currentDir
                        .toString().lastIndexOf(this.getPathSuffix()));
                names = listNamesViaBatch(path);
            } else {
                path = currentDir.toString();
                names = currentDir.list();
            }
            // Guarantees exactly one suffix between the directory and each name when the File
            // objects are built.
            if (!path.endsWith(this.getPathSuffix())) {
                path = path + this.getPathSuffix();
            }
            int resource[] = FileSorter.sortIndices(names);
            output.addElement(this.getCurrentPath());
            output.addElement("\n");
            DateFormat dtf = new SimpleDateFormat("MM-dd-yy hh:mmaa");
            for (int i = 0; i < names.length; i++) {
                String s = "";
                File f = new File(path + names[resource[i]]);
                String name = f.getName();
                s = dtf.format(new Date(f.lastModified())) + "     " + name;
                output.addElement(s);
            }
        }
        return output;
    }

    /**
     * Uses the same directory logic as listLocalWithDates but adds no header elements, and each
     * entry carries a size column between the date and the name.
     */
    public Vector listLocalWithSizes() {
        if ((getPlatformType() != 2)&&(getPlatformType() != 3)) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }
        String names[] = null;
        Vector output = new Vector();
        String ltmpCmd = "";
        if (isWindowsHost() && currentDir.toString().equals("\\")) {
            String roots[] = getRoots();
            for (int i = 0; i < roots.length; i++) {
                output.addElement(roots[i]);
            }
        } else {
            String path;
            if ((this.getPathSuffix().compareTo("/") != 0)
                    && (currentDir.toString().length() == 3)
                    && (getPlatformType() == 0)) {
                path = currentDir.toString().substring(0, currentDir
                        .toString().lastIndexOf(this.getPathSuffix()));
                names = listNamesViaBatch(path);
            } else {
                path = currentDir.toString();
                names = currentDir.list();
            }
            if (!path.endsWith(this.getPathSuffix())) {
                path = path + this.getPathSuffix();
            }
            int resource[] = FileSorter.sortIndices(names);
            for (int i = 0; i < names.length; i++) {
                String s = "";
                File f = new File(path + names[resource[i]]);
                String name = f.getName();
                String strSize = f.length() + "";
                // Directories show <DIR> in place of File.length, whose value is unspecified for
                // directories.
                if (f.isDirectory()) {
                    strSize = "<DIR>";
                }
                // Left-pads the size to 12 characters so the columns line up; 4096 becomes eight
                // spaces followed by 4096. Longer values are kept as they are.
                while (strSize.length() < 12) {
                    strSize = " " + strSize;
                }
                DateFormat dtf = new SimpleDateFormat("MM-dd-yy hh:mmaa");
                s = dtf.format(new Date(f.lastModified())) + "     "
                        + strSize + "     " + name;
                output.addElement(s);
            }
        }
        return output;
    }

    /**
     * Uses the same directory selection and sorting as the other local listings, returning only
     * the bare names without header, date or size.
     */
    public Vector listLocalNames() {
        if ((getPlatformType() != 2)&&(getPlatformType() != 3)) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }
        String names[] = null;
        Vector output = new Vector();
        String ltmpCmd = "";
        if (isWindowsHost() && currentDir.toString().equals("\\")) {
            String roots[] = getRoots();
            for (int i = 0; i < roots.length; i++) {
                output.addElement(roots[i]);
            }
        } else {
            String path;
            if ((this.getPathSuffix().compareTo("/") != 0)
                    && (currentDir.toString().length() == 3)
                    && (getPlatformType() == 0)) {
                path = currentDir.toString().substring(0, currentDir
                        .toString().lastIndexOf(this.getPathSuffix()));
                names = listNamesViaBatch(path);
            } else {
                path = currentDir.toString();
                names = currentDir.list();
            }
            if (!path.endsWith(this.getPathSuffix())) {
                path = path + this.getPathSuffix();
            }
            int resource[] = FileSorter.sortIndices(names);
            for (int i = 0; i < names.length; i++) {
                File f = new File(path + names[resource[i]]);
                output.addElement(f.getName());
            }
        }
        return output;
    }

    /**
     * Returns filename as given and leaves the file on disk untouched. downloadAll calls it for
     * .bin files and reports success when it returns.
     */
    private String decodeMacBinary(String filename) throws Exception {
        return filename;
    }

    /**
     * Returns null without starting anything when the connection cannot refresh, busy is set, or
     * entries is empty. Otherwise it returns the started DeleteTask, which the caller can observe
     * or cancel through setCancelRequested.
     */
    public BusyTask startDelete(Vector entries) {
        DeleteTask delTask = null;
        if ((!canRefresh()) || busy) {
            return delTask;
        }
        if (entries.size() == 0) {
            return delTask;
        }
        try {
            delTask = new DeleteTask(this, entries);
            (new Thread(delTask)).start();
        } catch (Exception ex) {
            listener.display(ex);
        }
        return delTask;
    }

    /**
     * Starts ChmodTask and returns true once its thread has started; the result says nothing about
     * whether the permissions changed. busy is cleared here rather than held while the task runs.
     */
    public boolean startChmod(Vector entries, String permissions) {
        if ((!canRefresh()) || busy) {
            return false;
        }
        try {
            (new Thread(new ChmodTask(entries, permissions))).start();
            busy = false;
            return true;
        } catch (Exception ex) {
            busy = false;
            return false;
        }
    }

    /**
     * Deletes one remote entry, emptying a directory recursively before removing it. Server
     * refusals for files, and failures to enter or remove a directory, are thrown as FtpException;
     * DeleteTask counts these as failures and goes on to the next target.
     */
    private void deleteRemoteEntry(BusyTask task, String entry)
            throws Exception {
        if (transferMode == 2) {
            // Transfer mode 2 names carry a prefix up to a single quote; as in renameRemoteFile,
            // only the text from two characters past it is kept.
            entry = entry.substring(entry.lastIndexOf("'") + 2);
        }
        // Aliased entries ending in % are mapped to their real path through the settings key entry
        // + reverse.
        if (entry.endsWith("%")) {
            entry = settings.get(entry + "reverse").toString();
        }
        String test = entry;
        if (test.endsWith(getPathSeparator())) {
            test = test.substring(0, test.length() - 1);
        }
        // Absolute paths must lie strictly below currentDirName, compared case-insensitively. With
        // /pub, /pub/a passes, while /pub/ (the root itself) and /etc are refused with a message
        // and no exception. Relative paths skip this check.
        if (test.startsWith(getPathSeparator())
                && (test.toLowerCase().equals(currentDirName.toLowerCase())
                        || !test.toLowerCase().startsWith(currentDirName.toLowerCase()))) {
            listener.showStatus2("Browsing is limited to " +
                    currentDirName + " and it's sub-directories.\n");
            return;
        }
        if (entry.equals("")) {
            return;
        }
        // Directory branch. It is also entered on a cancel request, which returns at once without
        // deleting anything.
        if (entry.endsWith(getPathSeparator()) || task.isCancelRequested()) {
            if (task.isCancelRequested()) {
                return;
            }
            if (entry.endsWith(getPathSeparator())) {
                entry = entry.substring(0, (entry.length() - 1));
            }
            // The directory must be entered because its children are listed from the current
            // directory. If entering fails, the server reply is shown and the whole entry fails.
            if (!changeDirectory(entry)) {
                listener.showStatus2(connection.getLastCommand() +
                        "\n");
                listener.showStatus2(connection.takeResponse() +
                        "\n");
                throw new FtpException("Unable to Delete Directory " +
                        entry);
            }
            Vector items = listCurrentFiles();
            for (int i = 0; (i < items.size()) && !task.isCancelRequested();
                    i++) {
                String item = items.elementAt(i).toString();
                // Text after the first < is dropped, then ? entries are skipped and only the part
                // after the last | is kept, as in collectEntries.
                StringTokenizer tokens = new StringTokenizer(item, "<");
                String filePath = tokens.nextToken();
                if (!filePath.startsWith("?")) {
                    if (filePath.indexOf("|") != -1) {
                        filePath = filePath.substring(filePath.lastIndexOf("|") +
                                1, filePath.length());
                    }
                    // Children are addressed by a full path built from getValueNow, the directory
                    // just entered, so the boundary check above applies to them too.
                    deleteRemoteEntry(task, getValueNow() +
                            getPathSeparator() + filePath);
                }
            }
            // Steps back to the parent before removeDir, so the directory being removed is not the
            // current one. Removal is skipped if a cancel arrived during the child loop, which
            // leaves a partly emptied directory.
            changeToParent();
            if (!task.isCancelRequested()) {
                try {
                    busy = true;
                    connection.removeDir(entry);
                    if (directoryPaths.containsKey(entry)) {
                        directoryPaths.remove(entry);
                    }
                }
                catch (FtpException ex) {
                    throw new FtpException("Unable to Delete Directory " +
                            entry);
                }
                listener.showStatus2(connection.getLastCommand() +
                        "\n");
                listener.showStatus2(connection.takeResponse() +
                        "\n");
            }
            busy = false;
            // The cached listing of the removed directory is dropped so it is not shown again.
            forgetCachedDir(entry);
            return;
        }
        // Retries the delete after reconnecting while the connection state allows it.
        int maxCount = 3;
        // Up to four attempts are made. count reaches 1 on the first try, and a retry follows
        // while count is at most 3, so each of tries 1 to 3 can be followed by a reconnect. In any
        // connection state other than 1, a non-FTP error is displayed and the method returns
        // normally without deleting.
        int count = 0;
        boolean retry = true;
        while (retry) {
            count++;
            try {
                busy = true;
                connection.deleteFile(entry);
                listener.showStatus2(connection.getLastCommand() +
                        "\n");
                listener.showStatus2(connection.takeResponse() +
                        "\n");
                busy = false;
                retry = false;
                count = 0;
            } catch (FtpException ex) {
                // FtpException is not retried: the reply is shown and the failure is rethrown at
                // once.
                listener.showStatus2(connection.takeResponse() + "\n");
                throw new FtpException("Unable to Delete File " + entry);
            } catch (Exception ex) {
                listener.display(ex);
                if ((connectionState == 1) &&
                        (count <= maxCount)) {
                    if (connectionState == 1) {
                        // Reconnects to the directory from refreshValue and fires an update, then
                        // the loop tries the delete again.
                        reconnect(refreshValue(false));
                        fireUpdateEvent();
                    }
                } else {
                    retry = false;
                }
            }
        }
    }

    /**
     * Removes the cached listing for dirPath if present; missing keys are ignored.
     */
    public void forgetCachedDir(String dirPath) {
        if (cache.containsKey(dirPath)) {
            cache.remove(dirPath);
        }
    }

    /**
     * Returns a buffered stream that writes to destPath on the server; the caller writes the data
     * and closes the stream. When tryAcquire reports true, its last command and reply are shown
     * before storing, and the reply to the store is shown afterwards.
     */
    public OutputStream openUploadStream(String destPath)
            throws IOException {
        if (connection.tryAcquire()) {
            listener.showStatus2(connection.getLastCommand() +
                    "\n");
            listener.showStatus2(connection.takeResponse());
        }
        BufferedOutputStream output = connection.store(destPath);
        listener.showStatus2(connection.takeResponse());
        return output;
    }

    /**
     * Downloads with cache clearing on completion: RetrieveTask.downloadAll fires the completion
     * event when clearCachesOnFinish is true.
     */
    public void downloadFiles(Vector destinations) {
        downloadFilesRefresh(destinations, true);
    }

    /**
     * The flag goes into the shared clearCachesOnFinish field, which is read when the download
     * ends, so a second call before then changes it for the first download too. DownloadTask
     * expands the paths and starts RetrieveTask by itself.
     */
    public void downloadFilesRefresh(Vector destinations,
            boolean clearCaches) {
        clearCachesOnFinish = clearCaches;
        (new Thread(new DownloadTask(this, destinations))).start();
    }

    /**
     * Read-side counterpart of openUploadStream: returns a buffered stream on sourcePath that the
     * caller reads and closes.
     */
    public InputStream openDownloadStream(String sourcePath)
            throws IOException {
        if (connection.tryAcquire()) {
            listener.showStatus2(connection.getLastCommand() +
                    "\n");
            listener.showStatus2(connection.takeResponse());
        }
        BufferedInputStream input = connection.retrieveStream(sourcePath);
        listener.showStatus2(connection.takeResponse());
        return input;
    }

    /**
     * Opens a download of remotePath into localPath and returns it as an unstarted FileTransfer,
     * or null on most failures. destName is the text after the last local suffix, for example
     * report.txt for C:\dl\report.txt. Two paths exist: a byte stream written to a
     * FileOutputStream, or a reader written to a FileWriter.
     */
    private FileTransfer openTransfer(String localPath, String remotePath)
            throws IOException {
        if ((getPlatformType() != 2)&&(getPlatformType() != 3)) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }
        String destName = localPath.substring(localPath.lastIndexOf(
                this.getPathSuffix()) + 1,
                localPath.length());
        BufferedInputStream input = null;
        BufferedReader reader = null;
        long fileSize = 0;
        FileTransfer output = null;
        try {
            // The byte-stream branch is taken when the listener status is not 0 and, in addition,
            // the connection state is 1, the status is not 2, or the remote extension is absent
            // from fileList. Example: status 2, state 0 and an extension listed in fileList fall
            // to the reader branch, and status 0 always does.
            if ((listener.getStatus() != 0) &&
                    ((getConnectionState() == 1) || listener.getStatus() != 2 ||
                            !fileList.contains(getExtension(remotePath)))) {
                if (connection.tryAcquire()) {
                    listener.showStatus2(connection.getLastCommand() +
                            "\n");
                    listener.showStatus2(connection.takeResponse());
                }
                try {
                    input = connection.retrieveStream(remotePath);
                    listener.showStatus2(connection.takeResponse());
                    if (connected2) {
                        System.out.println("Successfully opened data connection.");
                    }

                } catch (Exception ex1) {
                    if (connected2) {
                        System.out.println("Exception trying to open Data connection: ");
                    }
                    listener.display(ex1);
                    if (connected2) {
                        System.out.println("Switching between active/passive...");
                    }
                    listener.showStatus2(connection.takeResponse());
                    // On a failed data connection the resume flag is inverted and passed to
                    // setPassive, which switches passive mode, and the retrieve is tried once
                    // more. A second failure returns null. The toggled setting stays in place for
                    // later transfers.
                    setResume(!isResumeEnabled());
                    connection.setPassive(isResumeEnabled());
                    try {
                        input = connection.retrieveStream(remotePath);
                        listener.showStatus2(connection.takeResponse());
                        if (connected2) {
                            System.out.println("Successfully opened data connection on 2nd attempt.");
                        }

                    } catch (Exception ex2) {
                        listener.showStatus2(connection.takeResponse());
                        if (connected2) {
                            System.out.println("Exception trying to open Data connection 2nd attempt: ");
                        }
                        listener.display(ex2);
                        if (connected2) {
                            System.out.println("Giving up on data connection for " + destName);
                        }
                        return null;
                    }
                }
                try {
                    // A failed size lookup is ignored here, and the transfer gets size 0.
                    fileSize = getCachedFileSize(remotePath);
                }
                catch (Exception ex) {
                }
                // The local output buffer is the larger of 1024 and bufferSize3; with bufferSize3
                // at its default of 256 it is 1024.
                int bufferSize = 1024;
                if (bufferSize3 > bufferSize) {
                    bufferSize = bufferSize3;
                }
                output = new FileTransfer(destName, fileSize, 0, input,
                        new BufferedOutputStream(new FileOutputStream(localPath),
                        bufferSize));
            }
            else {
                // Reader branch: tryRelease is called instead of tryAcquire, and the reply to
                // retrieveReader is consumed without being shown.
                if (connection.tryRelease()) {
                    listener.showStatus2(connection.getLastCommand() +
                            "\n");
                    listener.showStatus2(connection.takeResponse());
                }
                reader = connection.retrieveReader(remotePath);
                connection.takeResponse();
                try {
                    fileSize = getCachedFileSize(remotePath);
                }
                catch (Exception ex) {
                    listener.display(ex);
                }
                output = new FileTransfer(destName, fileSize, 0, reader,
                        new BufferedWriter(new FileWriter(localPath)));
            }
            listener.showStatus2(connection.getLastCommand() +
                    "\n");
            listener.showStatus2(connection.takeResponse());
        } catch (NullPointerException ex) {
            // NullPointerException and IOException close whatever stream was opened and return
            // null, which RetrieveTask turns into a transfer error.
            if (input != null) {
                input.close();
            }
            if (reader != null) {
                reader.close();
            }
            listener.showStatus2(ex.getMessage() + "\n");
            listener.showStatus2(connection.takeResponse());
            return null;
        } catch (IOException ex) {
            if (input != null) {
                input.close();
            }
            if (reader != null) {
                reader.close();
            }
            listener.showStatus2(ex.getMessage() + "\n");
            listener.showStatus2(connection.takeResponse());
            return null;
        } catch (Exception ex) {
            // Any other exception closes the streams and shows the error, but the method still
            // returns output. That value may already be set if the failure came after the
            // FileTransfer was built.
            if (input != null) {
                input.close();
            }
            if (reader != null) {
                reader.close();
            }
            listener.showStatus2(connection.takeResponse());
            listener.display(ex);
            listener.showStatus2(ex.toString() + "\n");
        }
        return output;
    }

    /**
     * Works like the byte-stream branch of openTransfer, but asks the server to start at restartAt
     * and writes through a RandomAccessFile positioned there. Example with restartAt 5000: local
     * bytes 0 to 4999 stay, new data is written from offset 5000, and FileTransfer starts counting
     * at 5000.
     */
    private FileTransfer openResumeTransfer(String localPath,
            String remotePath, long restartAt) throws IOException {
        if ((getPlatformType() != 2)&&(getPlatformType() != 3)) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }
        String destName = localPath.substring(localPath.lastIndexOf(
                this.getPathSuffix()) + 1,
                localPath.length());
        BufferedInputStream input = null;
        long fileSize = 0;
        FileTransfer output = null;
        RandomAccessFile fos = null;
        try {
            if (connection.tryAcquire()) {
                listener.showStatus2(connection.getLastCommand() +
                        "\n");
                listener.showStatus2(connection.takeResponse());
            }
            input = connection.resumeRetrieve(remotePath, restartAt);
            String response = connection.takeResponse();
            try {
                fileSize = getCachedFileSize(remotePath);
            }
            catch (Exception ex) {
                listener.display(ex);
            }
            listener.showStatus2(response);
            // Opened in rw mode so the existing partial file is kept rather than truncated before
            // the seek.
            fos = new RandomAccessFile(localPath, "rw");
            fos.seek(restartAt);
            output = new FileTransfer(destName, fileSize, restartAt, input, fos);
            listener.showStatus2(connection.getLastCommand() +
                    "\n");
            listener.showStatus2(connection.takeResponse());
        } catch (NullPointerException ex) {
            // A NullPointerException returns null without closing the input or the file. An
            // IOException closes both, and other exceptions are shown while output is returned.
            listener.showStatus2(connection.takeResponse());
            return null;
        } catch (IOException ex) {
            if (input != null) {
                input.close();
            }
            if (fos != null) {
                fos.close();
            }
            listener.showStatus2(connection.takeResponse());
            return null;
        } catch (Exception ex) {
            listener.showStatus2(connection.takeResponse());
            listener.display(ex);
            listener.showStatus2(ex.toString() + "\n");
        }
        return output;
    }

    /**
     * True when localPath exists, whether as a file or as a directory.
     */
    private boolean localFileExists(String localPath) {
        if ((getPlatformType() != 2)&&(getPlatformType() != 3)) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }
        File f = new File(localPath);
        return f.exists();
    }

    /**
     * Checks whether localPath lies in or under the local current directory, after both are
     * canonicalized so .. and links are resolved. A separator is appended to the base before the
     * prefix test: with base /home/a/dl, /home/a/dl2/x fails while /home/a/dl/x passes. Any
     * IOException from canonicalization gives false. Only the first two privileges are requested
     * here.
     */
    private boolean isInsideLocalDir(String localPath) {
        if ((getPlatformType() != 2)&&(getPlatformType() != 3)) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }
        try {
            String base = new File(getCurrentPath()).getCanonicalPath();
            String target = new File(localPath).getCanonicalPath();
            if (target.equals(base)) {
                return true;
            }
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return target.startsWith(base);
        }
        catch (IOException ex) {
            return false;
        }
    }

    /**
     * Keeps only remote files that differ from their local copies. Equal sizes mean unchanged,
     * unless autoRefresh finds the remote copy newer. The Vector passed in is modified in place
     * and returned.
     */
    private Vector filterChanged(Vector data) {
        Vector trimmed = new Vector();
        // Each remote path is made relative by cutting the length of refreshValue; for /pub and
        // /pub/a/b.txt this leaves /a/b.txt. That becomes \a\b.txt when the local suffix is \, and
        // is appended to the local current path without its trailing suffix.
        int prefixLength = refreshValue(false).length();
        for (int i = 0; i < data.size(); i++) {
            String remotePath = data.elementAt(i).toString();
            String relativePath = remotePath.substring(prefixLength,
                    remotePath.length());
            if (this.getPathSuffix().compareTo("\\") == 0) {
                relativePath = relativePath.replace(
                        this.getPathSeparator().charAt(0), '\\');
            }
            if (!relativePath.startsWith((this.getPathSuffix()))) {
                relativePath = (this.getPathSuffix()) +
                        relativePath;
            }
            String localPrefix = getCurrentPath();
            if (localPrefix.endsWith(this.getPathSuffix())) {
                localPrefix = localPrefix.substring(0, (localPrefix.length() -
                        1));
            }
            String localPath = localPrefix + relativePath;
            long cachedSize = getCachedFileSize(remotePath);
            long fileSize = getLocalFileSize(localPath);
            if (cachedSize == fileSize) {
                boolean include = false;
                if (autoRefresh) {
                    // The grace is 60000 ms per retryCount. With retryCount 2, remote time T and
                    // local time T minus 3 minutes, T minus 2 minutes is after the local time, so
                    // the file stays in the list. A local copy within the grace counts as up to
                    // date.
                    long graceMillis = 60000 * retryCount;
                    Date fileDate = getCachedDate(remotePath);
                    Date yesterday = new Date(fileDate.getTime() - graceMillis);
                    Date fileDate2 = getLocalFileDate(localPath);
                    if (yesterday.after(fileDate2)) {
                        include = true;
                    }
                }
                if (include == false) {
                    // Decrementing i after a removal keeps the loop from skipping the element that
                    // slides into position i.
                    data.removeElementAt(i);
                    i--;
                }
            }
        }
        return data;
    }

    /**
     * Takes effect for transfers opened afterwards, because RetrieveTask reads the field for each
     * file.
     */
    public void setBufferSize3(int aSize) {
        bufferSize3 = aSize;
    }

    public int getBufferSize3() {
        return bufferSize3;
    }

    /**
     * A value set here is consumed by the next RetrieveTask run, which enters it and then clears
     * it.
     */
    public void setTargetDir(String aDir) {
        targetDir = aDir;
    }

    public String getTargetDir() {
        return targetDir;
    }

    /**
     * Progress model and worker for a list of remote files. run transfers them one after another,
     * each FileTransfer on its own thread, which is joined before the next file. It observes the
     * current transfer, folds its byte count into the totals and notifies its own observers.
     */
    static class RetrieveTask extends TransferItem implements Runnable,
            Observer {

        private final FtpBrowser browser;

        /**
         * Remote paths to transfer, as produced by DownloadTask, SyncTask or RemoteFileOpener.
         */
        Vector files;
        /**
         * The current file's transfer. It is null until the first one opens, and the getters fall
         * back to 0 or empty while it is null.
         */
        FileTransfer transfer;
        boolean cancelled;
        /**
         * Set by setUseLocalTarget. Every file is then written to browser.localDir's absolute
         * path, and the inside-directory check, the resume prompt and the overwrite prompt are all
         * bypassed.
         */
        boolean singleLocalFile;
        boolean overwriteDecided;
        boolean resumeRequested;
        /**
         * Byte offset to resume the current file from, read from the browser's resume entries.
         */
        long resumeOffset;
        boolean transferCancelled;
        /**
         * Overwrite decision: -1 means not asked yet. 2 overwrites and 3 skips every existing file
         * without asking again. 1 skips only the current file, and any other answer overwrites the
         * current file and asks again next time.
         */
        int overwriteChoice;
        int fileCount;
        int fileIndex;
        long totalBytes;
        long bytesDone;
        /**
         * Bytes of transfers already finished; bytesDone adds the current transfer's count to
         * this.
         */
        long completedBytes;
        long startTime;
        /**
         * Sum of resume offsets, subtracted in getAverageRate so that bytes already on disk do not
         * inflate the rate.
         */
        long resumeBase;

        public long getTotalBytes() {
            return totalBytes;
        }

        public long getBytesDone() {
            return bytesDone;
        }

        /**
         * Example: 512 of 2048 bytes gives 25. With totalBytes 0 the division gives NaN, and
         * Math.round returns 0.
         */
        public int getPercent() {
           double percent = (((double) bytesDone)) / (((double) totalBytes)) * 100;
           return (int) Math.round(percent);
        }

        public int getFileCount() {
            return fileCount;
        }

        public int getFileIndex() {
            return fileIndex;
        }

        public void setUseLocalTarget() {
            singleLocalFile = true;
        }

        /**
         * Presets the overwrite choice so that no prompt appears: 0 maps to 3 (skip every existing
         * file) and anything else to 2 (overwrite every one). SyncTask passes its mode here.
         */
        public void recordOverwriteChoice(int choice) {
            if (choice == 0) {
                overwriteChoice = 3;
            }
            else {
                overwriteChoice = 2;
            }
            overwriteDecided = true;
        }

        /**
         * Only notifications from the current transfer update progress; those from earlier
         * transfers are ignored.
         */
        public void update(Observable aModelObject, Object values) {
            if (aModelObject == transfer) {
                updateProgress();
            }
        }

        public int getConnectionStatus() {
            if (transfer != null) {
                return transfer.getStatus();
            }
            else {
                return 0;
            }
        }

        public double getTransferRate() {
            if (transfer != null) {
                return transfer.getRate();
            }
            else {
                return 0;
            }
        }

        /**
         * Kilobytes per second since startTime, excluding resumed bytes. Example: bytesDone 3072,
         * resumeBase 1024 and 2000 ms elapsed give 2 KB over 2 s, which is 1.0.
         */
        public double getAverageRate() {
           double kilobytes =  (bytesDone - resumeBase);
           kilobytes = kilobytes / 1024.0;
           double seconds = (new Date()).getTime() - startTime;
           seconds = seconds / 1000.0;
           return kilobytes / seconds;
        }

        public String getCurrentName() {
            if (transfer != null) {
                return transfer.getName();
            }
            else {
                return "";
            }
        }

        public long getBytesTransferred() {
            if (transfer != null) {
                return transfer.getBytesTransferred();
            }
            else {
                return 0;
            }
        }

        public long getFileSize() {
            if (transfer != null) {
                return transfer.getSize();
            }
            else {
                return 0;
            }
        }

        /**
         * With a transfer present, cancellation counts only after the transfer has stopped, so
         * loops that check this keep waiting until it stops.
         */
        public boolean isCancelled() {
            if (transfer != null) {
                return (cancelled && transfer.isStopped());
            }
            else {
                return cancelled;
            }
        }

        /**
         * With an active transfer, cancelling also rebuilds the connection. ReconnectTask runs on
         * a thread that is joined, so this call blocks until reconnecting finishes; then the busy
         * notice is dismissed and the completion event fired. Without a transfer only the flag
         * changes.
         */
        public void cancel(boolean cancel) {
            cancelled = cancel;
            if (transfer != null) {
                transfer.setCancelled(cancel);
                updateProgress();
                browser.listener.showInfo(browser.listener.getProperties().getProperty("DIALOG.BUSY.CANCELLING"));
                Thread t = new Thread(browser.new ReconnectTask());
                t.start();
                try {
                    t.join();
                }
                catch (Exception ex) {
                    browser.listener.display(ex);
                }
                browser.listener.dismissBusy();
                browser.fireCompletionEvent();
            }
        }

        public double getElapsedSeconds() {
            if (transfer != null) {
                return transfer.getElapsed();
            }
            else {
                return 0;
            }
        }

        public boolean isTransferCancelled() {
            return transferCancelled;
        }

        /**
         * While the transfer runs and is not cancelled, bytesDone is the finished bytes plus the
         * current count. Otherwise it falls back to the finished total alone.
         */
        public void updateProgress() {
            if ((transfer != null) && !isCancelled()) {
                bytesDone = completedBytes + transfer.getBytesTransferred();
            }
            else {
                bytesDone = completedBytes;
            }
            setChanged();
            notifyObservers();
        }

        public RetrieveTask(FtpBrowser browser, Vector files) {
            this.browser = browser;
            transfer = null;
            cancelled = false;
            singleLocalFile = false;
            overwriteDecided = false;
            resumeRequested = false;
            resumeOffset = 0;
            transferCancelled = false;
            overwriteChoice = -1;
            fileCount = 0;
            fileIndex = 0;
            totalBytes = 0;
            bytesDone = 0;
            completedBytes = 0;
            startTime = 0;
            resumeBase = 0;
            this.files = files;
        }

        /**
         * Always returns 0; progress is reported through getPercent and bytesDone.
         */
        public double getProgressFraction() {
            return 0;
        }

        /**
         * Enters targetDir first when it is set. A failed change clears it, so downloadAll does
         * not go up from a directory it never entered. Transfer modes 2 and 3 go to uploadAll, and
         * all others to downloadAll.
         */
        public void run() {
            if (!browser.targetDir.equals("") && !browser.changeDirectory2(browser.targetDir)) {
                browser.targetDir = "";
            }
            if ((browser.transferMode == 2) || (browser.transferMode == 3)) {
                uploadAll();
            }
            else {
                downloadAll();
            }
        }

        /**
         * Transfers each listed file with openTransfer or openResumeTransfer, naming the local
         * file after the remote name under the local current path. A file outside the local
         * directory is skipped with a message. The loop ends at the first failed transfer or at a
         * cancel.
         */
        public void uploadAll() {
            String sourceName = "";
            boolean fail = false;
            String remoteDir = browser.getValueNow();
            // Without a remote value, or while a connect is in progress, fail is set before the
            // loop, so no file is tried. The error dialog then follows unless a connect is in
            // progress.
            if (remoteDir != null && !browser.connecting) {
                browser.listener.showProgress(this);
            }
            else {
                fail = true;
            }

            fileCount = files.size();
            totalBytes = browser.getTotalFileLength(files);
            startTime = (new Date()).getTime();
            for (int i = 0; i < files.size() && !fail && !isCancelled(); i++) {
                sourceName = files.elementAt(i).toString();
                String remoteName = "";
                if (browser.transferMode == 2) {
                    sourceName = sourceName.substring(sourceName.lastIndexOf("'") + 2);
                }
                else if (browser.transferMode == 3) {
                    // Mode 3 strips the remote directory and its separator: with /pub,
                    // /pub/a/b.txt becomes a/b.txt.
                    sourceName = sourceName.substring((remoteDir.length() + 1));
                }
                try {
                    remoteName = sourceName;
                    String localName = browser.getCurrentPath();
                    if (!localName.endsWith(browser.getPathSuffix())) {
                        localName = localName + browser.getPathSuffix();
                    }
                    localName = localName + remoteName;
                    if (!singleLocalFile && !browser.isInsideLocalDir(localName)) {
                        browser.listener.showStatus2("Skipping " + remoteName + "\n");
                        continue;
                    }
                    if (singleLocalFile) {
                        localName = browser.localDir.getAbsolutePath();
                    }
                    boolean fileExists = browser.localFileExists(localName);
                    // A stored resume entry is offered only when its offset is nonzero and equals
                    // the local file's current length. The entry is removed either way, so the
                    // question is asked at most once per entry.
                    if (fileExists && !singleLocalFile && browser.hasResumeEntry(1, browser.host, browser.localName, localName, remoteName)) {
                        resumeOffset = browser.getResumeOffset(1, browser.host, browser.localName, localName, remoteName);
                        if ((resumeOffset != 0) && (resumeOffset == browser.getLocalFileSize(localName))) {
                            resumeRequested = browser.listener.confirm(browser.listener.getProperties().getProperty("DIALOG.RESUME.TITLE"), localName.substring(localName.lastIndexOf(browser.getPathSuffix()) + 1, localName.length()) + " is partially transferred.  Would you like to resume this transfer?");
                        }
                        else {
                            resumeRequested = false;
                        }
                        try {
                            browser.removeResumeEntry(1, browser.host, browser.localName, localName, remoteName);
                        }
                        catch (Exception ex1) {
                        }
                    }
                    if ((overwriteChoice != 2) && (overwriteChoice != 3) && !singleLocalFile &&
                            fileExists && !resumeRequested) {
                        overwriteChoice =
                                browser.listener.choose(browser.listener.getProperties().getProperty("DIALOG.OVERWRITE.TITLE"),
                                localName + " " +
                                browser.listener.getProperties().getProperty("DIALOG.OVERWRITE.MESSAGE"));
                    }
                    // Transfers when the choice does not skip (it is neither 1 nor 3), when no
                    // local file exists, or when resuming.
                    if (((overwriteChoice != 1) && (overwriteChoice != 3)) || !fileExists || resumeRequested) {
                        try {
                            browser.busy = true;
                            if (resumeRequested) {
                                resumeBase = resumeBase + resumeOffset;
                                transfer = browser.openResumeTransfer(localName, remoteName, resumeOffset);
                                resumeRequested = false;
                            }
                            else {
                                transfer = browser.openTransfer(localName, remoteName);
                            }
                            if (transfer == null) {
                                throw new Exception("Error occured during PUT");
                            }
                            else {
                                // Platform type 3 without OS X in getCurrentDirectory gets
                                // 256-byte buffers and a chunk limit of 5120; every other case
                                // uses bufferSize3 for both buffers.
                                if ((browser.getPlatformType() == 3) && (browser.getCurrentDirectory().indexOf("OS X") == -1)) {
                                    transfer.setReadBufferSize(256);
                                    transfer.setWriteBufferSize(256);
                                    transfer.setChunkLimit(20 * 256);
                                }
                                else {
                                    transfer.setReadBufferSize(browser.bufferSize3);
                                    transfer.setWriteBufferSize(browser.bufferSize3);
                                }
                                transfer.addObserver(this);
                                updateProgress();
                                Thread t = new Thread(transfer);
                                t.start();
                                // Joining makes the files transfer strictly one after another.
                                t.join();
                                long bytesSent = transfer.getBytesTransferred();
                                completedBytes = completedBytes + bytesSent;
                                if (isCancelled()) {
                                    transferCancelled = true;
                                }
                                // A short transfer that is resumable leaves a resume entry holding
                                // the bytes sent, so the next attempt can offer to continue.
                                if ((bytesSent != transfer.getSize()) && transfer.isResumable()) {
                                    browser.saveResumeEntry(1, browser.host, browser.localName, localName, remoteName, bytesSent);
                                }
                                if (transfer.hasError()) {
                                    throw new IOException("transfer error");
                                }
                                else {
                                    String speed = "" + transfer.getRate();
                                    String elapsed = browser.formatElapsed(transfer.getElapsed());
                                    // The rate string is cut to one decimal, so 12.345 becomes
                                    // 12.3.
                                    browser.listener.showStatus2("Done transfering " + transfer.getName() + ".  Transferred " + transfer.getBytesTransferred() +
                                            " bytes in " + elapsed + speed.substring(0, speed.indexOf(".") + 2) + " KB/s" + "\n");
                                    browser.busy = false;
                                }
                            }
                        }
                        catch (Exception ex) {
                            // One failure ends the whole loop, and the error dialog is shown after
                            // it.
                            fail = true;
                            browser.busy = false;
                            browser.listener.showStatus2("Error transferring file: " + remoteName.substring(remoteName.lastIndexOf(browser.getPathSeparator()) + 1,
                                    remoteName.length()) + "\n");
                            browser.listener.display(ex);
                        }
                    }
                }
                catch (Exception ex) {
                    browser.listener.display(ex);
                }
            }
            // Marks the task cancelled so that the final updateProgress shows completedBytes and
            // observers see it finished. The completion event fires unconditionally here.
            cancelled = true;
            updateProgress();
            if (fail && !browser.connecting) {
                browser.listener.showMessage(browser.listener.getProperties().getProperty("DIALOG.ERROR.TITLE"), browser.listener.getProperties().getProperty("DIALOG.ERROR.TRANSFER"));
                int finishStatus = 0;
            }
            browser.busy = false;
            browser.fireCompletionEvent();
        }

        /**
         * Downloads the list, recreating directory entries and each file's parent directory
         * locally. It differs from uploadAll in several ways: name mapping through aliases and
         * homeCache, a resume prompt for any nonzero offset, and deletion of cancelled partial
         * files in binaryMode2. It also reads a pending reply after each file and attempts a
         * reconnect when finishing during a connect.
         */
        public void downloadAll() {
            String sourceName = "";
            boolean fail = false;
            String remoteDir = browser.getValueNow();
            if (remoteDir != null && !browser.connecting) {
                browser.listener.showProgress(this);
            }
            else {
                fail = true;
            }
            fileCount = files.size();
            totalBytes = browser.getTotalFileLength(files);
            startTime = (new Date()).getTime();

            for (int i = 0; (i < files.size()) && !fail; i++) {
                // The entry is counted before the cancellation check, so after a cancel fileIndex
                // includes a file that never started.
                fileIndex++;
                if (isCancelled()) {
                    break;
                }
                long tmp = (new Date()).getTime();
                sourceName = files.elementAt(i).toString();
                // Aliases ending in % are replaced by their settings value before use.
                if (sourceName.endsWith("%")) {
                    sourceName = browser.settings.getProperty(sourceName);
                    if (!browser.checkCached(sourceName)) {
                    }
                }
                String remoteName = "";
                // Directory entries, which collectEntries lists before their contents, create the
                // local directory. Example: remote /pub, entry /pub/docs/ and local C:\dl with
                // suffix \ give C:\dl\docs\, and the part before its last suffix, C:\dl\docs, is
                // created.
                if (sourceName.endsWith(browser.getPathSeparator())) {
                    remoteName = sourceName.substring(remoteDir.length(), sourceName.length());
                    if (browser.getPathSuffix().compareTo("\\") == 0) {
                        remoteName = remoteName.replace(
                                browser.getPathSeparator().charAt(0), '\\');
                    }
                    if (!remoteName.startsWith((browser.getPathSuffix()))) {
                        remoteName = browser.getPathSuffix() + remoteName;
                    }
                    String localName = browser.getCurrentPath();
                    if (localName.endsWith(browser.getPathSuffix())) {
                        localName = localName.substring(0, (localName.length() -
                                1));
                    }
                    localName = localName + remoteName;
                    String directoryName = localName.substring(0, localName.lastIndexOf(browser.getPathSuffix()));
                    if (browser.createParentDirs && browser.isInsideLocalDir(localName)) {
                        browser.makeDirectory(directoryName);
                    }
                }
                else {
                    try {

                        // The relative name is found by cutting the remote directory prefix, else
                        // the prefix stored in settings under the remote directory. Failing both,
                        // only the part from the last separator is kept, which drops the file's
                        // directories.
                        if (sourceName.startsWith(remoteDir)) {
                            remoteName = sourceName.substring(remoteDir.length(), sourceName.length());
                        }
                        else if (browser.settings.getProperty(remoteDir) != null && sourceName.startsWith(browser.settings.getProperty(remoteDir))) {
                            remoteName = sourceName.substring((browser.settings.getProperty(remoteDir)).length(), sourceName.length());
                        }
                        else {
                            remoteName = sourceName.substring(sourceName.lastIndexOf(browser.getPathSeparator()), sourceName.length());
                        }
                        // A homeCache entry for the source overrides the computed name.
                        if (browser.homeCache.containsKey(sourceName)) {
                            remoteName = (String) browser.homeCache.get(sourceName);
                        }
                        if (browser.getPathSuffix().compareTo("\\") == 0) {
                            remoteName = remoteName.replace(
                                    browser.getPathSeparator().charAt(0), '\\');
                        }
                        if (!remoteName.startsWith((browser.getPathSuffix()))) {
                            remoteName = browser.getPathSuffix() + remoteName;
                        }
                        String localName = browser.getCurrentPath();
                        if (localName.endsWith(browser.getPathSuffix())) {
                            localName = localName.substring(0, (localName.length() -
                                    1));
                        }
                        localName = localName + remoteName;
                        if (!singleLocalFile && !browser.isInsideLocalDir(localName)) {
                            browser.listener.showStatus2("Skipping " + sourceName + "\n");
                            continue;
                        }
                        if (singleLocalFile) {
                            localName = browser.localDir.getAbsolutePath();
                        }
                        boolean fileExists = browser.localFileExists(localName);
                        if (fileExists && !singleLocalFile && browser.hasResumeEntry(1, browser.host, browser.localName, localName, sourceName)) {
                            resumeOffset = browser.getResumeOffset(1, browser.host, browser.localName, localName, sourceName);
                            // Unlike uploadAll, any nonzero stored offset is offered, without
                            // comparing it with the local file's length.
                            if (resumeOffset == 0) {
                                resumeRequested = false;
                            }
                            else {
                                resumeRequested = browser.listener.confirm(browser.listener.getProperties().getProperty("DIALOG.RESUME.TITLE"), localName.substring(localName.lastIndexOf(browser.getPathSuffix()) + 1, localName.length()) + " is partially transferred.  Would you like to resume this transfer?");
                            }
                            try {
                                browser.removeResumeEntry(1, browser.host, browser.localName, localName, sourceName);
                            }
                            catch (Exception ex) {
                            }
                        }
                        if ((overwriteChoice != 2) && (overwriteChoice != 3) && !singleLocalFile && fileExists && !resumeRequested) {
                            overwriteChoice = browser.listener.choose(browser.listener.getProperties().getProperty("DIALOG.OVERWRITE.TITLE"), localName + " " + browser.listener.getProperties().getProperty("DIALOG.OVERWRITE.MESSAGE"));
                        }
                        if (((overwriteChoice != 1) && (overwriteChoice != 3)) || !fileExists || resumeRequested) {
                            // The file's parent directory is created here regardless of
                            // createParentDirs.
                            String directoryName = localName.substring(0, localName.lastIndexOf(browser.getPathSuffix()));
                            browser.makeDirectory(directoryName);
                            try {
                                browser.busy = true;
                                if (resumeRequested) {
                                    resumeBase = resumeBase + resumeOffset;
                                    transfer = browser.openResumeTransfer(localName, sourceName, resumeOffset);
                                    resumeRequested = false;
                                }
                                else {
                                    transfer = browser.openTransfer(localName, sourceName);
                                }
                                if (transfer == null) {
                                    throw new Exception("Error occured during GET");
                                }
                                else {
                                    // Classic Mac OS uses fixed 1024-byte buffers, and other
                                    // platforms use bufferSize3.
                                    if (browser.isClassicMacOs()) {
                                        transfer.setReadBufferSize(1024);
                                        transfer.setWriteBufferSize(1024);
                                    }
                                    else {
                                        transfer.setReadBufferSize(browser.bufferSize3);
                                        transfer.setWriteBufferSize(browser.bufferSize3);
                                    }
                                    transfer.addObserver(this);
                                    updateProgress();
                                    Thread t = new Thread(transfer);
                                    t.start();
                                    // Shifts startTime by the time spent on this entry before the
                                    // transfer started. Name mapping, prompts and opening are
                                    // therefore not counted in the average rate.
                                    startTime = startTime + ((new Date()).getTime() - tmp);
                                    t.join();
                                    long bytesReceived = transfer.getBytesTransferred();
                                    if (isCancelled()) {
                                        transferCancelled = true;
                                    }
                                    // A cancelled transfer in binaryMode2 deletes the partial file
                                    // instead of recording a resume entry.
                                    if (transferCancelled && browser.binaryMode2) {
                                        new File(localName).delete();
                                    }
                                    else {
                                        if ((bytesReceived != transfer.getSize()) && transfer.isResumable()) {
                                            browser.saveResumeEntry(1, browser.host, browser.localName, localName, sourceName, bytesReceived);
                                        }
                                    }
                                    if (transfer.hasError()) {
                                        throw new IOException("transfer error");
                                    }
                                    else {
                                        // In connection states 0 and 4, after a clean finish, the
                                        // reply still pending on the FtpClient is read and shown.
                                        // The cast requires connection to be an FtpClient in those
                                        // states.
                                        if ((browser.connection != null) && ((browser.connectionState == 0) ||
                                                (browser.connectionState == 4)) && !transfer.hasError() && !transferCancelled) {
                                            ((FtpClient) browser.connection).getPendingReply();
                                            browser.listener.showStatus2(browser.connection.takeResponse());
                                        }
                                    }
                                    completedBytes = completedBytes + transfer.getBytesTransferred();
                                    String speed = "";
                                    String elapsed = browser.formatElapsed(transfer.getElapsed());
                                    if (transferCancelled) {
                                        browser.listener.showStatus2("Cancelled transfer.  Transferred " + transfer.getBytesTransferred() + " bytes in " + elapsed);
                                    }
                                    else {
                                        speed = "" + transfer.getRate();
                                        browser.listener.showStatus2("Done transfering " + transfer.getName() + ".  Transferred " + transfer.getBytesTransferred() + " bytes in " + elapsed + speed.substring(0, speed.indexOf(".") + 2) + " KB/s" + "\n");
                                    }
                                    browser.busy = false;
                                    // Decode downloaded .bin files from MacBinary when the listener status asks for it.
                                    if (browser.isAppleJvm()) {
                                        int status = browser.listener.getStatus();
                                        if (status == 3 && localName.endsWith(".bin")) {
                                            browser.listener.showStatus2("Decoding " + localName + " from MacBinary format\n");
                                            try {
                                                browser.decodeMacBinary(localName);
                                                browser.listener.showStatus2("Done.\n");
                                            }
                                            catch (Exception er) {
                                                browser.listener.display(er);
                                                browser.listener.showStatus2("Failed.\n");
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception ex) {
                                fail = true;
                                browser.busy = false;
                                browser.listener.display(ex);
                            }
                        }
                        // In connection state 4, a 500 ms pause is made between files.
                        if (browser.connectionState == 4) {
                            Thread.sleep(500);
                        }
                    } catch (Exception ex) {
                        browser.listener.display(ex);
                    }
                }
            }
            // Undoes the targetDir change made in run.
            if (!browser.targetDir.equals("")) {
                browser.goUpDirectory();
                browser.targetDir = "";
            }
            if (fail && !browser.connecting) {
                browser.listener.showMessage(browser.listener.getProperties().getProperty("DIALOG.ERROR.TITLE"), browser.listener.getProperties().getProperty("DIALOG.ERROR.TRANSFER"));
                int finishStatus = 0;
            }
            browser.busy = false;
            // The completion event fires only when clearCachesOnFinish is set, so calling
            // downloadFilesRefresh with false suppresses it.
            if (browser.clearCachesOnFinish) {
                browser.fireCompletionEvent();
            }
            cancelled = true;
            updateProgress();
            // If a connect is in progress at the end and retryOnError is set, a reconnect to the
            // current remote directory is attempted. When none is attempted or it fails, a status
            // event is fired.
            if (browser.connecting) {
                boolean retry = false;
                if (browser.retryOnError) {
                    retry = browser.reconnect(browser.refreshValue(false));
                }
                if (!retry) {
                    browser.fireStatusEvent();
                }
            }
        }
    }

    /**
     * Busy-dialog task that deletes each target through deleteRemoteEntry; the dialog can request
     * a cancel, which deleteRemoteEntry polls through isCancelRequested. Afterwards all listing
     * caches are cleared and the saved directory is restored, because recursive deletes move the
     * working directory.
     */
    static class DeleteTask extends BusyTask implements Runnable {

        private final FtpBrowser browser;
        Vector targets;
        boolean running;
        boolean failed;
        boolean finished;
        boolean cancelRequested;

        public boolean isFinished() {
            return finished;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        public DeleteTask(FtpBrowser browser, Vector targets) {
            this.browser = browser;
            this.targets = null;
            running = false;
            failed = false;
            finished = false;
            cancelRequested = false;
            this.targets = targets;
        }

        public void setCancelRequested(boolean request) {
            cancelRequested = request;
        }

        public boolean isCancelRequested() {
            return cancelRequested;
        }

        public void notifyChanged() {
            setChanged();
            notifyObservers();
        }

        public void run() {
            // Saved before any deletion, so the browser can return here even when a failure leaves
            // it inside a subdirectory.
            String currentDir = browser.cachedValue;
            boolean fail = false;
            running = true;
            notifyChanged();
            browser.listener.showBusyDialog(this, browser.listener.getProperties().getProperty("DIALOG.BUSY.DELETING"));
            if (targets.size() == 1 && targets.elementAt(0).toString().indexOf("*") != -1) {
                String entryPattern = targets.elementAt(0).toString();
                targets = new Vector();
                String pattern = "";
                if (entryPattern.indexOf(browser.getPathSeparator()) != -1) {
                    pattern = entryPattern.substring(entryPattern.lastIndexOf(browser.getPathSeparator()) + 1);
                }
                else {
                    pattern = entryPattern;
                }
                Vector files = null;
                try {
                    files = browser.listCurrentFiles();
                    for (int i = 0; i < files.size() && !isCancelRequested(); i++) {
                        String item = files.elementAt(i).toString();
                        if (!item.startsWith("?")) {
                            if (item.indexOf("|") != -1) {
                                item = item.substring(item.lastIndexOf("|") + 1, item.length());
                            }
                            StringTokenizer tokens = new StringTokenizer(item, "<");
                            String filePath = tokens.nextToken();
                            if (FtpBrowser2.matchesPattern(filePath, pattern)) {
                                targets.addElement(filePath);
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    fail = true;
                    browser.listener.display(ex);
                }
            }

            // A failed target sets fail, but the loop continues with the next one; only a cancel
            // stops it early.
            for (int i = 0; i < targets.size() && !cancelRequested; i++) {
                try {
                    String target = targets.elementAt(i).toString();
                    browser.deleteRemoteEntry(this, target);
                }
                catch (Exception ex) {
                    fail = true;
                }
            }
            browser.busy = false;
            browser.createdDirectories.clear();
            browser.attributeCache.clear();
            browser.directoryPaths.clear();
            browser.cache.clear();
            // Returns to the directory saved at the start after the caches are emptied, so the
            // next listing comes fresh from the server.
            browser.changeDirectory(currentDir);
            finished = true;
            running = false;
            notifyChanged();
            browser.listener.dismissBusy();
            browser.fireUpdateEvent();
            if (fail) {
                browser.listener.showMessage(browser.listener.getProperties().getProperty("DIALOG.ERROR.TITLE"), browser.listener.getProperties().getProperty("DIALOG.DELETE.ERROR"));
            }
        }
    }

    /**
     * Opens a local file on its own thread. With launchAfter it uses FileLauncher.launch;
     * otherwise it uses FileLauncher.open, passing the applet context when the listener is logged
     * in (null otherwise) and the current directory. Either failure shows the view error dialog.
     */
    class LocalFileOpener implements Runnable {

        String localPath;
        boolean launchAfter = false;

        public LocalFileOpener(String localPath) {
            this(localPath, false);
        }

        public LocalFileOpener(String localPath, boolean launchAfter) {
            this.localPath = localPath;
            this.launchAfter = launchAfter;
        }

        public void run() {
            if ((getPlatformType() != 2)&&(getPlatformType() != 3)) {
                PrivilegeManager.enablePrivilege("UniversalPropertyRead");
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
                PrivilegeManager.enablePrivilege("UniversalConnect");
                PrivilegeManager.enablePrivilege("UniversalAccept");
                PrivilegeManager.enablePrivilege("UniversalExecAccess");
            }
            if (launchAfter) {
                if (!FileLauncher.launch(localPath)) {
                    listener.showMessage(listener.getProperties().getProperty("DIALOG.ERROR.TITLE"),
                        listener.getProperties().getProperty("DIALOG.VIEW.ERROR"));
                }
            }
            else if (!FileLauncher.open(localPath, listener.isLoggedIn() ? ((Applet) listener).getAppletContext() : null,
                        getCurrentDirectory())) {
                listener.showMessage(listener.getProperties().getProperty("DIALOG.ERROR.TITLE"),
                        listener.getProperties().getProperty("DIALOG.VIEW.ERROR"));
            }
        }
    }

    /**
     * Replaces the current connection with a new one and returns to the remote directory it was
     * in. RetrieveTask.cancel runs it on a thread and joins it.
     */
    class ReconnectTask implements Runnable {

        public ReconnectTask() {
        }

        /**
         * The old connection is closed and dropped first. The path to return to comes from
         * cachedValue, with an empty value meaning the separator root.
         */
        public void run() {
            try {
                connection.close();
                connection = null;
                busy = true;
                String path = cachedValue;
                if (path.compareTo("") == 0) {
                    path = getPathSeparator();
                }
                connected = false;
                if ((getPlatformType() != 2)&&(getPlatformType() != 3)) {
                    PrivilegeManager.enablePrivilege("UniversalPropertyRead");
                    PrivilegeManager.enablePrivilege("UniversalFileAccess");
                    PrivilegeManager.enablePrivilege("UniversalConnect");
                    PrivilegeManager.enablePrivilege("UniversalAccept");
                    PrivilegeManager.enablePrivilege("UniversalExecAccess");
                }
                try {
                    try {
                        // Each state has its own opener. No-route, unknown-host and
                        // refused-connection errors end the reconnect before the login.
                        if (getConnectionState() == 0) {
                            openProxyClient();
                        }
                        else if (getConnectionState() == 4) {
                            startSocks();
                        }
                        else if (getConnectionState() == 3) {
                            startTunnel();
                        }
                        else if (getConnectionState() == 1) {
                            openFileClient();
                        }
                        connection.takeResponse();
                    } catch (NoRouteToHostException ex) {
                        // These three errors, like any other from this block, reach the handler
                        // below, which displays them and calls resetConnection.
                        throw ex;
                    } catch (UnknownHostException ex) {
                        throw ex;
                    } catch (ConnectException ex) {
                        throw ex;
                    }
                    // A login IOException is passed to resetConnection but does not stop the
                    // remaining replies or the changeDir; a failure in those reaches the handler
                    // below.
                    try {
                    connection.connect(localName, currentPath);
                    System.out.println(connection.takeResponse());
                    connection.takeResponse();
                    connection.setPassive(resume);
                    }
                    catch (IOException ex) {
                        resetConnection();
                    }
                    connection.takeResponse();
                    connected = true;
                    connection.takeResponse();
                    // Returns to the directory saved above, so listings after a cancel show the
                    // same place.
                    connection.changeDir(path);
                    connection.takeResponse();
                    busy = false;
                }
                catch (Exception ex) {
                    listener.display(ex);
                    resetConnection();
                }
            }
            catch (Exception ex) {
                // Reached when closing the old connection, or the steps before opening a new one,
                // fail; busy is released here.
                listener.display(ex);
                busy = false;
            }
        }
    }

    /**
     * Downloads one remote file on its own thread, moves it into the temporary directory and opens
     * it from there.
     */
    class RemoteFileOpener implements Runnable {

        String remotePath;
        boolean launchAfter = false;

        public RemoteFileOpener(String remotePath) {
            this(remotePath, false);
        }

        public RemoteFileOpener(String remotePath, boolean launchAfter) {
            this.remotePath = remotePath;
            this.launchAfter = launchAfter;
        }

        public void run() {
            if ((getPlatformType() != 2)&&(getPlatformType() != 3)) {
                PrivilegeManager.enablePrivilege("UniversalPropertyRead");
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
                PrivilegeManager.enablePrivilege("UniversalConnect");
                PrivilegeManager.enablePrivilege("UniversalAccept");
                PrivilegeManager.enablePrivilege("UniversalExecAccess");
            }
            try {
                // A trailing * is stripped first, so /pub/readme.txt* becomes /pub/readme.txt.
                if (remotePath.endsWith("*")) {
                    remotePath = remotePath.substring(0, (remotePath.length() - 1));
                }
                // RetrieveTask with setUseLocalTarget writes to this absolute path, so it is saved
                // as the source for the rename afterwards.
                String zvCurrent = localDir.getAbsolutePath();
                String localPath = "";
                // The temporary path is the temp directory, the suffix and the remote base name;
                // in mode 2 the name is the text two characters past the last quote. A trailing %
                // is removed from it below.
                if (transferMode == 2) {
                    String justName = remotePath.substring(remotePath.lastIndexOf("'") + 2);
                    localPath = getTempDirectory() + getPathSuffix() + justName;
                }
                else {
                    localPath = getTempDirectory() + getPathSuffix() +
                            remotePath.substring(remotePath.lastIndexOf(getPathSeparator()) + 1, remotePath.length());
                }
                if (localPath.endsWith("%")) {
                    localPath = localPath.substring(0, (localPath.length() - 1));
                }
                Vector files = new Vector();
                files.addElement(remotePath);
                RetrieveTask transfer = new RetrieveTask(FtpBrowser.this, files);
                transfer.setUseLocalTarget();
                Thread t = new Thread(transfer);
                t.start();
                // Waiting for the download keeps the rename and the open from acting on a file
                // that is not yet written.
                t.join();
                if (!transfer.isTransferCancelled()) {
                    // An older copy at the temporary path is deleted first so the rename can
                    // succeed; the downloaded file is then moved there and opened.
                    deleteFile(localPath);
                    renameLocalFile(zvCurrent, localPath);
                    if (launchAfter) {
                        if (!FileLauncher.launch(localPath)) {
                            listener.showMessage(listener.getProperties().getProperty("DIALOG.ERROR.TITLE"),
                                                listener.getProperties().getProperty("DIALOG.VIEW.ERROR"));
                        }
                    }
                    else if (!FileLauncher.open(localPath, listener.isLoggedIn() ? ((Applet) listener).getAppletContext() : null,
                                    getCurrentDirectory())) {
                        listener.showMessage(listener.getProperties().getProperty("DIALOG.ERROR.TITLE"),
                                listener.getProperties().getProperty("DIALOG.VIEW.ERROR"));
                    }
                }
            } catch (Exception ex) {
                listener.display(ex);
            }
        }

    }

    /**
     * Expands the requested paths into a flat file list and filters it by change when keepAlive is
     * set. It then starts RetrieveTask without waiting for it.
     */
    static class DownloadTask extends BusyTask implements Runnable {

        private final FtpBrowser browser;

        Vector paths;
        boolean cancelRequested;
        boolean running;
        boolean failed;
        boolean finished;

        public boolean isFinished() {
            return finished;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        public DownloadTask(FtpBrowser browser, Vector paths) {
            this.browser = browser;
            cancelRequested = false;
            running = false;
            failed = false;
            finished = false;
            this.paths = paths;
        }

        public void setCancelRequested(boolean request) {
            cancelRequested = request;
        }

        public boolean isCancelRequested() {
            return cancelRequested;
        }

        public void notifyChanged() {
            setChanged();
            notifyObservers();
        }

        public void run() {
            try {
                browser.listener.showBusyDialog(this, browser.listener.getProperties().getProperty("DIALOG.BUSY.GET"));
                Vector files = new Vector();
                for (int i = 0; i < paths.size() && !cancelRequested; i++) {
                    String filePath = (String) paths.elementAt(i);
                    // The remote directory is read for each path and given a trailing separator,
                    // so names from the listing can be appended directly.
                    String currentDir = browser.refreshValue(false);
                    if (!currentDir.endsWith(browser.getPathSeparator())) {
                        currentDir = currentDir + browser.getPathSeparator();
                    }
                    // Wildcard paths match the part after the last separator against the current
                    // directory's listing, not against the directory written in the path.
                    // Subdirectories, whose names end with the separator, are skipped.
                    if (filePath.indexOf("*") != -1) {
                        String pattern = "";
                        if (filePath.indexOf(browser.getPathSeparator()) != -1) {
                            pattern = filePath.substring(filePath.lastIndexOf(browser.getPathSeparator()) + 1);
                        }
                        else {
                            pattern = filePath;
                        }
                        try {
                            Vector entries = browser.listCurrentFiles();
                            for (int j = 0; (j < entries.size()) && !isCancelRequested(); j++) {
                                String entry = entries.elementAt(j).toString();
                                if (!entry.startsWith("?")) {
                                    if (entry.indexOf("|") != -1) {
                                        entry =
                                                entry.substring(entry.lastIndexOf("|") + 1, entry.length());
                                    }
                                    StringTokenizer tokens =
                                            new StringTokenizer(entry, "<");
                                    String name = tokens.nextToken();
                                    if (!name.endsWith(browser.getPathSeparator())) {
                                        if (FtpBrowser2.matchesPattern(name, pattern)) {
                                            files.addElement(currentDir + name);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            browser.listener.display(ex);
                        }

                    } else {
                        // A known directory given without its trailing separator gets one, so
                        // collectFiles recurses into it: /pub/docs becomes /pub/docs/.
                        if (!filePath.endsWith(browser.getPathSeparator()) && browser.isCached(filePath)) {
                            filePath = filePath + browser.getPathSeparator();
                        }
                        Vector zvData = browser.collectFiles(filePath, this);
                        files = FtpBrowser2.appendVector(files, zvData);
                    }
                }
                if (browser.keepAlive && !cancelRequested) {
                    files = browser.filterChanged(files);
                }
                browser.listener.dismissBusy();
                // An empty list is reported, yet RetrieveTask is still started if the conditions
                // below hold.
                if (files.size() == 0) {
                    browser.listener.showStatus2("No files to be downloaded.\n");
                }
                // RetrieveTask starts only when the browser can refresh, busy is not set and no
                // cancel was requested; a cancel is reported below instead.
                if (browser.canRefresh() && !browser.busy && !cancelRequested) {
                    (new Thread(new RetrieveTask(browser, files))).start();
                }
                if (cancelRequested) {
                    browser.listener.showStatus2("Download Cancelled.");
                }
            }
            catch (Exception ex) {
                browser.listener.display(ex);
            }
        }
    }

    /**
     * Changes the permissions of each file in order through setPermissions and stops at the first
     * one that fails. Afterwards the current directory's cached listing is dropped and an update
     * fired, so the new permissions show.
     */
    class ChmodTask implements Runnable {

        Vector files = null;
        String permissions = "";

        public ChmodTask(Vector files, String permissions) {
            this.files = files;
            this.permissions = permissions;
        }

        public void run() {
            boolean fail = false;
            listener.showInfo(listener.getProperties().getProperty("DIALOG.BUSY.CHMOD"));
            for (int i = 0; i < files.size(); i++) {
                String sourceName = files.elementAt(i).toString();
                if (!setPermissions(sourceName, permissions)) {
                    break;
                }
            }
            listener.dismissBusy();
            forgetCachedDir(getValueNow());
            fireUpdateEvent();
        }
    }

    /**
     * Synchronizes the local and remote current directories. run gathers all remote files
     * recursively and all local files, then filters both by mode when keepAlive is set. It
     * downloads the remote list through RetrieveTask and waits for it, and only then starts
     * FtpBrowser2.TransferTask on the local list. Without keepAlive no filtering happens, and both
     * full lists are transferred.
     */
    static class SyncTask extends BusyTask implements Runnable {

        private final FtpBrowser browser;

        int mode;
        boolean cancelRequested;
        boolean running;
        boolean failed;
        boolean finished;

        public boolean isFinished() {
            return finished;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        public SyncTask(FtpBrowser browser, int mode) {
            this.browser = browser;
            this.mode = 0;
            cancelRequested = false;
            running = false;
            failed = false;
            finished = false;
            this.mode = mode;
        }

        public void setCancelRequested(boolean request) {
            cancelRequested = request;
        }

        public boolean isCancelRequested() {
            return cancelRequested;
        }

        public void notifyChanged() {
            setChanged();
            notifyObservers();
        }

        public void run() {
            try {
                browser.listener.showBusyDialog(this, browser.listener.getProperties().getProperty("DIALOG.BUSY.SYNC"));
                Vector items = browser.listCurrentFiles();
                Vector files = new Vector();
                String currentDirPath = browser.getValueNow();
                if (!currentDirPath.endsWith(browser.getPathSeparator())) {
                    currentDirPath = currentDirPath + browser.getPathSeparator();
                }
                for (int i = 0; (i < items.size()) && !cancelRequested; i++) {
                    String item = (String) items.elementAt(i);
                    if (!item.startsWith("?")) {
                        if (item.indexOf("|") != -1) {
                            item = item.substring(item.lastIndexOf("|") + 1, item.length());
                        }
                        Vector zvData = browser.collectFiles(currentDirPath + item, this);
                        files = FtpBrowser2.appendVector(files, zvData);
                    }
                }
                // Local side: every entry of listAll is expanded with listDirectory under the
                // local current path, skipping ? entries and keeping only the text after the last
                // |.
                items = browser.listAll();
                Vector local = new Vector();
                String currentLocalPath = browser.getCurrentPath();
                if (!currentLocalPath.endsWith(browser.getPathSuffix())) {
                    currentLocalPath = currentLocalPath + browser.getPathSuffix();
                }
                for (int i = 0; (i < items.size()) && !cancelRequested; i++) {
                    String item = (String) items.elementAt(i);
                    if (!item.startsWith("?")) {
                        if (item.indexOf("|") != -1) {
                            item = item.substring(item.lastIndexOf("|") + 1, item.length());
                        }
                        Vector zvData = browser.listDirectory(currentLocalPath + item);
                        local = FtpBrowser2.appendVector(local, zvData);
                    }
                }
                // Mode 1: remote files pass filterChanged, and local files whose remote
                // counterpart checkCached already knows are dropped. Example: with local root
                // C:\dl, the file C:\dl\a\b.txt gives \a\b.txt, then /a/b.txt, which is checked as
                // the remote directory plus /a/b.txt.
                if (browser.keepAlive && (mode == 1) && !cancelRequested) {
                    files = browser.filterChanged(files);
                    String homePath = browser.getValueNow();
                    for (int i = 0; (i < local.size()) && !cancelRequested; i++) {
                        String fullPath = local.elementAt(i).toString();
                        String innerPath = "";
                        innerPath = fullPath.substring(browser.getCurrentPath().length(), fullPath.length());
                        if (browser.getPathSuffix().compareTo("\\") == 0) {
                            innerPath = innerPath.replace(
                                    browser.getPathSuffix().charAt(0), '/');
                        }
                        if (!innerPath.startsWith((browser.getPathSeparator()))) {
                            innerPath = (browser.getPathSeparator()) +
                                    innerPath;
                        }
                        String remotePath = homePath + innerPath;
                        if (browser.checkCached(remotePath)) {
                            local.removeElementAt(i);
                            i--;
                        }
                    }
                }
                // Mode 0: local files pass filterUnchanged, and remote files that already exist
                // locally are dropped. Under /pub, /pub/a/b.txt maps to the local current path
                // plus \a\b.txt when the suffix is \.
                if (browser.keepAlive && (mode == 0) && !cancelRequested) {
                    local = browser.filterUnchanged(local);
                    int homePathLength = browser.getValueNow().length();
                    for (int i = 0; (i < files.size()) && !cancelRequested; i++) {
                        String remotePath = files.elementAt(i).toString();
                        String innerPath = "";
                        innerPath = remotePath.substring(homePathLength, remotePath.length());
                        if (browser.getPathSuffix().compareTo("\\") == 0) {
                            innerPath = innerPath.replace(
                                    browser.getPathSeparator().charAt(0), '\\');
                        }
                        if (!innerPath.startsWith((browser.getPathSuffix()))) {
                            innerPath = browser.getPathSuffix() + innerPath;
                        }
                        String fullPath = browser.getCurrentPath();
                        if (fullPath.endsWith(browser.getPathSuffix())) {
                            fullPath = fullPath.substring(0, (fullPath.length() -
                                    1));
                        }
                        fullPath = fullPath + innerPath;
                        if (browser.localFileExists(fullPath)) {
                            files.removeElementAt(i);
                            i--;
                        }
                    }
                }
                browser.listener.dismissBusy();
                if (files.size() == 0) {
                    System.out.println("No files to be restored");
                }
                else {
                    // The download is joined so it finishes before the local list is handed on.
                    // recordOverwriteChoice(mode) presets skip-all for mode 0 and overwrite-all
                    // for mode 1.
                    if (browser.canRefresh() && !browser.busy && !cancelRequested) {
                        RetrieveTask dt = new RetrieveTask(browser, files);
                        dt.recordOverwriteChoice(mode);
                        Thread t = new Thread(dt);
                        t.start();
                        t.join();
                    }
                }
                if (local.size() == 0) {
                    System.out.println("No files to be transferred");
                }
                else {
                    if (!cancelRequested) {
                        // The local list goes to TransferTask with the same mode, and that task is
                        // started without waiting.
                        FtpBrowser2.TransferTask dt = new FtpBrowser2.TransferTask(browser, local);
                        dt.setDataMode(mode);
                        new Thread(dt).start();
                    }
                }
                if (cancelRequested) {
                    browser.listener.showStatus2("Synchronization Cancelled.");
                }
            }
            catch (Exception ex) {
                browser.listener.display(ex);
            }
        }
    }
}
