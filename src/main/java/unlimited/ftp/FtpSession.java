/*
 * Extends FtpClient with remote file operations, each run on its own thread: viewing a remote file
 * after downloading it to a temp location, renaming, recursive deletion, permission changes,
 * downloads and two-way synchronization. A download goes from startDownload to
 * DownloadCollectTask, which expands wildcards and directories through listAll and collectFiles
 * and may drop up-to-date files. It then reaches TransferTask, which opens one TransferWorker per
 * file through openGetTransfer or openResumeTransfer, runs it on a joined thread and sums the
 * progress for its own observers. Directory walks change the remote working directory and move
 * back afterwards, so they depend on no other work moving it meanwhile. The dataBusy flag marks an
 * active command or transfer and is checked before several operations start. The inherited caches
 * (dateCache, sizeCache, knownDirs, listingCache) are cleared or trimmed after changes on the
 * server.
 */
package unlimited.ftp;

import glguerin.io.NamingStrategyUnique;
import glguerin.macbinary.MBFileDecoder;
import glguerin.macbinary.MacBinaryReceiver;
import unlimited.transfer.TransferWorker;
import unlimited.support.OptionState;
import unlimited.support.PlaybackState;
import unlimited.util.BrowserLauncher;
import unlimited.util.ListSorter;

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

public class FtpSession extends FtpClient {
    /**
     * Read by TransferTask.getFiles for directory entries: when true, and the mapped local path
     * lies inside the current local directory, that directory is created before the files under it
     * arrive.
     */
    boolean createParentDirs = true;
    /**
     * Default byte and char buffer size for each TransferWorker, except on the platforms that get
     * fixed sizes in putFiles and getFiles. openGetTransfer also uses it for the local output
     * stream, but never below 1024.
     */
    private int bufferSize = 256;
    /**
     * An empty value means no start directory. TransferTask.run tries to enter it locally and
     * clears it if that fails. After getFiles, a non-empty value causes one goUpLocal and is then
     * cleared, so it applies to a single transfer.
     */
    private String startDirectory = "";

    /**
     * Opens the downloaded copy through BrowserLauncher.openUrl rather than openLocalFile, because
     * openLocally is false.
     */
    public void viewRemoteFile(String path) {
        downloadAndOpen(path, false);
    }

    /**
     * Returns at once. The download, rename and open all happen on the new thread inside
     * DownloadAndOpenTask.
     */
    public void downloadAndOpen(String path, boolean openLocally) {
        new Thread(new DownloadAndOpenTask(path, openLocally)).start();
    }

    public void viewLocalFile(String path) {
        openLocal(path, false);
    }

    /**
     * No download is involved: the path is handed to BrowserLauncher as it is, on a new thread.
     */
    public void openLocal(String path, boolean openLocally) {
        new Thread(new OpenTask(path, openLocally)).start();
    }

    /**
     * Only the listing cached under the path returned by fetchRemoteDir is dropped. Cached
     * listings of its subdirectories stay in place.
     */
    public void uncacheCurrentDirectory() {
        listingCache.remove(fetchRemoteDir());
    }

    public void beforeClose() {
    }

