/*
 * Holds the state of one remote-server browsing session and the local folders it uses. Setters
 * fill fields that the other methods read: busy guards command sequences, connection is the live
 * client, and listener receives status text and events. reconnect quits and resets through
 * resetConnection, reopens by connectionState, logs in unless the state is 3, then changes to a
 * start directory. browseDirectory walks a remote path one segment at a time and creates any
 * segment it cannot find. The local-path helpers try registry or system-folder lookups first and
 * fall back to user.home, user.dir or java.io.tmpdir.
 */
package unlimited.ftp;

import com.apple.mrj.MRJFileUtils;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.security.PrivilegeManager;
import unlimited.common.util.BusyTask;
import unlimited.common.util.SizeFormatter;

// Browses and navigates directories on a remote server.
public class FtpBrowser2 {

    /**
     * When true, logDebug prints its messages; it starts false, so nothing is printed by default.
     */
    boolean connected2 = false;
    public static final int SORT_BY_NAME = 0x1;
    /**
     * SORT_DEFAULT has the same value as SORT_BY_NAME, so passing either one selects the same sort
     * key.
     */
    public static final int SORT_DEFAULT = 0x1;
    public static final int SORT_BY_SIZE = 0x2;
    public static final int MODE_SORT_BY_NAME = 0x3;
    public static final int SORT_BY_TYPE = 0x4;
    public static final int SORT_BY_OWNER = 0x5;
    /**
     * getFileState returns this value, and resetConnection sets it back to TRANSFER_BINARY.
     */
    int transferMode = 1;
    public static final int LOCATION_HOME = 0;
    public static final int LOCATION_DESKTOP = 1;
    public static final int LOCATION_TEMP = 2;
    public static final int FORMAT_NONE = 0;
    public static final int TRANSFER_BINARY = 1;
    public static final int VIEW_LIST = 0;
    public static final int FORMAT_ASCII = 1;
    public static final int VIEW_ICONS = 2;
    public static final int VIEW_TREE = 3;
    /**
     * Compared with VIEW_ICONS and VIEW_TREE to decide whether browser privileges are requested,
     * where the temp folder goes and whether File.isHidden is consulted.
     */
    int platformType = 1;

    public static final int CACHE_NONE = 0;
    public static final int CACHE_MEMORY = 1;
    public static final int CACHE_DISK = 2;
    public static final int CACHE_NETWORK = 3;
    public static final int ERROR_NONE = 4;
    public static final int ERROR_WARNING = 5;
    public static final int MODE_DOWNLOAD = 0;
    public static final int OPTION_ALL = 1;
    public static final int PRIORITY_HIGH = 2;
    public static final int LEVEL_MAX = 3;
    public static final int CHANNEL_CONTROL = 4;
    public static final int CHANNEL_DATA = 0;
    public static final int MODE_A = 1;
    public static final int CODE_RETRY = 2;
    public static final int CODE_FAIL = 3;
    /**
     * Primary sort key for toggleSortOrder, with sortAscending as its direction.
     */
    int fileIndex = 0;
    /**
     * Secondary sort key for toggleSecondarySort, with listingValid acting as that key's direction
     * flag.
     */
    int retryCount2 = 0;
    boolean sortAscending = true;
    boolean listingValid = true;

    // Home directory
    String homePath = "";
    /**
     * Set while a command sequence is running; isOperationAllowed returns true as soon as it sees
     * this set, and reconnect only sends QUIT when it is clear.
     */
    boolean busy = false;

