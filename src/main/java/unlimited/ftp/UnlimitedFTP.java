/*
 * Builds and runs an FTP applet on top of UnlimitedFTPLite, with local and remote file lists, a
 * button dock, a log area and an optional transfer queue. configureClient() and loadSettings2()
 * turn applet parameters into fields and client settings. buildMainPanel() lays out the window and
 * turns the option parameters into allowed-action flags for both lists, and start() picks the
 * start directories and may connect. Events arrive through actionPerformed(), the mouse and key
 * listeners and itemStateChanged(), and each is routed to a transfer, directory change, custom URL
 * or favorites action on the shared client. Queue rows come from addLocalToQueue() and
 * addRemoteToQueue(), and QueueWorker runs them on its own thread, blocking in uploadAndWait() or
 * downloadAndWait() until forwardUpdate() sees the transfer task finish. The processingQueue flag
 * it sets makes the refresh and busy-dialog overrides skip their work until the run ends.
 */
package unlimited.ftp;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Observable;
import java.util.StringTokenizer;
import java.util.Vector;

import unlimited.support.TextFormat;
import unlimited.support.OptionState;
import unlimited.file.PersistentStringList;
import unlimited.filebrowser.AboutDialog;
import unlimited.filebrowser.CertificatePanel;
import unlimited.filebrowser.FileList;
import unlimited.filebrowser.FileListPanel;
import unlimited.ui.ImageCanvas;
import unlimited.filebrowser.MessageBox;
import unlimited.ui.VerticalLayout;
import unlimited.ui.TransferRow;
import unlimited.ui.TransferQueuePanel;
import unlimited.ui.ScrollContainer;

/**
 * Implements FTP file transfer applet
 */
public class UnlimitedFTP extends unlimited.ftp.UnlimitedFTPLite implements MouseMotionListener, MouseListener, KeyListener {

    /**
     * Holds the local roots. It is filled and listened to only where usesBackslashPaths() or
     * isMacVendorJvm() holds, and every local directory change re-selects the client's current
     * drive in it.
     */
    Choice driveChoice;

    /**
     * Trimmed entries of the comma-separated hostsAllowed parameter, handed to client.setRoots()
     * by configureClient().
     */
    Vector hostsAllowed = new Vector();

    List queueList = null;

    /**
     * Used to build fullAppName in configureClient() and the About dialog title in showAbout().
     */
    String productName = "UnlimitedFTP Pro";
    String buildDate = "07/12/2006 0950";

    /**
     * Replaced by createTransferQueuePanel() with a panel holding the column headings above the
     * scrolling queue.
     */
    Panel queuePanel = new Panel();

    /**
     * The most recently started worker, for the whole queue or for one row; stopTransfers() and
     * forwardUpdate() request a stop through it.
     */
    QueueWorker queueWorker;

    /**
     * Local directory the client returns to after a queue run; set by startQueueWorker(), and by
     * the worker itself for a single row.
     */
    String savedLocalPath;

    /**
     * Remote directory restored after a queue run, saved together with savedLocalPath.
     */
    String savedRemotePath;

    /**
     * Created by createTransferButtons() even when hidden. mousePressed(), mouseEntered() and
     * mouseExited() match the event source against these fields by identity, and the
     * enable/disable helpers call them directly.
     */
    ImageCanvas addLocalQueueButton = null;

    ImageCanvas addAllLocalQueueButton = null;

    ImageCanvas addRemoteQueueButton = null;

    ImageCanvas addAllRemoteQueueButton = null;

    /**
     * Created by createTransferQueuePanel(); a press starts the whole queue when it holds at least
     * one row.
     */
    ImageCanvas transferQueueButton = null;

    ImageCanvas clearQueueButton = null;

    /**
     * Created by createUploadDownloadPanel(); null until that method has run, like downloadButton
     * below.
     */
    ImageCanvas uploadButton = null;

    ImageCanvas downloadButton = null;

    /**
     * Exists only in favoritesMode with the remote address bar shown; in every other layout it
     * stays null.
     */
    ImageCanvas deleteFavoriteButton = null;

    /**
     * Takes the place of the remote path field in favoritesMode. Its first item is the
     * favoritesLabel placeholder, and refreshRemoteList() selects it again after every reload.
     */
    Choice favoritesChoice = null;

    /**
     * Favorites file for the current host and user. loadFavorites() opens it after a connection
     * completes, so it is null before the first connection in favoritesMode.
     */
    PersistentStringList favorites = null;

    /**
     * The visible queue rows inside queueView. The whole-queue worker reads and removes rows from
     * index 0 as it works.
     */
    TransferQueuePanel transferQueue = null;

    /**
     * Backing list of TransferRow objects handed to transferQueue.setItems(). The clear button
     * replaces it with a new Vector rather than emptying it.
     */
    Vector queueItems = null;

    ScrollContainer queueView = null;

    /**
     * Read from showTransferQueue. When true, buildMainPanel() adds the queue area and splits the
     * centre into two equal rows: file lists above, queue and log below.
     */
    boolean queueVisible = false;

    /**
     * When false, the two local add buttons are still created and wired, but a blank Label takes
     * their place in the row.
     */
    boolean showLocalQueueButtons = true;

    boolean showRemoteQueueButtons = true;

    /**
     * When false, new queue rows get a null transfer button; showDeleteQueueItemButton does the
     * same for the delete button.
     */
    boolean showTransferQueueItemButton = true;

    boolean showDeleteQueueItemButton = true;

    /**
     * Replaced at the start of each queue run and filled by uploadAndWait().
     */
    Vector transferredItems = new Vector();

    /**
     * Set and cleared by QueueWorker. While true, list refreshes, closeBusyDialog and status updates
     * in this class are skipped.
     */
    public boolean processingQueue = false;

    /**
     * When true it flips the defaults of showTransferQueue, enableFavoritesMode,
     * enableAppletTimeout, confirmCancel and friendlyDirInfo. buildMainPanel() then leaves the
     * remote list unlocked and turns sorting off on both lists, and forwardUpdate() starts the
     * idle watcher whatever appletTimeoutEnabled says.
     */
    boolean debugMode = false;

    /**
     * Together with debugMode, decides whether forwardUpdate() starts the idle watcher once a
     * connection completes.
     */
    boolean appletTimeoutEnabled = false;

    /**
     * Seconds of inactivity allowed, read from idleTimeout. Integer.parseInt is not caught here,
     * so a non-numeric value throws out of loadSettings2().
     */
    int idleTimeout = 300;

    /**
     * Seconds of inactivity before the warning. The defaults place it 60 seconds before the
     * 300-second timeout.
     */
    int warnIdleTimeout = 240;

    boolean idleWarned = false;

    /**
     * Milliseconds since the epoch of the last mouse press, item change or action; mousePressed(),
     * itemStateChanged() and actionPerformed() reset it.
     */
    long lastActivityTime = System.currentTimeMillis();

    /**
     * Page opened by openIdleTimeoutUrl(). When it is empty that method returns false without
     * opening anything.
     */
    String idleTimeoutUrl = "";

    /**
     * Browser target for that page, "_self" unless the parameter says otherwise.
     */
    String idleTimeoutUrlTarget = "";

    /**
     * From enableFavoritesMode. It swaps the remote path field and up button for favoritesChoice
     * and deleteFavoriteButton, and lets the remote list offer "add to favorites".
     */
    boolean favoritesMode = false;

    /**
     * Placeholder first item of favoritesChoice. Selecting it does nothing and deleteFavorite()
     * refuses to remove it. Being static, the text is shared by every applet instance in the VM.
     */
    public static String favoritesLabel = "Favorites";

    // Settings and state of the full edition that the Lite parent does not hold.
    Vector extensions = new Vector();
    /**
     * Extensions handed to client.setTextExtensions(); filled from asciiExtensions or the built-in
     * default list.
     */
    Vector asciiExtensions = new Vector();
    /**
     * Remote file options of the form "label|url[|target]", from CUSTOMFILEOPTIONS and
     * CUSTOMREMOTEFILEOPTIONS; they fire CUSTOMRF commands.
     */
    Vector customFileOptions = new Vector();
    /**
     * Remote folder options in the same format, from CUSTOMDIROPTIONS and CUSTOMREMOTEDIROPTIONS;
     * used for CUSTOMRD commands and remote custom buttons.
     */
    Vector customDirOptions = new Vector();
    /**
     * Local file options from CUSTOMLOCALFILEOPTIONS; they fire CUSTOMLF commands.
     */
    Vector localFileOptions = new Vector();
    /**
     * Local folder options from CUSTOMLOCALDIROPTIONS; used for CUSTOMLD commands and the first
     * group of custom buttons.
     */
    Vector localDirOptions = new Vector();
    /**
     * Command names a custom button may fire directly instead of a CUSTOM command; hasLabel()
     * checks against its keys.
     */
    Hashtable labelMap = new Hashtable();
    /**
     * 0 for local priority, 1 for remote; passed to client.synchronize() by the Sync button.
     */
    int syncPriority = 0;
    boolean incDateTime = false;
    /**
     * Handed to client.setTimeToleranceMinutes() in start(). A value that does not parse becomes
     * 0.
     */
    int timezoneComp = 0;
    /**
     * When true, start() limits browsing through setLimitedBrowsing(), and disconnect() keeps the
     * initial remote directory.
     */
    boolean lockInitialDir = false;
    boolean selectAllLocal = false;
    String remoteHeader = "";
    /**
     * From createdirectoryonconnect, or createdirectoryonstartup when the first is empty; passed
     * to client.setCreateDirectory().
     */
    String createDirOnConnect = "";
    boolean enableRightClick = true;
    boolean showSizeInKB = true;
    boolean enableDoubleClickTransfers = true;
    boolean enableDragDrop = true;
    boolean enableKeyboardShortcuts = true;
    boolean localChangeDirEnabled = true;
    boolean localPropertiesEnabled = true;
    boolean remoteChangeDirEnabled = true;
    boolean remotePropertiesEnabled = true;
    ImageCanvas localUpButton = null;
    ImageCanvas remoteUpButton = null;
    /**
     * True while the background connect thread started in start() is running; that thread clears
     * it when connect() returns.
     */
    boolean connectAsync = false;
    /**
     * Set by mouseDragged() over either list. A DROP action counts only while it is true, and
     * clears it.
     */
    boolean dragging = false;
    /**
     * Small window showing /images/no.gif that follows the pointer while a drag is outside the
     * other list. It is created once, hidden on move, release and after every action, and disposed
     * after a drop.
     */
    Window dragWindow = null;

    /**
     * The busy task of the running queue (showCancellableBusy); the queue stops when it is cancelled.
     */
    OptionState currentTask = null;

    /**
     * Copies the applet parameters into fields and into client. Flags read with new
     * Boolean(...) or equalsIgnoreCase are true only for "true" in any case; any other value means
     * false. List parameters are appended to, so a second call would repeat their entries.
     */
    public void loadSettings2() {

        // Each flag below sets a field or a client option once. Later parts of the applet read the
        // fields instead of the parameters.
        client.setCacheEnabled(Boolean.parseBoolean(getParamOrDefault("preserveModificationTime","false")));

        // Integer.parseInt has no catch around these three, so a non-numeric value throws out of
        // loadSettings2() and every later setting keeps its previous value.
        client.setBufferSize(Integer.parseInt(getParamOrDefault("bufsizeput","512")));
        client.setDownloadBufferSize(Integer.parseInt(getParamOrDefault("bufsizeget","256")));
        client.setMaxFileNameLength(Integer.parseInt(getParamOrDefault("maxFileNameLength","10000")));
        // encrypt, autoreconnect and lockinitialdir are compared with equals, so only lower-case
        // "true" turns them on; "TRUE" reads as false.
        if ( getParamOrDefault("encrypt","false").equals("true") ) {
            encryptedCredentials = true;
        }
        else {
            encryptedCredentials = false;
        }
        decryptKey = getParamOrDefault("ek","");

        // The classic list is used only when isOsX() and client.isWindowsNT() are both false, even
        // if CLASSICFILELIST is "true".
        if (getParamOrDefault("CLASSICFILELIST","false").equalsIgnoreCase("true") && !isOsX() && !client.isWindowsNT()) {
            classicFileList = true;
        }
        else { 
            classicFileList = false;
        }

        // Only "remote", in any case, gives remote priority; any other text, including a
        // misspelling, keeps local priority.
        if (getParamOrDefault("syncpriority","local").equalsIgnoreCase("remote")) {
            syncPriority = 1;
        }
        else {
            syncPriority = 0;
        }
        if (getParamOrDefault("incremental","false").equalsIgnoreCase("true")) {
            incremental = true;
        }
        else {
            incremental = false;
        }
        if (getParamOrDefault("incdatetime","false").equalsIgnoreCase("true")) {
            incDateTime = true;
        }
        else {
            incDateTime = false;
        }
        // Unlike the buffer sizes above, a bad timezonecomp is caught and becomes 0.
        try {
            timezoneComp = Integer.parseInt(getParamOrDefault("timezonecomp","0"));
        } catch (Exception ex) {
            timezoneComp = 0;
        }
        // stretchButtons wins. The strechButtons spelling is read only as the default when
        // stretchButtons is absent, and only "false" turns the grid layout off.
        if (getParamOrDefault("stretchButtons",getParamOrDefault("strechButtons","true")).equalsIgnoreCase("false")) {
            useGridLayout = false;
        }
        else {
            useGridLayout = true;
        }
        if (getParamOrDefault("showFileInfoBar","false").equalsIgnoreCase("true")) {
            showFileInfoBar = true;
        }
        else {
            showFileInfoBar = false;
        }
        // These three stay strings. buildMainPanel() reads localoptions and remoteoptions as
        // "true", "false" or a comma list of flags, and compares DISPLAY with "true" exactly.
        showLocalOptions = getParamOrDefault("localoptions","true");
        showRemoteOptions = getParamOrDefault("remoteoptions","true");
        showLogArea = getParamOrDefault("DISPLAY","true");

        if (getParamOrDefault("autoreconnect","true").equals("true")) {
            autoReconnect = true;
        }
        else {
            autoReconnect = false;
        }

        if (getParamOrDefault("lockinitialdir", "false").equals("true")) {
            lockInitialDir = true;
        }
        else {
            lockInitialDir = false;
        }

        if (getParamOrDefault("showHelpButton", "true").equalsIgnoreCase("true")) {
            showHelpButton = true;
        }
        else {
            showHelpButton = false;
        }

        if (getParamOrDefault("showPutButton", "true").equalsIgnoreCase("true")) {
            showPutButton = true;
        }
        else {
            showPutButton = false;
        }
        if (getParamOrDefault("showGetButton", "true").equalsIgnoreCase("true")) {
            showGetButton = true;
        }
        else {
            showGetButton = false;
        }
        // Uploads and downloads start out allowed exactly when their buttons are shown;
        // createButtonPanel() clears them again for hidden buttons.
        localUploadAllowed = (showPutButton);
        downloadAllowed = (showGetButton);

        if (getParamOrDefault("showConnectButton", "true").equalsIgnoreCase("true")) {
            showConnectButton = true;
        }
        else {
            showConnectButton = false;
        }

        if (getParamOrDefault("showDisconnectButton", "true").equalsIgnoreCase("true")) {
            showDisconnectButton = true;
        }
        else {
            showDisconnectButton = false;
        }
        if (getParamOrDefault("showSyncButton", "true").equalsIgnoreCase("true")) {
            showSyncButton = true;
        }
        else {
            showSyncButton = false;
        }

        if (getParamOrDefault("showLocalList", "true").equalsIgnoreCase("true")) {
            showLocalList = true;
        }
        else {
            showLocalList = false;
        }

        if (getParamOrDefault("showRemoteList", "true").equalsIgnoreCase("true")) {
            showRemoteList = true;
        }
        else {
            showRemoteList = false;
        }
        if (getParamOrDefault("doubleClickTransfer", "true").equalsIgnoreCase("true")) {
            doubleClickTransfer = true;
        }
        else {
            doubleClickTransfer = false;
        }


        if (getParamOrDefault("selectalllocal","false").equalsIgnoreCase("true")) {
            selectAllLocal = true;
        }
        else {
            selectAllLocal = false;
        }
        // selectallremote sets refreshPending, and selectFileRemote is kept in pendingSelect.
        if (getParamOrDefault("selectallremote","false").equalsIgnoreCase("true")) {
            refreshPending = true;
        }
        else {
            refreshPending = false;
        }
        pendingSelect = getParamOrDefault("selectFileRemote","");

        // showTransferQueue defaults to "true" only in debugMode, so a normal run needs the
        // parameter to show the queue.
        queueVisible = Boolean.parseBoolean(getParamOrDefault("showTransferQueue", debugMode?"true":"false"));
        showLocalQueueButtons = Boolean.parseBoolean(getParamOrDefault("showLocalQueueButtons", "true"));
        showRemoteQueueButtons = Boolean.parseBoolean(getParamOrDefault("showRemoteQueueButtons", "true"));
        showTransferQueueItemButton = Boolean.parseBoolean(getParamOrDefault("showTransferQueueItemButton", "true"));
        showDeleteQueueItemButton = Boolean.parseBoolean(getParamOrDefault("showDeleteQueueItemButton", "true"));


        if (getParamOrDefault("autoupload", "false").equalsIgnoreCase("true")) {
            autoUpload = true;
        }
        else {
            autoUpload = false;
        }

        if (getParamOrDefault("autodownload", "false").equalsIgnoreCase("true")) {
            autoDownload = true;
        }
        else {
            autoDownload = false;
        } 
        if (getParamOrDefault("autoallo", "false").equalsIgnoreCase("true")) {
            client.setSendSizeFirst(true);
        }
        else {
            client.setSendSizeFirst(false);
        }
        if (getParamOrDefault("confirmOverwrite", "true").equalsIgnoreCase("true")) {
            confirmOverwrite = true;
        }
        else {
            confirmOverwrite = false;
        }
        remoteHeader = getParamOrDefault("remoteheader", "");
        createDirOnConnect = getParamOrDefault("createdirectoryonconnect","");
        // An empty createdirectoryonconnect falls back to createdirectoryonstartup; if both are
        // empty, the empty string goes to setCreateDirectory().
        if (createDirOnConnect.equals("")) {
            createDirOnConnect = getParamOrDefault("createdirectoryonstartup","");
        }
        client.setCreateDirectory(createDirOnConnect);
        if (getParamOrDefault("enablerightclick", "true").equalsIgnoreCase("true")) {
            enableRightClick = true;
        }
        else { 
            enableRightClick = false;
        }
        if (getParamOrDefault("showsizeanddate", "false").equalsIgnoreCase("true")) {
            showSizeAndDate = true;
        }
        else {
            showSizeAndDate = false;
        }
        showSizeInKB = Boolean.parseBoolean(getParamOrDefault("showSizeInKB", "true"));
        showStatusBar = Boolean.parseBoolean(getParamOrDefault("showStatusBar", "false"));
        showCustomButtons = Boolean.parseBoolean(getParamOrDefault("showCustomButtons", "false"));
        confirmTransfer = Boolean.parseBoolean(getParamOrDefault("confirmTransfer", "false"));
        // deleteoncancel defaults to false, so a cancelled transfer leaves its partial file unless
        // the parameter is "true".
        client.setDeleteOnCancel(Boolean.parseBoolean(getParamOrDefault("deleteoncancel", "false")));
        
        showLocalAddressBar = Boolean.parseBoolean(getParamOrDefault("showlocaladdressbar", "true"));
        showRemoteAddressBar = Boolean.parseBoolean(getParamOrDefault("showremoteaddressbar", "true"));        

        enableDoubleClickTransfers = Boolean.parseBoolean(getParamOrDefault("enabledoubleclicktransfers", "true"));
        
        enableDragDrop = Boolean.parseBoolean(getParamOrDefault("enableDragDrop", "true"));  
        
        if (getParamOrDefault("enablekeyboardshortcuts", "true").equalsIgnoreCase("true")) {
            enableKeyboardShortcuts = true;
        }
        else {
            enableKeyboardShortcuts = false;
        }
        
        // "auto" sets suppressPrompts. "false" also sets skipAllPrompts. Any other value clears suppressPrompts
        // and leaves skipAllPrompts as it was.
        String resumeOption = getParamOrDefault("enableResume", "true");
        if (resumeOption.equalsIgnoreCase("auto")) {
            suppressPrompts = true;
        }        
        else if (resumeOption.equalsIgnoreCase("false")) {
            suppressPrompts = false;  
            skipAllPrompts = true;
        } 
        else {
            suppressPrompts = false;
        }
           
        
        client.setFlattenNames(Boolean.parseBoolean(getParamOrDefault("removeAccentsAndQuotes", "false")));

        client.setVerify(Boolean.parseBoolean(getParamOrDefault("removeSpaces", "false")));
        
        client.setHttpResume(Boolean.parseBoolean(getParamOrDefault("enableHTTPResume", "true")));

        
        client.setDebug(debugMode);
        // Each list parameter is split on commas and every piece trimmed. StringTokenizer skips
        // empty pieces, so "zip, ,exe" yields "zip", "" and "exe" while "zip,,exe" yields only two
        // entries. Entries are appended, never replaced.
        String extensionList = getParamOrDefault("extensions", "");
        StringTokenizer tokenizer = new StringTokenizer(extensionList, ",");
        while (tokenizer.hasMoreElements()) {
            String next = tokenizer.nextToken();
            extensions.addElement(next.trim());
        }

        // With no parameter, the twelve built-in text extensions are used; a parameter replaces
        // the whole list rather than adding to it.
        String asciiList = getParamOrDefault("asciiExtensions", "txt,html,htm,java,js,css,xml,wml,bat,pl,sh,hdml");
        StringTokenizer tokenizer1 = new StringTokenizer(asciiList, ",");
        while (tokenizer1.hasMoreElements()) {
            String next = tokenizer1.nextToken();
            asciiExtensions.addElement(next.trim());
        }

        // Empty by default, in which case setRoots() receives an empty Vector.
        String hostList = getParamOrDefault("hostsAllowed", "");
        StringTokenizer tokenizer2 = new StringTokenizer(hostList, ",");
        while (tokenizer2.hasMoreElements()) {
            String next = tokenizer2.nextToken();
            hostsAllowed.addElement(next.trim());
        }

        favoritesMode = Boolean.parseBoolean(getParamOrDefault("enableFavoritesMode", debugMode?"true":"false"));
        // Long.parseLong is not caught either; the default pause is 4.
        client.setPauseMillis(Long.parseLong(getParamOrDefault("appeDelay", "4")));
        appletTimeoutEnabled = Boolean.parseBoolean(getParamOrDefault("enableAppletTimeout", debugMode?"true":"false"));         
        // Both timeouts are whole seconds and must parse, or loadSettings2() throws here.
        idleTimeout = Integer.parseInt(getParamOrDefault("idleTimeout", "300"));
        warnIdleTimeout =  Integer.parseInt(getParamOrDefault("warnIdleTimeout", "240"));
        
        idleTimeoutUrl = getParamOrDefault("idleTimeoutURL", "");
        idleTimeoutUrlTarget = getParamOrDefault("idleTimeoutURLTarget", "_self");
        
        // confirmCancel is stored in autoClose; it defaults to true outside debugMode and false
        // inside it.
        autoClose = Boolean.parseBoolean(getParamOrDefault("confirmCancel", debugMode?"false":"true"));
        
        // friendlyDirInfo ends up in useListingMode and is off by default outside debugMode.
        useListingMode = Boolean.parseBoolean(getParamOrDefault("friendlyDirInfo", debugMode?"true":"false"));
    }

