/*
 * Uploads a list of local files and directories to a remote server through the connection held by
 * an FtpBrowser2, inside the nested TransferTask. transferFiles first rejects the batch if any
 * file name is too long, then walks the list. Each directory entry is mapped to a remote path and
 * created or confirmed. Each file entry gets a derived remote path, a resume or overwrite
 * decision, and an upload stream that runs on its own thread while the task waits for it. Failures
 * feed a retry flag and counter that step the loop index back, sometimes after reconnecting. After
 * the loop, HTTP-mode connections are finalized, the result is taken from the listener, and the
 * browser caches are cleared when it reports failure. The task reads and writes browser state
 * directly, mainly busy, directoryPaths, attributeCache, the resume entries and the connection
 * itself.
 */
package unlimited.ftp;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.security.PrivilegeManager;
import unlimited.common.util.SizeFormatter;
import unlimited.common.util.TransferItem;
import unlimited.io.FileLister;
import unlimited.transfer.FileTransfer;

public class FtpBrowser2 {
    boolean connected2 = false;
    public static final int SORT_BY_SIZE = 2;
    public static final int SORT_BY_TYPE = 4;
    public static final int SORT_BY_OWNER = 5;
    public static final int FORMAT_NONE = 0;
    public static final int CACHE_NONE = 0;
    public static final int MODE_DOWNLOAD = 0;
    public static final int LEVEL_MAX = 3;
    public static final int CHANNEL_CONTROL = 4;
    /**
     * Passed as the first argument of every resume-entry call (has, get, save, remove) made by the
     * transfer loop.
     */
    public static final int CHANNEL_DATA = 0;
    public static final int CODE_FAIL = 3;
    /**
     * transferFiles declares a local counter with the same name, so its retry counting leaves this
     * field untouched.
     */
    int retryCount2 = 0;
    boolean listingValid = true;

    String homePath = "";
    /**
     * transferFiles sets it to true just before each upload stream is opened and back to false
     * when the file completes, fails or is abandoned, and again at the very end of the run.
     */
    boolean busy = false; //indicates whether FTP browser is in action or not
    Hashtable cache = new Hashtable();
    /**
     * Holds remote file attributes; the transfer loop drops a path's entry when the SIZE check
     * disagrees, so the next existence check reads the server again, and clears it after an
     * unsuccessful run.
     */
    Hashtable attributeCache = new Hashtable();
    /**
     * Only touched by the transfer code when a run ends unsuccessfully, where it is emptied
     * together with the other caches.
     */
    Hashtable createdDirectories = new Hashtable();
    /**
     * Each entry maps a path to itself, so the contains() checks in the transfer loop, which
     * search values, act like key lookups on the path.
     */
    Hashtable directoryPaths = new Hashtable(); //remote directories known to exist
    /**
     * Only the last component of each local path is compared, and only a longer name fails: with
     * 10000, a 10000-character name passes while a 10001-character one stops the whole batch
     * before anything is sent.
     */
    private int bufferSize = 10000; //maximum length of an uploaded file name
    boolean keepAlive = false;

    Vector allowedTypes = new Vector();
    Vector fileList = new Vector();

    boolean cancelled2 = false;

    /**
     * Every prompt, status line, error dialog and the final success decision of a transfer go
     * through this listener; transient keeps it out of default Java serialization.
     */
    transient FtpListener listener = null;

    /**
     * Cleared by the transfer loop before it tries to reconnect and set again only when
     * connectAndLogin returns 0.
     */
    boolean connected = false;          //indicates whether browser is connected or not

    String host = "";
    /**
     * Cast to FtpClient when connectionState is 0 or 4 and to HttpFtpClient when it is 1, so those
     * states must match the actual client class.
     */
    FtpConnection connection;           //FTP connection
    /**
     * Forms part of the resume-entry key together with the host, the local file name and the
     * remote path.
     */
    String localName;
    String currentPath;
    String cachedValue = "";
    String lastPath = "";
    String serverMessage = "";
    String pathSeparator = "/";
    String homeDirectory = "";
    String appDataFolderName = ".unlimitedftp";
    /**
     * When true, directory entries are not created remotely and each file goes to the remote base
     * directory under its last name component only.
     */
    boolean hasChanges = false;
    /**
     * Maps a local file name to a remote relative path that replaces the one derived from the
     * local folder layout.
     */
    Hashtable homeCache = new Hashtable();