    // FileCaches
    Hashtable fileCache = new Hashtable();
    /**
     * These three tables are emptied by clearCaches and replaced with new tables by
     * resetConnection.
     */
    Hashtable cache = new Hashtable();
    Hashtable attributeCache = new Hashtable();
    Hashtable createdDirectories = new Hashtable();
    /**
     * Records each remote directory that browseDirectory created; neither clearCaches nor
     * resetConnection clears it.
     */
    Hashtable directoryPaths = new Hashtable();
    Properties settings = new Properties();
    public Hashtable bookmarks = new Hashtable();
    public Hashtable dirCounts = new Hashtable();
    private int bufferSize = 10000;
    File localDir = null;
    File currentDir = null;
    File parentDir = null;
    boolean keepAlive = false;
    boolean autoRefresh = true;
    int retryCount = 0;
    Vector allowedTypes = new Vector();
    Vector fileList = new Vector();
    /**
     * Prefix that every path given to browseDirectory must start with; while it is empty, every
     * path passes, because startsWith("") is true.
     */
    String currentDirName = "";
    boolean cancelled2 = false;
    transient FtpListener listener = null;
    boolean connected = false;
    String host = "";
    int port = 21;
    boolean resume;
    /**
     * Set to null by resetConnection; isOperationAllowed reports false while it is null.
     */
    FtpConnection connection;
    /**
     * localName and currentPath are the two arguments passed to connection.login when
     * reconnecting.
     */
    String localName;
    String currentPath;
    String cachedValue = "";
    String lastPath = "";
    String remoteHome2 = "";
    String serverMessage = "";
    /**
     * Separator placed between pieces of local paths. It starts empty, so until setPathSuffix is
     * called the pieces are joined with nothing between them.
     */
    String fileSeparator = "";
    /**
     * Remote path separator: browseDirectory splits paths on it, and reconnect uses it as the
     * start directory when none is given.
     */
    String pathSeparator = "/";
    String homeDirectory = "";
    String appDataFolderName = ".unlimitedftp";
    String currentDirectory = "";
    boolean hasChanges = false;
    Hashtable homeCache = new Hashtable();
    int fileLimit = -1;
    /**
     * Set by setQuietMode; when true, isOperationAllowed takes its restricted branch even for a
     * live connection.
     */
    boolean retryOnError = false;
    /**
     * Reported by isPendingRefresh; cleared by a successful reconnect and by isOperationAllowed
     * whenever connectionState is 1.
     */
    boolean connecting = false;
    public static final int FLAG_NONE = 0;
    public static final int FLAG_HIDDEN = 1;
    public static final int FLAG_SYSTEM = 3;
    public static final int FLAG_READONLY = 4;
    /**
     * Selects which open method reconnect calls and whether it logs in; a value of 1 also lets
     * getConnectionSecurity ask for certificate details.
     */
    int connectionState = 0;
    /**
     * Set by setUseSecureTransport; when true, reconnect calls openConnection whatever
     * connectionState holds.
     */
    private boolean binaryMode = false;
    public static final int DEFAULT_LIMIT = 500;
    /**
     * currentIndex and lastIndex hold the values from setReadTimeout and setWriteTimeout; both
     * start at -1.
     */
    int currentIndex = -1;
    int lastIndex = -1;
    boolean autoCreateDirs = true;
    /**
     * Connect timeout in milliseconds, 20000 by default, read and written through
     * get/setConnectTimeout.
     */
    int bufferTimeout = 20000;
    boolean dataChannelMode = false;
    /**
     * Keyed by each pattern itself, so keys and values are identical.
     */
    Hashtable excludePatterns = new Hashtable();
    String remoteHome = "";
    private boolean fastMode;
    boolean includeHidden = false;
    boolean binaryMode2 = false;
    private int bufferSize2 = 512;
    String encodingName = "";
    boolean autoRename = true;
    private boolean appending;
    public static final String CURRENT_DIR = "?";
    public static final String FIELD_SEPARATOR2 = "|";
    public static final String FIELD_SEPARATOR = "<";
    private boolean cancelled = false;
    private boolean exclusiveFilter = false;
    private Vector exclusions = new Vector(0);
    /**
     * Greeting read from the server right after reconnect reopens the connection.
     */
    private String lastReply;
    boolean humanSizes;
    private boolean busy2 = false;
    private boolean cacheEnabled = true;
    private boolean binaryFlag;

    private String lastLabel;

    private boolean dirty;

    private int maxRetries = 5;
    private long retryDelayMillis = 5000;
    private boolean hasXpPrivileges = false;
    private boolean keepOpen;
    private int maxConnections = 2;
    private boolean dialogShown = false;

    boolean clearCachesOnFinish = true;

    private boolean debug;
    private long bytesSent = 0;

    /**
     * The field initializers supply the starting state; initDefaults has an empty body and adds
     * nothing.
     */
    public FtpBrowser2() {
        this.initDefaults();
    }

    public void logDebug(String message) {
        if (connected2) {
            System.out.println(message);
        }
    }

    public void setBytesTransferred(long totalBytes) {
        bytesSent = totalBytes;
    }

    public void setDialogShown(boolean shown) {
        dialogShown = shown;
    }

    /**
     * Stored in currentIndex, and getReadTimeout reads it back from there; setWriteTimeout works
     * the same way through lastIndex.
     */
    public void setReadTimeout(int readTimeout) {
        currentIndex = readTimeout;
    }

