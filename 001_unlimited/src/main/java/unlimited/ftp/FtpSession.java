package unlimited.ftp;

import glguerin.io.NamingStrategyUnique;
import glguerin.macbinary.MBFileDecoder;
import glguerin.macbinary.MacBinaryReceiver;
import unlimited.transfer.TransferWorker;
import unlimited.ui.task.ConnectionTask;
import unlimited.ui.task.ObservableJob;
import unlimited.util.BrowserLauncher;
import unlimited.util.SortOrder;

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
    boolean createParentDirs = true;
    /**
     * Transfers use this value directly. openGetTransfer's file stream raises it to at least 1024.
     */
    private int bufferSize = 256;
    /**
     * Cleared when it cannot be entered and after getFiles finishes.
     */
    private String startDirectory = "";

    public void viewRemoteFile(String path) {
        downloadAndOpen(path, false);
    }

    public void downloadAndOpen(String path, boolean openLocally) {
        new Thread(new DownloadAndOpenTask(path, openLocally)).start();
    }

    public void viewLocalFile(String path) {
        openLocal(path, false);
    }

    public void openLocal(String path, boolean openLocally) {
        new Thread(new OpenTask(path, openLocally)).start();
    }

    /**
     * Only listingCache is touched. The other caches keep their entries.
     */
    public void uncacheCurrentDirectory() {
        listingCache.remove(fetchRemoteDir());
    }

    public void beforeClose() {
    }

    /**
     * File.renameTo reports failure as false rather than throwing.
     */
    public boolean renameLocal(String from, String to) {
        if (getPlatformMode() != 2 && getPlatformMode() != 3) {
        }
        return new File(from).renameTo(new File(to));
    }

    public boolean renameRemote(String from, String to) {
        // The browse-root check runs on the raw paths, before any mode-2 stripping, and both paths
        // must pass.
        if (transferMode != 2 && (!from.startsWith(browseRoot) || !to.startsWith(browseRoot))) {
            callbacks.setStatusMessage(callbacks.getMessages().getProperty("MESSAGE.BROWSING.LIMIT") + " " + browseRoot + "\n");
            return false;
        }
        if (transferMode == 2) {
            // Keeps the text from two characters after the last single quote, for example "ab'
            // f.txt" becomes "f.txt". With no quote present the index is -1 + 2 = 1, so only the
            // first character is dropped.
            from = from.substring(from.lastIndexOf("'") + 2);
            to = to.substring(to.lastIndexOf("'") + 2);
        }
        if (isConnected() && !busy) {
            try {
                busy = true;
                client.rename(from, to);
                callbacks.setStatusMessage(client.getLastCommand() + "\n");
                callbacks.setStatusMessage(client.getTimeout());
                busy = false;
                // A rename can show up in any cached listing or path, so all four caches are
                // emptied.
                cachedFiles.clear();
                cachedListings.clear();
                cachedPaths.clear();
                listingCache.clear();
                return true;
            } catch (Exception e) {
                busy = false;
                callbacks.setStatusMessage(client.getLastCommand() + "\n");
                callbacks.setStatusMessage(client.getTimeout());
                return false;
            }
        }
        return false;
    }

    boolean hasCachedListing(String path) {
        return cachedPaths.containsKey(path);
    }

    Vector listAll(String path, ConnectionTask task) throws Exception {
        return collectFiles(path, task, true);
    }

    Vector collectFiles(String entry, ConnectionTask task, boolean recurse) throws Exception {
        // Only the text before the first "<" is the path. StringTokenizer.nextToken throws if the
        // entry is empty or made only of "<".
        String path = new StringTokenizer(entry, "<").nextToken();
        Vector files = new Vector();
        // Any path containing ".." followed by the separator yields an empty result, so expansion
        // never walks upward.
        if (path.indexOf(".." + getRemoteSeparator()) == -1) {
            if (path.endsWith(getRemoteSeparator() + "%")) {
                // alias entry: expand the directory it points to
                String currentDir = getCurrentRemoteDir(false);
                String target = aliases.getProperty(path);
                if (target.endsWith(getRemoteSeparator())) {
                    target = target.substring(0, target.length() - 1);
                }
                if (changeDirectory(target)) {
                    Vector names = listRemoteDirectory();
                    for (int i = 0; i < names.size() && !task.isCancelled(); i++) {
                        String name = names.elementAt(i).toString();
                        // Names starting with "?" are skipped. A name containing "|" keeps only
                        // what follows the last one, for example "a|b|file" becomes "file".
                        if (!name.startsWith("?")) {
                            if (name.indexOf("|") != -1) {
                                name = name.substring(name.lastIndexOf("|") + 1, name.length());
                            }
                            // listAll recurses, so names ending in the separator are expanded
                            // further.
                            files = FtpClient.appendAll(files, listAll(target + getRemoteSeparator() + name, task));
                        }
                    }
                    // Returns to the directory that was current before the alias target was
                    // entered.
                    changeDirectory(currentDir);
                }
                return files;
            }
            // A directory is added before its contents, so consumers see the directory ahead of
            // its files. When recurse is false, a directory falls through to the type filter
            // below.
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
                            files = FtpClient.appendAll(files, listAll(path + getRemoteSeparator() + name, task));
                        }
                    }
                    changeToParent();
                }
                return files;
            }
            // An empty typeFilter accepts every file type.
            if (typeFilter.size() == 0 || typeFilter.contains(getFileType(path))) {
                files.addElement(path);
            }
            return files;
        }
        return files;
    }

    /**
     * Counts the entries in dir that do not end in the separator. Returns 0 if dir cannot be
     * entered. Afterwards it returns to the previous directory, using the root separator when that
     * directory was "".
     */
    public int countFiles(String dir) {
        int count = 0;
        String currentDir = getCurrentRemoteDir(false);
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

    public void synchronize(int direction) {
        new Thread(new SyncTask(this, direction)).start();
    }

    public Vector getListing() {
        if (transferMode == 2) {
            return getQuotedListing();
        }
        return getPlainListing();
    }

    private Vector getQuotedListing() {
        return getRemoteListing();
    }

    private Vector getPlainListing() {
        return getRemoteListing();
    }

    public Vector getRemoteDateListing() {
        FileListData data = getFileListData();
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

    public Vector getLocalDateListing() {
        if (getPlatformMode() != 2 && getPlatformMode() != 3) {
        }
        Vector lines = new Vector();
        // On Windows, "\" as the current directory stands for the top level, so the drive roots
        // are listed instead of a directory.
        if (isWindows() && currentLocalDir.toString().equals("\\")) {
            String[] roots = listRoots();
            for (int i = 0; i < roots.length; i++) {
                lines.addElement(roots[i]);
            }
            return lines;
        }
        String dir;
        String[] names;
        // Handles a drive root such as "C:\" in platform mode 0. lastIndexOf gives 2, so the
        // listing is taken from "C:", and the separator is added back below.
        if (getPathSeparator().compareTo("/") != 0 && currentLocalDir.toString().length() == 3 && getPlatformMode() == 0) {
            dir = currentLocalDir.toString().substring(0, currentLocalDir.toString().lastIndexOf(getPathSeparator()));
            names = listDirectory(dir);
        } else {
            dir = currentLocalDir.toString();
            names = currentLocalDir.list();
        }
        if (!dir.endsWith(getPathSeparator())) {
            dir = dir + getPathSeparator();
        }
        // Only an index order is built; names keeps its own order and is read through order[i].
        int[] order = SortOrder.sortedIndices(names);
        lines.addElement(getLocalAbsolutePath());
        lines.addElement("\n");
        DateFormat format = new SimpleDateFormat("MM-dd-yy hh:mmaa");
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir + names[order[i]]);
            String name = file.getName();
            lines.addElement(format.format(new Date(file.lastModified())) + "     " + name);
        }
        return lines;
    }

    public Vector getLocalDetailListing() {
        if (getPlatformMode() != 2 && getPlatformMode() != 3) {
        }
        Vector lines = new Vector();
        if (isWindows() && currentLocalDir.toString().equals("\\")) {
            String[] roots = listRoots();
            for (int i = 0; i < roots.length; i++) {
                lines.addElement(roots[i]);
            }
            return lines;
        }
        String dir;
        String[] names;
        if (getPathSeparator().compareTo("/") != 0 && currentLocalDir.toString().length() == 3 && getPlatformMode() == 0) {
            dir = currentLocalDir.toString().substring(0, currentLocalDir.toString().lastIndexOf(getPathSeparator()));
            names = listDirectory(dir);
        } else {
            dir = currentLocalDir.toString();
            names = currentLocalDir.list();
        }
        if (!dir.endsWith(getPathSeparator())) {
            dir = dir + getPathSeparator();
        }
        int[] order = SortOrder.sortedIndices(names);
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir + names[order[i]]);
            String name = file.getName();
            String size = "" + file.length();
            if (file.isDirectory()) {
                size = "<DIR>";
            }
            // Left-pads the size to 12 characters. "<DIR>" gets 7 spaces; longer values are left
            // as they are.
            for (; size.length() < 12; size = " " + size) {
            }
            DateFormat format = new SimpleDateFormat("MM-dd-yy hh:mmaa");
            lines.addElement(format.format(new Date(file.lastModified())) + "     " + size + "     " + name);
        }
        return lines;
    }

    public Vector getLocalNames() {
        if (getPlatformMode() != 2 && getPlatformMode() != 3) {
        }
        Vector lines = new Vector();
        if (isWindows() && currentLocalDir.toString().equals("\\")) {
            String[] roots = listRoots();
            for (int i = 0; i < roots.length; i++) {
                lines.addElement(roots[i]);
            }
            return lines;
        }
        String dir;
        String[] names;
        if (getPathSeparator().compareTo("/") != 0 && currentLocalDir.toString().length() == 3 && getPlatformMode() == 0) {
            dir = currentLocalDir.toString().substring(0, currentLocalDir.toString().lastIndexOf(getPathSeparator()));
            names = listDirectory(dir);
        } else {
            dir = currentLocalDir.toString();
            names = currentLocalDir.list();
        }
        if (!dir.endsWith(getPathSeparator())) {
            dir = dir + getPathSeparator();
        }
        int[] order = SortOrder.sortedIndices(names);
        for (int i = 0; i < names.length; i++) {
            lines.addElement(new File(dir + names[order[i]]).getName());
        }
        return lines;
    }

    /**
     * The acceptance value comes from the system property "app.macbinary.cmd.format.accept" and
     * defaults to 1 when the property is unset or not a number. The input is deleted only after
     * decodeFile returns, so a failed decode keeps the .bin file.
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
        // A sniff result of zero or less means the file is not MacBinary, and nothing is decoded.
        if (decoder.sniffFile(file, true) <= 0) {
            throw new Exception("File " + path + " not in Mac Binary format.");
        }
        decoder.decodeFile(file, true);
        String outputPath = decoder.getOutputPath();
        file.delete();
        return outputPath;
    }

    /**
     * Returns null when not connected, when busy, or when paths is empty. Otherwise it returns the
     * task already running on its own thread.
     */
    public ConnectionTask deleteRemote(Vector paths) {
        DeleteTask task = null;
        if (isConnected() && !busy) {
            if (paths.size() == 0) {
                return task;
            }
            try {
                task = new DeleteTask(this, paths);
                new Thread(task).start();
                return task;
            } catch (Exception e) {
                callbacks.reportError(e);
                return task;
            }
        }
        return task;
    }

    /**
     * True means only that the thread started. The permissions have not been applied yet.
     */
    public boolean changePermissions(Vector files, String permissions) {
        if (isConnected() && !busy) {
            try {
                new Thread(new ChmodTask(files, permissions)).start();
                busy = false;
                return true;
            } catch (Exception e) {
                busy = false;
                return false;
            }
        }
        return false;
    }

    /**
     * Deletes recursively. A file is deleted directly. A directory is entered, each child is
     * deleted through this method, then the session moves to the parent and removes the directory.
     */
    private void deleteEntry(ConnectionTask task, String path) throws Exception {
        if (transferMode == 2) {
            path = path.substring(path.lastIndexOf("'") + 2);
        }
        // Alias paths end in "%" and are mapped through the key made of the path plus "reverse".
        if (path.endsWith("%")) {
            path = aliases.get(path + "reverse").toString();
        }
        String trimmed = path;
        if (trimmed.endsWith(getRemoteSeparator())) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        // This runs only for absolute paths. The browse root itself and anything outside it are
        // refused, both compared case-insensitively, so the root can never be deleted from here. A
        // refusal returns without throwing, so the caller's error flag stays clear.
        if (trimmed.startsWith(getRemoteSeparator())
                && (trimmed.toLowerCase().equals(browseRoot.toLowerCase()) || !trimmed.toLowerCase().startsWith(browseRoot.toLowerCase()))) {
            callbacks.setStatusMessage("Browsing is limited to " + browseRoot + " and it's sub-directories.\n");
            return;
        }
        if (!path.equals("")) {
            if (!path.endsWith(getRemoteSeparator()) && !task.isCancelled()) {
                // Retry rules. An FtpException is rethrown at once and never retried. Any other
                // exception is retried only while retries is 1 and attempts is at most 3. attempts
                // is counted before each try, so there are at most four tries: the fourth failure
                // gives 4 <= 3, which is false. When the retries run out, the method returns
                // normally and does not throw.
                int maxRetries = 3;
                int attempts = 0;
                int retrying = 1;
                while (retrying != 0) {
                    attempts++;
                    try {
                        busy = true;
                        client.deleteFile(path);
                        callbacks.setStatusMessage(client.getLastCommand() + "\n");
                        callbacks.setStatusMessage(client.getTimeout() + "\n");
                        busy = false;
                        retrying = 0;
                        attempts = 0;
                    } catch (FtpException e) {
                        callbacks.setStatusMessage(client.getTimeout() + "\n");
                        throw new FtpException("Unable to Delete File " + path);
                    } catch (Exception e) {
                        callbacks.reportError(e);
                        if (retries == 1 && attempts <= maxRetries) {
                            if (retries == 1) {
                                reopenDirectory(getCurrentRemoteDir(false));
                                notifyDirChanged();
                            }
                            continue;
                        }
                        retrying = 0;
                    }
                }
                return;
            }
            if (!task.isCancelled()) {
                if (path.endsWith(getRemoteSeparator())) {
                    path = path.substring(0, path.length() - 1);
                }
                if (!changeDirectory(path)) {
                    callbacks.setStatusMessage(client.getLastCommand() + "\n");
                    callbacks.setStatusMessage(client.getTimeout() + "\n");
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
                        // After changeDirectory, fetchRemoteDir is the directory being emptied, so
                        // the child paths are absolute.
                        deleteEntry(task, fetchRemoteDir() + getRemoteSeparator() + name);
                    }
                }
                changeToParent();
                if (!task.isCancelled()) {
                    try {
                        busy = true;
                        client.removeDirectory(path);
                        if (cachedPaths.containsKey(path)) {
                            cachedPaths.remove(path);
                        }
                    } catch (FtpException e) {
                        throw new FtpException("Unable to Delete Directory " + path);
                    }
                    callbacks.setStatusMessage(client.getLastCommand() + "\n");
                    callbacks.setStatusMessage(client.getTimeout() + "\n");
                }
                busy = false;
                uncacheDirectory(path);
            }
        }
    }

    public void uncacheDirectory(String path) {
        if (listingCache.containsKey(path)) {
            listingCache.remove(path);
        }
    }

    public OutputStream openUploadStream(String path) throws IOException {
        // Any reply still pending from the previous command is reported first, so the status
        // printed after opening belongs to this stream.
        if (client.hasPendingReply()) {
            callbacks.setStatusMessage(client.getLastCommand() + "\n");
            callbacks.setStatusMessage(client.getTimeout());
        }
        BufferedOutputStream stream = client.openOutputStream(path);
        callbacks.setStatusMessage(client.getTimeout());
        return stream;
    }

    public void download(Vector paths) {
        startDownload(paths, true);
    }

    public void startDownload(Vector paths, boolean refreshAfter) {
        // refreshAfter lives on the session and is read when a TransferTask finishes, so downloads
        // running at the same time share it.
        this.refreshAfter = refreshAfter;
        new Thread(new DownloadCollectTask(this, paths)).start();
    }

    public InputStream openDownloadStream(String path) throws IOException {
        if (client.hasPendingReply()) {
            callbacks.setStatusMessage(client.getLastCommand() + "\n");
            callbacks.setStatusMessage(client.getTimeout());
        }
        BufferedInputStream stream = client.openInputStream(path);
        callbacks.setStatusMessage(client.getTimeout());
        return stream;
    }

    private TransferWorker openGetTransfer(String localPath, String remotePath) throws IOException {
        if (getPlatformMode() != 2 && getPlatformMode() != 3) {
        }
        String name = localPath.substring(localPath.lastIndexOf(getPathSeparator()) + 1, localPath.length());
        long size = 0L;
        TransferWorker worker = null;
        BufferedInputStream stream = null;
        BufferedReader reader = null;
        try {
            // Binary stream or text reader. The text branch runs only when getCount() is 0, or
            // when getCount() is 2, the transfer mode is not 1 and the file type is listed in
            // asciiTypes. Every other case copies raw bytes.
            if (callbacks.getCount() != 0 && (getTransferMode() == 1 || callbacks.getCount() != 2 || !asciiTypes.contains(getFileType(remotePath)))) {
                if (client.hasPendingReply()) {
                    callbacks.setStatusMessage(client.getLastCommand() + "\n");
                    callbacks.setStatusMessage(client.getTimeout());
                }
                try {
                    stream = client.openInputStream(remotePath);
                    callbacks.setStatusMessage(client.getTimeout());
                    if (debug) {
                        System.out.println("Successfully opened data connection.");
                    }
                } catch (Exception e) {
                    if (debug) {
                        System.out.println("Exception trying to open Data connection: ");
                    }
                    callbacks.reportError(e);
                    if (debug) {
                        System.out.println("Switching between active/passive...");
                    }
                    callbacks.setStatusMessage(client.getTimeout());
                    // If the data connection fails to open, the passive/active setting is flipped
                    // and the open is tried once more. The flipped setting stays in effect for
                    // later transfers. A second failure returns null, which callers treat as a
                    // failed file.
                    setPassive(!isPassive());
                    client.setTransferType(isPassive());
                    try {
                        stream = client.openInputStream(remotePath);
                        callbacks.setStatusMessage(client.getTimeout());
                        if (debug) {
                            System.out.println("Successfully opened data connection on 2nd attempt.");
                        }
                    } catch (Exception e2) {
                        callbacks.setStatusMessage(client.getTimeout());
                        if (debug) {
                            System.out.println("Exception trying to open Data connection 2nd attempt: ");
                        }
                        callbacks.reportError(e2);
                        if (debug) {
                            System.out.println("Giving up on data connection for " + name);
                        }
                        return null;
                    }
                }
                // A failed size lookup leaves size at 0 and is not reported in this branch.
                try {
                    size = remoteFileSize(remotePath);
                } catch (Exception e) {
                }
                // The local file buffer is at least 1024 bytes: the default of 256 gives 1024,
                // while 8192 stays 8192.
                int streamBuffer = 1024;
                if (bufferSize > streamBuffer) {
                    streamBuffer = bufferSize;
                }
                worker = new TransferWorker(name, size, 0L, stream, new BufferedOutputStream(new FileOutputStream(localPath), streamBuffer));
            } else {
                if (client.hasPendingTextReply()) {
                    callbacks.setStatusMessage(client.getLastCommand() + "\n");
                    callbacks.setStatusMessage(client.getTimeout());
                }
                reader = client.openReader(remotePath);
                client.getTimeout();
                try {
                    size = remoteFileSize(remotePath);
                } catch (Exception e) {
                    callbacks.reportError(e);
                }
                worker = new TransferWorker(name, size, 0L, reader, new BufferedWriter(new FileWriter(localPath)));
            }
            callbacks.setStatusMessage(client.getLastCommand() + "\n");
            callbacks.setStatusMessage(client.getTimeout());
        } catch (NullPointerException e) {
            if (stream != null) {
                stream.close();
            }
            if (reader != null) {
                reader.close();
            }
            callbacks.setStatusMessage(e.getMessage() + "\n");
            callbacks.setStatusMessage(client.getTimeout());
            return null;
        } catch (IOException e) {
            if (stream != null) {
                stream.close();
            }
            if (reader != null) {
                reader.close();
            }
            callbacks.setStatusMessage(e.getMessage() + "\n");
            callbacks.setStatusMessage(client.getTimeout());
            return null;
        } catch (Exception e) {
            if (stream != null) {
                stream.close();
            }
            if (reader != null) {
                reader.close();
            }
            callbacks.setStatusMessage(client.getTimeout());
            callbacks.reportError(e);
            callbacks.setStatusMessage(e.toString() + "\n");
        }
        return worker;
    }

    private TransferWorker openResumeTransfer(String localPath, String remotePath, long offset) throws IOException {
        if (getPlatformMode() != 2 && getPlatformMode() != 3) {
        }
        String name = localPath.substring(localPath.lastIndexOf(getPathSeparator()) + 1, localPath.length());
        long size = 0L;
        TransferWorker worker = null;
        try {
            if (client.hasPendingReply()) {
                callbacks.setStatusMessage(client.getLastCommand() + "\n");
                callbacks.setStatusMessage(client.getTimeout());
            }
            BufferedInputStream stream = client.openInputStreamAt(remotePath, offset);
            String reply = client.getTimeout();
            try {
                size = remoteFileSize(remotePath);
            } catch (Exception e) {
                callbacks.reportError(e);
            }
            callbacks.setStatusMessage(reply);
            // "rw" opens the file without truncating it. Bytes before offset are kept and writing
            // starts at offset, so a local file longer than offset keeps whatever lies past the
            // newly written data.
            RandomAccessFile file = new RandomAccessFile(localPath, "rw");
            file.seek(offset);
            worker = new TransferWorker(name, size, offset, stream, file);
            callbacks.setStatusMessage(client.getLastCommand() + "\n");
            callbacks.setStatusMessage(client.getTimeout());
        } catch (NullPointerException e) {
            callbacks.setStatusMessage(client.getTimeout());
            return null;
        } catch (IOException e) {
            callbacks.setStatusMessage(client.getTimeout());
            return null;
        } catch (Exception e) {
            callbacks.setStatusMessage(client.getTimeout());
            callbacks.reportError(e);
            callbacks.setStatusMessage(e.toString() + "\n");
        }
        return worker;
    }

    private boolean localExists(String path) {
        if (getPlatformMode() != 2 && getPlatformMode() != 3) {
        }
        return new File(path).exists();
    }

    /**
     * Both paths are canonicalized first, so ".." segments and links are resolved before the
     * prefix test. The separator is appended to the base so that a base of "/home/a" does not
     * accept "/home/ab/x". Any failure to canonicalize counts as outside.
     */
    private boolean isWithinLocalDir(String path) {
        try {
            String base = new File(getLocalAbsolutePath()).getCanonicalPath();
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
        // The relative part is the remote path minus the current remote dir. Example: remote dir
        // "/pub" (length 4) and "/pub/x/y.txt" give "/x/y.txt". On Windows that becomes
        // "\x\y.txt", which is appended to the local root once its trailing separator is trimmed.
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
            String localRoot = getLocalAbsolutePath();
            if (localRoot.endsWith(getPathSeparator())) {
                localRoot = localRoot.substring(0, localRoot.length() - 1);
            }
            String localPath = localRoot + relative;
            // A file is dropped only when both sizes match. With compareDates on, it is kept if
            // the remote time minus the tolerance is still after the local time. Example: a
            // 2-minute tolerance is 120000 ms.
            if (remoteFileSize(remotePath) == localFileSize(localPath)) {
                int changed = 0;
                if (compareDates) {
                    long tolerance = 60000 * timeToleranceMinutes;
                    Date date = remoteModified(remotePath);
                    if (new Date(date.getTime() - tolerance).after(localModified(localPath))) {
                        changed = 1;
                    }
                }
                if (changed == 0) {
                    // The passed Vector is edited in place and returned. i-- keeps the index on
                    // the element that shifted into this slot.
                    files.removeElementAt(i);
                    i--;
                }
            }
        }
        return files;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setStartDirectory(String startDirectory) {
        this.startDirectory = startDirectory;
    }

    public String getStartDirectory() {
        return startDirectory;
    }

    /**
     * Downloads through a TransferTask in fromLocal mode, which writes to localDir's absolute
     * path. The file is then renamed into the temp directory under the remote name and opened
     * there. Nothing is opened if the download was cancelled.
     */
    class DownloadAndOpenTask implements Runnable {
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
            if (FtpSession.this.getPlatformMode() != 2 && FtpSession.this.getPlatformMode() != 3) {
            }
            try {
                // A trailing "*" is dropped from the path, and a trailing "%" from the temp name.
                if (this.path.endsWith("*")) {
                    this.path = this.path.substring(0, this.path.length() - 1);
                }

                String downloadedPath = FtpSession.this.localDir.getAbsolutePath();
                String tmpDir = "";
                if (FtpSession.this.transferMode == 2) {
                    tmpDir = FtpSession.this.getTempDir() + FtpSession.this.getPathSeparator() + this.path.substring(this.path.lastIndexOf("'") + 2);
                } else {
                    tmpDir = FtpSession.this.getTempDir() + FtpSession.this.getPathSeparator() + this.path.substring(this.path.lastIndexOf(FtpSession.this.getRemoteSeparator()) + 1, this.path.length());
                }

                if (tmpDir.endsWith("%")) {
                    tmpDir = tmpDir.substring(0, tmpDir.length() - 1);
                }

                Vector paths = new Vector();
                paths.addElement(this.path);
                FtpSession.TransferTask job = new FtpSession.TransferTask(FtpSession.this, paths);
                job.setFromLocal();
                Thread downloadThread = new Thread(job);
                downloadThread.start();
                // join blocks only this worker thread. The rename below needs the finished file.
                downloadThread.join();
                if (!job.wasCancelled()) {
                    FtpSession.this.prepareLocalPath(tmpDir);
                    FtpSession.this.renameLocal(downloadedPath, tmpDir);
                    if (this.openLocally) {
                        if (!BrowserLauncher.openLocalFile(tmpDir)) {
                            FtpSession.this.callbacks.showMessage(FtpSession.this.callbacks.getMessages().getProperty("DIALOG.ERROR.TITLE"), FtpSession.this.callbacks.getMessages().getProperty("DIALOG.VIEW.ERROR"));
                        }
                    } else if (!BrowserLauncher.openUrl(tmpDir, FtpSession.this.callbacks.isSupported() ? ((Applet) FtpSession.this.callbacks).getAppletContext() : null, FtpSession.this.getOsDescription())) {
                        FtpSession.this.callbacks.showMessage(FtpSession.this.callbacks.getMessages().getProperty("DIALOG.ERROR.TITLE"), FtpSession.this.callbacks.getMessages().getProperty("DIALOG.VIEW.ERROR"));
                    }
                }
            } catch (Exception e) {
                FtpSession.this.callbacks.reportError(e);
            }

        }
    }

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
            if (FtpSession.this.getPlatformMode() != 2 && FtpSession.this.getPlatformMode() != 3) {
            }
            if (openLocally) {
                if (!BrowserLauncher.openLocalFile(path)) {
                    FtpSession.this.callbacks.showMessage(FtpSession.this.callbacks.getMessages().getProperty("DIALOG.ERROR.TITLE"), FtpSession.this.callbacks.getMessages().getProperty("DIALOG.VIEW.ERROR"));
                }
            } else if (!BrowserLauncher.openUrl(path, FtpSession.this.callbacks.isSupported() ? ((Applet) FtpSession.this.callbacks).getAppletContext() : null, FtpSession.this.getOsDescription())) {
                FtpSession.this.callbacks.showMessage(FtpSession.this.callbacks.getMessages().getProperty("DIALOG.ERROR.TITLE"), FtpSession.this.callbacks.getMessages().getProperty("DIALOG.VIEW.ERROR"));
            }
        }
    }

    /**
     * overwriteAction starts at -1, meaning not yet asked. The dialog sets it, and values 2 and 3
     * are never asked again.
     */
    static class TransferTask extends ObservableJob implements Runnable, Observer {
        Vector files;
        TransferWorker transfer;
        boolean finished;
        boolean fromLocal;
        boolean policyChosen;
        boolean resume;
        long thresh;
        boolean cancelled;
        int overwriteAction;
        int count;
        int index;
        long totalBytes;
        long completedBytes;
        long priorBytes;
        long startTime;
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

        public long getBytesDone() {
            return this.completedBytes;
        }

        /**
         * Example: 512 of 2048 bytes gives 25. With totalBytes 0 the ratio is NaN, which
         * Math.round turns into 0.
         */
        public int getPercent() {
            return (int) Math.round((double) this.completedBytes / this.totalBytes * 100.0D);
        }

        public int getFileCount() {
            return this.count;
        }

        public int getFileIndex() {
            return this.index;
        }

        public void setFromLocal() {
            this.fromLocal = true;
        }

        /**
         * Direction 0 becomes action 3, which skips every existing file. Any other direction
         * becomes action 2, which overwrites all of them. Either way the overwrite dialog is never
         * shown.
         */
        public void setOverwritePolicy(int direction) {
            if (direction == 0) {
                this.overwriteAction = 3;
            } else {
                this.overwriteAction = 2;
            }

            this.policyChosen = true;
        }

        public void update(Observable observable, Object arg) {
            if (observable == this.transfer) {
                this.updateProgress();
            }

        }

        public int getBytesTransferred() {
            return this.transfer != null ? this.transfer.getProgressPercent() : 0;
        }

        public double getRate() {
            return this.transfer != null ? this.transfer.getSpeed() : 0.0D;
        }

        /**
         * Counts only bytes moved since the start, leaving out resumed prior bytes. Example:
         * 3145728 bytes in 10 s is 307.2 KB/s. Zero elapsed time gives an infinite or NaN rate.
         */
        public double getSpeedKbps() {
            return (this.completedBytes - this.totalPriorBytes) / 1024.0D / (((double) new Date().getTime() - this.startTime) / 1000.0D);
        }

        public String getCurrentFileName() {
            return this.transfer != null ? this.transfer.getName() : "";
        }

        public long getCurrentBytes() {
            return this.transfer != null ? this.transfer.getDoneBytes() : 0L;
        }

        /**
         * Returns the current transfer's total size, or 0 before any transfer exists.
         */
        public long getCurrentOffset() {
            return this.transfer != null ? this.transfer.getTotalSize() : 0L;
        }

        /**
         * With a transfer present, both finished and the transfer's stopped flag must be set.
         */
        public boolean isCancelled() {
            return this.transfer != null ? this.finished && this.transfer.isStopped() : this.finished;
        }

        /**
         * Stops the current transfer, then reconnects on a new thread and waits for it before
         * refreshing. The caller blocks until the reconnect ends. With no transfer running, only
         * finished is set.
         */
        public void cancel(boolean stop) {
            this.finished = stop;
            if (this.transfer != null) {
                this.transfer.setStopped(stop);
                this.updateProgress();
                this.session.callbacks.setErrorMessage(this.session.callbacks.getMessages().getProperty("DIALOG.BUSY.CANCELLING"));
                Thread reconnect = new Thread(this.session.new ConnectTask());
                reconnect.start();

                try {
                    reconnect.join();
                } catch (Exception e) {
                    this.session.callbacks.reportError(e);
                }

                this.session.callbacks.refreshList();
                this.session.refreshList();
            }

        }

        public double getProgressRate() {
            return this.transfer != null ? this.transfer.getElapsedSeconds() : 0.0D;
        }

        public boolean wasCancelled() {
            return this.cancelled;
        }

        /**
         * Example: priorBytes 1000 plus 250 from the running file gives 1250. Once cancelled, the
         * running file's bytes are left out.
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

        public void run() {
            // A start directory that cannot be entered is cleared, so getFiles will not try to
            // leave it at the end.
            if (!this.session.startDirectory.equals("") && !this.session.enterDirectory(this.session.startDirectory)) {
                this.session.startDirectory = "";
            }

            if (this.session.transferMode != 2 && this.session.transferMode != 3) {
                this.getFiles();
            } else {
                this.putFiles();
            }

        }

        public void putFiles() {
            int failed = 0;
            String remoteDir = this.session.fetchRemoteDir();
            if (remoteDir != null && !this.session.aborted) {
                this.session.callbacks.addItem(this);
            } else {
                failed = 1;
            }

            for (int i = 0; i < this.files.size() && failed == 0 && !this.isCancelled(); ++i) {
                String remotePath = this.files.elementAt(i).toString();
                if (this.session.transferMode == 2) {
                    remotePath = remotePath.substring(remotePath.lastIndexOf("'") + 2);
                } else if (this.session.transferMode == 3) {
                    // Strips the remote dir plus one separator: "/pub/a.txt" under "/pub" (length
                    // 4) becomes substring(5), "a.txt".
                    remotePath = remotePath.substring(remoteDir.length() + 1);
                }

                try {
                    String localRoot = this.session.getLocalAbsolutePath();
                    if (!localRoot.endsWith(this.session.getPathSeparator())) {
                        localRoot = localRoot + this.session.getPathSeparator();
                    }

                    String localPath = localRoot + remotePath;
                    if (this.fromLocal) {
                        localPath = this.session.localDir.getAbsolutePath();
                    }

                    boolean exists = this.session.localExists(localPath);
                    if (exists && !this.fromLocal && this.session.canResume(1, this.session.transferProfile, this.session.loginUser, localPath, remotePath)) {
                        this.thresh = this.session.getResumeOffset(1, this.session.transferProfile, this.session.loginUser, localPath, remotePath);
                        // Here resume is offered only when the recorded offset is nonzero and
                        // equals the current local file size. In getFiles, any nonzero offset is
                        // enough.
                        if (this.thresh != 0L && this.thresh == this.session.localFileSize(localPath)) {
                            this.resume = this.session.callbacks.startTransfer(this.session.callbacks.getMessages().getProperty("DIALOG.RESUME.TITLE"), localPath.substring(localPath.lastIndexOf(this.session.getPathSeparator()) + 1, localPath.length()) + " is partially transferred.  Would you like to resume this transfer?");
                        } else {
                            this.resume = false;
                        }

                        try {
                            this.session.prepareResume(1, this.session.transferProfile, this.session.loginUser, localPath, remotePath);
                        } catch (Exception e) {
                        }
                    }

                    if (this.overwriteAction != 2 && this.overwriteAction != 3 && !this.fromLocal && exists && !this.resume) {
                        this.overwriteAction = this.session.callbacks.indexOfEntry(this.session.callbacks.getMessages().getProperty("DIALOG.OVERWRITE.TITLE"), localPath + " " + this.session.callbacks.getMessages().getProperty("DIALOG.OVERWRITE.MESSAGE"));
                    }

                    // Existing files are skipped when the action is 1 or 3, unless the file is
                    // being resumed. Actions 2 and 3 also suppress the overwrite dialog for the
                    // rest of the task, so they act as all-files choices.
                    if (this.overwriteAction != 1 && this.overwriteAction != 3 || !exists || this.resume) {
                        try {
                            this.session.busy = true;
                            if (this.resume) {
                                this.totalPriorBytes += this.thresh;
                                this.transfer = this.session.openResumeTransfer(localPath, remotePath, this.thresh);
                                this.resume = false;
                            } else {
                                this.transfer = this.session.openGetTransfer(localPath, remotePath);
                            }

                            if (this.transfer == null) {
                                throw new Exception("Error occured during PUT");
                            }

                            // Platform mode 3 without "OS X" in the OS description uses fixed
                            // 256-byte buffers and a 5120-byte HTTP buffer.
                            if (this.session.getPlatformMode() == 3 && this.session.getOsDescription().indexOf("OS X") == -1) {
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
                            if (this.isCancelled()) {
                                this.cancelled = true;
                            }

                            if (done != this.transfer.getTotalSize() && this.transfer.isStreamMode()) {
                                this.session.recordProgress(1, this.session.transferProfile, this.session.loginUser, localPath, remotePath, done);
                            }

                            if (this.transfer.isFailed()) {
                                throw new IOException("transfer error");
                            }

                            String speed = "" + this.transfer.getSpeed();
                            String elapsed = this.session.formatElapsed(this.transfer.getElapsedSeconds());
                            // The speed text is cut to one decimal: "307.234" has its "." at 3, so
                            // 0..5 gives "307.2".
                            this.session.callbacks.setStatusMessage("Done transfering " + this.transfer.getName() + ".  Transferred " + this.transfer.getDoneBytes() + " bytes in " + this.transfer.getElapsedSeconds() + elapsed + speed.substring(0, speed.indexOf(".") + 2) + " KB/s" + "\n");
                            this.session.busy = false;
                        } catch (Exception e) {
                            failed = 1;
                            this.session.busy = false;
                            this.session.callbacks.setStatusMessage("Error transferring file: " + remotePath.substring(remotePath.lastIndexOf(this.session.getRemoteSeparator()) + 1, remotePath.length()) + "\n");
                            this.session.callbacks.reportError(e);
                        }
                    }
                } catch (Exception e) {
                    this.session.callbacks.reportError(e);
                }
            }

            this.finished = true;
            this.updateProgress();
            if (failed != 0 && !this.session.aborted) {
                this.session.callbacks.showMessage(this.session.callbacks.getMessages().getProperty("DIALOG.ERROR.TITLE"), this.session.callbacks.getMessages().getProperty("DIALOG.ERROR.TRANSFER"));
            }

            this.session.busy = false;
            this.session.refreshList();
        }

        public void getFiles() {
            int failed = 0;
            String remoteDir = this.session.fetchRemoteDir();
            if (remoteDir != null && !this.session.aborted) {
                this.session.callbacks.addItem(this);
            } else {
                failed = 1;
            }

            this.count = this.files.size();
            this.totalBytes = this.session.countBytes(this.files);
            this.startTime = new Date().getTime();

            for (int i = 0; i < this.files.size() && failed == 0; ++i) {
                // index is raised before the cancel check, so it is the 1-based number of the file
                // about to start.
                ++this.index;
                if (this.isCancelled()) {
                    break;
                }

                long fileStart = new Date().getTime();
                String remotePath = this.files.elementAt(i).toString();
                if (remotePath.endsWith("%")) {
                    remotePath = this.session.aliases.getProperty(remotePath);
                    if (!this.session.isExcluded(remotePath)) {
                    }
                }

                String relative = "";
                // An entry ending in the separator is a directory. Nothing is transferred for it;
                // only the local directory is created. Example: local root "C:\dl", remote dir
                // "/pub" and entry "/pub/docs/" give the local path "C:\dl\docs\", whose parent is
                // "C:\dl\docs", the directory itself.
                if (remotePath.endsWith(this.session.getRemoteSeparator())) {
                    relative = remotePath.substring(remoteDir.length(), remotePath.length());
                    if (this.session.getPathSeparator().compareTo("\\") == 0) {
                        relative = relative.replace(this.session.getRemoteSeparator().charAt(0), '\\');
                    }

                    if (!relative.startsWith(this.session.getPathSeparator())) {
                        relative = this.session.getPathSeparator() + relative;
                    }

                    String localRoot = this.session.getLocalAbsolutePath();
                    if (localRoot.endsWith(this.session.getPathSeparator())) {
                        localRoot = localRoot.substring(0, localRoot.length() - 1);
                    }

                    String localPath = localRoot + relative;
                    String parent = localPath.substring(0, localPath.lastIndexOf(this.session.getPathSeparator()));
                    if (this.session.createParentDirs && this.session.isWithinLocalDir(localPath)) {
                        this.session.ensureLocalDir(parent);
                    }
                } else {
                    try {
                        // The local relative path is chosen in this order: the part under the
                        // current remote dir, then the part under that dir's alias target, and
                        // otherwise just the last name with its leading separator.
                        if (remotePath.startsWith(remoteDir)) {
                            relative = remotePath.substring(remoteDir.length(), remotePath.length());
                        } else if (remotePath.startsWith(this.session.aliases.getProperty(remoteDir))) {
                            relative = remotePath.substring(this.session.aliases.getProperty(remoteDir).length(), remotePath.length());
                        } else {
                            relative = remotePath.substring(remotePath.lastIndexOf(this.session.getRemoteSeparator()), remotePath.length());
                        }

                        // A renameMap entry replaces the computed relative name for this remote
                        // path.
                        if (this.session.renameMap.containsKey(remotePath)) {
                            relative = (String) this.session.renameMap.get(remotePath);
                        }

                        if (this.session.getPathSeparator().compareTo("\\") == 0) {
                            relative = relative.replace(this.session.getRemoteSeparator().charAt(0), '\\');
                        }

                        if (!relative.startsWith(this.session.getPathSeparator())) {
                            relative = this.session.getPathSeparator() + relative;
                        }

                        String localRoot = this.session.getLocalAbsolutePath();
                        if (localRoot.endsWith(this.session.getPathSeparator())) {
                            localRoot = localRoot.substring(0, localRoot.length() - 1);
                        }

                        String localPath = localRoot + relative;
                        if (this.fromLocal) {
                            localPath = this.session.localDir.getAbsolutePath();
                        } else if (!this.session.isWithinLocalDir(localPath)) {
                            throw new IOException("Invalid local path: " + localPath);
                        }

                        boolean exists = this.session.localExists(localPath);
                        if (exists && !this.fromLocal && this.session.canResume(1, this.session.transferProfile, this.session.loginUser, localPath, remotePath)) {
                            this.thresh = this.session.getResumeOffset(1, this.session.transferProfile, this.session.loginUser, localPath, remotePath);
                            if (this.thresh == 0L) {
                                this.resume = false;
                            } else {
                                this.resume = this.session.callbacks.startTransfer(this.session.callbacks.getMessages().getProperty("DIALOG.RESUME.TITLE"), localPath.substring(localPath.lastIndexOf(this.session.getPathSeparator()) + 1, localPath.length()) + " is partially transferred.  Would you like to resume this transfer?");
                            }

                            try {
                                this.session.prepareResume(1, this.session.transferProfile, this.session.loginUser, localPath, remotePath);
                            } catch (Exception e) {
                            }
                        }

                        if (this.overwriteAction != 2 && this.overwriteAction != 3 && !this.fromLocal && exists && !this.resume) {
                            this.overwriteAction = this.session.callbacks.indexOfEntry(this.session.callbacks.getMessages().getProperty("DIALOG.OVERWRITE.TITLE"), localPath + " " + this.session.callbacks.getMessages().getProperty("DIALOG.OVERWRITE.MESSAGE"));
                        }

                        if (this.overwriteAction != 1 && this.overwriteAction != 3 || !exists || this.resume) {
                            String parent = localPath.substring(0, localPath.lastIndexOf(this.session.getPathSeparator()));
                            this.session.ensureLocalDir(parent);

                            try {
                                this.session.busy = true;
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

                                // If the task was cancelled and deleteOnCancel is set, the partial
                                // local file is removed. Otherwise an incomplete stream-mode
                                // transfer records its byte count so a later run can offer to
                                // resume.
                                if (this.cancelled && this.session.deleteOnCancel) {
                                    new File(localPath).delete();
                                } else if (done != this.transfer.getTotalSize() && this.transfer.isStreamMode()) {
                                    this.session.recordProgress(1, this.session.transferProfile, this.session.loginUser, localPath, remotePath, done);
                                }

                                if (this.transfer.isFailed()) {
                                    throw new IOException("transfer error");
                                }

                                // completeTransfer is called only after a successful, uncancelled
                                // file and only when retries is 0 or 4. The cast requires client
                                // to be a ControlConnection at runtime.
                                if (this.session.client != null && (this.session.retries == 0 || this.session.retries == 4) && !this.transfer.isFailed() && !this.cancelled) {
                                    ((ControlConnection) this.session.client).completeTransfer();
                                    this.session.callbacks.setStatusMessage(this.session.client.getTimeout());
                                }

                                // priorBytes collects the bytes of finished files. updateProgress
                                // adds the running file's bytes to it.
                                this.priorBytes += this.transfer.getDoneBytes();
                                String elapsed = this.session.formatElapsed(this.transfer.getElapsedSeconds());
                                if (this.cancelled) {
                                    this.session.callbacks.setStatusMessage("Cancelled transfer.  Transferred " + this.transfer.getDoneBytes() + " bytes in " + elapsed);
                                } else {
                                    String speed = "" + this.transfer.getSpeed();
                                    this.session.callbacks.setStatusMessage("Done transfering " + this.transfer.getName() + ".  Transferred " + this.transfer.getDoneBytes() + " bytes in " + elapsed + speed.substring(0, speed.indexOf(".") + 2) + " KB/s" + "\n");
                                }

                                this.session.busy = false;
                                // MacBinary decoding runs only on a Mac vendor JVM, when
                                // getCount() is 3 and the name ends in ".bin". A decode failure is
                                // reported but does not mark the transfer as failed.
                                if (this.session.isMacVendorJvm()) {
                                    int type = this.session.callbacks.getCount();
                                    if (type == 3 && localPath.endsWith(".bin")) {
                                        this.session.callbacks.setStatusMessage("Decoding " + localPath + " from MacBinary format\n");

                                        try {
                                            this.session.decodeMacBinary(localPath);
                                            this.session.callbacks.setStatusMessage("Done.\n");
                                        } catch (Exception e) {
                                            this.session.callbacks.reportError(e);
                                            this.session.callbacks.setStatusMessage("Failed.\n");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                failed = 1;
                                this.session.busy = false;
                                this.session.callbacks.reportError(e);
                            }
                        }

                        // With retries at 4, there is a 500 ms pause after each file.
                        if (this.session.retries == 4) {
                            Thread.sleep(500L);
                        }
                    } catch (Exception e) {
                        this.session.callbacks.reportError(e);
                    }
                }
            }

            // The start directory is left only if run() entered it successfully.
            if (!this.session.startDirectory.equals("")) {
                this.session.leaveDirectory();
                this.session.startDirectory = "";
            }

            if (failed != 0 && !this.session.aborted) {
                this.session.callbacks.showMessage(this.session.callbacks.getMessages().getProperty("DIALOG.ERROR.TITLE"), this.session.callbacks.getMessages().getProperty("DIALOG.ERROR.TRANSFER"));
            }

            this.session.busy = false;
            if (this.session.refreshAfter) {
                this.session.refreshList();
            }

            this.finished = true;
            this.updateProgress();
            // reopenDirectory is reached only when deleteRecursive is set, because of
            // short-circuit evaluation. The loss is reported unless that reopen succeeds.
            if (this.session.aborted && (!this.session.deleteRecursive || !this.session.reopenDirectory(this.session.getCurrentRemoteDir(false)))) {
                this.session.notifyConnectionLost();
            }

        }

        public double getProgressRateZero() {
            return 0.0D;
        }
    }

    /**
     * A single path containing "*" is expanded against the current remote listing. Directories
     * match too, and the matches are bare names. A failing entry sets the error flag and the loop
     * continues.
     */
    static class DeleteTask extends ConnectionTask implements Runnable {
        Vector paths;
        boolean running;
        boolean stopRequested;
        boolean done;
        boolean cancelled;
        private final FtpSession session;

        public boolean isDone() {
            return done;
        }

        public boolean isStopRequested() {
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

        public void cancel(boolean b) {
            cancelled = b;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void notifyChanged() {
            setChanged();
            notifyObservers();
        }

        public void run() {
            // Captured before any deletion, because deleteEntry changes directory. Restored at the
            // end.
            String savedDir = session.savedDirectory;
            int err = 0;
            running = true;
            notifyChanged();
            session.callbacks.addResult(this, session.callbacks.getMessages().getProperty("DIALOG.BUSY.DELETING"));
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
                    session.callbacks.reportError(e);
                }
            }
            for (int i = 0; i < paths.size() && !cancelled; i++) {
                try {
                    session.deleteEntry(this, paths.elementAt(i).toString());
                } catch (Exception e) {
                    err = 1;
                }
            }
            session.busy = false;
            session.cachedFiles.clear();
            session.cachedListings.clear();
            session.cachedPaths.clear();
            session.listingCache.clear();
            session.changeDirectory(savedDir);
            done = true;
            running = false;
            notifyChanged();
            session.callbacks.refreshList();
            session.notifyDirChanged();
            if (err != 0) {
                session.callbacks.showMessage(
                    session.callbacks.getMessages().getProperty("DIALOG.ERROR.TITLE"),
                    session.callbacks.getMessages().getProperty("DIALOG.DELETE.ERROR")
                );
            }
        }
    }

    /**
     * Stops at the first file whose permissions cannot be set, and always refreshes afterwards.
     */
    class ChmodTask implements Runnable {
        Vector files = null;
        String permissions = "";

        public ChmodTask(Vector files, String permissions) {
            this.files = files;
            this.permissions = permissions;
        }

        public void run() {
            callbacks.setErrorMessage(callbacks.getMessages().getProperty("DIALOG.BUSY.CHMOD"));
            for (int i = 0; i < files.size(); i++) {
                String filename = files.elementAt(i).toString();
                if (!setFilePermissions(filename, permissions)) {
                    break;
                }
            }
            callbacks.refreshList();
            uncacheDirectory(fetchRemoteDir());
            notifyDirChanged();
        }
    }

    /**
     * Drops the old client and reconnects according to transfer mode 0, 4, 3 or 1; any other mode
     * makes no connect call. Caching is off and busy is set until login ends.
     */
    class ConnectTask implements Runnable {
        public void run() {
            try {
                client.closeSession();
                client = null;
                busy = true;
                String tmpDir = savedDirectory;
                if (tmpDir.compareTo("") == 0) {
                    tmpDir = getRemoteSeparator();
                }
                cacheEnabled = false;
                if (getPlatformMode() != 2 && getPlatformMode() != 3) {
                }
                try {
                    try {
                        if (getTransferMode() == 0) {
                            connectAuto();
                        } else if (getTransferMode() == 4) {
                            connectPlain();
                        } else if (getTransferMode() == 3) {
                            connectService();
                        } else if (getTransferMode() == 1) {
                            connectAlternate();
                        }
                        client.getTimeout();
                    } catch (NoRouteToHostException | UnknownHostException | ConnectException e) {
                    }

                    try {
                        client.logIn(loginUser, loginInfo);
                        System.out.println(client.getTimeout());
                        client.getTimeout();
                        client.setTransferType(passiveMode);
                    } catch (IOException e) {
                        resetConnection();
                    }
                    client.getTimeout();
                    cacheEnabled = true;
                    client.getTimeout();
                    client.debugPrint(tmpDir);
                    client.getTimeout();
                    busy = false;
                } catch (Exception e) {
                    callbacks.reportError(e);
                    resetConnection();
                }
            } catch (Exception e) {
                callbacks.reportError(e);
                busy = false;
            }
        }
    }

    /**
     * Expands the requested paths into a flat file list, then starts a TransferTask without
     * waiting for it. If the session is busy or disconnected by then, nothing is downloaded.
     */
    static class DownloadCollectTask extends ConnectionTask implements Runnable {
        Vector paths;
        boolean cancelled;
        boolean running;
        boolean stopRequested;
        boolean done;
        private final FtpSession session;

        public boolean isDone() {
            return done;
        }

        public boolean isStopRequested() {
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

        public void cancel(boolean cancel) {
            this.cancelled = cancel;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void notifyChanged() {
            this.setChanged();
            this.notifyObservers();
        }

        public void run() {
            try {
                this.session.callbacks.addResult(this, this.session.callbacks.getMessages().getProperty("DIALOG.BUSY.GET"));
                Vector files = new Vector();

                for (int i = 0; i < this.paths.size() && !this.cancelled; ++i) {
                    String path = (String) this.paths.elementAt(i);
                    String remoteDir = this.session.getCurrentRemoteDir(false);
                    if (!remoteDir.endsWith(this.session.getRemoteSeparator())) {
                        remoteDir = remoteDir + this.session.getRemoteSeparator();
                    }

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
                                    // Wildcards match files only and are prefixed with the current
                                    // remote dir, which ends in the separator.
                                    if (!remName.endsWith(this.session.getRemoteSeparator()) && FtpClient.wildcardMatch(remName, pattern)) {
                                        files.addElement(remoteDir + remName);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            this.session.callbacks.reportError(e);
                        }
                    } else {
                        // A path with a cached listing is a directory. The separator is added
                        // because collectFiles recurses only on a trailing separator.
                        if (!path.endsWith(this.session.getRemoteSeparator()) && this.session.hasCachedListing(path)) {
                            path = path + this.session.getRemoteSeparator();
                        }

                        files = FtpClient.appendAll(files, this.session.listAll(path, this));
                    }
                }

                if (this.session.skipUpToDate && !this.cancelled) {
                    files = this.session.removeUpToDate(files);
                }

                this.session.callbacks.refreshList();
                if (files.size() == 0) {
                    this.session.callbacks.setStatusMessage("No files to be downloaded.\n");
                }

                if (this.session.isConnected() && !this.session.busy && !this.cancelled) {
                    new Thread(new TransferTask(this.session, files)).start();
                }

                if (this.cancelled) {
                    this.session.callbacks.setStatusMessage("Download Cancelled.");
                }

            } catch (Exception e) {
                this.session.callbacks.reportError(e);
            }
        }
    }

    /**
     * Direction 1 drops up-to-date remote files and excluded local ones. Direction 0 drops
     * up-to-date local files and remote files that already exist locally. The download is joined
     * before the upload starts; the upload is not joined.
     */
    static class SyncTask extends ConnectionTask implements Runnable {
        int direction;
        boolean cancelled;
        boolean running;
        boolean stopRequested;
        boolean done;
        private final FtpSession session;

        public boolean isDone() {
            return done;
        }

        public boolean isStopRequested() {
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

        public void cancel(boolean cancel) {
            this.cancelled = cancel;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void notifyChanged() {
            setChanged();
            notifyObservers();
        }

        public void run() {
            try {
                session.callbacks.addResult(this, session.callbacks.getMessages().getProperty("DIALOG.BUSY.SYNC"));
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
                        remNames = FtpClient.appendAll(remNames, session.listAll(dirName + val, this));
                    }
                }
                Vector locRoots = session.listLocalNames();
                Vector locNames = new Vector();
                String localDirName = session.getLocalAbsolutePath();
                if (!localDirName.endsWith(session.getPathSeparator())) {
                    localDirName = localDirName + session.getPathSeparator();
                }
                for (int j = 0; j < locRoots.size() && !cancelled; j++) {
                    String val = (String) locRoots.elementAt(j);
                    if (!val.startsWith("?")) {
                        if (val.indexOf("|") != -1) {
                            val = val.substring(val.lastIndexOf("|") + 1, val.length());
                        }
                        locNames = FtpClient.appendAll(locNames, session.removeRemoteOnly(localDirName + val));
                    }
                }
                if (session.skipUpToDate && direction == 1 && !cancelled) {
                    remNames = session.removeUpToDate(remNames);
                    String remRoot = session.fetchRemoteDir();
                    for (int k = 0; k < locNames.size() && !cancelled; k++) {
                        String val = locNames.elementAt(k).toString();
                        // Example: local root "C:\dl" (length 5) turns "C:\dl\a\b.txt" into
                        // "\a\b.txt", then "/a/b.txt", then the remote root plus "/a/b.txt".
                        val = val.substring(session.getLocalAbsolutePath().length(), val.length());
                        if (session.getPathSeparator().compareTo("\\") == 0) {
                            val = val.replace(session.getPathSeparator().charAt(0), '/');
                        }
                        if (!val.startsWith(session.getRemoteSeparator())) {
                            val = session.getRemoteSeparator() + val;
                        }
                        val = remRoot + val;
                        if (session.isExcluded(val)) {
                            locNames.removeElementAt(k);
                            k--;
                        }
                    }
                }
                if (session.skipUpToDate && direction == 0 && !cancelled) {
                    locNames = session.removeUpToDateLocal(locNames);
                    int rootLen = session.fetchRemoteDir().length();
                    for (int l = 0; l < remNames.size() && !cancelled; l++) {
                        String val = remNames.elementAt(l).toString();
                        val = val.substring(rootLen, val.length());
                        if (session.getPathSeparator().compareTo("\\") == 0) {
                            val = val.replace(session.getRemoteSeparator().charAt(0), '\\');
                        }
                        if (!val.startsWith(session.getPathSeparator())) {
                            val = session.getPathSeparator() + val;
                        }
                        String localRoot = session.getLocalAbsolutePath();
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
                session.callbacks.refreshList();
                if (remNames.size() == 0) {
                    System.out.println("No files to be restored");
                } else if (session.isConnected() && !session.busy && !cancelled) {
                    TransferTask job = new TransferTask(session, remNames);
                    job.setOverwritePolicy(direction);
                    Thread dt = new Thread(job);
                    dt.start();
                    dt.join();
                }
                if (locNames.size() == 0) {
                    System.out.println("No files to be transferred");
                } else if (!cancelled) {
                    FtpClient.UploadTask ut = new FtpClient.UploadTask(session, locNames);
                    ut.setTransferType(direction);
                    new Thread(ut).start();
                }
                if (cancelled) {
                    session.callbacks.setStatusMessage("Synchronization Cancelled.");
                }
            } catch (Exception e) {
                session.callbacks.reportError(e);
            }
        }
    }
}
