/*
 * Runs an FTP-style client and its local file browser from one object. It opens a plain or service
 * session (or lets connectAuto choose), logs in, walks and lists remote folders, turns listings
 * into FileListData and display rows, browses local and special platform folders, and uploads
 * through worker threads. ConnectTask runs connectAndLogin in the background. startUpload runs
 * UploadScanner to collect local paths, and UploadScanner then starts TransferTask to send them.
 * All of them share session, the dataBusy flag, and the listing, size, date and known-folder
 * caches, which listRemoteDir and parseFileList fill and resetConnection drops. Status text and
 * dialogs go through the listener.
 */
package unlimited.ftp;

import com.apple.mrj.MRJFileUtils;
import com.ms.dll.DllLib;
import com.ms.win32.SHFILEOPSTRUCT;
import com.ms.win32.Shell32;

import glguerin.io.FileForker;
import glguerin.io.NamingStrategyUnique;
import glguerin.io.Pathname;
import glguerin.macbinary.MBFileEncoder;
import glguerin.macbinary.MacBinaryEncoder;
import glguerin.util.MacPlatform;

import unlimited.transfer.TransferWorker;
import unlimited.util.ListSorter;
import unlimited.util.UploadList;
import unlimited.support.OptionState;
import unlimited.support.PlaybackState;
import unlimited.support.ShortcutResolver;
import unlimited.support.TextFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class FtpClient {

    /**
     * Gates debugPrint and the extra console lines in openUploadStream. connectPlain and
     * connectService also hand it to each new session through setDebug.
     */
    boolean debug = false;
    /**
     * SERVER_UNIX and SERVER_DEFAULT share the value 1, so a comparison against either one also
     * matches the other. The field default and resetConnection both use SERVER_UNIX.
     */
    public static final int SERVER_UNIX = 1;
    public static final int SERVER_DEFAULT = 1;
    public static final int SERVER_MVS = 2;
    public static final int SERVER_OS400 = 3;
    public static final int SERVER_TANDEM = 4;
    public static final int SERVER_NT = 5;
    /**
     * Set by ConnectTask from the system-type reply. SERVER_MVS, SERVER_OS400 and SERVER_TANDEM
     * switch listings to name-only output and uploads to the flat uploadFiles path. SERVER_MVS
     * also makes remoteFileSize answer 0 and goBack send CDUP, and SERVER_NT turns on the pause in
     * service-mode uploads.
     */
    int serverType = SERVER_UNIX;
    public static final int MODE_NONE = 0;
    public static final int MODE_SPECIAL = 1;
    public static final int MODE_AUTO = 2;
    public static final int LIST_PLAIN = 0; // use plain list
    public static final int LIST_DETAILED = 1; // use detailed list
    public static final int PLATFORM_DEFAULT = 0;
    public static final int PLATFORM_WINDOWS = 1;
    public static final int PLATFORM_UNIX = 2;
    public static final int PLATFORM_MAC = 3;
    /**
     * PLATFORM_DEFAULT marks new sessions privileged (setPrivileged, and the last PlainFtpSession
     * argument) and sends drive-root listings through listDirCommand. shellDelete runs only under
     * PLATFORM_WINDOWS. PLATFORM_UNIX enables the File.isHidden check, and PLATFORM_MAC picks the
     * temporary folder in initTempPaths.
     */
    int platformMode = PLATFORM_WINDOWS;
    /**
     * The listener's getTransferType is compared with the literals 0, 2 and 3, which equal
     * TRANSFER_ASCII, TRANSFER_AUTO and TRANSFER_MACBINARY. With 0 every file goes up as text.
     * With 2 only files whose extension is in textExtensions go up as text. With 3 on a Mac JVM,
     * uploadTree MacBinary-encodes each file first.
     */
    public static final int TRANSFER_ASCII = 0;
    public static final int TRANSFER_BINARY = 1;
    public static final int TRANSFER_AUTO = 2;
    public static final int TRANSFER_MACBINARY = 3;
    public static final int TRANSFER_EBCDIC = 4;
    public static final int TRANSFER_LOCAL = 5;
    public static final int DIR_DESKTOP = 0;
    public static final int DIR_HOME = 1;
    public static final int DIR_ROOT = 2;
    public static final int DIR_DOCUMENTS = 3;
    public static final int DIR_NETHOOD = 4;
    public static final int SORT_NAME = 0;
    public static final int SORT_SIZE = 1;
    public static final int SORT_DATE = 2;
    public static final int SORT_TYPE = 3;
    /**
     * Changed through toggleSortOrder. goUpLocal and changeLocalDirectory reset it to SORT_NAME
     * ascending, and buildListingRows reads it.
     */
    int sortMode = SORT_NAME; // local sorting column
    /**
     * Changed through toggleSortColumn and read by parseFileList to choose each row's insertion
     * position. cdUp and goUpRemote reset only the direction to ascending.
     */
    int sortColumn = SORT_NAME; // remote sorting column
    boolean sortAscending = true; // local sort by asc
    boolean sortColumnAscending = true; // remote sort by asc
    String initialRemoteDir = ""; // remote dir to change to on connect
    /**
     * A plain field, not a lock. Each remote command sets it before talking to the session and
     * clears it on each of its exit paths, and most entry points refuse to start while it is set.
     * checkConnected reports connected while it is set.
     */
    boolean dataBusy = false; // currently in a transfer?
    Hashtable extraCache = new Hashtable();
    /**
     * Maps a remote folder path to the raw listing lines that listRemoteDir read. Later reads of
     * that folder come from here until clearCaches, resetConnection or an unsuccessful upload
     * empties it.
     */
    Hashtable listingCache = new Hashtable();
    /**
     * Maps a full remote path to a Long byte count, filled as a side effect of parseFileList.
     * remoteFileSize and ensureParentCached treat a missing key as a file that was not in the
     * listing.
     */
    Hashtable sizeCache = new Hashtable();
    /**
     * Maps a full remote path to a Date. parseFileList fills it and remoteModifiedDate reads it.
     */
    Hashtable dateCache = new Hashtable(); // modified dates cache
    /**
     * Remote folders known to exist, stored with the same string as key and value so callers can
     * test with contains. ensureRemoteDir, makeRemoteDirs, listRemoteDir and uploadTree add to it.
     * Nothing in this class removes entries, so resetConnection and clearCaches keep it.
     */
    Hashtable knownDirs = new Hashtable();
    Properties properties = new Properties();
    /**
     * Map a local path to its total byte count and to its entry count. countEntriesIn and
     * localTotalSize fill both, and clearCaches and resetConnection leave them untouched.
     */
    public Hashtable totalSizeCache = new Hashtable();
    public Hashtable countCache = new Hashtable();
    /**
     * uploadTree checks every selected local name against this before any transfer. One longer
     * name stops the whole upload.
     */
    private int maxFileNameLength = 10000; // maximum file name length when uploading
    /**
     * tempFile is set by initTempPaths. currentDir and parentDir hold the local browser's
     * position; on backslash platforms the single path "\" stands for the drive list above all
     * drive roots.
     */
    File tempFile = null; // temp absolute file
    File currentDir = null; // current absolute dir
    File parentDir = null; // parent absolute dir
    /**
     * These three drive filterUpToDate, which UploadScanner runs when removeUpToDate is set.
     */
    boolean removeUpToDate = false; // check for up-to-date files
    boolean checkTimes = true; // check modified times when removing up-to-date
    int timeToleranceMinutes = 0; // time tolerance when checking modified times for up-to-date
    /**
     * An empty list means no filter. Otherwise a file passes only if the lowercased extension from
     * getExtension is listed. parseFileList and buildListingRows also let every name through when
     * the list holds "*".
     */
    Vector extensionFilter = new Vector(); // file extension filter
    /**
     * Read when the listener's transfer type is 2: files with one of these extensions go up in
     * ASCII and all others in binary.
     */
    Vector textExtensions = new Vector(); // text file ext list for ascii
    /**
     * changeDirectory, goUpRemote and makeRemoteDirs refuse paths that don't start with
     * browseRoot. ConnectTask sets it to the landing folder when limitedBrowsing is on, and clears
     * both when the initial folder can't be entered.
     */
    String browseRoot = ""; // browsing root directory path
    boolean limitedBrowsing = false; // limit browsing to the root directory
    /**
     * notifyListener checks it for null, but nearly every other method calls it directly. It
     * therefore has to be set before connecting, browsing or uploading.
     */
    transient FtpListener listener = null; // dialog listener
    boolean connected = false; // connected to ftp server
    String host = ""; // remote host
    int port = 21;
    /**
     * listRemoteDirectory and the direct-mode upload path flip this and push it to the session
     * when a data connection can't be opened. The flipped value stays for later transfers.
     */
    boolean passive; // passive mode
    /**
     * Null until a connect method runs, and null again after resetConnection. Code casts it to
     * ServiceSession in service mode and to PlainFtpSession in direct and HTTP mode, so
     * transferMode must match the kind of session stored here.
     */
    FtpConnection session;
    /**
     * Saved by connectAsync. reconnect and the reconnect loop in uploadTree reuse them.
     */
    String loginUser; // username
    String loginPassword; // password
    /**
     * The remote folder the client believes is current. fetchRemoteDirOnce stores it without a
     * trailing separator, so the root is held as an empty string. changeDirectory and goUpRemote
     * store the paths they computed instead.
     */
    String remoteDir = ""; // remote dir
    /**
     * ConnectTask joins a relative value onto the landing folder. If that folder can be neither
     * found nor created, the connection is dropped.
     */
    String createDirectory = ""; // dir to create on successful login
    String remoteDirSetting = "";
    String ftpAccount = "";
    /**
     * Must be set before any local method runs. usesBackslashPaths treats every value other than
     * "/" as a backslash platform, the initial empty string included.
     */
    String pathSeparator = ""; // local path separator string
    /**
     * Starts as "/". connectAndLogin may switch it to a backslash after reading the PWD reply, and
     * ConnectTask sets "." for MVS, OS/400 and Tandem servers.
     */
    String remoteSeparator = "/"; // remote path separator string
    /**
     * getAppDataDir builds on it on all systems but classic Mac, so resume data and temp files
     * live beneath it. setLocalPath overrides the given value on Windows NT and on Mac JVMs.
     */
    String localPath = ""; // local dir
    String appDirName = ".unlimitedftp";
    String serverSystem = ""; // system name
    /**
     * When set, uploadTree neither creates remote folders nor keeps relative paths: each file goes
     * to the upload folder under its base name. collectPaths also leaves folders out of its
     * result.
     */
    boolean skipDirTree = false; // skip directory tree when sending
    /**
     * Keys are absolute local paths. In uploadTree a hit replaces the computed remote target, and
     * the segment trimming and name transforms then run on the replacement.
     */
    Hashtable renameMap = new Hashtable(); // rename a file before transfer
    /**
     * -1 means no cap. Otherwise the upload loops stop after this many list entries, folders
     * included.
     */
    int maxFiles = -1; // maximum files to be transferred
    /**
     * When set, a failed command without a 5xx reply triggers reconnect and a retry. It also makes
     * checkConnected treat a session that isn't open as connected, unless hasErrors is set.
     */
    boolean retryOnFail = false; // retry server connection on disconnection
    /**
     * Set when a command fails without a 5xx reply and no reconnect recovers it. checkConnected
     * then reports not connected, except in service mode, where the check clears the flag first.
     */
    boolean hasErrors = false; // does client have error flag
    public static final int MODE_DIRECT = 0;
    public static final int MODE_SERVICE = 1;
    public static final int MODE_TRANSFER = 3;
    public static final int MODE_HTTP = 4;
    /**
     * MODE_DIRECT and MODE_HTTP use PlainFtpSession, MODE_SERVICE uses ServiceSession. reconnect
     * and connectAndLogin also accept the value 2 and route it to connectAuto. listRemoteDirectory
     * may switch direct mode to service mode and back again.
     */
    int transferMode = MODE_DIRECT;
    /**
     * When set, connectAndLogin and reconnect always go through connectAuto, which falls back to a
     * service session if the chosen connect throws.
     */
    private boolean useAutoConnect = false;
    public static final int MAX_ENTRIES = 500;
    /**
     * These three are only passed through to the PlainFtpSession constructor.
     */
    int retryLimit = -1;
    int portOverride = -1;
    boolean useFirstAttempt = true;
    /**
     * Passed to PlainFtpSession as its timeout; the unit is defined by that class.
     */
    int dataTimeout = 20000; // timeout of data transmission
    boolean sendSizeFirst = false; // send size before transfer
    /**
     * Wildcard patterns stored as both key and value. matchesFilter treats them as names to hide,
     * or, when recursive is set, as the only names to show.
     */
    Hashtable nameFilters = new Hashtable(); // name filters
    /**
     * Handed to ServiceSession as its endpoint. listRemoteDirectory falls back to service mode
     * only when this is non-blank.
     */
    String remoteDirText = ""; // service forwarding agent
    /**
     * Passed to ServiceSession.setPs and to each service-mode TransferWorker. A separate flag,
     * useDataFlag below, turns on the SIZE check after uploads.
     */
    private boolean usingDataFlag;
    boolean showAllFiles = false; // show all files (including aliases/hidden)
    boolean deleteOnCancel = false;
    /**
     * Worker buffer size for uploads on all systems but classic Mac. The direct binary branch of
     * openUploadStream reads the file with at least 1024 bytes.
     */
    private int bufferSize = 512;
    /**
     * TransferTask.run changes into this remote folder before uploading, and clears it when that
     * fails or when it is already current. After a tree upload, goBack moves one level up and the
     * field is cleared.
     */
    String startDir = ""; // remote startup relative path
    /**
     * When set, ConnectTask adds the host name to the connecting text and to the connect-error
     * text.
     */
    boolean trimNames = true;
    /**
     * The row strings built by buildListing and buildListingRows use these same characters as
     * literals: "?" marks, one "|" per depth level, and "<" between name, size and date.
     */
    public static final String MARK_ROOT = "?";
    public static final String MARK_INDENT = "|";
    public static final String FIELD_SEPARATOR = "<";
    /**
     * When set, local rows carry size "0" and date "-" instead of real values. It doesn't decide
     * which files are listed.
     */
    private boolean skipHidden;
    /**
     * When set, uploadTree runs stripAccents on target folder paths and on the file-name part of
     * target files.
     */
    private boolean flattenNames = false;
    /**
     * Inverts matchesFilter: while it is set, nameFilters works as an allow list. setPreserveLinks
     * writes it and isRecursive reads it.
     */
    private boolean recursive = false;
    /**
     * connectAndLogin refuses any host that matches none of these wildcard patterns. An empty list
     * lets every host through.
     */
    private Vector roots = new Vector(0); // list of servers FtpClient is allowed to connect to
    /**
     * The first server reply after connecting. ConnectTask searches it for TANDEM when the
     * system-type reply names none of the known systems.
     */
    private String loginMessage;
    /**
     * Makes listing rows show sizes through TextFormat.formatSize instead of raw byte counts.
     */
    boolean humanSizes; // show human readable file sizes
    /**
     * When set, uploadTree sends each file under a name.size.tmp name and renames it to the real
     * name after the data transfer.
     */
    private boolean useTempName = false;
    /**
     * Passed to ServiceSession.setCompressed. In service mode, when this is false and binaryMode
     * is true, uploadTree ends with saveLocal instead of move.
     */
    private boolean keepDates = true;
    private boolean binaryMode;
    /**
     * Set through setFtpPassword. After each file, uploadTree replaces every "*" in it with the
     * remote path and sends the result through sendCommandChecked.
     */
    private String ftpUser; // command sent after each uploaded file
    /**
     * When set, uploadTree replaces spaces with underscores in every target path.
     */
    private boolean verify;
    /**
     * retryCount caps the per-file retries in uploadTree. retryDelay is the Thread.sleep time in
     * milliseconds between attempts and between reconnects.
     */
    private int retryCount = 5;
    private long retryDelay = 5000L;
    /**
     * When set, listRemoteDir asks for listDir("-a") instead of a plain list. setTrace clears the
     * caches so the next listing uses the new form.
     */
    private boolean traceEnabled = false;
    /**
     * When set, uploadTree sends MDTM with the local file's modified time after each file.
     */
    private boolean cacheEnabled;
    /**
     * Speed factor given to each upload worker; classic Mac doubles it.
     */
    private int fileLimit = 2;
    private boolean useDataFlag = false; // verify file size after a transfer
    /**
     * startUpload sets it. At the end of uploadTree the remote refresh fires only when it is true.
     */
    boolean notifyOnDone = true; // refresh when upload is complete
    /**
     * Passed to ServiceSession.setResumeAllowed.
     */
    private boolean httpResume;
    /**
     * Applied to the service-mode upload worker only when the server type is SERVER_NT.
     */
    private long pauseMillis = 0L;
    /**
     * Created once by the constructor and re-pointed with usePathname on each use, so
     * checkFileFlag and moveToTrash share its current target.
     */
    FileForker fileForker = null; // platform aware file forker for MacBinary
    /**
     * Caches the java.io.File Class that listWindowsDrives loads in order to call listRoots by
     * reflection.
     */
    static Class fileClass;


    public FtpClient() {
        // The forker has to exist before any hidden-file check or trash move, because
        // checkFileFlag and moveToTrash use it without a null check.
        initFileForker();
    }


    public void debugPrint(String x) {
        if (debug) System.out.println(x);
    }


    public void setPauseMillis(long pauseMillis) {
        this.pauseMillis = pauseMillis;
    }


    public void setUseDataFlag(boolean useDataFlag) {
        this.useDataFlag = useDataFlag;
    }


    public void setRetryLimit(int limit) {
        retryLimit = limit;
    }


    public void setPortOverride(int port) {
        portOverride = port;
    }


    public int getRetryLimit() {
        return retryLimit;
    }


    public int getPortOverride() {
        return portOverride;
    }


    public void setDataTimeout(int i) {
        dataTimeout = i;
    }


    public int getDataTimeout() {
        return dataTimeout;
    }


    /**
     * Drops the listing, size and date caches, so the next size or date lookup lists the folder
     * again. knownDirs, totalSizeCache and countCache are kept.
     */
    public void clearCaches() {
        dateCache.clear();
        sizeCache.clear();
        listingCache.clear();
        properties.clear();
    }


    public void setSendSizeFirst(boolean b) {
        sendSizeFirst = b;
    }


    public void setTransferMode(int mode) {
        transferMode = mode;
    }


    public void setUseAutoConnect(boolean flag) {
        useAutoConnect = flag;
    }


    public void addFileFilter(String filter) {
        // Keys equal values, so contains on the values works as the duplicate test here.
        if (!nameFilters.contains(filter)) nameFilters.put(filter, filter);
    }


    public void removeFileFilter(String filter) {
        if (nameFilters.contains(filter)) nameFilters.remove(filter);
    }


    public void setMaxFileNameLength(int to) {
        maxFileNameLength = to;
    }


    public int getMaxFileNameLength() {
        return maxFileNameLength;
    }


    public void setRemoteDirText(String text) {
        remoteDirText = text;
    }


    public int getTransferMode() {
        return transferMode;
    }


    public int getServerType() {
        return serverType;
    }


    public String getRemoteDirText() {
        return remoteDirText;
    }


    public void setRetryOnFail(boolean b) {
        retryOnFail = b;
    }


    public void setMaxFiles(int maxFiles) {
        this.maxFiles = maxFiles;
    }


    public void setRenameMap(Hashtable renameMap) {
        this.renameMap = renameMap;
    }


    public void setSkipDirTree(boolean skipDirTree) {
        this.skipDirTree = skipDirTree;
    }


    public String getServerSystem() {
        return serverSystem;
    }


    public String getConnectionInfo() {
        // Only a service session has certificate details. Any failure, the cast included, yields
        // the same text as direct mode.
        try {
            if (transferMode == FtpClient.MODE_SERVICE) {
                return ((ServiceSession) session).getCertInfo();
            } else {
                return "Connection not secure";
            }
        } catch (Exception ex) {
            return "Connection not secure";
        }
    }


    public void setServerSystem(String sys) {
        serverSystem = sys;
    }


    public void setFtpAccount(String f) {
        ftpAccount = f;
    }


    public void setRemoteDir(String s) {
        remoteDirSetting = s;
    }


    public void setRemoveUpToDate(boolean b) {
        removeUpToDate = b;
    }


    public void setTimeToleranceMinutes(int minutes) {
        timeToleranceMinutes = minutes;
    }


    public void setCheckTimes(boolean b) {
        checkTimes = b;
    }


    public boolean isDataBusy() {
        return dataBusy;
    }


    public void setListener(FtpListener l) {
        listener = l;
    }


    public String getLocalDir() {
        return localPath;
    }


    void notifyListener(FtpEvent ee) {
        // Events are dropped silently when no listener is set.
        if (listener != null) {
            listener.fireEvent(ee);
        }
    }


    void notifyConnectionLost() {
        notifyListener(new FtpEvent(this, FtpEvent.TYPE_DISCONNECTED));
    }


    void notifyRefresh() {
        notifyListener(new FtpEvent(this, FtpEvent.TYPE_REMOTE_CHANGED));
    }


    void notifyDirChanged() {
        notifyListener(new FtpEvent(this, FtpEvent.TYPE_LOCAL_CHANGED));
    }


    private boolean isHiddenPath(String filePath) {
        // new File resolves a bare name against the process working directory, not against the
        // browsed folder.
        return isHiddenFile(new File(filePath));
    }


    /**
     * Checks by tier. Classic Mac asks the forker for hidden or alias flags. OS X before 10.2 adds
     * File.isHidden and dot names to those. OS X 10.2 and later treat dot names and names ending
     * in ".app" as hidden. Unix platform mode uses only File.isHidden, and every other setup
     * reports nothing as hidden. isMacOSX reads getServerSystem, so the value stored by
     * setServerSystem decides which tier applies.
     */
    private boolean isHiddenFile(File f) {
        if (isMacClassic()) {
            return checkFileFlag(f, 1) || checkFileFlag(f, 0);
        } else if (isMacOSX() && !isMacOSX102OrLater()) {
            return f.isHidden() || f.getName().startsWith(".") || checkFileFlag(f, 1) || checkFileFlag(f, 0);
        } else if (isMacOSX102OrLater()) {
            return f.isHidden() || f.getName().startsWith(".") || f.getName().endsWith(".app");
        } else if (getPlatformMode() == PLATFORM_UNIX) {
            return f.isHidden();
        }
        return false;
    }


    private void initFileForker() {
        // The factory is chosen by name from the platform before MakeOne, so the forker matches
        // the running system.
        System.out.println("MacBin factory name: " +
                MacPlatform.selectFactoryName("macbinary.forker"));
        FileForker.SetFactory(MacPlatform.selectFactoryName("macbinary.forker"));
        fileForker = FileForker.MakeOne();
    }


    // flag 0 checks for an alias, flag 1 for a hidden file
    private boolean checkFileFlag(File file, int flag) {
        // Flag 0 counts only aliases that aren't folders. A forker error is printed and treated as
        // false, and so is any other flag value.
        try {
            fileForker.usePathname(new Pathname(file));
            if (flag == 0) {
                return fileForker.isAlias() && !fileForker.isDirectory();
            } else if (flag == 1) {
                return fileForker.isHidden();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public void clearMacCache() {
        // Only the direct entries of the cache folder are deleted; File.delete fails on a folder
        // that still has content. list returns null when the folder is missing, which ends the
        // method.
        String path = getMacCachePath();
        String[] files = new File(path).list();
        if (files == null) return;
        System.out.println("Deleting Mac Cache");
        for (int i = 0; i < files.length; i++) {
            File f = new File(path + "/" + files[i]);
            f.delete();
        }
    }


    public String getMacCachePath() {
        // Folder code 3 is the system folder in findSpecialFolder.
        return findSpecialFolder(3) + "/Application Support/MRJ Cache";
    }


    // folder codes: 2 desktop, 3 system, 4 temporary, 5 trash
    private String findSpecialFolder(int folderCode) {
        // One trailing slash is trimmed from every result, and a code outside 2 to 5 yields an
        // empty string. Any exception is reported and "/" is returned, which moveToTrash treats as
        // having no trash. On OS X the trash is the .Trash folder under the home folder, created
        // when it is missing.
        try {
            String pathname = "";
            if (folderCode == 3) {
                pathname = MRJFileUtils.findFolder(MRJFileUtils.kSystemFolderType).toString();
            } else if (folderCode == 2) {
                pathname = MRJFileUtils.findFolder(MRJFileUtils.kDesktopFolderType).toString();
            } else if (folderCode == 4) {
                pathname = MRJFileUtils.findFolder(MRJFileUtils.kTemporaryFolderType).toString();
            } else if (folderCode == 5) {
                if (isMacOSX()) {
                    String trashPath = System.getProperty("user.home") + "/.Trash/";
                    if (!new File(trashPath).exists()) makeDirs(trashPath);
                    pathname = trashPath;
                } else {
                    pathname = MRJFileUtils.findFolder(MRJFileUtils.kTrashFolderType).toString();
                }
            }
            if (pathname.endsWith("/")) {
                pathname = pathname.substring(0, pathname.length() - 1);
            }
            return pathname;
        } catch (Exception e) {
            listener.onError(e);
            return "/"; // return root directory on exception
        }
    }


    public String getUserDirPrefix() {
        String userDir = System.getProperty("user.dir");
        String cur_user = System.getProperty("user.name");
        return userDir.substring(0, userDir.lastIndexOf(cur_user) + cur_user.length());
    }


    public String queryNetHoodRegistry() {
        // Runs reg query on the Shell Folders key for the Nethood value and keeps the trimmed text
        // after the last REG_SZ. Callers wrap this in try/catch and fall back to a fixed path.
        String output = "";
        Vector args = new Vector();
        args.addElement("reg");
        args.addElement("query");
        args.addElement("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders");
        args.addElement("/v");
        args.addElement("Nethood");
        Vector v = TextFormat.split(runCommandOutput(args), "REG_SZ", true);
        return v.elementAt(v.size() - 1).toString().trim();
    }


    public String getNetHoodPath() {
        // On XP or later the registry path is used when that folder exists. Otherwise, or on any
        // error, the result is the NetHood folder under the user folder: getUserDirPrefix when
        // isMicrosoftJvm is true, user.home everywhere else.
        String netHoodPath = "";
        if (isWindowsXPOrLater()) {
            try {
                netHoodPath = queryNetHoodRegistry();
                if (new File(netHoodPath).exists()) return netHoodPath;
            } catch (Exception e) {
                netHoodPath = "";
            }
        }

        if (isMicrosoftJvm()) {
            return getUserDirPrefix() + "\\NetHood";
        }
        return System.getProperty("user.home") + "\\NetHood";
    }


    public String getDesktopPath() {
        // The registry answer is tried first on XP or later. Failing that, when isMicrosoftJvm is
        // true, user.dir is returned. Other JVMs try the localized folder names under user.home in
        // order and return an empty string when none exists.
        String[] localeNames = { "Desktop", "Escritorio", "Mon bureau", "\u00C1rea de trabalho" };
        String desktopPath = "";
        if (isWindowsXPOrLater()) {
            try {
                desktopPath = queryDesktopFolder();
                if (new File(desktopPath).exists()) {
                    return desktopPath;
                }
            } catch (Exception e) {
                desktopPath = "";
            }
        }
        if (isMicrosoftJvm()) {
            return System.getProperty("user.dir");
        } else {
            for (int i = 0; i < localeNames.length; i++) {
                String path = System.getProperty("user.home") + "\\" + localeNames[i];
                if (new File(path).exists()) {
                    desktopPath = path;
                    break;
                }
            }
            return desktopPath;
        }
    }


    public static String queryPersonalFolder() {
        // Same reg query pattern as queryNetHoodRegistry, reading the Personal value;
        // getDocumentsPath uses it on XP or later.
        String output = "";
        Vector args = new Vector();
        args.addElement("reg");
        args.addElement("query");
        args.addElement("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders");
        args.addElement("/v");
        args.addElement("Personal");
        Vector v = TextFormat.split(runCommandOutput(args), "REG_SZ", true);
        return v.elementAt(v.size() - 1).toString().trim();
    }


    public static String queryDesktopFolder() {
        // Reads the Desktop value the same way; getDesktopPath and printDesktop use it.
        String output = "";
        Vector args = new Vector();
        args.addElement("reg");
        args.addElement("query");
        args.addElement("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders");
        args.addElement("/v");
        args.addElement("Desktop");
        Vector v = TextFormat.split(runCommandOutput(args), "REG_SZ", true);

        return v.elementAt(v.size() - 1).toString().trim();
    }


    public String getDocumentsPath() {
        // The localized folder names are tried in array order under the user folder. The first one
        // that exists wins, and an empty string means none matched.
        String[] localeNames = { "My Documents", "Mis Documentos", "Mis documentos", "Eigene Dateien",
                                 "Eigene dateien", "Mes Documents", "Mes documents", "Meus documentos",
                                 "Meus Documentos", "Documenti" };

        String myDocumentsPath = "";
        if (isWindowsXPOrLater()) {
            try {
                myDocumentsPath = queryPersonalFolder();
                if (new File(myDocumentsPath).exists()) return myDocumentsPath;
            } catch (Exception e) {
                myDocumentsPath = "";
            }
        }
        for (int i = 0; i < localeNames.length; i++) {
            String path = "";
            if (isMicrosoftJvm()) {
                path = getUserDirPrefix() + "\\" + localeNames[i];
            } else {
                path = System.getProperty("user.home") + "\\" + localeNames[i];
            }
            if (new File(path).exists()) {
                myDocumentsPath = path;
                break;
            }
        }
        return myDocumentsPath;
    }


    public void toggleSortOrder(int sortMode) {
        // Choosing the same column again flips the direction, while a new column always starts
        // ascending. Example: choosing SORT_SIZE twice after SORT_NAME gives size ascending, then
        // size descending.
        if (this.sortMode == sortMode) {
            sortAscending = !sortAscending;
        } else {
            sortAscending = true;
            this.sortMode = sortMode;
        }
    }


    public void toggleSortColumn(int c) {
        // Same toggle as toggleSortOrder, applied to the remote list that parseFileList orders.
        if (sortColumn == c) {
            sortColumnAscending = !sortColumnAscending;
        } else {
            sortColumnAscending = true;
            sortColumn = c;
        }
    }


    public void setLocalPath(String localPath) {
        // The argument is kept only on platforms that are neither Windows NT nor a Mac JVM. NT
        // replaces it with getUserDirPrefix and a Mac JVM with the desktop folder, code 2.
        this.localPath = localPath;
        if (isWindowsNT()) this.localPath = getUserDirPrefix();
        if (isMacVendorJvm()) this.localPath = findSpecialFolder(2);
    }


    public void setDataBusy(boolean busy) {
        dataBusy = busy;
    }


    public void setHost(String host) {
        this.host = host;
    }


    public void setPort(int port) {
        this.port = port;
    }


    public void setPathSeparator(String separator) {
        pathSeparator = separator;
    }


    public String getTempDir() {
        // The result of mkdir is ignored. A temp folder that can't be written, or doesn't exist,
        // makes the method answer java.io.tmpdir instead.
        String tempPath = getAppDataDir() + getPathSeparator() + "temp";
        new File(tempPath).mkdir();
        if (!new File(tempPath).canWrite()) {
            tempPath = System.getProperty("java.io.tmpdir");
        }
        return tempPath;
    }


    public String getAppDataDir() {
        // Classic Mac keeps app data under the temporary folder and every other system under
        // localPath, so setLocalPath and setPathSeparator must run first. resume.dat lives here,
        // so the resume list moves with localPath.
        String path = "";
        if (isMacClassic()) {
            path = findSpecialFolder(4) + getPathSeparator() + appDirName;
        } else {
            path = getLocalDir() + getPathSeparator() + appDirName;
        }
        new File(path).mkdir();
        if (!new File(path).canWrite()) {
            path = System.getProperty("java.io.tmpdir");
        }
        return path;
    }


    public void setPassive(boolean b) {
        passive = b;
    }


    public String getRemoteSeparator() {
        return remoteSeparator;
    }


    public String getPathSeparator() {
        return pathSeparator;
    }


    public void setExtensionFilter(Vector v) {
        extensionFilter = v;
    }


    public void setTextExtensions(Vector v) {
        textExtensions = v;
    }


    public void setLimitedBrowsing(boolean b) {
        limitedBrowsing = b;
    }


    public void initRootFiles() {
        // Both positions start at the top: "\" means the drive list on backslash platforms and "/"
        // the file system root elsewhere.
        if (usesBackslashPaths()) {
            currentDir = new File("\\");
            parentDir = new File("\\");
        } else {
            currentDir = new File("/");
            parentDir = new File("/");
        }
    }


    public void initTempPaths() {
        // Creates the whole temp folder chain, then points tempFile at uftp.tmp inside whatever
        // folder getTempDir settles on. That may be java.io.tmpdir when the app folder isn't
        // writable.
        if (getPlatformMode() != PLATFORM_MAC) {
            makeDirs(getLocalDir() + getPathSeparator() + appDirName + getPathSeparator() + "temp");
        } else if (getPlatformMode() == PLATFORM_MAC) {
            makeDirs(findSpecialFolder(4) + getPathSeparator() + appDirName +
                    getPathSeparator() + "temp");
        }
        tempFile = new File(getTempDir() + getPathSeparator() + "uftp.tmp");
    }


    public String getLocalDrive() {
        // On a Mac JVM the answer is the first volume name found inside the lowercased current
        // path, or Mac_OS_X on OS X when none matches. Elsewhere it is the current path up to and
        // including the first separator, uppercased: c:\data gives C:\.
        if (isMacVendorJvm()) {
            String mac_root = currentDir.toString().toLowerCase();
            String[] roots = listRoots();
            for (int i = 0; i < roots.length; i++) {
                if (mac_root.indexOf(roots[i].toLowerCase()) != -1) return roots[i];
            }
            if (isMacOSX()) return "Mac_OS_X";
            return "";
        }
        return currentDir.toString().substring(0, currentDir.toString().indexOf(getPathSeparator()) + 1)
                .toUpperCase();
    }


    public boolean hasErrors() {
        return hasErrors;
    }


    public boolean isConnected() {
        return checkConnected(true);
    }


    public boolean checkConnected(boolean checkConnection) {
        // Cases in order: a running transfer counts as connected; service mode clears hasErrors
        // first; no session means not connected; an open session without errors counts when
        // retryOnFail is off; service mode always counts. Otherwise the answer is !hasErrors, so
        // with retryOnFail on, a session that isn't open still counts as connected unless an error
        // was recorded.
        if (dataBusy) return true;
        if (transferMode == MODE_SERVICE) hasErrors = false;
        if (session == null) return false;
        if (!hasErrors && session.isOpen() && !retryOnFail) return true;
        if (transferMode == MODE_SERVICE) return true;
        return !hasErrors;
    }


    /**
     * Drops the current session and opens a new one with the saved mode and credentials, then
     * changes back to remoteDir. It returns true only when connect, login and CWD all succeeded,
     * and callers then repeat the command that failed.
     */
    public boolean reconnect(String remoteDir) {
        // Closes the old session with QUIT when it is idle, and falls back to disconnect on any
        // error, before resetConnection drops it.
        try {
            if (session.isConnected() && !dataBusy) {
                dataBusy = true;
                session.quit();
                listener.onStatus(session.getResponse());
            }
        } catch (Exception e) {
            try {
                session.disconnect();
            } catch (Exception ex) {}
        }
        try {
            // resetConnection clears the session and the caches; the connect call below builds a
            // fresh session for the current mode.
            resetConnection();
            listener.onStatus("Connection lost... reconnecting\n");
            try {
                if (useAutoConnect) connectAuto();
                else if (getTransferMode() == FtpClient.MODE_DIRECT) connectPlain();
                else if (getTransferMode() == FtpClient.MODE_SERVICE) connectService();
                else if (getTransferMode() == FtpClient.MODE_TRANSFER) connectTransfer();
                else if (getTransferMode() == FtpClient.MODE_HTTP) connectHttp();
                else if (getTransferMode() == 2) connectAuto();
                loginMessage = session.getResponse();
                listener.onStatus(loginMessage);
            } catch (NoRouteToHostException nre) {
                return false;
            } catch (UnknownHostException uhe) {
                return false;
            } catch (ConnectException ce) {
                listener.onError(ce);
                return false;
            }
            // MODE_TRANSFER sessions skip login. A login IOException prints the server reply,
            // drops the connection and reports failure.
            if (transferMode != FtpClient.MODE_TRANSFER) {
                try {
                    dataBusy = true;
                    session.login(loginUser, loginPassword);
                    String resp = session.getResponse(); // checks password
                    session.setPassive(passive);
                    resp = session.getResponse(); // checks passive mode
                    dataBusy = false;
                } catch (IOException e) {
                    listener.onStatus(session.getResponse());
                    resetConnection();
                    return false;
                }
            }
            // changes to previous remote dir
            String fRemoteDir = remoteDir;
            // Callers pass getCurrentRemoteDir(false), which is empty at the root, so an empty
            // folder here means the root.
            if (fRemoteDir.equals("")) fRemoteDir = getRemoteSeparator();
            session.cwd(fRemoteDir); // change remote dir
            session.getResponse(); // record response
            // Only a completed login and CWD mark the client connected and clear the error flag.
            // Any exception from here on reports false.
            connected = true;
            hasErrors = false;
            dataBusy = false;
            return true;
        } catch (Exception ioe) {
            return false;
        }
    }


    public boolean resetConnection() {
        // Quits or disconnects the old session when possible. Any Throwable from that step is
        // ignored.
        try {
            try {
                if (session.isConnected() && !dataBusy) {
                    dataBusy = true;
                    session.quit();
                    listener.onStatus(session.getResponse());
                }
            } catch (Exception e) {
                try {
                    session.disconnect();
                } catch (Exception ex) {}
            }
        } catch (Throwable t) {
            // the connection state is reset below in any case
        }
        // Fresh tables replace the listing, size and date caches. knownDirs and remoteSeparator
        // keep their values while serverType returns to SERVER_UNIX, and the method always returns
        // true.
        listingCache = new Hashtable();
        sizeCache = new Hashtable();
        dateCache = new Hashtable();
        session = null;
        connected = false;
        serverType = SERVER_UNIX;
        dataBusy = false;
        return true;
    }


    public boolean isPassive() {
        return passive;
    }


    public void setPlatformMode(int mode) {
        platformMode = mode;
    }


    public int getPlatformMode() {
        return platformMode;
    }


    // creates the remote directory and all of its parents
    public boolean makeRemoteDirs(String path) {
        // The browseRoot test here is case-sensitive, unlike the one in changeDirectory.
        if (!path.startsWith(browseRoot)) {
            listener.onStatus("Browsing is limited to " + browseRoot + " and it's sub-directories.\n");
            return false;
        }
        if (isConnected() && !dataBusy) {
            try {
                dataBusy = true;
                // Walks the path one segment at a time, building the prefix and testing each level
                // with ensureRemoteDir. Example: /a/b checks /a, creating it if missing, then
                // /a/b. The leading "/" is added only when "/" is the separator.
                StringTokenizer t = new StringTokenizer(path, getRemoteSeparator());
                String dir = "";
                if (getRemoteSeparator().equals("/")) dir += getRemoteSeparator();
                String reply = "";
                while (t.hasMoreTokens()) {
                    dir += t.nextToken();
                    if (!ensureRemoteDir(dir)) {
                        try {
                            // A MKDIR failure on an intermediate level is tolerated so the walk
                            // can go on. The exception is a reply mentioning a quota, which is
                            // shown without its code and stops the walk. A failure on the last
                            // level reports the reply and returns false.
                            session.mkdir(dir);
                            reply = session.getResponse();
                            knownDirs.put(dir, dir);
                        } catch (FtpException e) {
                            reply = session.getResponse();
                            dataBusy = false;
                            if (reply.toLowerCase().indexOf("quota") != -1) {
                                listener.onStatus(session.getLastCommand() + "\n");
                                listener.onStatus(reply);
                                listener.onMessage(listener.getSettings().getProperty("DIALOG.ERROR.TITLE"),
                                        reply.substring(4, reply.length())
                                                .trim());
                                return false;
                            } else {
                                if (!t.hasMoreTokens()) {
                                    listener.onStatus(session.getLastCommand() + "\n");
                                    listener.onStatus(reply);
                                    return false;
                                }
                            }
                        }
                    } else if (!t.hasMoreTokens()) {
                        // If the final level already exists, nothing is created and the method
                        // returns false, so callers that only need the folder test ensureRemoteDir
                        // first.
                        dataBusy = false;
                        listener.onStatus("Directory already exists.");
                        return false;
                    }
                    dir += getRemoteSeparator();
                }
                // Reports only the last command and reply of the walk.
                listener.onStatus(session.getLastCommand() + "\n");
                listener.onStatus(reply);
                dataBusy = false;
                return true;
            } catch (Exception e) {
                listener.onStatus(session.getLastCommand());
                listener.onStatus(session.getResponse());
            }
            dataBusy = false;
            return false;
        }
        return false;
    }


    protected Vector listPathEntries(String path) throws Exception {
        // Lists without a cancellation callback.
        return listPathWithCallback(path, (OptionState) null);
    }


    protected Vector listPathWithCallback(String path, OptionState cb) throws
            Exception {
        // Folders themselves are included in the result.
        return collectPaths(path, cb, true);
    }


    protected Vector collectPaths(String path, OptionState cb, boolean includeFolders) throws
            Exception {
        // Collects the local files inside a path, descending into subdirectories
        String requestFileName = new StringTokenizer(path, "<").nextToken();
        // Only the text before the first "<" is a path, so listing row strings can be passed in as
        // they are. The result holds local paths, depth-first, with each folder listed before its
        // contents.
        Vector v = new Vector();
        // prevents going back if filter is on
        if (requestFileName.indexOf(".." + getPathSeparator()) != -1) return v;
        // A trailing separator is cut so that File gives the folder's own name to matchesFilter.
        if (requestFileName.endsWith(getPathSeparator())) {
            requestFileName = requestFileName.substring(0, requestFileName.length() - 1);
        }
        File f = new File(requestFileName);
        // matchesFilter sees only the last name, so a filtered folder hides its whole subtree.
        if (!matchesFilter(f.getName())) return v;
        if (f.isFile()) { // a single file... return in a vector
            // extensionFilter applies to files only; folders are always walked.
            if (extensionFilter.size() == 0 || extensionFilter.contains(getExtension(requestFileName))) {
                v.addElement(requestFileName);
            }
            return v;
        } else if (f.isDirectory()) { // its a directory
            // With includeFolders false the result holds only files, which expandFileList relies
            // on.
            if (!skipDirTree && includeFolders) v.addElement(requestFileName); // include directory itself
            String stock[] = f.list();
            // A cancelled callback stops the walk after the current child, and the partial list is
            // returned.
            for (int i = 0; i < stock.length && (cb == null || !cb.isCancelled()); i++) {
                v = appendVector(v, collectPaths(requestFileName + getPathSeparator() +
                        stock[i], cb, includeFolders));
            }
            return v;
        } else { // perhaps a wildcard search string?
            // A path that is neither a file nor a folder is taken as a pattern only when it
            // contains "*". The part after the last separator is matched against each name in the
            // parent folder, and every match is collected. Example: C:\docs\*.txt collects each
            // .txt file in C:\docs and walks any folder whose name ends in .txt.
            if (requestFileName.indexOf("*") != -1) {
                String path2 = requestFileName.substring(0, requestFileName.lastIndexOf(getPathSeparator()));
                String filter = requestFileName.substring(requestFileName.lastIndexOf(getPathSeparator()) + 1,
                        requestFileName.length());
                String[] dirList = new File(path2).list();
                for (int i = 0; i < dirList.length && (cb == null || !cb.isCancelled()); i++) {
                    if (wildcardMatch(dirList[i], filter)) {
                        v = appendVector(v, collectPaths(path2 + getPathSeparator() +
                                dirList[i], cb, includeFolders));
                    }
                }
            }
        }
        return v;
    }


    public String getCurrentAbsolutePath() {
        // On a backslash platform "\" is the drive list. getAbsolutePath would turn it into a
        // drive root, so it is returned unchanged.
        String abspath = currentDir.getAbsolutePath();
        if (usesBackslashPaths() && currentDir.toString().equals("\\")) return "\\";
        return abspath;
    }


    public void goUpLocal() {
        // From a three-character drive root such as C:\ the browser goes to the drive list.
        // Otherwise parentDir becomes current and the new parent comes from cutting parentDir at
        // its last separator. Example: parentDir C:\data gives newCurrent C:, which has no
        // separator and becomes C:\; currentDir is then C:\data and parentDir C:\.
        String newCurrent = "";
        if (usesBackslashPaths() && currentDir.toString().length() == 3) { // c:\ root
            currentDir = new File("\\");
            parentDir = new File("\\");
        } else {
            newCurrent = parentDir.toString().substring(0, parentDir.toString().lastIndexOf(getPathSeparator()));
            if (usesBackslashPaths() && newCurrent.startsWith("\\")) newCurrent = newCurrent.substring(1, newCurrent.length());
            if (newCurrent.lastIndexOf(getPathSeparator()) == -1) newCurrent += getPathSeparator();
            currentDir = parentDir;
            if (usesBackslashPaths() && currentDir.toString().length() == 3) {
                parentDir = new File("\\");
            } else {
                parentDir = new File(newCurrent);
            }
        }
        // Moving up always resets the local sort to name ascending.
        sortMode = SORT_NAME;
        sortAscending = true;
    }


    public ConnectTask connectAsync(String user, String password) {
        // The credentials are stored before the thread starts, because connectAndLogin and later
        // reconnects read them from the fields. The returned task can be observed for progress and
        // polled with isFinished and isFailed.
        loginUser = user;
        loginPassword = password;
        ConnectTask task = new ConnectTask(this);
        new Thread(task).start();
        return task;
    }


    void connectPlain() throws Exception {
        // The last argument is true only in PLATFORM_DEFAULT, the same test connectService uses
        // for setPrivileged.
        session = new PlainFtpSession(host, port, dataTimeout, retryLimit, portOverride,
                        useFirstAttempt, getPlatformMode() == PLATFORM_DEFAULT);
        session.setDebug(debug);
    }


    void connectTransfer() throws Exception {}


    void connectHttp() throws Exception {}


    void connectService() throws Exception {
        // Settings reach the session before any command: classic Mac sets setDisconnectAfter,
        // usingDataFlag goes to setPs, keepDates to setCompressed and httpResume to
        // setResumeAllowed.
        session = new ServiceSession(host, port, getRemoteDirText());
        session.setDebug(debug);
        session.setPrivileged(getPlatformMode() == PLATFORM_DEFAULT);
        ((ServiceSession) session).setDisconnectAfter(isMacClassic());
        session.setPassive(passive);
        ((ServiceSession) session).setPs(isUsingDataFlag());
        ((ServiceSession) session).setCompressed(isKeepDates());
        ((ServiceSession) session).setResumeAllowed(isHttpResume());
        listener.onStatus("Service forwarding agent: " + getRemoteDirText() + "\n");
    }


    void connectAuto() throws Exception {
        // Direct mode and the value 2 try a plain session and pin the mode to MODE_DIRECT. Any
        // exception from the chosen connect switches to a service session and MODE_SERVICE, so the
        // mode read after connecting is the one that worked.
        try {
            if (getTransferMode() == FtpClient.MODE_DIRECT || getTransferMode() == 2) {
                connectPlain();
                setTransferMode(FtpClient.MODE_DIRECT);
            } else if (getTransferMode() == FtpClient.MODE_TRANSFER) {
                connectTransfer();
                setTransferMode(FtpClient.MODE_TRANSFER);
            } else if (getTransferMode() == FtpClient.MODE_HTTP) {
                connectHttp();
                setTransferMode(FtpClient.MODE_HTTP);
            }
        } catch (Exception ex) {
            connectService();
            setTransferMode(FtpClient.MODE_SERVICE);
        }
    }


    // returns 0 on success, 1 on a connect error and 2 on a logon error
    public int connectAndLogin() {
        // With a non-empty roots list, the host must match at least one pattern by wildcardMatch.
        // Example: roots holding *.lan accept files.lan and refuse files.net. A refused host is
        // reported as a connect error, 1.
        Vector roots = getRoots();
        if (roots.size() != 0) {
            boolean allow = false;
            for (int i = 0; i < roots.size(); i++) {
                String root = roots.elementAt(i).toString();
                if (wildcardMatch(host, root)) allow = true;
            }
            if (!allow) return 1;
        }
        try {
            // Nothing happens when the client already counts as connected or is busy, and that
            // case also returns 1.
            if (!checkConnected(false) && !dataBusy) {
                try {
                    if (useAutoConnect) connectAuto();
                    else if (getTransferMode() == FtpClient.MODE_DIRECT) connectPlain();
                    else if (getTransferMode() == FtpClient.MODE_SERVICE) connectService();
                    else if (getTransferMode() == FtpClient.MODE_TRANSFER) connectTransfer();
                    else if (getTransferMode() == FtpClient.MODE_HTTP) connectHttp();
                    else if (getTransferMode() == 2) connectAuto();
                    loginMessage = session.getResponse();
                    listener.onStatus(loginMessage);
                } catch (NoRouteToHostException nre) {
                    return 1;
                } catch (UnknownHostException uhe) {
                    return 1;
                } catch (ConnectException ce) {
                    listener.onError(ce);
                    return 1;
                } catch (FtpProtocolException se) {
                    listener.onError(se);
                    return 1;
                }
                // A login failure returns 2 only outside service mode. In service mode it is
                // reported as a connect error, 1, after the connection is dropped.
                if (transferMode != FtpClient.MODE_TRANSFER) {
                    try { // attempt login
                        dataBusy = true;
                        session.login(loginUser, loginPassword);
                        // Passive mode is pushed to the session right after login.
                        session.setPassive(passive);
                        dataBusy = false;
                    } catch (IOException e) {
                        listener.onStatus(session.getResponse()); // prints failure
                        resetConnection();
                        listener.onStatus(e.toString() + "\n");
                        dataBusy = false;
                        if (transferMode == MODE_SERVICE) return 1;
                        return 2;
                    }
                }
                dataBusy = true;
                String resp = session.getResponse(); // checks password
                dataBusy = false;
                listener.onStatus(resp);
                connected = true;
                // check for separators
                fetchRemoteDirOnce();
                // fetchRemoteDirOnce has just stored the PWD path. A backslash path with no slash
                // switches the separator to a backslash; anything else keeps "/", the empty root
                // included. Example: C:\home gives "\", while /home and an empty root give "/".
                remoteSeparator = (remoteDir.indexOf("/") != -1 || remoteDir.indexOf("\\") == -1) ? "/" : "\\";
                dataBusy = true;
                listener.onStatus(session.getResponse());
                dataBusy = false;
                return 0;
            }
            return 1;
        } catch (Exception ioe) {
            listener.onError(ioe);
            resetConnection();
            dataBusy = false;
            return 1;
        }
    }


    boolean ensureRemoteDir(String dir) {
        // An empty path counts as existing; the root reaches here as empty because callers strip
        // trailing separators.
        if (dir.equals("")) return true;
        if (dir.endsWith(getRemoteSeparator())) {
            dir = dir.substring(0, dir.length() - 1);
        }
        // has been created or confirmed
        if (knownDirs.contains(dir)) return true;
        // Probes with CWD into the folder and back to the remembered current folder. This moves
        // the server's working folder, so the session must be idle. After a failure, CWD is still
        // sent back to the current folder.
        String currentDir = getCurrentRemoteDir(false);
        if (currentDir.compareTo("") == 0) currentDir = getRemoteSeparator();
        try {
            session.cwd(dir);
            session.getResponse();
            session.cwd(currentDir);
            session.getResponse();
            knownDirs.put(dir, dir);
            return true;
        } catch (Exception e) {
            session.getResponse();
        }
        try {
            session.cwd(currentDir);
            session.getResponse();
        } catch (IOException e) {}
        return false;
    }


    boolean ensureParentCached(String filename) {
        // Lists the parent folder when it isn't cached, which fills sizeCache, then reports
        // whether the file appeared there. Example: /up/a.txt lists /up, and /a.txt lists the
        // root. The server is taken into the parent and back.
        String file = filename.substring(filename.lastIndexOf(getRemoteSeparator()) + 1,
                filename.length());
        String path = filename.substring(0, filename.lastIndexOf(getRemoteSeparator()));
        if (path.equals("")) path = getRemoteSeparator();
        if (!listingCache.containsKey(path)) {
            String currentDir = getCurrentRemoteDir(false);
            if (currentDir.compareTo("") == 0) currentDir = getRemoteSeparator();
            if (changeDirectory(path)) {
                listRemoteDirectory();
                changeDirectory(currentDir);
            }
        }
        return sizeCache.containsKey(filename);
    }


    public boolean makeDirs(String dirName) {
        return new File(dirName).mkdirs();
    }


    public boolean goBack() {
        // MVS paths are walked with CDUP and the server's PWD. Other servers get a parent computed
        // locally by goUpRemote.
        if (serverType == SERVER_MVS) return cdUp();
        else return goUpRemote();
    }


    public boolean cdUp() {
        // After CDUP the folder is read back from the server with PWD rather than computed.
        if (isConnected() && !dataBusy) {
            try {
                dataBusy = true;
                session.cdup();
                listener.onStatus(session.getLastCommand() + "\n");
                listener.onStatus(session.getResponse());
                dataBusy = false;
                remoteDir = fetchRemoteDir();
                sortColumnAscending = true;
                return true;
            } catch (Exception e) {
                dataBusy = true;
                String reply = session.getResponse();
                listener.onStatus(reply);
                dataBusy = false;
                sortColumnAscending = true;
                return false;
            }
        }
        return false;
    }


    public boolean goUpRemote() {
        // return to parent of remote directory
        String newParent = "";
        // Computes the parent from remoteDir by cutting at the last separator and then at a
        // trailing separator. Example: /pub/docs gives /pub, and /pub gives an empty string, the
        // root. When there is no separator, substring throws and the separator itself is used,
        // which the next step trims to empty.
        String newCurrent = "";

        if (remoteDir.compareTo("") != 0) {
            newCurrent = remoteDir;
        } else {
            newCurrent = "/";
        }
        try {
            newParent = newCurrent.substring(0, newCurrent.lastIndexOf(getRemoteSeparator()));
        } catch (Exception e) {
            newParent = getRemoteSeparator();
        }
        if (newParent.endsWith(getRemoteSeparator())) newParent = newParent.substring(0, newParent.length() - 1);
        // This limit check is case-insensitive, and an empty browseRoot allows everything.
        if (newParent.toLowerCase().startsWith(browseRoot.toLowerCase())) {
            if (isConnected() && !dataBusy) {
                try {
                    try {
                        dataBusy = true;
                        // CDUP is sent, but remoteDir takes the computed parent rather than a PWD
                        // reply.
                        session.cdup();
                        listener.onStatus(session.getLastCommand() + "\n");
                        listener.onStatus(session.getResponse());
                        dataBusy = false;
                    } catch (SocketException e) {
                        // A socket error leads to one reconnect and one more CDUP when retryOnFail
                        // is set; otherwise it is reported and false is returned.
                        if (retryOnFail && reconnect(getCurrentRemoteDir(false))) {
                            dataBusy = true;
                            session.cdup();
                            listener.onStatus(session.getLastCommand() + "\n");
                            listener.onStatus(session.getResponse());
                            dataBusy = false;
                        } else {
                            listener.onStatus(e.toString() + "\n");
                            dataBusy = false;
                            return false;
                        }
                    }
                    remoteDir = newParent;
                    sortColumnAscending = true;
                    return true;
                } catch (Exception e) {
                    // On a failure the last reply line decides: a 5xx keeps the session, and other
                    // errors reconnect and retry the move when retryOnFail is set, or mark the
                    // connection lost.
                    dataBusy = true;
                    String reply = session.getResponse(); // record response
                    StringTokenizer t = new StringTokenizer(reply, "\n");
                    while (t.hasMoreTokens()) reply = t.nextToken();
                    listener.onStatus(reply + "\n");
                    if (!reply.startsWith("5")) {
                        if (retryOnFail && reconnect(getCurrentRemoteDir(false))) {
                            goUpRemote();
                        } else {
                            notifyConnectionLost();
                            hasErrors = true;
                        }
                    }
                    dataBusy = false;
                }
            }
        } else {
            listener.onStatus(listener.getSettings().getProperty("MESSAGE.BROWSING.LIMIT") + " " +
                           browseRoot + "\n");
        }
        return false;
    }


    private boolean moveToTrash(String filePath) {
        // Only a Mac JVM has a trash here. A false result makes deleteRecursive fall back to a
        // plain delete.
        if (!isMacVendorJvm()) return false;
        try {
            String trashPath = findSpecialFolder(5);
            if (trashPath.equals("/")) return false;
            Pathname path = new Pathname(new File(filePath));
            Pathname trashDir = new Pathname(new File(trashPath));
            fileForker.usePathname(path);
            String newname = fileForker.getLeafName();
            String newPathname = trashPath + "/" + newname;
            // When a same-named item is already in the trash, the source leaf gets the first free
            // numeric suffix, checked in both the trash and the source folder. Example: with a.txt
            // and a.txt.1 in the trash, the file is renamed a.txt.2 and then moved.
            if (new File(newPathname).exists()) {
                int count = 1;
                while (new File(newPathname + "." + count).exists() || new File(filePath + "." + count).exists()) count++;
                fileForker.renameLeaf(fileForker.getLeafName() + "." + count);
            }
            fileForker.moveTo(trashDir);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public String[] listRoots() {
        // Drive letters on backslash platforms, volume names on a Mac JVM, and the single root "/"
        // elsewhere.
        String[] roots = { "/" };
        if (usesBackslashPaths()) return listWindowsDrives();
        if (isMacVendorJvm()) return listMacVolumes();
        return roots;
    }


    private String[] listMacVolumes() {
        Vector v = new Vector();
        // Classic Mac volumes are the entries of "/". OS X volumes are the entries of /Volumes,
        // with Mac_OS_X added first before 10.3. Each name goes through matchesFilter.
        if (isMacClassic()) {
            String contents[] = new File("/").list();
            for (int i = 0; i < contents.length; i++) {
                if (matchesFilter(contents[i])) v.addElement(contents[i]);
            }
        } else if (isMacOSX()) {
            if (!isMacOSX103OrLater()) v.addElement("Mac_OS_X");
            String contents[] = new File("/Volumes").list();
            for (int i = 0; i < contents.length; i++) {
                if (matchesFilter(contents[i])) v.addElement(contents[i]);
            }
        }
        String[] vols = new String[v.size()];
        v.copyInto(vols);
        return vols;
    }


    private String[] listWindowsDrives() {
        Vector v = new Vector();
        String[] driveLetters = { "A:\\", "C:\\", "D:\\", "E:\\", "F:\\", "G:\\", "H:\\", "I:\\",
                                  "J:\\", "K:\\", "L:\\", "M:\\", "N:\\", "O:\\", "P:\\", "Q:\\",
                                  "R:\\", "S:\\", "T:\\", "U:\\", "V:\\", "W:\\", "X:\\", "Y:\\",
                                  "Z:\\" };
        // On a JVM for which isSunJvm is true, the security manager is cleared while drives are
        // probed and restored afterwards.
        SecurityManager ofSecurityManager = null;
        // Save the former SecurityManager.
        if (isSunJvm()) {
            ofSecurityManager = System.getSecurityManager();
            System.setSecurityManager(null);
        }
        // listRoots is called by reflection when supportsRootListing allows it. If that fails or
        // isn't supported, each letter is probed with exists. The letter list has no B, and A is
        // added without an exists check.
        if (supportsRootListing()) {
            try {
                Class cl = (fileClass == null ? (fileClass = loadClass("java.io.File")) : fileClass);
                Method m = cl.getMethod("listRoots", null);
                File roots[] = (File[]) m.invoke(null, null);
                for (int i = 0; i < roots.length; i++) {
                    if (matchesFilter(roots[i].getAbsolutePath())) v.addElement(roots[i].getAbsolutePath());
                }
            } catch (Exception e) {
                v.addElement(driveLetters[0]);
                for (int i = 1; i < driveLetters.length; i++) {
                    File f = new File(driveLetters[i]);
                    if (matchesFilter(f.getAbsolutePath()) && f.exists()) v.addElement(driveLetters[i]);
                }
            }
        } else {
            if (matchesFilter(new File(driveLetters[0]).getAbsolutePath())) v.addElement(driveLetters[0]);
            for (int i = 1; i < driveLetters.length; i++) {
                File f = new File(driveLetters[i]);
                if (matchesFilter(f.getAbsolutePath()) && f.exists()) v.addElement(driveLetters[i]);
            }
        }
        // Restore the former SecurityManager.
        if (isSunJvm()) System.setSecurityManager(ofSecurityManager);
        String[] drives = new String[v.size()];
        v.copyInto(drives);
        return drives;
    }


    private boolean shellDeleteToTrash(Vector v) {
        return shellDelete(v, true);
    }


    private boolean shellDelete(Vector v, boolean use_trash) {
        // Runs only under PLATFORM_WINDOWS. Each path, with any trailing separator cut, is
        // followed by a NUL, and one more NUL follows the last path when there is more than one.
        if (getPlatformMode() != PLATFORM_WINDOWS) return false;
        String pathsFiles = "";
        for (int i = 0; i < v.size(); i++) {
            String aFile = v.elementAt(i).toString();
            if (aFile.endsWith(getPathSeparator())) {
                aFile = aFile.substring(0, aFile.length() - 1);
            }
            pathsFiles += aFile + "\000";
        }
        if (v.size() > 1) pathsFiles += "\000";
        try {
            int pointer = DllLib.stringToCoTaskMem(pathsFiles);
            SHFILEOPSTRUCT info = new SHFILEOPSTRUCT();
            info.pFrom = pointer;
            info.wFunc = 3; // FO_DELETE
            if (use_trash) info.fFlags = 64; // FOF_ALLOWUNDO
            else info.fFlags = 84; // FOF_ALLOWUNDO | FOF_NOCONFIRMATION | FOF_SILENT
            // A non-zero result becomes an exception reported through the listener, and false is
            // returned. The buffer is freed before that check.
            int result = Shell32.SHFileOperation(info);
            DllLib.freeCoTaskMem(pointer);
            if (result != 0) {
                throw new Exception("Shell delete failed with error code " + result);
            }
            return true;
        } catch (Exception e) {
            listener.onError(e);
        }
        return false;
    }


    void deleteLocal(String filename) {
        // Goes through the trash when the platform has one.
        deleteRecursive(filename, false);
    }


    void deleteRecursive(String filename, boolean noTrash) {
        // A path ending in .. plus a separator is ignored, so a listing's parent entry can't lead
        // the delete into the parent folder.
        if (filename.endsWith(".." + getPathSeparator())) return;
        if (filename.endsWith(getPathSeparator())) {
            filename = filename.substring(0, filename.length() - 1);
        }
        boolean moveOk = false;
        // On a Mac JVM the item goes to the trash unless noTrash is set. Otherwise, or when the
        // move fails, folders are emptied depth-first and then removed. Failures of File.delete
        // are not reported.
        if (isMacVendorJvm() && !noTrash) moveOk = moveToTrash(filename);
        if (!moveOk) {
            File f = new File(filename);
            if (f.isDirectory()) {
                String[] contents = f.list();
                for (int i = 0; i < contents.length; i++) {
                    deleteRecursive(filename + getPathSeparator() + contents[i], noTrash);
                }
                f.delete();
                return;
            }
            f.delete();
        }
    }


    public void deleteWithoutTrash(String filename) {
        deleteRecursive(filename, true);
    }


    public boolean deleteFiles(Vector toDelete) {
        return deleteFilesOpt(toDelete, false);
    }


    public boolean deleteFilesOpt(Vector toDelete, boolean nomove) {
        // When isMicrosoftJvm is true and nomove is not set, the list goes to shellDeleteToTrash.
        // Otherwise a single entry containing "*" is expanded through collectPaths, and each entry
        // is deleted with deleteLocal. LOCAL_CHANGED fires and true is returned whatever the
        // deletes did.
        if (!isMicrosoftJvm() || nomove) {
            if (toDelete.size() == 1 && toDelete.elementAt(0).toString().indexOf("*") != -1) {
                String pattern = toDelete.elementAt(0).toString();
                try {
                    toDelete = collectPaths(pattern, null, true);
                } catch (Exception e) {
                    listener.onError(e);
                    return false;
                }
            }
            for (int i = 0; i < toDelete.size(); i++) {
                deleteLocal((String) toDelete.elementAt(i));
            }
        } else shellDeleteToTrash(toDelete);
        notifyDirChanged();
        return true;
    }


    /**
     * Paths within browseRoot are checked case-insensitively. ".." anywhere is refused when
     * limitedBrowsing is set, a ".." segment whenever browseRoot is set, and a leading ".." just
     * goes up one level.
     */
    public boolean changeDirectory(String path) {
        // A leading .. means one level up, handled by goBack, whatever follows it.
        if (path.trim().startsWith("..")) {
            return goBack();
        }
        // The last segment must pass matchesFilter, so hidden or filtered folders can't be entered
        // by name.
        if (!matchesFilter(path.substring(path.lastIndexOf(getRemoteSeparator()) + 1))) return false;
        // An empty path means the root.
        if (path.compareTo("") == 0) {
            path = getRemoteSeparator();
        }
        // Absolute paths are checked against browseRoot at once.
        if (path.startsWith(getRemoteSeparator())) {
            if (!path.toLowerCase().startsWith(browseRoot.toLowerCase())) {
                listener.onStatus("Browsing is limited to " + browseRoot + " and it's sub-directories.\n");
                return false;
            }
            if ((path.indexOf("..") != -1 && limitedBrowsing) ||
                    (browseRoot.length() > 0 && hasParentSegment(path))) {
                listener.onStatus("Browsing is limited to " + browseRoot + " and it's sub-directories.\n");
                return false;
            }
        } else if (getRemoteSeparator().equals("/")) {
            // With "/" as separator, a relative name is joined onto the current folder before the
            // checks. Example: current /pub with docs gives /pub/docs; at the root the current
            // folder is empty, which gives /docs. With other separators, relative names are sent
            // unchanged.
            path = getCurrentRemoteDir(false) + getRemoteSeparator() +
                              path;
            if (!path.toLowerCase().startsWith(browseRoot.toLowerCase())) {
                listener.onStatus("Browsing is limited to " + browseRoot + " and it's sub-directories.\n");
                return false;
            }
            if ((path.indexOf("..") != -1 && limitedBrowsing) ||
                    (browseRoot.length() > 0 && hasParentSegment(path))) {
                listener.onStatus("Browsing is limited to " + browseRoot + " and it's sub-directories.\n");
                return false;
            }
        }
        // The current folder gets the same trailing-separator form as the request, so /pub and
        // /pub/ compare equal. An equal request returns true without sending a command.
        String curDir = getCurrentRemoteDir(false);
        if (path.endsWith(getRemoteSeparator())) {
            if (!curDir.endsWith(getRemoteSeparator())) curDir += getRemoteSeparator();
        } else {
            if (curDir.endsWith(getRemoteSeparator())) curDir = curDir.substring(0, curDir.length() - 1);
        }
        if (curDir.equals(path)) return true;
        if (isConnected() && !dataBusy) {
            try {
                dataBusy = true;
                session.cwd(path);
                listener.onStatus(session.getLastCommand() + "\n");
                listener.onStatus(session.getResponse());
                dataBusy = false;
                // remoteDir takes the path as sent, keeping any trailing separator.
                remoteDir = path;
                return true;
            } catch (Exception e) {
                // Only the last reply line counts. A 5xx leaves the session up. Outside
                // MODE_TRANSFER, other errors reconnect and retry the whole call when retryOnFail
                // is set, or mark the connection lost.
                String reply = session.getResponse(); // record response
                StringTokenizer t = new StringTokenizer(reply, "\n");
                while (t.hasMoreTokens()) reply = t.nextToken();
                listener.onStatus(session.getLastCommand() + "\n");
                listener.onStatus(reply + "\n");
                if (!reply.startsWith("5") && transferMode != MODE_TRANSFER) {
                    if (retryOnFail && reconnect(getCurrentRemoteDir(false))) {
                        return changeDirectory(path);
                    }
                    notifyConnectionLost();
                    hasErrors = true;
                }
                dataBusy = false;
            }
        }
        return false;
    }


    private boolean hasParentSegment(String path) {
        // Splits on both separators and looks for a whole .. segment. Example: /pub/../etc is
        // true, while /pub/a..b is false.
        StringTokenizer st = new StringTokenizer(path, "/\\");
        while (st.hasMoreTokens()) {
            if (st.nextToken().trim().equals("..")) return true;
        }
        return false;
    }


    String getExtension(String file) {
        // A name without a dot is returned whole and not lowercased; otherwise the text after the
        // last dot is returned lowercased. Example: Report.TXT gives txt, README gives README. On
        // a full path the last dot may sit in a folder name: C:\my.docs\notes gives docs\notes.
        if (file.indexOf(".") == -1) return file;
        return file.substring(file.lastIndexOf(".") + 1, file.length()).toLowerCase();
    }


    protected static Vector appendVector(Vector v1, Vector v2) {
        // Adds v2's elements to v1 in order and returns v1 itself, not a copy.
        for (int i = 0; i < v2.size(); i++) {
            v1.addElement(v2.elementAt(i));
        }
        return v1;
    }


    Vector filterUpToDate(Vector entries) {
        String currentRemoteDir = getCurrentRemoteDir(false);
        for (int i = 0; i < entries.size(); i++) {
            String file = entries.elementAt(i).toString();
            String unixFile = "";
            // Entries must sit under the current local folder, since that folder's length is cut
            // off the front.
            String localFile = file.substring(getCurrentAbsolutePath().length(), file.length());
            if (getPathSeparator().compareTo("\\") == 0) {
                unixFile = localFile.replace(getPathSeparator().charAt(0),
                                             '/');
            } else unixFile = localFile;
            if (!currentRemoteDir.endsWith(getRemoteSeparator())) {
                currentRemoteDir += getRemoteSeparator();
            }
            if (unixFile.startsWith(getRemoteSeparator())) {
                unixFile = unixFile.substring(1, unixFile.length());
            }
            String remoteFile = currentRemoteDir + unixFile;
            long remoteSize = remoteFileSize(remoteFile);
            long localSize = localFileLength(file);
            // A missing remote file gives -1, which never equals a local length, so such entries
            // are kept.
            if (remoteSize == localSize) {
                boolean mod = false;
                if (checkTimes) {
                    // Example: a 2-minute tolerance is 120000 ms taken off the remote time before
                    // comparing. A remote file with no known date counts as changed.
                    long tolerance = 60000 * timeToleranceMinutes;
                    Date remoteDate = remoteModifiedDate(remoteFile);
                    if (remoteDate != null) remoteDate = new Date(remoteDate.getTime() - tolerance);
                    Date localDate = localModifiedDate(file);
                    if (remoteDate == null || localDate.after(remoteDate)) mod = true;
                }
                if (!mod) {
                    // Removing an entry shifts later entries down, so the index steps back to test
                    // the next one.
                    entries.removeElementAt(i);
                    i--;
                }
            }
        }
        return entries;
    }


    long localFileLength(String file) {
        // a: returns 0 without touching the drive, and a missing file also counts as 0.
        if (file.equalsIgnoreCase("a:")) return 0;
        if (!new File(file).exists()) return 0;
        return new File(file).length();
    }


    long remoteFileSize(String filename) {
        // MVS answers 0 without asking. Otherwise the cache is tried first. Then the parent
        // folder, cut at the last "/" whatever remoteSeparator is, is confirmed with
        // ensureRemoteDir and listed, which fills sizeCache. -1 means the folder or the file
        // wasn't found. Listing moves the server into that folder and back.
        if (serverType == SERVER_MVS) {
            return 0;
        }
        if (sizeCache.containsKey(filename)) return ((Long) sizeCache.get(filename)).longValue();
        String path = filename.substring(0, filename.lastIndexOf("/"));
        if (!ensureRemoteDir(path)) return -1;
        if (!listingCache.containsKey(path) || !sizeCache.containsKey(filename)) {
            String currentDir = getCurrentRemoteDir(false);
            if (changeDirectory(path)) {
                listRemoteDirectory();
                changeDirectory(currentDir);
            }
        }
        return sizeCache.containsKey(filename) ? ((Long) sizeCache.get(filename)).longValue() : -1;
    }


    Date localModifiedDate(String file) {
        // A bare drive such as C: and a missing file both get the current time, so filterUpToDate
        // treats them as newer than the server copy.
        if (usesBackslashPaths() && file.endsWith(":") && file.length() == 2) return new Date();
        if (!new File(file).exists()) return new Date();
        return new Date(new File(file).lastModified());
    }


    public int countEntriesIn(String path, OptionState cb) {
        // The count and the summed lengths go into the caches only when the walk wasn't cancelled;
        // a cancelled walk returns its partial count without caching it. Folders are counted too,
        // since listPathWithCallback keeps them.
        if (countCache.containsKey(path)) return ((Integer) countCache.get(path)).intValue();
        long fileLength = 0;
        Vector v = null;
        try {
            v = listPathWithCallback(path, cb);
        } catch (Exception e) {
            v = new Vector();
        }
        for (int i = 0; i < v.size(); i++) {
            fileLength += new File(v.elementAt(i).toString()).length();
        }
        if (!totalSizeCache.containsKey(path) && (cb == null || !cb.isCancelled())) {
            totalSizeCache.put(path, new Long(fileLength)); // not interrupted
        }
        if (cb == null || !cb.isCancelled()) {
            countCache.put(path, new Integer(v.size()));
        }
        return v.size();
    }


    public long localTotalSize(String path) {
        // Shares totalSizeCache and countCache with countEntriesIn, so a walk done by either
        // method serves the other. Unlike countEntriesIn it always caches its total, since it
        // can't be cancelled.
        if (totalSizeCache.containsKey(path)) {
            return ((Long) totalSizeCache.get(path)).longValue();
        }
        long fileLength = 0;
        Vector v = null;
        try {
            v = listPathEntries(path);
        } catch (Exception e) {
            v = new Vector();
        }
        for (int i = 0; i < v.size(); i++) {
            fileLength += new File(v.elementAt(i).toString()).length();
        }
        if (!countCache.containsKey(path)) {
            countCache.put(path, new Integer(v.size()));
        }
        totalSizeCache.put(path, new Long(fileLength));
        return fileLength;
    }


    public Vector expandFileList(Vector selectedEntries) {
        // Expands each selection to the files inside it, leaving folders out. A failing entry is
        // reported and skipped.
        Vector newList = new Vector();
        for (int i = 0; i < selectedEntries.size(); i++) {
            try {
                newList = appendVector(newList, collectPaths((String) selectedEntries.elementAt(i),
                        null, false));
            } catch (Exception e) {
                listener.onError(e);
            }
        }
        return newList;
    }


    public long totalSizeOf(Vector selectedEntries) {
        long size = 0;
        for (int i = 0; i < selectedEntries.size(); i++) {
            size += localTotalSize(selectedEntries.elementAt(i).toString());
        }
        return size;
    }


    public long remoteTotalSize(Vector selectedEntries) {
        long size = 0;
        for (int i = 0; i < selectedEntries.size(); i++) {
            size += remoteFileSize(selectedEntries.elementAt(i).toString());
        }
        return size;
    }


    public int countItems(Vector selectedEntries) {
        return countEntriesUpTo(selectedEntries, null, Integer.MAX_VALUE);
    }


    public int countEntriesUpTo(Vector selectedEntries, OptionState cb,
                                int maxAllowed) {
        int count = 0;
        int i = 0;
        while (i < selectedEntries.size() && count <= maxAllowed) {
            count += countEntriesIn(selectedEntries.elementAt(i).toString(),
                                    cb);
            i++;
        }
        return count;
    }


    Date remoteModifiedDate(String filename) {
        // Works like remoteFileSize, but null means unknown, which filterUpToDate treats as
        // changed. A cached listing that lacks the file also yields null without listing again.
        if (dateCache.containsKey(filename)) return (Date) dateCache.get(filename);
        String path = filename.substring(0, filename.lastIndexOf("/"));
        if (!ensureRemoteDir(path)) return null;
        if (!listingCache.containsKey(path)) {
            String currentDir = getCurrentRemoteDir(false);
            if (changeDirectory(path)) { // updates the file date cache
                listRemoteDirectory();
                changeDirectory(currentDir);
            }
        }
        return dateCache.containsKey(filename) ? (Date) dateCache.get(filename) : null;
    }


    public Vector listRemoteDirectory() {
        // Fetches and formats the current remote folder. MVS, OS/400 and Tandem get name-only
        // rows; other servers go through buildListing, which parses full LIST output. A null
        // result in direct mode is retried once in the other data connection mode, and the flipped
        // mode stays.
        Vector listing = null;
        try {
            if (serverType == SERVER_MVS || serverType == SERVER_OS400 || serverType == SERVER_TANDEM) {
                listing = listCurrentDir();
            } else {
                listing = buildListing();
            }
            listener.onStatus(session.getResponse());
            if (listing == null && transferMode == MODE_DIRECT) {
                // retry with the other data connection mode
                setPassive(!isPassive());
                session.setPassive(isPassive());
                if (serverType == SERVER_MVS || serverType == SERVER_OS400 || serverType == SERVER_TANDEM) {
                    listing = listCurrentDir();
                } else {
                    listing = buildListing();
                }
                listener.onStatus(session.getResponse());
            }
            // If direct mode still fails and the host doesn't start with 192.168. or 10.0., the
            // configured service endpoint is tried: the connection is rebuilt in service mode and
            // the folder is listed again. This branch can't run in service mode, so the recursive
            // call goes only one level deep.
            if (listing == null && transferMode == MODE_DIRECT && !host.startsWith("192.168.") && !host.startsWith("10.0.") &&
                    getRemoteDirText() != null && !getRemoteDirText().trim().equals("")) {
                resetConnection();
                setTransferMode(MODE_SERVICE);
                connectAndLogin();
                listing = listRemoteDirectory();
                // A failed fallback puts the client back in direct mode for the next attempt; a
                // service mode that was set up as such stays.
                if (listing == null && transferMode == MODE_SERVICE) {
                    setTransferMode(MODE_DIRECT);
                }
            }
            return listing;
        } catch (Exception ioe) {
            return null;
        }
    }


    public Vector readDirInfo() {
        Vector v = new Vector();
        if (!isConnected()) return null;
        // Reads a name-only listing in ASCII. A TransferWorker copies the data into dirinfo.txt in
        // the temp folder, and the join makes sure the copy is complete before the file is read.
        // Not being connected gives null, and so does any error.
        BufferedInputStream input = null;
        try {
            session.setAscii();
            input = session.listNames();
            listener.onStatus(session.getLastCommand() + "\n");
            listener.onStatus(session.getResponse());
            String targetFile = getTempDir() + getPathSeparator() + "dirinfo.txt";
            Thread t = new Thread(new TransferWorker("", 0L, 0L, input,
                    new BufferedOutputStream(new FileOutputStream(targetFile))));
            t.start();
            t.join();
            listener.onStatus(session.getResponse());
            BufferedReader reader = new BufferedReader(new FileReader(targetFile));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    reader.close();
                    return v;
                }
                v.addElement(line);
            }
        } catch (SocketException se) {
            v = null;
            try {
                if (input != null) input.close();
            } catch (IOException ioe) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        return v;
    }


    public Vector listCurrentRemote() {
        return listRemoteDir(getCurrentRemoteDir(false));
    }


    public Vector listRemoteDir(String currentDir) {
        // Served from listingCache when present. Otherwise a plain list, or a list with -a when
        // trace is on, is copied by a TransferWorker into a temp file named from the clock and a
        // random number, read line by line, and deleted. A successful result is cached under the
        // given folder, and that folder is added to knownDirs.
        if (!isConnected()) return null;
        Vector v = null;
        if (!listingCache.containsKey(currentDir)) {
            v = new Vector();
            BufferedInputStream input = null;
            try {
                session.setAscii();
                session.setPassive(isPassive());
                if (!traceEnabled) input = session.list();
                else input = session.listDir("-a");
                listener.onStatus(session.getLastCommand() + "\n");
                listener.onStatus(session.getResponse());
                String targetFile = getTempDir() + getPathSeparator() + new Date().getTime() + "" +
                             (Math.random() * 10000.0) + ".tmp";
                Thread t = new Thread(new TransferWorker("", 0L, 0L, input,
                        new BufferedOutputStream(new FileOutputStream(targetFile))));
                t.start();
                t.join();
                // Plain sessions read the transfer-complete reply here, before the listing file is
                // parsed.
                if (transferMode == MODE_DIRECT || transferMode == MODE_HTTP) {
                    ((PlainFtpSession) session).readTransferComplete();
                }
                listener.onStatus(session.getResponse());
                BufferedReader reader = new BufferedReader(new FileReader(targetFile));
                try {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            reader.close();
                            if (transferMode == MODE_HTTP) {
                                Thread.sleep(500L);
                            }
                            break;
                        }
                        v.addElement(line);
                        // Lines starting with d are folders. Tokens are skipped up to a month
                        // name, then day and time or year, and the rest of the line is the name,
                        // spaces included. Example: a folder row whose last fields are 4096,
                        // month, day, time and my docs records /pub/my docs as a known folder when
                        // listing /pub.
                        if (line.startsWith("d")) {
                            StringTokenizer tokens = new StringTokenizer(line);
                            tokens.nextToken(); // permissions
                            for (String month = tokens.nextToken(); monthNumber(month).compareTo("") == 0;
                                    month = tokens.nextToken()) {}
                            tokens.nextToken(); // day
                            tokens.nextToken(); // time or year
                            String filename = tokens.nextToken("\n\r\f").trim(); // allows spaces in filenames
                            filename = currentDir + getRemoteSeparator() + filename;
                            knownDirs.put(filename, filename);
                        }
                    }
                } finally {
                    reader.close();
                    new File(targetFile).delete();
                }
            } catch (SocketException se) {
                // On failure, if retryOnFail is set and a reconnect succeeds, the current folder
                // is listed again through listCurrentRemote.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ioe) {}
                }
                if (retryOnFail && reconnect(getCurrentRemoteDir(false))) {
                    return listCurrentRemote();
                }
                return null;
            } catch (Exception e) {
                if (retryOnFail && reconnect(getCurrentRemoteDir(false))) {
                    return listCurrentRemote();
                }
                return null;
            }
        } else {
            v = (Vector) listingCache.get(currentDir);
        }
        if (v != null) {
            knownDirs.put(currentDir, currentDir);
            listingCache.put(currentDir, v);
        }
        return v;
    }


    public Vector listCurrentDir() {
        String current_dir = "";
        getCurrentRemoteDir(false);
        Vector v = new Vector();
        Vector in = readDirInfo();
        if (in == null) return null;
        for (int i = 0; i < in.size(); i++) {
            // Each name becomes a row with "-" for size and for date, in the same "<" field format
            // as the other listings.
            v.addElement(in.elementAt(i).toString() + "<" + "-" + "<" + "-");
        }
        return v;
    }


    public FileListData listDirectoryData() {
        return parseFileList(getCurrentRemoteDir(false));
    }


    public FileListData parseFileList(String current_dir) {
        // Builds FileListData from the raw LIST lines and fills sizeCache and dateCache for every
        // parsed entry, including ones the filters hide. Folders stay at the front, then links,
        // then files, and each row is inserted at a position that follows the remote sort column
        // and direction. Three line styles are handled: Unix ls rows with at least seven tokens,
        // OS/400 rows, and DOS rows.
        Vector listing = listCurrentRemote();
        if (listing == null) return null;
        DateFormat df = new SimpleDateFormat("yyyy");
        DateFormat fdf = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.ENGLISH);
        Date now = new Date();
        FileListData fld = new FileListData(current_dir);
        int dirs = 0;
        int dIndent = dirs;
        int ldirs = dirs;
        // a listing whose first line starts with a digit is in DOS style
        boolean dosListing = true;
        // If the first character of the first line is a digit, the whole listing is read as DOS
        // style, whose rows start with an MM-dd-yy date. An empty listing throws here and is
        // treated as Unix style.
        try {
            Integer.parseInt(((String) listing.elementAt(0)).substring(0, 1));
        } catch (Exception ex) {
            dosListing = false;
        }

        for (int i = 0; i < listing.size(); i++) {
            String sRow = (String) listing.elementAt(i);
            StringTokenizer st = new StringTokenizer(sRow);
            int tokens = st.countTokens();
            if (tokens >= 7 && !dosListing) {
                String sizeText = st.nextToken();
                String mn; // month name
                // The token just before the month name is the size, however many owner or group
                // tokens come first. Example: a row of -rw-r--r--, 1, user, group, 2048, then
                // month, day, time and a.txt skips 1, user and group and reads 2048.
                for (mn = st.nextToken(); monthNumber(mn).compareTo("") == 0; mn = st.nextToken()) {
                    sizeText = mn; // the token before the month is the size
                }
                // A size that isn't a number throws NumberFormatException, which ends the parse;
                // listRemoteDirectory then returns null.
                long filesize = Long.parseLong(sizeText);
                String namn = st.nextToken(); // day of month
                String hhmm = st.nextToken(); // hours:minutes or year 4 digit
                String filename = st.nextToken("\n\r\f").trim(); // rest of line
                // build full pathname
                String filepath = current_dir + getRemoteSeparator() + filename;
                // For a link the name field reads name -> target, so only its first token is the
                // name.
                if (sRow.charAt(0) == 'l') {
                    String linkName = new StringTokenizer(filename).nextToken(); // is symbolic link
                    filepath = current_dir + getRemoteSeparator() + linkName;
                }
                sizeCache.put(filepath, new Long(filesize));
                String year = df.format(now);
                // A year in place of the time dates the entry in that year at midnight; a time
                // means the current year. The day is padded to two digits for the English date
                // pattern.
                if (hhmm.indexOf(":") == -1) { // not at current year
                    year = hhmm;
                    hhmm = "00:00";
                }
                while (namn.length() < 2) {
                    namn = "0" + namn;
                }
                Date date = now;
                try {
                    date = fdf.parse(mn + " " + namn + ", " + year + " " + hhmm);
                } catch (Exception ex) {
                    listener.onError(ex);
                }
                // A date whose month lies after the current month, in this year or later, is moved
                // back to the previous year.
                if (date.getYear() >= now.getYear() && date.getMonth() > now.getMonth()) {
                    date.setYear(now.getYear() - 1);
                }
                dateCache.put(filepath, date);
                // Folder rows other than . and .. go into the folder block between dIndent and
                // dirs. Outside MODE_TRANSFER, name, size and type sorting append in server order
                // when ascending and insert at the block start when descending, which reverses
                // that order. MODE_TRANSFER compares names, and date sorting inserts before the
                // first entry that should follow.
                if (sRow.charAt(0) == 'd') { // directory
                    if (filename.compareTo(".") != 0 && filename.compareTo("..") != 0 &&
                            matchesFilter(filename)) {
                        int pos = 0; // insertion position
                        if (sortColumn == SORT_NAME || sortColumn == SORT_SIZE || sortColumn == SORT_TYPE) {
                            if (transferMode != MODE_TRANSFER) {
                                if (sortColumnAscending) pos = dirs;
                                else pos = dIndent;
                            } else { // need to match filename
                                for (pos = dIndent; pos < dirs; pos++) {
                                    String str1 = fld.getItem(pos).getName();
                                    if (sortColumnAscending && str1.toLowerCase().compareTo(filename) >= 0 ||
                                            !sortColumnAscending && str1.toLowerCase().compareTo(filename) < 0) break;
                                }
                            }
                        } else if (sortColumn == SORT_DATE) {
                            try {
                                for (pos = dIndent; pos < dirs; pos++) {
                                    Date date2 = new Date(fld.getItem(pos).getModified());
                                    if (sortColumnAscending && date2.getTime() >= date.getTime() ||
                                            !sortColumnAscending && date2.getTime() < date.getTime()) break;
                                }
                            } catch (Exception e) {
                                listener.onError(e);
                            }
                        }
                        FileListDataItem fldi = new FileListDataItem(filename, filesize,
                                date.getTime(), FileListDataItem.DIR);
                        fldi.setPath(fld.getPath() + fld.getPathSeperator() + filename);
                        fld.addItemAt(fldi, pos);
                        // dirs counts folders and ldirs counts folders plus links, so links sit
                        // right after the folder block and files start at ldirs.
                        dirs++;
                        ldirs++;
                    }
                } else if (sRow.charAt(0) == 'l') {
                    // symbolic link
                    String _filename = new StringTokenizer(filename).nextToken();
                    if (matchesFilter(_filename)) {
                        FileListDataItem fldi = new FileListDataItem(_filename, filesize,
                                date.getTime(), FileListDataItem.LINK);
                        fldi.setPath(fld.getPath() + fld.getPathSeperator() + _filename);
                        // Links go in server order right after the folder block, without sorting.
                        fld.addItemAt(fldi, ldirs++);
                    }
                } else if (sRow.startsWith("total")) { // doesnt add file
                } else {
                    // just file
                    if (matchesFilter(filename) || (isMacVendorJvm() &&
                            filename.startsWith("."))) {
                        // On a Mac JVM, dot files bypass matchesFilter. The extension filter
                        // passes everything when the list is empty, listed extensions, and any
                        // name when the list holds "*".
                        if (extensionFilter.size() == 0 || extensionFilter.contains(getExtension(filename)) ||
                                extensionFilter.contains("*")) {
                            // Files are placed at or after ldirs. Name sorting outside
                            // MODE_TRANSFER appends when ascending and inserts at the front of the
                            // file block when descending. The other columns scan for the first
                            // existing file that should follow, comparing dates, sizes or
                            // extensions.
                            int start = ldirs;
                            int pos = 0;
                            if (sortColumn == SORT_NAME) {
                                if (transferMode != MODE_TRANSFER) {
                                    if (sortColumnAscending) pos = fld.size();
                                    else pos = start;
                                } else { // need to match filename
                                    for (pos = start; pos < fld.size(); pos++) {
                                        String str1 = fld.getItem(pos).getName();
                                        if (sortColumnAscending && str1.toLowerCase().compareTo(filename) >= 0 ||
                                                !sortColumnAscending && str1.toLowerCase().compareTo(filename) < 0) break;
                                    }
                                }
                            } else if (sortColumn == SORT_DATE) {
                                for (pos = start; pos < fld.size(); pos++) {
                                    Date date2 = new Date(fld.getItem(pos).getModified());
                                    if (sortColumnAscending && date2.getTime() >= date.getTime() ||
                                            !sortColumnAscending && date2.getTime() < date.getTime()) break;
                                }
                            } else if (sortColumn == SORT_SIZE) {
                                for (pos = start; pos < fld.size(); pos++) {
                                    long size = fld.getItem(pos).getSize();
                                    if (sortColumnAscending && size >= filesize ||
                                            !sortColumnAscending && size < filesize) break;
                                }
                            } else if (sortColumn == SORT_TYPE) {
                                for (pos = start; pos < fld.size(); pos++) {
                                    String str1 = getExtension(fld.getItem(pos).getName());
                                    String str2 = getExtension(filename);
                                    if (sortColumnAscending && str1.toLowerCase().compareTo(str2) >= 0 ||
                                            !sortColumnAscending && str1.toLowerCase().compareTo(str2) < 0) break;
                                }
                            }
                            FileListDataItem fldi = new FileListDataItem(filename, filesize,
                                    date.getTime(), FileListDataItem.FILE);
                            fldi.setPath(fld.getPath() + fld.getPathSeperator() + filename);
                            fld.addItemAt(fldi, pos);
                        }
                    }
                }
            } else if (serverType == SERVER_OS400) {
                // OS/400 rows: owner, size, then the name as the last token, with *MEM counted as
                // size 0. The cache key is the bare name, and the date is the current time.
                st.nextToken();
                String _size = st.nextToken();
                if (_size.equals("*MEM")) _size = "0"; // in memory file
                long filesize = Long.parseLong(_size);
                String filename = st.nextToken();
                while (st.hasMoreTokens()) filename = st.nextToken();
                sizeCache.put(filename, new Long(filesize));
                if (matchesFilter(filename)) {
                    fld.addItem(new FileListDataItem(filename, filesize, new Date().getTime(),
                            FileListDataItem.FILE));
                }
            } else {
                // windows/dos style listing
                if (tokens > 3) { // date, size, filename
                    // DOS rows read date, time with AM/PM, size or <DIR>, then the name with its
                    // spaces. A size that isn't a number, such as <DIR>, becomes 0. A bad date is
                    // reported and the current time is used.
                    String mn = st.nextToken(); // date
                    String namn = st.nextToken(); // time
                    Date date = new Date();
                    try {
                        date = (new SimpleDateFormat("MM-dd-yy hh:mmaa", Locale.ENGLISH)).parse(mn + " " + namn);
                    } catch (Exception ex) {
                        listener.onError(ex);
                    }
                    String bl = st.nextToken(); // size
                    String filename = st.nextToken("\n\r\f").trim(); // rest of line
                    long filesize;
                    try {
                        filesize = Long.parseLong(bl); // size
                    } catch (Exception e) {
                        filesize = 0;
                    }
                    sizeCache.put(current_dir + getRemoteSeparator() + filename, new Long(filesize));
                    dateCache.put(current_dir + getRemoteSeparator() + filename, date);
                    // A folder is recognized by <DIR> anywhere in the line.
                    if (((String) listing.elementAt(i)).indexOf("<DIR>") != -1) { // directory
                        if (filename.compareTo(".") != 0 && filename.compareTo("..") != 0 &&
                                matchesFilter(filename)) {
                            int pos = 0; // insertion position
                            // Unlike the Unix branch, the DOS branch has no transfer-mode scan.
                            if (sortColumn == SORT_NAME || sortColumn == SORT_SIZE || sortColumn == SORT_TYPE) {
                                if (sortColumnAscending) pos = dirs;
                                else pos = dIndent;
                            } else if (sortColumn == SORT_DATE) {
                                try {
                                    for (pos = dIndent; pos < dirs; pos++) {
                                        Date date2 = new Date(fld.getItem(pos).getModified());
                                        if (sortColumnAscending && date2.getTime() >= date.getTime() ||
                                                !sortColumnAscending && date2.getTime() < date.getTime()) break;
                                    }
                                } catch (Exception e) {
                                    listener.onError(e);
                                }
                            }
                            fld.addItemAt(new FileListDataItem(filename, filesize, date.getTime(),
                                    FileListDataItem.DIR), pos);
                            dirs++;
                            ldirs++;
                        }
                    } else {
                        // just file
                        if (matchesFilter(filename)) {
                            if (extensionFilter.size() == 0 || extensionFilter.contains(getExtension(filename)) ||
                                    extensionFilter.contains("*")) {
                                // DOS listings have no links, so files start right after the
                                // folders.
                                int start = dirs;
                                int pos = 0;
                                if (sortColumn == SORT_NAME) {
                                    if (sortColumnAscending) pos = fld.size();
                                    else pos = start;
                                } else if (sortColumn == SORT_DATE) {
                                    for (pos = start; pos < fld.size(); pos++) {
                                        Date date2 = new Date(fld.getItem(pos).getModified());
                                        if (sortColumnAscending && date2.getTime() >= date.getTime() ||
                                                !sortColumnAscending && date2.getTime() < date.getTime()) break;
                                    }
                                } else if (sortColumn == SORT_SIZE) {
                                    for (pos = start; pos < fld.size(); pos++) {
                                        long size = fld.getItem(pos).getSize();
                                        if (sortColumnAscending && size >= filesize ||
                                                !sortColumnAscending && size < filesize) break;
                                    }
                                } else if (sortColumn == SORT_TYPE) {
                                    for (pos = start; pos < fld.size(); pos++) {
                                        String str1 = getExtension(fld.getItem(pos).getName());
                                        String str2 = getExtension(filename);
                                        if (sortColumnAscending && str1.toLowerCase().compareTo(str2) >= 0 ||
                                                !sortColumnAscending && str1.toLowerCase().compareTo(str2) < 0) break;
                                    }
                                }
                                fld.addItemAt(new FileListDataItem(filename, filesize,
                                        date.getTime(), FileListDataItem.FILE),
                                        pos);
                            }
                        }
                    }
                }
            }
        }
        return fld;
    }


    public Vector buildListing() {
        // Turns FileListData into the "<"-separated rows the view shows, after breadcrumb rows for
        // the remote path. Example for /pub/docs: ?/<0<-, ???|/pub/<0<-, ???||/pub/docs/<0<-, then
        // entries prefixed with |||. Folders end with the separator and links with *, and dates
        // use MM-dd-yy HH:mm. OS/400 gets no breadcrumbs.
        Vector listing = new Vector();
        FileListData fld = listDirectoryData();
        // A failed listing gives null, which listRemoteDirectory answers by trying the other data
        // connection mode.
        if (fld == null) return null;
        DateFormat df = new SimpleDateFormat("MM-dd-yy HH:mm");
        String prefix = "";
        String tempDir = getCurrentRemoteDir(false);
        if (serverType != SERVER_OS400) { // parse current remote dir path
            StringTokenizer st = new StringTokenizer(tempDir, getRemoteSeparator());
            String currPath = getRemoteSeparator();
            listing.addElement("?" + currPath + "<" + "0" + "<" + "-");
            prefix += "|";
            while (st.hasMoreTokens()) {
                String value = st.nextToken();
                currPath += value + getRemoteSeparator();
                listing.addElement("???" + prefix + currPath + "<" +
                        "0" + "<" + "-");
                prefix += "|";
            }
        }
        for (int i = 0; i < fld.size(); i++) {
            FileListDataItem fldi = fld.getItem(i);
            if (fldi.isDirectory()) {
                String rowData = prefix + fldi.getName() + getRemoteSeparator() + "<" +
                        (humanSizes ? TextFormat.formatSize(fldi.getSize()) : ("" + fldi.getSize())) +
                        "<" + df.format(new Date(fldi.getModified()));
                listing.addElement(rowData);
            } else if (fldi.isLink()) {
                String rowData = prefix + fldi.getName() + "*" + "<" +
                        (humanSizes ? TextFormat.formatSize(fldi.getSize()) : ("" + fldi.getSize())) +
                        "<" + df.format(new Date(fldi.getModified()));
                listing.addElement(rowData);
            } else if (fldi.isFile()) {
                String rowData = prefix + fldi.getName() + "<" +
                        (humanSizes ? TextFormat.formatSize(fldi.getSize()) : ("" + fldi.getSize())) +
                        "<" + df.format(new Date(fldi.getModified()));
                listing.addElement(rowData);
            }
        }
        return listing;
    }


    public String getStartDirectory(int type) {
        // DIR_ROOT gives "\" (the drive list) or "/". When isNetscapeJvm is true, only the desktop
        // is looked up and the other types fall through to the root.
        String homeDir = "";
        if (type == FtpClient.DIR_DESKTOP) {
            if (usesBackslashPaths() && isWindowsNT()) homeDir = getDesktopPath();
            else if (usesBackslashPaths()) homeDir = getDesktopPath();
            else if (isMacVendorJvm()) homeDir = findSpecialFolder(2);
            else if (isOtherOs()) homeDir = System.getProperty("user.home");
        } else if (type == FtpClient.DIR_HOME && !isNetscapeJvm()) {
            if (isWindowsNT()) homeDir = getUserDirPrefix();
            else homeDir = System.getProperty("user.home");
        } else if (type != FtpClient.DIR_ROOT && !isNetscapeJvm()) {
            if (type == FtpClient.DIR_DOCUMENTS) {
                homeDir = getDocumentsPath();
            } else if (type == FtpClient.DIR_NETHOOD) {
                homeDir = getNetHoodPath();
            }
        } else if (usesBackslashPaths()) {
            homeDir = "\\";
        } else if (isMacVendorJvm() || isOtherOs()) {
            homeDir = "/";
        }
        return homeDir;
    }


    public boolean changeToStartDirectory(int type) {
        return changeLocalDirectory(getStartDirectory(type));
    }


    public boolean changeToVolume(String volume) {
        // Classic Mac volumes sit under "/" and OS X volumes under /Volumes. The names Mac_OS_X
        // and Macintosh HD map to "/", and Network maps to /Network on 10.3 or later. Elsewhere
        // the volume string is used as the path.
        if (isMacClassic()) return changeLocalDirectory("/" + volume);
        else if (isMacOSX()) {
            if (volume.equals("Mac_OS_X") || volume.equals("Macintosh HD")) return changeLocalDirectory("/");
            if (isMacOSX103OrLater() && volume.equals("Network")) return changeLocalDirectory("/Network");
            return changeLocalDirectory("/Volumes/" + volume);
        } else return changeLocalDirectory(volume);
    }


    public boolean changeLocalDirectory(String path) {
        // .. goes up through goUpLocal and . stays put; both report success.
        if (path.trim().equals("..")) {
            goUpLocal();
            return true;
        } else if (path.trim().equals(".")) return true;
        // A path inside a NetHood folder is treated as a network shortcut: its target.lnk is
        // resolved and the target becomes the path.
        if (path.toLowerCase().indexOf("nethood") != -1 && !path.toLowerCase().endsWith("nethood")) {
            path = ShortcutResolver.getShortcutTarget(path + "\\target.lnk");
        }
        // A UNC path starting with \\ skips the relative-path join and the leading-backslash trim,
        // and it is entered even if matchesFilter rejects its name.
        boolean isOnNetwork = path.startsWith("\\\\");
        // build full path
        if (usesBackslashPaths() && !isOnNetwork &&
                path.indexOf(":") == -1 && !path.equals("\\") ||
                !usesBackslashPaths() && !path.startsWith(getPathSeparator())) {
            // Relative paths are joined to the current folder. Example: current C:\data with sub
            // gives C:\data\sub.
            String curDir = getCurrentAbsolutePath();
            if (!curDir.endsWith(getPathSeparator())) curDir += getPathSeparator();
            path = curDir + path;
        }
        if (path.indexOf(getPathSeparator()) == -1) return false;
        // Drive rows from buildListingRows look like \C:\, so the leading backslash is removed.
        // Trace: \C:\ becomes C:\, then C: once the trailing separator is cut, then C:\ again
        // because a bare drive needs its separator.
        if (usesBackslashPaths() && !isOnNetwork && path.startsWith("\\") &&
                path.length() != 1) {
            path = path.substring(1, path.length());
        }
        if (path.endsWith(getPathSeparator())) path = path.substring(0,
                path.length() - 1);
        if (path.lastIndexOf(getPathSeparator()) == -1) {
            path += getPathSeparator();
        }
        File f = new File(path);
        String file = f.getName();
        if (file.length() == 0) file = path;
        // Only an existing folder whose name passes matchesFilter, or any network folder, is
        // entered; otherwise false is returned and the position stays. The parent comes from
        // cutting at the last separator, and a drive root's parent is the drive list.
        if (f.isDirectory() && (matchesFilter(file) || isOnNetwork)) {
            String newCurrent = path.substring(0, path.lastIndexOf(getPathSeparator()));
            if (usesBackslashPaths() && newCurrent.startsWith("\\") && newCurrent.length() != 1) {
                newCurrent = newCurrent.substring(1, newCurrent.length());
            }
            if (newCurrent.lastIndexOf(getPathSeparator()) == -1) newCurrent += getPathSeparator();
            currentDir = f;
            if (usesBackslashPaths() && currentDir.toString().length() == 3) {
                parentDir = new File("\\");
            } else {
                parentDir = new File(newCurrent);
            }
            sortMode = SORT_NAME;
            sortAscending = true;
            return true;
        }
        return false;
    }


    public boolean setFilePermissions(String filename, String permissions) {
        // runLocalCommand sends this through SITE, so chmod runs on the server, and a failure
        // shows an error dialog.
        return runLocalCommand("chmod " + permissions + " " + filename);
    }


    public void sendCommandVoid(String commandStr) {
        // Sends a raw command. On failure it handles the reply like sendCommandChecked: the last
        // reply line counts, a 5xx keeps the session, and other errors reconnect or mark the
        // connection lost.
        if (isConnected()) {
            try {
                dataBusy = true;
                session.sendCommand(commandStr);
                String resp = session.getResponse();
                listener.onStatus(session.getLastCommand() + "\n");
                listener.onStatus(resp);
                dataBusy = false;
            } catch (Exception e) {
                String reply = session.getResponse();
                listener.onStatus(session.getLastCommand() + "\n");
                StringTokenizer t = new StringTokenizer(reply, "\n");
                while (t.hasMoreTokens()) {
                    reply = t.nextToken();
                }
                listener.onStatus(reply + "\n");
                if (!reply.startsWith("5") && transferMode != MODE_TRANSFER &&
                        (!retryOnFail || !reconnect(getCurrentRemoteDir(false)))) {
                    notifyConnectionLost();
                    hasErrors = true;
                }
                dataBusy = false;
            }
        }
    }


    // sends a SITE command
    public boolean runLocalCommand(String commandStr) {
        return sendCommandChecked(commandStr, true);
    }


    /**
     * On failure only the last reply line counts. substring(4) drops the code, so "550 Permission
     * denied" shows "Permission denied", and an empty reply from a dropped connection shows "". A
     * 5xx keeps the connection; other errors reconnect or mark it lost.
     */
    public boolean sendCommandChecked(String commandStr, boolean displayError) {
        if (isConnected()) {
            try {
                dataBusy = true;
                session.site(commandStr);
                String resp = session.getResponse();
                listener.onStatus(session.getLastCommand() + "\n");
                listener.onStatus(resp);
                dataBusy = false;
                return true;
            } catch (Exception e) {
                String reply = session.getResponse();
                listener.onStatus(session.getLastCommand() + "\n");
                StringTokenizer t = new StringTokenizer(reply, "\n");
                while (t.hasMoreTokens()) {
                    reply = t.nextToken();
                }
                listener.onStatus(reply + "\n");
                if (displayError)
                    listener.onMessage(listener.getSettings().getProperty("DIALOG.ERROR.TITLE"),
                            reply.substring(Math.min(4, reply.length()), reply.length())
                                    .trim());
                if (!reply.startsWith("5") && transferMode != MODE_TRANSFER &&
                        (!retryOnFail || !reconnect(getCurrentRemoteDir(false)))) {
                    notifyConnectionLost();
                    hasErrors = true;
                }
                dataBusy = false;
                return false;
            }
        }
        return false;
    }


    public boolean setRemoteModified(String filename, Date date) {
        // The timestamp is 14 digits, year through seconds, in the JVM's default time zone, and
        // goes before the path as the MDTM argument. Errors are handled as in sendCommandChecked,
        // without a dialog.
        DateFormat fdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String commandStr = "MDTM " + fdf.format(date) + " " + filename;
        if (isConnected()) {
            try {
                dataBusy = true;
                session.sendCommand(commandStr);
                String resp = session.getResponse();
                listener.onStatus(session.getLastCommand() + "\n");
                listener.onStatus(resp);
                dataBusy = false;
                return true;
            } catch (Exception e) {
                String reply = session.getResponse();
                listener.onStatus(session.getLastCommand() + "\n");
                StringTokenizer t = new StringTokenizer(reply, "\n");
                while (t.hasMoreTokens()) {
                    reply = t.nextToken();
                }
                listener.onStatus(reply + "\n");
                if (!reply.startsWith("5") && transferMode != MODE_TRANSFER &&
                        (!retryOnFail || !reconnect(getCurrentRemoteDir(false)))) {
                    notifyConnectionLost();
                    hasErrors = true;
                }
                dataBusy = false;
                return false;
            }
        }
        return false;
    }


    public String[] listDirCommand(String files) {
        // Writes a one-line batch file in C:\, runs it and waits, then reads the bare names it
        // wrote. It is used for drive roots in PLATFORM_DEFAULT. When C:\ itself is listed, the
        // two helper files appear and are filtered out, and both are deleted afterwards. Errors
        // are reported, and whatever was read is returned.
        Vector v = new Vector();
        try {
            String batchFilePath = "C:\\LISTUFTP.BAT";
            String outputFilePath = "C:\\LISTUFTP.TXT";
            FilterOutputStream FOS = new BufferedOutputStream(new FileOutputStream(batchFilePath));
            String command = "dir " + quoteBatchArgument(files) + " /b > " + outputFilePath;
            FOS.write(command.getBytes());
            FOS.close();
            Runtime.getRuntime().exec(batchFilePath).waitFor();
            BufferedReader reader = new BufferedReader(new FileReader(outputFilePath));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().equalsIgnoreCase("LISTUFTP.TXT") && !line.trim().equalsIgnoreCase("LISTUFTP.BAT")) v.addElement(line.trim());
            }
            reader.close();
            new File(batchFilePath).delete();
            new File(outputFilePath).delete();
        } catch (Exception ioe) {
            listener.onError(ioe);
        }
        String[] nativesOut = new String[v.size()];
        v.copyInto(nativesOut);
        return nativesOut;
    }


    // wraps a path in double quotes for a batch file line; quotes cannot occur
    // in Windows names and are dropped, percent signs are doubled
    private static String quoteBatchArgument(String value) {
        // Example: C:\100% data becomes "C:\100%% data", with the quotes around it.
        StringBuffer sb = new StringBuffer("\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"') continue;
            // A line break or NUL would end the batch line early. The resulting
            // IllegalArgumentException is caught and reported by listDirCommand.
            if (c == '\r' || c == '\n' || c == '\0')
                throw new IllegalArgumentException("Invalid character in path");
            if (c == '%') sb.append('%');
            sb.append(c);
        }
        sb.append('"');
        return sb.toString();
    }


    public boolean usesBackslashPaths() {
        // Any separator other than "/" counts, including the empty string before setPathSeparator
        // has run.
        return !getPathSeparator().equals("/");
    }


    public boolean isWindowsNT() {
        // Exact match on os.name, so other Windows version names give false.
        return usesBackslashPaths() && System.getProperty("os.name").equals("Windows NT");
    }


    public boolean isWindowsXPOrLater() {
        // os.version is compared as a number: "5.1", "6.1" and "10.0" pass, "5.0" doesn't.
        return usesBackslashPaths() && Double.parseDouble(System.getProperty("os.version")) >= 5.1;
    }


    public boolean isMacVendorJvm() {
        // All Mac checks in this class start from the JVM vendor.
        return isAppleJvm();
    }


    public boolean isMacClassic() {
        // Any Mac JVM whose server-system text lacks OS X is treated as classic.
        return !isMacOSX() && isMacVendorJvm();
    }


    public boolean isMicrosoftJvm() {
        return System.getProperty("java.vendor").indexOf("Microsoft") != -1;
    }


    public boolean isNetscapeJvm() {
        return System.getProperty("java.vendor").indexOf("Netscape") != -1;
    }


    public boolean isMicrosoftOrNetscape() {
        return isMicrosoftJvm() || isNetscapeJvm();
    }


    public boolean supportsRootListing() {
        // Both parts are string comparisons: java.version 1.4.2 or 1.5.0 sorts after 1.4 and
        // passes, while 1.4 itself doesn't.
        return (isSunJvm() || isMacOSX102OrLater()) && getJavaVersion().compareTo("1.4") > 0;
    }


    public String getJavaVersion() {
        return System.getProperty("java.version");
    }


    public boolean isSunJvm() {
        return System.getProperty("java.vendor").indexOf("Sun") != -1;
    }


    public boolean isMacOSX() {
        // Depends on getServerSystem containing OS X, not on os.name, so the OS X code paths
        // follow whatever setServerSystem stored.
        return isMacVendorJvm() && getServerSystem().indexOf("OS X") != -1;
    }


    public boolean isMacOSX102OrLater() {
        // os.version is compared as a string, so 10.4.11 passes against 10.2.0.
        return isMacOSX() && System.getProperty("os.version").compareTo("10.2.0") >= 0;
    }


    public boolean isMacOSX103OrLater() {
        return isMacOSX() && System.getProperty("os.version").compareTo("10.3.0") >= 0;
    }


    public boolean isAppleJvm() {
        return System.getProperty("java.vendor").indexOf("Apple") != -1;
    }


    public String getMrjVersion() {
        return System.getProperty("mrj.version");
    }


    public boolean isOtherOs() {
        return !isMacVendorJvm() && !usesBackslashPaths();
    }


    public int countLocalFiles() {
        // Counts only files in the current local folder that pass matchesFilter, the hidden check
        // unless showAllFiles is set, and the extension filter. Folders are not counted.
        int j = 0;
        String contents[] = currentDir.list();
        for (int i = 0; contents != null && i < contents.length; i++) {
            File f = null;
            if (currentDir.toString().endsWith(pathSeparator)) {
                f = new File(currentDir.toString() + contents[i]);
            } else {
                f = new File(currentDir.toString() + pathSeparator + contents[i]);
            }
            if (!f.isFile() || !matchesFilter(f.getName())) continue;
            if (!showAllFiles && isHiddenFile(f)) continue;
            if (extensionFilter.size() == 0 || extensionFilter.contains(getExtension(f.getName()))) {
                j++;
            }
        }
        return j;
    }


    public Vector listLocalNames() {
        // Folder names are always included, unfiltered, with a trailing separator. Files must pass
        // matchesFilter, the hidden check and the extension filter. Drive roots in
        // PLATFORM_DEFAULT are read through listDirCommand.
        Vector names = new Vector();
        File f = null;
        String[] contents = null;
        if (usesBackslashPaths() && currentDir.toString().length() == 3 && getPlatformMode() == PLATFORM_DEFAULT) {
            contents = listDirCommand(currentDir.toString());
        } else contents = currentDir.list();
        for (int i = 0; contents != null && i < contents.length; i++) {
            if (currentDir.toString().endsWith(pathSeparator)) {
                f = new File(currentDir.toString() + contents[i]);
            } else {
                f = new File(currentDir.toString() + pathSeparator + contents[i]);
            }
            if (f.isDirectory()) {
                names.addElement(f.getName() + getPathSeparator());
            } else if (f.isFile() && matchesFilter(f.getName())) {
                if (!showAllFiles && isHiddenFile(f)) continue;
                if (extensionFilter.size() == 0 || extensionFilter.contains(getExtension(f.getName()))) {
                    names.addElement(f.getName());
                }
            }
        }
        return names;
    }


    public Vector getListingRowsDefault() {
        return buildListingRows(0, 0);
    }


    // lists files from index firstFile on, at most fileCount of them (0 lists all)
    public Vector buildListingRows(int firstFile, int fileCount) {
        // Rows follow the remote row format. They start with shortcut rows (?DESKTOP, ?MYDOCS,
        // ?HOME, ?NETHOOD) where the platform has them, then a root row and one breadcrumb row per
        // level of the current path. Folders and files follow, prefixed with one "|" per depth.
        // files counts the rows before the file block, so folders are inserted ahead of files in
        // sorted order.
        DateFormat df = new SimpleDateFormat("MM-dd-yy HH:mm");
        Vector listing = new Vector();
        File f = null;
        int files = 0;
        String prefix = "";
        if ((usesBackslashPaths() || isMacClassic()) && !isNetscapeJvm()) {
            listing.addElement("?DESKTOP< < ");
            files++;
        }
        // allow access to my documents
        if (usesBackslashPaths() && !isNetscapeJvm()) {
            listing.addElement("?MYDOCS< < ");
            files++;
        }
        // allow access to home folder
        if (isMacOSX()) {
            listing.addElement("?HOME< < ");
            files++;
        }
        // allow access to nethood
        if (usesBackslashPaths() && !isNetscapeJvm()) {
            listing.addElement("?NETHOOD< < ");
            files++;
        }
        if ((!isMacVendorJvm()) && (!usesBackslashPaths())) {
            listing.addElement(getPathSeparator() + "<" + "0" + "<" + "-");
        } else {
            listing.addElement("?" + getPathSeparator() + "<" + "0" + "<" + "-");
        }
        files++;
        prefix += "|";
        // At the drive list the rows are one per drive and nothing more. Example: C:\ becomes
        // ??|\C:\<0<-, which changeLocalDirectory turns back into C:\.
        if (usesBackslashPaths() && currentDir.toString().equals("\\")) { // list drives
            String[] drives = listRoots();
            for (int i = 0; i < drives.length; i++) {
                drives[i] = "??" + prefix + "\\" + drives[i].substring(0, drives[i].length() - 1) + "\\" + "<" + "0" + "<" + "-";
                listing.addElement(drives[i]);
            }
            return listing;
        }
        String names[] = null;
        // Drive roots in PLATFORM_DEFAULT are listed through listDirCommand.
        if (usesBackslashPaths() && currentDir.toString().length() == 3 && getPlatformMode() == PLATFORM_DEFAULT) names = listDirCommand(currentDir.toString());
        else names = currentDir.list();
        String current = new File(getCurrentAbsolutePath()).getAbsolutePath();
        StringTokenizer st = new StringTokenizer(current, getPathSeparator());
        String value = "";
        String currPath = getPathSeparator();
        // Breadcrumb rows are marked ?? when the segment is a drive or volume from listRoots, and
        // ??? otherwise. On Windows the segment gets a backslash before the comparison, so C:
        // matches C:\.
        while (st.hasMoreTokens()) {
            value = st.nextToken();
            currPath += value + getPathSeparator();
            if (usesBackslashPaths() || isMacVendorJvm()) {
                boolean isRootFile = false;
                if (usesBackslashPaths()) value += "\\";
                String[] roots = listRoots();
                for (int i = 0; i < roots.length; i++) {
                    if (value.equalsIgnoreCase(roots[i].toLowerCase())) isRootFile = true;
                }
                if (isRootFile) listing.addElement("??" + prefix + currPath + "<" + "0" + "<" + "-");
                else listing.addElement("???" + prefix + currPath + "<" + "0" + "<" + "-");
            } else {
                listing.addElement("???" + prefix + currPath + "<" + "0" + "<" + "-");
            }
            prefix += "|";
            files++;
        }
        if (names == null) return listing;
        // ListSorter.sort returns the index order of its keys, with names as the default key. Size
        // and time keys are left-padded with spaces to 10 and 15 characters so string order equals
        // numeric order: "       512" sorts before "   1048576".
        int order[] = ListSorter.sort(names);
        if (sortMode == SORT_SIZE) {
            String sizes[] = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                String currentFile = "";
                if (currentDir.toString().endsWith(pathSeparator)) {
                    currentFile = currentDir.toString() + names[i];
                } else {
                    currentFile = currentDir.toString() + pathSeparator + names[i];
                }
                sizes[i] = new File(currentFile).length() + "";
                while (sizes[i].length() < 10) sizes[i] = " " + sizes[i];
            }
            order = ListSorter.sort(sizes);
        } else if (sortMode == SORT_DATE) {
            String modified[] = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                String currentFile = "";
                if (currentDir.toString().endsWith(pathSeparator)) {
                    currentFile = currentDir.toString() + names[i];
                } else {
                    currentFile = currentDir.toString() + pathSeparator + names[i];
                }
                modified[i] = new File(currentFile).lastModified() + "";
                while (modified[i].length() < 15) modified[i] = " " + modified[i];
            }
            order = ListSorter.sort(modified);
        } else if (sortMode == SORT_TYPE) {
            String types[] = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                String currentFile = "";
                if (currentDir.toString().endsWith(pathSeparator)) {
                    currentFile = currentDir.toString() + names[i];
                } else {
                    currentFile = currentDir.toString() + pathSeparator + names[i];
                }
                // Type keys come from getExtension on the full path and are padded to 10
                // characters.
                types[i] = getExtension(currentFile) + "";
                while (types[i].length() < 10) types[i] = " " + types[i];
            }
            order = ListSorter.sort(types);
        }
        // Invert the ordering (if desired)
        if (!sortAscending) {
            // A descending view reverses the index array in place.
            int down = order.length - 1;
            for (int up = 0; up < down; up++, down--) {
                order[up] ^= order[down]; // XOR Swap Algorithm
                order[down] ^= order[up];
                order[up] ^= order[down];
            }
        }
        // parentDir is recomputed from the current path on every listing. A parent without a
        // separator, such as C:, gets one.
        String parent = currentDir.toString().substring(0, currentDir.toString().lastIndexOf(getPathSeparator()));
        if (parent.lastIndexOf(pathSeparator) == -1) parent += pathSeparator;
        parentDir = new File(parent);
        int index = 0;
        int shown = 0;
        // Folders are always listed and never paged. Files are paged by firstFile and fileCount
        // among the files that pass the filters. Example: firstFile 20 and fileCount 10 show
        // matching files 20 to 29.
        for (int j = 0; j < names.length; j++) {
            if (currentDir.toString().endsWith(pathSeparator)) {
                f = new File(currentDir.toString() + names[order[j]]);
            } else {
                f = new File(currentDir.toString() + pathSeparator + names[order[j]]);
            }
            if (showAllFiles || !isHiddenFile(f)) {
                if (f.isDirectory()) {
                    if (matchesFilter(f.getName())) {
                        String name = f.getName() + getPathSeparator();
                        String slash = "";
                        // Entries directly under /Volumes on OS X, or under "/" on classic Mac,
                        // are volumes and get the ?? mark.
                        if (isMacOSX() && currentDir.toString().equals("/Volumes")) slash = "??";
                        else if (isMacClassic() && currentDir.toString().equals("/")) slash = "??";
                        if (isSkipHidden()) {
                            // Folders go in at the running files index, which puts them after the
                            // header rows and earlier folders and ahead of every file.
                            listing.insertElementAt(slash + prefix + name + "" + "<" + "0" + "<" + "-", files);
                        } else {
                            listing.insertElementAt(slash + prefix + name + "<" +
                                                    (humanSizes ?
                                                    TextFormat.formatSize(f.length()) :
                                                    (f.length() + "")) + "<"
                                                    + df.format(new Date(f.lastModified())), files);
                        }
                        files++;
                    }
                } else if (matchesFilter(f.getName())) {
                    if (extensionFilter.size() == 0 || extensionFilter.contains(getExtension(f.getName())) ||
                            extensionFilter.contains("*")) {
                        if (fileCount == 0 || index >= firstFile && shown < fileCount) {
                            if (isSkipHidden()) {
                                listing.addElement(prefix + f.getName() + "<" +
                                                   "0" + "<" + "-");
                            } else {
                                listing.addElement(prefix + f.getName() + "<" +
                                                   (humanSizes ?
                                                   TextFormat.formatSize(f.length()) :
                                                   (f.length() + "")) + "<" +
                                                   df.format(new Date(f.lastModified())));
                            }
                            shown++;
                        }
                        index++;
                    }
                }
            }
        }
        return listing;
    }


    boolean matchesFilter(String filename) {
        // The hidden check runs only on names longer than three characters, so drive names like
        // C:\ skip it. Without recursive, a name matching any filter is hidden; with recursive,
        // only matching names pass, so an empty filter set then hides everything. Example: filters
        // {*.bak} hide a.bak and show a.txt, and the reverse holds when recursive is set.
        if (!showAllFiles && filename.length() > 3 && isHiddenPath(filename)) return false;
        for (Enumeration e = nameFilters.elements(); e.hasMoreElements();) {
            String filter = e.nextElement().toString();
            if (wildcardMatch(filename, filter)) {
                if (recursive) return true;
                return false;
            }
        }
        return !recursive;
    }


    public static void printDesktop(String[] args) {
        System.out.println(queryDesktopFolder());
    }


    static boolean wildcardMatch(String filepath, String wildcard) {
        // A pattern with nothing between its stars, such as *, matches anything. With one literal
        // part, stars on both ends mean contains, a leading star endsWith, a trailing star
        // startsWith, and no star equality. With several parts, each part must be found in order,
        // consuming the text after each match. Example: a*b*c against axbyc checks a*, then *b* on
        // xbyc, then *c on yc, and matches.
        StringTokenizer st = new StringTokenizer(wildcard, "*");
        int numTokens = st.countTokens();
        if (numTokens == 0) return true;
        if (numTokens >= 2) {
            boolean first = wildcard.startsWith("*");
            boolean last = wildcard.endsWith("*");
            // check if first token present
            String nextMatch = st.nextToken();
            boolean matches = wildcardMatch(filepath, (first ? "*" : "") + nextMatch + "*");
            if (filepath.indexOf(nextMatch) == -1) return matches;
            filepath = filepath.substring(filepath.indexOf(nextMatch) + nextMatch.length());
            // iterate middle tokens
            for (int i = 1; i < numTokens - 1; i++) {
                nextMatch = st.nextToken();
                matches = matches && wildcardMatch(filepath, "*" + nextMatch + "*");
                if (filepath.indexOf(nextMatch) == -1) return matches;
                filepath = filepath.substring(filepath.indexOf(nextMatch) +
                                              nextMatch.length());
            }
            // check if last token present
            nextMatch = st.nextToken();
            return matches && wildcardMatch(filepath, "*" + nextMatch + (last ? "*" : ""));
        }
        if (wildcard.startsWith("*") && wildcard.endsWith("*")) {
            if (filepath.indexOf(wildcard.substring(1, wildcard.length() - 1)) !=
                    -1) return true;
        } else if (wildcard.startsWith("*")) {
            if (filepath.endsWith(wildcard.substring(1, wildcard.length()))) return true;
        } else if (wildcard.endsWith("*")) {
            if (filepath.startsWith(wildcard.substring(0, wildcard.length() - 1))) return true;
        } else if (wildcard.indexOf("*") == -1) {
            return filepath.equals(wildcard);
        }
        return false;
    }


    public void setInitialRemoteDir(String dir) {
        initialRemoteDir = dir;
    }


    public void setCreateDirectory(String createDir) {
        createDirectory = createDir;
    }


    public String getInitialRemoteDir() {
        return initialRemoteDir;
    }


    String monthNumber(String month) {
        // Matches English three-letter month names without regard to case and returns the
        // two-digit month: mar gives 03. Anything else gives an empty string, which the listing
        // parsers use to skip tokens until the month.
        String[] months = { "Jan", "Feb", "Mar", "Apr", "May",
                            "Jun", "Jul", "Aug", "Sep", "Oct", "Nov",
                            "Dec" };
        for (int i = 0; i < months.length; i++) {
            if (months[i].toLowerCase().compareTo(month.toLowerCase()) ==
                    0) {
                String result = (i + 1) + "";
                while (result.length() < 2) result = "0" + result;
                return result;
            }
        }
        return "";
    }


    public long getResumeOffset(int direction, String hostName,
                                String userName, String localFile, String remoteFile) {
        long fileSize = 0;
        String compareString = direction + ";" + hostName + ";" + userName + ";" +
                               localFile + ";" + remoteFile + ";";
        try {
            Vector v = loadResumeList();
            for (int i = 0; i < v.size(); i++) {
                String obj = (String) v.elementAt(i);
                if (obj.startsWith(compareString)) {
                    String lengthString = obj.substring(obj.lastIndexOf(";") + 1, obj.length());
                    return Long.parseLong(lengthString);
                }
            }
            return fileSize;
        } catch (Exception e1) {
            listener.onError(e1);
        }
        return fileSize;
    }


    public boolean hasResumeEntry(int direction, String hostName, String userName,
                                  String localFile, String remoteFile) {
        String compareString = direction + ";" + hostName + ";" + userName + ";" +
                               localFile + ";" + remoteFile + ";";
        try {
            Vector v = loadResumeList();
            for (int i = 0; i < v.size(); i++) {
                String obj = (String) v.elementAt(i);
                if (obj.startsWith(compareString)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            listener.onError(e);
            return false;
        }
    }


    public void removeResumeEntry(int direction, String hostName, String userName,
                                  String localFile, String remoteFile) throws Exception {
        String compareString = direction + ";" + hostName + ";" + userName + ";" +
                               localFile + ";" + remoteFile + ";";

        String objectFilePath = getAppDataDir() + getPathSeparator() +
                                "resume.dat";
        Vector v = loadResumeList();
        for (int i = 0; i < v.size(); i++) {
            String obj = (String) v.elementAt(i);
            if (obj.startsWith(compareString)) {
                v.removeElementAt(i);
                i--;
            }
        }
        FileOutputStream out = new FileOutputStream(objectFilePath);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(v);
            oos.flush();
            oos.close();
        } finally {
            out.close();
        }
    }


    public boolean saveResumeOffset(int direction, String hostName, String userName,
                                    String localFile, String remoteFile, long fileSize) {
        String compareString = direction + ";" + hostName + ";" + userName + ";" +
                               localFile + ";" + remoteFile + ";" + fileSize;
        try {
            saveResumeEntry(compareString);
            return true;
        } catch (Exception e) {
            listener.onError(e);
            return false;
        }
    }


    void saveResumeEntry(String compareString) throws Exception {
        // Reads the list, appends the entry, and serializes the whole Vector back over resume.dat.
        String objectFilePath = getAppDataDir() + getPathSeparator() + "resume.dat";
        Vector v = loadResumeList();
        // add entry
        v.addElement(compareString);
        FileOutputStream out = new FileOutputStream(objectFilePath);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(v);
            oos.close();
        } finally {
            out.close();
        }
    }


    Vector loadResumeList() {
        // Any read or deserialization failure, a missing file included, yields an empty list, so
        // the first save creates the file.
        Vector v = null;
        String objectFilePath = getAppDataDir() + getPathSeparator() + "resume.dat";
        try {
            FileInputStream in = new FileInputStream(objectFilePath);
            try {
                ObjectInputStream ois = new ObjectInputStream(in);
                v = (Vector) ois.readObject();
                ois.close();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            v = new Vector();
        }
        return v;
    }


    Vector getCachedListing(String path) {
        if (listingCache.containsKey(path)) return (Vector) listingCache.get(path);
        return null;
    }


    private String encodeMacBinary(String pathResult) throws Exception {
        // The output format comes from the system property app.macbinary.cmd.format.encode,
        // default 3. The encoder writes a .bin copy under a unique name and returns its path.
        // uploadTree uploads that copy and deletes it afterwards on Mac systems before OS X 10.2.
        String source = pathResult;
        int outputEncoded = Integer.getInteger("app.macbinary.cmd.format.encode", 3);
        int reportingInterval = 32768;
        MacBinaryEncoder mb_encoder = new MacBinaryEncoder();
        mb_encoder.setFormat(outputEncoded);
        NamingStrategyUnique nsUnique = new NamingStrategyUnique();
        MBFileEncoder fence = new MBFileEncoder(true, mb_encoder, nsUnique, reportingInterval);
        fence.encodeFile(new File(pathResult), true, ".bin", 0);
        return fence.getOutputPath();
    }


    public String spacesToUnderscores(String str) {
        // Example: my file.txt becomes my_file.txt.
        char[] cstr = str.toCharArray();
        for (int i = 0; i < cstr.length; i++) {
            if (cstr[i] == ' ') {
                cstr[i] = '_';
            }
        }
        return new String(cstr);
    }


    public String stripAccents(String bString) {
        // Maps accented Latin-1 vowels and c-cedilla to plain letters. Quotes, apostrophes,
        // hyphens and commas become spaces, colons become underscores, and backslashes become
        // underscores where "/" is the separator. Other characters, such as ñ, stay. Example:
        // Café-Menu: été becomes Cafe Menu_ ete.
        char[] cstr = bString.toCharArray();
        for (int i = 0; i < cstr.length; i++) {
            if ((cstr[i] >= 0x00E0) && (cstr[i] <= 0x00E5)) {
                cstr[i] = 'a';
            } else if ((cstr[i] >= 0x00E8) && (cstr[i] <= 0x00EB)) {
                cstr[i] = 'e';
            } else if ((cstr[i] >= 0x00C0) && (cstr[i] <= 0x00C6)) {
                cstr[i] = 'A';
            } else if ((cstr[i] >= 0x00C8) && (cstr[i] <= 0x00CB)) {
                cstr[i] = 'E';
            } else if (cstr[i] == 0x00E7) {
                cstr[i] = 'c';
            } else if (cstr[i] == 0x00C7) {
                cstr[i] = 'C';
            } else if ((cstr[i] >= 0x00D2) && (cstr[i] <= 0x00D6)) {
                cstr[i] = 'O';
            } else if ((cstr[i] >= 0x00F2) && (cstr[i] <= 0x00F6)) {
                cstr[i] = 'o';
            } else if ((cstr[i] >= 0x00CC) && (cstr[i] <= 0x00CF)) {
                cstr[i] = 'I';
            } else if ((cstr[i] >= 0x00EC) && (cstr[i] <= 0x00EF)) {
                cstr[i] = 'i';
            } else if ((cstr[i] >= 0x00D9) && (cstr[i] <= 0x00DC)) {
                cstr[i] = 'U';
            } else if ((cstr[i] >= 0x00F9) && (cstr[i] <= 0x00FC)) {
                cstr[i] = 'u';
            } else if ((cstr[i] == '"') || (cstr[i] == '\'') || (cstr[i] == '-') || (cstr[i] == ',')) {
                cstr[i] = ' ';
            } else if (cstr[i] == ':') {
                cstr[i] = '_';
            } else if (!usesBackslashPaths() && cstr[i] == '\\') {
                cstr[i] = '_';
            }
        }
        return new String(cstr);
    }


    public String getCurrentRemoteDir(boolean useServer) {
        // With useServer the path is read again with PWD. On failure a reconnect retries the read;
        // if that isn't possible, the connection is marked lost and null is returned. The root
        // comes back as an empty string, which callers turn back into the separator.
        if (useServer) {
            try {
                fetchRemoteDirOnce();
            } catch (Exception ioe) {
                if (retryOnFail && reconnect(getCurrentRemoteDir(false))) {
                    getCurrentRemoteDir(useServer);
                } else {
                    listener.onError(ioe);
                    dataBusy = false;
                    notifyConnectionLost();
                    hasErrors = true;
                    return null;
                }
            }
        }
        if (remoteDir.equals(getRemoteSeparator())) return "";
        return remoteDir;
    }


    public String fetchRemoteDir() {
        return getCurrentRemoteDir(true);
    }


    public void fetchRemoteDirOnce() throws Exception {
        // Takes the text between the first and the last double quote of the PWD reply: 257
        // "/pub/docs" is current directory gives /pub/docs. A reply without a quote makes it ask
        // once more. A trailing separator is removed, so the root becomes an empty string. Does
        // nothing when not connected.
        if (isConnected()) {
            dataBusy = true;
            session.pwd();
            String resp = session.getResponse(); // record response
            dataBusy = false;
            if (resp.indexOf("\"") == -1) {
                session.pwd();
                resp = session.getResponse(); // record response
                dataBusy = false;
            }
            remoteDir = resp.substring(resp.indexOf("\"") + 1,
                                       resp.lastIndexOf("\""));
            if (remoteDir.endsWith("/") || remoteDir.endsWith("\\")) remoteDir = remoteDir.substring(0,
                    remoteDir.length() - 1);
            dataBusy = false;
        }
    }


    TransferWorker openUploadStream(String localFile, String remoteFile) throws IOException {
        File local = new File(localFile);
        long length = local.length();
        String name = local.getName();
        TransferWorker transfer;
        // Opens the upload one of three ways. Service mode picks binary or ASCII silently and
        // builds a worker that carries the session URL. The other modes send TYPE and report it,
        // then open either a binary store with one retry in the other data connection mode, or an
        // ASCII store fed by a Reader. Type 0 always means ASCII, and type 2 means ASCII for
        // textExtensions.
        if (getTransferMode() != MODE_DIRECT && getTransferMode() != MODE_TRANSFER &&
                getTransferMode() != MODE_HTTP) {
            // binary unless ascii was chosen or the extension is a known text type
            if (listener.getTransferType() != 0 &&
                    (listener.getTransferType() != 2 ||
                            !textExtensions.contains(getExtension(localFile)))) {
                session.setBinary();
            } else {
                session.setAscii();
            }
            // sendSizeFirst announces the length before the store command.
            if (sendSizeFirst) { // sets length of upload
                session.allocate(length);
                listener.onStatus(session.getLastCommand() + "\n");
                listener.onStatus(session.getResponse());
            }
            BufferedInputStream input = new BufferedInputStream(new FileInputStream(localFile));
            try {
                transfer = new TransferWorker(name, length, 0L,
                                                      input,
                                                      session.openStore(remoteFile),
                                                      ((ServiceSession) session).getUrl(),
                                                      isUsingDataFlag());
            } catch (IOException e) {
                input.close();
                throw e;
            }
            transfer.setConfig(this);
            // The pause is set only for SERVER_NT.
            if (serverType == SERVER_NT) transfer.setPauseMillis(pauseMillis);
        } else if (listener.getTransferType() != 0 && (listener.getTransferType() != 2 ||
                    !textExtensions.contains(getExtension(localFile)))) {
            if (session.setBinary()) { // sets binary mode
                listener.onStatus(session.getLastCommand() + "\n");
                listener.onStatus(session.getResponse());
            }
            if (sendSizeFirst) { // sets length of upload
                session.allocate(length);
                listener.onStatus(session.getLastCommand() + "\n");
                listener.onStatus(session.getResponse());
            }
            BufferedOutputStream writer = null;
            try {
                writer = session.openStore(remoteFile);
                String response = session.getResponse();
                listener.onStatus(response);
                if (debug) System.out.println("Successfully opened data connection.");
            } catch (FtpException pe) { // dont try again and send the exception
                // A server refusal is rethrown at once. Other errors flip the data connection mode
                // and try once more, and a second failure becomes an IOException naming the file.
                System.out.println(session.getResponse());
                throw pe;
            } catch (Exception e) {
                if (debug) System.out.println("Exception trying to open Data connection: ");
                listener.onError(e);
                if (debug) System.out.println("Switching between active/passive...");
                listener.onStatus(session.getResponse());
                setPassive(!isPassive());
                session.setPassive(isPassive());
                try {
                    writer = session.openStore(remoteFile);
                    listener.onStatus(session.getResponse());
                    if (debug) System.out.println("Successfully opened data connection on 2nd attempt.");
                } catch (Exception ex) {
                    listener.onStatus(session.getResponse());
                    if (debug) System.out.println("Exception trying to open Data connection 2nd attempt: ");
                    listener.onError(ex);
                    if (debug) System.out.println("Giving up on data connection for " + name);
                    throw new IOException("Unable to open data connection for " + name);
                }
            }

            // by default use the 1k size for FTP, if bufferSize > 1K use bufferSize
            int bufferSzWorking = 1024;
            // The read buffer is at least 1024 bytes.
            if (bufferSize > bufferSzWorking) bufferSzWorking = bufferSize;
            transfer = new TransferWorker(
                    name,
                    length,
                    0L,
                    new BufferedInputStream(new FileInputStream(localFile), bufferSzWorking),
                    writer);
        } else {
            if (session.setAscii()) {
                listener.onStatus(session.getLastCommand() + "\n");
                listener.onStatus(session.getResponse());
            }
            if (sendSizeFirst) { // sets length of upload
                session.allocate(length);
                listener.onStatus(session.getLastCommand() + "\n");
                listener.onStatus(session.getResponse());
            }
            BufferedReader reader = new BufferedReader(new FileReader(localFile));
            try {
                transfer = new TransferWorker(name, length, 0L, reader,
                        session.openAsciiStore(remoteFile));
            } catch (IOException e) {
                reader.close();
                throw e;
            }
        }
        // Reports the last command and reply after opening, whichever branch ran.
        listener.onStatus(session.getLastCommand() + "\n");
        listener.onStatus(session.getResponse());
        return transfer;
    }


    /**
     * Uploads files dropped from outside the applet (absolute local paths) into the current remote
     * folder. The upload names each file by its path below the current local folder, so their own
     * folder becomes the local folder first, and the local list follows.
     */
    public void exportFiles(Vector files) {
        changeLocalDirectory(new File((String) files.elementAt(0)).getParent());
        notifyDirChanged();
        startUploadDefault(files);
    }


    public void startUploadDefault(Vector v) {
        startUpload(v, true);
    }


    public void startUpload(Vector v, boolean notify) {
        // Returns at once: UploadScanner collects the files on its own thread and then starts the
        // TransferTask.
        notifyOnDone = notify;
        new Thread(new UploadScanner(this, v)).start();
    }


    TransferWorker openResumeStream(String localFile, String remoteFile, long skipBytes) throws
            IOException {
        // Skips skipBytes in the local file and appends the rest to the remote file. MODE_TRANSFER
        // and service mode use openAppend without setting a type. Plain sessions set binary or
        // ASCII with the same type rule as openUploadStream. In the ASCII branch the skip goes
        // through a Reader, which counts characters.
        File local = new File(localFile);
        long length = local.length();
        String name = local.getName();
        // Holds the local stream opened so far, so every failure path can close it. Any failure
        // returns null, which uploadTree turns into a retry.
        java.io.Closeable opened = null;
        try {
            TransferWorker transfer;
            if (getTransferMode() != MODE_DIRECT && getTransferMode() != MODE_HTTP) {
                if (getTransferMode() == MODE_TRANSFER) {
                    BufferedInputStream input = new BufferedInputStream(new FileInputStream(localFile));
                    opened = input;
                    input.skip(skipBytes);
                    transfer = new TransferWorker(name, length, skipBytes, input,
                                                          session.openAppend(remoteFile));
                    listener.onStatus(session.getLastCommand() + "\n");
                } else {
                    BufferedInputStream input = new BufferedInputStream(new FileInputStream(localFile));
                    opened = input;
                    input.skip(skipBytes);
                    transfer = new TransferWorker(name, length, skipBytes, input,
                                                          session.openAppend(remoteFile),
                                                          ((ServiceSession) session).getUrl(),
                                                          isUsingDataFlag());
                    transfer.setConfig(this);
                }
            } else {
                if (listener.getTransferType() != 0 && (listener.getTransferType() != 2 ||
                        !textExtensions.contains(getExtension(localFile)))) {
                    if (session.setBinary()) {
                        listener.onStatus(session.getLastCommand() + "\n");
                        listener.onStatus(session.getResponse());
                    }
                    BufferedInputStream input = new BufferedInputStream(new FileInputStream(localFile));
                    opened = input;
                    input.skip(skipBytes);
                    transfer = new TransferWorker(name, length, skipBytes, input,
                                                          session.openAppend(remoteFile));
                } else {
                    if (session.setAscii()) {
                        listener.onStatus(session.getLastCommand() + "\n");
                        listener.onStatus(session.getResponse());
                    }
                    listener.onStatus(session.getLastCommand() + "\n");
                    listener.onStatus(session.getResponse());
                    BufferedReader reader = new BufferedReader(new FileReader(localFile));
                    opened = reader;
                    reader.skip(skipBytes);
                    transfer = new TransferWorker(name, length, skipBytes, reader,
                                                          session.openAsciiAppend(remoteFile));
                }
                listener.onStatus(session.getLastCommand() + "\n");
                listener.onStatus(session.getResponse());
            }
            return transfer;
        } catch (NullPointerException e) {
            if (opened != null) opened.close();
            listener.onStatus(session.getResponse());
            return null;
        } catch (IOException e) {
            if (opened != null) opened.close();
            listener.onStatus(session.getResponse());
            return null;
        } catch (Exception e) {
            if (opened != null) opened.close();
            listener.onStatus(session.getResponse());
            listener.onError(e);
            listener.onStatus(e.toString() + "\n");
            return null;
        }
    }


    public void setUsingDataFlag(boolean flag) {
        usingDataFlag = flag;
    }


    public boolean isUsingDataFlag() {
        return usingDataFlag;
    }


    public boolean isDeleteOnCancel() {
        return deleteOnCancel;
    }


    public void setDeleteOnCancel(boolean b) {
        deleteOnCancel = b;
    }


    public void setBufferSize(int bufferSz) {
        bufferSize = bufferSz;
    }


    public int getBufferSize() {
        return bufferSize;
    }


    public String getStartDir() {
        return startDir;
    }


    public void setStartDir(String value) {
        this.startDir = value;
    }


    public void setTrimNames(boolean b) {
        trimNames = b;
    }


    public boolean isTrimNames() {
        return trimNames;
    }


    public void setSkipHidden(boolean b) {
        skipHidden = b;
    }


    public boolean isSkipHidden() {
        return skipHidden;
    }


    public void setFlattenNames(boolean b) {
        flattenNames = b;
    }


    public boolean isFlattenNames() {
        return flattenNames;
    }


    public boolean isRecursive() {
        return recursive;
    }


    public void setPreserveLinks(boolean flag) {
        // Writes recursive, which inverts matchesFilter.
        recursive = flag;
    }


    public void setRoots(Vector roots) {
        this.roots = roots;
    }


    public Vector getRoots() {
        return this.roots;
    }


    public boolean isDebug() {
        return debug;
    }


    public void setDebug(boolean b) {
        debug = b;
    }


    public String getLoginMessage() {
        return loginMessage;
    }


    public void setHumanSizes(boolean arg0) {
        humanSizes = arg0;
    }


    public boolean isForced() {
        // Returns humanSizes.
        return humanSizes;
    }


    public void setUseTempName(boolean b) {
        useTempName = b;
    }


    public boolean isUseTempName() {
        return useTempName;
    }


    public void setKeepDates(boolean arg0) {
        keepDates = arg0;
    }


    public boolean isKeepDates() {
        return keepDates;
    }


    public void setBinaryModeFlag(boolean newBinaryModeFlag) {
        this.binaryMode = newBinaryModeFlag;
    }


    public boolean isBinaryMode() {
        return binaryMode;
    }


    public void setFtpPassword(String ftpPassword) {
        // Stores the value in ftpUser, the per-file command that uploadTree sends after each file.
        ftpUser = ftpPassword;
    }


    public String getFtpUser() {
        return ftpUser;
    }


    public String formatSeconds(double totalTime) {
        // calculate elapsed time in days, hours, minutes and seconds
        int days = 0;
        // Only the largest non-zero unit among days, hours and minutes is printed, followed by the
        // leftover seconds formatted with #.#; the label is singular at one second or less.
        // Example: 125.4 seconds is 2 minutes with 5.4 seconds left.
        int min = 0;
        int hrs = 0;
        if (totalTime >= 86400d) {
            days = (int) (totalTime / 86400d);
            totalTime -= days * 86400;
        }
        if (totalTime >= 3600d) {
            hrs = (int) (totalTime / 3600d);
            totalTime -= hrs * 3600;
        }
        if (totalTime >= 60d) {
            min = (int) (totalTime / 60d);
            totalTime -= min * 60;
        }
        // build time string
        String time = null;
        if (days != 0) {
            if (time == null) {
                time = String.valueOf(days) + " " + (days == 1 ? "Day" : "Day(s)") + " ";
            } else {
                time += String.valueOf(days) + "  " + (days == 1 ? "Day" : "Day(s)") + " ";
            }
        } else if (hrs != 0) {
            if (time == null) {
                time = String.valueOf(hrs) + " " + (hrs == 1 ? "Hour" : "Hour(s)") + " ";
            } else {
                time += String.valueOf(hrs) + "  " + (hrs == 1 ? "Hour" : "Hour(s)") + " ";
            }
        } else if (min != 0) {
            if (time == null) {
                time = String.valueOf(min) + " " + (min == 1 ? "Minute" : "Minute(s)") + " ";
            } else {
                time += String.valueOf(min) + " " + (min == 1 ? "Minute" : "Minute(s)") + " ";
            }
        }
        String timeText;
        if (time != null) {
            timeText = time + new TextFormat("#.#", totalTime).formatDouble() + " "
                    + (totalTime <= 1.0 ? "Second" : "Second(s)") + " ";
        } else {
            timeText = new TextFormat("#.#", totalTime).formatDouble() + "  "
                    + (totalTime <= 1.0 ? "Second" : "Second(s)") + " ";
        }
        return timeText;
    }


    public void setVerify(boolean b) {
        verify = b;
    }


    public boolean isVerify() {
        return verify;
    }


    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }


    public int getRetryCount() {
        return retryCount;
    }


    public void setRetryDelay(long retryDelay) {
        this.retryDelay = retryDelay;
    }


    public long getRetryDelay() {
        return retryDelay;
    }


    public boolean isTrace() {
        return traceEnabled;
    }


    public void setTrace(boolean trace) {
        traceEnabled = trace;
        clearCaches();
    }


    public boolean isCacheEnabled() {
        return cacheEnabled;
    }


    public void setCacheEnabled(boolean b) {
        cacheEnabled = b;
    }


    public int getFileLimit() {
        return fileLimit;
    }


    public void setFileLimit(int fileLimit) {
        this.fileLimit = fileLimit;
    }


    public boolean isHttpResume() {
        return httpResume;
    }


    public void setHttpResume(boolean httpResume) {
        this.httpResume = httpResume;
    }


    private static String runCommandOutput(Vector args) {
        // Runs the command without a shell and returns its standard output, each line ended by a
        // newline. On failure it prints Error and returns what was read so far.
        String[] command = new String[args.size()];
        for (int i = 0; i < args.size(); i++) {
            command[i] = (String) args.elementAt(i);
        }
        String output = "";
        try {
            Process process = Runtime.getRuntime().exec(command);
            InputStream is = process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    output += line + "\n";
                }
            } finally {
                br.close();
                process.getOutputStream().close();
                process.getErrorStream().close();
            }
            process.waitFor();
            return output;
        } catch (Exception runtimeError) {
            System.out.println("Error");
            return output;
        }
    }


    static Class loadClass(String s) {
        // Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers need no
        // catch.
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }


    /**
     * Uploads a list of local paths on its own thread. It observes each TransferWorker it starts,
     * folds the worker's progress into running totals, and re-broadcasts through setChanged and
     * notifyObservers so the progress view can read the getters. run picks uploadTree or
     * uploadFiles by server type.
     */
    static class TransferTask extends PlaybackState implements Runnable, Observer {

        /**
         * -1 until the user answers. Whether set by askOverwrite or setOverwriteChoice, the values
         * 1 and 3 skip an existing file, and the values 2 and 3 stop further prompts for this
         * task.
         */
        int overwriteChoice = -1;
        Vector files;
        /**
         * Remote paths sent so far, read by deleteOnCancel handling and by getFileList.
         */
        Vector uploaded = new Vector();
        TransferWorker worker = null; // this task observes its file transfer
        boolean cancelled = false;
        boolean tempNames = false; // temp name sending
        boolean resuming = false;
        boolean choiceMade = false;
        /**
         * Resume state for the file in progress, set before its stream is opened.
         */
        long resumeOffset = 0; // remote file resume offset
        boolean aborted = false; // aborted by user
        boolean succeeded;
        int fileCount = 0;
        int filesDone = 0;
        /**
         * Progress totals. previousBytes holds the bytes of finished files, sentBytes adds the
         * running file's progress, resumedBytes is left out of the overall rate, and startTime is
         * pushed forward by each file's setup time.
         */
        long totalSize = 0; // total size of the files to send
        long sentBytes = 0; // bytes sent so far
        long previousBytes = 0;
        long startTime = 0;
        long resumedBytes = 0;
        private final FtpClient client;


        public long getTotalBytes() {
            return totalSize;
        }


        public Vector getFileList() {
            return uploaded;
        }


        public long getTotalDoneBytes() {
            return sentBytes;
        }


        public int getSize() {
            return fileCount;
        }


        public int getFileNumber() {
            return filesDone;
        }


        public void setTempNames(boolean s) {
            tempNames = s;
        }


        public void setOverwriteChoice(int choice) {
            // 0 maps to 2 and anything else to 3, the two values that stop further overwrite
            // prompts.
            if (choice == 0) overwriteChoice = 2;
            else overwriteChoice = 3;
            choiceMade = true;
        }


        public TransferTask(FtpClient _parent, Vector f) {
            this.client = _parent;
            files = f;
        }


        public void update(Observable o, Object arg) {
            // Only updates from the current worker count.
            if (o == worker) {
                notifyProgress();
            }
        }


        public int getTotalPercent() {
            // Example: 512 of 2048 bytes gives 25. With a total of 0 the division is NaN, which
            // Math.round turns into 0.
            return (int) Math.round((double) sentBytes /
                    totalSize * 100.0d);
        }


        public int getFilePercent() {
            if (worker != null) return worker.getPercent();
            return 0;
        }


        public double getFileRate() {
            if (worker != null) return worker.getSpeed();
            return 0d;
        }


        public double getTotalRate() {
            // Kilobytes per second of new data since the start. Example: 2 MiB sent with nothing
            // resumed, over 4 seconds, gives 512.
            return (sentBytes - resumedBytes) / 1024d / (((double) new Date().getTime() - startTime) / 1000d);
        }


        public String getName() {
            if (worker != null) return worker.getName();
            return "";
        }


        public long getTime() {
            // Returns the worker's done bytes.
            if (worker != null) return worker.getDoneBytes();
            return 0;
        }


        public boolean isCancelled() {
            return cancelled;
        }


        public void setEnabled(boolean c) {
            // Stops the running worker as well as the loop. The upload methods call
            // setEnabled(true) when they finish, so isCancelled is also true after a normal end.
            if (worker != null)
                worker.setStopped(c);
            cancelled = c;
        }


        public long getFileSize() {
            if (worker != null) return worker.getTotalSize();
            return 0;
        }


        public double getFileElapsed() {
            if (worker != null) return worker.getElapsedSeconds();
            return 0d;
        }


        public boolean isAborted() {
            return aborted;
        }


        /**
         * sentBytes is the bytes of finished files plus the current file's progress.
         */
        public void notifyProgress() {
            if (worker != null) {
                sentBytes = previousBytes + worker.getDoneBytes();
            }
            setChanged();
            notifyObservers();
        }


        public void run() {
            // ensure no ending remote separator is sent
            if (client.startDir.endsWith(client.getRemoteSeparator())) {
                client.startDir = client.startDir.substring(0, client.startDir.length() - 1);
            }
            // startDir is entered only when it differs from the server's current folder. A failed
            // change, or an already-current folder, clears it, and uploadTree goes back later only
            // when it is still set.
            if (!client.startDir.equals("") && !client.startDir.equals(client.fetchRemoteDir())) {
                if (!client.changeDirectory(client.startDir)) {
                    client.startDir = "";
                }
            } else {
                client.startDir = "";
            }
            // MVS, OS/400 and Tandem servers get the flat upload without remote folder creation.
            if (client.serverType != FtpClient.SERVER_MVS && client.serverType != FtpClient.SERVER_OS400 &&
                    client.serverType != FtpClient.SERVER_TANDEM) {
                uploadTree(); // create local folders on remote server
            } else {
                uploadFiles(); // dont create local folders
            }
        }


        public void uploadFiles() {
            // Sends each non-folder entry to the current remote folder under its base name. It
            // stops at the first failure, at the maxFiles cap or on a cancel.
            boolean failed = false;
            // A failed PWD or a set error flag marks the task failed before anything is sent, and
            // the progress view isn't opened.
            if (client.fetchRemoteDir() != null && !client.hasErrors) { // successfully loaded
                client.listener.onTransfer(this);
            } else {
                failed = true;
            }
            fileCount = files.size();
            totalSize = totalSizeOfFiles(files);
            startTime = new Date().getTime();
            int max = client.maxFiles;
            if (max == -1) max = files.size();
            for (int i = 0;
                    i < files.size() && i < max && !failed && !isCancelled();
                    i++) {
                filesDone++; // we are beginning a new file
                String absoluteFile = files.elementAt(i).toString();
                if (!new File(absoluteFile).isDirectory()) {
                    try {
                        String file = absoluteFile.substring(
                                absoluteFile.lastIndexOf(client.getPathSeparator()) + 1,
                                absoluteFile.length());
                        try {
                            client.dataBusy = true;
                            worker = client.openUploadStream(absoluteFile, file);
                            if (worker == null) {
                                throw new Exception("Error occured during PUT");
                            }
                            Thread t = new Thread(worker);
                            worker.addObserver(this);
                            notifyProgress();
                            t.start();
                            t.join();
                            long bytes = worker.getDoneBytes();
                            if (isCancelled()) aborted = true;
                            // save offset to resume file later
                            if (bytes != worker.getTotalSize() && (worker.isStreamMode() ||
                                    worker.isHttp())) {
                                // A partial stream or HTTP transfer records its offset so a later
                                // upload can resume.
                                client.saveResumeOffset(0, client.host, client.loginUser, absoluteFile,
                                        file, bytes);
                            }
                            if (worker.isFailed()) throw new IOException("transfer error");
                            previousBytes += worker.getDoneBytes();
                            // The rate text is cut one digit after the decimal point: 123.456
                            // shows as 123.4.
                            String rate = "" + worker.getSpeed();
                            double elapsedSeconds = worker.getElapsedSeconds();
                            String timeResult = client.formatSeconds(elapsedSeconds);
                            client.listener.onStatus(
                                    "Done transfering " +
                                    worker.getName() +
                                    ".  Transferred " +
                                    worker.getDoneBytes() +
                                    " bytes in " +
                                    timeResult +
                                    rate.substring(0,
                                     rate.indexOf(".") + 2) +
                                    " KB/s" + "\n");
                            client.dataBusy = false;
                        } catch (Exception e) {
                            failed = true;
                            client.dataBusy = false;
                            client.listener.onStatus(
                                    "Error transferring file: " +
                                    file.substring(file.lastIndexOf(client.getRemoteSeparator()) +
                                    1, file.length()) + "\n");
                            client.listener.onError(e);
                        }
                    } catch (Exception e) {
                        failed = true;
                        client.listener.onError(e);
                    }
                }
            }
            // In service mode without resume support the files are moved into place on the server
            // after the last transfer.
            if (client.getTransferMode() != FtpClient.MODE_DIRECT && client.getTransferMode() != FtpClient.MODE_HTTP &&
                    client.getTransferMode() != FtpClient.MODE_TRANSFER) {
                if (client.getTransferMode() == FtpClient.MODE_SERVICE) {
                    if (!((ServiceSession) client.session).isResumeSupported()) {
                        client.listener.showBusy("Moving file(s) to server");
                        try {
                            ((ServiceSession) client.session).move();
                        } catch (Exception e) {
                            failed = true;
                        } finally {
                            client.listener.onStatus(client.session.getResponse()); // prints ok or error
                            client.listener.closeBusyDialog();
                        }
                    }
                    setEnabled(true); // there are no more transfers to monitor
                    notifyProgress();
                }
            } else {
                setEnabled(true); // there are no more transfers to monitor
                notifyProgress();
            }
            // succeeded takes the listener's answer from isReady after a failure, from isCancelled
            // after an abort, and from isSecure otherwise. When it is false, the remote caches are
            // cleared and a refresh fires.
            if (failed) succeeded = client.listener.isReady();
            else if (aborted) succeeded = client.listener.isCancelled();
            else succeeded = client.listener.isSecure();

            if (!succeeded) {
                if (failed && !client.hasErrors) {
                    client.listener.onMessage(client.listener.getSettings().getProperty("DIALOG.ERROR.TITLE"),
                                  client.listener.getSettings().getProperty("DIALOG.ERROR.TRANSFER"));
                }
                client.dateCache.clear();
                client.sizeCache.clear();
                client.listingCache.clear();
                client.notifyRefresh();
            }
        }


        long totalSizeOfFiles(Vector files) {
            // Folders add nothing, so the total counts only file bytes for the progress bar.
            long totalSize = 0;
            for (int i = 0; i < files.size(); i++) {
                File f = new File(files.elementAt(i).toString());
                if (!f.isDirectory()) {
                    totalSize += f.length();
                }
            }
            return totalSize;
        }


        /**
         * Uploads the list while mirroring the local folder structure under the current remote
         * folder: folder entries create remote folders and file entries go to their relative
         * paths. For each file it decides between resume and overwrite, ensures the parent folder,
         * runs the worker, optionally verifies the size and renames temp names. Broken connections
         * are retried and reconnected up to retryCount times. Service mode ends by committing or
         * discarding the staged files.
         */
        public void uploadTree() {
            boolean failed = false;
            boolean retryFile = false;
            int retryCount = 0;
            for (int i = 0; i < files.size(); i++) {
                String localPath = files.elementAt(i).toString();
                String filename = new File(localPath).getName();
                // Any local name longer than maxFileNameLength characters stops the whole upload here,
                // before a connection check or any transfer.
                if (filename.length() > client.maxFileNameLength) {
                    client.listener.onMessage("Error",
                                  "The name of file \"" + filename +
                                  "\" exceeds the maximum file name length of " +
                                  client.maxFileNameLength +
                                  " characters.\nPlease rename this file to have less than or " +
                                  "equal to " + client.maxFileNameLength +
                                  " characters (including the file extension).\n" +
                                  "Please FTP this file again, as well as any other files that may have been " +
                                  "sent with this file.");
                    return;
                }
            }
            // dir and startLocalDir are kept so reconnects can restore both positions.
            String dir = client.fetchRemoteDir();
            String startLocalDir = client.getCurrentAbsolutePath();
            if (dir != null && !client.hasErrors) { // successfully loaded
                client.listener.onTransfer(this);
            } else {
                failed = true;
            }
            fileCount = files.size();
            totalSize = totalSizeOfFiles(files); // size of selected files for progress bar
            startTime = new Date().getTime();
            int max = client.maxFiles;
            if (max == -1) max = files.size();
            int i = 0;
            // && binds tighter than ||, so a pending retry keeps the loop running even when the
            // other tests would stop it.
            while (i < files.size() && i < max && !failed || retryFile) {
                if (isCancelled()) {
                    // A cancel counts as an abort only while files remain under the cap.
                    if (i < max) aborted = true;
                    break; // force finish
                }
                if (retryFile) { // retry last file on temporary error
                    // A retry steps back to the same entry and file number.
                    i--;
                    filesDone--;
                }
                // Marks the start of this file's setup. The prompts and the stream opening before
                // the worker starts are later taken out of the overall rate.
                long fileStartTime = new Date().getTime();
                filesDone++; // we are beginning a new file
                String absoluteFile = files.elementAt(i).toString();
                String targetFile;
                if (new File(absoluteFile).isDirectory() && !client.skipDirTree) {
                    // make the subfolders of the directory and continue
                    String localSub = absoluteFile.substring(
                            client.getCurrentAbsolutePath().length(),
                            absoluteFile.length()
                            ).replace(client.getPathSeparator().charAt(0),
                                        client.getRemoteSeparator().charAt(0));
                    StringTokenizer st = new StringTokenizer(localSub,
                            client.getRemoteSeparator());
                    String subDir = "";
                    while (st.hasMoreTokens()) {
                        subDir += client.getRemoteSeparator() + st.nextToken().trim();
                    }
                    String dirValue = subDir;
                    if (client.isFlattenNames()) {
                        dirValue = client.stripAccents(dirValue);
                    }
                    if (client.isVerify()) {
                        dirValue = client.spacesToUnderscores(dirValue);
                    }
                    if (!dirValue.startsWith(client.getRemoteSeparator())) {
                        dirValue = client.getRemoteSeparator() + dirValue;
                    }
                    targetFile = dir + dirValue;
                    if (targetFile.length() == 0) targetFile = client.getRemoteSeparator();
                    // A folder that exists, or that makeRemoteDirs created, is recorded in
                    // knownDirs. Otherwise the whole upload stops as failed.
                    if (!client.ensureRemoteDir(targetFile)) {
                        if (client.makeRemoteDirs(targetFile)) {
                            client.knownDirs.put(targetFile, targetFile);
                        }
                    } else {
                        client.knownDirs.put(targetFile, targetFile);
                    }
                    if (!client.knownDirs.contains(targetFile)) {
                        failed = true;
                        break; // stop processing now
                    }
                } else {
                    boolean encoded = false;
                    targetFile = "";
                    if (client.isMacVendorJvm()) {
                        // On a Mac JVM with transfer type 3 the file is MacBinary-encoded first
                        // and the encoded copy is sent. If encoding fails, this is reported and
                        // the original file is sent instead.
                        if (client.listener.getTransferType() == 3) { // MacBinary
                            try {
                                client.listener.onStatus("Encoding " + absoluteFile +
                                                      " in Macbinary format\n");
                                absoluteFile = client.encodeMacBinary(absoluteFile);
                                encoded = true;
                                client.listener.onStatus("Done.\n");
                            } catch (Exception e) {
                                client.listener.onError(e);
                                client.listener.onStatus("Failed.\n");
                            }
                        }
                    }
                    try {
                        if (!tempNames && !client.skipDirTree) { // regular upload
                            int dropChar = client.getCurrentAbsolutePath().length();
                            if (client.getCurrentAbsolutePath().equals("\\")) {
                                dropChar = 0;
                            }
                            targetFile = absoluteFile.substring(dropChar, absoluteFile.length());
                            targetFile = targetFile.replace(client.getPathSeparator().charAt(0),
                                                client.getRemoteSeparator().charAt(0));
                        } else if (tempNames || client.skipDirTree) {
                            // remove any path information from filename
                            try {
                                // tempNames and skipDirTree send the bare file name.
                                targetFile = absoluteFile.substring(
                                        absoluteFile.lastIndexOf(client.getPathSeparator()) + 1,
                                        absoluteFile.length());
                            } catch (Exception e) {}
                        }
                        // renameMap overrides the computed target, and each segment is then
                        // trimmed and rejoined.
                        if (client.renameMap.containsKey(absoluteFile)) { // new name
                            targetFile = (String) client.renameMap.get(absoluteFile);
                        }
                        StringTokenizer st = new StringTokenizer(targetFile,
                                client.getRemoteSeparator());
                        String subDir = "";
                        while (st.hasMoreTokens()) {
                            subDir += client.getRemoteSeparator() +
                                              st.nextToken().trim();
                        }
                        targetFile = subDir;
                        if (client.isFlattenNames()) {
                            // flattenNames strips accents from the file-name part only.
                            String rfile = targetFile.substring(
                                    targetFile.lastIndexOf(client.getRemoteSeparator()) +
                                    1, targetFile.length());
                            targetFile = targetFile.substring(0,
                                    targetFile.lastIndexOf(client.getRemoteSeparator()) +
                                    1);
                            targetFile = targetFile + client.stripAccents(rfile);
                        }
                        if (client.isVerify()) {
                            // Example with verify set: /img/a b.jpg becomes /img/a_b.jpg.
                            targetFile = client.spacesToUnderscores(targetFile);
                        }
                        if (!targetFile.startsWith(client.getRemoteSeparator())) {
                            targetFile = client.getRemoteSeparator() + targetFile;
                        }
                        // ensureParentCached lists the parent folder when needed and tells whether
                        // the target already exists.
                        targetFile = dir + targetFile;
                        boolean exists = client.ensureParentCached(targetFile);
                        // check for resuming
                        if (exists && retryFile && client.transferMode == FtpClient.MODE_SERVICE) {
                            // A retry in service mode restarts from zero; other retries resume
                            // from the current remote size.
                            resumeOffset = 0;
                            resuming = false;
                        } else if (exists && retryFile) {
                            resuming = true;
                            resumeOffset = client.remoteFileSize(targetFile);
                        } else if (exists && !tempNames &&
                                client.hasResumeEntry(0, client.host, client.loginUser,
                                        absoluteFile, targetFile)) {
                            // A saved entry is resumed only after the user agrees. The offset is
                            // replaced by the current remote size, and any answer other than 0 or
                            // 2 drops the entry and falls through to the overwrite question.
                            resumeOffset = client.getResumeOffset(0, client.host, client.loginUser,
                                    absoluteFile, targetFile);
                            if (resumeOffset == 0) {
                                resuming = false;
                            } else {
                                long remoteSize = client.remoteFileSize(targetFile);
                                if (resumeOffset != remoteSize) resumeOffset = remoteSize;
                                // prompt user for resume
                                int choice = client.listener.askResume(
                                        client.listener.getSettings().getProperty("DIALOG.RESUME.TITLE"),
                                        absoluteFile.substring(absoluteFile.lastIndexOf(client.getPathSeparator()) + 1,
                                                absoluteFile.length()) + " " +
                                        client.listener.getSettings().getProperty("DIALOG.RESUME.MESSAGE"));
                                if (!retryFile && choice != 2 && choice != 0) {
                                    resuming = false;
                                    try {
                                        client.removeResumeEntry(0, client.host, client.loginUser,
                                                absoluteFile, targetFile);
                                    } catch (Exception e) {}
                                } else {
                                    resuming = true;
                                }
                            }
                        }
                        // The overwrite question is asked only for an existing file that isn't
                        // being resumed or retried, and only until an answer of 2 or 3 is stored.
                        if (overwriteChoice != 2 && overwriteChoice != 3 &&
                                exists && !resuming && !retryFile) {
                            overwriteChoice = client.listener.askOverwrite(
                                    client.listener.getSettings().getProperty("DIALOG.OVERWRITE.TITLE"),
                                    targetFile + " " +
                                    client.listener.getSettings().getProperty("DIALOG.OVERWRITE.MESSAGE"));
                        }
                        // The file is sent unless it exists, isn't being resumed, and the stored
                        // answer is 1 or 3.
                        if (overwriteChoice != 1 && overwriteChoice != 3 || !exists || resuming) {
                            String dirValue = "";
                            try {
                                dirValue = targetFile.substring(0,
                                        targetFile.lastIndexOf(client.getRemoteSeparator()));
                            } catch (Exception e) {}
                            // The parent folder must be in knownDirs or be creatable; otherwise
                            // the upload stops as failed.
                            if (dirValue.length() == 0) dirValue = client.getRemoteSeparator();
                            if (!client.knownDirs.contains(dirValue) && client.makeRemoteDirs(dirValue)) {
                                client.knownDirs.put(dirValue, dirValue);
                            }
                            if (!client.knownDirs.contains(dirValue)) {
                                failed = true;
                                break; // stop processing now
                            }
                            try {
                                client.dataBusy = true;
                                if (resuming) { // resume transfer
                                    // resumedBytes grows by the offset so the overall rate counts
                                    // only new data.
                                    System.out.println("resuming from offset: " +
                                            resumeOffset);
                                    resumedBytes += resumeOffset;
                                    worker = client.openResumeStream(
                                            absoluteFile, targetFile, resumeOffset);
                                    resuming = false;
                                } else if (client.useTempName) { // sending file to unique filename
                                    // The temporary name appends the file size and .tmp: a
                                    // 4096-byte a.zip goes up as a.zip.4096.tmp and is renamed
                                    // after the transfer.
                                    worker = client.openUploadStream(absoluteFile,
                                            targetFile + "." + new File(absoluteFile).length() + ".tmp");
                                } else {
                                    worker = client.openUploadStream(absoluteFile,
                                            targetFile);
                                }
                                // A null worker is raised as a SocketException, which the
                                // IOException branch below retries.
                                if (worker == null) throw new SocketException("Error occured during PUT");
                                // Classic Mac uses small buffers and doubles the speed factor.
                                // MODE_TRANSFER then overrides the main buffer with 10240.
                                if (client.isMacClassic()) {
                                    worker.setBufferSize(256);
                                    worker.setCharBufferSize(256);
                                    worker.setHttpBufferSize(40960);
                                    worker.setSpeedFactor(client.fileLimit * 2);
                                } else {
                                    worker.setBufferSize(client.bufferSize);
                                    worker.setCharBufferSize(client.bufferSize);
                                    worker.setHttpBufferSize(20480);
                                    worker.setSpeedFactor(client.fileLimit);
                                }
                                if (client.transferMode == FtpClient.MODE_TRANSFER) {
                                    worker.setBufferSize(10240);
                                }
                                Thread t = new Thread(worker);
                                worker.addObserver(this);
                                notifyProgress();
                                t.start();
                                // Adds this file's setup time to startTime, so the overall rate
                                // leaves out prompts and stream opening.
                                startTime += new Date().getTime() - fileStartTime;
                                t.join();
                                // Plain sessions read the transfer-complete reply after the data,
                                // as listings do.
                                if (client.session != null && (client.transferMode == FtpClient.MODE_DIRECT ||
                                        client.transferMode == FtpClient.MODE_HTTP) && !worker.isFailed()) {
                                    ((PlainFtpSession) client.session).readTransferComplete();
                                    client.listener.onStatus(client.session.getResponse()); // prints ok or error
                                }
                                // A broken connection with retries left saves the offset reached,
                                // replacing any older entry, and throws a SocketException to reach
                                // the retry branch. Other worker failures throw FtpException and
                                // stop the task.
                                boolean tempError = worker.isConnectionBroken() &&
                                        retryCount < client.retryCount;
                                if (worker.isFailed() && tempError) {
                                    if (worker.getDoneBytes() != worker.getTotalSize() && (worker.isStreamMode() ||
                                            worker.isHttp())) { // save offset to resume
                                        try {
                                            client.removeResumeEntry(0, client.host, client.loginUser,
                                                    absoluteFile, targetFile);
                                        } catch (Exception e) {}
                                        client.saveResumeOffset(0, client.host, client.loginUser,
                                                absoluteFile, targetFile, worker.getDoneBytes());
                                    }
                                    throw new SocketException(worker.getErrorMessage());
                                }
                                if (worker.isFailed()) {
                                    throw new FtpException("transfer error");
                                }
                                // remove resume entry when finished
                                try {
                                    // A completed file no longer needs its resume entry.
                                    client.removeResumeEntry(0, client.host, client.loginUser,
                                            absoluteFile, targetFile);
                                } catch (Exception e) {}
                                long bytes = worker.getDoneBytes();
                                if (isCancelled()) aborted = true;
                                boolean sizeMismatch = false;
                                // check the file length to ensure it has been uploaded correctly
                                if (client.useDataFlag &&
                                        client.transferMode != FtpClient.MODE_TRANSFER && !aborted &&
                                        !worker.isFailed()) {
                                    // With useDataFlag set outside MODE_TRANSFER, the size is
                                    // checked with SIZE. The last reply line without its code must
                                    // equal the local length: 213 4096 reads as 4096. A mismatch
                                    // clears the cached size before the retry.
                                    client.listener.onStatus("Verifying files size...\n");
                                    long localSize = new File(absoluteFile).length();
                                    client.session.sendCommand("SIZE " + targetFile);
                                    String resp = client.session.getResponse();
                                    StringTokenizer rt = new StringTokenizer(resp, "\n");
                                    String lastLine = "";
                                    while (rt.hasMoreTokens()) {
                                        lastLine = rt.nextToken();
                                    }
                                    long remoteSize = Integer.parseInt(lastLine.substring(4).trim());
                                    if (localSize != remoteSize) {
                                        sizeMismatch = true;
                                        // The file is sent again from the start, up to retryCount
                                        // times; then the task fails.
                                        retryFile = retryCount < client.retryCount;
                                        if (!retryFile) failed = true;
                                        client.sizeCache.remove(targetFile);
                                        client.listener.onStatus("File size incorrect (local " +
                                                localSize +
                                                " remote " +
                                                remoteSize +
                                                "), retrying transfer.\n");
                                        retryCount++;
                                        try {
                                            Thread.sleep(client.retryDelay);
                                        } catch (Exception e) {}
                                    } else {
                                        client.listener.onStatus("File size ok.\n");
                                    }
                                }
                                // Only files whose size checked out, or wasn't checked, count as
                                // uploaded.
                                if (!sizeMismatch) uploaded.addElement(targetFile);
                                // rename unique filename to real one
                                if (client.useTempName) {
                                    // The temporary name is renamed to the target after the data
                                    // transfer.
                                    client.session.rename(targetFile + "." +
                                            new File(absoluteFile).length() +
                                            ".tmp", targetFile);
                                    client.listener.onStatus(client.session.getLastCommand() + "\n");
                                    client.listener.onStatus(client.session.getResponse());
                                }
                                if (tempNames && !aborted) {
                                    // With tempNames and no abort, the uploaded list is replaced
                                    // by what UploadList.read returns for the local file.
                                    uploaded = UploadList.read(new File(absoluteFile));
                                }
                                if (client.transferMode != FtpClient.MODE_SERVICE ||
                                        ((ServiceSession) client.session).isResumeSupported()) {
                                    // When the user aborted and deleteOnCancel is set, every file
                                    // already sent in this task is deleted from the server again.
                                    // Service sessions without auto-commit are excluded here.
                                    if (aborted && client.deleteOnCancel) {
                                        // delete all files that have been transferred
                                        client.listener.onStatus("Deleteing all transferred files...\n");
                                        Vector fileList = getFileList();
                                        for (int j = 0; j < fileList.size(); j++) {
                                            try {
                                                client.session.deleteFile(fileList.elementAt(j).toString());
                                                client.listener.onStatus(client.session.getLastCommand() + "\n");
                                                client.listener.onStatus(client.session.getResponse());
                                            } catch (Exception e) {}
                                        }
                                        client.listener.onStatus("Done.");
                                    } else if (bytes != worker.getTotalSize() &&
                                               (worker.isStreamMode() ||
                                               worker.isHttp())) { // save offset to resume later
                                        // A cut-short stream or HTTP transfer saves its offset for
                                        // a later resume.
                                        client.saveResumeOffset(0, client.host, client.loginUser,
                                                absoluteFile, targetFile, bytes);
                                    }
                                }
                                // Finished bytes roll into previousBytes so that notifyProgress
                                // keeps the overall count right for the next file.
                                previousBytes += worker.getDoneBytes();
                                double elapsedSeconds = worker.getElapsedSeconds();
                                String timeResult = client.formatSeconds(elapsedSeconds);
                                if (aborted) {
                                    client.listener.onStatus("Cancelled transfer.  Transferred " +
                                            worker.getDoneBytes() +
                                            " bytes in " +
                                            timeResult + "\n");
                                } else {
                                    String rate = "" + worker.getSpeed();
                                    client.listener.onStatus("Done transfering " + worker.getName() +
                                            ".  Transferred " +
                                            worker.getDoneBytes() +
                                            " bytes in " +
                                            timeResult + " " +
                                            rate.substring(0,
                                             rate.indexOf(".") + 2) +
                                            " KB/s" + "\n");
                                }
                                // Retry state is reset only after a clean file; a size mismatch
                                // keeps it so the retry happens.
                                if (!sizeMismatch) {
                                    retryFile = false;
                                    retryCount = 0;
                                }
                                client.dataBusy = false;
                                // The encoded MacBinary copy is removed on Mac systems before OS X
                                // 10.2.
                                if (client.isMacVendorJvm() && !client.isMacOSX102OrLater() && encoded) {
                                    // delete temporary MacBinary file
                                    new File(absoluteFile).delete();
                                    client.listener.onStatus("Temporary MacBinary Archive deleted\n");
                                }
                                if (!sizeMismatch) retryCount = 0;
                            } catch (FtpException pe) { // server error on PUT
                                System.out.println("FtpProtocolException");
                                pe.printStackTrace();
                                // A server error stops the task. Plain sessions read the final
                                // reply and show its text for a 5xx, while other modes show the
                                // worker's error message.
                                failed = true;
                                client.dataBusy = false;
                                setEnabled(true);
                                client.listener.onStatus("Error transferring file: " +
                                        targetFile.substring(targetFile.lastIndexOf(
                                        client.getRemoteSeparator()) + 1, targetFile.length()) +
                                        "\n");
                                client.listener.onError(pe);
                                if (client.transferMode == FtpClient.MODE_DIRECT ||
                                        client.transferMode == FtpClient.MODE_HTTP) {
                                    try {
                                        ((PlainFtpSession) client.session).readTransferComplete();
                                    } catch (Exception e) {}
                                    String resp = client.session.getResponse();
                                    StringTokenizer rt = new StringTokenizer(resp, "\n");
                                    while (rt.hasMoreTokens()) resp = rt.nextToken();
                                    client.listener.onStatus(resp + "\n");
                                    if (resp.startsWith("5")) {
                                        client.listener.onMessage(client.listener.getSettings().getProperty("DIALOG.ERROR.TITLE"),
                                                      resp.substring(4, resp.length()).trim());
                                    }
                                } else {
                                    String exceptionMsg = worker.getErrorMessage();
                                    client.listener.onStatus(exceptionMsg + "\n");
                                    client.listener.onMessage(client.listener.getSettings().getProperty("DIALOG.ERROR.TITLE"),
                                                  exceptionMsg.substring(7, exceptionMsg.length()).trim());
                                }
                                client.dataBusy = false;
                            } catch (IOException ioe) {
                                // Retries are counted per file. Past retryCount the task fails;
                                // otherwise it sleeps retryDelay and tries again.
                                if (retryCount > client.retryCount) {
                                    retryFile = false;
                                    failed = true;
                                    client.dataBusy = false;
                                    setEnabled(true);
                                    notifyProgress();
                                    client.listener.onStatus("Error transferring file: " +
                                            targetFile.substring(
                                            targetFile.lastIndexOf(client.getRemoteSeparator()
                                            ) + 1, targetFile.length()) + "\n");
                                    client.listener.onError(ioe);
                                    String exceptionMsg = ioe.getMessage();
                                    client.listener.onStatus(exceptionMsg + "\n");
                                } else {
                                    client.listener.onStatus("Error occured: " +
                                            ioe.getMessage() + "\n");
                                    client.listener.onStatus(
                                            "Attempting to retry transfer " +
                                            targetFile.substring(
                                            targetFile.lastIndexOf(client.getRemoteSeparator()
                                            ) + 1, targetFile.length()) + "\n");
                                    retryFile = true;
                                    retryCount++;
                                    try {
                                        Thread.sleep(client.retryDelay);
                                    } catch (Exception ex) {}
                                    // A 5xx reply after a broken transfer deletes the partial
                                    // remote file and fails the task.
                                    try {
                                        if (client.session != null && (client.transferMode == FtpClient.MODE_DIRECT ||
                                                client.transferMode == FtpClient.MODE_HTTP)) {
                                            ((PlainFtpSession) client.session).readTransferComplete();
                                            String resp = client.session.getResponse();
                                            client.listener.onStatus(resp);
                                            if (resp.startsWith("5")) {
                                                throw new FtpException(resp.substring(4));
                                            }
                                        }
                                    } catch (FtpException pe) {
                                        failed = true;
                                        client.dataBusy = false;
                                        setEnabled(true);
                                        try {
                                            client.session.deleteFile(targetFile);
                                            client.listener.onStatus(client.session.getLastCommand() + "\n");
                                            client.listener.onStatus(client.session.getResponse());
                                        } catch (Exception ex) {}
                                        client.listener.onStatus("Error transferring file: " +
                                                targetFile.substring(
                                                targetFile.lastIndexOf(client.getRemoteSeparator()
                                                ) + 1,
                                                targetFile.length()) + "\n");
                                        retryCount = client.retryCount;
                                        client.listener.onMessage(client.listener.getSettings().getProperty("DIALOG.ERROR.TITLE"),
                                                      pe.getMessage());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Reconnects up to the retry limit. Each success restores the
                                    // remote and local folders and re-reads the target's size, so
                                    // the next pass resumes from it.
                                    client.connected = false;
                                    // reconnects until it fails the maximum number of times
                                    while (!client.connected && retryCount <= client.retryCount) {
                                        client.listener.onStatus("reconnecting...\n");
                                        client.resetConnection();
                                        if (client.connectAndLogin() == 0) {
                                            client.changeDirectory(dir);
                                            client.changeLocalDirectory(startLocalDir);
                                            client.notifyDirChanged();
                                            client.remoteFileSize(targetFile);
                                            client.connected = true;
                                            client.listener.onStatus("Reconnected Successfully.\n");
                                        } else {
                                            client.listener.onStatus(
                                                    "Unable to reconnect to FTP server.\n");
                                            client.connected = false;
                                        }
                                        if (!client.connected) {
                                            retryCount++;
                                            try {
                                                Thread.sleep(client.retryDelay);
                                            } catch (Exception ex2) {}
                                        }
                                    }
                                    // When every reconnect has failed, the task stops as failed.
                                    if (!client.connected) { // all retrying failed
                                        retryFile = false;
                                        failed = true;
                                        client.dataBusy = false;
                                        setEnabled(true);
                                        notifyProgress();
                                        client.listener.onStatus(
                                                "Error transferring file: " +
                                                targetFile.substring(targetFile.lastIndexOf(
                                                client.getRemoteSeparator()) + 1,
                                                targetFile.length()) + "\n");
                                        client.listener.onError(ioe);
                                        String exceptionMsg = ioe.getMessage();
                                        client.listener.onStatus(exceptionMsg + "\n");
                                    }
                                }
                            } catch (Exception e) {
                                System.out.println("plain exception");
                                // Service mode retries like the IOException branch, without
                                // reconnecting. In direct and HTTP mode the error is reported and
                                // the loop moves on to the next file without failing the task.
                                // MODE_TRANSFER only prints the console line.
                                if (client.transferMode != FtpClient.MODE_DIRECT &&
                                        client.transferMode != FtpClient.MODE_HTTP) {
                                    if (client.transferMode == FtpClient.MODE_SERVICE) {
                                        if (retryCount > client.retryCount) {
                                            retryFile = false;
                                            failed = true;
                                            client.dataBusy = false;
                                            setEnabled(true);
                                            notifyProgress();
                                            client.listener.onStatus(
                                                    "Error transferring file: " +
                                                    targetFile.substring(targetFile.lastIndexOf(
                                                    client.getRemoteSeparator()) + 1,
                                                    targetFile.length()) + "\n");
                                            client.listener.onError(e);
                                            String exceptionMsg = e.getMessage();
                                            client.listener.onStatus(exceptionMsg + "\n");
                                        } else {
                                            client.listener.onStatus("Error occured: " +
                                                    e.getMessage() + "\n");
                                            client.listener.onStatus(
                                                    "Attempting to retry transfer " +
                                                    targetFile.substring(targetFile.lastIndexOf(
                                                    client.getRemoteSeparator()) + 1,
                                                    targetFile.length()) + "\n");
                                            retryFile = true;
                                            retryCount++;
                                            try {
                                                Thread.sleep(client.retryDelay);
                                            } catch (Exception ex) {}
                                        }
                                    }
                                } else {
                                    retryFile = false;
                                    retryCount = 0;
                                    client.dataBusy = false;
                                    notifyProgress();
                                    client.listener.onStatus("Error transferring file: " +
                                            targetFile.substring(
                                            targetFile.lastIndexOf(client.getRemoteSeparator()
                                            ) + 1, targetFile.length()) + "\n");
                                    client.listener.onError(e);
                                    String exceptionMsg = e.getMessage();
                                    client.listener.onStatus(exceptionMsg + "\n");
                                }
                            }
                        }
                    } catch (Exception e) { // error with folder creation or parent dir
                        // Errors outside the transfer itself, such as a failed folder check, fail
                        // the task.
                        failed = true;
                        client.dataBusy = false;
                        client.listener.onError(e);
                    }
                }
                // command sent after each uploaded file, "*" stands for the remote file
                if (client.ftpUser != null && !client.ftpUser.equals("") && !new File(absoluteFile).isDirectory()) {
                    // The per-file command from setFtpPassword goes through SITE with each *
                    // replaced by the remote path, without an error dialog. Example: chmod 644 *
                    // becomes chmod 644 /www/a.txt.
                    System.out.println(client.ftpUser);
                    String command = TextFormat.replaceAll(client.ftpUser, "*", targetFile);
                    client.sendCommandChecked(command, false);
                }
                if (client.cacheEnabled) {
                    client.setRemoteModified(targetFile, client.localModifiedDate(absoluteFile));
                }
                i++;
            }
            if (client.getTransferMode() == FtpClient.MODE_SERVICE) {
                if (client.session != null && !client.keepDates && client.binaryMode) {
                    client.listener.showBusy("Saving file(s) to web server");
                    try {
                        ((ServiceSession) client.session).saveLocal();
                        client.listener.onStatus(client.session.getResponse());
                    } catch (Exception e) {
                        failed = true;
                        client.listener.closeBusyDialog();
                        String serviceResp = client.session.getResponse();
                        StringTokenizer st = new StringTokenizer(serviceResp, "\n");
                        String errResp = "";
                        while (st.hasMoreTokens()) {
                            String line = st.nextToken();
                            if (line.startsWith("5")) {
                                errResp += line + " ";
                            }
                        }
                        client.listener.onStatus(client.session.getLastCommand() + "\n");
                        client.listener.onStatus(serviceResp + "\n");
                        client.listener.onMessage(client.listener.getSettings().getProperty("DIALOG.ERROR.TITLE"),
                                      errResp.trim());
                    } finally {
                        client.listener.closeBusyDialog();
                    }
                } else if (client.session != null && !(((ServiceSession) client.session).isResumeSupported() &&
                        client.listener.getTransferType() != 0)) {
                    // A user abort with deleteOnCancel set discards the files staged so far instead of
                    // moving them to the server.
                    if (!aborted || !client.deleteOnCancel) {
                        client.listener.showBusy("Moving file(s) to server");
                        try {
                            ((ServiceSession) client.session).move();
                            client.listener.onStatus(client.session.getResponse());
                        } catch (Exception e) {
                            failed = true;
                            client.listener.closeBusyDialog();
                            String serviceResp = client.session.getResponse();
                            StringTokenizer st = new StringTokenizer(serviceResp, "\n");
                            String errResp = "";
                            while (st.hasMoreTokens()) {
                                String line = st.nextToken();
                                if (line.startsWith("5")) {
                                    errResp += line + " ";
                                }
                            }
                            client.listener.onStatus(client.session.getLastCommand() + "\n");
                            client.listener.onStatus(serviceResp + "\n");
                            e.printStackTrace();
                            if (errResp.equals("")) errResp = e.toString();
                            client.listener.onMessage(client.listener.getSettings().getProperty("DIALOG.ERROR.TITLE"),
                                          errResp.trim());
                        } finally {
                            client.listener.closeBusyDialog();
                        }
                    } else {
                        try { // discard the files sent before the cancel
                            ((ServiceSession) client.session).deleteLocal();
                            client.listener.onStatus(client.session.getResponse() + "\n");
                        } catch (Exception ex2) {
                            String serviceResp = client.session.getResponse();
                            client.listener.onStatus(client.session.getLastCommand() + "\n");
                            client.listener.onStatus(serviceResp + "\n");
                        }
                    }
                }
            }
            if (!client.startDir.equals("")) {
                client.goBack(); // return to original directory
                client.startDir = "";
            }
            setEnabled(true); // there are no more transfers to monitor
            notifyProgress();
            if (failed) succeeded = client.listener.isReady();
            else if (aborted) succeeded = client.listener.isCancelled();
            else succeeded = client.listener.isSecure();

            if (!succeeded) {
                client.dateCache.clear();
                client.sizeCache.clear();
                client.listingCache.clear();
                if (client.notifyOnDone) client.notifyRefresh();
            }
            client.dataBusy = false;
        }


        public double elapsedSeconds() {
            return ((double) System.currentTimeMillis() - startTime) / 1000d;
        }
    }

    static class UploadScanner extends OptionState implements Runnable {

        Vector paths;
        boolean cancelled;
        boolean started;
        boolean done;
        boolean failed;
        private final FtpClient client;


        public boolean isDone() {
            return done;
        }


        public boolean isFailed() {
            return failed;
        }


        public boolean isRunning() {
            return started;
        }


        public UploadScanner(FtpClient _parent, Vector _paths) {
            this.client = _parent;
            cancelled = false;
            started = false;
            done = false;
            failed = false;
            paths = _paths;
        }


        public void setActive(boolean c) {
            cancelled = c;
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
                client.listener.showCancellableBusy(this, client.listener.getSettings().getProperty("DIALOG.BUSY.PUT"));
                Vector v = new Vector(); // scan list of files
                for (int i = 0; i < paths.size() && !cancelled; i++) {
                    v = FtpClient.appendVector(v,
                            client.listPathWithCallback((String) paths.elementAt(i), this));
                }
                if (client.removeUpToDate && !cancelled) {
                    v = client.filterUpToDate(v);
                }
                client.listener.closeBusyDialog();
                if (client.isConnected() && !client.dataBusy && !cancelled) {
                    new Thread(new TransferTask(client, v)).start();
                }
                if (cancelled) {
                    client.listener.onStatus("Upload Cancelled.");
                }
            } catch (Exception e) {
                client.listener.closeBusyDialog();
                client.listener.onError(e);
            }
        }
    }

    /**
     * Connects and logs in on its own thread, then sets server type, start folder and browsing
     * root. It can't be cancelled: setActive ignores its argument.
     */
    static class ConnectTask extends OptionState implements Runnable {

        boolean finished;
        boolean failed;
        boolean aborted;
        boolean connecting;
        private final FtpClient client;


        public ConnectTask(FtpClient _parent) {
            this.client = _parent;
            finished = false;
            failed = false;
            aborted = false;
            connecting = false;
        }


        public void fireChanged() {
            setChanged();
            notifyObservers();
        }


        public void run() {
            client.hasErrors = false;
            connecting = true;
            fireChanged();
            if (client.trimNames) {
                client.listener.showBusy(client.listener.getSettings().getProperty("DIALOG.BUSY.CONNECTING") +
                        " " + client.host);
            } else {
                client.listener.showBusy(client.listener.getSettings().getProperty("DIALOG.BUSY.CONNECTING"));
            }
            int stat = client.connectAndLogin();
            if (stat == 0) {
                client.listener.closeBusyDialog();
                try {
                    client.session.getSystemType(); // system specific stuff
                } catch (IOException e) {
                } finally {
                    String reply = client.session.getResponse(); // record response
                    if (reply.indexOf("MVS") != -1) {
                        client.serverType = FtpClient.SERVER_MVS;
                        client.remoteSeparator = ".";
                    } else if (reply.indexOf("OS/400") != -1) {
                        client.serverType = FtpClient.SERVER_OS400;
                        client.remoteSeparator = ".";
                    } else if (reply.toLowerCase().indexOf("windows_nt") != -1) {
                        client.serverType = FtpClient.SERVER_NT;
                        client.remoteSeparator = "/";
                    } else if (reply.indexOf("Unix") != -1) {
                        client.serverType = FtpClient.SERVER_UNIX;
                        client.remoteSeparator = "/";
                    } else if (client.getLoginMessage().indexOf("TANDEM") != -1) {
                        client.serverType = FtpClient.SERVER_TANDEM;
                        client.remoteSeparator = ".";
                    }
                    client.listener.onStatus(reply);
                }
                String currentDir = client.getCurrentRemoteDir(false);
                if (client.createDirectory.compareTo("") != 0) {
                    if (!client.createDirectory.startsWith(client.getRemoteSeparator())) {
                        if (!currentDir.endsWith(client.getRemoteSeparator())) {
                            currentDir += client.getRemoteSeparator();
                        }
                        client.createDirectory = currentDir + client.createDirectory;
                    }
                    if (!client.ensureRemoteDir(client.createDirectory) &&
                            !client.makeRemoteDirs(client.createDirectory)) {
                        if (client.listener.isClosing()) return;
                        failed = true;
                        aborted = true;
                        client.resetConnection();
                        client.listener.onMessage(client.listener.getSettings().getProperty("DIALOG.ERROR.TITLE"),
                                "Unable to create directory " +
                                client.createDirectory);
                        finished = true;
                        connecting = false;
                        fireChanged();
                        return;
                    }
                }
                if (client.initialRemoteDir.compareTo("") != 0) {
                    if (!client.initialRemoteDir.startsWith(client.getRemoteSeparator())) {
                        if (!currentDir.endsWith(client.getRemoteSeparator())) {
                            currentDir += client.getRemoteSeparator();
                        }
                        client.initialRemoteDir = currentDir + client.initialRemoteDir;
                    }
                    if (client.initialRemoteDir.endsWith(client.getRemoteSeparator())) {
                        client.initialRemoteDir = client.initialRemoteDir.substring(0,
                                client.initialRemoteDir.length() - 1);
                    }
                    System.out.println("iremotedir: " + client.initialRemoteDir);
                    if (!client.changeDirectory(client.initialRemoteDir)) {
                        if (client.listener.isClosing()) return;
                        client.initialRemoteDir = "";
                        client.browseRoot = "";
                        client.limitedBrowsing = false;
                    }
                }
                if (client.limitedBrowsing) {
                    client.browseRoot = client.getCurrentRemoteDir(false);
                }
                client.connected = true;
                client.notifyRefresh();
            } else if (stat == 1) { // connect error
                failed = true;
                client.listener.closeBusyDialog();
                connecting = false;
                fireChanged();
                boolean abort = client.listener.isClosing();
                if (abort) return;
                if (!abort) {
                    if (client.trimNames) client.listener.showDialog(client.listener.getSettings().getProperty("DIALOG.ERROR.TITLE"),
                            client.listener.getSettings().getProperty("DIALOG.ERROR.CONNECTERROR") +
                            " " + client.host, true);
                    else client.listener.showDialog(client.listener.getSettings().getProperty("DIALOG.ERROR.TITLE"),
                                  client.listener.getSettings().getProperty("DIALOG.ERROR.CONNECTERROR"), true);
                }
            } else if (stat == 2) { // logon error
                client.listener.closeBusyDialog();
                connecting = false;
                fireChanged();
                boolean abort = client.listener.isClosing();
                if (abort) return;
                if (!abort) client.listener.showDialog(client.listener.getSettings().getProperty("DIALOG.ERROR.TITLE"),
                              client.listener.getSettings().getProperty("DIALOG.ERROR.LOGONERROR"), true);
                failed = true;
                aborted = true;
                client.resetConnection();
            }
            finished = true;
            connecting = false;
            fireChanged();
        }


        public boolean isFinished() {
            return finished;
        }


        public boolean isFailed() {
            return failed;
        }


        public void setActive(boolean dlgFlag) {}


        public boolean isCancelled() {
            return false;
        }


        public boolean isRunning() {
            return connecting;
        }


        public boolean isDone() {
            return finished;
        }
    }
}