    public void setWriteTimeout(int minutes) {
        lastIndex = minutes;
    }

    public int getReadTimeout() {
        return currentIndex;
    }

    public int getWriteTimeout() {
        return lastIndex;
    }

    public void setConnectTimeout(int milliseconds) {
        bufferTimeout = milliseconds;
    }

    public int getConnectTimeout() {
        return bufferTimeout;
    }

    /**
     * Empties four tables only; fileCache, directoryPaths, homeCache and bookmarks are left
     * untouched.
     */
    public void clearCaches() {
        createdDirectories.clear();
        attributeCache.clear();
        cache.clear();
        settings.clear();
    }

    public void setNoCache(boolean nocache) {
        dataChannelMode = nocache;
    }

    public void setConnectionState(int state) {
        connectionState = state;
    }

    public void setUseSecureTransport(boolean binary) {
        binaryMode = binary;
    }

    public void addIgnoredName(String pattern) {
        // Hashtable.contains searches values, and these match the keys, so this test stops a
        // pattern from being added twice.
        if (!excludePatterns.contains(pattern)) {
            excludePatterns.put(pattern, pattern);
        }
    }

    public void removeIgnoredName(String pattern) {
        // Removal is by key, which works here because each key is the pattern itself.
        if (excludePatterns.contains(pattern)) {
            excludePatterns.remove(pattern);
        }
    }

    public void setBufferSize(int size) {
        bufferSize = size;
    }

    public int getBufferSize2() {
        return bufferSize;
    }