    /**
     * Builds the row of add-to-queue buttons above the queue. The left half adds from the local
     * list and the right half from the remote list; each half has a button for the selection and
     * one for the whole listing, or a blank Label when that side's buttons are hidden.
     */
    public Panel createTransferButtons() {

        // A GridLayout places children in the order they are added, so the local half lands on the
        // left and the remote half on the right.
        Panel displayPanel = new Panel(new GridLayout(1, 2, 0, 0));

        Panel localButtons = new Panel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        Panel remoteButtons = new Panel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        // The buttons are created and given this applet as mouse listener even when hidden, so
        // later identity checks and enable/disable calls never meet a null.
        addLocalQueueButton = new ImageCanvas(loadImage("/images/navigate_down.gif"));
        addLocalQueueButton.setTooltip("Add file(s) from local listing to transfer queue");
        addLocalQueueButton.addMouseListener(this);
        addAllLocalQueueButton = new ImageCanvas(loadImage("/images/navigate_down2.gif"));
        addAllLocalQueueButton.setTooltip("Add all files from local listing to transfer queue");
        addAllLocalQueueButton.addMouseListener(this);
        if (showLocalQueueButtons) {
            localButtons.add(addLocalQueueButton);
            localButtons.add(addAllLocalQueueButton);
        }
        else {
            localButtons.add(new Label());
        }
        addRemoteQueueButton = new ImageCanvas(loadImage("/images/navigate_down.gif"));
        addRemoteQueueButton.setTooltip("Add file(s) from remote listing to transfer queue");
        addRemoteQueueButton.addMouseListener(this);
        addAllRemoteQueueButton = new ImageCanvas(loadImage("/images/navigate_down2.gif"));
        addAllRemoteQueueButton.setTooltip("Add all files from remote listing to transfer queue");
        addAllRemoteQueueButton.addMouseListener(this);
        if (showRemoteQueueButtons) {
            remoteButtons.add(addRemoteQueueButton);
            remoteButtons.add(addAllRemoteQueueButton);
        }
        else {
            remoteButtons.add(new Label());
        }
        displayPanel.add(localButtons, BorderLayout.WEST);
        displayPanel.add(remoteButtons, BorderLayout.EAST);

        return displayPanel;
    }

    /**
     * Seven fixed slots in one row. A hidden button leaves an empty Label so the remaining buttons
     * keep their positions. With auto-connect the connect and disconnect slots are always blank.
     */
    public Panel createButtonPanel() {
        Panel buttonPanel = new Panel();
        buttonPanel.setLayout(new GridLayout(1,7,2,2));
        // Manual-connect layout, left to right: help, connect, put, sync, get, disconnect, about.
        // Each hidden button leaves a blank Label in its slot.
        if (!autoConnect) {
            if (showHelpButton) {
                buttonPanel.add(helpButton);
            }
            else {
                buttonPanel.add(new Label());
            }
            if (showConnectButton) {
                buttonPanel.add(connectButton);
            }
            else {
                buttonPanel.add(new Label());
            }
            if (showPutButton) {
                buttonPanel.add(putButton);
            } 
            else {
                buttonPanel.add(new Label());
                // A hidden Put button also turns uploads off through localUploadAllowed. buildMainPanel
                // hands that flag to localBrowser.setUploadAllowed, and actionPerformed checks it
                // before a double-click upload.
                localUploadAllowed = false;
            }
            if (showSyncButton) {
                buttonPanel.add(syncButton);
            }
            else {
                buttonPanel.add(new Label());
            }
            if (showGetButton) {
                buttonPanel.add(getButton);
            } 
            else {
                buttonPanel.add(new Label());
                // Like the Put case: a hidden Get button clears downloadAllowed, which
                // buildMainPanel() later gives to the remote list.
                downloadAllowed = false;
            }
            if (showDisconnectButton) {
                buttonPanel.add(disconnectButton);
            }
            else {
                buttonPanel.add(new Label());
            }
            if (showAboutButton) {
                buttonPanel.add(aboutButton);
            }
            else { 
                buttonPanel.add(new Label());
            }
        }
        else {
            // Auto-connect layout: the same seven slots, with the connect and disconnect slots
            // always blank.
            if (showHelpButton) {
                buttonPanel.add(helpButton);
            }
            else {
                buttonPanel.add(new Label());
            }
            // Blank slot where the connect button would be.
            buttonPanel.add(new Label());
            if (showPutButton) {
                buttonPanel.add(putButton);
            } 
            else { 
                buttonPanel.add(new Label());
                localUploadAllowed = false;
            }
            if (showSyncButton) {
                buttonPanel.add(syncButton);
            }
            else {
                buttonPanel.add(new Label());
            }
            if (showGetButton) {
                buttonPanel.add(getButton);
            } 
            else {
                buttonPanel.add(new Label());
                downloadAllowed = false;
            }
            // Blank slot where the disconnect button would be.
            buttonPanel.add(new Label());
            if (showAboutButton) {
                buttonPanel.add(aboutButton);
            }
            else { 
                buttonPanel.add(new Label());
            }
        }  
        return buttonPanel;
    }