    /**
     * -1 means every list entry is processed; otherwise it caps the entries handled, e.g. 3 with
     * five files stops after the third entry unless a retry is pending.
     */
    int fileLimit = -1;
    boolean connecting = false;
    public static final int CONNECTION_HTTP = 1;
    /**
     * Compared in the transfer code as follows: 0 and 4 read FTP control replies, 1 uses the HTTP
     * client and its finalization step, and 3 skips the SIZE check and forces a 10 KB stream
     * buffer.
     */
    int connectionState = 0;
    private boolean binaryMode = false;
    public static final int DEFAULT_LIMIT = 500;
    int currentIndex = -1;
    boolean dataChannelMode = false;
    boolean includeHidden = false;
    /**
     * When true and the run ends with an error, files already uploaded are deleted again.
     */
    boolean binaryMode2 = false;
    /**
     * Buffer and read-buffer size given to each upload stream except on classic Mac OS, where 256
     * bytes is used.
     */
    private int bufferSize2 = 512;
    /**
     * A non-empty value makes the end of a transfer run call changeToParent and then reset it to
     * empty.
     */
    String encodingName = "";
    public static final String FIELD_SEPARATOR2 = "|";
    public static final String FIELD_SEPARATOR = "<";
    private boolean cancelled = false;
    boolean humanSizes;
    /**
     * When true, each file is uploaded under a temporary name and renamed afterwards, e.g. a
     * 1200-byte "a.txt" is sent as "a.txt.1200.tmp".
     */
    private boolean busy2 = false;
    /**
     * Together with binaryFlag it selects the saveLocal step instead of move when an HTTP-mode run
     * finishes.
     */
    private boolean cacheEnabled = true;
    private boolean binaryFlag;
    /**
     * Command template sent after each non-directory entry, with every "*" replaced by that
     * entry's remote path; null or empty sends nothing.
     */
    private String lastLabel;
    /**
     * Retry budget for one file; the counter returns to zero once a file completes without a size
     * mismatch.
     */
    private int maxRetries = 5;
    /**
     * Also used as the pause between reconnect attempts.
     */
    private long retryDelayMillis = 5000; //delay in milliseconds before a retry is tried

    /**
     * When true, the remote modification time of each entry is set to the local file's date after
     * it is handled.
     */
    private boolean keepOpen;
    /**
     * Thread count handed to each upload stream, doubled on classic Mac OS.
     */
    private int maxConnections = 2;

    /**
     * Enables the SIZE comparison of local and remote lengths after each successful upload.
     */
    private boolean dialogShown = false;
    /**
     * Decides whether an unsuccessful run fires an update event after the caches are cleared.
     */
    boolean clearCachesOnFinish = true;

    /**
     * Runs one upload batch for its browser; it registers itself as an Observer on each upload
     * stream so the stream's progress updates reach it.
     */
    static class TransferTask extends TransferItem implements Runnable, Observer {
        /**
         * Overwrite choice returned by the listener: 2 and 3 are kept for the rest of the batch
         * without asking again, while 1 and 3 leave an existing remote file alone.
         */
        int dataMode;
        /**
         * Local paths to send; each element's toString() is used as the path.
         */
        Vector files;
        /**
         * Collects the remote path of every file whose upload passed the optional size check.
         */
        Vector names;
        FileTransfer currentFile;
        /**
         * When true, remote paths keep only the local file's last name component and the
         * stored-resume prompt is not offered.
         */
        boolean started;
        /**
         * Used as the "continue from offset" flag: set by the resume decision, consumed and reset
         * when the stream is opened at lastUpdate.
         */
        boolean finished;
        boolean cancelled;
        /**
         * Byte offset at which the next upload resumes; 0 means upload from the start.
         */
        long lastUpdate;
        /**
         * Set when the task was aborted during a transfer or before reaching the file limit; at
         * the end it selects confirmContinue as the source of the result.
         */
        boolean hasError;
        boolean succeeded;
        int fileCount;
        int fileIndex;
        long totalBytes;
        /**
         * Running total of bytes moved by finished streams, including partial ones.
         */
        long bytesBefore;
        /**
         * Moved forward by each file's setup time so that rate figures count only time spent
         * streaming.
         */
        long startTime;
        /**
         * Sum of every offset a file resumed from, i.e. bytes that were not sent again.
         */
        long resumedBytes;
        private final FtpBrowser2 browser;