    /**
     * Returns the File.renameTo result, so a failed local rename shows up as false rather than as
     * an exception.
     */
    public boolean renameLocal(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    /**
     * Outside MVS, both paths must start with browseRoot, or a status line is shown and nothing is
     * renamed. On MVS, the text up to one character past the last quote is cut off. For example,
     * "'USER'.FILE1" has its last quote at index 5, and substring(7) gives "FILE1".
     */
    public boolean renameRemote(String from, String to) {
        if (serverType != SERVER_MVS && (!from.startsWith(browseRoot) || !to.startsWith(browseRoot))) {
            listener.onStatus(listener.getSettings().getProperty("MESSAGE.BROWSING.LIMIT") + " " + browseRoot + "\n");
            return false;
        }
        if (serverType == SERVER_MVS) {
            from = from.substring(from.lastIndexOf("'") + 2);
            to = to.substring(to.lastIndexOf("'") + 2);
        }
        // The rename runs only when connected and no other command holds dataBusy; otherwise the
        // method returns false without a message. dataBusy is held for the rename so that other
        // guarded operations refuse to start meanwhile.
        if (isConnected() && !dataBusy) {
            try {
                dataBusy = true;
                session.rename(from, to);
                listener.onStatus(session.getLastCommand() + "\n");
                listener.onStatus(session.getResponse());
                dataBusy = false;
                // All four caches are emptied, not just the current directory, because a renamed
                // directory can change any cached listing, date or size below it.
                dateCache.clear();
                sizeCache.clear();
                knownDirs.clear();
                listingCache.clear();
                return true;
            } catch (Exception e) {
                // Any failure releases dataBusy, echoes the last command and server reply, and
                // returns false instead of throwing.
                dataBusy = false;
                listener.onStatus(session.getLastCommand() + "\n");
                listener.onStatus(session.getResponse());
                return false;
            }
        }
        return false;
    }

    /**
     * DownloadCollectTask uses this to treat a name without a trailing separator as a directory
     * when knownDirs already holds it.
     */
    boolean hasCachedListing(String path) {
        return knownDirs.containsKey(path);
    }

    /**
     * Recursive form of collectFiles. Every directory found is expanded, and each result path is
     * absolute as built from the caller's path.
     */
    Vector listAll(String path, OptionState task) throws Exception {
        return collectFiles(path, task, true);
    }

    /**
     * Only the text before the first "<" is used as the path, so any suffix added to a listing
     * entry is ignored. A path containing ".." followed by the remote separator yields an empty
     * result. Otherwise there are three cases: an alias ending in separator plus "%", a directory
     * ending in the separator when recurse is true, and a single file.
     */
    Vector collectFiles(String entry, OptionState task, boolean recurse) throws Exception {
        String path = new StringTokenizer(entry, "<").nextToken();
        Vector files = new Vector();
        if (path.indexOf(".." + getRemoteSeparator()) == -1) {
            if (path.endsWith(getRemoteSeparator() + "%")) {
                // alias entry: expand the directory it points to
                String currentDir = getCurrentRemoteDir(false);
                // The alias entry itself is a properties key whose value is the real directory. A
                // trailing separator is removed so that the child paths built below have exactly
                // one separator.
                String target = properties.getProperty(path);
                if (target.endsWith(getRemoteSeparator())) {
                    target = target.substring(0, target.length() - 1);
                }
                // The contents of the target directory are expanded, but the alias directory
                // itself is not added to the result, unlike the plain directory case below.
                if (changeDirectory(target)) {
                    Vector names = listRemoteDirectory();
                    for (int i = 0; i < names.size() && !task.isCancelled(); i++) {
                        String name = names.elementAt(i).toString();
                        // Entries beginning with "?" are skipped, and only the text after the last
                        // "|" is kept as the name. The same parsing is used by every listing loop
                        // in this class.
                        if (!name.startsWith("?")) {
                            if (name.indexOf("|") != -1) {
                                name = name.substring(name.lastIndexOf("|") + 1, name.length());
                            }
                            files = FtpClient.appendVector(files, listAll(target + getRemoteSeparator() + name, task));
                        }
                    }
                    changeDirectory(currentDir);
                }
                return files;
            }
            // A directory is added with its trailing separator before its contents, so that
            // TransferTask can create the local folder before the files inside it arrive.
            if (path.endsWith(getRemoteSeparator()) && recurse) {
                files.addElement(path);
                if (path.endsWith(getRemoteSeparator())) {
                    path = path.substring(0, path.length() - 1);
                }
                if (changeDirectory(path)) {
                    Vector names = listRemoteDirectory();
                    for (int i = 0; i < names.size() && !task.isCancelled(); i++) {
                        String name = names.elementAt(i).toString();
                        if (!name.startsWith("?")) {
                            if (name.indexOf("|") != -1) {
                                name = name.substring(name.lastIndexOf("|") + 1, name.length());
                            }
                            files = FtpClient.appendVector(files, listAll(path + getRemoteSeparator() + name, task));
                        }
                    }
                    // goBack is called only after a successful changeDirectory, so each descent is
                    // paired with exactly one step back.
                    goBack();
                }
                return files;
            }
            // An empty extensionFilter accepts every file type.
            if (extensionFilter.size() == 0 || extensionFilter.contains(getExtension(path))) {
                files.addElement(path);
            }
            return files;
        }
        return files;
    }

    /**
     * Counts the entries of dir that do not end with the remote separator, which means files only.
     * It returns 0 when dir cannot be entered. The previous directory is restored only when the
     * change succeeded.
     */
    public int countFiles(String dir) {
        int count = 0;
        String currentDir = getCurrentRemoteDir(false);
        // An empty current directory is replaced by the bare separator, so that the later
        // changeDirectory has a real target to return to.
        if (currentDir.compareTo("") == 0) {
            currentDir = getRemoteSeparator();
        }
        Vector names = null;
        if (changeDirectory(dir)) {
            names = listRemoteDirectory();
            changeDirectory(currentDir);
        }
        if (names == null) {
            return 0;
        }
        for (int i = 0; i < names.size(); i++) {
            if (!names.elementAt(i).toString().endsWith(getRemoteSeparator())) {
                count++;
            }
        }
        return count;
    }

    /**
     * direction selects how SyncTask filters and the overwrite policy it sets. With 0, existing
     * local files are skipped. Any other value overwrites them. The up-to-date filtering also
     * differs between 0 and 1.
     */
    public void synchronize(int direction) {
        new Thread(new SyncTask(this, direction)).start();
    }

    /**
     * Both private helpers call listCurrentRemote, so the MVS check does not change the result.
     */
    public Vector getListing() {
        if (serverType == SERVER_MVS) {
            return getQuotedListing();
        }
        return getPlainListing();
    }

    private Vector getQuotedListing() {
        return listCurrentRemote();
    }

    private Vector getPlainListing() {
        return listCurrentRemote();
    }

    /**
     * The first element is the remote directory and the second is "\n". After them, each line is
     * the modification time in MM-dd-yy hh:mmaa (12-hour clock with an AM/PM marker), five spaces,
     * then the name, in the order listDirectoryData returned.
     */
    public Vector getRemoteDateListing() {
        FileListData data = listDirectoryData();
        Vector lines = new Vector();
        DateFormat format = new SimpleDateFormat("MM-dd-yy hh:mmaa");
        lines.addElement(fetchRemoteDir());
        lines.addElement("\n");
        for (int i = 0; i < data.size(); i++) {
            FileListDataItem item = data.getItem(i);
            lines.addElement(format.format(new Date(item.getModified())) + "     " + item.getName());
        }
        return lines;
    }

    /**
     * On backslash-path platforms, the pseudo-root "\" lists only the roots from listRoots, with
     * no header lines. Otherwise the lines are the absolute path, "\n", then one date line per
     * entry sorted by ListSorter.
     */
    public Vector getLocalDateListing() {
        Vector lines = new Vector();
        if (usesBackslashPaths() && currentDir.toString().equals("\\")) {
            String[] roots = listRoots();
            for (int i = 0; i < roots.length; i++) {
                lines.addElement(roots[i]);
            }
            return lines;
        }
        String dir;
        String[] names;
        if (getPathSeparator().compareTo("/") != 0 && currentDir.toString().length() == 3 && getPlatformMode() == 0) {
            dir = currentDir.toString().substring(0, currentDir.toString().lastIndexOf(getPathSeparator()));
            names = listDirCommand(dir);
        } else {
            dir = currentDir.toString();
            names = currentDir.list();
        }
        if (!dir.endsWith(getPathSeparator())) {
            dir = dir + getPathSeparator();
        }
        // ListSorter.sort returns an index order rather than a sorted copy, so names[order[i]]
        // walks the names in sorted order while the array itself stays unchanged.
        int[] order = ListSorter.sort(names);
        lines.addElement(getCurrentAbsolutePath());
        lines.addElement("\n");
        DateFormat format = new SimpleDateFormat("MM-dd-yy hh:mmaa");
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir + names[order[i]]);
            String name = file.getName();
            lines.addElement(format.format(new Date(file.lastModified())) + "     " + name);
        }
        return lines;
    }

    /**
     * Follows the same root and drive rules as getLocalDateListing but adds no header. Each line
     * is the date, the size right-aligned in 12 characters (or "<DIR>"), then the name.
     */
    public Vector getLocalDetailListing() {
        Vector lines = new Vector();
        if (usesBackslashPaths() && currentDir.toString().equals("\\")) {
            String[] roots = listRoots();
            for (int i = 0; i < roots.length; i++) {
                lines.addElement(roots[i]);
            }
            return lines;
        }
        String dir;
        String[] names;
        if (getPathSeparator().compareTo("/") != 0 && currentDir.toString().length() == 3 && getPlatformMode() == 0) {
            dir = currentDir.toString().substring(0, currentDir.toString().lastIndexOf(getPathSeparator()));
            names = listDirCommand(dir);
        } else {
            dir = currentDir.toString();
            names = currentDir.list();
        }
        if (!dir.endsWith(getPathSeparator())) {
            dir = dir + getPathSeparator();
        }
        int[] order = ListSorter.sort(names);
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir + names[order[i]]);
            String name = file.getName();
            String size = "" + file.length();
            if (file.isDirectory()) {
                size = "<DIR>";
            }
            // Pads on the left to 12 characters. For example, a length of 4096 becomes eight
            // spaces followed by "4096". Longer values are left as they are.
            for (; size.length() < 12; size = " " + size) {
            }
            DateFormat format = new SimpleDateFormat("MM-dd-yy hh:mmaa");
            lines.addElement(format.format(new Date(file.lastModified())) + "     " + size + "     " + name);
        }
        return lines;
    }

    /**
     * Returns sorted bare names, or the roots at the backslash pseudo-root. File.getName keeps
     * only the last path component of each entry.
     */
    public Vector getLocalNames() {
        Vector lines = new Vector();
        if (usesBackslashPaths() && currentDir.toString().equals("\\")) {
            String[] roots = listRoots();
            for (int i = 0; i < roots.length; i++) {
                lines.addElement(roots[i]);
            }
            return lines;
        }
        String dir;
        String[] names;
        if (getPathSeparator().compareTo("/") != 0 && currentDir.toString().length() == 3 && getPlatformMode() == 0) {
            dir = currentDir.toString().substring(0, currentDir.toString().lastIndexOf(getPathSeparator()));
            names = listDirCommand(dir);
        } else {
            dir = currentDir.toString();
            names = currentDir.list();
        }
        if (!dir.endsWith(getPathSeparator())) {
            dir = dir + getPathSeparator();
        }
        int[] order = ListSorter.sort(names);
        for (int i = 0; i < names.length; i++) {
            lines.addElement(new File(dir + names[order[i]]).getName());
        }
        return lines;
    }

    /**
     * Decodes a downloaded MacBinary file into its own output and returns that output path. The
     * acceptance level comes from the system property app.macbinary.cmd.format.accept, which
     * defaults to 1 through Integer.getInteger. A file that sniffFile rates at 0 or less is
     * rejected with an exception before anything is decoded.
     */
    private String decodeMacBinary(String path) throws Exception {
        int bufferLength = 32768;
        int accept = Integer.getInteger("app.macbinary.cmd.format.accept", 1);
        NamingStrategyUnique unique = new NamingStrategyUnique();
        MacBinaryReceiver receiver = new MacBinaryReceiver();
        receiver.setAcceptance(true, accept);
        receiver.setStrategy(unique);
        MBFileDecoder decoder = new MBFileDecoder(true, receiver, bufferLength);
        File file = new File(path);
        if (decoder.sniffFile(file, true) <= 0) {
            throw new Exception("File " + path + " not in Mac Binary format.");
        }
        decoder.decodeFile(file, true);
        String outputPath = decoder.getOutputPath();
        // The source file is deleted only after decodeFile has returned without throwing, so a
        // failed decode keeps the downloaded copy.
        file.delete();
        return outputPath;
    }

    /**
     * Returns null when not connected, when dataBusy is set, or when paths is empty. Otherwise it
     * returns the started DeleteTask, which the caller can observe or cancel through
     * setActive(true).
     */
    public OptionState deleteRemote(Vector paths) {
        DeleteTask task = null;
        if (isConnected() && !dataBusy) {
            if (paths.size() == 0) {
                return task;
            }
            try {
                task = new DeleteTask(this, paths);
                new Thread(task).start();
                return task;
            } catch (Exception e) {
                listener.onError(e);
                return task;
            }
        }
        return task;
    }

    /**
     * A true result means only that the ChmodTask thread started. The outcome of each chmod call
     * is not reflected in it.
     */
    public boolean changePermissions(Vector files, String permissions) {
        if (isConnected() && !dataBusy) {
            try {
                new Thread(new ChmodTask(files, permissions)).start();
                dataBusy = false;
                return true;
            } catch (Exception e) {
                dataBusy = false;
                return false;
            }
        }
        return false;
    }

    /**
     * Deletes one remote path. A path ending in the separator is a directory and is emptied
     * recursively before it is removed. A path ending in "%" is an alias and is mapped through the
     * property key path plus "reverse" to the real path. Cancellation is checked before each step,
     * so a cancelled task leaves the rest in place.
     */
    private void deleteEntry(OptionState task, String path) throws Exception {
        if (serverType == SERVER_MVS) {
            path = path.substring(path.lastIndexOf("'") + 2);
        }
        if (path.endsWith("%")) {
            path = properties.get(path + "reverse").toString();
        }
        String trimmed = path;
        if (trimmed.endsWith(getRemoteSeparator())) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        // Only absolute paths are checked, and case is ignored. browseRoot itself is refused, and
        // so is anything that does not start with it. With browseRoot "/home/u", "/home/u/a" is
        // allowed, while "/home/u" and "/etc" are refused. In those cases the method returns
        // without throwing.
        if (trimmed.startsWith(getRemoteSeparator())
                && (trimmed.toLowerCase().equals(browseRoot.toLowerCase()) || !trimmed.toLowerCase().startsWith(browseRoot.toLowerCase()))) {
            listener.onStatus("Browsing is limited to " + browseRoot + " and it's sub-directories.\n");
            return;
        }
        // An empty path, which can come from the MVS cut or the alias lookup, is skipped without a
        // message.
        if (!path.equals("")) {
            if (!path.endsWith(getRemoteSeparator()) && !task.isCancelled()) {
                // Retry rules. An FtpException is rethrown at once and never retried. Any other
                // exception is retried only while transferMode is 1 and attempts is at most 3. attempts
                // is counted before each try, so there are at most four tries: the fourth failure
                // gives 4 <= 3, which is false. When the retries run out, the method returns
                // normally and does not throw.
                int maxRetries = 3;
                int attempts = 0;
                int retrying = 1;
                while (retrying != 0) {
                    attempts++;
                    try {
                        // After an FtpException, dataBusy stays set here. DeleteTask.run clears it
                        // once every path has been handled.
                        dataBusy = true;
                        session.deleteFile(path);
                        listener.onStatus(session.getLastCommand() + "\n");
                        listener.onStatus(session.getResponse() + "\n");
                        dataBusy = false;
                        retrying = 0;
                        attempts = 0;
                    } catch (FtpException e) {
                        listener.onStatus(session.getResponse() + "\n");
                        throw new FtpException("Unable to Delete File " + path);
                    } catch (Exception e) {
                        listener.onError(e);
                        // Before each retry, the control connection is reopened in the current
                        // remote directory and the view is refreshed. The second transferMode
                        // check always holds at this point.
                        if (transferMode == 1 && attempts <= maxRetries) {
                            if (transferMode == 1) {
                                reconnect(getCurrentRemoteDir(false));
                                notifyRefresh();
                            }
                            continue;
                        }
                        retrying = 0;
                    }
                }
                // Returns after the file case whether the delete succeeded or the retries ran out,
                // so the directory code below never runs for a file.
                return;
            }
            if (!task.isCancelled()) {
                if (path.endsWith(getRemoteSeparator())) {
                    path = path.substring(0, path.length() - 1);
                }
                // If the directory cannot be entered, it cannot be emptied. The server's reply is
                // shown and an FtpException stops this branch. DeleteTask records it as an error
                // and goes on with the next path.
                if (!changeDirectory(path)) {
                    listener.onStatus(session.getLastCommand() + "\n");
                    listener.onStatus(session.getResponse() + "\n");
                    throw new FtpException("Unable to Delete Directory " + path);
                }
                Vector names = listRemoteDirectory();
                for (int i = 0; i < names.size() && !task.isCancelled(); i++) {
                    String val = names.elementAt(i).toString();
                    String name = new StringTokenizer(val, "<").nextToken();
                    if (!name.startsWith("?")) {
                        if (name.indexOf("|") != -1) {
                            name = name.substring(name.lastIndexOf("|") + 1, name.length());
                        }
                        // Children are addressed by the server's current directory plus the name.
                        // The name is cut at "<" before the "|" rule is applied, which is the
                        // reverse of the order used in collectFiles.
                        deleteEntry(task, fetchRemoteDir() + getRemoteSeparator() + name);
                    }
                }
                // The server steps back to the parent before removeDirectory, because a directory
                // generally cannot be removed while it is the working directory.
                goBack();
                if (!task.isCancelled()) {
                    try {
                        dataBusy = true;
                        session.removeDirectory(path);
                        // The knownDirs entry is dropped so that a later name lookup no longer
                        // treats the removed path as a directory.
                        if (knownDirs.containsKey(path)) {
                            knownDirs.remove(path);
                        }
                    } catch (FtpException e) {
                        throw new FtpException("Unable to Delete Directory " + path);
                    }
                    // The command and reply are shown only on success, because a failed removal
                    // has already left through the rethrow.
                    listener.onStatus(session.getLastCommand() + "\n");
                    listener.onStatus(session.getResponse() + "\n");
                }
                // Runs even when the task was cancelled part way, so dataBusy is released and the
                // cached listing of the path is dropped in every case that reaches it.
                dataBusy = false;
                uncacheDirectory(path);
            }
        }
    }

    /**
     * Only the exact key is removed. A path that differs only by a trailing separator is a
     * different key.
     */
    public void uncacheDirectory(String path) {
        if (listingCache.containsKey(path)) {
            listingCache.remove(path);
        }
    }

    /**
     * Switches to binary mode, where the status lines appear only when setBinary returns true,
     * then opens a STOR data stream. The stream is returned open, and the caller writes it and
     * closes it.
     */
    public OutputStream openUploadStream(String path) throws IOException {
        if (session.setBinary()) {
            listener.onStatus(session.getLastCommand() + "\n");
            listener.onStatus(session.getResponse());
        }
        BufferedOutputStream stream = session.openStore(path);
        listener.onStatus(session.getResponse());
        return stream;
    }

    public void download(Vector paths) {
        startDownload(paths, true);
    }

    /**
     * Only the collection step starts here. DownloadCollectTask decides later whether a
     * TransferTask is started at all.
     */
    public void startDownload(Vector paths, boolean refreshAfter) {
        // notifyOnDone lives on the session and is read when a TransferTask finishes, so downloads
        // running at the same time share it.
        this.notifyOnDone = refreshAfter;
        new Thread(new DownloadCollectTask(this, paths)).start();
    }

    /**
     * Same as openUploadStream, but for retrieval. The caller reads the returned stream and closes
     * it.
     */
    public InputStream openDownloadStream(String path) throws IOException {
        if (session.setBinary()) {
            listener.onStatus(session.getLastCommand() + "\n");
            listener.onStatus(session.getResponse());
        }
        BufferedInputStream stream = session.retrieveStream(path);
        listener.onStatus(session.getResponse());
        return stream;
    }

    /**
     * Builds the worker for one fresh download and returns it without starting it. The display
     * name is the last component of localPath. null is returned when neither connection mode opens
     * a data stream, or when setup fails with a NullPointerException or IOException. On any other
     * exception, whatever worker was built so far is returned.
     */
    private TransferWorker openGetTransfer(String localPath, String remotePath) throws IOException {
        String name = localPath.substring(localPath.lastIndexOf(getPathSeparator()) + 1, localPath.length());
        long size = 0L;
        TransferWorker worker = null;
        BufferedInputStream stream = null;
        BufferedReader reader = null;
        try {
            // Binary stream or text reader. The text branch runs only when getTransferType() is 0, or
            // when getTransferType() is 2, the transfer mode is not 1 and the file type is listed in
            // textExtensions. Every other case copies raw bytes.
            if (listener.getTransferType() != 0 && (getTransferMode() == 1 || listener.getTransferType() != 2 || !textExtensions.contains(getExtension(remotePath)))) {
                if (session.setBinary()) {
                    listener.onStatus(session.getLastCommand() + "\n");
                    listener.onStatus(session.getResponse());
                }
                try {
                    stream = session.retrieveStream(remotePath);
                    listener.onStatus(session.getResponse());
                    if (debug) {
                        System.out.println("Successfully opened data connection.");
                    }
                } catch (Exception e) {
                    if (debug) {
                        System.out.println("Exception trying to open Data connection: ");
                    }
                    listener.onError(e);
                    if (debug) {
                        System.out.println("Switching between active/passive...");
                    }
                    listener.onStatus(session.getResponse());
                    setPassive(!isPassive());
                    session.setPassive(isPassive());
                    try {
                        stream = session.retrieveStream(remotePath);
                        listener.onStatus(session.getResponse());
                        if (debug) {
                            System.out.println("Successfully opened data connection on 2nd attempt.");
                        }
                    } catch (Exception e2) {
                        listener.onStatus(session.getResponse());
                        if (debug) {
                            System.out.println("Exception trying to open Data connection 2nd attempt: ");
                        }
                        listener.onError(e2);
                        if (debug) {
                            System.out.println("Giving up on data connection for " + name);
                        }
                        return null;
                    }
                }
                // A failed size lookup is ignored and leaves size at 0 for this worker.
                try {
                    size = remoteFileSize(remotePath);
                } catch (Exception e) {
                }
                // The local output buffer is the larger of 1024 and bufferSize. With the default
                // of 256 it is 1024, and with 8192 it is 8192.
                int streamBuffer = 1024;
                if (bufferSize > streamBuffer) {
                    streamBuffer = bufferSize;
                }
                // FileOutputStream opens localPath for writing from the start, so any existing
                // content is replaced rather than appended to.
                worker = new TransferWorker(name, size, 0L, stream, new BufferedOutputStream(new FileOutputStream(localPath), streamBuffer));
            } else {
                // The text branch reads through a reader and writes with FileWriter, which uses
                // the platform's default character encoding for the local copy.
                if (session.setAscii()) {
                    listener.onStatus(session.getLastCommand() + "\n");
                    listener.onStatus(session.getResponse());
                }
                reader = session.retrieveReader(remotePath);
                // The reply to the retrieve command is read here but not shown.
                session.getResponse();
                try {
                    size = remoteFileSize(remotePath);
                } catch (Exception e) {
                    listener.onError(e);
                }
                worker = new TransferWorker(name, size, 0L, reader, new BufferedWriter(new FileWriter(localPath)));
            }
            listener.onStatus(session.getLastCommand() + "\n");
            listener.onStatus(session.getResponse());
        } catch (NullPointerException e) {
            // Whichever of stream or reader was opened is closed before returning null, so the
            // data connection is not left open.
            if (stream != null) {
                stream.close();
            }
            if (reader != null) {
                reader.close();
            }
            listener.onStatus(e.getMessage() + "\n");
            listener.onStatus(session.getResponse());
            return null;
        } catch (IOException e) {
            if (stream != null) {
                stream.close();
            }
            if (reader != null) {
                reader.close();
            }
            listener.onStatus(e.getMessage() + "\n");
            listener.onStatus(session.getResponse());
            return null;
        } catch (Exception e) {
            // Unlike the two branches above, this one falls through to return worker. It is null
            // unless the exception came after the worker was built.
            if (stream != null) {
                stream.close();
            }
            if (reader != null) {
                reader.close();
            }
            listener.onStatus(session.getResponse());
            listener.onError(e);
            listener.onStatus(e.toString() + "\n");
        }
        return worker;
    }

    /**
     * Continues a download from offset bytes on. The RandomAccessFile is opened "rw" and
     * positioned at offset, so the bytes already present are kept and new bytes overwrite from
     * that point on. The worker is given offset as its starting count, so its progress covers the
     * whole file.
     */
    private TransferWorker openResumeTransfer(String localPath, String remotePath, long offset) throws IOException {
        String name = localPath.substring(localPath.lastIndexOf(getPathSeparator()) + 1, localPath.length());
        long size = 0L;
        TransferWorker worker = null;
        BufferedInputStream stream = null;
        RandomAccessFile file = null;
        try {
            if (session.setBinary()) {
                listener.onStatus(session.getLastCommand() + "\n");
                listener.onStatus(session.getResponse());
            }
            stream = session.resumeRetrieve(remotePath, offset);
            // The reply to the resume request is saved before remoteFileSize runs and is shown
            // afterwards.
            String reply = session.getResponse();
            try {
                size = remoteFileSize(remotePath);
            } catch (Exception e) {
                listener.onError(e);
            }
            listener.onStatus(reply);
            // For example, with an offset of 1048576 the first received byte is written at
            // position 1048576 of the existing local file.
            file = new RandomAccessFile(localPath, "rw");
            file.seek(offset);
            worker = new TransferWorker(name, size, offset, stream, file);
            listener.onStatus(session.getLastCommand() + "\n");
            listener.onStatus(session.getResponse());
        } catch (NullPointerException e) {
            // On this path, null is returned after showing the reply, without closing the stream
            // or file.
            listener.onStatus(session.getResponse());
            return null;
        } catch (IOException e) {
            if (stream != null) {
                stream.close();
            }
            if (file != null) {
                file.close();
            }
            listener.onStatus(session.getResponse());
            return null;
        } catch (Exception e) {
            listener.onStatus(session.getResponse());
            listener.onError(e);
            listener.onStatus(e.toString() + "\n");
        }
        return worker;
    }

    private boolean localExists(String path) {
        return new File(path).exists();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison, so "dl/../x" does not
     * count as inside. The prefix carries a trailing separator so that a sibling like
     * "/home/u/dl2" does not match the base "/home/u/dl". The base itself counts as inside. A
     * canonicalization failure counts as outside.
     */
    private boolean isWithinLocalDir(String path) {
        try {
            String base = new File(getCurrentAbsolutePath()).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    // drops remote files whose local copy has the same size (and, if enabled, is not older)
    private Vector removeUpToDate(Vector files) {
        new Vector();
        // Each path is assumed to start with the current remote directory, whose length is cut
        // off. For example, with "/pub" and the entry "/pub/a/b.txt", the relative part is
        // "/a/b.txt", and on a backslash platform with a local root of "C:\dl" the local path is
        // "C:\dl\a\b.txt".
        int length = getCurrentRemoteDir(false).length();
        for (int i = 0; i < files.size(); i++) {
            String remotePath = files.elementAt(i).toString();
            String relative = remotePath.substring(length, remotePath.length());
            if (getPathSeparator().compareTo("\\") == 0) {
                relative = relative.replace(getRemoteSeparator().charAt(0), '\\');
            }
            if (!relative.startsWith(getPathSeparator())) {
                relative = getPathSeparator() + relative;
            }
            String localRoot = getCurrentAbsolutePath();
            if (localRoot.endsWith(getPathSeparator())) {
                localRoot = localRoot.substring(0, localRoot.length() - 1);
            }
            String localPath = localRoot + relative;
            // A file is dropped only when both sizes match. With checkTimes on, it is kept if
            // the remote time is unknown or, minus the tolerance, still after the local time.
            // Example: a 2-minute tolerance is 120000 ms.
            if (remoteFileSize(remotePath) == localFileLength(localPath)) {
                int changed = 0;
                if (checkTimes) {
                    long tolerance = 60000 * timeToleranceMinutes;
                    Date date = remoteModifiedDate(remotePath);
                    if (date == null || new Date(date.getTime() - tolerance).after(localModifiedDate(localPath))) {
                        changed = 1;
                    }
                }
                if (changed == 0) {
                    // The list is changed in place and the same object is returned. Decrementing i
                    // makes the element that moved into slot i get checked next.
                    files.removeElementAt(i);
                    i--;
                }
            }
        }
        return files;
    }

    /**
     * Takes effect for workers configured after the call. TransferTask reads it for each file in
     * turn. The value is not checked.
     */
    public void setDownloadBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public int getDownloadBufferSize() {
        return bufferSize;
    }

    /**
     * Picked up by the next TransferTask.run, which tries to enter this local directory before
     * transferring.
     */
    public void setStartDirectory(String startDirectory) {
        this.startDirectory = startDirectory;
    }

    public String getStartDirectory() {
        return startDirectory;
    }

    /**
     * Downloads through a TransferTask in fromLocal mode, which writes to tempFile's absolute
     * path. The file is then renamed into the temp directory under the remote name and opened
     * there. Nothing is opened if the download was cancelled.
     */
    class DownloadAndOpenTask implements Runnable {
        /**
         * The remote path to fetch. run removes a trailing "*" before using it.
         */
        String path;
        boolean openLocally = false;

        public DownloadAndOpenTask(String path) {
            this(path, false);
        }

        public DownloadAndOpenTask(String path, boolean openLocally) {
            this.path = path;
            this.openLocally = openLocally;
        }

        public void run() {
            try {
                if (this.path.endsWith("*")) {
                    this.path = this.path.substring(0, this.path.length() - 1);
                }

                // In fromLocal mode, TransferTask writes the download to tempFile's path and not
                // to the local directory, so this is where the data lands before the rename.
                String downloadedPath = FtpSession.this.tempFile.getAbsolutePath();
                String tmpDir = "";
                // The target name is everything after the last remote separator, or on MVS
                // everything from two characters past the last quote. For example,
                // "/pub/docs/a.pdf" becomes the temp directory plus the separator plus "a.pdf".
                if (FtpSession.this.serverType == SERVER_MVS) {
                    tmpDir = FtpSession.this.getTempDir() + FtpSession.this.getPathSeparator() + this.path.substring(this.path.lastIndexOf("'") + 2);
                } else {
                    tmpDir = FtpSession.this.getTempDir() + FtpSession.this.getPathSeparator() + this.path.substring(this.path.lastIndexOf(FtpSession.this.getRemoteSeparator()) + 1, this.path.length());
                }

                // A trailing "%" is removed so that the local copy does not keep the alias marker.
                if (tmpDir.endsWith("%")) {
                    tmpDir = tmpDir.substring(0, tmpDir.length() - 1);
                }

                Vector paths = new Vector();
                paths.addElement(this.path);
                // The download runs on its own thread, and join blocks this task until the
                // download ends. Through TransferTask.run, MVS and OS400 servers take putFiles and
                // all other servers take getFiles, and both of them honour fromLocal.
                FtpSession.TransferTask job = new FtpSession.TransferTask(FtpSession.this, paths);
                job.setFromLocal();
                Thread downloadThread = new Thread(job);
                downloadThread.start();
                downloadThread.join();
                // isAborted is true only after a cancellation. A download that failed without
                // being cancelled still goes on to the rename and the open.
                if (!job.isAborted()) {
                    // Any earlier copy is deleted first, because File.renameTo can fail when the
                    // target already exists on some platforms.
                    FtpSession.this.deleteLocal(tmpDir);
                    FtpSession.this.renameLocal(downloadedPath, tmpDir);
                    if (this.openLocally) {
                        if (!BrowserLauncher.openLocalFile(tmpDir)) {
                            FtpSession.this.listener.onMessage(FtpSession.this.listener.getSettings().getProperty("DIALOG.ERROR.TITLE"), FtpSession.this.listener.getSettings().getProperty("DIALOG.VIEW.ERROR"));
                        }
                    } else if (!BrowserLauncher.openUrl(tmpDir, FtpSession.this.listener.isApplet() ? ((Applet) FtpSession.this.listener).getAppletContext() : null, FtpSession.this.getServerSystem())) {
                        FtpSession.this.listener.onMessage(FtpSession.this.listener.getSettings().getProperty("DIALOG.ERROR.TITLE"), FtpSession.this.listener.getSettings().getProperty("DIALOG.VIEW.ERROR"));
                    }
                }
            } catch (Exception e) {
                FtpSession.this.listener.onError(e);
            }

        }
    }

    /**
     * Opens an existing local path without downloading it. A failure is reported as the same error
     * dialog that DownloadAndOpenTask uses.
     */
    class OpenTask implements Runnable {
        String path;
        boolean openLocally = false;

        public OpenTask(String path) {
            this(path, false);
        }

        public OpenTask(String path, boolean openLocally) {
            this.path = path;
            this.openLocally = openLocally;
        }

        public void run() {
            if (openLocally) {
                if (!BrowserLauncher.openLocalFile(path)) {
                    FtpSession.this.listener.onMessage(FtpSession.this.listener.getSettings().getProperty("DIALOG.ERROR.TITLE"), FtpSession.this.listener.getSettings().getProperty("DIALOG.VIEW.ERROR"));
                }
            } else if (!BrowserLauncher.openUrl(path, FtpSession.this.listener.isApplet() ? ((Applet) FtpSession.this.listener).getAppletContext() : null, FtpSession.this.getServerSystem())) {
                FtpSession.this.listener.onMessage(FtpSession.this.listener.getSettings().getProperty("DIALOG.ERROR.TITLE"), FtpSession.this.listener.getSettings().getProperty("DIALOG.VIEW.ERROR"));
            }
        }
    }

    /**
     * Downloads a list of remote paths one after another. Each file gets a TransferWorker that
     * runs on its own thread and is joined before the next file starts. The task observes the
     * current worker and passes combined progress on to its own observers. Cancellation goes
     * through setEnabled(true), and the first failure ends the loop.
     */
    static class TransferTask extends PlaybackState implements Runnable, Observer {
        Vector files;
        TransferWorker transfer;
        /**
         * Cancel request flag, set by setEnabled and also set to true once the whole list is done.
         */
        boolean finished;
        boolean fromLocal;
        boolean policyChosen;
        boolean resume;
        /**
         * Resume offset of the current file, taken from the stored resume entry.
         */
        long thresh;
        /**
         * Latched to true after a file ends while isCancelled holds. isAborted reports it, and in
         * getFiles it also controls deleteOnCancel.
         */
        boolean cancelled;
        /**
         * Starts at -1. If a local file exists, askOverwrite is asked unless the value is already
         * 2 or 3. Then 1 skips this file and asks again next time, 3 skips every existing file
         * without asking, 2 overwrites all without asking, and other values overwrite this one
         * file.
         */
        int overwriteAction;
        int count;
        /**
         * Number of the current file, counting from 1. Only getFiles advances it, incrementing it
         * before the cancel check.
         */
        int index;
        long totalBytes;
        /**
         * Bytes done across all files. updateProgress recomputes it from priorBytes and the
         * current worker.
         */
        long completedBytes;
        /**
         * Sum of the done bytes of files already finished, resumed offsets included.
         */
        long priorBytes;
        /**
         * Start of the run in milliseconds. getFiles moves it forward by each file's preparation
         * time, so that the time is left out of the rate.
         */
        long startTime;
        /**
         * Sum of the resume offsets. getTotalRate subtracts it, because those bytes were not
         * transferred in this run.
         */
        long totalPriorBytes;
        private final FtpSession session;

        public TransferTask(FtpSession session, Vector files) {
            this.session = session;
            this.transfer = null;
            this.finished = false;
            this.fromLocal = false;
            this.policyChosen = false;
            this.resume = false;
            this.thresh = 0L;
            this.cancelled = false;
            this.overwriteAction = -1;
            this.count = 0;
            this.index = 0;
            this.totalBytes = 0L;
            this.completedBytes = 0L;
            this.priorBytes = 0L;
            this.startTime = 0L;
            this.totalPriorBytes = 0L;
            this.files = files;
        }

        public long getTotalBytes() {
            return this.totalBytes;
        }

        public long getTotalDoneBytes() {
            return this.completedBytes;
        }

        /**
         * For example, 512 of 2048 bytes gives 25. With totalBytes 0 and nothing done, the
         * quotient is NaN and the result is 0.
         */
        public int getTotalPercent() {
            return (int) Math.round((double) this.completedBytes / this.totalBytes * 100.0D);
        }

        public int getSize() {
            return this.count;
        }

        public int getFileNumber() {
            return this.index;
        }

        public void setFromLocal() {
            this.fromLocal = true;
        }

        /**
         * SyncTask uses this so that no dialog appears. Direction 0 gives 3 (skip every existing
         * file) and any other value gives 2 (overwrite all).
         */
        public void setOverwritePolicy(int direction) {
            if (direction == 0) {
                this.overwriteAction = 3;
            } else {
                this.overwriteAction = 2;
            }

            this.policyChosen = true;
        }

        /**
         * Only notifications from the current worker count. Calls from any other Observable are
         * ignored.
         */
        public void update(Observable observable, Object arg) {
            if (observable == this.transfer) {
                this.updateProgress();
            }

        }

        public int getFilePercent() {
            return this.transfer != null ? this.transfer.getPercent() : 0;
        }

        public double getFileRate() {
            return this.transfer != null ? this.transfer.getSpeed() : 0.0D;
        }

        /**
         * The rate in KB/s over the time since startTime, counting only bytes moved in this run.
         * For example, 5242880 new bytes in 10 seconds gives 512.
         */
        public double getTotalRate() {
            return (this.completedBytes - this.totalPriorBytes) / 1024.0D / (((double) new Date().getTime() - this.startTime) / 1000.0D);
        }

        public String getName() {
            return this.transfer != null ? this.transfer.getName() : "";
        }

        /**
         * Returns the current file's done bytes, not a time. It is 0 before the first worker
         * exists.
         */
        public long getTime() {
            return this.transfer != null ? this.transfer.getDoneBytes() : 0L;
        }

        public long getFileSize() {
            return this.transfer != null ? this.transfer.getTotalSize() : 0L;
        }

        /**
         * Once a worker exists, both the finished flag and the worker's stop state must be set.
         * Before that, the flag alone decides.
         */
        public boolean isCancelled() {
            return this.transfer != null ? this.finished && this.transfer.isStopped() : this.finished;
        }

        /**
         * With a worker running, this stops it, then blocks the caller while ConnectTask replaces
         * the control session and a busy dialog is shown, and finally refreshes the directory
         * view. Without a worker, only the flag changes.
         */
        public void setEnabled(boolean stop) {
            this.finished = stop;
            if (this.transfer != null) {
                this.transfer.setStopped(stop);
                this.updateProgress();
                this.session.listener.showBusy(this.session.listener.getSettings().getProperty("DIALOG.BUSY.CANCELLING"));
                Thread reconnect = new Thread(this.session.new ConnectTask());
                reconnect.start();

                try {
                    reconnect.join();
                } catch (Exception e) {
                    this.session.listener.onError(e);
                }

                this.session.listener.closeBusyDialog();
                this.session.notifyDirChanged();
            }

        }

        public double getFileElapsed() {
            return this.transfer != null ? this.transfer.getElapsedSeconds() : 0.0D;
        }

        public boolean isAborted() {
            return this.cancelled;
        }

        /**
         * A cancelled file's partial bytes are left out, so the total falls back to the bytes of
         * the files already finished.
         */
        public void updateProgress() {
            if (this.transfer != null && !this.isCancelled()) {
                this.completedBytes = this.priorBytes + this.transfer.getDoneBytes();
            } else {
                this.completedBytes = this.priorBytes;
            }

            this.setChanged();
            this.notifyObservers();
        }

        /**
         * MVS and OS400 servers go through putFiles and every other server type through getFiles.
         * Both loops download.
         */
        public void run() {
            if (!this.session.startDirectory.equals("") && !this.session.changeLocalDirectory(this.session.startDirectory)) {
                this.session.startDirectory = "";
            }

            if (this.session.serverType != SERVER_MVS && this.session.serverType != SERVER_OS400) {
                this.getFiles();
            } else {
                this.putFiles();
            }

        }

        /**
         * Variant of getFiles for MVS and OS400 servers. Each remote path is reduced to a name: on
         * MVS the text past the last quote and one more character, and on OS400 the text after
         * remoteDir and one more character. The local path is the local directory plus that name.
         * Unlike getFiles, it creates no parent directories and does not delete partial files on
         * cancel.
         */
        public void putFiles() {
            int failed = 0;
            String remoteDir = this.session.fetchRemoteDir();
            // A missing remote directory or an existing connection error marks the run as failed
            // before any file. The transfer view is then not opened, but the end-of-run steps
            // still execute.
            if (remoteDir != null && !this.session.hasErrors) {
                this.session.listener.onTransfer(this);
            } else {
                failed = 1;
            }

            this.count = this.files.size();
            this.totalBytes = this.session.remoteTotalSize(this.files);
            this.startTime = new Date().getTime();

            for (int i = 0; i < this.files.size() && failed == 0 && !this.isCancelled(); ++i) {
                String remotePath = this.files.elementAt(i).toString();
                if (this.session.serverType == SERVER_MVS) {
                    remotePath = remotePath.substring(remotePath.lastIndexOf("'") + 2);
                } else if (this.session.serverType == SERVER_OS400) {
                    remotePath = remotePath.substring(remoteDir.length() + 1);
                }

                try {
                    String localRoot = this.session.getCurrentAbsolutePath();
                    if (!localRoot.endsWith(this.session.getPathSeparator())) {
                        localRoot = localRoot + this.session.getPathSeparator();
                    }

                    String localPath = localRoot + remotePath;
                    if (this.fromLocal) {
                        localPath = this.session.tempFile.getAbsolutePath();
                    }

                    boolean exists = this.session.localExists(localPath);
                    if (exists && !this.fromLocal && this.session.hasResumeEntry(1, this.session.host, this.session.loginUser, localPath, remotePath)) {
                        this.thresh = this.session.getResumeOffset(1, this.session.host, this.session.loginUser, localPath, remotePath);
                        // A resume is offered only when the stored offset is non-zero and equals
                        // the current local length. Any other offset means a fresh download.
                        if (this.thresh != 0L && this.thresh == this.session.localFileLength(localPath)) {
                            this.resume = this.session.listener.isConfirmed(this.session.listener.getSettings().getProperty("DIALOG.RESUME.TITLE"), localPath.substring(localPath.lastIndexOf(this.session.getPathSeparator()) + 1, localPath.length()) + " is partially transferred.  Would you like to resume this transfer?");
                        } else {
                            this.resume = false;
                        }

                        // The stored entry is removed whatever the answer, and a new one is
                        // written only if this attempt ends part way. Errors while removing it are
                        // ignored.
                        try {
                            this.session.removeResumeEntry(1, this.session.host, this.session.loginUser, localPath, remotePath);
                        } catch (Exception e) {
                        }
                    }

                    if (this.overwriteAction != 2 && this.overwriteAction != 3 && !this.fromLocal && exists && !this.resume) {
                        this.overwriteAction = this.session.listener.askOverwrite(this.session.listener.getSettings().getProperty("DIALOG.OVERWRITE.TITLE"), localPath + " " + this.session.listener.getSettings().getProperty("DIALOG.OVERWRITE.MESSAGE"));
                    }

                    // The file is transferred when the overwrite choice allows it, when no local
                    // file exists, or when it is being resumed.
                    if (this.overwriteAction != 1 && this.overwriteAction != 3 || !exists || this.resume) {
                        try {
                            this.session.dataBusy = true;
                            if (this.resume) {
                                // The resumed bytes are added to totalPriorBytes so that
                                // getTotalRate leaves them out.
                                this.totalPriorBytes += this.thresh;
                                this.transfer = this.session.openResumeTransfer(localPath, remotePath, this.thresh);
                                this.resume = false;
                            } else {
                                this.transfer = this.session.openGetTransfer(localPath, remotePath);
                            }

                            if (this.transfer == null) {
                                throw new Exception("Error occured during PUT");
                            }

                            // Platform mode 3 with a server system string lacking "OS X" gets
                            // fixed small buffers. All other combinations use bufferSize.
                            if (this.session.getPlatformMode() == 3 && this.session.getServerSystem().indexOf("OS X") == -1) {
                                this.transfer.setBufferSize(256);
                                this.transfer.setCharBufferSize(256);
                                this.transfer.setHttpBufferSize(5120);
                            } else {
                                this.transfer.setBufferSize(this.session.bufferSize);
                                this.transfer.setCharBufferSize(this.session.bufferSize);
                            }

                            this.transfer.addObserver(this);
                            this.updateProgress();
                            Thread worker = new Thread(this.transfer);
                            worker.start();
                            worker.join();
                            long done = this.transfer.getDoneBytes();
                            this.priorBytes += done;
                            if (this.isCancelled()) {
                                this.cancelled = true;
                            }

                            // A file that stops short while in stream mode gets its done count
                            // saved as a resume offset under the same host, user and path pair.
                            if (done != this.transfer.getTotalSize() && this.transfer.isStreamMode()) {
                                this.session.saveResumeOffset(1, this.session.host, this.session.loginUser, localPath, remotePath, done);
                            }

                            if (this.transfer.isFailed()) {
                                throw new IOException("transfer error");
                            }

                            // The speed string is cut to one decimal place, so "123.456" is shown
                            // as "123.4".
                            String speed = "" + this.transfer.getSpeed();
                            String elapsed = this.session.formatSeconds(this.transfer.getElapsedSeconds());
                            this.session.listener.onStatus("Done transfering " + this.transfer.getName() + ".  Transferred " + this.transfer.getDoneBytes() + " bytes in " + elapsed + speed.substring(0, speed.indexOf(".") + 2) + " KB/s" + "\n");
                            this.session.dataBusy = false;
                        } catch (Exception e) {
                            failed = 1;
                            this.session.dataBusy = false;
                            this.session.listener.onStatus("Error transferring file: " + remotePath.substring(remotePath.lastIndexOf(this.session.getRemoteSeparator()) + 1, remotePath.length()) + "\n");
                            this.session.listener.onError(e);
                        }
                    }
                } catch (Exception e) {
                    this.session.listener.onError(e);
                }
            }

            this.finished = true;
            this.updateProgress();
            // The general transfer error dialog appears only when the failure is not a lost
            // connection, which hasErrors reports.
            if (failed != 0 && !this.session.hasErrors) {
                this.session.listener.onMessage(this.session.listener.getSettings().getProperty("DIALOG.ERROR.TITLE"), this.session.listener.getSettings().getProperty("DIALOG.ERROR.TRANSFER"));
            }

            this.session.dataBusy = false;
            this.session.notifyDirChanged();
        }

        /**
         * Main download loop. Directory entries only create their local folder, and file entries
         * are mapped under the current local directory and transferred one at a time. A failure
         * inside the transfer step ends the loop. A failure in the mapping step, such as an
         * invalid local path, is only reported, and the loop goes on with the next entry.
         */
        public void getFiles() {
            int failed = 0;
            String remoteDir = this.session.fetchRemoteDir();
            if (remoteDir != null && !this.session.hasErrors) {
                this.session.listener.onTransfer(this);
            } else {
                failed = 1;
            }

            this.count = this.files.size();
            this.totalBytes = this.session.remoteTotalSize(this.files);
            this.startTime = new Date().getTime();

            for (int i = 0; i < this.files.size() && failed == 0; ++i) {
                ++this.index;
                if (this.isCancelled()) {
                    break;
                }

                long fileStart = new Date().getTime();
                String remotePath = this.files.elementAt(i).toString();
                // An alias entry is replaced by its target from the properties, and
                // ensureParentCached is called for that target before it is mapped.
                if (remotePath.endsWith("%")) {
                    remotePath = this.session.properties.getProperty(remotePath);
                    this.session.ensureParentCached(remotePath);
                }

                String relative = "";
                // For example, with remoteDir "/pub" the entry "/pub/docs/" maps to "\docs\" on a
                // backslash platform. With a local root of "C:\dl", the parent computed below is
                // "C:\dl\docs", which is the folder itself.
                if (remotePath.endsWith(this.session.getRemoteSeparator())) {
                    relative = remotePath.substring(remoteDir.length(), remotePath.length());
                    if (this.session.getPathSeparator().compareTo("\\") == 0) {
                        relative = relative.replace(this.session.getRemoteSeparator().charAt(0), '\\');
                    }

                    if (!relative.startsWith(this.session.getPathSeparator())) {
                        relative = this.session.getPathSeparator() + relative;
                    }

                    String localRoot = this.session.getCurrentAbsolutePath();
                    if (localRoot.endsWith(this.session.getPathSeparator())) {
                        localRoot = localRoot.substring(0, localRoot.length() - 1);
                    }

                    String localPath = localRoot + relative;
                    String parent = localPath.substring(0, localPath.lastIndexOf(this.session.getPathSeparator()));
                    if (this.session.createParentDirs && this.session.isWithinLocalDir(localPath)) {
                        this.session.makeDirs(parent);
                    }
                } else {
                    try {
                        // The relative part is taken from under remoteDir, else from under the
                        // alias target of remoteDir, else just the last component with its
                        // separator. For example, "/other/x.txt" with remoteDir "/pub" becomes
                        // "/x.txt".
                        if (remotePath.startsWith(remoteDir)) {
                            relative = remotePath.substring(remoteDir.length(), remotePath.length());
                        } else if (this.session.properties.getProperty(remoteDir) != null && remotePath.startsWith(this.session.properties.getProperty(remoteDir))) {
                            relative = remotePath.substring(this.session.properties.getProperty(remoteDir).length(), remotePath.length());
                        } else {
                            relative = remotePath.substring(remotePath.lastIndexOf(this.session.getRemoteSeparator()), remotePath.length());
                        }

                        // A renameMap entry for the remote path replaces the computed relative
                        // part completely.
                        if (this.session.renameMap.containsKey(remotePath)) {
                            relative = (String) this.session.renameMap.get(remotePath);
                        }

                        if (this.session.getPathSeparator().compareTo("\\") == 0) {
                            relative = relative.replace(this.session.getRemoteSeparator().charAt(0), '\\');
                        }

                        if (!relative.startsWith(this.session.getPathSeparator())) {
                            relative = this.session.getPathSeparator() + relative;
                        }

                        String localRoot = this.session.getCurrentAbsolutePath();
                        if (localRoot.endsWith(this.session.getPathSeparator())) {
                            localRoot = localRoot.substring(0, localRoot.length() - 1);
                        }

                        String localPath = localRoot + relative;
                        if (this.fromLocal) {
                            localPath = this.session.tempFile.getAbsolutePath();
                        } else if (!this.session.isWithinLocalDir(localPath)) {
                            throw new IOException("Invalid local path: " + localPath);
                        }

                        boolean exists = this.session.localExists(localPath);
                        if (exists && !this.fromLocal && this.session.hasResumeEntry(1, this.session.host, this.session.loginUser, localPath, remotePath)) {
                            this.thresh = this.session.getResumeOffset(1, this.session.host, this.session.loginUser, localPath, remotePath);
                            // Unlike putFiles, any non-zero stored offset leads to the resume
                            // prompt, without comparing it with the local length.
                            if (this.thresh == 0L) {
                                this.resume = false;
                            } else {
                                this.resume = this.session.listener.isConfirmed(this.session.listener.getSettings().getProperty("DIALOG.RESUME.TITLE"), localPath.substring(localPath.lastIndexOf(this.session.getPathSeparator()) + 1, localPath.length()) + " is partially transferred.  Would you like to resume this transfer?");
                            }

                            try {
                                this.session.removeResumeEntry(1, this.session.host, this.session.loginUser, localPath, remotePath);
                            } catch (Exception e) {
                            }
                        }

                        if (this.overwriteAction != 2 && this.overwriteAction != 3 && !this.fromLocal && exists && !this.resume) {
                            this.overwriteAction = this.session.listener.askOverwrite(this.session.listener.getSettings().getProperty("DIALOG.OVERWRITE.TITLE"), localPath + " " + this.session.listener.getSettings().getProperty("DIALOG.OVERWRITE.MESSAGE"));
                        }

                        if (this.overwriteAction != 1 && this.overwriteAction != 3 || !exists || this.resume) {
                            String parent = localPath.substring(0, localPath.lastIndexOf(this.session.getPathSeparator()));
                            // Parent folders are created for every file transferred, whatever
                            // createParentDirs holds.
                            this.session.makeDirs(parent);

                            try {
                                this.session.dataBusy = true;
                                if (this.resume) {
                                    this.totalPriorBytes += this.thresh;
                                    this.transfer = this.session.openResumeTransfer(localPath, remotePath, this.thresh);
                                    this.resume = false;
                                } else {
                                    this.transfer = this.session.openGetTransfer(localPath, remotePath);
                                }

                                if (this.transfer == null) {
                                    throw new Exception("Error occured during GET");
                                }

                                // Classic Mac systems get fixed 1024-byte buffers. All other
                                // systems use bufferSize.
                                if (this.session.isMacClassic()) {
                                    this.transfer.setBufferSize(1024);
                                    this.transfer.setCharBufferSize(1024);
                                } else {
                                    this.transfer.setBufferSize(this.session.bufferSize);
                                    this.transfer.setCharBufferSize(this.session.bufferSize);
                                }

                                this.transfer.addObserver(this);
                                this.updateProgress();
                                Thread worker = new Thread(this.transfer);
                                worker.start();
                                // time spent preparing this file does not count towards the rate
                                this.startTime += new Date().getTime() - fileStart;
                                worker.join();
                                long done = this.transfer.getDoneBytes();
                                if (this.isCancelled()) {
                                    this.cancelled = true;
                                }

                                // With deleteOnCancel set, a cancelled file's partial data is
                                // deleted. Otherwise a short stream-mode transfer is recorded for
                                // resuming.
                                if (this.cancelled && this.session.deleteOnCancel) {
                                    new File(localPath).delete();
                                } else if (done != this.transfer.getTotalSize() && this.transfer.isStreamMode()) {
                                    this.session.saveResumeOffset(1, this.session.host, this.session.loginUser, localPath, remotePath, done);
                                }

                                if (this.transfer.isFailed()) {
                                    throw new IOException("transfer error");
                                }

                                // readTransferComplete is called only after a successful, uncancelled
                                // file and only when transferMode is 0 or 4. The cast requires session
                                // to be a PlainFtpSession at runtime.
                                if (this.session.session != null && (this.session.transferMode == 0 || this.session.transferMode == 4) && !this.transfer.isFailed() && !this.cancelled) {
                                    ((PlainFtpSession) this.session.session).readTransferComplete();
                                    this.session.listener.onStatus(this.session.session.getResponse());
                                }

                                // The done bytes are added even for a cancelled file, so totals
                                // include its partial data.
                                this.priorBytes += this.transfer.getDoneBytes();
                                String elapsed = this.session.formatSeconds(this.transfer.getElapsedSeconds());
                                if (this.cancelled) {
                                    this.session.listener.onStatus("Cancelled transfer.  Transferred " + this.transfer.getDoneBytes() + " bytes in " + elapsed);
                                } else {
                                    String speed = "" + this.transfer.getSpeed();
                                    this.session.listener.onStatus("Done transfering " + this.transfer.getName() + ".  Transferred " + this.transfer.getDoneBytes() + " bytes in " + elapsed + speed.substring(0, speed.indexOf(".") + 2) + " KB/s" + "\n");
                                }

                                this.session.dataBusy = false;
                                // MacBinary decoding runs only on a Mac vendor JVM, when
                                // getTransferType() is 3 and the name ends in ".bin". A decode failure is
                                // reported but does not mark the transfer as failed.
                                if (this.session.isMacVendorJvm()) {
                                    int type = this.session.listener.getTransferType();
                                    if (type == 3 && localPath.endsWith(".bin")) {
                                        this.session.listener.onStatus("Decoding " + localPath + " from MacBinary format\n");

                                        try {
                                            this.session.decodeMacBinary(localPath);
                                            this.session.listener.onStatus("Done.\n");
                                        } catch (Exception e) {
                                            this.session.listener.onError(e);
                                            this.session.listener.onStatus("Failed.\n");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure in this block ends the loop through failed and
                                // releases dataBusy.
                                failed = 1;
                                this.session.dataBusy = false;
                                this.session.listener.onError(e);
                            }
                        }

                        // With transferMode at 4, there is a 500 ms pause after each file.
                        if (this.session.transferMode == 4) {
                            Thread.sleep(500L);
                        }
                    } catch (Exception e) {
                        // Errors outside the transfer step, such as the local path check, are only
                        // reported, and the loop goes on.
                        this.session.listener.onError(e);
                    }
                }
            }

            // One level is climbed because run entered startDirectory, and the value is cleared so
            // the next transfer does not reuse it.
            if (!this.session.startDirectory.equals("")) {
                this.session.goUpLocal();
                this.session.startDirectory = "";
            }

            if (failed != 0 && !this.session.hasErrors) {
                this.session.listener.onMessage(this.session.listener.getSettings().getProperty("DIALOG.ERROR.TITLE"), this.session.listener.getSettings().getProperty("DIALOG.ERROR.TRANSFER"));
            }

            this.session.dataBusy = false;
            // notifyOnDone belongs to the session, so the flag set by the most recent
            // startDownload decides whether this run refreshes.
            if (this.session.notifyOnDone) {
                this.session.notifyDirChanged();
            }

            // finished is set only after the refresh, so observers see the final totals on their
            // last notification.
            this.finished = true;
            this.updateProgress();
            // reconnect is reached only when retryOnFail is set, because of
            // short-circuit evaluation. The loss is reported unless that reopen succeeds.
            if (this.session.hasErrors && (!this.session.retryOnFail || !this.session.reconnect(this.session.getCurrentRemoteDir(false)))) {
                this.session.notifyConnectionLost();
            }

        }

        /**
         * Always returns 0. The current file's elapsed time comes from getFileElapsed instead.
         */
        public double elapsedSeconds() {
            return 0.0D;
        }
    }

    /**
     * Deletes a list of remote paths through deleteEntry, with a cancellable busy dialog.
     * setActive(true) cancels, and the recursion in deleteEntry checks for it between steps. After
     * a failed path it goes on with the next path, and all errors are reported together at the
     * end.
     */
    static class DeleteTask extends OptionState implements Runnable {
        Vector paths;
        boolean running;
        boolean stopRequested;
        boolean done;
        boolean cancelled;
        private final FtpSession session;

        public boolean isDone() {
            return done;
        }

        public boolean isFailed() {
            return stopRequested;
        }

        public boolean isRunning() {
            return running;
        }

        public DeleteTask(FtpSession session, Vector paths) {
            this.session = session;
            this.paths = null;
            this.running = false;
            this.stopRequested = false;
            this.done = false;
            this.cancelled = false;
            this.paths = paths;
        }

        public void setActive(boolean b) {
            cancelled = b;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void fireChanged() {
            setChanged();
            notifyObservers();
        }

        public void run() {
            String savedDir = session.remoteDir;
            int err = 0;
            running = true;
            fireChanged();
            session.listener.showCancellableBusy(this, session.listener.getSettings().getProperty("DIALOG.BUSY.DELETING"));
            // The wildcard form applies only to a single path containing "*". Its pattern is the
            // text after the last separator, matched against the current remote directory listing,
            // and the matched bare names replace the list.
            if (paths.size() == 1 && paths.elementAt(0).toString().indexOf("*") != -1) {
                String path = paths.elementAt(0).toString();
                paths = new Vector();
                String fName = "";
                if (path.indexOf(session.getRemoteSeparator()) != -1) {
                    fName = path.substring(path.lastIndexOf(session.getRemoteSeparator()) + 1);
                } else {
                    fName = path;
                }
                try {
                    Vector rnames = session.listRemoteDirectory();
                    for (int i = 0; i < rnames.size() && !isCancelled(); i++) {
                        String val = rnames.elementAt(i).toString();
                        if (!val.startsWith("?")) {
                            if (val.indexOf("|") != -1) {
                                val = val.substring(val.lastIndexOf("|") + 1, val.length());
                            }
                            String remName = new StringTokenizer(val, "<").nextToken();
                            if (FtpClient.wildcardMatch(remName, fName)) {
                                paths.addElement(remName);
                            }
                        }
                    }
                } catch (Exception e) {
                    err = 1;
                    session.listener.onError(e);
                }
            }
            // A failed path sets err but does not end the loop. Cancellation does end it.
            for (int i = 0; i < paths.size() && !cancelled; i++) {
                try {
                    session.deleteEntry(this, paths.elementAt(i).toString());
                } catch (Exception e) {
                    err = 1;
                }
            }
            // Whatever the outcome, dataBusy is released and every cache is cleared, since any of
            // them can hold deleted entries.
            session.dataBusy = false;
            session.dateCache.clear();
            session.sizeCache.clear();
            session.knownDirs.clear();
            session.listingCache.clear();
            session.changeDirectory(savedDir);
            done = true;
            running = false;
            fireChanged();
            session.listener.closeBusyDialog();
            session.notifyRefresh();
            if (err != 0) {
                session.listener.onMessage(
                    session.listener.getSettings().getProperty("DIALOG.ERROR.TITLE"),
                    session.listener.getSettings().getProperty("DIALOG.DELETE.ERROR")
                );
            }
        }
    }

    /**
     * Applies one permission string to each file in turn. It stops at the first file that
     * setFilePermissions rejects, then drops the current directory's cached listing and refreshes
     * the view. The busy dialog cannot be cancelled.
     */
    class ChmodTask implements Runnable {
        Vector files = null;
        String permissions = "";

        public ChmodTask(Vector files, String permissions) {
            this.files = files;
            this.permissions = permissions;
        }

        /**
         * The listener is shown the busy dialog for the whole run, and it is closed even when the
         * loop stops early.
         */
        public void run() {
            listener.showBusy(listener.getSettings().getProperty("DIALOG.BUSY.CHMOD"));
            for (int i = 0; i < files.size(); i++) {
                String filename = files.elementAt(i).toString();
                if (!setFilePermissions(filename, permissions)) {
                    break;
                }
            }
            listener.closeBusyDialog();
            uncacheDirectory(fetchRemoteDir());
            notifyRefresh();
        }
    }

    /**
     * Drops the old session and reconnects according to transfer mode 0, 4, 3 or 1; any other mode
     * makes no connect call. Caching is off and busy is set until login ends.
     */
    class ConnectTask implements Runnable {
        public void run() {
            try {
                session.disconnect();
                session = null;
                dataBusy = true;
                // The remote directory is kept so that the new session can return to it. An empty
                // value becomes the bare separator.
                String tmpDir = remoteDir;
                if (tmpDir.compareTo("") == 0) {
                    tmpDir = getRemoteSeparator();
                }
                connected = false;
                try {
                    try {
                        // A transfer mode other than 0, 4, 3 or 1 leaves session null here, and
                        // the next call then fails into the outer handler.
                        if (getTransferMode() == 0) {
                            connectPlain();
                        } else if (getTransferMode() == 4) {
                            connectHttp();
                        } else if (getTransferMode() == 3) {
                            connectTransfer();
                        } else if (getTransferMode() == 1) {
                            connectService();
                        }
                        session.getResponse();
                    } catch (NoRouteToHostException | UnknownHostException | ConnectException e) {
                        throw e;
                    }

                    try {
                        session.login(loginUser, loginPassword);
                        // The login reply is printed to standard output, and one more reply is
                        // read after it.
                        System.out.println(session.getResponse());
                        session.getResponse();
                        session.setPassive(passive);
                    } catch (IOException e) {
                        // An IOException from login is handled by resetConnection, and the steps
                        // below still run afterwards.
                        resetConnection();
                    }
                    session.getResponse();
                    connected = true;
                    session.getResponse();
                    session.cwd(tmpDir);
                    session.getResponse();
                    // dataBusy is released here only when the whole reconnect succeeded. The outer
                    // catch releases it after other failures.
                    dataBusy = false;
                } catch (Exception e) {
                    listener.onError(e);
                    resetConnection();
                }
            } catch (Exception e) {
                listener.onError(e);
                dataBusy = false;
            }
        }
    }

    /**
     * Turns the user's selection into a flat list of remote file paths, then starts a TransferTask
     * for them. Wildcards and directories are expanded here, and the task is passed to listAll so
     * that setActive(true) also stops the recursion.
     */
    static class DownloadCollectTask extends OptionState implements Runnable {
        Vector paths;
        boolean cancelled;
        boolean running;
        boolean stopRequested;
        boolean done;
        private final FtpSession session;

        public boolean isDone() {
            return done;
        }

        public boolean isFailed() {
            return stopRequested;
        }

        public boolean isRunning() {
            return running;
        }

        public DownloadCollectTask(FtpSession session, Vector paths) {
            this.session = session;
            this.cancelled = false;
            this.running = false;
            this.stopRequested = false;
            this.done = false;
            this.paths = paths;
        }

        public void setActive(boolean cancel) {
            this.cancelled = cancel;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void fireChanged() {
            this.setChanged();
            this.notifyObservers();
        }

        public void run() {
            try {
                this.session.listener.showCancellableBusy(this, this.session.listener.getSettings().getProperty("DIALOG.BUSY.GET"));
                Vector files = new Vector();

                for (int i = 0; i < this.paths.size() && !this.cancelled; ++i) {
                    String path = (String) this.paths.elementAt(i);
                    // The current remote directory is read again for each path and given a
                    // trailing separator, so that wildcard matches become absolute paths.
                    String remoteDir = this.session.getCurrentRemoteDir(false);
                    if (!remoteDir.endsWith(this.session.getRemoteSeparator())) {
                        remoteDir = remoteDir + this.session.getRemoteSeparator();
                    }

                    // Only files match a wildcard; directory names ending in the separator are
                    // skipped. For example, in "/pub", the pattern "*.txt" against "a.txt",
                    // "b.log" and "sub/" yields "/pub/a.txt".
                    if (path.indexOf("*") != -1) {
                        String pattern = "";
                        if (path.indexOf(this.session.getRemoteSeparator()) != -1) {
                            pattern = path.substring(path.lastIndexOf(this.session.getRemoteSeparator()) + 1);
                        } else {
                            pattern = path;
                        }

                        try {
                            Vector names = this.session.listRemoteDirectory();

                            for (int j = 0; j < names.size() && !this.isCancelled(); ++j) {
                                String val = names.elementAt(j).toString();
                                if (!val.startsWith("?")) {
                                    if (val.indexOf("|") != -1) {
                                        val = val.substring(val.lastIndexOf("|") + 1, val.length());
                                    }

                                    String remName = new StringTokenizer(val, "<").nextToken();
                                    if (!remName.endsWith(this.session.getRemoteSeparator()) && FtpClient.wildcardMatch(remName, pattern)) {
                                        files.addElement(remoteDir + remName);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            this.session.listener.onError(e);
                        }
                    } else {
                        // A name already in knownDirs gets a trailing separator, so that
                        // collectFiles expands it as a directory.
                        if (!path.endsWith(this.session.getRemoteSeparator()) && this.session.hasCachedListing(path)) {
                            path = path + this.session.getRemoteSeparator();
                        }

                        files = FtpClient.appendVector(files, this.session.listAll(path, this));
                    }
                }

                // The inherited removeUpToDate flag decides whether the method of the same name
                // filters the list.
                if (this.session.removeUpToDate && !this.cancelled) {
                    files = this.session.removeUpToDate(files);
                }

                this.session.listener.closeBusyDialog();
                if (files.size() == 0) {
                    this.session.listener.onStatus("No files to be downloaded.\n");
                }

                // The busy dialog is closed first. The transfer starts only when connected, not
                // busy and not cancelled, and an empty list still starts a TransferTask after the
                // status message.
                if (this.session.isConnected() && !this.session.dataBusy && !this.cancelled) {
                    new Thread(new TransferTask(this.session, files)).start();
                }

                if (this.cancelled) {
                    this.session.listener.onStatus("Download Cancelled.");
                }

            } catch (Exception e) {
                this.session.listener.onError(e);
            }
        }
    }

    /**
     * Makes the current remote and local directories agree. Both trees are collected in full, one
     * side is filtered according to direction, then missing files are downloaded on a joined
     * thread and uploads are started afterwards without waiting. direction 1 favours the remote
     * side and 0 favours the local side. Without the removeUpToDate flag, both full lists are
     * transferred.
     */
    static class SyncTask extends OptionState implements Runnable {
        int direction;
        boolean cancelled;
        boolean running;
        boolean stopRequested;
        boolean done;
        private final FtpSession session;

        public boolean isDone() {
            return done;
        }

        public boolean isFailed() {
            return stopRequested;
        }

        public boolean isRunning() {
            return running;
        }

        public SyncTask(FtpSession session, int n) {
            this.session = session;
            this.direction = 0;
            this.cancelled = false;
            this.running = false;
            this.stopRequested = false;
            this.done = false;
            this.direction = n;
        }

        public void setActive(boolean cancel) {
            this.cancelled = cancel;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void fireChanged() {
            setChanged();
            notifyObservers();
        }

        public void run() {
            try {
                session.listener.showCancellableBusy(this, session.listener.getSettings().getProperty("DIALOG.BUSY.SYNC"));
                Vector remRoots = session.listRemoteDirectory();
                Vector remNames = new Vector();
                String dirName = session.fetchRemoteDir();
                if (!dirName.endsWith(session.getRemoteSeparator())) {
                    dirName = dirName + session.getRemoteSeparator();
                }
                for (int i = 0; i < remRoots.size() && !cancelled; i++) {
                    String val = (String) remRoots.elementAt(i);
                    if (!val.startsWith("?")) {
                        if (val.indexOf("|") != -1) {
                            val = val.substring(val.lastIndexOf("|") + 1, val.length());
                        }
                        // Each top-level remote entry is expanded through listAll, with this task
                        // passed in so that cancellation stops the recursion.
                        remNames = FtpClient.appendVector(remNames, session.listAll(dirName + val, this));
                    }
                }
                Vector locRoots = session.listLocalNames();
                Vector locNames = new Vector();
                String localDirName = session.getCurrentAbsolutePath();
                if (!localDirName.endsWith(session.getPathSeparator())) {
                    localDirName = localDirName + session.getPathSeparator();
                }
                for (int j = 0; j < locRoots.size() && !cancelled; j++) {
                    String val = (String) locRoots.elementAt(j);
                    if (!val.startsWith("?")) {
                        if (val.indexOf("|") != -1) {
                            val = val.substring(val.lastIndexOf("|") + 1, val.length());
                        }
                        // Each top-level local entry is expanded through listPathEntries, starting
                        // from the local directory path with a trailing separator.
                        locNames = FtpClient.appendVector(locNames, session.listPathEntries(localDirName + val));
                    }
                }
                // Direction 1 first drops remote files whose local copies are current. It then
                // drops each local file for which ensureParentCached returns true on the matching
                // remote path.
                if (session.removeUpToDate && direction == 1 && !cancelled) {
                    remNames = session.removeUpToDate(remNames);
                    String remRoot = session.fetchRemoteDir();
                    for (int k = 0; k < locNames.size() && !cancelled; k++) {
                        String val = locNames.elementAt(k).toString();
                        // The local root is cut off and backslashes become "/". For example, local
                        // "C:\dl" with the entry "C:\dl\a\b.txt" gives "/a/b.txt", and with
                        // remRoot "/pub" the remote path is "/pub/a/b.txt".
                        val = val.substring(session.getCurrentAbsolutePath().length(), val.length());
                        if (session.getPathSeparator().compareTo("\\") == 0) {
                            val = val.replace(session.getPathSeparator().charAt(0), '/');
                        }
                        if (!val.startsWith(session.getRemoteSeparator())) {
                            val = session.getRemoteSeparator() + val;
                        }
                        val = remRoot + val;
                        if (session.ensureParentCached(val)) {
                            locNames.removeElementAt(k);
                            k--;
                        }
                    }
                }
                // Direction 0 filters the local list through filterUpToDate, then drops each
                // remote file that already exists at its mapped local path.
                if (session.removeUpToDate && direction == 0 && !cancelled) {
                    locNames = session.filterUpToDate(locNames);
                    int rootLen = session.fetchRemoteDir().length();
                    for (int l = 0; l < remNames.size() && !cancelled; l++) {
                        String val = remNames.elementAt(l).toString();
                        // Remote paths are mapped the same way as in removeUpToDate: the remote
                        // root is cut off, backslashes are used where the platform needs them, and
                        // the result is appended to the local root.
                        val = val.substring(rootLen, val.length());
                        if (session.getPathSeparator().compareTo("\\") == 0) {
                            val = val.replace(session.getRemoteSeparator().charAt(0), '\\');
                        }
                        if (!val.startsWith(session.getPathSeparator())) {
                            val = session.getPathSeparator() + val;
                        }
                        String localRoot = session.getCurrentAbsolutePath();
                        if (localRoot.endsWith(session.getPathSeparator())) {
                            localRoot = localRoot.substring(0, localRoot.length() - 1);
                        }
                        val = localRoot + val;
                        if (session.localExists(val)) {
                            remNames.removeElementAt(l);
                            l--;
                        }
                    }
                }
                session.listener.closeBusyDialog();
                // These two notices go to standard output, not to the listener's status area.
                if (remNames.size() == 0) {
                    System.out.println("No files to be restored");
                } else if (session.isConnected() && !session.dataBusy && !cancelled) {
                    TransferTask job = new TransferTask(session, remNames);
                    // The overwrite policy is fixed from direction so that no overwrite dialogs
                    // appear during the sync.
                    job.setOverwritePolicy(direction);
                    Thread dt = new Thread(job);
                    dt.start();
                    // The join makes the uploads below start only after every download has
                    // finished.
                    dt.join();
                }
                if (locNames.size() == 0) {
                    System.out.println("No files to be transferred");
                } else if (!cancelled) {
                    FtpClient.TransferTask ut = new FtpClient.TransferTask(session, locNames);
                    // The upload task gets the same direction through its own setOverwriteChoice
                    // and runs without being joined, so run returns while it may still be going.
                    ut.setOverwriteChoice(direction);
                    new Thread(ut).start();
                }
                if (cancelled) {
                    session.listener.onStatus("Synchronization Cancelled.");
                }
            } catch (Exception e) {
                session.listener.onError(e);
            }
        }
    }
}