    /**
     * Assembles the whole applet panel and, on the way, converts the option parameters into the
     * allowed-action flags pushed to both lists. The path fields, labels, log area, checkboxes and
     * drive choice built here are used by the handlers, so they must exist before any event
     * arrives. It also sets the applet's own layout to BorderLayout and returns the panel without
     * adding it.
     */
    public Panel buildMainPanel() {
        // Starts with the nonsecure image; disconnect() puts it back after a secure session.
        secureIcon = new ImageCanvas(loadImage("/images/nonsecure.gif"));
        buttonList = new Vector();
        localPathField = new TextField(12);
        localPathField.setBackground(Color.white);
        localPathField.addActionListener(this);
        // Read-only log of 4 rows by 95 columns. A right-click on it offers "clear messages",
        // handled in mousePressed().
        logArea = new TextArea("", 4, 95, TextArea.SCROLLBARS_VERTICAL_ONLY);
        logArea.setEditable(false);
        logArea.setBackground(Color.white);
        logArea.setFont(new Font("Courier", Font.PLAIN, 11));
        logArea.addMouseListener(this);
        localInfoLabel = new Label("",Label.CENTER);
        remoteInfoLabel = new Label("",Label.CENTER);
        // Title labels start as "local file system" and "no host"; disconnect() resets the remote
        // one to "no host".
        localTitleLabel = new Label(messages.getProperty("LABEL.LOCALFILESYSTEM"),Label.CENTER);
        remoteTitleLabel = new Label(messages.getProperty("LABEL.NOHOST"),Label.CENTER);
        localTitleLabel.setForeground(headerText);
        remoteTitleLabel.setForeground(headerText);
        localTitleLabel.setBackground(headerBackground);
        remoteTitleLabel.setBackground(headerBackground);
        localTitleLabel.setFont(new Font("helvetica", Font.BOLD, 12));
        remoteTitleLabel.setFont(new Font("helvetica", Font.BOLD, 12));
        remotePathField = new TextField(12);
        remotePathField.setBackground(Color.white);
        remotePathField.addActionListener(this);
        localPathField.addMouseListener(this);
        remotePathField.addMouseListener(this);
        // Must come before the code below, which places localBrowser, remoteBrowser and their panels and
        // sets flags on them.
        createBrowsers();
        createButtons();
        Panel mainPanel = new Panel(new BorderLayout(5,5));
        Panel subPanel1 = new Panel(new BorderLayout());
        Panel tabPanel = new Panel(new GridLayout(1,2,5,5));
        Panel progressPanel = new Panel(new GridLayout(1, 2, 5, 5));
        Panel localPanel = new Panel(new BorderLayout(5,5));
        Panel localButtonsPanel;
        // Grid mode gives one row per button: 7 for the local side and 8 for the remote side,
        // which also has Site. Otherwise a VerticalLayout with 5-pixel gaps stacks them.
        if (useGridLayout == true) {
            localButtonsPanel = new Panel(new GridLayout(7,1,5,5));
        } 
        else { 
            localButtonsPanel = new Panel(new VerticalLayout(5));
        }
        Panel remotePanel = new Panel(new BorderLayout(5,5));
        Panel remoteButtonsPanel;
        if (useGridLayout == true) {
            remoteButtonsPanel = new Panel(new GridLayout(8,1,5,5));
        } 
        else  {
            remoteButtonsPanel = new Panel(new VerticalLayout(5));
        } 
        Panel localTopPanel = new Panel(new BorderLayout(2,2));
        Panel remoteTopPanel = new Panel(new BorderLayout(2,2));
        // Roots are read here on every platform but only fill the drive choice where drives apply.
        String[] drives = client.listRoots();

        driveChoice = new Choice();
        driveChoice.setBackground(drivesBackground);
        driveChoice.setForeground(drivesForeground);
        if (client.usesBackslashPaths() || client.isMacVendorJvm()) {

            for (int i = 0; i < drives.length; i++) {
                driveChoice.add(drives[i]);
            }
            // The path field was just created, so start() selects the real current drive later.
            driveChoice.select(localPathField.getText());

            driveChoice.addItemListener(this);
            driveChoice.addMouseListener(this);

            // Without the local address bar the choice is filled and wired but never placed in the
            // window.
            if (showLocalAddressBar) {
                localTopPanel.add(driveChoice, BorderLayout.WEST);        
            }
        }

        if (showLocalAddressBar) {
            // A GridBagLayout with horizontal fill and weightx 1 lets the path field take all free
            // width between the drive choice and the up button.
            GridBagConstraints gbc1 = new GridBagConstraints();
            gbc1.fill = GridBagConstraints.HORIZONTAL;
            gbc1.weightx = 1;
            Panel innerLocalTop = new Panel(new GridBagLayout());

            innerLocalTop.add(localPathField, gbc1);
            localTopPanel.add(innerLocalTop, BorderLayout.CENTER);
            localUpButton = new ImageCanvas(loadImage("/images/cdup.gif"));
            localUpButton.addMouseListener(this);
            localUpButton.setTooltip("Up Folder");

            Panel localUpButtonPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
            localUpButtonPanel.add(localUpButton);

            localTopPanel.add(localUpButtonPanel, BorderLayout.EAST);
        }

        if (showRemoteAddressBar) {
            GridBagConstraints gbc2 = new GridBagConstraints();
            gbc2.fill = GridBagConstraints.HORIZONTAL;
            gbc2.weightx = 1;
            Panel innerRemoteTop = new Panel(new GridBagLayout());
            
            if (favoritesMode) {
                favoritesChoice = new Choice();
                favoritesChoice.add(favoritesLabel);
                favoritesChoice.setEnabled(false);
                // Choosing a favorite changes the remote directory. If the change fails and the
                // client reports no error, the folder is taken as gone and removed from the list.
                // Either way the list is reloaded and the chosen index reselected.
                favoritesChoice.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent ie) {
                        Choice remoteFavorite = (Choice) ie.getSource();
                        // Ignored while a transfer runs, like most list actions.
                        if (client.isDataBusy()) return;
                        if (!(client.isConnected())) {
                            MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
                            return;
                        }
                        Choice cb = (Choice) ie.getSource();

                        // Picking the placeholder item does nothing.
                        if (cb.getSelectedItem().equalsIgnoreCase(favoritesLabel)) return;
                        if (!client.changeDirectory(remoteFavorite.getSelectedItem())) {
                            if (!client.hasErrors()) {
                                onMessage("Error", "That favorite no longer exists, removing it from list");
                                removeFavorite(false);
                            }
                        }
                        
                        // The index is kept before refreshRemoteList(), which selects item 0 in
                        // favoritesMode, and restored afterwards so the choice still shows the
                        // favorite just opened.
                        int fav = cb.getSelectedIndex();
                        refreshRemoteList();
                        favoritesChoice.select(fav);
                    }
                });
                innerRemoteTop.add(favoritesChoice, gbc2);
            }
            else {
                innerRemoteTop.add(remotePathField, gbc2);
            }
            remoteTopPanel.add(innerRemoteTop, BorderLayout.CENTER);
            if (favoritesMode) {
                deleteFavoriteButton = new ImageCanvas(loadImage("/images/fav_delete.gif"));
                deleteFavoriteButton.setTooltip("Delete selected Favorite");
                deleteFavoriteButton.setEnabled(false);
                deleteFavoriteButton.addMouseListener(this);
            }
            else {
                remoteUpButton = new ImageCanvas(loadImage("/images/cdup.gif"));
                remoteUpButton.setTooltip("Up Folder");
                remoteUpButton.addMouseListener(this);
            }
            Panel remoteUpButtonPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
            if (favoritesMode) {
                remoteUpButtonPanel.add(deleteFavoriteButton);
            }
            else {
                remoteUpButtonPanel.add(remoteUpButton);
            }
            remoteTopPanel.add(remoteUpButtonPanel, BorderLayout.EAST);
        }

        secureIcon.addMouseListener(this);
        // On OS X the buttons take the page background instead of buttonBackground. Every button
        // gets this applet as action, mouse and motion listener, which drives the hover colours,
        // status text and actions.
        for (int i = 0; i < buttonList.size(); i++) {
            Button button = (Button) buttonList.elementAt(i);
            if (client.isMacOSX()) {
                button.setBackground(parseColor(background));
            } 
            else {
                button.setBackground(buttonBackground);
            }
            button.setForeground(buttonText);
            button.addActionListener(this);
            button.addMouseListener(this);
            button.addMouseMotionListener(this);
        }
        Panel progressInfo = new Panel(new GridLayout(1,2));
        // progressInfo is a 1x2 grid. Each visible list adds its title label, or a blank Label
        // when its address bar is hidden, and a hidden list adds nothing.
        if (showLocalList) {
            if (showLocalAddressBar) {
                progressInfo.add(localTitleLabel);
            }
            else {
                progressInfo.add(new Label());
            }
        } 
        if (showRemoteList) {
            if (showRemoteAddressBar) {
                progressInfo.add(remoteTitleLabel);
            }
            else {
                progressInfo.add(new Label());
            }
        }
        Panel progressInfoPanels = new Panel(new BorderLayout());
        // Unlicensed runs show a banner above the titles.
        if (!licensed) { 
            progressInfoPanels.add(getRandomBanner(), BorderLayout.CENTER);
        }
        // The title row appears only if at least one address bar is shown.
        if (showLocalAddressBar || showRemoteAddressBar) {
            progressInfoPanels.add(progressInfo, BorderLayout.SOUTH);
        }
        subPanel1.add(progressInfoPanels, BorderLayout.CENTER);
        int count = 0;
        // showLocalOptions is "true" (all seven buttons), "false" (no buttons; delete, rename and
        // view are disabled), or a comma list of seven 0/1 flags. The list order is: delete,
        // view, dir info, refresh, rename, change dir, make dir. The match is case-sensitive,
        // so "TRUE" is parsed as a flag list.
        if (showLocalOptions.equals("true") || showLocalOptions.equals("false")) {
            if (showLocalOptions.equals("true")) {
                localButtonsPanel.add(localDeleteButton);
                localButtonsPanel.add(localViewButton);
                localButtonsPanel.add(localDirInfoButton);
                localButtonsPanel.add(localRefreshButton);
                localButtonsPanel.add(localRenameButton);
                localButtonsPanel.add(localChangeDirButton);
                localButtonsPanel.add(localMakeDirButton);
            }
            else if (showLocalOptions.equals("false")) {
                localDeleteAllowed = false;
                localRenameAllowed = false;
                localOpenAllowed = false;
            }

        } 
        else {
            try {
                if (useGridLayout) {
                    // In grid mode the panel is rebuilt with one row per "1", so no empty rows are
                    // reserved. For example, "1,0,0,1,1,0,0" counts three ones and gives a 3-row
                    // grid holding delete, refresh and rename.
                    count = UnlimitedFTPLite.countOccurrences(showLocalOptions, "1");
                    localButtonsPanel = new Panel(new GridLayout(count, 1, 5, 5));
                }
                StringTokenizer st = new StringTokenizer(showLocalOptions, ",");
                // Each nextToken() throws NoSuchElementException when the list has fewer than
                // seven entries; the catch below then keeps the buttons added so far.
                String ts = st.nextToken();
                if (ts.equals("1")) {
                    localButtonsPanel.add(localDeleteButton);
                }
                else {
                    localDeleteAllowed = false;
                }
                ts = st.nextToken();
                if (ts.equals("1")) {
                    localButtonsPanel.add(localViewButton);
                }
                else {
                    localOpenAllowed = false;
                }
                // Dir info and refresh have no allowed-flag of their own; hiding them only removes
                // the button.
                ts = st.nextToken();
                if (ts.equals("1")) {
                    localButtonsPanel.add(localDirInfoButton);
                }

                ts = st.nextToken();
                if (ts.equals("1")) {
                    localButtonsPanel.add(localRefreshButton);
                }
                ts = st.nextToken();
                if (ts.equals("1")) {
                    localButtonsPanel.add(localRenameButton);
                }
                else {
                    localRenameAllowed = false;
                }
                // Hiding change dir clears localChangeDirEnabled, and hiding make dir clears
                // localPropertiesEnabled. Both are later passed to localBrowser as its change-dir
                // and make-dir permissions.
                ts = st.nextToken();
                if (ts.equals("1")) {
                    localButtonsPanel.add(localChangeDirButton);
                }
                else {
                    localChangeDirEnabled = false;
                }
                ts = st.nextToken();
                if (ts.equals("1")) {
                    localButtonsPanel.add(localMakeDirButton);
                }
                else {
                    localPropertiesEnabled = false;
                }
            } catch (Exception e1) {
                // Buttons added before the failure stay. showLocalOptions becomes "true" only so that
                // the button panel is still attached below.
                showLocalOptions = "true";
            }
        } 
        if (classicFileList) {
            localPanel.add((Component) localBrowser, BorderLayout.CENTER);
        }
        else {
            localPanel.add(localListPanel, BorderLayout.CENTER);
        }
        // Any value other than exactly "false" attaches the button panel, including a flag list or
        // the "true" set by the catch.
        if (showLocalOptions.compareTo("false") != 0) {
            localPanel.add(localButtonsPanel, BorderLayout.WEST);
        }
        // Same scheme as the local options, with eight flags in this order: delete, view, dir
        // info, refresh, rename, change dir, make dir, site.
        if (showRemoteOptions.equals("true") || showRemoteOptions.equals("false")) {

            if (showRemoteOptions.equals("true")) {
                remoteButtonsPanel.add(remoteDeleteButton);
                remoteButtonsPanel.add(remoteViewButton);
                remoteButtonsPanel.add(remoteDirInfoButton);
                remoteButtonsPanel.add(remoteRefreshButton);
                remoteButtonsPanel.add(remoteRenameButton);
                remoteButtonsPanel.add(remoteChangeDirButton);
                remoteButtonsPanel.add(remoteMakeDirButton);
                remoteButtonsPanel.add(siteButton);
            }
            else if (showRemoteOptions.equals("false")) {
                deleteAllowed = false;
                renameAllowed = false;
                siteAllowed = false;
                openAllowed = false;
            }

        } 
        else {
            try {
                if (useGridLayout) {
                    // Same row counting as the local side over eight flags; for example
                    // "1,1,0,0,0,0,0,1" gives delete, view and site in a 3-row grid.
                    count = UnlimitedFTPLite.countOccurrences(showRemoteOptions, "1");
                    remoteButtonsPanel = new Panel( new GridLayout(count, 1, 5, 5) );
                }

                StringTokenizer st = new StringTokenizer(showRemoteOptions, ",");
                String ts = st.nextToken();
                if (ts.equals("1")) {
                    remoteButtonsPanel.add(remoteDeleteButton);
                }
                else {
                    deleteAllowed = false;
                }

                ts = st.nextToken();
                if (ts.equals("1")) {
                    remoteButtonsPanel.add(remoteViewButton);
                }
                else {
                    openAllowed = false;
                }

                // Dir info and refresh again only control their buttons.
                ts = st.nextToken();
                if (ts.equals("1")) {
                    remoteButtonsPanel.add(remoteDirInfoButton);
                }

                ts = st.nextToken();
                if (ts.equals("1")) {
                    remoteButtonsPanel.add(remoteRefreshButton);
                }

                ts = st.nextToken();
                if (ts.equals("1")) {
                    remoteButtonsPanel.add(remoteRenameButton);
                }
                else {
                    renameAllowed = false;
                }

                ts = st.nextToken();
                if (ts.equals("1")) {
                    remoteButtonsPanel.add(remoteChangeDirButton);
                }
                else {
                    remoteChangeDirEnabled = false;
                }

                ts = st.nextToken();
                if (ts.equals("1")) {
                    remoteButtonsPanel.add(remoteMakeDirButton);
                }
                else {
                    remotePropertiesEnabled = false;
                }

                // The eighth flag, site, exists only on the remote side and also controls
                // siteAllowed.
                ts = st.nextToken();
                if (ts.equals("1")) {
                    remoteButtonsPanel.add(siteButton);
                }
                else {
                    siteAllowed = false;
                }
            } catch (Exception e1) {
                // Buttons added before the failure stay, and the panel is still attached below.
                showRemoteOptions = "true";
            }
        } 
        if (classicFileList) {
            remotePanel.add((Component) remoteBrowser, BorderLayout.CENTER);
        }
        else {
            remotePanel.add(getRemoteListPanel(), BorderLayout.CENTER);
        }
        if (showRemoteOptions.compareTo("false") != 0) {
            remotePanel.add(remoteButtonsPanel, BorderLayout.EAST);
        }
        if (showLocalList) {
            localPanel.add(localTopPanel, BorderLayout.NORTH);     
        }
        if (showRemoteList) {
            remotePanel.add(remoteTopPanel, BorderLayout.NORTH);
        }
        GridBagConstraints gbc3 = new GridBagConstraints();
        gbc3.fill = GridBagConstraints.BOTH;
        gbc3.weightx = 0.5;
        gbc3.weighty = 1;
        gbc3.gridx = 0;
        gbc3.gridy = 0;

        // tabPanel is a 1x2 grid. GridLayout works out its columns from the component count, so
        // when one list is hidden the other takes the full width.
        if (showLocalList) {     
            tabPanel.add(localPanel);
        }
        gbc3.fill = GridBagConstraints.BOTH;
        gbc3.weightx = 0.5;
        gbc3.gridx = 1;
        gbc3.gridy = 0;
        if (showRemoteList) {
            tabPanel.add(remotePanel);
        }
        Panel asciiBinPanel = new Panel();

        modeGroup = new CheckboxGroup();
        // Checkbox labels depend on the JVM. Under isMacVendorJvm() the binary box reads DATA, and
        // the text box reads TEXT only before isMacOSX102OrLater(); everywhere else they read
        // ASCII and BINARY.
        if (client.isMacVendorJvm() && !client.isMacOSX102OrLater()) {
            asciiCheckbox = new Checkbox("TEXT", modeGroup, false);
        }
        else {
            asciiCheckbox = new Checkbox("ASCII", modeGroup, false);
        }
        asciiCheckbox.setForeground(asciiBinText);

        if (client.isMacVendorJvm()) {
            binaryCheckbox = new Checkbox("DATA", modeGroup, true);
        }
        else {
            binaryCheckbox = new Checkbox("BINARY", modeGroup, true);
        }
        binaryCheckbox.setForeground(asciiBinText);

        // The MACBINARY box joins the group on every platform but is shown only under
        // isMacVendorJvm(). getTransferType() returns 3 when it is checked.
        autoCheckbox = new Checkbox("MACBINARY",modeGroup, false);
        autoCheckbox.setForeground(asciiBinText);

        asciiBinPanel.add(asciiCheckbox);
        asciiBinPanel.add(binaryCheckbox);
        if (client.isMacVendorJvm()) {
        asciiBinPanel.add(autoCheckbox);
        }
        
        asciiCheckbox.addMouseListener(this);
        binaryCheckbox.addMouseListener(this);

        // transferMode 0 checks ASCII and 1 checks BINARY. Mode 3 checks MACBINARY only when
        // getPlatformMode() returns 3. Anything else, including 2, falls back to BINARY.
        if (transferMode == 0) {
            asciiCheckbox.setState(true);
        } else if (transferMode == 1) {
            binaryCheckbox.setState(true);
        } else if (transferMode == 3 && client.getPlatformMode() == 3) {
            autoCheckbox.setState(true);
        } else {
            binaryCheckbox.setState(true);
            }


        // Starts with the disconnected image; disconnect() sets it back the same way.
        connectedIcon = new ImageCanvas(loadImage("/images/disconnected.gif"));
        Panel dockPanel = new Panel(new VerticalLayout());

        // Dock order from top: custom buttons, the main button row, then the status bar.
        if (showCustomButtons) {
            dockPanel.add(createCustomButtons(0));
        }
        dockPanel.add(createButtonPanel());
        if (showStatusBar) {
            dockPanel.add(createLocalStatusPanel());
        }

        // These flags come from the option parsing above and from createButtonPanel(), which
        // clears localUploadAllowed and downloadAllowed when the Put or Get button is hidden.
        // createButtonPanel() has already run for the dock panel, so the list menus match the
        // visible buttons.
        remoteBrowser.setSiteAllowed(siteAllowed);
        remoteBrowser.setOpenAllowed(openAllowed);
        remoteBrowser.setDeleteAllowed(deleteAllowed);
        remoteBrowser.setRenameAllowed(renameAllowed);
        // The remote list's setUploadAllowed() receives downloadAllowed, so hiding Get also turns
        // off that list's transfer action.
        remoteBrowser.setUploadAllowed(downloadAllowed);
        remoteBrowser.setChangeDirAllowed(remoteChangeDirEnabled);
        remoteBrowser.setMakeDirAllowed(remotePropertiesEnabled);   
        // Outside debugMode the remote list is locked and both lists offer sorting.
        remoteBrowser.setLocked(!debugMode);
        remoteBrowser.setSortAllowed(!debugMode);
        localBrowser.setDeleteAllowed(localDeleteAllowed);
        localBrowser.setRenameAllowed(localRenameAllowed);
        localBrowser.setOpenAllowed(localOpenAllowed);
        localBrowser.setUploadAllowed(localUploadAllowed);
        localBrowser.setChangeDirAllowed(localChangeDirEnabled);
        localBrowser.setMakeDirAllowed(localPropertiesEnabled);
        localBrowser.setSortAllowed(!debugMode);

        // transferMode 2 hides the ASCII/BINARY choice unless getPlatformMode() returns 3.
        // getTransferType() then returns 2 whatever the boxes show.
        if (client.getPlatformMode() != 3) {	
            if (transferMode == 2) {
                showAsciiBin = false;
            }

        }

        Panel fileLists = new Panel(new BorderLayout());

        Panel footer = new Panel(new BorderLayout());

        // The footer puts the file info bar on top and the transfer-mode choice below it.
        if (showAsciiBin) {
            footer.add(asciiBinPanel, BorderLayout.SOUTH);
        }

        if (showFileInfoBar) {
            footer.add(spareFileInfoPanel(), BorderLayout.NORTH);
        }

        fileLists.add(progressPanel, BorderLayout.NORTH);
        fileLists.add(tabPanel, BorderLayout.CENTER);
        fileLists.add(footer, BorderLayout.SOUTH);

        // DISPLAY must be exactly "true" to show the log. In both branches the queue area, when
        // visible, fills the centre above the log and dock.
        if (showLogArea.compareTo("true") == 0) {
            bottomPanel = new Panel(new BorderLayout());
            if (queueVisible) {
                bottomPanel.add(createQueueArea(), BorderLayout.CENTER);
            }
            Panel messageLabelPanel = new Panel(new BorderLayout());

            messageLabelPanel.add(logArea, BorderLayout.CENTER);
            messageLabelPanel.add(dockPanel, BorderLayout.SOUTH);
            bottomPanel.add(messageLabelPanel, BorderLayout.SOUTH);
        } 
        else {
            bottomPanel = new Panel(new BorderLayout());            

            if (queueVisible) {
                bottomPanel.add(createQueueArea(), BorderLayout.CENTER);
            }
            bottomPanel.add(dockPanel, BorderLayout.SOUTH);
        }
        // Without the queue, the lists take the centre and the bottom keeps its preferred height.
        // With it, lists and bottom share the centre as two equal grid rows.
        if (!queueVisible) {
            mainPanel.add(subPanel1, BorderLayout.NORTH);
            mainPanel.add(fileLists, BorderLayout.CENTER);   
            mainPanel.add(bottomPanel, BorderLayout.SOUTH);
        }
        else {
            mainPanel.add(subPanel1, BorderLayout.NORTH);
            Panel temp2 = new Panel(new GridLayout(2, 1));
            temp2.add(fileLists);
            temp2.add(bottomPanel);
            mainPanel.add(temp2, BorderLayout.CENTER);
        }

        
        setLayout(new BorderLayout());
        mainPanel.setBackground(parseColor(background));

        return mainPanel;
    }

    /**
     * Builds a vertical pair of large upload and download arrows. Each arrow is placed only when
     * its Put or Get button is shown, but both are created and wired so the identity checks in
     * mousePressed() and mouseEntered() always have an object to compare.
     */
    public Panel createUploadDownloadPanel() {
        Panel buttonsPanel = new Panel(new VerticalLayout(5));

        uploadButton = new ImageCanvas(loadImage("/images/arrow_right_blue_big.gif"));
        uploadButton.setTooltip("Upload selected files");
        uploadButton.addMouseListener(this);
        Panel uploadPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
        uploadPanel.add(uploadButton);
        downloadButton = new ImageCanvas(loadImage("/images/arrow_left_blue_big.gif"));
        downloadButton.addMouseListener(this);
        downloadButton.setTooltip("Download selected files");
        Panel downloadPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
        downloadPanel.add(downloadButton);

        if(showPutButton) {
            buttonsPanel.add(uploadPanel);
        }
        if(showGetButton) {
            buttonsPanel.add(downloadPanel);
        }
        return buttonsPanel;
    }

    public void start() {
        // The setup below runs only when appReady is set. Otherwise, unless permissionGranted is set,
        // the user is sent to rejectUrl, or told that the signed applet was rejected when no URL
        // is given.
        if (appReady) {

            // Transfer mode, server location and list options worked out during configuration go
            // to the client before any listing or connection.
            client.setTransferMode(serfoMode);
            client.setRemoteDirText(serfoLocation);
            client.setSkipHidden(!showSizeAndDate);
            // platformMode is the one the Lite's init() worked out and keeps in the client.
            client.setPlatformMode(client.getPlatformMode());
            System.out.println("Starting " + fullAppName + " on " + client.getServerSystem());
            System.out.println("Executing with " + System.getProperty("java.vendor") + " -- Java(tm) " + System.getProperty("java.version"));
            onStatus(fullAppName + "\n");
            onStatus(client.getServerSystem() + "\n" + System.getProperty("java.vendor") + " -- Java(tm) " + System.getProperty("java.version"));
            // Platform mode 1 adds the VM build to the log, and mode 3 adds the mrj.version
            // property.
            if (client.getPlatformMode() == 1) {
                onStatus(" build " + getMsVmBuild());
            }
            if (client.getPlatformMode() == 3) {
                onStatus(" MRJ " + System.getProperty("mrj.version"));
            }
            onStatus("\n");
            if ((hostName.equals("") && hostAddress.equals(""))) {
                onStatus("Running on local file system. ");
            } else {
                onStatus(hostName + "(" + hostAddress + ") ");
            }
            // Licensed and unlicensed runs log different lines; the banner was already chosen in
            // buildMainPanel().
            if (!licensed) {
                onStatus("Un-Licensed.  Non-Commercial use only.\n");
            } 
            else if (licensed) {
                onStatus("Licensed.\n");
            }
            // The configured remote start directory is given to the client before any connect, so
            // the first remote listing starts there.
            client.setInitialRemoteDir(remoteStartDir);
            // With the exclude list inverted, each element of the start directory and of remoteStartDir is added
            // as a file filter. A drive element such as "C:" is added as "C:*" and "c:*" and
            // triggers a drive refresh without a prompt. Example: start directory "C:\work\ftp"
            // adds "C:*", "c:*", "work" and "ftp". MYDOCS has no case here, so that keyword is
            // added as the literal word.
            if (client.isRecursive()) {
                // The same keywords as below pick the path whose elements become filters; any
                // other value is taken as a literal path.
                String s1 = "";
                if (localStartDir.equals("HOME")) {
                    s1 = client.getStartDirectory(1);
                } 
                else if (localStartDir.equals("DESKTOP")) {
                    s1 = client.getStartDirectory(0);
                } 
                else if (localStartDir.equals("ROOT")) {
                    s1 = client.getStartDirectory(2);
                } 
                else {
                    s1 = localStartDir;
                }
                // Tokens are split on both "/" and "\", so either separator style yields the same
                // elements.
                StringTokenizer st = new StringTokenizer(s1, "/\\");
                while (st.hasMoreElements()) {
                    String s = st.nextElement().toString();
                    if (s.length() == 2 && s.endsWith(":")) {
                        String s2 = s + "*";
                        client.addFileFilter(s2.toUpperCase());
                        client.addFileFilter(s2.toLowerCase());
                        refreshDrives(false);
                    } else {
                        client.addFileFilter(s);
                    }
                }
                // The remote start directory is split the same way, but without the drive check.
                StringTokenizer st2 = new StringTokenizer(remoteStartDir, "/\\");
                while (st2.hasMoreElements()) {
                    client.addFileFilter(st2.nextElement().toString());
                }
            }

            // Keyword codes, shared with getStartDirectory() and the local list actions: DESKTOP 0,
            // HOME 1, ROOT 2, MYDOCS 3. Any other non-empty value is treated as a path.
            if (localStartDir.equals("HOME")) {
                client.changeToStartDirectory(1);
            }
            else if (localStartDir.equals("DESKTOP")) {
                client.changeToStartDirectory(0);
            }
            else if (localStartDir.equals("ROOT")) {
                client.changeToStartDirectory(2);
            }
            else if (localStartDir.equals("MYDOCS")) {
                client.changeToStartDirectory(3);
            }
            else if (!localStartDir.equals("")) {
                client.changeLocalDirectory(localStartDir);
            }

            // Only with a backslash separator is the drive chosen here; refreshLocalList() below
            // selects it again on both drive platforms.
            if (client.getPathSeparator().equals("\\")) {
                driveChoice.select(client.getLocalDrive());
            }
            // New drives are looked for every two seconds until stop() clears running.
            running = true;
            new UnlimitedFTP$2(this).start();
            // Client options read in loadSettings2() are applied now, before the first listing and
            // any connect.
            client.setLimitedBrowsing(lockInitialDir);
            client.setRemoveUpToDate(incremental);
            client.setCheckTimes(incDateTime);
            client.setTimeToleranceMinutes(timezoneComp);
            client.setRetryOnFail(autoReconnect);


            // The path field shows the start directory before the first listing is loaded.
            localPathField.setText(client.getCurrentAbsolutePath());
            refreshLocalList();
            // With a dialog showing, the connect runs on a new thread so start() can finish;
            // connectAsync stays true until that thread's connect() returns.
            if (isDialogShowing()) {
                connectAsync = true;
                Thread t = new Thread() {
                    public void run() {
                        connect();
                        connectAsync = false;
                    }
                };
                t.start();
            }

            // selectalllocal selects every local entry once the first listing is in place.
            if (selectAllLocal == true) {
                localBrowser.selectToEnd();
            }
            updateButtons();
            // Auto-connect leaves no connect button (see createButtonPanel), so it connects here on
            // the calling thread.
            if (autoConnect) {
                connect();
            }
            // The wait cursor set during setup is cleared last, after any auto-connect has
            // returned.
            repaint();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        else if (!permissionGranted){
        	// Reached only when the app is not ready and permission was refused.
        	if (!rejectUrl.equals("")) {
        		openDocument(rejectUrl, "_self");
        	}
        	else {
        		onMessage("Error", "Signed applet rejected by user.");
            }
        }
    }

    /**
     * Delegates to checkLicense() with the key "FTP".
     */
    boolean isLicensed() {
        return checkLicense("FTP");
    }

    /**
     * Prepares the client from system properties and applet parameters, reads the message file and
     * custom options, and starts an empty queue list. loadSettings(), readParameters() and
     * readCredentials() run before loadSettings2(), which reads fields they may set. The custom
     * option lists filled here are the ones createBrowsers() and createCustomButtons() read.
     */
    public void configureClient() {


        // A buildDate starting with "#" is left out of fullAppName.
        if (!buildDate.startsWith("#")) {
            fullAppName = productName + " " + appVersion + " " + buildDate;
        }
        else {
            fullAppName = productName + " " + appVersion;
        }
        // Local browsing starts in the user's home directory until start() changes to the
        // configured start directory.
        client.setLocalPath(System.getProperty("user.home"));
        client.setPathSeparator(System.getProperty("file.separator"));
        client.setServerSystem(System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
        // The applet receives the client's callbacks, including the busy and status overrides in
        // this class.
        client.setListener(this);

        loadSettings();
        readParameters();
        readCredentials();
        loadSettings2();
        client.setFileLimit(uploadMultiplier);
        client.setHumanSizes(showSizeInKB);

        // The lists filled by loadSettings2() are handed over here, after it has run.
        client.setExtensionFilter(extensions);

        client.setTextExtensions(asciiExtensions);

        client.setRoots(hostsAllowed);

        // Comma-separated patterns, trimmed, added on top of existing filters; start() adds more
        // when the exclude list is inverted.
        String excludeList = getParamOrDefault("exclude", "");
        // Exclude patterns are comma-separated and trimmed, and each is added to the client's
        // filters on top of any already there.
        StringTokenizer st = new StringTokenizer(excludeList, ",");
        while (st.hasMoreElements()) {
            client.addFileFilter(st.nextToken().trim());
        }
        client.setPreserveLinks(Boolean.parseBoolean(getParamOrDefault("invertexclude", "false")));
        client.initRootFiles();
        client.initTempPaths();
        // The message file is "/lang_" plus the language plus ".txt", e.g. "/lang_en.txt" by
        // default. It is read from the class path first; if that throws, it is read from the
        // applet codebase.
        String language = getParamOrDefault("language", "en");
        String languageFile = "/lang_" + language + ".txt";
        try {
            DataInputStream inStream = new DataInputStream(this.getClass().getResourceAsStream(languageFile));
            messages.load(inStream);
            inStream.close();
        }
        catch (Exception ep) {
            // Fallback: the same file name appended to the codebase URL text.
            try {
                String languageUrl = getCodeBase().toString() + languageFile;
                URL langURL = new URL(languageUrl);
                InputStream langStream = langURL.openConnection().getInputStream();
                messages.load(langStream);
                langStream.close();
            }
            catch (Exception e) {
                // If both sources fail, the stack trace is printed and messages keeps whatever it
                // already held.
                e.printStackTrace();
            }
        }
        try {
            // solinger and sotimeout default to -1 and also fall back to -1 on a bad value.
            client.setPortOverride(Integer.parseInt(getParamOrDefault("solinger", "-1")));
        } catch (Exception sle) {
            client.setPortOverride(-1);
        }

        try {
            client.setRetryLimit(Integer.parseInt(getParamOrDefault("sotimeout", "-1")));
        } catch (Exception sce) {
            client.setRetryLimit(-1);
        }
        try {
            // A bad connecttimeout is ignored, leaving the client's data timeout unchanged; the
            // default is 20000.
            client.setDataTimeout(Integer.parseInt(getParamOrDefault("connecttimeout", "20000")));
        }
        catch (Exception e) {}
        loadServerLocation();
        registerMessages();
        loadCustomOptions();
        configureProxy();
        // The shared settings map becomes the client's rename map until uploadAs() or downloadAs()
        // replaces it with a one-entry map.
        client.setRenameMap(settings);

        // Fresh queue list for addLocalToQueue() and addRemoteToQueue().
        queueItems = new Vector();
    }

    /**
     * A move with no button held means no drag is under way, so the drag indicator is hidden.
     */
    public void mouseMoved(MouseEvent e) {

        if (dragWindow != null) {
            dragWindow.hide();
            dragWindow.setVisible(false);
        }
    }

    /**
     * Tracks a drag that starts on one list; classic lists take no part. The point goes to the
     * other list through onPoint(). Inside that list's bounds the cursor changes; outside them the
     * indicator window follows the pointer.
     */
    public void mouseDragged(MouseEvent me) {
        if (classicFileList) {
            return;
        }
        if (canDragDrop()) {
            if (me.getSource() == localBrowser || me.getSource() == remoteBrowser) {

                dragging = true;
                lastPoint = me.getPoint();
                Rectangle miniPanelBounds = null;
                // From the local list the drop target is the remote panel, and the other way
                // round.
                if (me.getSource() == localBrowser) {
                    ((FileListPanel)remoteBrowser).onPoint(lastPoint);
                    miniPanelBounds = new Rectangle(remoteListPanel.getLocationOnScreen(), new Dimension(remoteListPanel.getSize().width, remoteListPanel.getSize().height));
                } 
                else {
                    ((FileListPanel)localBrowser).onPoint(lastPoint);
                    miniPanelBounds = new Rectangle(localListPanel.getLocationOnScreen(), new Dimension(localListPanel.getSize().width, localListPanel.getSize().height));
                }
                // Over the target, the indicator is hidden and a resize cursor signals that a drop
                // would act.
                if (miniPanelBounds.contains(lastPoint)) {
                    if (dragWindow != null) {
                        dragWindow.hide();
                    }
                    setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
                } else {
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    // The window is built on first use and reused until a drop disposes it.
                    if (dragWindow == null) {
                        dragWindow = new Window(findFrame());
                        dragWindow.setBackground(Color.white);
                        dragWindow.add(new ImageCanvas(loadImage("/images/no.gif")));
                        dragWindow.setSize(24, 24);
                    }
                    dragWindow.setLocation(lastPoint);
                    if (!dragWindow.isShowing()) {
                        dragWindow.show();
                    }
                }
            }
        }
    }

    /**
     * Shortcuts apply only when enableKeyboardShortcuts is set, and only to the list that raised
     * the event. F5 on the remote list drops its cached listing first, as the Refresh button does.
     */
    public void keyPressed(KeyEvent ke) {
        if (enableKeyboardShortcuts) {
            if (ke.getKeyCode() == KeyEvent.VK_F5) {
                if (ke.getSource() == localBrowser) {
                    refreshLocalList();
                } 
                else if (ke.getSource() == remoteBrowser) {
                    client.uncacheDirectory(client.getCurrentRemoteDir(false));
                    refreshRemoteList();
                }    
            }
            else if (ke.getKeyCode() == KeyEvent.VK_DELETE || ke.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                if (ke.getSource() == localBrowser) {
                    deleteLocal();
                } 
                else if (ke.getSource() == remoteBrowser) {
                    deleteRemote();
                }    
            }
        }
    }

    /**
     * Required by KeyListener; nothing happens on release or typing.
     */
    public void keyReleased(KeyEvent ke) {

    }

    public void keyTyped(KeyEvent ke) {

    }

    /**
     * Uploads the selected local files, renaming the first to a name the user types. The rename
     * map holds only that first path, though every selected file is passed to
     * startUploadDefault(). The new map replaces the client's current one, including the settings
     * map from configureClient().
     */
    public void uploadAs() {
        if (client.isDataBusy()) {
            return;
        }
        if (!client.isConnected()) {
            MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.NOTCONNECTED"),true);
            return;
        } 
        Vector fileItems = getSelectedLocalFiles();
        // With nothing selected the user sees a selection error and nothing is uploaded.
        if (fileItems.size() == 0) {
            MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.SELECT"), true);
        }
        else {
            String path = fileItems.elementAt(0).toString();
            // The proposed name is the text after the last local separator; "C:\docs\a.txt"
            // proposes "a.txt".
            String filename = path.substring(path.lastIndexOf(client.getPathSeparator()) + 1);
            String newFile = MessageBox.input(findFrame(), messages.getProperty("POPUP.UPLOADAS"), messages.getProperty("HEADER.FILENAME"), filename, false, true);
            // Cancel (null) or an empty name uploads nothing.
            if (newFile != null && !newFile.equals("")) {
                Hashtable renames = new Hashtable();
                renames.put(fileItems.elementAt(0),newFile);
                client.setRenameMap(renames);
                try {
                    client.startUploadDefault(fileItems);
                } catch (Exception e) { 
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True when a custom option's second field names a command registered in registerMessages().
     */
    public boolean hasLabel(String theLabel) {
        return labelMap.containsKey(theLabel);
    }

    /**
     * Called at the end of every actionPerformed(), after all built-in handling; empty here.
     */
    public void handleAction(ActionEvent e) {

    }

    /**
     * Reloads the local listing into the browser and the path field. While the queue runs it does
     * nothing at all, so the worker's directory changes never reach the screen.
     */
    public void refreshLocalList() {


        if (!processingQueue) {
            // getListingRowsDefault() lists the client's current local directory.
            Vector localContent = client.getListingRowsDefault();
            localPathField.setText(client.getCurrentAbsolutePath());
            localBrowser.setEntries(localContent);
            localListPanel.validate();

            // The drive choice follows the current drive where drives apply.
            if (client.usesBackslashPaths() || client.isMacVendorJvm()) {
                driveChoice.select(client.getLocalDrive());
            }
        }
    }

    /**
     * Only the listing part is skipped during a queue run. The favorites choice is reset to its
     * placeholder in any case, since that step sits outside the check.
     */
    public void refreshRemoteList() { 
        if (!processingQueue) {
            super.refreshRemoteList();
        }
        if (favoritesMode) {
            favoritesChoice.select(0);
        }
    }

    /**
     * Each key maps to itself, so hasLabel() accepts exactly these two commands, which
     * actionPerformed() handles as make-directory requests.
     */
    public void registerMessages() {
        labelMap.put("MKDIR_LOCAL","MKDIR_LOCAL");
        labelMap.put("MKDIR_REMOTE","MKDIR_REMOTE");
    }

    /**
     * Shows name, size and date for the first selected local entry, or only name and date for a
     * folder. With no selection nothing is shown.
     */
    public void showLocalProperties() {

        Vector fileSelections = getSelectedLocalFiles();
        if (fileSelections.size() != 0) {
            String filepath = fileSelections.elementAt(0).toString();
            boolean isDir = false;
            // The byte count is read before the folder check; for a folder it is not displayed.
            String len = "" + client.localFileLength(filepath);
            String sizeFormatted = TextFormat.formatSizeString(len);
            // A trailing backslash or File.isDirectory() marks a folder.
            if (filepath.endsWith("\\") || new File(filepath).isDirectory()) {
                isDir = true;
            }
            // Dates are shown as month-day-year and 24-hour time, e.g. "03-07-05 14:30".
            String date = new SimpleDateFormat("MM-dd-yy HH:mm").format(client.localModifiedDate(filepath));
            // The loop keeps only the last path element: "C:\docs\a.txt" becomes "a.txt".
            StringTokenizer st = new StringTokenizer(filepath,"\\/");
            while (st.hasMoreTokens()) {
                filepath = st.nextToken();
            }
            if (isDir == false) {
                MessageBox.show(findFrame(), messages.getProperty("POPUP.PROPERTIES"), messages.getProperty("HEADER.FILENAME") +":  " + filepath + "\n" + messages.getProperty("HEADER.SIZE")+":  " + sizeFormatted + " (" + len + " bytes)\n" + messages.getProperty("HEADER.DATE")+":  " + date,true);
                return;
            }
            MessageBox.show(findFrame(), messages.getProperty("POPUP.PROPERTIES"), messages.getProperty("HEADER.FILENAME")+":  " + filepath + "\n" + messages.getProperty("HEADER.DATE") + ":  " + date ,true);
        } 
    }
    
    /**
     * Remote counterpart of showLocalProperties(). Size and date come from the client's remote
     * lookups rather than the local file system.
     */
    public void showRemoteProperties() {
        Vector fileSelections = getSelectedRemoteFiles();
        if (fileSelections.size() != 0) {
            String filepath = fileSelections.elementAt(0).toString();
            boolean isDir = false;
            // A trailing "/" marks a folder and is removed before the lookups, so "/pub/docs/" is
            // queried as "/pub/docs".
            if ( filepath.endsWith("/")) {
                isDir = true;
                filepath = filepath.substring(0,filepath.length() - 1);
            }
            String len = "" + client.remoteFileSize(filepath);
            String sizeFormatted = TextFormat.formatSizeString(len);
            String date = new SimpleDateFormat("MM-dd-yy HH:mm").format(client.remoteModifiedDate(filepath));
            StringTokenizer st = new StringTokenizer(filepath,"\\/");
            while (st.hasMoreTokens()) {
                filepath = st.nextToken();
            }
            if (isDir == false) {
                MessageBox.show(findFrame(), messages.getProperty("POPUP.PROPERTIES"), messages.getProperty("HEADER.FILENAME") +":  " + filepath + "\n" + messages.getProperty("HEADER.SIZE")+":  " + sizeFormatted + " (" + len + " bytes)\n" + messages.getProperty("HEADER.DATE")+":  " + date,true);
                return;
            }
            MessageBox.show(findFrame(), messages.getProperty("POPUP.PROPERTIES"), messages.getProperty("HEADER.FILENAME")+":  " + filepath + "\n" + messages.getProperty("HEADER.DATE") + ":  " + date ,true);
        }
    }

    /**
     * Restores the normal colours of a text button and the default cursor for any image button the
     * pointer leaves, then puts the version back in the browser status bar.
     */
    public void mouseExited(MouseEvent me) {
        String test = me.getSource().toString();
        if (buttonList.contains(me.getSource())) {
            Component c = (Component) me.getSource();
            try {
                ((Button) c).setBackground(buttonBackground);
                ((Button) c).setForeground(buttonText);
            } 
            catch (Exception e) {
                return;
            }
        }
        if (me.getSource() == localUpButton) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        if (me.getSource() == remoteUpButton) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        if (me.getSource() == deleteFavoriteButton) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } 
        if (me.getSource() == secureIcon) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } 
        if (me.getSource() == addLocalQueueButton) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } 
        if (me.getSource() == addAllLocalQueueButton) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } 
        if (me.getSource() == addRemoteQueueButton) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } 
        if (me.getSource() == addAllRemoteQueueButton) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } 
        if (me.getSource() == transferQueueButton) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } 
        if (me.getSource() == clearQueueButton) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } 
        if (me.getSource() == uploadButton) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } 
        if (me.getSource() == downloadButton) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        getAppletContext().showStatus(appVersion);
    }

    /**
     * Handles presses on the log area, image buttons and secure icon. Next, whatever the source, a
     * client error may lead to a reconnect prompt. The queue, upload and download buttons act
     * last, and those need a connection, warning otherwise.
     */
    public void mousePressed(MouseEvent me) {
        // Resets the idle clock used by the timeout watcher started in forwardUpdate().
        lastActivityTime = System.currentTimeMillis();
        if (me.getSource() == logArea) {
            // The modifiers must equal BUTTON3_MASK exactly, so a right-click with a modifier key
            // held shows no menu.
            if (me.getModifiers() == InputEvent.BUTTON3_MASK) {
                PopupMenu msgArea = new PopupMenu(messages.getProperty("POPUP.OPTIONS"));
                logArea.add(msgArea);
                MenuItem mi = new MenuItem(messages.getProperty("POPUP.CLEARFTPMESSAGES"));
                mi.setFont(new Font("Arial", Font.PLAIN, 12));
                mi.setActionCommand("CLEARDISPLAY");
                mi.addActionListener(this);
                msgArea.add(mi);
                msgArea.show(logArea,me.getX(), me.getY());
            }
        }
        // Going up may cross to another drive, so the choice is resynced before the listing is
        // reloaded.
        if (me.getSource() == localUpButton) {
            client.goUpLocal();
            if (client.usesBackslashPaths() || client.isMacVendorJvm()) {
                String drive = client.getLocalDrive();
                driveChoice.select(drive);
            }
            refreshLocalList();
        } 
        else if (me.getSource() == remoteUpButton) {
            client.goBack();
            refreshRemoteList();
        } 
        else if (me.getSource() == deleteFavoriteButton) {
            deleteFavorite();
        }
        else if (me.getSource() == secureIcon && serfoMode == 1) {
            Dialog certDialog = new Dialog(findFrame(),"Certificate Information");
            certDialog.setLayout(new BorderLayout());
            certDialog.add(new CertificatePanel(client.getConnectionInfo()),BorderLayout.CENTER);
            // closes the dialog it is placed in
            Button close = new Button(messages.getProperty("DIALOG.OK")) {
                public boolean action(Event event, Object what) {
                    Container parent = getParent();
                    // The button's action climbs the parent chain to the enclosing Window, hides
                    // it and disposes it.
                    while (parent != null && !(parent instanceof Window)) {
                        parent = parent.getParent();
                    }
                    if (parent != null) {
                        parent.setVisible(false);
                        ((Window) parent).dispose();
                    }
                    return true;
                }
            };
            Panel glassPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
            glassPanel.add(close);
            certDialog.add(glassPanel,BorderLayout.SOUTH);
            certDialog.setSize(200,150);
            // Centres the 200x150 dialog on the screen; on a 1024x768 screen it lands at (412,
            // 309).
            certDialog.setLocation(getToolkit().getScreenSize().width / 2 - certDialog.getSize().width / 2,
                               getToolkit().getScreenSize().height / 2 - certDialog.getSize().height / 2);

            certDialog.show();
        }
        // After any press, if the client holds an error, the user is asked whether
        // to reconnect. The current remote directory goes to setInitialRemoteDir() before connect().
        if (autoReconnect) {
            // Unlike actionPerformed(), this path always asks before reconnecting, even with
            // autoReconnect on.
            if (client.hasErrors()) {
                if (isConfirmed(messages.getProperty("DIALOG.RECONNECT.TITLE"),messages.getProperty("DIALOG.RECONNECT.MESSAGE"))) {
                    client.setInitialRemoteDir(client.getCurrentRemoteDir(false));
                    connect();
                }
            }
        }  
        if (me.getSource() == addLocalQueueButton) {
            // Adding to the queue reads client.connected directly and needs a live connection.
            if (!client.connected) {
                onMessage("Warning","Please connect to FTP Server before adding items to transfer queue");
                return;
            } 
            addSelectedLocal();
        }
         
        if (me.getSource() == addAllLocalQueueButton) {
            if (!client.connected) {
                onMessage("Warning","Please connect to FTP Server before adding items to transfer queue");
                return;
            } 
            addAllLocal();
        }
         
        if (me.getSource() == addRemoteQueueButton) {
            if (!client.connected) {
                onMessage("Warning","Please connect to FTP Server before adding items to transfer queue");
                return;
            } 
            addSelectedRemote();
        }

        if (me.getSource() == addAllRemoteQueueButton) {
            if (!client.connected) {
                onMessage("Warning","Please connect to FTP Server before adding items to transfer queue");
                return;
            } 
            addAllRemote();
        }
        
        if (me.getSource() == transferQueueButton) {
            // The visible queue's count decides; an empty queue gives a warning instead of
            // starting a worker.
            if (transferQueue.getItemCount() == 0) {
                onMessage("Warning","Queue is empty. Please add atleast one item to the transfer queue");
                return;
            }
            startQueueWorker();
        }

        if (me.getSource() == clearQueueButton) {
            // A fresh Vector replaces the list, and the queue panel is pointed at it.
            queueItems = new Vector();
            transferQueue.setItems(queueItems);
            queueView.validate();
        }        

        if (me.getSource() == uploadButton) {
            if(!client.connected) {
                onMessage("Warning", "Please connect to FTP server in order to upload the files");
                return;
            }
            uploadSelected();
        }

        if (me.getSource() == downloadButton) {
            if(!client.connected) {
                onMessage("Warning", "Please connect to FTP server in order to download the files");
                return;
            }
            downloadSelected();
        } 
    }

    /**
     * For text buttons, shows the label in the browser status bar and applies hover colours; any
     * other component shows the version. Image buttons get a hand cursor.
     */
    public void mouseEntered(MouseEvent me) {
        if (buttonList.contains(me.getSource())) {
            Component c = (Component) me.getSource();
            try {
                getAppletContext().showStatus(((Button) c).getLabel());
            }
            catch (Exception e) { 
                // If the label cannot be read, the hover colours and cursor changes are skipped.
                return;
            }
            c.setBackground(buttonHoverBackground);
            c.setForeground(buttonHoverText);
        }
        else { 
            getAppletContext().showStatus(appVersion);
        } 

        if (me.getSource() == localUpButton) {
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        } 
        if (me.getSource() == remoteUpButton) {
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        } 
        if (me.getSource() == deleteFavoriteButton) {
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        } 
        // The secure icon is clickable only in serfoMode 1, matching mousePressed().
        if (me.getSource() == secureIcon && serfoMode == 1) {
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        } 

        if (me.getSource() == addLocalQueueButton) {
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        } 

        if (me.getSource() == addAllLocalQueueButton) {
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        } 

        if (me.getSource() == addRemoteQueueButton) {
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        } 

        if (me.getSource() == addAllRemoteQueueButton) {
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        }         
        if (me.getSource() == transferQueueButton) {
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        }   

        if (me.getSource() == clearQueueButton) {
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        }                   

        if (me.getSource() == uploadButton) {
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        }    

        if (me.getSource() == downloadButton) {
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        }   
    }

    /**
     * Hides the drag indicator. dragging itself is cleared only when a DROP action is handled.
     */
    public void mouseReleased(MouseEvent e) {
        if (dragWindow != null) {
            dragWindow.hide();
            dragWindow.setVisible(false);
        }
    }

    public void mouseClicked(MouseEvent e) {

    }

    /**
     * Opens the system file explorer on the first selected local path; a failure to start the
     * process is ignored.
     */
    public void openWindowsExplorer() {
        Vector fileItems = getSelectedLocalFiles();

        if (fileItems.size() == 0) {
            MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.SELECT"), true);
        } 
        else {
            Runtime r = null;
            if (fileItems != null) {
                if (fileItems.size() > 0) {
                    String filename = (String)fileItems.elementAt(0);
                    try {
                        // The path is passed as its own array element, so spaces in it need no
                        // quoting.
                        Runtime.getRuntime().exec(new String[] { "explorer", filename });
                    } catch (Exception ef) {}
                }
            }
        }
    }

    /**
     * Handles drive choice changes and, with the info bar on, shows name, size and date of the
     * first selected entry in either list. Nothing happens while the client is busy.
     */
    public void itemStateChanged(ItemEvent e) {
        lastActivityTime = System.currentTimeMillis();
        if (client.isDataBusy()) {
            return;
        }
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        if (e.getItemSelectable() == driveChoice) {
            // A drive that cannot be opened puts the choice back on the current drive; only with
            // backslash paths does the user also get an error.
            if (client.changeToVolume(driveChoice.getSelectedItem())) {
                refreshLocalList();
                localPathField.setText(client.getCurrentAbsolutePath());
            } 
            else {
                if (client.usesBackslashPaths()) {
                    driveChoice.select(client.getLocalDrive());
                    onMessage(messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.DRIVE"));
                } 
                else if (client.isMacVendorJvm()) {
                    driveChoice.select(client.getLocalDrive());
                }
            }
        } 
        else if (e.getItemSelectable() == localBrowser) {
            if (showFileInfoBar) {
                try {
                    Vector names = localBrowser.getSelectedNames();
                    String filepath;
                    String parent = client.getCurrentAbsolutePath();

                    // Relative names are joined to the current directory after a trailing
                    // separator is dropped; "docs\" under "C:\work" becomes "C:\work\docs".
                    if (!parent.endsWith(client.getPathSeparator())) {
                        parent = parent + client.getPathSeparator();
                    }
                    if (names.size() != 0) {
                        filepath = names.elementAt(0).toString();
                        if (filepath.endsWith(client.getPathSeparator())) {
                            filepath = filepath.substring(0,filepath.length() -1);
                        }
                        if (!filepath.startsWith(client.getPathSeparator())) {
                            filepath = parent + filepath;
                        }
                        String sizeFormatted;
                        // When isForced() is true the size is formatted by TextFormat;
                        // otherwise the raw byte count is shown.
                        if (client.isForced()) {
                            sizeFormatted = TextFormat.formatSize(client.localFileLength(filepath));
                        } 
                        else {
                            sizeFormatted = "" + client.localFileLength(filepath);
                        }
                        // Same month-day-year and 24-hour format as the properties dialogs.
                        String date = new SimpleDateFormat("MM-dd-yy HH:mm").format(client.localModifiedDate(filepath));
                        StringTokenizer st = new StringTokenizer(filepath, "\\/");
                        while (st.hasMoreTokens()) {
                            filepath = st.nextToken();
                        }
                        localInfoLabel.setText(filepath + "   " + sizeFormatted + "   " + date);
                    }
                } catch (Exception e3) { 
                    // Any failure in the lookups blanks the label instead of leaving stale or
                    // partial data.
                    localInfoLabel.setText("");
                }
            }
        } 
        else if (e.getItemSelectable() == remoteBrowser && showFileInfoBar) {
            try {
                Vector names = remoteBrowser.getSelectedNames();
                String filepath;
                String parent = client.getCurrentRemoteDir(false);

                if (!parent.endsWith(client.getRemoteSeparator())) {
                    parent = parent + client.getRemoteSeparator();
                }
                if (names.size() != 0) {
                    filepath = names.elementAt(0).toString();
                    if (filepath.endsWith(client.getRemoteSeparator())) {
                        filepath = filepath.substring(0,filepath.length() -1);
                    }
                    if (!filepath.startsWith(client.getRemoteSeparator())) {
                            filepath = parent + filepath;
                    }
                    // A trailing "*", which marks folder entries in the remote list, is removed
                    // before the lookups.
                    if (filepath.endsWith("*")) {
                        filepath = filepath.substring(0, filepath.length() - 1);
                    }
                    String sizeFormatted;
                    if (client.isForced()) {
                        sizeFormatted = TextFormat.formatSize(client.remoteFileSize(filepath));
                    } 
                    else {
                        sizeFormatted = "" + client.remoteFileSize(filepath);
                    }
                    String date = new SimpleDateFormat("MM-dd-yy HH:mm").format(client.remoteModifiedDate(filepath));
                    StringTokenizer st = new StringTokenizer(filepath, "\\/");
                    while (st.hasMoreTokens()) {
                        filepath = st.nextToken();
                    }
                    remoteInfoLabel.setText(filepath + "   " + sizeFormatted + "   " + date);
                }
            } catch (Exception e3) { 
                // As on the local side, a failed lookup blanks the label.
                remoteInfoLabel.setText("");
            }

        }
        updateButtons();
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Maps the chosen mode to the client's code: transferMode 2 always gives 2, otherwise ASCII
     * gives 0, MACBINARY 3 and anything else 1. With binary checked, or no box checked, the result
     * is 1.
     */
    public int getTransferType() {
        if (transferMode == 2) {
            return 2;
        }
        if (asciiCheckbox.getState()) {
            return 0;
        }
        if (autoCheckbox.getState()) {
            return 3;
        }
        return 1;
    }

    /**
     * Builds the queue view: column headings on top, the scrolling TransferQueuePanel below them,
     * and transfer-all and clear buttons on the right. It replaces queuePanel, transferQueue and
     * queueView with new objects.
     */
    public Panel createTransferQueuePanel() {
        Panel queueDisplay = new Panel(new GridLayout(1,2));

        Panel transferTitlePanel = new Panel(new BorderLayout());

        Label localLabel = new Label("    Local Path",Label.LEFT);
        Label transferLabel= new Label("Direction",Label.CENTER);
        Label remoteLabel = new Label("    Remote Path",Label.LEFT);

        Container localPathLabels = new Panel(new GridLayout(1,2));
        localPathLabels.add(localLabel);
        localPathLabels.add(transferLabel);
        queueDisplay.add(localPathLabels);
        queueDisplay.add(remoteLabel);

        // The blank first slot pushes the two buttons down one row of the three-row grid.
        Container controlButtonPanel = new Panel(new GridLayout(3, 1, 0, 0));
        transferQueueButton = new ImageCanvas(loadImage("/images/replace2.gif"));
        transferQueueButton.setTooltip("Transfer Queue ");
        transferQueueButton.addMouseListener(this);

        clearQueueButton = new ImageCanvas(loadImage("/images/delete2.gif"));
        Panel transferButtonPanel = new Panel(new FlowLayout());
        transferButtonPanel.add(transferQueueButton);

        Panel clearButtonPanel = new Panel(new FlowLayout());
        clearButtonPanel.add(clearQueueButton);

        controlButtonPanel.add(new Label());
        controlButtonPanel.add(transferButtonPanel);
        controlButtonPanel.add(clearButtonPanel);
        clearQueueButton.addMouseListener(this);
        clearQueueButton.setTooltip("Remove all items from transfer queue");

        queuePanel = new Panel(new BorderLayout(0,0));
        transferQueue = new TransferQueuePanel();
        // Starts empty; rows arrive through addLocalToQueue() and addRemoteToQueue().
        transferQueue.setItems(new Vector());
        queueView = new ScrollContainer();
        queueView.addComponent(transferQueue);

        // Light grey sets the headings apart from the rows below.
        queueDisplay.setBackground(new Color(230, 230, 230));
        queuePanel.add(queueDisplay, BorderLayout.NORTH);
        queuePanel.add(queueView, BorderLayout.CENTER);

        transferTitlePanel.add(queuePanel, BorderLayout.CENTER);
        transferTitlePanel.add(controlButtonPanel, BorderLayout.EAST);
        return transferTitlePanel;
    }

    /**
     * Add-buttons row above the queue panel; buildMainPanel() places it only when queueVisible is
     * set.
     */
    public Panel createQueueArea() {
        Panel atp2 = new Panel( new BorderLayout() );
        atp2.add( createTransferButtons(), BorderLayout.NORTH );
        atp2.add( createTransferQueuePanel(), BorderLayout.CENTER );

        return atp2;
    }

    /**
     * Saves both current directories so the queue can return to them, then runs the whole queue on
     * a new thread. The applet is registered as the worker's observer, so fireChanged() after each
     * item reaches it.
     */
    public void startQueueWorker() {
        savedLocalPath = client.getCurrentAbsolutePath();
        savedRemotePath = client.getCurrentRemoteDir(false);
        queueWorker = new QueueWorker(this);
		queueWorker.addObserver(this);
        Thread queueThread = new Thread(queueWorker);
        queueThread.start();
    }

   /**
    * Central dispatcher for buttons, menus, list actions and path fields. Several separate
    * if-chains run in turn, so one event runs every handler whose source or command matches. It
    * ends by resetting the cursor and drag indicator, handling any client error, and updating the
    * buttons. Nothing happens while the client is busy.
    */
   public void actionPerformed(ActionEvent e) {
        lastActivityTime = System.currentTimeMillis();
        if (client.isDataBusy()) {
            return;
        }
        String test = e.getSource().toString();
        // A pressed button still shows hover colours, so its normal colours are restored first.
        if (buttonList.contains(e.getSource())) {
            Component c = (Component) e.getSource();
            c.setBackground(client.isMacOSX() ? parseColor(background) : buttonBackground);
            c.setForeground(buttonText);
        }

        setCursor(new Cursor(Cursor.WAIT_CURSOR));

        if (e.getSource() == helpButton) {
            openUrl();
        }

        // CLEARDISPLAY comes from the log area's right-click menu.
        if (e.getActionCommand().equals("CLEARDISPLAY")) {
            logArea.setText("");
        } 

        // Custom URL commands arrive as "CUSTOMRD|label". The label is matched against the text
        // before the first "|" of options of the form "label|url[|target]": with "Info|/a.jsp"
        // and "Info2|/b.jsp|_blank", the label "Info" selects the first. A label with no match
        // leaves commandCompare empty, and nextToken() then throws.
        if (e.getActionCommand().startsWith("CUSTOMRD")) {
            // The remote entry selected when the command fires is the one passed to the URL; with
            // no selection the name is empty.
            int remoteIndex = remoteBrowser.getSelectedIndex();
            String remoteFilename = "";
            if (remoteIndex != -1) {
                remoteFilename = remoteBrowser.getEntryName(remoteIndex);
            }
            StringTokenizer st = new StringTokenizer(e.getActionCommand(),"|");
            // The first token is the "CUSTOMRD" marker; the second is the label to look up.
            String customCommand = st.nextToken();
            String command = st.nextToken();

            String commandCompare = "";
            // If two options share a label, the later one wins, since the loop does not stop at
            // the first match.
            for (int i = 0; i < customDirOptions.size(); i++) {
                String option = customDirOptions.elementAt(i).toString();
                if (option.startsWith(command + "|")) {
                    commandCompare = option;
                }
            }

            StringTokenizer customTokens = new StringTokenizer(commandCompare, "|");
            String label = customTokens.nextToken();
            String url = customTokens.nextToken();
            String target = "_self";
            if (customTokens.hasMoreTokens()) {
                target = customTokens.nextToken();
            }
            // A relative name gets the current remote directory in front; a name starting with the
            // separator is used as is.
            if (!remoteFilename.startsWith(client.getRemoteSeparator())) {
                remoteFilename = client.getCurrentRemoteDir(false) + client.getRemoteSeparator() + remoteFilename;
            }
            // The path is appended as a query parameter, with "&" when the URL already has a
            // query. "/a.jsp?x=1" and "/pub/f" give "/a.jsp?x=1&uftpdiritem=/pub/f". The value is
            // appended as plain text.
            if (url.indexOf("?") != -1) {
                url = url + "&uftpdiritem=" + remoteFilename;
            } 
            else {
                url = url + "?uftpdiritem=" + remoteFilename;
            }

            openUrl(url, target);
        } 
        else if (e.getActionCommand().startsWith("CUSTOMRF")) {
            // File options follow the same lookup against customFileOptions, with uftpfileitem as
            // the parameter name.
            int remoteIndex = remoteBrowser.getSelectedIndex();
            String remoteFilename = "";
            if (remoteIndex != -1) {
                remoteFilename = remoteBrowser.getEntryName(remoteIndex);
            }
            StringTokenizer st = new StringTokenizer(e.getActionCommand(),"|");
            String customCommand = st.nextToken();
            String command = st.nextToken();

            String commandCompare = "";
            for (int i = 0; i < customFileOptions.size(); i++) {
                String option = customFileOptions.elementAt(i).toString();
                if (option.startsWith(command + "|")) {
                    commandCompare = option;
                }
            }

            StringTokenizer customTokens = new StringTokenizer(commandCompare, "|");
            String label = customTokens.nextToken();
            String url = customTokens.nextToken();
            String target = "_self";
            if (customTokens.hasMoreTokens()) {
                target = customTokens.nextToken();
            }
            // Unlike the folder case, the current directory is always put in front, with no check
            // for an absolute name.
            remoteFilename = client.getCurrentRemoteDir(false) + client.getRemoteSeparator() + remoteFilename;
            if (url.indexOf("?") != -1) {
                url = url + "&uftpfileitem=" + remoteFilename;
            } 
            else {
                url = url + "?uftpfileitem=" + remoteFilename;
            }

            openUrl(url, target);
        } 
        else if (e.getActionCommand().startsWith("CUSTOMLD")) {
            // Local folder options use the local selection, current path and separator.
            int localIndex = localBrowser.getSelectedIndex();
            String localFilename = ""; 
            if (localIndex > -1) {
                localFilename = localBrowser.getEntryName(localIndex);
            }
            StringTokenizer st = new StringTokenizer(e.getActionCommand(),"|");
            String customCommand = st.nextToken(); 
            String command = st.nextToken();

            String commandCompare = "";
            for (int i = 0; i < localDirOptions.size(); i++) {
                String option = localDirOptions.elementAt(i).toString();
                if (option.startsWith(command + "|")) {
                    commandCompare = option;
                }
            }

            StringTokenizer customTokens = new StringTokenizer(commandCompare, "|");
            String label = customTokens.nextToken();
            String url = customTokens.nextToken();
            String target = "_self";
            if (customTokens.hasMoreTokens()) {
                target = customTokens.nextToken();
            }

            // The special entries MYDOCS and DESKTOP are passed by name instead of joined to the
            // current path.
            if (!localFilename.startsWith(client.getPathSeparator()) && !localFilename.equals("MYDOCS") && !localFilename.equals("DESKTOP")) {
                localFilename = client.getCurrentAbsolutePath() + client.getPathSeparator() + localFilename;
            }

            if (url.indexOf("?") != -1) {
                url = url + "&uftpdiritem=" + localFilename;
            } 
            else {
                url = url + "?uftpdiritem=" + localFilename;
            }

            openUrl(url, target);
        } 
        else if (e.getActionCommand().startsWith("CUSTOMLF")) {
            // Local file options always put the current local path in front of the name.
            String localFilename = "";

            int localIndex = localBrowser.getSelectedIndex();
            if (localIndex > -1) {
                localFilename = localBrowser.getEntryName(localIndex);
            }

            StringTokenizer st = new StringTokenizer(e.getActionCommand(),"|");
            String customCommand = st.nextToken();
            String command = st.nextToken();

            String commandCompare = "";
            for (int i = 0; i < localFileOptions.size(); i++) {
                String option = localFileOptions.elementAt(i).toString();
                if (option.startsWith(command + "|")) {
                    commandCompare = option;
                }
            }

            StringTokenizer customTokens = new StringTokenizer(commandCompare, "|");
            String label = customTokens.nextToken();
            String url = customTokens.nextToken();
            String target = "_self";
            if (customTokens.hasMoreTokens()) {
                target = customTokens.nextToken();
            }
            localFilename = client.getCurrentAbsolutePath() + client.getPathSeparator() + localFilename;
            if (url.indexOf("?") != -1) {
                url = url + "&uftpfileitem=" + localFilename;
            } 
            else {
                url = url + "?uftpfileitem=" + localFilename;
            }
            openUrl(url, target);
        } 

        // About and the path fields are checked on every event, independent of the chains above.
        if (e.getSource() == aboutButton) {
            showAbout();
        } 
        if (e.getSource() == localPathField) {
            // A rejected local path puts the field back to the current directory.
            if (client.changeLocalDirectory(localPathField.getText())) {
                if (client.usesBackslashPaths() || client.isMacVendorJvm()) {
                    driveChoice.select(client.getLocalDrive());
                }
                refreshLocalList();
            }
            else localPathField.setText(client.getCurrentAbsolutePath());
        }

        if (e.getSource() == remotePathField) {
            if (client.changeDirectory(remotePathField.getText())) {
                refreshRemoteList();
            } 
            else {
                // An empty remote directory is shown as the separator, meaning the root.
                String dir = client.getCurrentRemoteDir(false);
                    if (dir.equals("")) {
                        dir = client.getRemoteSeparator();
                    }
                remotePathField.setText(dir);
            }
        } 

        /** local and remote list actions * */
        if (e.getActionCommand().equals("GET")) {
            downloadSelected();
        } else if (e.getActionCommand().equals("GETAS")) {
            downloadAs();
        } else if (e.getSource() == remoteBrowser && !e.getActionCommand().equals("DND") && !e.getActionCommand().equals("DNDEXTERNAL") && !e.getActionCommand().startsWith("CUSTOM")) { 
            // Remote list events other than the drag notifications DND and DNDEXTERNAL; GET and
            // GETAS were already handled above for any source, and so were the custom options, which
            // would otherwise also open the chosen folder. For a plain double-click the entry
            // name decides the action. ".." goes up. A leading "|" is a path written with "|"
            // separators. A trailing separator or "*" marks a folder, entered without that
            // character. A trailing separator plus "%" is passed on unchanged. Anything else is
            // downloaded when double-click transfer and downloads are both enabled.
            int remoteIndex = remoteBrowser.getSelectedIndex();
            // Name of the entry selected in the remote list; empty when nothing is selected.
            String filename = "";
            if (remoteIndex != -1) {
                filename = remoteBrowser.getEntryName(remoteIndex);
            }
            if (e.getActionCommand().equals("DROP")) {
                // A drop counts only while a drag is in progress, both lists are visible, drag is
                // enabled and downloads are allowed. The drop point must fall on the local panel.
                // If it lands on a local folder entry, that folder becomes the download folder under the
                // current local path.
                if (dragging && canDragDrop() && showGetButton) {
                    if (dragWindow != null) {
                        dragWindow.hide();
                        dragWindow.setVisible(false);
                        dragWindow.dispose();
                        dragWindow = null;
                    }
                    Rectangle miniPanelBounds = new Rectangle(localListPanel.getLocationOnScreen(), new Dimension(localListPanel.getSize().width, localListPanel.getSize().height));
                    Point p = remoteBrowser.getDropPoint();
                    if (miniPanelBounds.contains(p)) {
                        ((FileListPanel)localBrowser).onPoint(p);
                        int item = localBrowser.getSelectedIndex();
                        if (item != -1) {
                            String fileName = localBrowser.getEntryName(item);
                            // Only a folder entry under the drop point redirects the download;
                            // dropping on a file or empty space keeps the current local directory.
                            if (fileName.endsWith(client.getPathSeparator())) {
                                fileName = fileName.substring(0, fileName.length() - 1);
                                String local = client.getCurrentAbsolutePath();
                                if (local.endsWith(client.getPathSeparator())) {
                                    local = local.substring(0, local.length() - 1);
                                }
                                // The folder path is built without a doubled separator, e.g. "C:\"
                                // plus "tmp" gives "C:\tmp".
                                client.setStartDirectory(local + client.getPathSeparator() + fileName);
                            }
                        }
                        downloadSelected();
                    }
                    dragging = false;
                }
            }
            else if (e.getActionCommand().equals("CHMOD")) {
                // Menu commands from the remote list's popup, each handed to its own method.
                chmodSelected();
            } 
            else if (e.getActionCommand().equals("DELETE")) {
                deleteRemote();
            }
            else if (e.getActionCommand().equals("ADDTOFAV")) {
                // Only offered by the list in favoritesMode; addFavorite() expects the favorites
                // file to be loaded.
                addFavorite();
            } 
            else if (e.getActionCommand().equals("PROPERTIES")) {
                showRemoteProperties();
            } 
            else if (e.getActionCommand().equals("SELECTALL")) {
                remoteBrowser.selectToEnd();
            } 
            else if (e.getActionCommand().equals("REFRESH")) {
                refreshRemoteList();
            } 
            else if (e.getActionCommand().equals("MAKEDIR")) {
                makeRemoteDir();
            } 
            else if (e.getActionCommand().equals("CHANGEDIR")) {
                changeRemoteDir();
            } 
            else if (e.getActionCommand().equals("SITE")) {
                setSite();
            } 
            else if (e.getActionCommand().equals("DIRINFO")) {
                saveRemoteDirInfo();
            } 
            else if (e.getActionCommand().equals("NAME")) {
                // Remote sort columns: 0 name, 1 size, 2 date, 3 extension. Each toggle is
                // followed by a reload.
                client.toggleSortColumn(0);
                refreshRemoteList();
            } 
            else if (e.getActionCommand().equals("DATE")) {
                client.toggleSortColumn(2);
                refreshRemoteList();
            } 
            else if (e.getActionCommand().equals("SIZE")) {
                client.toggleSortColumn(1);
                refreshRemoteList();
            } 
            else if (e.getActionCommand().equals("SHOWHIDDEN")) {
                // SHOWHIDDEN calls setTrace(true) and reloads; nothing in this handler sets it
                // back to false.
                client.setTrace(true);
                refreshRemoteList();
            } 
            else if (e.getActionCommand().equals("SORTEXTENSION")) {
                client.toggleSortColumn(3);
                refreshRemoteList();
            } 
            else if (e.getActionCommand().equals("RENAME")) {
                renameRemote();
            } 
            else if (e.getActionCommand().equals("OPEN")) {
                viewRemoteFile(false);
            } 
            else if (e.getActionCommand().equals("OPENWITH")) {
                viewRemoteFile(true);
            } 
            else if (e.getActionCommand().equals("EXPLORE")) {
                // EXPLORE goes up for the ".." entry or enters a folder without its trailing
                // separator; on a file it does nothing.
                if (filename.equals(".." + client.getRemoteSeparator())) {
                        client.goBack();
                        refreshRemoteList();
                }
                else if (filename.endsWith(client.getRemoteSeparator())) {
                    String dirName = filename.substring(0,filename.length() - 1);
                    client.changeDirectory(dirName);
                    refreshRemoteList();
                }
            } 
            else if (filename.startsWith("..")) {
                client.goBack();
                refreshRemoteList();
            } 
            else if (filename.startsWith("|")) {
                // Every "|" becomes the remote separator, so "|pub|docs" opens "/pub/docs".
                String dirName = filename.replace('|', client.getRemoteSeparator().charAt(0));
                client.changeDirectory(dirName);
                refreshRemoteList();
            } 
            else if (filename.endsWith(client.getRemoteSeparator())) {
                String dirName = filename.substring(0,filename.length() - 1);
                client.changeDirectory(dirName);
                refreshRemoteList();
            }
            else if (filename.endsWith("*")) {
                String dirName = filename.substring(0,filename.length() - 1);
                client.changeDirectory(dirName);
                refreshRemoteList();
            }
            else if (filename.endsWith(client.getRemoteSeparator() + "%")) {
                // This name is passed to changeDirectory() with its trailing "%" intact.
                client.changeDirectory(filename);
                refreshRemoteList();
            }
            else if (doubleClickTransfer) {
                // Files are downloaded on double-click only when double-click transfer and
                // downloads are both on.
                if (downloadAllowed) { 
                    downloadSelected();
                }
            }
        } 

        // PUT and PUTAS may come from the local popup or elsewhere; as with GET, the source is not
        // checked.
        if (e.getActionCommand().equals("PUT")) {
            uploadSelected();
        } 
        else if (e.getActionCommand().equals("PUTAS")) {
            uploadAs();
        } 
        else if (e.getSource() == localBrowser && !e.getActionCommand().equals("DND") && !e.getActionCommand().equals("DNDEXTERNAL") && !e.getActionCommand().startsWith("CUSTOM")) {
            // As on the remote side, the custom options were handled above.
            String filename = "";
            // Name of the entry selected in the local list; empty when nothing is selected.
            int localIndex = localBrowser.getSelectedIndex();
                if (localIndex > -1) {
                    filename = localBrowser.getEntryName(localIndex);
                }
                if (e.getActionCommand().equals("DROP")) {
                    // The upload drop mirrors the download one but needs the Put button. Dropping
                    // on a remote folder passes its entry name to setStartDir() before uploading.
                    if (dragging && canDragDrop() && showPutButton) {
                        if (dragWindow != null) {
                            dragWindow.hide();
                            dragWindow.setVisible(false);
                            dragWindow.dispose();
                            dragWindow = null;
                        }
                        Rectangle miniPanelBounds = new Rectangle(remoteListPanel.getLocationOnScreen(), new Dimension(remoteListPanel.getSize().width, remoteListPanel.getSize().height));
                        Point p = localBrowser.getDropPoint();
                        if (miniPanelBounds.contains(p)) {
                            // The remote list selects the entry under the drop point, which is
                            // then read back as the target.
                            remoteBrowser.onPoint(p);
                            int item = remoteBrowser.getSelectedIndex();
                            if (item != -1) {
                               String fileName = remoteBrowser.getEntryName(item);
                               if (fileName.endsWith(client.getRemoteSeparator())) {
                               client.setStartDir(fileName);
                               }
                            }
                            uploadSelected();
                        }
                        dragging = false;
                    }
                } 
                else if (e.getActionCommand().equals("DELETE")) {
                    deleteLocal();
                } 
                else if (e.getActionCommand().equals("RENAME")) {
                    renameLocal();
                } 
                else if (e.getActionCommand().equals("PROPERTIES")) {
                    showLocalProperties();
                } 
                else if (e.getActionCommand().equals("SELECTALL")) {
                    localBrowser.selectToEnd();
                } 
                else if (e.getActionCommand().equals("REFRESH")) {
                    refreshLocalList();
                } 
                else if (e.getActionCommand().equals("MAKEDIR")) {
                    makeLocalDir();
                } 
                else if (e.getActionCommand().equals("CHANGEDIR")) {
                    changeLocalDir();
                } 
                else if (e.getActionCommand().equals("DIRINFO")) {
                    saveLocalDirInfo();
                } 
                else if (e.getActionCommand().equals("NAME")) {
                    // Local sorting uses toggleSortOrder() with the same column codes as the
                    // remote side.
                    client.toggleSortOrder(0);
                    refreshLocalList();
                } 
                else if (e.getActionCommand().equals("DATE")) {
                    client.toggleSortOrder(2);
                    refreshLocalList();
                } 
                else if (e.getActionCommand().equals("SIZE")) {
                    client.toggleSortOrder(1);
                    refreshLocalList();
                } 
                else if (e.getActionCommand().equals("SORTEXTENSION")) {
                    client.toggleSortOrder(3);
                    refreshLocalList();
                } 
                else if (e.getActionCommand().equals("OPEN")) {
                    viewLocalFile(false);
                } 
                else if (e.getActionCommand().equals("OPENWITH")) {
                    viewLocalFile(true);
                } 
                else if (e.getActionCommand().equals("WINDOWSEXPLORE")) { 
                    // WINDOWSEXPLORE and COMMANDPROMPT come from the helpers offered where the
                    // separator is a backslash (see createBrowsers).
                    openWindowsExplorer();
                }
                else if (e.getActionCommand().equals("COMMANDPROMPT")) {
                    openCommandPrompt();

                }
                else if (e.getActionCommand().equals("EXPLORE")) {
                    // Local EXPLORE mirrors the remote one, but joins the folder name to the
                    // current path before changing into it.
                    if (filename.equals(".." + client.getPathSeparator())) {
                        client.goUpLocal();
                        refreshLocalList();
                    }
                    else if (filename.endsWith(client.getPathSeparator())) {
                        String dirName = filename.substring(0, filename.length() - 1);
                        String path = client.getCurrentAbsolutePath();
                        if (path.endsWith(client.getPathSeparator())) {
                            path = path.substring(0, path.length() -1);
                        }
                        client.changeLocalDirectory(path + client.getPathSeparator() + dirName);
                        if (client.usesBackslashPaths() || client.isMacVendorJvm()) {
                            driveChoice.select(client.getLocalDrive());
                        }
                        refreshLocalList();
                    }
                }
                else if (filename.equals("DESKTOP")) {
                    // Special local entries open start-directory codes; the drive choice is
                    // resynced after each.
                    client.changeToStartDirectory(0);
                    if (client.usesBackslashPaths() || client.isMacVendorJvm()) {
                        driveChoice.select(client.getLocalDrive());
                    }
                    refreshLocalList();
                }
                else if (filename.equals("MYDOCS")) {
                    client.changeToStartDirectory(3);
                    if (client.usesBackslashPaths() || client.isMacVendorJvm()) {
                        driveChoice.select(client.getLocalDrive());
                    }
                    refreshLocalList();
                }

                else if (filename.equals("HOME")) {
                    client.changeToStartDirectory(1);
                    if (client.usesBackslashPaths() || client.isMacVendorJvm()) {
                        driveChoice.select(client.getLocalDrive());
                    }
                    refreshLocalList();
                }
                else if (filename.equals("NETHOOD")) {
                    // NETHOOD uses code 4 and, unlike the others, leaves the drive choice as it
                    // was.
                    client.changeToStartDirectory(4);
                    refreshLocalList();
                }
                else if (filename.startsWith(client.getPathSeparator())) {
                    // An entry starting with the separator is an absolute path and is entered
                    // directly.
                    client.changeLocalDirectory(filename);
                    if (client.usesBackslashPaths() || client.isMacVendorJvm()) {
                        driveChoice.select(client.getLocalDrive());
                    }
                    refreshLocalList();
                } 
                else if (filename.endsWith(client.getPathSeparator())) {
                    // A folder name is joined to the current path without a doubled separator,
                    // e.g. "C:\" plus "docs\" gives "C:\docs".
                    String dirName = filename.substring(0, filename.length() - 1);
                    String path = client.getCurrentAbsolutePath();
                    if (path.endsWith(client.getPathSeparator())) {
                        path = path.substring(0, path.length() -1);
                    }
                    client.changeLocalDirectory(path + client.getPathSeparator() + dirName);
                    if (client.usesBackslashPaths() || client.isMacVendorJvm()) {
                        driveChoice.select(client.getLocalDrive());
                    }
                    refreshLocalList();
                }
                else if (doubleClickTransfer) {
                    // A plain double-click on a file uploads only when double-click transfer and
                    // uploads are both on.
                    if (localUploadAllowed) {
                        uploadSelected();
                    }
                }    
        }

        // CONNECT is ignored while already connected. In favoritesMode the choice and delete
        // button are enabled here and again when the connection completes in forwardUpdate().
        if (e.getActionCommand().equals("CONNECT")) {
            if (!client.connected) {
                connect();
                if (favoritesMode) {
                    favoritesChoice.setEnabled(true);
                    deleteFavoriteButton.setEnabled(true);
                    if (favoritesChoice.getItemCount() == 0) {
                        favoritesChoice.add(favoritesLabel);
                    }
                }
            }

        }

        // Disconnecting saves the favorites file, then empties and disables the choice;
        // loadFavorites() fills it again after the next connection.
        if (e.getActionCommand().equals("DISCONNECT")) {
            disconnect();
            if (favoritesMode) {
                if (favorites != null) {
                    favorites.save();
                }
                favoritesChoice.removeAll();
                favoritesChoice.setEnabled(false);
                deleteFavoriteButton.setEnabled(false);
            }
        }

        /** button actions * */
        if (e.getSource() == putButton) {
            uploadSelected();
        } 
        if (e.getSource() == getButton) {
            downloadSelected();
        } 
        // Button sources are compared by identity, so these run together with any command-based
        // handling above.
        if (e.getSource() == localDeleteButton) {
            deleteLocal();
        } 
        if (e.getSource() == localViewButton) {
            viewLocal();
        } 
        if (e.getSource() == localDirInfoButton) {
            saveLocalDirInfo();
        }  
        if (e.getSource() == localRefreshButton) {
            refreshLocalList();
        }  
        if (e.getSource() == localRenameButton) {
            renameLocal();
        } 
        if (e.getSource() == localChangeDirButton) {
            changeLocalDir();
        } 
        // Make-directory is matched by command, which also lets a custom button mapped to
        // MKDIR_LOCAL trigger it.
        if (e.getActionCommand().equals("MKDIR_LOCAL")) {
            makeLocalDir();
        } 
        if (e.getSource() == remoteDeleteButton) {
            deleteRemote();
        } 
        if (e.getSource() == remoteRefreshButton) {
            // Refresh drops the cached listing before reloading, so the server is asked again; a
            // null directory skips both steps.
            String refreshDir = client.getCurrentRemoteDir(false);
            if (refreshDir != null) {
                client.uncacheDirectory(refreshDir);
                refreshRemoteList();
            }
        }
        if (e.getSource() == remoteViewButton) {
            // View acts only on a file; a selection ending in the separator is a folder and is
            // ignored.
            Vector selected = remoteBrowser.getSelectedNames();
            if (selected.size() > 0 && !selected.elementAt(0).toString().endsWith(client.getRemoteSeparator())) {
                viewRemote();
            }
        }
        if (e.getSource() == remoteRenameButton) {
            renameRemote();
        } 
        if (e.getSource() == remoteDirInfoButton) {
            saveRemoteDirInfo();
        }  
        if (e.getSource() == remoteChangeDirButton) {
            changeRemoteDir();
        }  
        if (e.getActionCommand().equals("MKDIR_REMOTE")) {
            makeRemoteDir();
        } 
        if (e.getSource() == siteButton) {
            setSite();
        }
        if (e.getSource() == syncButton) {
            // Sync goes through applySyncPriority(), which does nothing when busy or disconnected.
            applySyncPriority();
        }
        // Subclass hook, run after all built-in handling.
        handleAction(e);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        // Any action ends a drag indicator that may still be showing.
        if (dragWindow != null) {
            dragWindow.hide();
            dragWindow.setVisible(false);
        }
        // Checked after every action. If the client holds an error, autoReconnect
        // reconnects at once; otherwise the client reconnects only if the user agrees. Either way
        // the current remote directory is kept through setInitialRemoteDir().
        if (client.hasErrors()) {
            if (autoReconnect) {
                client.setInitialRemoteDir(client.getCurrentRemoteDir(false));
                connect();
            }
            else {
                if (isConfirmed(messages.getProperty("DIALOG.RECONNECT.TITLE"),messages.getProperty("DIALOG.RECONNECT.MESSAGE"))) {
                    client.setInitialRemoteDir(client.getCurrentRemoteDir(false));
                    connect();
                }
            }
        }
        // Buttons are updated last so they reflect any connection or selection change made above.
        updateButtons();
    }

    /**
     * Builds one button per local folder option, then one per remote folder option. placement 0
     * sets a centred FlowLayout with 5-pixel gaps; any other value keeps the Panel's default
     * layout.
     */
    public Panel createCustomButtons(int placement) {
        Panel buttonPanel = new Panel();
        if (placement == 0) {
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER,5,5));
        }
        // Local directory options come first, then remote ones. Each option is "label|command...".
        // If the second field is a label registered in labelMap, the button fires that command
        // directly. Otherwise it fires "CUSTOMLD|label" or "CUSTOMRD|label", which actionPerformed
        // resolves back to the option by its label.
        for (int i = 0; i < localDirOptions.size(); i++) {
                 String customButton = (String) localDirOptions.elementAt(i);
                 // nextToken("|") switches the tokenizer's delimiter, so label and command are the
                 // first two "|" fields. An option without "|" throws NoSuchElementException on
                 // the second call.
                 StringTokenizer customTokens = new StringTokenizer(customButton);
                 String label = customTokens.nextToken("|");
                 String command = customTokens.nextToken("|");
                 Button cb = new Button(label);
                // "Mkdir|MKDIR_LOCAL" fires MKDIR_LOCAL itself; "Info|/a.jsp" fires
                // "CUSTOMLD|Info", which actionPerformed() resolves back to the option.
                if (!hasLabel(command)) {
                    cb.setActionCommand("CUSTOMLD|" + label);
                }
                 else {
                     cb.setActionCommand(command);
                 }
                 cb.addActionListener(this);
                 cb.setBackground(buttonBackground);
                 cb.setForeground(buttonText);
                 cb.addMouseListener(this);
                 cb.addMouseMotionListener(this);
                 buttonPanel.add(cb);
            }

            // Remote folder options fire "CUSTOMRD|label" unless their second field is a
            // registered command.
            for (int i = 0; i < customDirOptions.size(); i++) {
                 String customButton = (String) customDirOptions.elementAt(i);
                 StringTokenizer customTokens = new StringTokenizer(customButton);
                 String label = customTokens.nextToken("|");
                 String command = customTokens.nextToken("|");
                 Button cb = new Button(label);
                if (!hasLabel(command)) {
                    cb.setActionCommand("CUSTOMRD|" + label);
                }
                 else {
                     cb.setActionCommand(command);
                 }
                 cb.addActionListener(this);
                 cb.setBackground(buttonBackground);
                 cb.setForeground(buttonText);
                 cb.addMouseListener(this);
                 cb.addMouseMotionListener(this);
                 buttonPanel.add(cb);
            }
            return buttonPanel;
         }
   
       /**
        * Opens a command window in the first selected local folder by writing command.bat into the
        * client's temp directory and opening it with the system file handler. Failures are printed
        * and nothing else happens.
        */
       public void openCommandPrompt() {
        Vector fileItems = getSelectedLocalFiles();

        if (fileItems.size() == 0) {
            MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.SELECT"), true);
        } 
        else {
            Runtime r = null;
            if (fileItems != null) {
                if (fileItems.size() > 0) {
                    String filename = (String)fileItems.elementAt(0);
                    // With backslash paths a two-character selection is a bare drive such as "D:";
                    // the added backslash makes pushd go to that drive's root.
                    if (client.usesBackslashPaths() && filename.length() == 2) {
                        filename = filename + "\\";
                    }
                    try { 
                        String batchFile = client.getTempDir() + client.getPathSeparator() + "command.bat";
                        FileOutputStream fos = new FileOutputStream(batchFile);
             
                        // quoted so that characters such as & in the path are not run as commands
                        fos.write(new String("cmd.exe /k pushd \"" + filename + "\"").getBytes());
                        fos.close();
                        // rundll32 with url.dll,FileProtocolHandler opens the batch file as if
                        // double-clicked, which starts it.
                        Runtime.getRuntime().exec(new String[] { "rundll32.exe", "url.dll,FileProtocolHandler", batchFile });
                        
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }    
                }
            }
        }
    }    
    
    /**
     * Asks for a permission value and applies it to every selected remote entry. Nothing happens
     * when busy or disconnected, and a cancelled or empty answer changes nothing.
     */
    public void chmodSelected() {
        if (client.isDataBusy()) return;
        if (!(client.isConnected())) return;
        Vector fileSelections = getSelectedRemoteFiles();
        if (fileSelections == null)
          return;
        if (fileSelections.size() == 0) {
            MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.SELECT"),true);
        } else {
            String numbers = MessageBox.input(findFrame(), messages.getProperty("DIALOG.CHMOD.TITLE"), messages.getProperty("DIALOG.CHMOD.MESSAGE"), false, true);
            // The size check repeats the outer one; only a non-empty answer reaches
            // changePermissions().
            if (fileSelections.size() != 0 && numbers != null && !numbers.equals("")) {
                try {
                    client.changePermissions(fileSelections, numbers);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    } 
    
    /**
     * Drag and drop needs both lists shown and the enableDragDrop parameter.
     */
    public boolean canDragDrop() {
        return showLocalList && showRemoteList && enableDragDrop;
    }

    /**
     * Synchronizes with priority 0 (local) or 1 (remote) from syncpriority; does nothing when busy
     * or disconnected.
     */
    public void applySyncPriority() {
        if (client.isDataBusy()) {
            return;
        }
        if (!client.isConnected()) {
            return;
        }
        client.synchronize(syncPriority);
    }

    /**
     * Rescans the local roots and asks the user before switching to a new one.
     */
    public void enableDragDropNow() {
        refreshDrives(true);
    }

    /**
     * Compares the root count with the drive choice. More roots adds the new one, fewer rebuilds
     * the whole list, and equal counts change nothing even if a drive was swapped. Outside the
     * drive platforms it does nothing.
     */
    public void refreshDrives(boolean askUser) {
        if (client.usesBackslashPaths() || client.isMacVendorJvm()) {
            String[] newDrives = client.listRoots();
            if (newDrives.length > driveChoice.countItems()) {
                String name = "";
                Vector oldDrives = new Vector();
                for (int i = 0; i < driveChoice.countItems(); i++) {
                    oldDrives.addElement(driveChoice.getItem(i));
                }
                // If several roots are new, the last one found is added: roots C:, D:, E: against
                // a choice holding only C: adds E: alone.
                for (int i = 0; i < newDrives.length; i++) {
                    if (!oldDrives.contains(newDrives[i])) {
                        name = newDrives[i];
                    }
                }
                driveChoice.add(name);
                validate();
                // With askUser false, or when the user declines, the new drive is only listed and
                // the current one stays selected.
                if (askUser && isConfirmed(messages.getProperty("DIALOG.NEWVOLUME.TITLE"), messages.getProperty("DIALOG.NEWVOLUME.MESSAGE"))) {
                    driveChoice.select(name);
                    client.changeToVolume(name);
                    refreshLocalList();
                    return;
                }
                // The current drive is selected in upper case to match the root names.
                driveChoice.select(client.getLocalDrive().toUpperCase());
                return;
            } 
            // If roots disappeared, the list is rebuilt. Windows then opens the second root when
            // there is one; otherwise, and on other systems, the first.
            if (newDrives.length < driveChoice.countItems()) {
                driveChoice.removeAll();
                for (int i = 0; i < newDrives.length; i++) {
                    driveChoice.add(newDrives[i]);
                }
                validate();
                // Removing roots always switches drive: with backslash paths to the second root if
                // there is one, otherwise to the first.
                if (client.usesBackslashPaths() && newDrives.length > 1) {
                    driveChoice.select(newDrives[1]);
                    client.changeToVolume(newDrives[1]);
                } 
                else {
                    driveChoice.select(newDrives[0]);
                    client.changeToVolume(newDrives[0]);
                }
                refreshLocalList();
                return;
            }
        }
    }


    /**
     * Creates the two file lists, either FileListPanel inside scrolling containers or the classic
     * FileList, and wraps each in localListPanel or remoteListPanel. Both lists get this applet as
     * action, item, key and motion listener, which feeds actionPerformed(), itemStateChanged(),
     * keyPressed() and mouseDragged().
     */
    public void createBrowsers() {
        // Icons, popup menu, delete key, detail view and custom options exist only for
        // FileListPanel.
        if (!classicFileList) {
            localBrowser = new FileListPanel();
            ((FileListPanel)localBrowser).setFolderIcon(loadImage("/images/folder.gif"));
            ((FileListPanel)localBrowser).setNetworkIcon(loadImage("/images/folderopen.gif"));
            if (client.isMacVendorJvm()) {
                ((FileListPanel)localBrowser).setSpecialIcon(loadImage("/images/finder.gif"));
            }
            else {
                ((FileListPanel)localBrowser).setSpecialIcon(loadImage("/images/computer.gif"));
            }
            ((FileListPanel)localBrowser).setDriveIcon(loadImage("/images/volume.gif"));
            ((FileListPanel)localBrowser).setDefaultIcon(loadImage("/images/file.gif"));
            ((FileListPanel)localBrowser).setArchiveIcon(loadImage("/images/link.gif"));
            ((FileListPanel)localBrowser).setSelectedIcon((loadImage("/images/cdup.gif").getScaledInstance(18,15,Image.SCALE_FAST))); 
            ((FileListPanel)localBrowser).setDesktopIcon((loadImage("/images/desktop.gif")));
            ((FileListPanel)localBrowser).setMyDocsIcon((loadImage("/images/mydocs.gif")));
            ((FileListPanel)localBrowser).setFloppyIcon((loadImage("/images/floppy.gif")));
            ((FileListPanel)localBrowser).setHomeIcon((loadImage("/images/home.gif")));
            ((FileListPanel)localBrowser).setNetHoodIcon((loadImage("/images/network.gif")));
            // The scroll area is handed back to the list through setScrollArea() below.
            ScrollContainer localListArea = new ScrollContainer();
            localListArea.setBackground(Color.white);
            localListArea.addComponent((Component) localBrowser);
            localListArea.add((Component) localBrowser);
            ((FileListPanel)localBrowser).setScrollArea(localListArea);
            ((FileListPanel)localBrowser).setPopupEnabled(enableRightClick);
            ((FileListPanel)localBrowser).setDeleteKeyEnabled(enableKeyboardShortcuts);
            ((FileListPanel)localBrowser).setDetailed(false);
            ((FileListPanel)localBrowser).setLocalList(true);
            ((FileListPanel)localBrowser).setStrings(messages);
            if (client.isMacVendorJvm()) {
                localBrowser.setLabel(messages.getProperty("LABEL.FINDER"));
            }
            else {
                localBrowser.setLabel(messages.getProperty("LABEL.MYCOMPUTER"));
            }
            ((FileListPanel)localBrowser).setDetailed(showSizeAndDate);

            // Only the label, the first "|" field, reaches the list menu; actionPerformed() later
            // finds the full option again by that label.
            for (int i = 0; i < localFileOptions.size(); i++) {
                String customButton = (String) localFileOptions.elementAt(i);
                StringTokenizer customTokens = new StringTokenizer(customButton);
                ((FileListPanel)localBrowser).addCustomFileOption(customTokens.nextToken("|"));
            }

            for (int i = 0; i < localDirOptions.size(); i++) {
                 String customButton = (String) localDirOptions.elementAt(i);
                 StringTokenizer customTokens = new StringTokenizer(customButton);
                 ((FileListPanel)localBrowser).addCustomDirOption(customTokens.nextToken("|"));
            }

            // The remote list has no desktop, home, drive or network icons, but adds chmod and, in
            // favoritesMode, "add to favorites".
            remoteBrowser = new FileListPanel();
            ((FileListPanel)remoteBrowser).setFolderIcon(loadImage("/images/folder.gif"));
            ((FileListPanel)remoteBrowser).setNetworkIcon(loadImage("/images/folderopen.gif"));
           	((FileListPanel)remoteBrowser).setSpecialIcon(loadImage("/images/computer.gif"));
            ((FileListPanel)remoteBrowser).setDefaultIcon(loadImage("/images/file.gif"));
            ((FileListPanel)remoteBrowser).setArchiveIcon(loadImage("/images/link.gif"));
            ((FileListPanel)remoteBrowser).setSelectedIcon(loadImage("/images/cdup.gif").getScaledInstance(18,15,Image.SCALE_FAST));
            ((FileListPanel)remoteBrowser).setPopupEnabled(enableRightClick);
            ((FileListPanel)remoteBrowser).setChmodEnabled(true);
            ((FileListPanel)remoteBrowser).setDeleteKeyEnabled(enableKeyboardShortcuts);
            ((FileListPanel)remoteBrowser).setFavoritesAllowed(favoritesMode);
            // The remote list sits in its own white scroll area.
            ScrollContainer remoteListArea = new ScrollContainer();
            remoteListArea.setBackground(Color.white);
            remoteListArea.addComponent((Component) remoteBrowser);
            ((FileListPanel)remoteBrowser).setScrollArea(remoteListArea);
            ((FileListPanel)remoteBrowser).setDetailed(true);
            ((FileListPanel)remoteBrowser).setLocalList(false);
            ((FileListPanel)remoteBrowser).setDetailed(showSizeAndDate);
            ((FileListPanel)remoteBrowser).setStrings(messages);
            
            for (int i = 0; i < customFileOptions.size(); i++) {
                 String customButton = (String) customFileOptions.elementAt(i);
                 StringTokenizer customTokens = new StringTokenizer(customButton);
                 ((FileListPanel)remoteBrowser).addCustomFileOption(customTokens.nextToken("|"));
            }

            for (int i = 0; i < customDirOptions.size(); i++) {
                 String customButton = (String) customDirOptions.elementAt(i);
                 StringTokenizer customTokens = new StringTokenizer(customButton);
                 ((FileListPanel)remoteBrowser).addCustomDirOption(customTokens.nextToken("|"));
            }
            // Where the local separator is a backslash both lists offer the Windows helpers.
            if (client.getPathSeparator().equals("\\")) {
	            ((FileListPanel)localBrowser).setLocalAccess(true);
    	        ((FileListPanel)remoteBrowser).setLocalAccess(true);
            }

            // These wrappers are the panels buildMainPanel() places and mouseDragged() measures
            // for drop bounds.
            localListPanel = new Panel(new BorderLayout());
            localListPanel.add(localListArea);

            remoteListPanel = new Panel(new BorderLayout());
            remoteListPanel.add(remoteListArea);
        }
        else {
            // Classic lists get only a label, strings and separators; no icons, scroll area or
            // custom options.
            localBrowser = new FileList();
            remoteBrowser = new FileList();
            localListPanel = new Panel(new BorderLayout());
            localListPanel.add((Component) localBrowser);
            remoteListPanel = new Panel(new BorderLayout());
            remoteListPanel.add((Component) remoteBrowser);
            if (client.isMacVendorJvm()) {
                localBrowser.setLabel(messages.getProperty("LABEL.FINDER"));
            }
            else {
                localBrowser.setLabel(messages.getProperty("LABEL.MYCOMPUTER"));
            }            
            localBrowser.setStrings(messages);
            remoteBrowser.setStrings(messages);    
        }

        // Each list uses its own side's separator when splitting and marking folder names.
        localBrowser.setSeparator(client.getPathSeparator());
        localBrowser.addActionListener(this);
        localBrowser.addItemListener(this);
        localBrowser.addKeyListener(this);
        localBrowser.addMouseMotionListener(this);

        remoteBrowser.setSeparator(client.getRemoteSeparator());
        remoteBrowser.addActionListener(this);
        remoteBrowser.addItemListener(this);
        remoteBrowser.addKeyListener(this);
        remoteBrowser.addMouseMotionListener(this);
    }


    /**
     * Resets the connection and every remote display element to the not-connected state. Unless
     * lockInitialDir is set, the initial remote directory is cleared, so the next connect starts
     * at the server's default.
     */
    public void disconnect() {

        // Both status icons go back to their disconnected images.
        secureIcon.setImage(loadImage("/images/nonsecure.gif"));
        secureIcon.repaint();
        connectedIcon.setImage(loadImage("/images/disconnected.gif"));
        connectedIcon.repaint();
        
        remoteInfoLabel.setText("");
        statusLabel.setText(messages.getProperty("MESSAGE.DISCONNECTED"));
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        // The client connection is reset before the remote list is emptied.
        client.resetConnection();
        if (!lockInitialDir) {
        client.setInitialRemoteDir("");
        }
        remoteTitleLabel.setText(messages.getProperty("LABEL.NOHOST"));
        remotePathField.setText("");
        // An empty Vector clears the remote list.
        remoteBrowser.setEntries(new Vector());
        connected = false;
        onStatus(messages.getProperty("MESSAGE.DISCONNECTED") + "\n");
        // Ends the idle watcher loop started in forwardUpdate().
        idleWarned = false;
    }

    /**
     * Remote counterpart of uploadAs(): the first selected remote file gets the typed name, and
     * the whole selection goes to download().
     */
    public void downloadAs() {
        if (client.isDataBusy()) {
            return;
        }
        if (!(client.isConnected())) {
            MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
            return;
        } 
        Vector fileItems = getSelectedRemoteFiles();
        if (fileItems.size() == 0) {
            MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.SELECT"), true);
            return;
        }
        else {
            String path = fileItems.elementAt(0).toString();
            // The proposed name is the text after the last remote separator; "/pub/a.txt" proposes
            // "a.txt".
            String filename = path.substring(path.lastIndexOf(client.getRemoteSeparator()) + 1);
            String newFile = MessageBox.input(findFrame(), messages.getProperty("POPUP.DOWNLOADAS"), messages.getProperty("HEADER.FILENAME"), filename, false, true);
            if (newFile != null && !newFile.equals("")) {
                Hashtable renames = new Hashtable();
                renames.put(fileItems.elementAt(0),newFile);
                // This one-entry map replaces the client's rename map and stays there after the
                // download.
                client.setRenameMap(renames);
                try {
                    client.download(fileItems);
                } catch (Exception e) { 
                    e.printStackTrace();
                } 
            }
        }
    }

    /**
     * Splits six comma-separated parameters into the four option lists. Plain and REMOTE file
     * options both feed customFileOptions, and plain and REMOTE folder options both feed
     * customDirOptions. Because entries are split on commas, an option's URL cannot contain one.
     * Entries are appended, so a second call would add them again.
     */
    public void loadCustomOptions() {
        String customFileString = getParamOrDefault("CUSTOMFILEOPTIONS", "");
         StringTokenizer customTokens = new StringTokenizer(customFileString, ",");
         while (customTokens.hasMoreTokens()) {
             String customOption = (String) customTokens.nextToken();
             customFileOptions.addElement(customOption);
         }
   
         String customDirString = getParamOrDefault("CUSTOMDIROPTIONS", "");
         customTokens = new StringTokenizer(customDirString, ",");
         while (customTokens.hasMoreTokens()) {
             String customOption = (String) customTokens.nextToken();
             customDirOptions.addElement(customOption);
         }
   
         String customRemoteFileString = getParamOrDefault("CUSTOMREMOTEFILEOPTIONS", "");
         customTokens = new StringTokenizer(customRemoteFileString, ",");
         while (customTokens.hasMoreTokens()) {
             String customOption = (String) customTokens.nextToken();
             customFileOptions.addElement(customOption);
         }
   
         String customRemoteDirString = getParamOrDefault("CUSTOMREMOTEDIROPTIONS", "");
         customTokens = new StringTokenizer(customRemoteDirString, ",");
         while (customTokens.hasMoreTokens()) {
             String customOption = (String) customTokens.nextToken();
             customDirOptions.addElement(customOption);
         }
   
         String customLocalFileString = getParamOrDefault("CUSTOMLOCALFILEOPTIONS", "");
         customTokens = new StringTokenizer(customLocalFileString, ",");
         while (customTokens.hasMoreTokens()) {
             String customOption = (String) customTokens.nextToken();
             localFileOptions.addElement(customOption);
         }
   
         String customLocalDirString = getParamOrDefault("CUSTOMLOCALDIROPTIONS", "");
         customTokens = new StringTokenizer(customLocalDirString, ",");
         while (customTokens.hasMoreTokens()) {
             String customOption = (String) customTokens.nextToken();
             localDirOptions.addElement(customOption);
         }
     }
    
    /**
     * Turns a custom option's address into a URL and opens it in the given browser target. Errors
     * go to the log through onStatus() and are printed.
     */
    void openUrl(String file, String target) {
        try {
            URL url = null;
            // Addresses starting with "http", including "https", are used as given.
            if (file.startsWith("http")) {
                url = new URL(file);
            } 
            else if (file.startsWith("/")) {
                // A leading "/" resolves against the codebase host and replaces its path: with a
                // codebase ending "/app/", "/a.jsp" drops "/app".
                url = new URL(getCodeBase(), file);
            } 
            else {
                // Anything else is appended to the codebase text, so "a.jsp" keeps "/app/".
                url = new URL(getCodeBase().toString() + file);
            }
            System.out.println(url.toString());
            getAppletContext().showDocument(url, target); 
        } 
        catch (Exception ex) {
            onStatus(ex.getMessage());
            ex.printStackTrace();
        }         
    }
    
    /**
     * Shows the About dialog with an OK button that closes the dialog it sits in; the title is the
     * localized ABOUT title followed by the product name.
     */
    public void showAbout() {
        // closes the dialog it is placed in
        Button okButton = new Button(messages.getProperty("DIALOG.OK")) {
            public boolean action(Event event, Object what) {
                Container parent = getParent();
                while (parent != null && !(parent instanceof Window)) {
                    parent = parent.getParent();
                }
                if (parent != null) {
                    parent.setVisible(false);
                    ((Window) parent).dispose();
                }
                return true;
            }
        };
        String lbl = messages.getProperty("DIALOG.ABOUT.TITLE");
        lbl = lbl + " " + productName + " ";
        new AboutDialog(findFrame(), lbl, productName, appVersion, okButton, this.getAppletContext());
    }

    /**
     * While the queue runs the busy dialog stays open; the worker closes it after clearing
     * processingQueue.
     */
    public void closeBusyDialog() {
        if (!processingQueue) {
            super.closeBusyDialog();
        }
    }

    /**
     * Wraps one local name for addLocalToQueue().
     */
    protected boolean addFileToQueue(String fromPath) {
        Vector localVector = new Vector();
        localVector.addElement(fromPath);
        return addLocalToQueue(localVector);
    }

    /**
     * Turns local names into upload rows. The source is the current local directory plus the name;
     * the target is the current remote directory plus the name, with separators converted.
     * "a\b.txt" under "C:\work" with remote "/pub" gives "C:\work\a\b.txt" to "/pub/a/b.txt". Rows
     * the queue already holds are not added again.
     */
    protected boolean addLocalToQueue(Vector localVector) {
        
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        String remote = client.getCurrentRemoteDir(false);
        String remoteSep = client.getRemoteSeparator();
        String localOld = client.getCurrentAbsolutePath();
        String localSep = client.getPathSeparator();
        // The local directory gets a trailing separator, so names can be appended directly.
        if (!localOld.endsWith(localSep)) {
            localOld = localOld + localSep;
        }

        String rootPath = null;
        for (int x = 0; x < localVector.size(); x++) {
            String path = localVector.elementAt(x).toString();
            // For a name starting with "\", rootPath keeps the text after that backslash. When it
            // equals the current directory, the row stands for the directory itself: "\C:\work\"
            // under "C:\work\" targets "/pub/work", the part between its first and last backslash.
            if (path.startsWith("\\")) {
                rootPath = path.substring(path.indexOf("\\") + 1);
            }
            String fromPathDesc;
            String toPathDesc;
            if (rootPath != null && rootPath.equals(localOld)) {
                fromPathDesc = localOld;
                toPathDesc = remote + remoteSep + rootPath.substring(rootPath.indexOf("\\") + 1, rootPath.lastIndexOf("\\"));
            }
            else {
                fromPathDesc = localOld + path;
                toPathDesc = remote + remoteSep + path;
            }
            // Local separators become remote ones, so a nested Windows path turns into a "/" path.
            toPathDesc = toPathDesc.replace(localSep.charAt(0), remoteSep.charAt(0));
            // A trailing separator marks a folder and picks the folder icon for both ends of the
            // row.
            boolean isDir = path.endsWith(localSep);
            addLocalQueueButton.setTooltip("Add selected file(s) from local listing to transfer queue");
            ImageCanvas sourceIcon = new ImageCanvas(loadImage(isDir?"/images/folder.gif":"/images/file.gif"));
            ImageCanvas targetIcon = new ImageCanvas(loadImage(isDir?"/images/folder.gif":"/images/file.gif"));
            ImageCanvas transferButtonImage = null;
            if (showTransferQueueItemButton) {
                transferButtonImage = new ImageCanvas(loadImage("/images/refresh.gif"));
                transferButtonImage.setTooltip("Transfer this queue item");
            }
            ImageCanvas deleteButtonImage = null;
            if (showDeleteQueueItemButton) {
                deleteButtonImage = new ImageCanvas(loadImage("/images/delete3.gif"));
                deleteButtonImage.setTooltip("Delete this queue item");
            }

            // The trailing true marks an upload row, drawn with a right-pointing arrow from local
            // to remote.
            TransferRow queueItem = new TransferRow(sourceIcon, new Label(fromPathDesc.trim()), new ImageCanvas(loadImage("/images/arrow_right_blue.gif")), targetIcon, new Label(toPathDesc.trim()), transferButtonImage, deleteButtonImage, this, true);

            if (!transferQueue.contains(queueItem)) queueItems.addElement(queueItem);
        }
        // The panel gets the whole list again, then the scroll view is relaid out.
        transferQueue.setItems(queueItems);
        queueView.validate();
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        return true;
    }

    /**
     * Wraps one remote name for addRemoteToQueue().
     */
    protected boolean addRemoteFileToQueue(String fromPath) {
        Vector remoteVector = new Vector();
        remoteVector.addElement(fromPath);
        return addRemoteToQueue(remoteVector);
    }

    /**
     * Download counterpart of addLocalToQueue(): the local path is the first label and the
     * direction flag is false. "x/y.txt" under "/pub" with local "C:\work" gives source
     * "/pub/x/y.txt" and target "C:\work\x\y.txt".
     */
    protected boolean addRemoteToQueue(Vector remoteVector) {
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        String localOld = client.getCurrentAbsolutePath();
        String separator = client.getPathSeparator();
        String pathSep = client.getRemoteSeparator();
        String remote = client.getCurrentRemoteDir(false);
        // Both directories get a trailing separator before names are appended.
        if (!remote.endsWith(pathSep)) {
            remote = remote + pathSep;
        }
        if (!localOld.endsWith(separator)) {
            localOld = localOld + separator;
        }
        for (int x = 0; x < remoteVector.size(); x++) {
            String path = remoteVector.elementAt(x).toString();
            String fromPathDesc;
            String toPathDesc;
            fromPathDesc = remote + path;
            boolean isDir = path.endsWith(pathSep);
            toPathDesc = localOld + path;
            // Remote separators become local ones in the target path.
            toPathDesc = toPathDesc.replace(pathSep.charAt(0), separator.charAt(0));
            ImageCanvas sourceIcon = new ImageCanvas(loadImage(isDir?"/images/folder.gif":"/images/file.gif"));
            ImageCanvas targetIcon = new ImageCanvas(loadImage(isDir?"/images/folder.gif":"/images/file.gif"));
            ImageCanvas transferButtonImage = null;
            if (showTransferQueueItemButton) {
                transferButtonImage = new ImageCanvas(loadImage("/images/refresh.gif"));
                transferButtonImage.setTooltip("Transfer this queue item");
            }
            ImageCanvas deleteButtonImage = null;
            if (showDeleteQueueItemButton) {
                deleteButtonImage = new ImageCanvas(loadImage("/images/delete3.gif"));
                deleteButtonImage.setTooltip("Delete this queue item");
            }
            // The trailing false marks a download row, drawn with a left-pointing arrow.
            TransferRow queueItem = new TransferRow(sourceIcon, new Label(toPathDesc.trim()), new ImageCanvas(loadImage("/images/arrow_left_blue.gif")), targetIcon, new Label(fromPathDesc.trim()), transferButtonImage, deleteButtonImage, this, false);

            if (!transferQueue.contains(queueItem)) queueItems.addElement(queueItem);
        }
        transferQueue.setItems(queueItems);
        queueView.validate();
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        return true;
    }

	public void showCancellableBusy(OptionState monitor, String message) {
	    // Suppressed while the queue runs, as is showBusy() below.
	    if (!processingQueue) {
		super.showCancellableBusy(monitor, message);
	    }
	}

	/**
	 * Busy messages are suppressed during a queue run, just as busy dialogs are.
	 */
	public void showBusy(String message) {
	    if (!processingQueue) {
		super.showBusy(message);
	    }
	}
	
    /**
     * Runs one row on its own thread. The new worker replaces queueWorker, so stopTransfers() then
     * reaches only it. Unlike startQueueWorker(), no observer is registered, and the worker saves
     * the current directories itself.
     */
    public void runQueueItem(String fromPath, String toPath, boolean upload, Object queueItem) {
        queueWorker = new QueueWorker(this,true, fromPath,toPath,upload,queueItem);
        Thread queueItemThread = new Thread(queueWorker);
        queueItemThread.start();
    }

    /**
     * Stops the transfers before the idle watcher (UnlimitedFTP$5) disconnects: a running queue
     * ends after its current item.
     */
    void stopTransfers() {
        // With no worker started yet there is nothing to stop.
        if (queueWorker != null) {
            queueWorker.setActive(true);
        }
    }

    public void removeQueueItem(Object queueItem) {
        transferQueue.removeItem(queueItem);
    }

    /**
     * Used for the whole run, so rows cannot be added and the queue cannot be restarted or cleared
     * until the worker ends.
     */
    private void disableQueueButtons() {
        addAllLocalQueueButton.setEnabled(false);
        addAllRemoteQueueButton.setEnabled(false);
        addLocalQueueButton.setEnabled(false);
        addRemoteQueueButton.setEnabled(false);
        transferQueueButton.setEnabled(false);
        clearQueueButton.setEnabled(false);
    }

    private void enableQueueButtons() {
        addAllLocalQueueButton.setEnabled(true);
        addAllRemoteQueueButton.setEnabled(true);
        addLocalQueueButton.setEnabled(true);
        addRemoteQueueButton.setEnabled(true);
        transferQueueButton.setEnabled(true);
        clearQueueButton.setEnabled(true);
    }

    /**
     * Runs on the queue worker thread. It holds the applet's monitor only until wait(), which
     * releases it. forwardUpdate() calls notifyAll() under the same monitor once transferTask
     * reports done. Interrupts and other exceptions from wait() are swallowed, and the results are
     * read in either case.
     */
    public synchronized void uploadAndWait(String filePath) {
        // Uploads a single path and blocks this thread until the transfer task reports done.
        Vector items = new Vector();
        items.addElement(filePath);
        client.startUpload(items,false);
        try {
            // Holding the monitor from here until wait() means the notifyAll() in forwardUpdate()
            // cannot run in between.
            wait();
        } 
        catch (Exception e) {
        }
        // The finished task's file list is appended to transferredItems; QueueWorker.run() posts
        // that list to postURL at the end of the run.
        Vector resultSet = ((FtpClient.TransferTask)transferTask).getFileList();
        for (int i = 0; i < resultSet.size(); i++) {
            transferredItems.addElement(resultSet.elementAt(i));
        }
    }

    /**
     * Same wait/notify handshake as uploadAndWait(), but its results are not collected into
     * transferredItems.
     */
    public synchronized void downloadAndWait(String filePath) {
        // Downloads a single path and blocks this thread the same way as uploadAndWait().
        Vector items = new Vector();
        items.addElement(filePath);
        client.startDownload(items,false);
        try {
            wait();    
        }
        catch (Exception e) {}
    }
    
    /**
     * Reacts to the two observables the applet follows. The end of the transfer task releases a
     * waiting queue worker; the end of the connection handle, once connected, sets up favorites
     * and may start the idle watcher.
     */
    public void forwardUpdate(Observable observable, Object object) {
        // An aborted transfer also cancels the running queue worker, so isCancelled() ends the
        // queue loop after the current item.
        if (observable == transferTask) {
            if (transferTask.isAborted() && queueWorker != null) {
                queueWorker.setActive(true);
            }
            // A finished task (isCancelled) wakes a worker blocked in uploadAndWait() or
            // downloadAndWait(). notifyAll() requires this object's monitor, hence the synchronized block.
            if (transferTask.isCancelled()) {
                synchronized(this) {
                    notifyAll();
                }
            }
        }
        // A connection handle that has stopped running while the client is connected means a
        // connect has just finished.
        if (observable == connectionHandle) {
            if (!connectionHandle.isRunning()) {
                if (client.isConnected()) {
                    // In favoritesMode the controls are enabled and the host's favorites are
                    // loaded and appended to the choice.
                    if (favoritesMode) {
                        favoritesChoice.setEnabled(true);
                        deleteFavoriteButton.setEnabled(true);
                        loadFavorites();
                    }
                        if ((debugMode || appletTimeoutEnabled) && !idleWarned) {
                            // idleWarned doubles as the watcher's run flag. disconnect() sets it
                            // to false, which ends its loop within about a second.
                            idleWarned = true;
                            // warns, then disconnects once the applet has been idle for idleTimeout
                            // seconds (UnlimitedFTP$5)
                            new UnlimitedFTP$5(this).start();
                        }
                    }
            }           
        }
    }

    /**
     * Copies the selected names as strings and queues them as uploads.
     */
    public void addSelectedLocal() {
        Vector selected = localBrowser.getSelectedNames();
        Vector localVector = new Vector();
        for (int i = 0; i < selected.size(); i++) {
            localVector.addElement(selected.elementAt(i).toString());
        }
        addLocalToQueue(localVector);
    }
    
   /**
    * Queues every name of the current local directory as uploads.
    */
   public void addAllLocal() {
        addLocalToQueue(client.listLocalNames());
    }

    /**
     * Copies the selected remote names and queues them as downloads.
     */
    public void addSelectedRemote() {
        Vector selected = remoteBrowser.getSelectedNames();
        Vector remoteVector = new Vector();
        for (int i = 0; i < selected.size(); i++) {
            remoteVector.addElement(selected.elementAt(i).toString());
        }
        addRemoteToQueue(remoteVector);
    }

    public void addAllRemote() {
        Vector names = client.readDirInfo();
        // readDirInfo() may return null, and then nothing is queued.
        if (names != null) addRemoteToQueue(names);
    }

    /**
     * Adds each selected remote entry to the favorites file and, only when favorites.add() returns
     * true, to the choice. With nothing selected and an empty current remote directory, the root
     * separator is added to both.
     */
    public void addFavorite() {
        if (client.isDataBusy()) {
            return;
        }
        if (!(client.isConnected())) {
            MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
            return;
        } 
        Vector fileItems = getSelectedRemoteFiles();
        for (int i = 0; i < fileItems.size(); i++) {
            String favorite = (String) fileItems.elementAt(i);
            if (favorites.add(favorite)) {
                favoritesChoice.add(favorite);
            }
        }
        if (fileItems.size() == 0 && client.getCurrentRemoteDir(false).equals("")) {
            favorites.add(client.getRemoteSeparator());
            favoritesChoice.add(client.getRemoteSeparator());
        }
    }

    /**
     * Returns false when no idle URL is set, otherwise whatever openDocument() reports.
     */
    public boolean openIdleTimeoutUrl() {
        if (idleTimeoutUrl.equals("")) {
            return false;
        }
        else {
            return openDocument(idleTimeoutUrl, idleTimeoutUrlTarget);
            
        }
    }
    /**
     * Deletes the selected favorite after the user confirms, first from the file and then from the
     * choice only if the file removal succeeded. Nothing happens when busy or disconnected.
     */
    public void deleteFavorite() {
        if (client.isDataBusy()) {
            return;
        }
        if (!(client.isConnected())) {
            MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
            return;
        }
        String thisFav = favoritesChoice.getSelectedItem();
        // The placeholder cannot be deleted. isConfirmed() serves as the yes/no confirmation.
        if (thisFav.equalsIgnoreCase(favoritesLabel)) {
            return;
        }
        boolean confirmDelete = false;
        // The confirmation is asked only while the choice has items.
        if (favoritesChoice.getItemCount() != 0) {
            confirmDelete = isConfirmed("Warning", "Do you really want to delete this favorite?");
        }
        if (confirmDelete && favorites.remove(thisFav)) {
            favoritesChoice.remove(thisFav);
        }
    }

    /**
     * Removes the selected favorite without asking; the favorites listener calls it with false
     * when a favorite's folder can no longer be entered. With removeAll true nothing is removed.
     */
    public void removeFavorite(boolean removeAll) {
        if (client.isDataBusy()) {
            return;
        }
        if (!(client.isConnected())) {
            MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
            return;
        }
        String thisFav = favoritesChoice.getSelectedItem();
        if (!removeAll && favorites.remove(thisFav)) {
            favoritesChoice.remove(thisFav);
        }
    }    

    /**
     * Opens the favorites file for this host and user in the app data directory and appends its
     * lines to the choice.
     */
    public void loadFavorites() {
        String appDir = client.getAppDataDir();
        String sep = client.getPathSeparator();
        if (!appDir.endsWith(sep)) {
            appDir = appDir + sep;
        }
        // Host and user are joined with no separator: app dir "/data/app", host "host1" and user
        // "user1" give "/data/app/host1user1.txt".
        favorites = new PersistentStringList(appDir + serverHost + userName + ".txt");
        Vector favoritesList = favorites.getLines();
        for (int i = 0; i < favoritesList.size(); i++) {
            favoritesChoice.add((String)favoritesList.elementAt(i));
        }
    }

    /**
     * Works through the transfer queue on its own thread: either the whole visible queue, or one
     * item given at construction. Changes are reported to observers through fireChanged().
     */
    static class QueueWorker extends OptionState implements Runnable {
        /**
         * Set through setActive(true) and read by isCancelled() between items.
         */
        boolean cancelled;
        boolean running;
        /**
         * Reported by isDone() once run() has finished its work.
         */
        boolean completed;
        /**
         * Single-row mode, with the paths, direction and row object given by runQueueItem().
         */
        boolean singleItem;
        String localPath;
        String remotePath;
        boolean upload;
        Object item;
        /**
         * Every client call and UI update goes through the applet.
         */
        private final UnlimitedFTP owner;

        /**
         * Whole-queue worker with no single-row data.
         */
        public QueueWorker(UnlimitedFTP owner) {
            this.owner = owner;
            cancelled = false;
            running = false;
            completed = false;
            singleItem = false;
            localPath = null;
            remotePath = null;
            upload = false;
            item = null;
        }

        /**
         * Single-row worker; the fields end up holding the given row, paths and direction.
         */
        public QueueWorker(UnlimitedFTP owner, boolean singleItem, String local, String remote, boolean upload, Object object) {
            this.owner = owner;
            cancelled = false;
            running = false;
            completed = false;
            this.singleItem = false;
            localPath = null;
            remotePath = null;
            this.upload = false;
            item = null;
            this.singleItem = singleItem;
            localPath = local;
            remotePath = remote;
            this.upload = upload;
            item = object;
        }

        /**
         * Passing true asks the worker to stop after the current item; a whole-queue run resets it
         * to false when it ends.
         */
        public void setActive(boolean cancelled) {
            this.cancelled = cancelled;
        }

        /**
         * Stops when the owner's current task reports true from isCancelled(), when the
         * transfer task is aborted, or after setActive(true).
         */
        public boolean isCancelled() {
            if (owner.currentTask != null && owner.currentTask.isCancelled()) {
                return true;
            }
            if (owner.transferTask != null && owner.transferTask.isAborted()) {
                return true;
            }
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Never reports failure; an error in an item is only printed.
         */
        public boolean isFailed() {
            return false;
        }

        public boolean isDone() {
            return completed;
        }

        /**
         * setChanged() must come first, or Observable.notifyObservers() notifies no one.
         */
        public void fireChanged() {
            this.setChanged();
            notifyObservers();
        }

        public void run() {

            // Drops any earlier transfer task so isCancelled() does not see an old abort.
            if (owner.transferTask != null) {
                owner.transferTask = null;
            }
            // Set before any transfer starts. While processingQueue is true, this class skips
            // refreshLocalList, the listing part of refreshRemoteList, closeBusyDialog,
            // showCancellableBusy and showBusy. The directory changes made for each item
            // therefore neither repaint the lists nor reset the queue.
            owner.processingQueue = true;
            owner.transferredItems = new Vector();
            if (singleItem) {
                // The row leaves the queue before its transfer starts, so a failed transfer does
                // not put it back.
                owner.transferQueue.removeItem(item);
                owner.disableQueueButtons(); 
                // A single row saves the current directories itself, since runQueueItem() does
                // not.
                owner.savedLocalPath = owner.client.getCurrentAbsolutePath();
                owner.savedRemotePath = owner.client.getCurrentRemoteDir(false);
                processSingle();
                completed = true;
                // Both sides go back to where the user was before the row ran.
                owner.client.changeLocalDirectory(owner.savedLocalPath);
                owner.client.changeDirectory(owner.savedRemotePath);
                // processingQueue must be cleared before closeBusyDialog() and the two refreshes.
                // While it is still true those overrides skip their work, and the lists would keep
                // showing the directories the worker visited.
                owner.processingQueue = false;
                owner.closeBusyDialog();
                owner.refreshLocalList();
                owner.refreshRemoteList();
                owner.queueView.validate();
                owner.enableQueueButtons();
                owner.transferTask = null;
                owner.currentTask = null;
            }
            else {
                owner.disableQueueButtons();
                // Stops when the list is empty or when isCancelled() reports a cancel or abort. The
                // check only runs between items, so the item in progress is always finished first.
                while (owner.transferQueue.getItemCount() != 0 && !isCancelled()) {
                    try {
                        // Each row is read from the front as text with both paths around an arrow,
                        // "-->" for uploads and "<--" for downloads. "C:\w\a.txt --> /pub/a.txt"
                        // splits into local "C:\w\a.txt" and remote "/pub/a.txt".
                        String queueItem = owner.transferQueue.getItemName(0);
                        owner.transferQueue.remove(0);
                        boolean isUpload = queueItem.indexOf("-->") != -1;

                        String arrow = isUpload ? "-->" : "<--";
                        String localQueuePath = queueItem.substring(0,queueItem.indexOf(arrow)).trim();
                        String remoteQueuePath = queueItem.substring(queueItem.indexOf(arrow) + 3,queueItem.length()).trim();

                        if (isUpload) {
                            // Upload: the remote parent folders are created first, then both sides
                            // change into the item's folders and the file is uploaded from there.
                            // For the example above that means remote "/pub" and local "C:\w".
                            String localQueueDir = localQueuePath.substring(0,localQueuePath.lastIndexOf(owner.client.getPathSeparator()));
                            String remoteQueueDir = remoteQueuePath.substring(0,remoteQueuePath.lastIndexOf(owner.client.getRemoteSeparator()));
                            owner.client.makeRemoteDirs(remoteQueueDir);
                            owner.client.changeLocalDirectory(localQueueDir);
                            owner.client.changeDirectory(remoteQueueDir);
                            owner.uploadAndWait(localQueuePath); 
                        }
                        else {
                            // Download: both sides change directory first, the local folders are
                            // then made, and the remote file is fetched.
                            String localQueueDir = localQueuePath.substring(0,localQueuePath.lastIndexOf(owner.client.getPathSeparator()));
                            String remoteQueueDir = remoteQueuePath.substring(0,remoteQueuePath.lastIndexOf(owner.client.getRemoteSeparator()));
                            owner.client.changeLocalDirectory(localQueueDir);
                            owner.client.changeDirectory(remoteQueueDir);
                            owner.client.makeDirs(localQueueDir);
                            owner.downloadAndWait(remoteQueuePath);
                        }
                        fireChanged();
                    } 
                    catch (Exception localException) {
                        // A failing row is printed and skipped, and the loop goes on with the next
                        // one. A path without a separator is one such case: lastIndexOf() gives -1
                        // and substring() throws.
                        localException.printStackTrace();
                    }
                }
                // Prints whether the loop ended through a cancel.
                System.out.println("******** " + isCancelled());
                completed = true;
                // Cleared so the finished worker no longer reports a stop request of its own.
                cancelled = false;
                // Both sides return to the directories saved before the run.
                owner.client.changeLocalDirectory(owner.savedLocalPath);
                owner.client.changeDirectory(owner.savedRemotePath);
                // As in the single-item branch, the flag is cleared first so that the
                // closeBusyDialog() and list refreshes below actually run.
                owner.processingQueue = false;  
                owner.closeBusyDialog();
                owner.refreshLocalList();
                owner.refreshRemoteList();   
                owner.queueView.validate();
                owner.enableQueueButtons();
                // Dropping both tasks keeps an old abort or cancel from stopping the next run
                // through isCancelled().
                owner.transferTask = null;
                owner.currentTask = null;      
                
                // Results go out only when postURL is set.
                String resultsUrl = owner.getParamOrDefault("postURL", "");
                if (!resultsUrl.equals("")) {
                    // Results are sent as one form field: "f=" followed by each transferred item
                    // and a "|". Two items "a.txt" and "b.txt" give "f=a.txt|b.txt|". Only items
                    // collected by uploadAndWait() appear here.
                    String results = "f=";
                    for (int i = 0; i < owner.transferredItems.size(); i++) {
                        results = results + owner.transferredItems.elementAt(i).toString() + "|";
                    }
                    if (!resultsUrl.startsWith("http://") && !resultsUrl.startsWith("https://") && !resultsUrl.startsWith("file://")) {
                        resultsUrl = owner.getCodeBase().toString() + resultsUrl;
                    }
                    owner.httpPost(resultsUrl, results);
                }
                // Last step of a whole-queue run: the callURLAfterQueueProcess page is opened
                // through openInSelf().
                owner.openInSelf(owner.getParamOrDefault("callURLAfterQueueProcess", ""));
            }
        }

        /**
         * Performs the same steps as one iteration of the whole-queue loop, using the paths and
         * direction given at construction.
         */
        public void processSingle() {
            if (upload) {
                String localQueueDir = localPath.substring(0,localPath.lastIndexOf(owner.client.getPathSeparator()));
                String remoteQueueDir = remotePath.substring(0,remotePath.lastIndexOf(owner.client.getRemoteSeparator()));
                owner.client.makeRemoteDirs(remoteQueueDir);
                owner.client.changeLocalDirectory(localQueueDir);
                owner.client.changeDirectory(remoteQueueDir);
                owner.uploadAndWait(localPath); 
            }
            else {
                String localQueueDir = localPath.substring(0,localPath.lastIndexOf(owner.client.getPathSeparator()));
                String remoteQueueDir = remotePath.substring(0,remotePath.lastIndexOf(owner.client.getRemoteSeparator()));
                owner.client.changeLocalDirectory(localQueueDir);
                owner.client.changeDirectory(remoteQueueDir);
                owner.client.makeDirs(localQueueDir);
                owner.downloadAndWait(remotePath);
            }
        }       
    } 
}