        /**
         * Uploads every entry of files and records the outcome in succeeded; it blocks the calling
         * thread until the whole batch and its finalization are done.
         */
        public void transferFiles() {
            // Browser types other than 2 and 3 request the Netscape capability privileges for
            // property reading, file access, connecting, accepting and exec before any file or
            // socket work.
            if (browser.getBrowserType() != 2 && browser.getBrowserType() != 3) {
                PrivilegeManager.enablePrivilege("UniversalPropertyRead");
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
                PrivilegeManager.enablePrivilege("UniversalConnect");
                PrivilegeManager.enablePrivilege("UniversalAccept");
                PrivilegeManager.enablePrivilege("UniversalExecAccess");
            }
            boolean failed = false;
            boolean retry2 = false;
            int retryCount2 = 0;
            // Checks every name before anything is shown or sent, so one over-long name cancels
            // the whole batch with nothing uploaded.
            for (int currentFileIndex = 0; currentFileIndex < files.size(); currentFileIndex++) {
                String fileName = files.elementAt(currentFileIndex).toString();
                String str2 = new File(fileName).getName();
                if (str2.length() > browser.bufferSize) {
                    browser.listener.showMessage("Error", "The name of file \"" + str2 + "\" exceeds the maximum file name length of " + browser.bufferSize + " characters.\nPlease rename this file to have less than or " + "equal to " + browser.bufferSize + " characters (including the file extension).\n" + "Please FTP this file again, as well as any other files that may have been " + "sent with this file.");
                    return;
                }
            }
            // remoteSrc is the remote base directory; pathSep captures the local current path so
            // the reconnect step can restore both after logging in again.
            String remoteSrc = browser.getValueNow();
            String pathSep = browser.getCurrentPath();
            // A null remote base or a connection still being set up marks the run failed, so the
            // loop body never runs but the finalization below still executes.
            if (remoteSrc != null && !browser.connecting) {
                browser.listener.showProgress(this);
            } else {
                failed = true;
            }
            fileCount = files.size();
            totalBytes = totalSize(files);
            startTime = new Date().getTime();
            int limit = browser.fileLimit;
            if (limit == -1) {
                limit = files.size();
            }
            int currentFileIndex = 0;
            // Precedence makes this (index < size && index < limit && !failed) || retry2, so a
            // pending retry re-enters the loop even past the limit or after failed was set.
            while (currentFileIndex < files.size() && currentFileIndex < limit && !failed || retry2) {
                if (!isAborted()) {
                    // The index was already advanced at the end of the failed pass, so stepping
                    // both counters back makes this pass repeat the same file, e.g. a retry of
                    // entry 2 arrives with index 3 and goes back to 2.
                    if (retry2) {
                        currentFileIndex--;
                        fileIndex--;
                    }

                    // Start of this entry's setup; the setup duration is added to startTime once
                    // the stream starts.
                    long time = new Date().getTime();
                    fileIndex++;
                    String fileName = files.elementAt(currentFileIndex).toString();
                    String tmpPath;
                    // Directory entries are only mirrored when hasChanges is false; otherwise they
                    // fall through to the file branch.
                    if (new File(fileName).isDirectory() && !browser.hasChanges) {
                        String relPath = fileName.substring(browser.getCurrentPath().length(), fileName.length()).replace(browser.getPathSuffix().charAt(0), browser.getPathSeparator().charAt(0));
                        // Rebuilding from tokens drops empty components and trims each one, e.g.
                        // "//docs /img" becomes "/docs/img".
                        StringTokenizer tok = new StringTokenizer(relPath, browser.getPathSeparator());
                        String dirStr = "";
                        while (tok.hasMoreTokens()) {
                            dirStr = dirStr + browser.getPathSeparator() + tok.nextToken().trim();
                        }
                        relPath = dirStr;
                        // isShowProgress applies removeAccents to the whole directory path, and
                        // isDirty replaces spaces with underscores.
                        if (browser.isShowProgress()) {
                            relPath = browser.removeAccents(relPath);
                        }
                        if (browser.isDirty()) {
                            relPath = browser.spacesToUnderscores(relPath);
                        }
                        if (!relPath.startsWith(browser.getPathSeparator())) {
                            relPath = browser.getPathSeparator() + relPath;
                        }
                        // Joins the remote base and the relative path; an empty result falls back
                        // to the remote separator alone.
                        tmpPath = remoteSrc + relPath;
                        if (tmpPath.length() == 0) {
                            tmpPath = browser.getPathSeparator();
                        }
                        // A directory counts as present if ensureDirectory succeeds or, failing
                        // that, browseDirectory can open it; otherwise the run fails and leaves
                        // the loop without the per-entry steps below.
                        if (!browser.ensureDirectory(tmpPath)) {
                            if (browser.browseDirectory(tmpPath)) {
                                browser.directoryPaths.put(tmpPath, tmpPath);
                            }
                        } else {
                            browser.directoryPaths.put(tmpPath, tmpPath);
                        }
                        if (!browser.directoryPaths.contains(tmpPath)) {
                            failed = true;
                            break;
                        }
                    } else {
                        // Every non-directory entry, and directory entries when hasChanges is
                        // true, goes through this upload path.
                        boolean macBinaryEncoded = false;
                        tmpPath = "";
                        // On an Apple JVM with listener status 3 the file is first encoded to
                        // MacBinary and fileName then refers to that encoded copy; an encoding
                        // error is reported and the original file is sent instead.
                        if (browser.isAppleJvm()) {
                            if (browser.listener.getStatus() == 3) {
                                try {
                                    browser.listener.showStatus2("Encoding " + fileName + " in Macbinary format\n");
                                    fileName = browser.identity(fileName);
                                    macBinaryEncoded = true;
                                    browser.listener.showStatus2("Done.\n");
                                } catch (Exception e2) {
                                    browser.listener.display(e2);
                                    browser.listener.showStatus2("Failed.\n");
                                }
                            }
                        }
                        try {
                            if (!started && !browser.hasChanges) {
                                int beginIndex = browser.getCurrentPath().length();
                                if (browser.getCurrentPath().equals("\\")) {
                                    beginIndex = 0;
                                }
                                tmpPath = fileName.substring(beginIndex, fileName.length());
                                tmpPath = tmpPath.replace(browser.getPathSuffix().charAt(0), browser.getPathSeparator().charAt(0));
                            } else if (started || browser.hasChanges) {
                                try {
                                    tmpPath = fileName.substring(fileName.lastIndexOf(browser.getPathSuffix()) + 1, fileName.length());
                                } catch (Exception e) {
                                }
                            }
                            // An explicit mapping for this local file replaces the derived
                            // relative path.
                            if (browser.homeCache.containsKey(fileName)) {
                                tmpPath = (String) browser.homeCache.get(fileName);
                            }
                            // Same normalization as for directories: empty components dropped,
                            // each component trimmed, remote separator between them.
                            StringTokenizer tokenizer = new StringTokenizer(tmpPath, browser.getPathSeparator());
                            String dir = "";
                            while (tokenizer.hasMoreTokens()) {
                                dir = dir + browser.getPathSeparator() + tokenizer.nextToken().trim();
                            }
                            tmpPath = dir;
                            // Here removeAccents touches only the file name, e.g. "/docs/é.txt"
                            // keeps "/docs/" and converts "é.txt".
                            if (browser.isShowProgress()) {
                                String name = tmpPath.substring(tmpPath.lastIndexOf(browser.getPathSeparator()) + 1, tmpPath.length());

                                tmpPath = tmpPath.substring(0, tmpPath.lastIndexOf(browser.getPathSeparator()) + 1) + browser.removeAccents(name);
                            }
                            if (browser.isDirty()) {
                                tmpPath = browser.spacesToUnderscores(tmpPath);
                            }
                            if (!tmpPath.startsWith(browser.getPathSeparator())) {
                                tmpPath = browser.getPathSeparator() + tmpPath;
                            }
                            tmpPath = remoteSrc + tmpPath;
                            // Decides the starting offset: on a retry over HTTP state 1 the file
                            // restarts from zero, on other retries it resumes at the cached remote
                            // size, and on a first attempt a stored resume entry may be offered.
                            boolean exists = browser.checkCached(tmpPath);
                            if (exists && retry2 && browser.connectionState == 1) {
                                lastUpdate = 0L;
                                finished = false;
                            } else if (exists && retry2) {
                                finished = true;
                                lastUpdate = browser.getCachedFileSize(tmpPath);
                            } else if (exists && !started && browser.hasResumeEntry(CHANNEL_DATA, browser.host, browser.localName, fileName, tmpPath)) { //try to resume
                                lastUpdate = browser.getResumeOffset(CHANNEL_DATA, browser.host, browser.localName, fileName, tmpPath);
                                if (lastUpdate == 0L) {
                                    finished = false;
                                } else {
                                    long remoteSize = browser.getCachedFileSize(tmpPath);
                                    if (lastUpdate != remoteSize) {
                                        lastUpdate = remoteSize;
                                    }
                                    int resumeChoice = browser.listener.showConfirmResume(browser.listener.getProperties().getProperty("DIALOG.RESUME.TITLE"), fileName.substring(fileName.lastIndexOf(browser.getPathSuffix()) + 1, fileName.length()) + " " + browser.listener.getProperties().getProperty("DIALOG.RESUME.MESSAGE"));
                                    // Answers other than 0 and 2 decline the resume: the stored
                                    // entry is removed and the file is sent from the start.
                                    if (!retry2 && resumeChoice != 2 && resumeChoice != 0) {
                                        finished = false;
                                        try {
                                            browser.removeResumeEntry(CHANNEL_DATA, browser.host, browser.localName, fileName, tmpPath);
                                        } catch (Exception e) {
                                        }
                                    } else {
                                        finished = true;
                                    }
                                }
                            }
                            // The overwrite prompt is skipped when a batch-wide choice (2 or 3) is
                            // already made, the remote file is absent, or the upload resumes or
                            // retries.
                            if (dataMode != 2 && dataMode != 3 && exists && !finished && !retry2) {
                                dataMode = browser.listener.choose(browser.listener.getProperties().getProperty("DIALOG.OVERWRITE.TITLE"), tmpPath + " " + browser.listener.getProperties().getProperty("DIALOG.OVERWRITE.MESSAGE"));
                            }
                            // Uploads unless the choice is 1 or 3 for an existing remote file; a
                            // resumed file is always continued regardless of the choice.
                            if (dataMode != 1 && dataMode != 3 || !exists || finished) {
                                String tmpFileName = "";
                                try {
                                    // Parent remote directory of the target; "/a.txt" gives "" and
                                    // is then mapped to the remote separator.
                                    tmpFileName = tmpPath.substring(0, tmpPath.lastIndexOf(browser.getPathSeparator()));
                                } catch (Exception e) {
                                }
                                if (tmpFileName.length() == 0) {
                                    tmpFileName = browser.getPathSeparator();
                                }
                                // The parent must be known or browsable; if not, the run fails and
                                // leaves the loop before anything is sent.
                                if (!browser.directoryPaths.contains(tmpFileName) && browser.browseDirectory(tmpFileName)) {
                                    browser.directoryPaths.put(tmpFileName, tmpFileName);
                                }
                                if (!browser.directoryPaths.contains(tmpFileName)) {
                                    failed = true;
                                    break;
                                }
                                try {
                                    browser.busy = true;
                                    // Three ways to open the stream: continue at lastUpdate, write
                                    // to the size-suffixed temporary name, or write directly to
                                    // the target.
                                    if (finished) {
                                        System.out.println("resuming from offset: " + lastUpdate);
                                        resumedBytes += lastUpdate;
                                        currentFile = browser.openFileFromOffset(fileName, tmpPath, lastUpdate);
                                        finished = false;
                                    } else if (browser.busy2) {
                                        currentFile = browser.openUploadStream(fileName, tmpPath + "." + new File(fileName).length() + ".tmp");
                                    } else {
                                        currentFile = browser.openUploadStream(fileName, tmpPath);
                                    }
                                    // A missing stream raises a SocketException, which is an
                                    // IOException and therefore takes the retry and reconnect path
                                    // below.
                                    if (currentFile == null) {
                                        throw new SocketException("Error occured during PUT");
                                    }
                                    // Classic Mac OS gets 256-byte buffers, a 40960 throttle value
                                    // and twice the connection count; other systems get
                                    // bufferSize2, 20480 and the plain count.
                                    if (browser.isClassicMacOs()) {
                                        currentFile.setBufferSize(256);
                                        currentFile.setReadBufferSize(256);
                                        currentFile.setThrottle(40 * 1024);
                                        currentFile.setThreads(browser.maxConnections * 2);
                                    } else {
                                        currentFile.setBufferSize(browser.bufferSize2);
                                        currentFile.setReadBufferSize(browser.bufferSize2);
                                        currentFile.setThrottle(20480);
                                        currentFile.setThreads(browser.maxConnections);
                                    }
                                    // State 3 overrides the buffer size chosen above with 10240
                                    // bytes.
                                    if (browser.connectionState == 3) {
                                        currentFile.setBufferSize(1024 * 10);
                                    }
                                    // The task is registered as observer and notified before the
                                    // thread starts, so the first progress updates from the stream
                                    // reach it; join then blocks until the upload ends.
                                    Thread currentThread = new Thread(currentFile);
                                    currentFile.addObserver(this);
                                    notifyProgress();
                                    currentThread.start();
                                    startTime += new Date().getTime() - time;
                                    currentThread.join();
                                    // After an FTP data transfer the server sends a completion
                                    // reply on the control channel, which is read here and shown
                                    // before any further command.
                                    if (browser.connection != null && (browser.connectionState == 0 || browser.connectionState == 4) && !currentFile.isFailed()) {
                                        ((FtpClient) browser.connection).getPendingReply();
                                        browser.listener.showStatus2(browser.connection.takeResponse());
                                    }
                                    // A retryable failure below the budget stores the bytes
                                    // already sent when the stream stopped part-way on a timeout
                                    // or lost connection, then rethrows as SocketException to
                                    // reach the retry path.
                                    boolean retry = currentFile.isRetryable() && retryCount2 < browser.maxRetries;
                                    if (currentFile.isFailed() && retry) {
                                        if (currentFile.getBytesTransferred() != currentFile.getTotalBytes() && (currentFile.isTimeout() || currentFile.isConnectionLost())) {
                                            try {
                                                browser.removeResumeEntry(CHANNEL_DATA, browser.host, browser.localName, fileName, tmpPath);
                                            } catch (Exception e) {
                                            }
                                            browser.saveResumeEntry(CHANNEL_DATA, browser.host, browser.localName, fileName, tmpPath, currentFile.getBytesTransferred());
                                        }
                                        throw new SocketException(currentFile.getErrorMessage());
                                    }
                                    // Any other failure raises FtpException, which aborts the
                                    // whole run.
                                    if (currentFile.isFailed()) {
                                        throw new FtpException("transfer error");
                                    }
                                    // A completed upload no longer needs its resume entry.
                                    try {
                                        browser.removeResumeEntry(CHANNEL_DATA, browser.host, browser.localName, fileName, tmpPath);
                                    } catch (Exception e) {
                                    }
                                    long bytesTransferred = currentFile.getBytesTransferred();
                                    // An abort during the stream marks the run as having an error
                                    // even though the stream itself did not fail.
                                    if (isAborted()) {
                                        hasError = true;
                                    }
                                    boolean sizeRetry = false;
                                    // The SIZE reply may span lines; the last line is parsed after
                                    // its three-digit code and space, e.g. "213 1048576" gives
                                    // 1048576.
                                    if (browser.dialogShown && browser.connectionState != 3 && !hasError && !currentFile.isFailed()) {
                                        browser.listener.showStatus2("Verifying files size...\n");
                                        long sizeLocal = new File(fileName).length();
                                        browser.connection.quote("SIZE " + tmpPath);
                                        String localSrc = browser.connection.takeResponse();
                                        StringTokenizer sizeTokenizer = new StringTokenizer(localSrc, "\n");
                                        String s = "";
                                        while (sizeTokenizer.hasMoreTokens()) {
                                            s = sizeTokenizer.nextToken();
                                        }
                                        long sizeRemote = Long.parseLong(s.substring(4).trim());
                                        if (sizeLocal != sizeRemote) {
                                            sizeRetry = true;
                                            // The file is sent again from the start, up to
                                            // maxRetries times; then the upload fails.
                                            retry2 = retryCount2 < browser.maxRetries;
                                            if (!retry2) failed = true;
                                            browser.attributeCache.remove(tmpPath);
                                            browser.listener.showStatus2("File size incorrect (local " + sizeLocal + " remote " + sizeRemote + "), retrying transfer.\n");
                                            retryCount2++;
                                            try {
                                                Thread.sleep(browser.retryDelayMillis);
                                            } catch (Exception e) {
                                            }
                                        } else {
                                            browser.listener.showStatus2("File size ok.\n");
                                        }
                                    }
                                    // Files that failed the size check are not recorded, since
                                    // they are about to be sent again.
                                    if (!sizeRetry) names.addElement(tmpPath);
                                    // Moves the size-suffixed temporary upload to its final name
                                    // once the data is complete.
                                    if (browser.busy2) {
                                        browser.connection.rename(tmpPath + "." + new File(fileName).length() + ".tmp", tmpPath);
                                        browser.listener.showStatus2(browser.connection.getLastCommand() + "\n");
                                        browser.listener.showStatus2(browser.connection.takeResponse());
                                    }
                                    // When started and no error occurred, names is replaced by
                                    // FileLister's listing of the local file.
                                    if (started && !hasError) {
                                        names = FileLister.listFiles(new File(fileName));
                                    }
                                    // Skipped only for HTTP state 1 without resume support; with
                                    // an error and binaryMode2 the files from getFileList are
                                    // deleted remotely one by one, otherwise a partial upload
                                    // ended by timeout or lost connection keeps a resume entry.
                                    if (browser.connectionState != 1 || ((HttpFtpClient) browser.connection).isResumeSupported()) {
                                        if (hasError && browser.binaryMode2) {
                                            browser.listener.showStatus2("Deleteing all transferred files...\n");
                                            Vector tmpNames = getFileList();
                                            for (int i = 0; i < tmpNames.size(); i++) {
                                                try {
                                                    browser.connection.deleteFile(tmpNames.elementAt(i).toString());
                                                    browser.listener.showStatus2(browser.connection.getLastCommand() + "\n");
                                                    browser.listener.showStatus2(browser.connection.takeResponse());
                                                } catch (Exception e) {
                                                }
                                            }
                                            browser.listener.showStatus2("Done.");
                                        } else if (bytesTransferred != currentFile.getTotalBytes() && (currentFile.isTimeout() || currentFile.isConnectionLost())) {
                                            browser.saveResumeEntry(CHANNEL_DATA, browser.host, browser.localName, fileName, tmpPath, bytesTransferred);
                                        }
                                    }
                                    // Statistics count the bytes the stream actually moved,
                                    // partial or not.
                                    bytesBefore += currentFile.getBytesTransferred();
                                    double totalSeconds = currentFile.getElapsedSeconds();
                                    String elapsed = browser.formatElapsed(totalSeconds);
                                    if (hasError) {
                                        browser.listener.showStatus2("Cancelled transfer.  Transferred " + currentFile.getBytesTransferred() + " bytes in " + elapsed + "\n");
                                    } else {
                                        // The rate string is cut one digit after the decimal
                                        // point, e.g. "12.3456" becomes "12.3".
                                        String transferRateStr = "" + currentFile.getRate();
                                        browser.listener.showStatus2("Done transfering " + currentFile.getFileName() + ".  Transferred " + currentFile.getBytesTransferred() + " bytes in " + elapsed + " " + transferRateStr.substring(0, transferRateStr.indexOf(".") + 2) + " KB/s" + "\n");
                                    }
                                    // Retry state is reset once a file is done, so each file
                                    // starts with the full retry budget, unless the size check
                                    // asked for the file to be sent again.
                                    retry2 = sizeRetry && retry2;
                                    retryCount2 = sizeRetry ? retryCount2 : 0;
                                    browser.busy = false;
                                    // The MacBinary copy is a temporary file, so it is removed on
                                    // Apple JVMs before Mac OS X 10.2 once uploaded.
                                    if (browser.isAppleJvm() && !browser.isMacOsX102OrLater() && macBinaryEncoded) {
                                        new File(fileName).delete();
                                        browser.listener.showStatus2("Temporary MacBinary Archive deleted\n");
                                    }
                                    retryCount2 = sizeRetry ? retryCount2 : 0;
                                } catch (FtpException e) {
                                    System.out.println("FtpProtocolException");
                                    e.printStackTrace();
                                    failed = true;
                                    browser.busy = false;
                                    setAborted(true);
                                    browser.listener.showStatus2("Error transferring file: " + tmpPath.substring(tmpPath.lastIndexOf(browser.getPathSeparator()) + 1, tmpPath.length()) + "\n");
                                    browser.listener.display(e);
                                    // Outside FTP states 0 and 4 the stream's error message is
                                    // shown, the dialog using it from its eighth character on.
                                    if (browser.connectionState != 0 && browser.connectionState != 4) {
                                        String reply = currentFile.getErrorMessage();
                                        browser.listener.showStatus2(reply + "\n");
                                        browser.listener.showMessage(browser.listener.getProperties().getProperty("DIALOG.ERROR.TITLE"), reply.substring(7, reply.length()).trim());
                                    } else {
                                        // For FTP, the pending control reply is drained and its
                                        // last line shown; a reply starting with "5" is a
                                        // permanent FTP failure, so its text after the code goes
                                        // into an error dialog.
                                        try {
                                            ((FtpClient) browser.connection).getPendingReply();
                                        } catch (Exception e2) {
                                        }
                                        String lastRep = browser.connection.takeResponse();
                                        StringTokenizer replyTokenizer = new StringTokenizer(lastRep, "\n");
                                        while (replyTokenizer.hasMoreTokens()) {
                                            lastRep = replyTokenizer.nextToken();
                                        }
                                        browser.listener.showStatus2(lastRep + "\n");
                                        if (lastRep.startsWith("5")) {
                                            browser.listener.showMessage(browser.listener.getProperties().getProperty("DIALOG.ERROR.TITLE"), lastRep.substring(4, lastRep.length()).trim());
                                        }
                                    }
                                    browser.busy = false;
                                } catch (IOException e) {
                                    if (retryCount2 > browser.maxRetries) {
                                        retry2 = false;
                                        failed = true;
                                        browser.busy = false;
                                        setAborted(true);
                                        notifyProgress();
                                        browser.listener.showStatus2("Error transferring file: " + tmpPath.substring(tmpPath.lastIndexOf(browser.getPathSeparator()) + 1, tmpPath.length()) + "\n");
                                        browser.listener.display(e);
                                        String reply = e.getMessage();
                                        browser.listener.showStatus2(reply + "\n");
                                    } else {
                                        browser.listener.showStatus2("Error occured: " + e.getMessage() + "\n");
                                        browser.listener.showStatus2("Attempting to retry transfer " + tmpPath.substring(tmpPath.lastIndexOf(browser.getPathSeparator()) + 1, tmpPath.length()) + "\n");
                                        retry2 = true;
                                        retryCount2++;
                                        try {
                                            Thread.sleep(browser.retryDelayMillis);
                                        } catch (Exception e3) {
                                        }
                                        // Before reconnecting, a pending FTP reply starting with
                                        // "5" means the server refused the file: the partial
                                        // remote file is deleted and the counter is set to
                                        // maxRetries so the reconnect loop below tries at most
                                        // once.
                                        try {
                                            if (browser.connection != null && (browser.connectionState == 0 || browser.connectionState == 4)) {
                                                ((FtpClient) browser.connection).getPendingReply();
                                                String pendingReply = browser.connection.takeResponse();
                                                browser.listener.showStatus2(pendingReply);
                                                if (pendingReply.startsWith("5")) {
                                                    throw new FtpException(pendingReply.substring(4));
                                                }
                                            }
                                        } catch (FtpException e4) {
                                            failed = true;
                                            browser.busy = false;
                                            setAborted(true);
                                            try {
                                                browser.connection.deleteFile(tmpPath);
                                                browser.listener.showStatus2(browser.connection.getLastCommand() + "\n");
                                                browser.listener.showStatus2(browser.connection.takeResponse());
                                            } catch (Exception e5) {
                                            }
                                            browser.listener.showStatus2("Error transferring file: " + tmpPath.substring(tmpPath.lastIndexOf(browser.getPathSeparator()) + 1, tmpPath.length()) + "\n");
                                            retryCount2 = browser.maxRetries;
                                            browser.listener.showMessage(browser.listener.getProperties().getProperty("DIALOG.ERROR.TITLE"), e4.getMessage());
                                        } catch (Exception e4) {
                                            e4.printStackTrace();
                                        }
                                        // Reconnects until login succeeds or the budget runs out;
                                        // each failed attempt costs one retry and one pause.
                                        browser.connected = false;
                                        while (!browser.connected && retryCount2 <= browser.maxRetries) {
                                            browser.listener.showStatus2("reconnecting...\n");
                                            browser.resetConnection();
                                            // connectAndLogin returning 0 is treated as success;
                                            // both working directories are restored and the remote
                                            // size refreshed, so the retry pass resumes from what
                                            // the server actually holds.
                                            if (browser.connectAndLogin() == 0) {
                                                browser.changeDirectory(remoteSrc);
                                                browser.changeDirectory2(pathSep);
                                                browser.fireCompletionEvent();
                                                browser.getCachedFileSize(tmpPath);
                                                browser.connected = true;
                                                browser.listener.showStatus2("Reconnected Successfully.\n");
                                            } else {
                                                browser.listener.showStatus2("Unable to reconnect to FTP server.\n");
                                                browser.connected = false;
                                            }
                                            if (!browser.connected) {
                                                retryCount2++;
                                                try {
                                                    Thread.sleep(browser.retryDelayMillis);
                                                } catch (Exception e6) {
                                                }
                                            }
                                        }
                                        // If no reconnect succeeded the retry is cancelled and the
                                        // run ends as failed.
                                        if (!browser.connected) {
                                            retry2 = false;
                                            failed = true;
                                            browser.busy = false;
                                            setAborted(true);
                                            notifyProgress();
                                            browser.listener.showStatus2("Error transferring file: " + tmpPath.substring(tmpPath.lastIndexOf(browser.getPathSeparator()) + 1, tmpPath.length()) + "\n");
                                            browser.listener.display(e);
                                            String reply = e.getMessage();
                                            browser.listener.showStatus2(reply + "\n");
                                        }
                                    }
                                } catch (Exception e) {
                                    System.out.println("plain exception");
                                    if (browser.connectionState != 0 && browser.connectionState != 4) {
                                        if (browser.connectionState == 1) {
                                            if (retryCount2 > browser.maxRetries) {
                                                retry2 = false;
                                                failed = true;
                                                browser.busy = false;
                                                setAborted(true);
                                                notifyProgress();
                                                browser.listener.showStatus2("Error transferring file: " + tmpPath.substring(tmpPath.lastIndexOf(browser.getPathSeparator()) + 1, tmpPath.length()) + "\n");
                                                browser.listener.display(e);
                                                String reply = e.getMessage();
                                                browser.listener.showStatus2(reply + "\n");
                                            } else {
                                                browser.listener.showStatus2("Error occured: " + e.getMessage() + "\n");
                                                browser.listener.showStatus2("Attempting to retry transfer " + tmpPath.substring(tmpPath.lastIndexOf(browser.getPathSeparator()) + 1, tmpPath.length()) + "\n");
                                                retry2 = true;
                                                retryCount2++;
                                                try {
                                                    Thread.sleep(browser.retryDelayMillis);
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        }
                                    } else {
                                        retry2 = false;
                                        retryCount2 = 0;
                                        browser.busy = false;
                                        notifyProgress();
                                        browser.listener.showStatus2("Error transferring file: " + tmpPath.substring(tmpPath.lastIndexOf(browser.getPathSeparator()) + 1, tmpPath.length()) + "\n");
                                        browser.listener.display(e);
                                        String reply = e.getMessage();
                                        browser.listener.showStatus2(reply + "\n");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            failed = true;
                            browser.busy = false;
                            browser.listener.display(e);
                        }
                    }
                    // For a non-directory entry, every "*" in the template is replaced by the
                    // remote path, e.g. "X *" with "/docs/a.txt" sends "X /docs/a.txt".
                    if (browser.lastLabel != null && !browser.lastLabel.equals("") && !new File(fileName).isDirectory()) {
                        System.out.println(browser.lastLabel);
                        String str = SizeFormatter.replace(browser.lastLabel, "*", tmpPath);
                        browser.sendCommandChecked(str, false);
                    }
                    if (browser.keepOpen) {
                        browser.setModificationTime(tmpPath, browser.getLocalFileDate(fileName));
                    }
                    currentFileIndex++;
                } else {
                    // Stopping early because of an abort counts as an error only if entries below
                    // the limit were left unsent.
                    if (currentFileIndex < limit) {
                        hasError = true;
                    }
                    break; //aborted: leave the transfer loop
                }

            }
            // An HTTP-mode run needs a closing step: saveLocal when caching is off and binaryFlag
            // is set, move when resume is unsupported or the listener status is 0 and the run may
            // be kept, or deleteLocal under the same condition when it ended with an error and
            // binaryMode2 is on.
            if (browser.getConnectionState() == 1) {
                if (browser.connection != null && !browser.cacheEnabled && browser.binaryFlag) {
                    browser.listener.showInfo("Saving file(s) to web server");
                    try {
                        ((HttpFtpClient) browser.connection).saveLocal();
                        browser.listener.showStatus2(browser.connection.takeResponse());
                    } catch (Exception e1) {
                        failed = true;
                        browser.listener.dismissBusy();
                        String lastRep = browser.connection.takeResponse();
                        // Only reply lines starting with "5" are collected into the error dialog
                        // text.
                        StringTokenizer tokenizer = new StringTokenizer(lastRep, "\n");
                        String tmpType = "";
                        while (tokenizer.hasMoreTokens()) {
                            String lastToken = tokenizer.nextToken();
                            if (lastToken.startsWith("5")) {
                                tmpType = tmpType + lastToken + " ";
                            }
                        }
                        browser.listener.showStatus2(browser.connection.getLastCommand() + "\n");
                        browser.listener.showStatus2(lastRep + "\n");
                        browser.listener.showMessage(browser.listener.getProperties().getProperty("DIALOG.ERROR.TITLE"), tmpType.trim());
                    } finally {
                        browser.listener.dismissBusy();
                    }
                } else if (browser.connection != null && (!((HttpFtpClient) browser.connection).isResumeSupported() || browser.listener.getStatus() == 0) && (!hasError || !browser.binaryMode2)) {
                    browser.listener.showInfo("Moving file(s) to server");
                    try {
                        ((HttpFtpClient) browser.connection).move();
                        browser.listener.showStatus2(browser.connection.takeResponse());
                    } catch (Exception e1) {
                        failed = true;
                        browser.listener.dismissBusy();
                        String lastRep = browser.connection.takeResponse();
                        StringTokenizer tokenizer = new StringTokenizer(lastRep, "\n");
                        String tmpType = "";
                        while (tokenizer.hasMoreTokens()) {
                            String lastToken = tokenizer.nextToken();
                            if (lastToken.startsWith("5")) {
                                tmpType = tmpType + lastToken + " ";
                            }
                        }
                        browser.listener.showStatus2(browser.connection.getLastCommand() + "\n");
                        browser.listener.showStatus2(lastRep + "\n");
                        e1.printStackTrace();
                        // When no reply line starts with "5", the exception text is shown instead
                        // so the dialog is never blank.
                        if (tmpType.equals("")) {
                            tmpType = e1.toString();
                        }
                        browser.listener.showMessage(browser.listener.getProperties().getProperty("DIALOG.ERROR.TITLE"), tmpType.trim());
                    } finally {
                        browser.listener.dismissBusy();
                    }
                } else if (browser.connection != null && (!((HttpFtpClient) browser.connection).isResumeSupported() || browser.listener.getStatus() == 0)) {
                    if (hasError && browser.binaryMode2) {
                        try {
                            ((HttpFtpClient) browser.connection).deleteLocal();
                            browser.listener.showStatus2(browser.connection.takeResponse() + "\n");
                        } catch (Exception e) {
                            String lastRep = browser.connection.takeResponse();
                            browser.listener.showStatus2(browser.connection.getLastCommand() + "\n");
                            browser.listener.showStatus2(lastRep + "\n");
                        }
                    }
                }
            }
            // Undoes the directory change tied to encodingName once the batch is done.
            if (!browser.encodingName.equals("")) {
                browser.changeToParent();
                browser.encodingName = "";
            }
            // The task is marked aborted even on success, then notified, so observers see it as
            // finished.
            setAborted(true);
            notifyProgress();
            // The result comes from a different listener call for each outcome: isBusy after a
            // failure, confirmContinue after an error, isSecure otherwise.
            if (failed) {
                succeeded = browser.listener.isBusy();
            } else if (hasError) {
                succeeded = browser.listener.confirmContinue();
            } else {
                succeeded = browser.listener.isSecure();
            }
            // An unsuccessful result empties the created-directory, attribute and listing caches
            // so later browsing reads the server again.
            if (!succeeded) {
                browser.createdDirectories.clear();
                browser.attributeCache.clear();
                browser.cache.clear();
                if (browser.clearCachesOnFinish) {
                    browser.fireUpdateEvent();
                }
            }
            // Cleared again at the end, since some error paths leave the loop without resetting
            // it.
            browser.busy = false;
        }

    }
}