    public void setSearchPattern(String str) {
        remoteHome = str;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public int getFileState() {
        return transferMode;
    }

    public String getSearchPattern() {
        return remoteHome;
    }

    public void setQuietMode(boolean maxFileLimit) {
        retryOnError = maxFileLimit;
    }

    public void setSelectedIndex(int maxFileLimit) {
        fileLimit = maxFileLimit;
    }

    public void setOptions(Hashtable homeCache) {
        this.homeCache = homeCache;
    }

    public void setHasChanges(boolean hasChanges2) {
        hasChanges = hasChanges2;
    }

    public String getCurrentDirectory() {
        return currentDirectory;
    }

    /**
     * Only connectionState 1 is treated as secure. Any exception in the cast or the call, such as
     * a ClassCastException for another client class or a NullPointerException when connection is
     * null, gives the same text as the insecure case.
     */
    public String getConnectionSecurity() {
        try {
            if (connectionState != 1) {
                return "Connection not secure";
            } else {
                return ((HttpFtpClient) connection).getCertInfo();
            }
        } catch (Exception e) {
            return "Connection not secure";
        }
    }

    public void setCurrentDirectory(String currentDirectory) {
        this.currentDirectory = currentDirectory;
    }

    public void setSystemRoot(String serverMessage) {
        this.serverMessage = serverMessage;
    }

    public void setRemoteHome(String remoteHome2) {
        this.remoteHome2 = remoteHome2;
    }

    public void setKeepAlive2(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setRetryCount(int retryCount2) {
        retryCount = retryCount2;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setListener(FtpListener listener) {
        this.listener = listener;
    }

    public String getHomeDirectory() {
        return homeDirectory;
    }

    void fireEvent(UftpEvent event) {
        // Events are silently dropped when no listener has been set.
        if ((this.listener != null)) {
            this.listener.handleUFTPEvent(event);
        }
    }

    void fireStatusEvent() {
        this.fireEvent(new UftpEvent(this, UftpEvent.STATUS));
    }

    void fireUpdateEvent() {
        this.fireEvent(new UftpEvent(this, UftpEvent.UPDATE));
    }

    void fireCompletionEvent() {
        this.fireEvent(new UftpEvent(this, UftpEvent.COMPLETE));
    }

    private boolean isHiddenPath(String path) {
        return isHiddenFile(new File(path));
    }

    /**
     * Hiding depends on the platform checks, tested in this order. On classic Mac OS only
     * isHiddenForMode decides. OS X before 10.2 also hides dot-names and File.isHidden entries. On
     * 10.2 and later, dot-names and bundles are hidden, for example "Tool.app". On any other
     * platform, File.isHidden is consulted only when platformType equals VIEW_ICONS; otherwise
     * nothing is hidden.
     */
    private boolean isHiddenFile(File file) {
        if (isClassicMacOs()) {
            return isHiddenForMode(file, 1) || isHiddenForMode(file, 0);
        } else if (isMacOsX() && !isMacOsX102Plus()) {
            return file.isHidden() || file.getName().startsWith(".") || isHiddenForMode(file, 1) || isHiddenForMode(file, 0);
        } else if (isMacOsX102Plus()) {
            return file.isHidden() || file.getName().startsWith(".") || file.getName().endsWith(".app");
        } else {
            if (getPlatformType() == VIEW_ICONS) {
                return file.isHidden();
            }

            return false;
        }
    }

    private void initDefaults() {
    }

    private boolean isHiddenForMode(File file, int mode) {
        return false;
    }

    /**
     * Empties the folder that getMacCacheDirectory names. File.list returns null when that folder
     * is missing or is not a directory, so the method returns early.
     */
    public void clearMacCache() {
        String cacheDirName = getMacCacheDirectory();
        String[] files = new File(cacheDirName).list();
        if (files == null) {
            return;
        }
        System.out.println("Deleting Mac Cache");
        for (int x = 0; x < files.length; x++)
        {
            File fileToDelete = new File(cacheDirName + "/" + files[x]);

            // The boolean result is ignored, so entries that cannot be deleted, such as non-empty
            // subfolders, stay in place without any report.
            fileToDelete.delete();
        }
    }


    public String getMacCacheDirectory() {
        return findSystemFolder(3) +
                "/Application Support/MRJ Cache";
    }

    // 2 = desktop, 3 = system, 4 = temporary items, 5 = trash
    private String findSystemFolder(int resourceID) {
        // Unknown IDs leave folderName empty, so the method returns "". Any exception is passed to
        // listener.display and the method returns "/".
        try {
            String folderName = "";
        
            if (resourceID == 3) {
                folderName = MRJFileUtils.findFolder(MRJFileUtils.kSystemFolderType).toString();
            } else if (resourceID == 2) {
                folderName = MRJFileUtils.findFolder(MRJFileUtils.kDesktopFolderType).toString();
            } else if (resourceID == 4) {
                folderName = MRJFileUtils.findFolder(MRJFileUtils.kTemporaryFolderType).toString();
            } else if (resourceID == 5) {
                if (isMacOsX()) {
                    // On OS X the trash is the .Trash folder under user.home, and it is created if
                    // it is missing.
                    String trashDirName = System.getProperty("user.home") + "/.Trash/";
                    File trashDir = new File(trashDirName);
                    if (!trashDir.exists()) {
                        this.makeDirectory(trashDirName);
                    }

                    folderName = trashDirName;
                } else {
                    folderName = MRJFileUtils.findFolder(MRJFileUtils.kTrashFolderType).toString();
                }
            }
        
            // Strips one trailing slash so that callers can append their own separator; for
            // example "/home/u/.Trash/" becomes "/home/u/.Trash".
            if (folderName.endsWith("/")) {
                folderName = folderName.substring(0, folderName.length() - 1);
            }
        
            return folderName;
        } catch (Exception e) {
            listener.display(e);
            return "/";
        }
    }
    
    public String getUserRootPath() {
        String userDirectory = System.getProperty("user.dir");
        String userName = System.getProperty("user.name");

        int userRootEndIndex = userDirectory.lastIndexOf(userName) + userName.length();
        return userDirectory.substring(0, userRootEndIndex);
    }

    /**
     * Runs a Windows registry query for the Nethood shell-folder value and filters the output on
     * "REG_SZ". The last remaining element, trimmed, is taken as the path. If the filtered result
     * is empty, elementAt(-1) throws ArrayIndexOutOfBoundsException.
     */
    public String queryNetHoodPath() {
        String netHoodPath = "";
        Vector regCommand = new Vector();
        regCommand.addElement("reg");
        regCommand.addElement("query");
        regCommand.addElement("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders");
        regCommand.addElement("/v");
        regCommand.addElement("Nethood");
        Vector spath = SizeFormatter.filterCommandOutput(buildCommandLine(regCommand), "REG_SZ", true);
        return spath.elementAt(spath.size() - 1).toString().trim();
    }

    /**
     * On XP or later, uses the registry answer only if that folder exists. A lookup failure or a
     * missing folder falls back to a NetHood folder under the user root on that JVM, or under
     * user.home otherwise.
     */
    public String getNetHoodPath() {
        String netHoodPath = "";
        if (this.isWindowsXpOrLater()) {
            try {
                netHoodPath = queryNetHoodPath();
                if (new File(netHoodPath).exists()) {
                    return netHoodPath;
                }
            } catch (Exception e) {
                netHoodPath = "";
            }
        }
        if (this.isMicrosoftJvm()) {
            return getUserRootPath() + "\\NetHood";
        } else {
            return System.getProperty("user.home") + "\\NetHood";
        }
    }

    /**
     * Tries the registry answer on XP or later, then returns user.dir unchecked on that JVM.
     * Otherwise it tries the listed localized folder names under user.home in order and takes the
     * first that exists. It returns "" if none exist.
     */
    public String getDesktopPath() {
        String[] possibleNames = {"Desktop", "Escritorio", "Mon bureau", "\u00C1rea de trabalho"};
        String desktopPath = "";
        String desktopDir = "";
        if (this.isWindowsXpOrLater()) {
            try {
                desktopPath = queryDesktopPath();
                if (new File(desktopPath).exists()) {
                    return desktopPath;
                }
            } catch (Exception e) {
                desktopPath = "";
            }
        }
        if (this.isMicrosoftJvm()) {
            desktopDir = System.getProperty("user.dir");
            return desktopDir;
        }
        for (int x = 0; x < possibleNames.length; x++) {
            desktopDir = System.getProperty("user.home") + "\\" + possibleNames[x];

            if (new File(desktopDir).exists()) {
                desktopPath = desktopDir;
                break;
            }
        }

        return desktopPath;
    }

    /**
     * Same registry query pattern as queryNetHoodPath, for the Personal (documents) value; an
     * exception reaches the caller, which here is getDocumentsPath.
     */
    public static String queryPersonalPath() {
        String personalPath = "";
        Vector regCommand = new Vector();
        regCommand.addElement("reg");
        regCommand.addElement("query");
        regCommand.addElement("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders");
        regCommand.addElement("/v");
        regCommand.addElement("Personal");
        Vector spath = SizeFormatter.filterCommandOutput(buildCommandLine(regCommand), "REG_SZ", true);
        return spath.elementAt(spath.size() - 1).toString().trim();
    }

    /**
     * Registry query for the Desktop value; getDesktopPath catches its exceptions and falls back.
     */
    public static String queryDesktopPath() {
        String desktopPath = "";
        Vector regCommand = new Vector();
        regCommand.addElement("reg");
        regCommand.addElement("query");
        regCommand.addElement("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders");
        regCommand.addElement("/v");
        regCommand.addElement("Desktop");
        Vector spath = SizeFormatter.filterCommandOutput(buildCommandLine(regCommand), "REG_SZ", true);
        return spath.elementAt(spath.size() - 1).toString().trim();
    }

    /**
     * Tries the registry, then each candidate name in order, under the user root on that JVM or
     * under user.home otherwise. The first folder that exists wins, and the result is "" when none
     * match.
     */
    public String getDocumentsPath() {
        String[] possibleNames = {"My Documents", "Mis Documentos", "Mis documentos",
                "Eigene Dateien", "Eigene dateien", "Mes Documents", "Mes documents",
                "Meus documentos", "Meus Documentos", "Documenti"
            };
        String pathBuffer = "";
        String documentsPath = "";
        if (this.isWindowsXpOrLater()) {
            try {
                documentsPath = queryPersonalPath();
                if (new File(documentsPath).exists()) {
                    return documentsPath;
                }
            } catch (Exception e) {
                documentsPath = "";
            }
        }

        for (int x = 0; x < possibleNames.length; x++) {
            pathBuffer = "";
            if (this.isMicrosoftJvm()) {
                String userDirectory = System.getProperty("user.dir");
                String userName = System.getProperty("user.name");

                int userRootEndIndex = userDirectory.lastIndexOf(userName) + userName.length();
                pathBuffer = userDirectory.substring(0, userRootEndIndex);
                pathBuffer = pathBuffer + "\\" + possibleNames[x];
            } else {
                pathBuffer = System.getProperty("user.home") + "\\" + possibleNames[x];
            }


            if (new File(pathBuffer).exists()) {
                documentsPath = pathBuffer;
                break;
            }
        }

        return documentsPath;
    }

    /**
     * Choosing the current key again flips the direction; a new key starts ascending. Example:
     * name, name gives descending by name, and then size gives ascending by size.
     */
    public void toggleSortOrder(int newSortType) {
        if (this.fileIndex == newSortType) {
            this.sortAscending = !this.sortAscending;
        } else {
            this.sortAscending = true;
            this.fileIndex = newSortType;
        }
    }

    public void toggleSecondarySort(int newSortType) {
        if (this.retryCount2 == newSortType) {
            this.listingValid = !this.listingValid;
        } else {
            this.listingValid = true;
            this.retryCount2 = newSortType;
        }
    }

    /**
     * Privileges are requested unless platformType is VIEW_ICONS or VIEW_TREE. On Windows NT the
     * argument is replaced by the user root. On an Apple JVM it is replaced by the desktop folder
     * (ID 2), and since that check comes last it wins if both apply.
     */
    public void setHomeDirectory(String homeDir) {
        if (getPlatformType() != VIEW_ICONS && getPlatformType() != VIEW_TREE) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }
        this.homeDirectory = homeDir;
        if (isWindowsNT()) {
            this.homeDirectory = this.getUserRootPath();
        }
        if (isAppleJvm()) {
            this.homeDirectory = this.findSystemFolder(2);
        }
    }

    public void markBusy(boolean busy) {
        this.busy = busy;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPathSuffix(String fileSeparator) {
        this.fileSeparator = fileSeparator;
    }

    /**
     * Builds a "temp" folder path under the app-data folder and creates it with mkdir, ignoring
     * the result, so an existing folder is fine. java.io.tmpdir is used when the folder cannot be
     * written, which includes the case where mkdir failed.
     */
    public String getTempDirectory() {
        if (getPlatformType() != VIEW_ICONS && getPlatformType() != VIEW_TREE) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }
        String tempDirectory = getAppDataDirectory() + getPathSuffix() + "temp";

        File dirHandle = new File(tempDirectory);
        dirHandle.mkdir();

        if (!new File(tempDirectory).canWrite()) {
            tempDirectory = System.getProperty("java.io.tmpdir");
        }

        return tempDirectory;
    }

    /**
     * On classic Mac OS the base is the temporary-items folder (ID 4), otherwise the home
     * directory. Each call runs mkdir again, and java.io.tmpdir is returned if the folder is not
     * writable.
     */
    public String getAppDataDirectory() {
        if (getPlatformType() != VIEW_ICONS && getPlatformType() != VIEW_TREE) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }
        String appDataDirectory = "";

        if (isClassicMacOs()) {
            appDataDirectory = findSystemFolder(4) + getPathSuffix() + appDataFolderName;
        } else {
            appDataDirectory = this.getHomeDirectory() + getPathSuffix() + appDataFolderName;
        }

        File dirHandle = new File(appDataDirectory);
        dirHandle.mkdir();

        if (!new File(appDataDirectory).canWrite()) {
            appDataDirectory = System.getProperty("java.io.tmpdir");
        }

        return appDataDirectory;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public String getPathSeparator() {
        return pathSeparator;
    }

    public String getPathSuffix() {
        return fileSeparator;
    }

    public void setSelectedFiles(Vector allowedTypes) {
        this.allowedTypes = allowedTypes;
    }

    public void setQueuedFiles(Vector fileList) {
        this.fileList = fileList;
    }

    public void setShowTransfers(boolean cancelled2) {
        this.cancelled2 = cancelled2;
    }

    public void initRootFiles() {
        // Both File handles point at the root, with the separator chosen to match the host type.
        if (this.isWindowsHost()) {
            currentDir = new File("\\");
            parentDir = new File("\\");
        } else {
            currentDir = new File("/");
            parentDir = new File("/");
        }
    }

    /**
     * Creates the temp folder under the temporary-items folder for VIEW_TREE and under the home
     * directory otherwise. localDir is then built from getTempDirectory, so it lands in
     * java.io.tmpdir if that folder is not writable.
     */
    public void initTempFiles() {
        if (getPlatformType() != VIEW_ICONS && getPlatformType() != VIEW_TREE) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }
        if (getPlatformType() != VIEW_TREE) {
            this.makeDirectory(this.getHomeDirectory() + getPathSuffix() + appDataFolderName + getPathSuffix() +
                "temp");
        } else if (getPlatformType() == VIEW_TREE) {
            this.makeDirectory(this.findSystemFolder(4) + getPathSuffix() +
                appDataFolderName + getPathSuffix() + "temp");
        }
        this.localDir = new File(this.getTempDirectory() + getPathSuffix() + "uftp.tmp");
    }

    /**
     * On an Apple JVM, returns the first root whose lowercased name appears anywhere in the
     * lowercased current path, then "Mac_OS_X" on OS X, else "". Elsewhere it keeps everything up
     * to and including the first separator, uppercased: with "\" as the separator, "c:\data" gives
     * "C:\". A missing separator gives substring(0, 0), which is "".
     */
    public String getSystemName() {
        if (isAppleJvm()) {
            String currentPath = currentDir.toString().toLowerCase();
            String[] roots = this.getRoots();

            for (int x = 0; x < roots.length; x++) {
                if (currentPath.indexOf(roots[x].toLowerCase()) != -1) {
                    return roots[x];
                }
            }
            if (this.isMacOsX()) {
                return "Mac_OS_X";
            }

            return "";
        } else {
            return currentDir.toString().substring(0,
                currentDir.toString().indexOf(
                    getPathSuffix()) + 1).toUpperCase();
        }
    }

    public boolean isPendingRefresh() {
        return connecting;
    }

    public boolean canRefresh() {
        return isOperationAllowed(true);
    }

    /**
     * Returns false only when connection is null, or when the connection is connecting, not live,
     * or retryOnError is set while connectionState is not 1 and connecting is true. Example: a
     * dead link, not connecting, with state 0 gives true.
     */
    public boolean isOperationAllowed(boolean refresh) {
        if (busy == true) {
            return true;
        }
        if (connectionState == 1) {
            this.connecting = false;
        }
        if (connection == null) {
            return false;
        } else if (connecting || !connection.isLive() || retryOnError) {
            if (connectionState == 1) {
                return true;
            }
            return !connecting;
        }

        return true;
    }

    /**
     * Quits and resets the old session, reopens by connectionState, reads the greeting, logs in
     * and changes to startDirectory. Network failures return false, and only ConnectException is
     * shown to the listener. Any other exception falls to the outer catch, which also returns
     * false.
     */
    public boolean reconnect(String startDirectory) {
        try {
            try {
                // If QUIT was sent here, busy is left true, so resetConnection skips sending a
                // second QUIT and its finally block clears busy.
                if (connection.isConnected() && !busy) {
                    busy = true;
                    connection.quit();
                    String quitCmd = connection.takeResponse();
                    listener.showStatus2(quitCmd);
                }
            } catch (Exception e) {
                try {
                    connection.close();
                } catch (Exception e2) {
                }
            }
            this.resetConnection();
        
            listener.showStatus2("Connection lost... reconnecting\n");

            try {
                if (binaryMode) {
                    this.openConnection();
                } else {
                    // States 0, 1, 3, 4 and 2 map to the proxy, file, tunnel, SOCKS and plain open
                    // methods; any other value opens nothing.
                    if (getConnectionState() == LOCATION_HOME) {
                        this.openProxyClient();
                    } else if (getConnectionState() == TRANSFER_BINARY) {
                        this.openFileClient();
                    } else if (getConnectionState() == LEVEL_MAX) {
                        this.startTunnel();
                    } else if (getConnectionState() == CHANNEL_CONTROL) {
                        this.startSocks();
                    } else if (getConnectionState() == 2) {
                        this.openConnection();
                    }
                }

                // resetConnection left connection null, so this read relies on the open step
                // having assigned a new client. If none was assigned, the NullPointerException
                // reaches the outer catch and the method returns false.
                lastReply = connection.takeResponse();
                listener.showStatus2(lastReply);
            } catch (NoRouteToHostException e3){
                return false;
            } catch (UnknownHostException e3){
                return false;
            } catch (ConnectException e3){
                listener.display(e3);
                return false;
            }

            // State 3 skips login and passive setup and goes straight to the directory change.
            if (connectionState != LEVEL_MAX) {
                try {
                    busy = true;
                    connection.login(localName, this.currentPath);
                    connection.takeResponse();
                    connection.setPassive(resume);
                    connection.takeResponse();
                    busy = false;
                } catch (IOException ioe) {
                    // On a login failure the server reply is shown, and the session is reset so
                    // that callers see connection as null and connected as false.
                    String logonCmd = connection.takeResponse();
                    listener.showStatus2(logonCmd);
                    resetConnection();
                    return false;
                }
            }

            // An empty start directory means the remote root, given as pathSeparator.
            if (startDirectory.equals("")) {
                startDirectory = getPathSeparator();
            }
            connection.changeDir(startDirectory);
            connection.takeResponse();
            connected = true;
            connecting = false;
            busy = false;

            return true;
        } catch (Exception e) {
        
        }
        return false;
    }

    /**
     * The finally block discards the per-session caches, nulls connection and clears connected and
     * busy. Because it ends with a return, the method returns true even if the try block throws.
     */
    public boolean resetConnection() {
        try {
            try {
                // A null connection throws here; the inner catch then tries close, which also
                // throws, and both exceptions are swallowed.
                if (connection.isConnected() && !busy) {
                    busy = true;
                    connection.quit();
                    String quitCmd = connection.takeResponse();
                    listener.showStatus2(quitCmd);
                }
            } catch (Exception e) {
                try {
                    connection.close();
                } catch (Exception e2) {
                }
            }
        } finally {
            attributeCache = new Hashtable();
            cache = new Hashtable();
            createdDirectories = new Hashtable();
            connection = null;
            connected = false;
            transferMode = TRANSFER_BINARY;
            busy = false;

            return true;
        }
    }

    public boolean isResumeEnabled() {
        return resume;
    }

    public void setPlatformType(int newPlatformType) {
        platformType = newPlatformType;
    }

    public int getPlatformType() {
        return platformType;
    }

    public boolean browseDirectory(String remotePath) {
        //browsing prohibited outside «current» directory
        if (!remotePath.startsWith(currentDirName)) {
            listener.showStatus2("Browsing is limited to " +
                currentDirName +
                " and it's sub-directories." +
                "\n");
            return false;
        }

        // Runs only when isOperationAllowed permits it and no other sequence holds busy; otherwise
        // it returns false without contacting the server.
        if (canRefresh() && !busy) {
            try {
                busy = true;

                // Rebuilds the path one segment at a time. Example: "/a/b" with "/" checks "/a"
                // and then "/a/b", and creates each one that ensureDirectory does not report as
                // present.
                StringTokenizer st = new StringTokenizer(remotePath,
                        getPathSeparator());

                String tempPath = "";

                // The leading separator is restored only for "/"-style paths, because the
                // tokenizer drops it.
                if (getPathSeparator().equals("/")) {
                    tempPath = tempPath + getPathSeparator();
                }

                String responseCmd = "";

                while (st.hasMoreTokens()) {
                    tempPath = tempPath + st.nextToken();
                
                    if (!this.ensureDirectory(tempPath)) {

                        try {
                            connection.makeDir(tempPath);
                            responseCmd = connection.takeResponse();
                            directoryPaths.put(tempPath, tempPath);
                        } catch (FtpException ioe) {
                            responseCmd = connection.takeResponse();
                            busy = false;

                            // A reply mentioning a quota stops the walk at any depth. The dialog
                            // text skips the first four characters, which are the three-digit
                            // reply code and the space after it.
                            if (responseCmd.toLowerCase().indexOf("quota") !=
                                -1) {
                                listener.showStatus2(connection.getLastCommand() +
                                    "\n");
                                listener.showStatus2(responseCmd);
                                listener.showMessage(listener.getProperties().getProperty("DIALOG.ERROR.TITLE"),
                                    responseCmd.substring(4, responseCmd.length()).
                                    trim());
                                return false;
                            }

                            // a failure on an intermediate directory is tolerated
                            if (!st.hasMoreTokens()) {
                                listener.showStatus2(connection.getLastCommand() +
                                    "\n");
                                listener.showStatus2(responseCmd);

                                return false;
                            }
                        }

                    } else if (!st.hasMoreTokens()) {
                        // Reaching an existing final segment counts as failure, so the method
                        // returns true only when the last directory was actually created.
                        busy = false;
                        listener.showStatus2("Directory already exists.");
                        return false;
                    }

                    tempPath = tempPath + getPathSeparator();
                }

                listener.showStatus2(connection.getLastCommand() + "\n");
                listener.showStatus2(responseCmd);

                busy = false;
                return true;
            } catch (Exception e) {
                // Any other exception is reported with the last command and a freshly read reply,
                // and busy is cleared before returning false.
                listener.showStatus2(connection.getLastCommand());
                String responseCmd = connection.takeResponse();
                listener.showStatus2(responseCmd);
                busy = false;
                return false;
            }
        }

        return false;
    }

    /**
     * Delegates with no busy dialog; the two-argument form adds true as the third argument for the
     * full version.
     */
    protected Vector listDirectory(String path) throws Exception {
        return listDirectory(path, (BusyTask) null);
    }

    protected Vector listDirectory(String path, BusyTask busyDialog) throws Exception {
        return listDirectory(path, busyDialog, true);
    }

}
