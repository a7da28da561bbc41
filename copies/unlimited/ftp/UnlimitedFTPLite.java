/*
 * Builds a two-pane FTP client applet: a local file tree and a remote file tree, with button
 * columns, a transfer-mode choice, a log area and a connect/disconnect bar. The steps must run in
 * order. init creates the FtpClient, sets its platform type, loads the language and license, and
 * checks privileges. configure then reads the applet parameters and credentials into the client,
 * and layoutUI builds the components. start fills the local listing and may connect.
 * actionPerformed routes button, tree and path-field actions to the upload, download, rename,
 * delete, directory and listing methods, each of which delegates to ftpClient and then refreshes a
 * tree. update listens to the connection task and the current transfer item to switch status
 * icons, start queued transfers and close busy or progress dialogs.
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
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;

import unlimited.codec.CredentialCodec;
import unlimited.codec.LicenseKeyDecoder;
import unlimited.transfer.task.BusyTask;
import unlimited.transfer.task.TransferItem;
import unlimited.dialog.AboutDialog;
import unlimited.dialog.BannerPanel;
import unlimited.dialog.BusyDialog;
import unlimited.dialog.CancelableTransferDialog;
import unlimited.dialog.DialogHelper;
import unlimited.dialog.FileTreeBase;
import unlimited.dialog.FileTreePane;
import unlimited.dialog.FileTreeView;
import unlimited.dialog.ImageButton;
import unlimited.dialog.LoginDialog;
import unlimited.dialog.PaddedFlowLayout;
import unlimited.dialog.PathField;
import unlimited.dialog.TransferDialog;

//-------------------------------
// This is the main class of the applet.
//-------------------------------

public class UnlimitedFTPLite extends FtpAppletBase implements ActionListener, ItemListener {

    /**
     * Shown in the log and the about dialog; configure joins it with version and buildStamp into
     * fullVersion.
     */
    String productName  = "UnlimitedFTP Lite";
    String version      = "v2.8.5 ";
    /**
     * configure leaves this out of fullVersion whenever it starts with '#', which the default
     * value does.
     */
    String buildStamp   = "#datetimestamp#";
    String fullVersion  = "";
    /**
     * Set in init from verifyLicense. When false, init loads ads, a banner is added to the header,
     * the log says the copy is non-commercial, the about button cannot be hidden, and queued
     * transfers never start on connect.
     */
    boolean licensed    = false;
    /**
     * Cleared with initialized when checkPrivileges fails in init; start then opens rejectUrl or
     * shows a rejection message instead of starting the client.
     */
    boolean signedAccepted = true;
    String  rejectUrl = "";

    /**
     * Values of asciiBinMode and the result of getStatus; they are also matched against the ASCBIN
     * parameter words asc, bin and auto.
     */
    public static final int MODE_ASCII = 0;
    public static final int MODE_BINARY = 1;
    public static final int MODE_AUTO = 2;

    public static final int SIDE_LOCAL = 0;
    public static final int SIDE_REMOTE = 1;
    public int pendingState = SIDE_LOCAL;

    BusyDialog busyDialog = null;

    //---------------------------------------
    // Interface variables
    //---------------------------------------

    public String showBanner        = "true";
    public String showToolbar       = "true";
    public boolean compactLayout    = true;
    public String defaultBackground = "255,255,255";
    public String defaultText       = "0,0,0";
    public String defaultButton     = "200,200,200";
    public String defaultButtonHover = "125,125,125";

    /**
     * Read after an action when the client reports a pending refresh: when true the applet
     * reconnects without asking, otherwise it first asks the user. update also needs it, with
     * autoConnect, to retry a failed connection.
     */
    public boolean reconnectPending = false;
    /**
     * Set from the AUTOCONNECT parameter. When true, cookies are neither read nor written for the
     * user, server and port, the button bar has no connect/disconnect buttons, start connects at
     * once, and connect prompts only for a missing password.
     */
    public boolean autoConnect      = false;

    /**
     * Only the exact text "true" puts the log text area into the bottom panel; any other value
     * leaves just the button bar.
     */
    public String logAreaSetting    = "true";

    /**
     * Chosen from ASCBIN in loadParameters; buildPanel turns it into the checkbox states, and
     * getStatus returns MODE_AUTO from it directly.
     */
    public int asciiBinMode = MODE_ASCII;
    boolean showAsciiBin = true;

    /**
     * Kept as "r,g,b" text rather than a Color because it is parsed again each time it is used:
     * for the outer panel, and for button backgrounds on Mac OS X.
     */
    public String background;

    public boolean forceLocal = false;
    public boolean enableCookies    = true;
    /**
     * When true, loadCredentials passes the USER and PASS parameters through CredentialCodec and
     * then the scrambler before use.
     */
    public boolean encryptParameters= false;

    public String  helpUrl = "";
    public boolean connected = false;

    public Color buttonBackground;
    public Color buttonHoverBackground;
    public Color buttonHoverText;
    public Color buttonText;
    public Color headerText;
    public Color headerBackground;
    public Color drivesForeground;
    public Color drivesBackground;
    public Color asciiBinText;

    public boolean showCurrentDir   = true;

    public boolean allowRename      = true;
    public boolean showPathField    = true;
    public boolean showHelpButton   = true;
    public boolean showRemoteButtons= true;
    public boolean showLocalButtons = true;
    public boolean showAboutButton  = true;
    public boolean showLocalLabel   = true;
    public boolean showRemoteLabel  = true;
    public boolean localLabelEnabled   = true;
    public boolean remoteLabelEnabled  = true;

    public boolean showStatusRow = false;
    public boolean showStatusBar = true;

    public boolean pendingDisconnect = false;
    public boolean pendingConnect    = false;
    public boolean pendingReload     = false;

    /**
     * showConfirmResume answers from these two flags before any dialog: skip wins over rename when
     * both are set.
     */
    boolean autoSkipResume    = false;
    boolean autoRenameResume  = false;

    boolean localEnabled      = true;
    int     retryCounter      = 0;

    ImageButton  disconnectedImage = null;
    Label       headerLabel;
    Label       localLabel;
    Label       remoteLabel;
    Label       localStatus;
    Label       remoteStatus;

    /**
     * When not empty, replaces serverName as the remote header title and as the host part of the
     * upload confirmation text.
     */
    String hostOverride = "";
    String pathOverride = "";

    TextField   remotePathField;

    PathField   localPathBox;
    TextField   localPathField;

    PathField   remotePathBox;
    ImageButton securityImageHolder = null;
    ImageButton lockImage     = null;
    /**
     * Created here, before buildPanel runs, because the connected/disconnected text is changed
     * later from update and createDisconnectedPanel.
     */
    Label       statusLabel       = new Label("Disconnected.");
    Choice      driveChoice;
    boolean     driveListReady = false;
    boolean quietMode = false;

    FileTreeBase   localTree;
    Panel localTreePanel = null;

    FileTreeBase   remoteTree;
    Panel remoteTreePanel = null;

    /**
     * buildPanel passes these to the trees: 3, 4, 5 and 6 set remote date, time, size and
     * permissions; 10 sets remote icons; 9, 11, 12 and 13 set local icons, date, time and size.
     */
    boolean     treeOption1  = true;
    boolean     treeOption2  = true;
    boolean     treeOption3  = true;
    boolean     treeOption4  = true;
    boolean     treeOption5  = true;
    boolean     treeOption6  = true;
    boolean     treeOption7  = true;
    boolean     treeOption8  = true;
    boolean     treeOption9  = true;
    boolean     treeOption10 = true;
    boolean     treeOption11 = true;
    boolean     treeOption12 = true;
    boolean     treeOption13 = true;
    boolean     treeOption14 = true;
    boolean     treeOption15 = true;
    boolean     treeOption16 = false;

    Button      putButton;
    Button      syncButton;
    Button      getButton;
    Button      connectButton;
    Button      disconnectButton;
    Button      deleteButton;
    Button      localViewButton;
    Button      dirInfoButton;
    Button      refreshButton;
    Button      renameButton;
    Button      changeDirButton;
    Button      makeDirButton;
    Button      spareButton;
    Button      remoteDeleteButton;
    Button      remoteViewButton;
    Button      remoteDirInfoButton;
    Button      remoteRefreshButton;
    Button      remoteRenameButton;
    Button      remoteChangeDirButton;
    Button      remoteMakeDirButton;
    Button      siteButton;
    Button      aboutButton;
    Button      helpButton;

    TextArea     logArea;
    CheckboxGroup checkboxGroup;
    Checkbox     asciiCheckbox;
    Checkbox     binaryCheckbox;
    Checkbox     modeCheckbox;
    TransferDialog transferDialog;

    /**
     * Holds every button made in createButtons so buildPanel can colour them and register
     * listeners in one loop, and so actionPerformed can recognise a button source to reset its
     * colours.
     */
    Vector      buttons;

    Panel       bottomPanel;
    Vector      recentFiles = new Vector();
    Vector      pendingFiles = new Vector();

    boolean     reconnectAfterLogin     = false;
    boolean     expandOnConnect         = false;

    String      initialRemotePath       = "";

    boolean     queueUploadOnConnect    = false;
    boolean     queueDownloadOnConnect  = false;
    boolean     confirmRetry             = false;
    boolean     confirmTransfers         = false;

    String      pendingFile             = "";

    //=====================================================================
    // FTP client -- created once in init.
    //=====================================================================

    FtpClient  ftpClient;

    // Connection task handle.

    FtpClientBase.FtpConnection connectionTask  = null;
    /**
     * The item shown by showProgress; update compares each notifying Observable with it to detect
     * transfer completion or cancellation.
     */
    TransferItem   transferTask    = null;

    /**
     * Second decoding stage for encrypted USER and PASS parameters, applied after CredentialCodec.
     */
    LicenseKeyDecoder   scrambler         = new LicenseKeyDecoder();
    /**
     * Cleared when the privilege check fails; start and stop skip all client work while it is
     * false.
     */
    boolean    initialized        = true;
    /**
     * connect decodes serverName, userName and serverLabel with credentialKey only while
     * encryptedCredentials is true and credentialsDecrypted is still false, then sets
     * credentialsDecrypted so a reconnect never decodes the already decoded values a second time.
     */
    boolean    encryptedCredentials = false;
    boolean    credentialsDecrypted = false;
    String     credentialKey      = "";
    boolean    clearOnExit        = true;
    boolean    inStartup          = false;
    Point      lastPoint          = new Point();
    Window     ownerWindow        = null;
    boolean    running            = false;
    boolean    allowRedirect      = true;

    Window parentWindow     = null;
    boolean     remoteLoaded = false;

    Vector sessionList = new Vector();
    Vector pendingDirs = new Vector();
    Vector cachedLists = new Vector();
    Vector historyItems = new Vector();

    Hashtable cookieCache = new Hashtable();
    ImageButton securityImage = null;
    /**
     * Reused across transfers by showProgress and discarded by hideProgress, so a null value means
     * the next transfer builds a new dialog.
     */
    CancelableTransferDialog progressDialog = null;
    boolean confirmOnCancel = true;
    /**
     * Picks the dated listing calls, rather than the plain ones, when a directory-info file is
     * written.
     */
    boolean listRecursive = false;
    
    void createClient()
    {
    	// Must run before any other use of ftpClient, since init reads the platform type from the
    	// new client right after.
    	ftpClient = new FtpClient ();
    }
    
    boolean isLiteEdition()
    {
        // Result is stored in licensed by init and used from then on.
        return verifyLicense("FTPLITE");
    }

    /**
     * The early return on failed privileges leaves initialized and signedAccepted false, so start
     * only shows the rejection and no UI is built. configure must run before layoutUI, because the
     * layout reads colours, flags and language strings set there.
     */
    public void init() {

    	createClient ();

        // Determine the client type: 2 modern JVM, 3 Apple JVM,
        // 1 Microsoft JVM, 0 Netscape JVM.

        if (isModernJvm()) {
            // The four JVM checks are tried in order and the first match wins; when none matches,
            // the client keeps whatever platform type it started with.
            ftpClient.setPlatformType( 2 );
        }
        else if (isAppleJvm()) {
            ftpClient.setPlatformType( 3 );
        }
        else if (isMicrosoftJvm()) {
            ftpClient.setPlatformType( 1 );
        }
        else if (isNetscapeJvm()) {
            ftpClient.setPlatformType( 0 );
        }

        //-----------------------------------
        // Initialize language defaults
        //-----------------------------------

        loadLanguage();

        // Checked before the privilege request so ads are loaded even when the user later refuses
        // privileges.
        licensed = isLiteEdition();
        if (!licensed) {
            loadAds();
        }

        //----------------------------------------------------
        // Request Netscape privileges except on the modern
        // and Apple JVMs
        //----------------------------------------------------

        if (ftpClient.getPlatformType() != 2 &&
            ftpClient.getPlatformType() != 3) {
            // The same five privileges are requested again at the top of many methods on types
            // other than 2 and 3, because the privilege manager grants them to the calling frame
            // rather than once for the applet.
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }

        // On refusal the reject URL is read here, because configure, which normally reads
        // parameters, will not run.
        if (!checkPrivileges()) {
            rejectUrl = getParamOrDefault("rejectPermissionURL","");
            signedAccepted = false;
            initialized    = false;
            return;
        } 

        //--------------------------------------------
        // Microsoft JVM needs its own permissions
        //--------------------------------------------

        if (ftpClient.getPlatformType() == 1) {
            // Runs after the shared privilege check and only for platform type 1.
            assertMicrosoftPermissions();
        }

        configure();

        //---------------------------------------------
        // Build UI
        //---------------------------------------------

        layoutUI();
    }

    //-------------------------------------
    // Load up login credentials
    //-------------------------------------

    public void loadCredentials() {

        // Tracks whether the user name came from the cookie, which skips decoding, instead of from
        // the parameter, which may be encoded.
        boolean userFromCookie = false;
        userName = getParamOrDefault("USER","");
        // The cookie is the fallback only when USER is empty, cookies are enabled and the applet
        // is not auto-connecting. With USER empty and both conditions met, the name last saved by
        // connect is restored.
        if (userName.compareTo("") == 0 && enableCookies && !autoConnect) {
            userName = getCookie("UFTP.user");
            userFromCookie = true;
        }

        // This runs after the cookie fallback. A user name taken from the UFTP.user cookie is
        // stored plain, so it skips both decoders.
        if (encryptParameters && !userFromCookie) {
            userName = CredentialCodec.decode(userName);
            userName = scrambler.decode(userName);
        }

        // The password always comes from the PASS parameter and is never read from a cookie, so it
        // is decoded whenever encryptParameters is set, even when empty.
        serverLabel = getParamOrDefault("PASS","");
        if (encryptParameters) {
            serverLabel = CredentialCodec.decode(serverLabel);
            serverLabel = scrambler.decode(serverLabel);
        }

    }

    //------------------------------------------------
    // parse parameters and take action as appropriate
    //------------------------------------------------

    public void loadParameters() {

        //--------------------------------------
        // load up user parameters
        //--------------------------------------

        if (getParamOrDefault("ENCRYPTPARAMETERS","false").equals("true")) {
            encryptParameters = true;
        } else {
            encryptParameters = false;
        }

        if (getParamOrDefault("AUTOCONNECT","false").equals("true")) {
            autoConnect = true;
        } else {
            autoConnect = false;
        }

        if (getParamOrDefault("enableCookies","true").equals("true")) {
            enableCookies = true;
        } else {
            enableCookies = false;
        }

        // The about button is hidden only when the parameter is not "true" and the copy is
        // licensed; unlicensed copies always show it.
        if (!getParamOrDefault("showAboutButton","true").equalsIgnoreCase("true") && licensed) {
            showAboutButton = false;
        } else {
            showAboutButton = true;
        }

        //--------------------------------------
        // get server name
        //--------------------------------------

        serverName = getParamOrDefault("SERVER","");
        // Same fallback rule as the user name: the UFTP.server cookie is used only when SERVER is
        // empty, cookies are enabled and auto-connect is off.
        if (serverName.compareTo("") == 0 && enableCookies && !autoConnect) {
            serverName = getCookie("UFTP.server");
        }

        //------------------------------------------------------
        // "mirrorHost" corresponds technically to the remote dir
        //------------------------------------------------------

        mirrorHost = getParamOrDefault("REMOTEDIR","");
        fallbackUrl = getParamOrDefault("LOCALDIR","");

        //--------------------------------------------------------
        // Try to get the port number -- default to port 21 if not
        //--------------------------------------------------------

        try {
            // adCount is the port later given to the login dialog and to ftpClient.setPort.
            // Example: PORT "2121" gives 2121, while PORT "abc" throws and falls through to the
            // cookie.
            adCount = Integer.parseInt(getParamOrDefault("PORT","21"));
        } catch (Exception nepe) {
            try {

                //-----------------------------------------------------------
                // Fall back to the port saved in a cookie.
                //-----------------------------------------------------------

                if (enableCookies) {
                    // A missing or non-numeric UFTP.port cookie throws again and the inner catch
                    // sets 21; cookies disabled also gives 21.
                    adCount = Integer.parseInt(getCookie("UFTP.port"));
                } else {
                    adCount = 21;
                }

            } catch (Exception nfdg) {
                adCount = 21;
            }
        }

        //--------------------------------------------------------
        // FTP passive mode -- on by default.
        //--------------------------------------------------------

        if (getParamOrDefault("PASSIVE","true").equals("true")) {
            // keepAlive set from PASSIVE is later shown in the login dialog and passed to
            // ftpClient.setResume on connect.
            keepAlive = true;
        } else {
            keepAlive = false;
        }

        // Each colour parameter is an "r,g,b" string handed to parseColor; the header background
        // defaults to the BACKGROUND value, so one parameter colours both.
        background = getParamOrDefault("BACKGROUND","255,255,255");
        buttonBackground        = parseColor(getParamOrDefault("BUTTONBACKGROUND","220,220,220"));
        buttonHoverBackground   = parseColor(getParamOrDefault("buttonColorOnMouseOver","200,200,200"));
        buttonText              = parseColor(getParamOrDefault("buttonTextColor","0,0,0"));
        buttonHoverText         = parseColor(getParamOrDefault("buttonTextColorOnMouseOver","0,0,0"));
        headerText              = parseColor(getParamOrDefault("headerTextColor","0,0,255"));
        headerBackground        = parseColor(getParamOrDefault("headerBackgroundColor",background));
        drivesForeground        = parseColor(getParamOrDefault("drivesForegroundColor","0,0,0"));
        drivesBackground        = parseColor(getParamOrDefault("drivesBackgroundColor","255,255,255"));
        asciiBinText            = parseColor(getParamOrDefault("ascBinTextColor","0,0,0"));

        // Unknown words fall back to binary, as does the default "bin". Example: ASCBIN "auto"
        // gives MODE_AUTO, while "Auto" gives MODE_BINARY because the match is case-sensitive.
        String modeText = getParamOrDefault("ASCBIN","bin");

        if (modeText.equals("asc")) {
            asciiBinMode = MODE_ASCII;
        } else {
            if (modeText.equals("bin")) {
                asciiBinMode = MODE_BINARY;
            } else {
                if (modeText.equals("auto")) {
                    asciiBinMode = MODE_AUTO;
                } else {
                    asciiBinMode = MODE_BINARY;
                }
            }
        }

        if (getParamOrDefault("showascbin","true").equals("true")) {
            showAsciiBin = true;
        } else {
            showAsciiBin = false;
        }

        helpUrl = getParamOrDefault("helpLocation","");

    }

    //----------------------------------------------------------------------
    // Configure the client from system properties and applet parameters
    //----------------------------------------------------------------------

    public void configure() {

        if (ftpClient.getPlatformType() != 2 &&
            ftpClient.getPlatformType() != 3) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }

        // With buildStamp "#datetimestamp#", fullVersion is just product name and version; any
        // stamp not starting with '#' is appended after them.
        if (!buildStamp.startsWith("#")) {
            fullVersion = productName + " " + version + " " + buildStamp;
        } else {
            fullVersion = productName + " " + version;
        }

        // Hands the user's home and file separator to the client, and packs the OS name, version
        // and architecture into the value start later prints as the running platform.
        ftpClient.setHomeDirectory(System.getProperty("user.home"));
        ftpClient.setPathSuffix(System.getProperty("file.separator"));
        ftpClient.setCurrentDirectory(
        System.getProperty("os.name") + " " +
        System.getProperty("os.version") + " " +
        System.getProperty("os.arch")
        );

        // Registers the applet as the client's listener, which the confirm, message, busy and
        // progress callbacks rely on.
        ftpClient.setListener(this);

        // Put and get buffer sizes come from bufsizeput (default 512) and bufsizeget (default
        // 256). A non-numeric value throws a NumberFormatException out of configure, since these
        // calls sit outside any try block.
        ftpClient.setBufferSize2(new Integer(getParamOrDefault("bufsizeput","512")));
        ftpClient.setDownloadBufferSize(new Integer(getParamOrDefault("bufsizeget","256")).intValue());

        // Now get the parameters, including UFTP settings (optional)

        loadParameters();
        loadCredentials();

        loadDefaultLanguage();
        // Retry settings and the debug flag are read from fields that loadDefaultLanguage and the
        // base class supply, so they are applied only after that call.
        ftpClient.setRetryLimit(maxRetries);
        ftpClient.setRetryDelay(waitRetryMillis);
        ftpClient.setDebug(debug);

        ftpClient.initRootFiles();
        ftpClient.initTempFiles();

        // A missing or non-numeric solinger value gives -1 for the write timeout; sotimeout sets
        // the read timeout the same way.
        try {
            ftpClient.setWriteTimeout(Integer.parseInt(getParamOrDefault("solinger","-1")));
        } catch (Exception ex) {
            ftpClient.setWriteTimeout(-1);
        }

        try {
            ftpClient.setReadTimeout(Integer.parseInt(getParamOrDefault("sotimeout","-1")));
        } catch (Exception ex) {
            ftpClient.setReadTimeout(-1);
        }

        // Connect timeout defaults to 20 seconds.

        try {
            // The connect timeout is in milliseconds (default 20000). A bad value leaves the
            // client's own timeout unchanged, because this catch sets nothing.
            ftpClient.setConnectTimeout(Integer.parseInt(getParamOrDefault("connecttimeout","20000")));
        } catch (Exception ex) {
        }

        initProxy();

    }

    //-------------------------------
    // Set up window components.
    //-------------------------------

    public void layoutUI() {

        if (ftpClient.getPlatformType() != 2 &&
            ftpClient.getPlatformType() != 3) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }
        // Added to the applet's Center; buildPanel itself resets the applet to a BorderLayout
        // before returning, so this add lands in the new layout.
        add(buildPanel(),"Center");

    }

    //--------------------------------------------------------------
    // create and initialize all of the standard applet components
    //--------------------------------------------------------------

    public Panel buildPanel() {

        if (ftpClient.getPlatformType() != 2 &&
            ftpClient.getPlatformType() != 3) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }

        // The security icon starts as the nonsecure image; update swaps it for the secure image
        // after an encrypted or HTTPS-proxy connection.
        securityImage = new ImageButton(loadImage("/images/nonsecure.gif"));
        // Must be created before createButtons, which appends each button to it.
        buttons = new Vector();

        localPathField = new TextField(12);
        localPathField.setBackground(Color.white);
        localPathField.addActionListener(this);

        logArea = new TextArea("",4,95,TextArea.SCROLLBARS_VERTICAL_ONLY);
        logArea.setEditable(false);
        logArea.setBackground(Color.white);

        // A fixed-width font keeps server replies in the log aligned.
        logArea.setFont(new Font("Courier",Font.PLAIN,11));

        localStatus = new Label("",Label.CENTER);
        remoteStatus = new Label("",Label.CENTER);

        // Language keys are looked up here, so langProperties must already be loaded by configure;
        // a missing key gives a label with null text.
        localLabel = new Label(langProperties.getProperty("LABEL.LOCALFILESYSTEM"),Label.CENTER);
        remoteLabel = new Label(langProperties.getProperty("LABEL.NOHOST"),Label.CENTER);

        localLabel.setForeground(headerText);
        remoteLabel.setForeground(headerText);
        localLabel.setBackground(headerBackground);
        remoteLabel.setBackground(headerBackground);

        localLabel.setFont(new Font("helvetica",Font.BOLD,12));
        remoteLabel.setFont(new Font("helvetica",Font.BOLD,12));

        remotePathField = new TextField(12);
        remotePathField.setBackground(Color.white);
        remotePathField.addActionListener(this);

        // Trees and buttons are created before any panel is assembled, because the panel code adds
        // them by field.
        createTrees();
        createButtons();

        //-------------------------------------
        // Create all containers and panels
        //-------------------------------------

        Panel outerPanel = new Panel(new BorderLayout(5,5));
        Container headerPanel = new Panel(new BorderLayout());

        Container centerPanel = new Panel(new GridLayout(1,2,5,5));
        Container grow1      = new Panel(new GridLayout(1,2,5,5));
        Container leftPanel  = new Panel(new BorderLayout(5,5));

        Container leftButtons;

        // In the compact layout the local column is a 7-row grid matching its seven buttons, and
        // the remote column is an 8-row grid for its eight buttons; otherwise both use
        // PaddedFlowLayout.
        if (compactLayout) {
            leftButtons = new Panel(new GridLayout(7,1,5,5));
        } else {
            leftButtons = new Panel(new PaddedFlowLayout(5));
        }

        Container rightPanel = new Panel(new BorderLayout(5,5));
        Container rightButtons;

        if (compactLayout) {
            rightButtons = new Panel(new GridLayout(8,1,5,5));
        } else {
            rightButtons = new Panel(new PaddedFlowLayout(5));
        }

        Container grow3      = new Panel(new BorderLayout(2,2));
        Container grow4      = new Panel(new BorderLayout(2,2));

        // Shared constraints that stretch each path field across the width of its GridBagLayout
        // row.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;

        //------------------------------------------------------------
        // Add the path fields and box containers around each panel
        //------------------------------------------------------------

        Panel grow1a = new Panel(new GridBagLayout());

        grow1a.add(localPathField,c);
        grow3.add(grow1a,BorderLayout.CENTER);

        Panel grow2a = new Panel(new GridBagLayout());

        grow2a.add(remotePathField,c);
        grow4.add(remotePathField,BorderLayout.CENTER);

        //------------------------------------------
        // Set up colours from parameter settings
        //------------------------------------------

        for (int i = 0; i < buttons.size(); i++) {

            Button baseButton = (Button) buttons.elementAt(i);

            if (ftpClient.isMacOsX()) {
                baseButton.setBackground(parseColor(background));
            } else {
                baseButton.setBackground(buttonBackground);
            }

            baseButton.setForeground(buttonText);
            // The applet is the action listener for every button, so actionPerformed sees each
            // click.
            baseButton.addActionListener(this);
        }

        //----------------------------------
        // Header labels
        //----------------------------------

        Container headerFooter = new Panel(new GridLayout(1,2,5,5));
        Container r1 = new Panel(new BorderLayout());

        r1.add(remoteLabel, "Center");

        // Each header cell is filled only when its label is shown. A disabled label leaves an
        // empty Label so the two-column grid keeps its shape.
        if (showLocalLabel) {
            if (localLabelEnabled) {
                headerFooter.add(localLabel);
            } else {
                headerFooter.add(new Label());
            }
        }

        if (showRemoteLabel) {
            if (remoteLabelEnabled) {
                headerFooter.add(r1);
            } else {
                headerFooter.add(new Label());
            }
        }

        Container headerPanel3 = new Panel(new BorderLayout());

        // Unlicensed copies get an advertising banner above the header labels.
        if (!licensed) {
            headerPanel3.add(createBanner(),"Center");
        }

        // The header row is added only when at least one label is enabled.
        if (localLabelEnabled || remoteLabelEnabled) {
            headerPanel3.add(headerFooter,"South");
        }

        headerPanel.add(headerPanel3,"Center");

        // The path-field row follows the same show flags as the header labels.
        if (showLocalLabel) {
            grow1.add(grow3);
        }

        if (showRemoteLabel) {
            grow1.add(grow4);
        }

        leftButtons.add(deleteButton);
        leftButtons.add(localViewButton);
        leftButtons.add(dirInfoButton);
        leftButtons.add(refreshButton);
        leftButtons.add(renameButton);
        leftButtons.add(changeDirButton);
        leftButtons.add(makeDirButton);

        leftPanel.add(localTreePanel,BorderLayout.CENTER);
        leftPanel.add(leftButtons,BorderLayout.WEST);

        rightButtons.add(remoteDeleteButton);
        rightButtons.add(remoteViewButton);
        rightButtons.add(remoteDirInfoButton);
        rightButtons.add(remoteRefreshButton);
        rightButtons.add(remoteRenameButton);
        rightButtons.add(remoteChangeDirButton);
        rightButtons.add(remoteMakeDirButton);
        rightButtons.add(siteButton);

        rightPanel.add(getRemotePanel(),BorderLayout.CENTER);
        rightPanel.add(rightButtons,BorderLayout.EAST);

        centerPanel.add(leftPanel);
        centerPanel.add(rightPanel);

        Panel modePanel = new Panel();

        checkboxGroup = new CheckboxGroup();

        // On the Apple JVM when isMacOsX102OrLater is false, the checkboxes read TEXT and DATA;
        // elsewhere ASCII and BINARY. Binary starts checked in both cases.
        if (ftpClient.isAppleJvm() && !ftpClient.isMacOsX102OrLater()) {
            asciiCheckbox = new Checkbox("TEXT",checkboxGroup,false);
        } else {
            asciiCheckbox = new Checkbox("ASCII",checkboxGroup,false);
        }

        asciiCheckbox.setForeground(asciiBinText);

        if (ftpClient.isAppleJvm() && !ftpClient.isMacOsX102OrLater()) {
            binaryCheckbox = new Checkbox("DATA",checkboxGroup,true);
        } else {
            binaryCheckbox = new Checkbox("BINARY",checkboxGroup,true);
        }

        binaryCheckbox.setForeground(asciiBinText);

        modePanel.add(asciiCheckbox);
        modePanel.add(binaryCheckbox);

        // ASCII mode checks the ASCII box; binary, auto and any other value leave the binary box
        // checked.
        if (asciiBinMode == MODE_ASCII) {
            asciiCheckbox.setState(true);
        } else if (asciiBinMode == MODE_BINARY) {
            binaryCheckbox.setState(true);
        } else if (asciiBinMode == 3) {
            if (ftpClient.getPlatformType() == 3) {
                modeCheckbox.setState(true);
            } else {
                binaryCheckbox.setState(true);
            }
        } else {
            binaryCheckbox.setState(true);
        }

        disconnectedImage = new ImageButton(loadImage("/images/disconnected.gif"));
        
        Panel logAndSettingsPanel = new Panel(new PaddedFlowLayout());

        logAndSettingsPanel.add(buildButtonPanel());

        remoteTree.setShowPermissions(treeOption6);
        remoteTree.setShowSize(treeOption5);
        remoteTree.setShowDate(treeOption3);
        remoteTree.setShowTime(treeOption4);
        remoteTree.setShowIcons(treeOption10);

        localTree.setShowDate(treeOption11);
        localTree.setShowTime(treeOption12);
        localTree.setShowSize(treeOption13);
        localTree.setShowIcons(treeOption9);

        // Outside platform type 3, auto mode hides the ASCII/binary row; this must happen before
        // the showAsciiBin test just below.
        if (ftpClient.getPlatformType() != 3) {
            if (asciiBinMode == MODE_AUTO) {
                showAsciiBin = false;
            }
        }

        Container mainPanel = new Panel(new BorderLayout());

        if (showAsciiBin) {
            mainPanel.add(modePanel,BorderLayout.SOUTH);
        }

        // showStatusRow defaults to false, so the local/remote status labels appear only when it
        // is turned on.
        if (showStatusRow) {
            mainPanel.add(buildStatusPanel(),BorderLayout.NORTH);
        }

        //-------------------------------------------------------
        // Insert this into the full panel here
        //-------------------------------------------------------

        Container bottomPanel2 = new Panel(new BorderLayout());

        bottomPanel2.add(grow1,"North");
        bottomPanel2.add(centerPanel,"Center");
        bottomPanel2.add(mainPanel,"South");

        // With the log shown, the bottom panel stacks the log over the button bar; otherwise a
        // one-cell grid holds only the button bar.
        if (logAreaSetting.compareTo("true") == 0) {

            bottomPanel = new Panel(new BorderLayout());
            bottomPanel.add(logArea,"Center");
            bottomPanel.add(logAndSettingsPanel,"South");

        } else {

            bottomPanel = new Panel(new GridLayout(1,1));
            bottomPanel.add(logAndSettingsPanel,"South");
        }

        outerPanel.add(headerPanel,"North");
        outerPanel.add(bottomPanel2,"Center");
        outerPanel.add(bottomPanel,"South");
        //---------------------------------------------------

        setLayout(new BorderLayout());

        // The background string is parsed again here, so one value colours both the outer panel
        // and, on Mac OS X, the buttons.
        outerPanel.setBackground(parseColor(background));

        return outerPanel;
    }

    public Panel buildStatusPanel() {

        Panel statusPanel = new Panel(new GridLayout(1,2,2,2));

        statusPanel.add(localStatus);
        statusPanel.add(remoteStatus);

        return statusPanel;
    }

    /**
     * Resets the shared statusLabel to the disconnected text whenever this panel is built; update
     * later changes the same label to connected.
     */
    public Panel createDisconnectedPanel() {

        Panel statusPanel = new Panel(new FlowLayout(FlowLayout.LEFT));

        statusLabel.setText(langProperties.getProperty("MESSAGE.DISCONNECTED"));
        statusPanel.add(securityImage);
        statusPanel.add(disconnectedImage);
        statusPanel.add(statusLabel);

        return statusPanel;
    }

    //-----------------------------------------------------
    // Build out the complete connect/disconnect UI
    //-----------------------------------------------------

    public Panel buildButtonPanel() {

        Panel buttonPanel = new Panel();

        // Six cells are always filled. With auto-connect, empty labels take the connect and
        // disconnect slots, and a hidden about button is also replaced by an empty label.
        buttonPanel.setLayout(new GridLayout(1,6,2,2));

        if (autoConnect) {

            buttonPanel.add(helpButton);
            buttonPanel.add(new Label());
            buttonPanel.add(putButton);
            buttonPanel.add(getButton);
            buttonPanel.add(new Label());

            if (showAboutButton) {
                buttonPanel.add(aboutButton);
            } else {
                buttonPanel.add(new Label());
            }
        } else {

            buttonPanel.add(helpButton);
            buttonPanel.add(connectButton);
            buttonPanel.add(putButton);
            buttonPanel.add(getButton);
            buttonPanel.add(disconnectButton);

            if (showAboutButton) {
                buttonPanel.add(aboutButton);
            } else {
                buttonPanel.add(new Label());
            }

        }

        return buttonPanel;
    }

    //--------------------------------------------------------------------------
    // Returns the panel containing the remote file system list.
    //--------------------------------------------------------------------------

    public Panel getRemotePanel() {
        return remoteTreePanel;
    }

    public void createButtons() {

        // Buttons are appended to buttons in creation order; only connect, disconnect and the two
        // make-directory buttons get action commands, which actionPerformed matches by text while
        // the others are matched by source.
        putButton = new Button(langProperties.getProperty("BUTTON.PUT"));
        buttons.addElement(putButton);

        syncButton = new Button(langProperties.getProperty("BUTTON.SYNC"));
        buttons.addElement(syncButton);

        connectButton = new Button(langProperties.getProperty("BUTTON.CONNECT"));
        connectButton.setActionCommand("CONNECT");
        buttons.addElement(connectButton);

        disconnectButton = new Button(langProperties.getProperty("BUTTON.DISCONNECT"));
        disconnectButton.setActionCommand("DISCONNECT");
        buttons.addElement(disconnectButton);

        getButton = new Button(langProperties.getProperty("BUTTON.GET"));
        buttons.addElement(getButton);

        deleteButton = new Button(langProperties.getProperty("BUTTON.DELETE"));
        buttons.addElement(deleteButton);

        localViewButton = new Button(langProperties.getProperty("BUTTON.VIEW"));
        buttons.addElement(localViewButton);

        dirInfoButton = new Button(langProperties.getProperty("BUTTON.DIRINFO"));
        buttons.addElement(dirInfoButton);

        refreshButton = new Button(langProperties.getProperty("BUTTON.REFRESH"));
        buttons.addElement(refreshButton);

        renameButton = new Button(langProperties.getProperty("BUTTON.RENAME"));
        buttons.addElement(renameButton);

        changeDirButton = new Button(langProperties.getProperty("BUTTON.CHANGEDIR"));
        buttons.addElement(changeDirButton);

        makeDirButton = new Button(langProperties.getProperty("BUTTON.MAKEDIR"));
        makeDirButton.setActionCommand("MKDIR_LOCAL");
        buttons.addElement(makeDirButton);

        remoteDeleteButton = new Button(langProperties.getProperty("BUTTON.DELETE"));
        buttons.addElement(remoteDeleteButton);

        remoteViewButton = new Button(langProperties.getProperty("BUTTON.VIEW"));
        buttons.addElement(remoteViewButton);

        remoteDirInfoButton = new Button(langProperties.getProperty("BUTTON.DIRINFO"));
        buttons.addElement(remoteDirInfoButton);

        remoteRefreshButton = new Button(langProperties.getProperty("BUTTON.REFRESH"));
        buttons.addElement(remoteRefreshButton);

        remoteRenameButton = new Button(langProperties.getProperty("BUTTON.RENAME"));
        buttons.addElement(remoteRenameButton);

        remoteChangeDirButton = new Button(langProperties.getProperty("BUTTON.CHANGEDIR"));
        buttons.addElement(remoteChangeDirButton);

        remoteMakeDirButton = new Button(langProperties.getProperty("BUTTON.MAKEDIR"));
        remoteMakeDirButton.setActionCommand("MKDIR_REMOTE");
        buttons.addElement(remoteMakeDirButton);

        siteButton = new Button(langProperties.getProperty("BUTTON.SITE"));
        buttons.addElement(siteButton);

        aboutButton = new Button(langProperties.getProperty("BUTTON.ABOUT"));
        buttons.addElement(aboutButton);

        // If the help label lookup throws, helpButton stays null, yet null is still added to
        // buttons.
        try {
            helpButton = new Button(langProperties.getProperty("BUTTON.HELP"));
        } catch (Exception fnf) {
        }

        buttons.addElement(helpButton);

    }

    public void createTrees() {

        // Both trees are built as FileTreeView. The fields are typed FileTreeBase, so each
        // view-specific setter needs a cast.
        localTree = new FileTreeView();

        ((FileTreeView) localTree).setFolderIcon(loadImage("/images/folder.gif"));
        ((FileTreeView) localTree).setOpenFolderIcon(loadImage("/images/folderopen.gif"));

        // The Apple JVM gets a Finder icon and title for the local root; other platforms get the
        // computer icon and "My Computer" title.
        if (ftpClient.isAppleJvm()) {
            ((FileTreeView) localTree).setComputerIcon(loadImage("/images/finder.gif"));
        } else {
            ((FileTreeView) localTree).setComputerIcon(loadImage("/images/computer.gif"));
        }

        ((FileTreeView) localTree).setVolumeIcon(loadImage("/images/volume.gif"));
        ((FileTreeView) localTree).setFileIcon(loadImage("/images/file.gif"));
        ((FileTreeView) localTree).setLinkIcon(loadImage("/images/link.gif"));
        ((FileTreeView) localTree).setParentIcon(loadImage("/images/cdup.gif").getScaledInstance(18,15,Image.SCALE_FAST));

        ((FileTreeView) localTree).setDesktopIcon(loadImage("/images/desktop.gif"));
        ((FileTreeView) localTree).setMyDocsIcon(loadImage("/images/mydocs.gif"));
        ((FileTreeView) localTree).setFloppyIcon(loadImage("/images/floppy.gif"));
        ((FileTreeView) localTree).setHomeIcon(loadImage("/images/home.gif"));
        ((FileTreeView) localTree).setNetworkIcon(loadImage("/images/network.gif"));

        // The pane scrolls the tree; setView and setPane link both ways so the tree can reach its
        // container.
        FileTreePane localPane = new FileTreePane();

        localPane.setBackground(Color.white);
        localPane.setView((Component)localTree);
        localPane.add((Component) localTree);

        ((FileTreeView) localTree).setPane(localPane);

        ((FileTreeView) localTree).setShowHidden(false);
        ((FileTreeView) localTree).setDragEnabled(false);
        ((FileTreeView) localTree).setUnixListing(false);
        ((FileTreeView) localTree).setShowSpecialFolders(true);
        ((FileTreeView) localTree).setLanguage(langProperties);

        if (ftpClient.isAppleJvm()) {
            localTree.setTitle(langProperties.getProperty("LABEL.FINDER"));
        } else {
            localTree.setTitle(langProperties.getProperty("LABEL.MYCOMPUTER"));
        }

        localTree.setHeaderVisible(false);
        ((FileTreeView) localTree).setAutoSort(false);

        // The remote tree has no volume or special-folder icons, since it never lists drives or
        // the local special entries.
        remoteTree = new FileTreeView();

        ((FileTreeView) remoteTree).setFolderIcon(loadImage("/images/folder.gif"));
        ((FileTreeView) remoteTree).setOpenFolderIcon(loadImage("/images/folderopen.gif"));
        ((FileTreeView) remoteTree).setComputerIcon(loadImage("/images/computer.gif"));
        ((FileTreeView) remoteTree).setFileIcon(loadImage("/images/file.gif"));
        ((FileTreeView) remoteTree).setLinkIcon(loadImage("/images/link.gif"));
        ((FileTreeView) remoteTree).setParentIcon(loadImage("/images/cdup.gif").getScaledInstance(18,15,Image.SCALE_FAST));
        ((FileTreeView) remoteTree).setShowHidden(false);
        ((FileTreeView) remoteTree).setShowLinks(false);
        // The remote pane gets its view but, unlike the local pane, the tree is not added to it
        // directly.
        remoteTree.setHeaderVisible(false);
        ((FileTreeView) remoteTree).setDragEnabled(false);
        FileTreePane remotePane = new FileTreePane();
        remotePane.setBackground(Color.white);
        remotePane.setView((Component)remoteTree);
        ((FileTreeView) remoteTree).setPane(remotePane);
        ((FileTreeView) remoteTree).setUnixListing(true);
        ((FileTreeView) remoteTree).setShowSpecialFolders(false);
        ((FileTreeView) remoteTree).setAutoSort(false);
        ((FileTreeView) remoteTree).setLanguage(langProperties);

        //-------------------------------------------
        // Windows style paths when the local separator is a backslash
        //-------------------------------------------

        if (ftpClient.getLocalSeparator().equals("\\")) {
            ((FileTreeView) localTree).setWindowsPaths(true);
            ((FileTreeView) remoteTree).setWindowsPaths(true);
        }

        // The panes are wrapped in BorderLayout panels that buildPanel places in the left and
        // right columns; refreshLocalListing revalidates the local wrapper.
        localTreePanel = new Panel(new BorderLayout());
        localTreePanel.add(localPane);
        remoteTreePanel = new Panel(new BorderLayout());
        remoteTreePanel.add(remotePane);

        // The local tree splits paths on the local separator and the remote tree on the server
        // path separator. Both send actions and item changes to this applet.
        localTree.setSeparator(ftpClient.getLocalSeparator());
        localTree.addActionListener(this);
        localTree.addItemListener(this);

        remoteTree.setSeparator(ftpClient.getPathSeparator());
        remoteTree.addActionListener(this);
        remoteTree.addItemListener(this);

    }

    public String getRemoteDir() {
        return mirrorHost;
    }

    public void showAboutDialog() {

        Object listener = null;

        // The OK button closes its own dialog: after the normal event processing it walks up the
        // parent chain to the first Window and hides it.
        Button okButton = new Button(langProperties.getProperty("DIALOG.OK")) {

            // Hides the window that holds this button.
            protected void processActionEvent(ActionEvent event) {
                super.processActionEvent(event);
                Component parent = getParent();
                while (parent != null && !(parent instanceof Window)) {
                    parent = parent.getParent();
                }
                if (parent != null) {
                    parent.setVisible(false);
                }
            }

        };

        String windowTitle =  langProperties.getProperty("DIALOG.ABOUT.TITLE") +
                                            " " + productName + " ";

        // The dialog is only constructed here; showing it and handling its OK button are left to
        // AboutDialog and the button above.
        new AboutDialog(getParentFrame(),windowTitle,productName,
            version,okButton,getAppletContext());


    }

    //-------------------------------------------------------
    // The main entry point of the applet
    //-------------------------------------------------------

    public void start() {

        // Runs only after a successful init; otherwise it handles a refused privilege grant.
        if (initialized) {
            
        	if (ftpClient.getPlatformType() != 2 &&
                ftpClient.getPlatformType() != 3) {
                PrivilegeManager.enablePrivilege("UniversalPropertyRead");
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
                PrivilegeManager.enablePrivilege("UniversalConnect");
                PrivilegeManager.enablePrivilege("UniversalAccept");
                PrivilegeManager.enablePrivilege("UniversalExecAccess");
            }

            // Client logging stays on unless quietMode is set.
            ftpClient.setLogging(!quietMode);

            System.out.println("Starting " + fullVersion + " on " +
                    ftpClient.getCurrentDirectory());
            System.out.println("Executing with " +
                    System.getProperty("java.vendor") +
                    " -- Java(tm) " +
                    System.getProperty("java.version"));

            //-----------------------------------------

            showStatus2(fullVersion + "\n");

            // The same startup facts go both to standard output and to the log area through
            // showStatus2.
            showStatus2(ftpClient.getCurrentDirectory() + "\n" +
                    System.getProperty("java.vendor") +
                    " -- Java(tm) " +
                    System.getProperty("java.version"));

            if (ftpClient.getPlatformType() == 1) {
                showStatus2(" build " + getVmBuildIncrement());
            }

            if (ftpClient.getPlatformType() == 3) {
                showStatus2(" MRJ " + System.getProperty("mrj.version"));
            }

            showStatus2("\n");

            // When both userAgent and ipAddress are empty, the log says the applet runs from the
            // local file system; otherwise it shows them.
            if (userAgent.equals("") && ipAddress.equals("")) {
                showStatus2("Running on local file system. ");
            } else {
                showStatus2(userAgent + "(" + ipAddress + ") ");
            }

            //-----------------------------------------

            if (!licensed) {
                showStatus2("Un-Licensed.  Non-Commercial use only.\n");
            } else if (licensed) {
                showStatus2("Licensed.\n");
            }

            //-------------------------------------------------------
            // Remote start directory
            //-------------------------------------------------------

            ftpClient.setRemoteStartDir(mirrorHost);

            //------------------------------------------------
            // Local start points: 0 desktop, 1 home, 2 root, 3 my documents
            //------------------------------------------------

            int startPath = 1;

            // LOCALDIR keywords select start paths: HOME 1, DESKTOP 0, ROOT 2, MYDOCS 3. Any other
            // non-empty text is used as a directory path, and an empty value leaves the client's
            // current directory.
            if (fallbackUrl.equals("HOME")) {
                ftpClient.changeToStartPath(1);
            } else if (fallbackUrl.equals("DESKTOP")) {
                ftpClient.changeToStartPath(0);
            } else if (fallbackUrl.equals("ROOT")) {
                ftpClient.changeToStartPath(2);
            } else if (fallbackUrl.equals("MYDOCS")) {
                ftpClient.changeToStartPath(3);
            } else if (!fallbackUrl.equals("")) {
                ftpClient.changeDirectory2(fallbackUrl);
            }

            // The path field and local tree are filled before updateButtons, so its selection
            // counts match the new listing.
            localPathField.setText(ftpClient.getCurrentPath());
            refreshLocalListing();

            updateButtons();

            // Auto-connect runs only after the local view is ready.
            if (autoConnect) {
                connect();
            }

            repaint();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        } else {
            // Only a refused signature is reported here; any other cause of a failed init produces
            // no message.
            if (!signedAccepted) {
                if (!rejectUrl.equals("")) {
                    showDocument2(rejectUrl,"_self");
                } else {
                    showMessage("Error","Signed applet rejected by user.");
                }
            }
        }
    }

    public void stop() {

        if (ftpClient.getPlatformType() != 2 &&
            ftpClient.getPlatformType() != 3) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }

        // Cleared first, before the disconnect and cleanup below.
        running = false;

        if (debug) {
            System.out.println("Destructor started...");
        }

        // When initialized, disconnects, hands the log text to setSessionId, and deletes the
        // client's temporary directory, which holds files such as dirinfo.txt.
        if (initialized) {
            disconnect();

            setSessionId(logArea.getText());
            ftpClient.delete2(ftpClient.getTempDirectory());
        }

        // Whether stop also destroys the applet is left to destroyOnStop.
        if (destroyOnStop()) {
            destroy();
        }

    }

    /**
     * Maps client events onto views: remote and local changes reload the matching tree, and a
     * DISCONNECTED event clears the remote side through disconnect.
     */
    public void handleUFTPEvent(FtpEvent e) {

        if (e.getType() == FtpEvent.REMOTE_CHANGED) {
            refreshRemoteListing();
        } else if (e.getType() == FtpEvent.LOCAL_CHANGED) {
            refreshLocalListing();
        } else if (e.getType() == FtpEvent.DISCONNECTED) {
            disconnect();
        }

    }

    //----------------------------
    // Do the action to be taken
    //-----------------------------

    public void actionPerformed(ActionEvent event) {

        // All input is ignored while the client is busy, so clicks made during a transfer are
        // dropped rather than queued.
        if (ftpClient.isBusy()) {
            return;
        }

        String commandName = event.getSource().toString();

        //-----------------------------------------------------------
        // Reset the colours of a pressed button.
        //-----------------------------------------------------------

        if (buttons.contains(event.getSource())) {

            Component source = (Component) event.getSource();

            if (ftpClient.isMacOsX()) {
                source.setBackground(parseColor(background));
            } else {
                source.setBackground(buttonBackground);
            }
            source.setForeground(buttonText);

        }

        //------------------------------------------------
        // Show a wait cursor while the command runs.
        //------------------------------------------------

        setCursor(new Cursor(Cursor.WAIT_CURSOR));

        // The checks below are separate if statements rather than one chain, so one event may
        // match several; for example a tree action with command "PUT" both uploads and then runs
        // the later button checks.
        if (event.getSource() == helpButton) {
            openHelp();
        }

        if (event.getSource() == aboutButton) {
            showAboutDialog();
        }

        if (event.getSource() == localPathField) {
            // Enter in the local path field changes directory; on failure the field is reset to
            // the client's current path.
            if (ftpClient.changeDirectory2(localPathField.getText())) {
                refreshLocalListing();
            } else {
                localPathField.setText(ftpClient.getCurrentPath());
            }
        }

        if (event.getSource() == remotePathField) {
            // Enter in the remote path field changes directory; on failure the field shows the
            // current remote path, or the separator alone when that path is empty.
            if (ftpClient.changeDirectory(remotePathField.getText())) {
                refreshRemoteListing();
            } else {
                String remote = ftpClient.refreshValue(false);
                if (remote.equals("")) {
                    remote = ftpClient.getPathSeparator();
                }
                remotePathField.setText(remote);
            }
        }

        // A "GET" command downloads from any source; otherwise remote tree commands are handled
        // next.
        if (event.getActionCommand().equals("GET")) {
            download();
        } else if (event.getSource() == remoteTree) {

            int selIndex = remoteTree.getSelectedIndex();
            String unusedItem = "";
            String remoteItem;

            // With no selection the item is empty, which matches none of the prefix or suffix
            // tests and falls through to download, where the empty selection is reported.
            if (selIndex != -1) {
                remoteItem = remoteTree.getItem(selIndex);
            } else {
                remoteItem = "";
            }

            if (event.getActionCommand().equals("DELETE")) {
                deleteRemote();
            } else if (event.getActionCommand().equals("RENAME")) {
                renameRemote();
            } else if (event.getActionCommand().equals("OPEN")) {
                openRemote(false);
            } else if (remoteItem.startsWith("..")) {
                ftpClient.changeToParent();
                refreshRemoteListing();
            } else if (remoteItem.startsWith("|")) {
                String tempDir = remoteItem.replace('|',
                                            ftpClient.getPathSeparator().charAt(0));
                ftpClient.changeDirectory(tempDir);
                refreshRemoteListing();
            } else if (remoteItem.endsWith(ftpClient.getPathSeparator())) {
                String tempDir = remoteItem.substring(0,remoteItem.length() - 1);
                ftpClient.changeDirectory(tempDir);
                refreshRemoteListing();
            } else if (remoteItem.endsWith("*")) {
                String tmpDir = remoteItem.substring(0,remoteItem.length() - 1);
                ftpClient.changeDirectory(tmpDir);
                refreshRemoteListing();
            } else if (remoteItem.endsWith(ftpClient.getPathSeparator() + "%")) {
                ftpClient.changeDirectory(remoteItem);
                refreshRemoteListing();
            } else {

                // Any other entry is taken as a file and downloaded.
                download();
            }
        }

        //----------------------------------------------
        // Local tree actions
        //----------------------------------------------

        if (event.getActionCommand().equals("PUT")) {
            upload();
        } else if (event.getSource() == localTree) {

            String localItem = "";
            int selIndex = localTree.getSelectedIndex();

            // Same selection rule as the remote side: with no selection the item is empty and
            // falls through to upload.
            if (selIndex > -1) {
                localItem = localTree.getItem(selIndex);
            } else {
                localItem = "";
            }

            // sort orders: 0 name, 1 size, 2 date

            if (event.getActionCommand().equals("DELETE")) {
                deleteLocal();
            } else if (event.getActionCommand().equals("RENAME")) {
                renameLocal();
            } else if (event.getActionCommand().equals("NAME")) {
                ftpClient.toggleSortOrder(0);
                refreshLocalListing();
            } else if (event.getActionCommand().equals("DATE")) {
                ftpClient.toggleSortOrder(2);
                refreshLocalListing();
            } else if (event.getActionCommand().equals("SIZE")) {
                ftpClient.toggleSortOrder(1);
                refreshLocalListing();
            } else if (event.getActionCommand().equals("OPEN")) {
                openLocal(false);
            } else if (event.getActionCommand().equals("EXPLORE")) {

                //---------------------------------------------------------------
                // Explore/go-up behaviour in the selection tree
                //---------------------------------------------------------------

                if (localItem.equals(".." + ftpClient.getLocalSeparator())) {
                    ftpClient.goUpDirectory();
                    refreshLocalListing();
                } else if (localItem.endsWith(ftpClient.getLocalSeparator())) {

                    String tempDir = localItem.substring(0,localItem.length() - 1);

                    String checkPath = ftpClient.getCurrentPath();

                    // The current path loses its trailing separator before joining, so a root such
                    // as "C:\" does not produce a doubled separator.
                    if (checkPath.endsWith(ftpClient.getLocalSeparator())) {
                        checkPath = checkPath.substring(0,checkPath.length() - 1);
                    }

                    ftpClient.changeDirectory2(checkPath +
                        ftpClient.getLocalSeparator() + tempDir);
                    refreshLocalListing();
                }

            } else if (localItem.equals("DESKTOP")) {
                ftpClient.changeToStartPath(0);
                refreshLocalListing();
            } else if (localItem.equals("MYDOCS")) {
                ftpClient.changeToStartPath(3);
                refreshLocalListing();
            } else if (localItem.equals("HOME")) {
                ftpClient.changeToStartPath(1);
                refreshLocalListing();
            } else if (localItem.equals("NETHOOD")) {
                ftpClient.changeToStartPath(4);
                refreshLocalListing();
            } else if (localItem.startsWith(ftpClient.getLocalSeparator())) {
                ftpClient.changeDirectory2(localItem);
                refreshLocalListing();
            } else if (localItem.endsWith(ftpClient.getLocalSeparator())) {

                //--------------------------------------------
                // A directory of the current listing
                //--------------------------------------------

                String tempDir = localItem.substring(0,localItem.length() - 1);
                String checkPath = ftpClient.getCurrentPath();

                if (checkPath.endsWith(ftpClient.getLocalSeparator())) {
                    checkPath = checkPath.substring(0,checkPath.length() - 1);
                }

                ftpClient.changeDirectory2(checkPath +
                    ftpClient.getLocalSeparator() + tempDir);
                refreshLocalListing();

            } else {
                // Any other local entry is taken as a file and uploaded.
                upload();
            }
        }

        // Connect is ignored while the client is already connected.
        if (event.getActionCommand().equals("CONNECT") && !ftpClient.connected) {
            connect();
        }

        if (event.getActionCommand().equals("DISCONNECT")) {
            disconnect();
        }

        //----------------------------------------------
        // Button commands
        //-----------------------------------------------

        if (event.getSource() == putButton) {
            upload();
        }

        if (event.getSource() == getButton) {
            download();
        }

        if (event.getSource() == deleteButton) {
            deleteLocal();
        }

        // The local view button opens the first local selection.
        if (event.getSource() == localViewButton) {
            openLocalSelection();
        }

        // The local-side dir-info button calls saveRemoteDirInfo, which writes the local listing;
        // the remote-side button below calls saveLocalDirInfo, which writes the remote listing.
        if (event.getSource() == dirInfoButton) {
            saveRemoteDirInfo();
        }

        if (event.getSource() == refreshButton) {
            refreshLocalListing();
        }

        if (event.getSource() == renameButton) {
            renameLocal();
        }

        if (event.getSource() == changeDirButton) {
            changeLocalDir();
        }

        if (event.getActionCommand().equals("MKDIR_LOCAL")) {
            makeLocalDir();
        }

        if (event.getSource() == remoteDeleteButton) {
            deleteRemote();
        }

        if (event.getSource() == remoteRefreshButton) {
            // Remote refresh first drops the cached listing for the current remote path so the
            // reload reaches the server. With no remote path it does nothing.
            String refreshValue = ftpClient.refreshValue(false);
            if (refreshValue != null) {
                ftpClient.invalidateCache(refreshValue);
                refreshRemoteListing();
            }
        }

        if (event.getSource() == remoteViewButton) {

            // The view button opens only when the first selected remote entry is not a directory,
            // meaning it does not end with the separator.
            Vector remoteSelection = remoteTree.getSelectedItems();

            if (remoteSelection.size() > 0) {
                if (!remoteSelection.elementAt(0).toString().endsWith(ftpClient.getPathSeparator())) {
                    openRemoteSelection();
                }
            }
        }

        if (event.getSource() == remoteRenameButton) {
            renameRemote();
        }

        if (event.getSource() == remoteDirInfoButton) {
            saveLocalDirInfo();
        }

        if (event.getSource() == remoteChangeDirButton) {
            changeRemoteDir();
        }

        if (event.getActionCommand().equals("MKDIR_REMOTE")) {
            makeRemoteDir();
        }

        if (event.getSource() == siteButton) {
            sendSiteCommand();
        }

        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        //---------------------------------------------------------------------------
        // Reconnect when the client reports that it is needed.
        //---------------------------------------------------------------------------

        if (ftpClient.isPendingRefresh()) {

            if (reconnectPending ||
                (!reconnectPending && confirm(langProperties.getProperty("DIALOG.RECONNECT.TITLE"),
                langProperties.getProperty("DIALOG.RECONNECT.MESSAGE")))) {

                ftpClient.setRemoteStartDir(ftpClient.refreshValue(false));
                connect();
            }
        }

        // Runs after every handled action, so button enablement follows the new connection and
        // selection state.
        updateButtons();
    }

    //-------------------------------------
    // Execute the item changed.
    //-------------------------------------

    public void itemStateChanged(ItemEvent e) {
        // Selection changes in either tree only re-enable buttons; the selected items are read
        // later when an action runs.
        updateButtons();
    }

    //--------------------------------------------------
    // Attach to an external event -- connected status
    //--------------------------------------------------

    public void update(Observable o, Object arg) {

        // Notifications come from the connection task registered in connect or from the transfer
        // item registered in showProgress; any other Observable only reaches updateButtons and
        // afterUpdate.
        if (o == connectionTask) {

            if (!connectionTask.isFailed() && ftpClient.canRefresh()) {

                // The secure icon is shown for connection states 4 and 3, and for state 1 when the
                // proxy URL starts with "https"; otherwise the nonsecure icon stays.
                if (ftpClient.getConnectionState() == 1 &&
                        ftpClient.getProxyUrl().startsWith("https")) {
                    securityImage.setImage(loadImage("/images/secure.gif"));
                    securityImage.repaint();
                }

                if (ftpClient.getConnectionState() == 4) {
                    securityImage.setImage(loadImage("/images/secure.gif"));
                    securityImage.repaint();
                } else if (ftpClient.getConnectionState() == 3) {
                    securityImage.setImage(loadImage("/images/secure.gif"));
                    securityImage.repaint();
                }

                disconnectedImage.setImage(loadImage("/images/connected.gif"));
                disconnectedImage.repaint();

                statusLabel.setText(langProperties.getProperty("MESSAGE.CONNECTED"));

                // File state 2 switches the remote tree from Unix-style to the other listing
                // format.
                if (ftpClient.getFileState() == 2) {
                    ((FileTreeView) remoteTree).setUnixListing(false);
                }

                if (!initialRemotePath.equals("")) {
                    remoteTree.selectItem(initialRemotePath);
                }

                if (expandOnConnect) {
                    remoteTree.expand();
                }

                //----------------------------------------------------------------------------
                // Queued transfers start on connect for licensed copies only.
                //----------------------------------------------------------------------------

                if (queueUploadOnConnect && !queueDownloadOnConnect && licensed) {
                    upload();
                }

                if (queueDownloadOnConnect && !queueUploadOnConnect && licensed) {
                    download();
                }

            } else if (autoConnect && reconnectPending && connectionTask.isFailed()) {

                loadCredentials();
                if (!serverLabel.equals("")) {
                    autoConnect = false;
                }

                connect();
            }

        } else if (o==transferTask) {

            //------------------------------------------------------------------------
            // Release busy mode
            //------------------------------------------------------------------------

            dismissBusy();

            // A cancelled transfer gets a modeless cancelled message; a finished one closes the
            // progress dialog. Both can apply to the same notification.
            if (transferTask.isCancelled()) {
                DialogHelper.message(getParentFrame(),langProperties.getProperty("MESSAGE.CANCELLED"),
                                    langProperties.getProperty("MESSAGE.TRANSFERCANCELLED"),
                                    false);
            }

            if (transferTask.isFinished()) {
                hideProgress();
            }

        }

        updateButtons();
        // Every handled notification ends by updating buttons and then calling the afterUpdate
        // hook.
        afterUpdate(o,arg);

    }

    /**
     * Fallback banner used when no entry of bannerList can be used.
     */
    public BannerPanel createDefaultBanner() {
        return new BannerPanel(this,"http://banners.example/images/bannertrans.gif",
        "http://banners.example/upload_zend/track.php?_n=19");
    }

    public BannerPanel createBanner() {

        try {

            if (!isModernJvm() && !isAppleJvm()) {
                PrivilegeManager.enablePrivilege("UniversalPropertyRead");
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
                PrivilegeManager.enablePrivilege("UniversalConnect");
                PrivilegeManager.enablePrivilege("UniversalAccept");
                PrivilegeManager.enablePrivilege("UniversalExecAccess");
            }

            // Each bannerList entry holds an image URL and a link URL separated by '|'.
            int bannerCount = bannerList.size();
            String bannerUrl = "";
            String url = "";
            // Masking off the sign bit makes the random value non-negative before the modulo.
            // Example: masked value 7 with 3 entries gives index 1. An empty list divides by zero,
            // which the catch turns into the default banner.
            int choice = (new java.util.Random(System.currentTimeMillis()).nextInt()& 0x7fffffff) % bannerCount;

            bannerUrl = bannerList.elementAt(choice).toString();

            StringTokenizer tk = new StringTokenizer(bannerUrl,"|");

            String imageUrl = tk.nextToken();
            // An entry without a '|' throws NoSuchElementException here, which also falls back to
            // the default banner.
            url = tk.nextToken();

            return new BannerPanel(this,imageUrl,url);
        } catch (Exception err) {
            err.printStackTrace();
            return createDefaultBanner();
        }
    }

    //----------------------------------------------------------------------
    // Hook for further observer notifications.
    //----------------------------------------------------------------------

    public void afterUpdate(Observable o,Object arg) {
    }

    //---------------------------------------------------------------
    // Gets the username, password, and absolute/relative host name

    public void connect() {

        boolean proceed = false;

        // The automatic path needs a user and a server; it only fills a missing password.
        if (autoConnect && !userName.equals("") && !serverName.equals("")) {
            if (serverLabel.compareTo("") == 0) {

                //------------------------------------------------------------
                // Ask for the password if none was given.
                //------------------------------------------------------------

                serverLabel = askInput(getParentFrame(),
                                       langProperties.getProperty("DIALOG.PASSWORD.TITLE"),
                                       langProperties.getProperty("DIALOG.PASSWORD.MESSAGE"),true,true);
            }
            // A cancelled password prompt returns null and stops the connect; an empty answer
            // still proceeds.
            if (serverLabel != null) {
                proceed = true;
            }

        } else {

            //----------------------------------------------------------------------------
            // Normal login process will ask for a user, a password, and a host name.
            //----------------------------------------------------------------------------

            LoginDialog loginDialog = new LoginDialog(getParentFrame());

            // The login dialog opens prefilled with the current user, password, server, port and
            // passive setting. Its values are read back whether or not the user confirmed, so a
            // cancelled dialog still overwrites them.
            loginDialog.setUser(userName);
            loginDialog.setPassword(serverLabel);
            loginDialog.setServer(serverName);
            loginDialog.setPort(adCount);
            loginDialog.setPassive(keepAlive);

            loginDialog.setVisible(true);

            userName   = loginDialog.getUser();
            serverLabel  = loginDialog.getPassword();
            serverName = loginDialog.getServer();
            adCount  = loginDialog.getPort();

            // User, server and port are saved as cookies for the next visit, but not on platform
            // type 3 or when auto-connecting. The password is never saved.
            if (enableCookies && ftpClient.getPlatformType() != 3 &&
                                                                !autoConnect) {
                setCookie("UFTP.user", userName);
                setCookie("UFTP.server", serverName);
                setCookie("UFTP.port", "" + adCount);
            }

            keepAlive = loginDialog.isPassive();
            proceed    = loginDialog.isConfirmed();

            loginDialog.dispose();
        }

        // Connecting needs a non-empty user, a non-empty host and a non-zero port; the first
        // missing one is reported and nothing more happens.
        if (proceed) {

            if (userName.compareTo("") == 0 ) {
                DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                                      langProperties.getProperty("DIALOG.ERROR.ENTERUSER"),
                                                      true);

            } else if (serverName.compareTo("") == 0) {
                DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                                      langProperties.getProperty("DIALOG.ERROR.ENTERHOST"),
                                                      true);

            } else if (adCount == 0) {
                DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                                      langProperties.getProperty("DIALOG.ERROR.ENTERPORT"),
                                                      true);
            } else {
                // Temporary files are set up again before each connection attempt.
                ftpClient.initTempFiles();

                //-----------------------------------------------------------
                // Descramble the credentials once only.
                //-----------------------------------------------------------

                if (encryptedCredentials && !credentialsDecrypted) {

                    // The server name is decoded only when a key is set; user and password are
                    // always decoded once encryptedCredentials is on.
                    if (!credentialKey.equals("")) {
                        serverName = FtpAppletBase.decodeWithKey(serverName,credentialKey);
                    }

                    userName = FtpAppletBase.decodeWithKey(userName,credentialKey);
                    serverLabel  = FtpAppletBase.decodeWithKey(serverLabel,credentialKey);

                    credentialsDecrypted = true;
                }

                //-----------------------------------------------------------
                // If the browser sent a URL such as ftp://127.0.0.1/home
                // take the ftp off the front of it to connect correctly.
                //-----------------------------------------------------------

                if (serverName.startsWith("ftp://")) {
                    serverName = serverName.substring(6,serverName.length());
                }

                //-----------------------------------------------------------
                // A path after the host name becomes the remote start dir
                //-----------------------------------------------------------

                if (serverName.indexOf("/") != -1) {

                    String tempDir = serverName.substring(serverName.indexOf("/"),serverName.length());
                    ftpClient.setRemoteStartDir(tempDir);
                    serverName = serverName.substring(0,serverName.indexOf("/"));
                }


                ftpClient.setHost(serverName);
                ftpClient.setPort(adCount);
                ftpClient.setResume(keepAlive);

                String loginName = userName;
                // Through an FTP proxy without SOCKS, the login name becomes user@host, the
                // connection goes to the proxy host and port, with port 21 when the proxy port is
                // not a number, and setResume is turned off.
                if (ftpProxy && !socksProxy) {
                    loginName = userName + "@" + serverName;
                    ftpClient.setHost(ftpProxyHost);
                    try {
                        ftpClient.setPort(Integer.parseInt(ftpProxyPort));
                    } catch (Exception nfe) {
                        ftpClient.setPort(21);
                    }
                    ftpClient.setResume(false);
                }

                // The connection runs as a task observed by this applet, so its result arrives
                // later in update rather than here.
                connectionTask = ftpClient.connect(loginName, serverLabel);
                connectionTask.addObserver(this);
            }
        }
    }

    //-----------------------------------------------------------------------
    // Disconnect and reset the remote view.
    //-----------------------------------------------------------------------

    public void disconnect() {

        if (ftpClient.getPlatformType() != 2 &&
            ftpClient.getPlatformType() != 3) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }
        
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        // Clears the client connection and its remote start directory, so the next connect starts
        // at the server's default unless one is set again.
        ftpClient.resetConnection();
        ftpClient.setRemoteStartDir("");

        // The remote side goes back to the no-host label, an empty path field and an empty tree.
        remoteLabel.setText(langProperties.getProperty("LABEL.NOHOST"));
        remotePathField.setText("");
        remoteTree.setItems(new Vector());
        connected = false;

        showStatus2(langProperties.getProperty("MESSAGE.DISCONNECTED") + "\n");
    }

    //-------------------------------------------------------------------------
    // obtain array of files/directories selected in the local list
    //-------------------------------------------------------------------------

    public Vector getLocalSelection() {
        return collectLocalSelection(false);
    }

    /**
     * When collect is true, each absolute directory is entered and left again through the client,
     * which moves the client's local current directory. Upload passes true; other callers pass
     * false.
     */
    public Vector collectLocalSelection(boolean collect) {
        Vector items = localTree.getSelectedItems();
        Vector uploadItems = new Vector();

        // The current path gets a trailing separator so relative entries can be appended directly.
        // Example: "/home/u" and "a.txt" give "/home/u/a.txt".
        String path = ftpClient.getCurrentPath();
        if (!path.endsWith(ftpClient.getLocalSeparator())) {
            path += ftpClient.getLocalSeparator();
        }

        for (int i = 0; i < items.size(); i++) {

            // The "." and ".." entries, the special-folder keywords and a lone backslash are
            // skipped, so selecting only these gives an empty result.
            if (items.elementAt(i).equals(".." + ftpClient.getLocalSeparator())) {
                continue;
            } else if (items.elementAt(i).equals("." + ftpClient.getLocalSeparator())) {
                continue;
            } else {
                String item = items.elementAt(i).toString();

                if (item.equals("MYDOCS") ||
                    item.equals("HOME") ||
                    item.equals("DESKTOP") ||
                    item.equals("NETHOOD") ||
                    item.equals("\\")) {
                    continue;
                }

                // An entry starting with the separator is an absolute path such as a drive or
                // volume.
                if (item.startsWith(ftpClient.getLocalSeparator())) {

                    if (item.endsWith(ftpClient.getLocalSeparator())) {
                        item = item.substring(0,item.length() - 1);
                    }

                    // On a Windows host the leading separator is dropped except for "\\" network
                    // paths. Example: "\C:\" loses its trailing backslash to "\C:" and then the
                    // leading one to "C:".
                    if (ftpClient.isWindowsHost()) {
                        if (!item.startsWith("\\\\")) {
                            item = item.substring(1,item.length());
                        }
                    }

                    //-----------------------------------------------------------------
                    // When asked, change into the directory and back up again.
                    //-----------------------------------------------------------------

                    if (collect) {
                        ftpClient.changeDirectory2(item);
                        ftpClient.goUpDirectory();
                    }

                    uploadItems.addElement(item);

                    // Only the first such entry is taken.

                    break;
                } else {
                    uploadItems.addElement(path + item);
                }
            }
        }
        return uploadItems;
    }

    //---------------------------------------------------------------
    // obtain array of files/directories selected in the remote list
    //---------------------------------------------------------------

    public Vector getRemoteSelection() {
        return collectRemoteSelection(false);
    }

    /**
     * Same shape as collectLocalSelection, for the remote tree, using the server path separator
     * and remote directory changes.
     */
    public Vector collectRemoteSelection(boolean collect) {
        Vector items = remoteTree.getSelectedItems();
        Vector downloadItems = new Vector();


        String path = ftpClient.refreshValue(false);

        // No current remote path gives null instead of an empty list; every caller checks for null
        // before using the result.
        if (path == null) {
            return null;
        }

        if (!path.endsWith(ftpClient.getPathSeparator())) {
            path += ftpClient.getPathSeparator();
        }

        for (int i = 0;i < items.size(); i++) {

            if (items.elementAt(i).equals(".." + ftpClient.getPathSeparator())) {
                 continue;
            } else if (items.elementAt(i).equals("." + ftpClient.getPathSeparator())) {
                continue;
            } else {
                String item = items.elementAt(i).toString();

                // A trailing '*' is dropped, matching the way such entries open as directories in
                // actionPerformed.
                if (item.endsWith("*")) {
                        item = item.substring(0,item.length() - 1);
                }

                if (item.startsWith(ftpClient.getPathSeparator())) {

                    // The first absolute remote entry ends the loop as on the local side; with
                    // collect set the client steps into it and back to its parent.
                    if (collect) {
                        ftpClient.changeDirectory(item);
                        ftpClient.changeToParent();
                    }

                    downloadItems.addElement(item);
                    break;
                } else {
                    downloadItems.addElement(path + item);
                }
            }
        }
        return downloadItems;
    }

    //--------------------------------------------------------------
    // uploads the selected files to the server.
    //--------------------------------------------------------------

    public void upload() {

        // Upload needs an idle, connected client and a non-empty local selection; each failed
        // check returns, some with a message.
        if (ftpClient.isBusy()) {
            return;
        }

        if (!ftpClient.canRefresh()) {
            DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                           langProperties.getProperty("DIALOG.ERROR.NOTCONNECTED"),
                                           true);
            return;
        }

        // Passing true lets the local selection step through absolute directories before the
        // transfer starts.
        Vector uploadItems = collectLocalSelection(true);

        if (uploadItems.size() == 0) {
            DialogHelper.message(getParentFrame(), langProperties.getProperty("DIALOG.ERROR.TITLE"),
                langProperties.getProperty("DIALOG.ERROR.SELECT"), true);
            return;
        }

        // With confirmTransfers, the target is shown as host followed by remote path, plus the
        // remote target name when set. Example: host "h", path "/pub", target "x" gives "h/pub/x".
        if (confirmTransfers) {

            String targetName = "";
            String serverBit = "";

            if (!hostOverride.equals("")) {
                serverBit = hostOverride;
            } else {
                serverBit = serverName;
            }

            if (!ftpClient.getRemoteTarget().equals("")) {
                targetName = serverBit + ftpClient.getRemotePath() + ftpClient.getPathSeparator() +
                ftpClient.getRemoteTarget();
            } else {
                targetName = serverBit + ftpClient.getRemotePath();
            }

            boolean doTransfer =
                DialogHelper.confirm(getParentFrame(),
                                     langProperties.getProperty("DIALOG.COMFIRMUPLOAD.TITLE"),
                langProperties.getProperty("DIALOG.COMFIRMUPLOAD.MESSAGE1") + " '" +
                targetName + "'  " + langProperties.getProperty("DIALOG.COMFIRMUPLOAD.MESSAGE2"), true);

            if (!doTransfer) {
                // A declined upload clears the remote target so it is not reused next time.
                ftpClient.setRemoteTarget("");
                return;
            }
        }

        try {
            // The client runs the transfer; exceptions are printed, not shown to the user.
            ftpClient.uploadFiles(uploadItems);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------
    // downloads the selected files from the server.
    //----------------------------------------------------------------

    public void download() {

        if (ftpClient.isBusy()) {
            return;
        }

        if (!ftpClient.canRefresh()) {
            DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                          langProperties.getProperty("DIALOG.ERROR.NOTCONNECTED"),
                                          true);
            return;
        }

        Vector downloadItems = collectRemoteSelection(true);

        // A null selection means there is no current remote path; it returns without a message,
        // unlike an empty selection.
        if (downloadItems == null) {
            return;
        }

        if (downloadItems.size() == 0) {
            DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                          langProperties.getProperty("DIALOG.ERROR.SELECT"),
                                          true);
            return;
        }

        if (confirmTransfers) {

            String targetName = "";

            // The confirmation names the client's target directory, or the current local path when
            // none is set.
            if (!ftpClient.getTargetDir().equals("")) {
                targetName = ftpClient.getTargetDir();
            } else {
                targetName = ftpClient.getCurrentPath();
            }

            // On a Windows host a bare "\" target is shown as "C:\".
            if (ftpClient.isWindowsHost()) {
                if (targetName.equals("\\")) {
                    targetName = "C:\\";
                }
            }

            boolean doTransfer =
                DialogHelper.confirm(getParentFrame(),
                                     langProperties.getProperty("DIALOG.COMFIRMDOWNLOAD.TITLE"),
                langProperties.getProperty("DIALOG.COMFIRMDOWNLOAD.MESSAGE1") +
                " '" + targetName + "'  " +
                langProperties.getProperty("DIALOG.COMFIRMDOWNLOAD.MESSAGE2"),
                true);

            if (!doTransfer) {
                // A declined download clears the target directory.
                ftpClient.setTargetDir("");
                return;
            }
        }

        try {
            ftpClient.downloadFiles(downloadItems);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //------------------------------------------------
    // Compute overall automated binary mode
    //------------------------------------------------

    public int getStatus() {

        // Auto mode is reported without looking at the checkboxes, which may be hidden in that
        // mode; otherwise the ASCII box decides between ASCII and binary.
        if (asciiBinMode == MODE_AUTO) {
            return MODE_AUTO;
        }
        if (asciiCheckbox.getState()) {
            return MODE_ASCII;
        } else {
            return MODE_BINARY;
        }
    }

    //---------------------------------------------------------------------------
    // Open remote selected file for viewing in separate window
    //---------------------------------------------------------------------------

    public void openRemoteSelection() {
        openRemote(false);
    }

    /**
     * The boolean argument is passed on to the client's asynchronous open.
     */
    public void openRemote(boolean registerClosingHandler) {

        if (ftpClient.isBusy()) {
            return;
        }

        if (!ftpClient.canRefresh()) {
            DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                          langProperties.getProperty("DIALOG.ERROR.NOTCONNECTED"),
                                          true);
            return;
        }

        Vector execItems = getRemoteSelection();

        if (execItems == null) {
            return;
        }

        if (execItems.size() == 0) {
            DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                          langProperties.getProperty("DIALOG.ERROR.SELECT"),
                                          true);
        } else {
            if (!ftpClient.isBusy() && execItems.size() != 0) {

                Object nullObj = null;

                // Only the first selected entry is opened, and only when it does not end with the
                // separator, so a directory opens nothing.
                String fileName = (String) execItems.elementAt(0);

                if (!fileName.endsWith(ftpClient.getPathSeparator())) {
                    ftpClient.openRemoteFileAsync(fileName,registerClosingHandler);
                }
            }
        }
    }

    //-----------------------------------------------------------------------
    // Open local selected file for viewing
    //-----------------------------------------------------------------------

    public void openLocal(boolean registerClosingHandler) {

        // Opens the first local selection with no busy or connection check, since it works only on
        // local files.
        Vector execItems = getLocalSelection();

        if (execItems.size() == 0) {
            DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                          langProperties.getProperty("DIALOG.ERROR.SELECT"),
                                          true);
        } else {

            Object nullObj = null;

            if (execItems != null) {
                if (execItems.size() > 0) {
                    String fileName = (String) execItems.elementAt(0);
                    ftpClient.openLocalFileAsync(fileName, registerClosingHandler);
                }
            }
        }
    }

    public void openLocalSelection() {
        openLocal(false);
    }

    //---------------------------------------------------------------
    // Update the remote label with the host name
    //---------------------------------------------------------------

    public void updateRemoteLabel() {

        // A non-empty hostOverride wins over serverName for both the header label and the tree
        // title.
        if (!hostOverride.equals("")) {

            remoteLabel.setText(hostOverride);
            remoteTree.setTitle(hostOverride);

        } else {

            remoteLabel.setText(serverName);
            remoteTree.setTitle(serverName);
        }
    }

    //---------------------------
    // Change directory locally
    //---------------------------

    public void changeLocalDir() {

        String targetDir = askInput(getParentFrame(),langProperties.getProperty("DIALOG.CHANGEDIR.LOCAL.TITLE"),
                             langProperties.getProperty("DIALOG.CHANGEDIR.MESSAGE"),false,true);

        if (targetDir == null) {
            return;
        }

        // Input naming an existing path is used as given; anything else is taken relative to the
        // current directory. Example: "docs" under "/home/u" becomes "/home/u/docs".
        if (!(new File(targetDir).exists())) {
            targetDir = ftpClient.getCurrentPath() + ftpClient.getLocalSeparator() + targetDir;
        }

        if (!ftpClient.changeDirectory2(targetDir)) {

            showMessage(langProperties.getProperty("DIALOG.ERROR.TITLE"),
                langProperties.getProperty("DIALOG.CHANGEDIR.ERROR") + " " + targetDir);
        }


        // The listing is reloaded even after a failed change, so the tree matches the client's
        // actual directory.
        refreshLocalListing();
    }

    //--------------------------------------
    // Change directory on remote host
    //--------------------------------------

    public void changeRemoteDir() {

        if (ftpClient.isBusy()) {
            return;
        }

        if (!ftpClient.canRefresh()) {
            DialogHelper.message(getParentFrame(), langProperties.getProperty("DIALOG.ERROR.TITLE"),
                langProperties.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
            return;
        }

        // The prompt is prefilled with the current remote path.
        String targetDir = askInputWithDefault(getParentFrame(), langProperties.getProperty("DIALOG.CHANGEDIR.REMOTE.TITLE"),
             langProperties.getProperty("DIALOG.CHANGEDIR.MESSAGE"),
             ftpClient.refreshValue(false), false, true);

        if (targetDir == null) {
            return;
        }

        // The error is not shown when the failure left a reconnect pending, since actionPerformed
        // will handle that reconnect.
        if (!ftpClient.changeDirectory(targetDir) && !ftpClient.isPendingRefresh()) {
            showMessage(langProperties.getProperty("DIALOG.ERROR.TITLE"),
                        langProperties.getProperty("DIALOG.CHANGEDIR.ERROR") + " " + targetDir);
        }

        refreshRemoteListing();
    }

    //-------------------------------------------------------------------
    // Make a remote directory
    //-------------------------------------------------------------------

    public void makeRemoteDir() {

        if (ftpClient.isBusy()) {
            return;
        }

        if (!ftpClient.canRefresh()) {
            DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                langProperties.getProperty("DIALOG.ERROR.NOTCONNECTED"),
                                true);
            return;
        }

        // The current path is read before the prompt; if reading it left a reconnect pending, the
        // method stops without asking.
        String currentDir = ftpClient.refreshValue(false);

        if (ftpClient.isPendingRefresh()) {
            return;
        }

        String fileName   = askInput(getParentFrame(),
                            langProperties.getProperty("DIALOG.MAKEDIR.REMOTE.TITLE"),
                            langProperties.getProperty("DIALOG.MAKEDIR.MESSAGE"),
                            false,true);

        // Example: current path "/pub" and name "new" create "/pub/new".
        if (!currentDir.endsWith(ftpClient.getPathSeparator())) {
            currentDir = currentDir + ftpClient.getPathSeparator();
        }

        if (fileName == null) {
            return;
        }

        if (ftpClient.makeRemoteDirectory(currentDir + fileName)) {
            // The cached listing is dropped before the reload so the new directory appears and can
            // then be selected.
            ftpClient.invalidateCache(ftpClient.refreshValue(false));
            refreshRemoteListing();
            remoteTree.selectItem(fileName + ftpClient.getPathSeparator());
        } else {
            DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                langProperties.getProperty("DIALOG.MAKEDIR.ERROR"),
                                true);
        }

    }

    //--------------------------------------------------------------------
    // Refresh the remote file listing
    //--------------------------------------------------------------------

    public void refreshRemoteListing() {

        if (ftpClient.isBusy()) {
            return;
        }

        if (!ftpClient.canRefresh()) {
            DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                 langProperties.getProperty("DIALOG.ERROR.NOTCONNECTED"),
                                 true);
            return;
        }

        updateRemoteLabel();
        // The label is updated before listing so it shows the host even if the listing fails.
        Vector uploadItems = ftpClient.listCurrentFiles();

        String remote = ftpClient.refreshValue(false);

        if (remote.equals("")) {
            remote = ftpClient.getPathSeparator();
        }

        // A null listing leaves the tree and path field unchanged and only reports the error.
        if (uploadItems == null) {
            showMessage(langProperties.getProperty("DIALOG.ERROR.TITLE"),
                        langProperties.getProperty("DIALOG.ERROR.FILELISTING"));
        } else {
            remotePathField.setText(remote);
            remoteTree.setItems(uploadItems);
        }
    }

    //------------------------------------------------
    // Send a raw site request to the ftp server site.
    //------------------------------------------------

    public void sendSiteCommand() {

        if (ftpClient.isBusy()) {
            return;
        }

        if (!ftpClient.canRefresh()) {
            DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                          langProperties.getProperty("DIALOG.ERROR.NOTCONNECTED"),true);
            return;
        }

        String siteCommand = askInput(getParentFrame(),langProperties.getProperty("DIALOG.SITE.TITLE"),
                                               langProperties.getProperty("DIALOG.SITE.MESSAGE"),
                                               false,true);

        if (siteCommand == null) {
            return;
        }

        // The user's text goes to the server unchanged; any reply handling is left to the client.
        ftpClient.sendCommand(siteCommand);
    }

    //-----------------------------------------------------------------------
    // Append text to the log area, trimming it when it grows large
    //-----------------------------------------------------------------------

    public void showStatus2(String line) {

        String buffer = logArea.getText();

        // When the log reaches 25000 bytes in the platform encoding, the first 5000 characters are
        // dropped before appending. Example: a 26000-character ASCII log keeps its last 21000
        // characters plus the new line.
        if (buffer.getBytes().length >= 25000) {
            String newBuffer = buffer.substring(5000,buffer.length());
            logArea.setText(newBuffer);
        }

        logArea.append(line);

        // In debug mode the same text is also echoed to standard output.
        if (debug) {
            System.out.print(line);
        }
    }

    //----------------------------------------------------------------------
    // Do applet-wide security exception handling here, if you can.
    //----------------------------------------------------------------------

    public void display(Throwable t) {
    }

    //-----------------------------------------------------------------
    // Internal helper methods --
    //-----------------------------------------------------------------

    public void openHelp() {
        showDocument2(helpUrl,"_blank");
    }

    //-----------------------------------------------------------------------
    // Application asks question-- User confirms and proceeds if supplied.
    //-----------------------------------------------------------------------

    public boolean confirm(String title, String message) {
        return DialogHelper.confirm(getParentFrame(),title,message,true);
    }

    //-------------------------------------
    // When file exists, consult listener
    //-------------------------------------

    public int showConfirmResume(String title, String message) {
        // Asked by the client when a file already exists. The auto flags answer 0 or 3 without a
        // dialog; otherwise the yes/no/all dialog's answer is returned unchanged.
        if (autoSkipResume) {
            return 0;
        }

        if (autoRenameResume) {
            return 3;
        }

        int answer = DialogHelper.runYesNoAllInFrame(getParentFrame(),
        title, message, true);

        return answer;
    }

    public int askYesNoAll(String title, String message) {

        // Without confirmRetry the answer is always 0 and no dialog is shown.
        if (confirmRetry) {
                return DialogHelper.chooseYesNoAll(getParentFrame(),title,message,true);
        } else {
            return 0;
        }
    }

    //----------------------------------------------------------------------
    // Shows a modal or modeless message dialog.
    //----------------------------------------------------------------------

    public void showMessageDialog(String title,String message, boolean modal) {
        DialogHelper.message(getParentFrame(),title,message,modal);
    }

    public void showMessage(String title,String message) {
        DialogHelper.message(getParentFrame(),title,message,false);
    }

    /**
     * Only one busy dialog is tracked: a new one replaces the reference to the previous one, and
     * dismissBusy closes just the latest.
     */
    public void showInfo(String message) {

        setCursor(new Cursor(Cursor.WAIT_CURSOR));

        busyDialog = new BusyDialog(getParentFrame(),
                                    loadImage("/images/busy.gif"),
                                    getProperties().getProperty("DIALOG.BUSY.TITLE"),
                                    message);
    }

    public void showBusyDialog(BusyTask task,String message) {

        setCursor(new Cursor(Cursor.WAIT_CURSOR));

        // The task-bound form shows a cancel button with the language's cancel text.
        busyDialog = new BusyDialog(task,
                                    getParentFrame(),
                                    loadImage("/images/busy.gif"),
                                    getProperties().getProperty("DIALOG.BUSY.TITLE"),
                                    message,
                                    true,
                                    getProperties().getProperty("DIALOG.CANCEL"));
    }

    public void dismissBusy() {
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        if (busyDialog != null) {
            busyDialog.setVisible(false);
            busyDialog.dispose();
            busyDialog = null;
        }
    }

    //-----------------------------------------------------------------
    // Shows the progress of a transferring item.
    //-----------------------------------------------------------------

    public void showProgress(TransferItem item) {

        // The first transfer creates the dialog; later ones point the existing dialog at the new
        // item and reset it.
        if (progressDialog == null) {
            progressDialog = new CancelableTransferDialog(item,this,getParentFrame(),
                                                          totalProgress);
            progressDialog.setVisible(true);
        } else {
            progressDialog.setModel(item);
            progressDialog.reset();
        }

        progressDialog.setConfirmOnCancel(confirmOnCancel);

        if (!progressDialog.isVisible()) {
            progressDialog.setVisible(true);
        }

        // The dialog and this applet both observe the item: the dialog shows progress, and update
        // uses transferTask to detect the end or cancellation.
        transferTask = item;
        item.addObserver(progressDialog);
        item.addObserver(this);
    }

    public void hideProgress() {

         // The dialog is reset, hidden and disposed, and the field is cleared so the next
         // showProgress builds a fresh dialog.
         if (progressDialog != null) {
            progressDialog.reset();
            progressDialog.setVisible(false);
            progressDialog.hide();
            progressDialog.dispose();
            progressDialog = null;
        }
    }

    public boolean isProgressVisible() {
        if (progressDialog != null && progressDialog.isVisible()) {
            return true;
        } else {
            return false;
        }
    }

    //---------------------------------------------------------------
    // Command shortcut : Save a directory listing of the remote files
    //---------------------------------------------------------------

    public void saveLocalDirInfo() {

        if (ftpClient.isBusy()) {
            return;
        }

        if (!ftpClient.canRefresh()) {
            DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                          langProperties.getProperty("DIALOG.ERROR.NOTCONNECTED"),
                                          true);
            return;
        }

        PrintWriter writer = null;
        try {

            if (ftpClient.getPlatformType() != 2 &&
                ftpClient.getPlatformType() != 3) {
                PrivilegeManager.enablePrivilege("UniversalPropertyRead");
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
                PrivilegeManager.enablePrivilege("UniversalConnect");
                PrivilegeManager.enablePrivilege("UniversalAccept");
                PrivilegeManager.enablePrivilege("UniversalExecAccess");
            }

            setCursor(new Cursor(Cursor.WAIT_CURSOR));

            String tempPath = ftpClient.getTempDirectory() +
                              ftpClient.getLocalSeparator() + "dirinfo.txt";

            File dirFile = new File(tempPath);
            writer = new PrintWriter(new FileWriter(dirFile));

            Object nullObj = null;

            Vector entries;

            // listRecursive picks the dated remote listing; otherwise the plain entry listing is
            // used.
            if (listRecursive) {
                entries = ftpClient.listRemoteWithDates();
            } else {
                entries = ftpClient.listEntries();
            }

            for (int n = 0; n < entries.size(); n++) {
                String line = (String) entries.elementAt(n);
                writer.println(line );
            }

            writer.flush();
            writer.close();

            // The file is closed before it is opened, so the viewer sees all the lines.
            ftpClient.openLocalFile(tempPath);

            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        } catch (Exception e) {

            // On any failure the writer is closed if it was created and the cursor restored; the
            // error message is skipped when a reconnect is pending.
            if (writer != null) {
                writer.close();
            }
            e.printStackTrace();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

            if (!ftpClient.isPendingRefresh()) {
                showMessage(langProperties.getProperty("DIALOG.ERROR.TITLE"),
                langProperties.getProperty("DIALOG.DIRINFO.ERROR"));
            }

        }

    }

    //------------------------------------------------------
    // Command shortcut : Save a directory listing of the local files
    //------------------------------------------------------

    public void saveRemoteDirInfo() {

        PrintWriter writer = null;
        try {

            if (ftpClient.getPlatformType() != 2 &&
                ftpClient.getPlatformType() != 3) {
                PrivilegeManager.enablePrivilege("UniversalPropertyRead");
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
                PrivilegeManager.enablePrivilege("UniversalConnect");
                PrivilegeManager.enablePrivilege("UniversalAccept");
                PrivilegeManager.enablePrivilege("UniversalExecAccess");
            }

            setCursor(new Cursor(Cursor.WAIT_CURSOR));

            String tempPath = ftpClient.getTempDirectory() +
                              ftpClient.getLocalSeparator() + "dirinfo.txt";

            File dirFile = new File(tempPath);
            writer = new PrintWriter(new FileWriter(dirFile));

            Object nullObj = null;

            Vector entries;

            // listRecursive picks the dated local listing; otherwise the listing with sizes is
            // used.
            if (listRecursive) {
                entries = ftpClient.listLocalWithDates();
            } else {
                entries = ftpClient.listLocalWithSizes();
            }

            for (int n = 0; n < entries.size(); n++) {
                String line = (String) entries.elementAt(n);
                writer.println(line);
            }

            writer.flush();
            writer.close();

            ftpClient.openLocalFile(tempPath);

            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        } catch (Exception e) {

            if (writer != null) {
                writer.close();
            }
            e.printStackTrace();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            showMessage(langProperties.getProperty("DIALOG.ERROR.TITLE"),
                        langProperties.getProperty("DIALOG.DIRINFO.ERROR"));
        }
    }

    //---------------------------------------------------------------------------
    // Handle deleting a selected local file.
    //---------------------------------------------------------------------------

    public void deleteLocal() {

        Vector deleteItems = getLocalSelection();

        if (deleteItems.size() == 0) {
            DialogHelper.message(getParentFrame(), langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                 langProperties.getProperty("DIALOG.ERROR.SELECT"), true);
        } else {

            // When the client's overwrite setting is on, local deletes skip the confirmation.
            boolean doDelete = ftpClient.isOverwrite();

            if (!doDelete) {
                doDelete = DialogHelper.confirm(getParentFrame(),
                    langProperties.getProperty("DIALOG.DELETE.TITLE"),
                                                langProperties.getProperty("DIALOG.DELETE.MESSAGE"),
                                                true);
            }

            if (deleteItems.size() != 0 && doDelete) {
                try {
                    ftpClient.deleteLocalFiles(deleteItems);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
    }

    //---------------------------------------------------------------------------
    // Handle deleting a selected remote file.
    //---------------------------------------------------------------------------

    public void deleteRemote() {

        if (ftpClient.isBusy()) {
            return;
        }

        if (!ftpClient.canRefresh()) {
            DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                 langProperties.getProperty("DIALOG.ERROR.NOTCONNECTED"),
                                 true);
            return;
        }

        Vector deleteItems = getRemoteSelection();

        if (deleteItems == null) {
            return;
        }

        if (deleteItems.size() == 0) {
            DialogHelper.message(getParentFrame(), langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                 langProperties.getProperty("DIALOG.ERROR.SELECT"), true);

        } else {

            // Remote deletes always ask first, whatever the overwrite setting.
            boolean doDelete = DialogHelper.confirm(getParentFrame(),
                                                    langProperties.getProperty("DIALOG.DELETE.TITLE"),
                                                    langProperties.getProperty("DIALOG.DELETE.MESSAGE"),
                                                    true);

            if (deleteItems.size() != 0 && doDelete) {
                try {
                    // The cached listing is dropped before the delete starts so the next refresh
                    // reads the server.
                    ftpClient.invalidateCache(ftpClient.refreshValue(false));
                    ftpClient.startDelete(deleteItems);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    // Gets the list of local files.
    //--------------------------------------------------------------------------

    public void refreshLocalListing() {

        if (ftpClient.getPlatformType() != 2 &&
            ftpClient.getPlatformType() != 3) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }

        // Reloads the local tree from the client's current directory and revalidates its panel so
        // the new rows are laid out.
        Vector listing = ftpClient.listAll();
        localPathField.setText(ftpClient.getCurrentPath());
        localTree.setItems(listing);
        localTreePanel.validate();
    }

    //---------------------------------------------------------------------------
    // Rename a selected local file
    //---------------------------------------------------------------------------

    public void renameLocal() {

        Object nullObj = null;

        Vector renameItems = getLocalSelection();

        if (renameItems.size() == 0) {
            DialogHelper.message(getParentFrame(),
                langProperties.getProperty("DIALOG.ERROR.TITLE"),
                langProperties.getProperty("DIALOG.ERROR.SELECT"),true);
            return;
        } else {

            if (renameItems.size() == 0) {
                return;
            }

            // The old name is the full path built by getLocalSelection, while the dialog is
            // prefilled with the raw tree entry text.
            String oldName = (String) renameItems.elementAt(0);
            String newName = askInputWithDefault(getParentFrame(),
                     langProperties.getProperty("DIALOG.RENAME.LOCAL.TITLE"),
                     langProperties.getProperty("DIALOG.RENAME.MESSAGE"),
                     localTree.getSelectedItems().elementAt(0).toString(),
                     false,true);

            if (newName == null) {
                return;
            }

            String currentDir = ftpClient.getCurrentPath();

            // The new name is taken relative to the current directory. Example: "/home/u" and
            // "b.txt" give "/home/u/b.txt".
            if (!currentDir.endsWith(ftpClient.getPathSeparator())) {
                currentDir += ftpClient.getLocalSeparator();
            }

            if (ftpClient.renameLocalFile(oldName, currentDir + newName)) {
                DialogHelper.message(getParentFrame(), langProperties.getProperty("DIALOG.SUCCESS.TITLE"),
                            langProperties.getProperty("DIALOG.RENAME.SUCCESS"),
                            true);
            } else {
                DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                         langProperties.getProperty("DIALOG.RENAME.ERROR"),
                         true);
            }

            // The listing is reloaded after success or failure.
            refreshLocalListing();
        }
    }

    //---------------------------------------------------------------------------
    // Rename a selected remote file
    //---------------------------------------------------------------------------

    public void renameRemote() {

        if (ftpClient.isBusy()) {
            return;
        }

        if (!ftpClient.canRefresh()) {
            DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                          langProperties.getProperty("DIALOG.ERROR.NOTCONNECTED"),
                                          true);
            return;
        }

        Object nullObj = null;
        Vector renameItems = getRemoteSelection();

        if (renameItems == null) {
            return;
        }

        if (renameItems.size() == 0) {
            DialogHelper.message(getParentFrame(), langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                 langProperties.getProperty("DIALOG.ERROR.SELECT"),
                                 true);
            return;
        } else {

            if (renameItems.size() == 0) {
                return;
            }

            String oldName = (String) renameItems.elementAt(0);
            String newName = askInputWithDefault(getParentFrame(),
                                      langProperties.getProperty("DIALOG.RENAME.REMOTE.TITLE"),
                                      langProperties.getProperty("DIALOG.RENAME.MESSAGE"),
                                      remoteTree.getSelectedItems().elementAt(0).toString(),
                                      false,true);
            if (newName == null) {
                return;
            }

            // The new remote name is joined to the current remote path in the same way; success or
            // failure is reported, then the cache for the path is dropped and the tree reloaded.
            String currentDir = ftpClient.refreshValue(false);

            if (!currentDir.endsWith(ftpClient.getPathSeparator())) {
                currentDir += ftpClient.getPathSeparator();
            }

            if (ftpClient.renameRemoteFile(oldName, currentDir + newName)) {
                DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.SUCCESS.TITLE"),
                                     langProperties.getProperty("DIALOG.RENAME.SUCCESS"),
                                     true);
            } else {
                DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                     langProperties.getProperty("DIALOG.RENAME.ERROR"),
                                     true);
            }

            ftpClient.invalidateCache(ftpClient.refreshValue(false));
            refreshRemoteListing();
        }
    }

    public String askInputWithDefault(Frame parent, String title,
                                      String message, String value,
                                      boolean allowCancel, boolean defaultOk) {

        return DialogHelper.inputWithValue(parent,title,message,value,allowCancel,defaultOk);
    }

    //----------------------------------------------------------------------
    // Asks the user for a line of input.
    //----------------------------------------------------------------------

    public String askInput(Frame parent, String title, String message,
                           boolean allowCancel, boolean defaultOk) {
        // Same as askInputWithDefault with an empty starting value.
        return askInputWithDefault(parent,title,message,"",allowCancel,defaultOk);
    }

    //------------------------------------------------------------------------
    // Make a directory locally
    //------------------------------------------------------------------------

    public void makeLocalDir() {

        // Unlike makeRemoteDir, the prompt runs before the null check, and a cancelled prompt
        // returns without creating anything.
        String currentDir = ftpClient.getCurrentPath();

        String fileName   = askInput(getParentFrame(),
                            langProperties.getProperty("DIALOG.MAKEDIR.LOCAL.TITLE"),
                            langProperties.getProperty("DIALOG.MAKEDIR.MESSAGE"),
                            false,true);

        if (!currentDir.endsWith(ftpClient.getLocalSeparator())) {
            currentDir = currentDir + ftpClient.getPathSeparator();
        }

        if (fileName == null) {
            return;
        }

        // On success the tree is reloaded and the new directory, named with a trailing local
        // separator, is selected.
        if (ftpClient.makeLocalDirectory(currentDir + fileName)) {
            refreshLocalListing();
            localTree.selectItem(fileName + ftpClient.getLocalSeparator());
        } else {
            DialogHelper.message(getParentFrame(),langProperties.getProperty("DIALOG.ERROR.TITLE"),
                                 langProperties.getProperty("DIALOG.MAKEDIR.ERROR"),
                                 true);
        }
    }

    public boolean isSecure() {
        return false;
    }

    public boolean isBusy() {
        return false;
    }

    public boolean confirmContinue() {
        return false;
    }

    public boolean redirectOtherError() {
        return false;
    }

    public void setCookie(String name, String value) {

        // Cookies are written through the page's document.cookie only on platform types other than
        // 2 and 3; on those two nothing is stored.
        if (ftpClient.getPlatformType() != 2 &&
            ftpClient.getPlatformType() != 3) {

            try {

                Calendar expires = null;

                expires = Calendar.getInstance();

                //----------------------------------------------------
                // Cookie expires in one month.
                //----------------------------------------------------

                expires.add(2,1);
                String expirationString = "; expires=" + expires.getTime().toString();
                JSObject win = (JSObject) JSObject.getWindow(this);
                JSObject doc = (JSObject) win.getMember("document");

                String cookieString = name + "=" + value + expirationString;
                doc.setMember("cookie", cookieString);

            } catch (Exception e) {
                System.out.println("Error setting cookie");
            }
        }
    }

    /**
     * Returns "?" when the cookie string is empty or cannot be read, and "" on platform types 2
     * and 3. Neither holds a "name=" pair, so getCookie then returns "".
     */
    public String getCookies() {

        if (ftpClient.getPlatformType() != 2 &&
            ftpClient.getPlatformType() != 3) {

            try {

                JSObject win = (JSObject) JSObject.getWindow(this);
                JSObject doc = (JSObject) win.getMember("document");

                String cookies = (String) doc.getMember("cookie");

                if (cookies.length() <= 0) {
                    return "?";
                } else {
                    return cookies;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return "?";
            }
        }

        return "";
    }

    /**
     * Finds the first "name=" in the cookie string and returns the text up to the next ';' or the
     * end. Example: "UFTP.user=bob; UFTP.port=21" with name "UFTP.port" gives "21".
     */
    public String getCookie(String name) {

        String cookies = getCookies();
        String prefix = name + "=";

        if (cookies.length() > 0) {
            int begin = cookies.indexOf(prefix);
            if (begin != -1) { // cookie started with name of interest
                begin += prefix.length(); // first char of cookie value
                int end = cookies.indexOf(";", begin);
                if (end == -1) {
                    end = cookies.length(); // last cookie in this cookie string
                }
                return cookies.substring(begin, end);
            }
        }
        return "";
    }

    /**
     * Joins the local listing into one string, turning backslashes into slashes and ending each
     * entry with '|'. Example: "C:\a" and "b\" give "C:/a|b/|".
     */
    public String getLocalPathsString() {

        String paths = "";
        Vector items = ftpClient.listAll();

        for (int n = 0; n < items.size(); n++) {
            String path = items.elementAt(n).toString();
            paths += path.replace('\\','/') + "|";
        }

        return paths;
    }

    /**
     * Returns 1 when the local directory changed and 0 otherwise. On backslash systems, slashes
     * are converted and the text trimmed before a trailing separator is removed. Example:
     * "C:/data/" becomes "C:\data".
     */
    public int changeDir(String path) {

        String work = path;

        if (ftpClient.getLocalSeparator().compareTo("\\") == 0) {
            work = work.replace('/','\\');
            work = work.trim();
        }

        if(work.endsWith(ftpClient.getLocalSeparator())) {
            work = work.substring(0,work.length() - 1);
        }

        if (ftpClient.changeDirectory2(work)) {
            return 1;
        }

        return 0;
    }

    /**
     * Gives the current local path with every backslash turned into a slash.
     */
    public String getLocalPathSlashed() {

        String path = ftpClient.getCurrentPath();
        return path.replace('\\', '/');
    }

    /**
     * Moves the client up one local level without reloading the tree.
     */
    public void goUpLocal() {
        ftpClient.goUpDirectory();
    }

    /**
     * Opens a local file through the client.
     */
    public void launchFile(String file) {
        ftpClient.openLocalFile(file);
    }

    //-------------------------------------------------------------------
    // update button availability from the client state
    //-------------------------------------------------------------------

    public void updateButtons() {

        int remotesel = remoteTree.getSelectionCount();
        int localsel  = localTree.getSelectionCount();

        // When the client allows no operation, only connect is enabled among the connection
        // buttons, and every remote action and put are disabled.
        if (!ftpClient.isOperationAllowed(false)) {

            disconnectButton.setEnabled(false);
            connectButton.setEnabled(true);

            putButton.setEnabled(false);
            syncButton.setEnabled(false);
            getButton.setEnabled(false);
            remoteDeleteButton.setEnabled(false);
            remoteViewButton.setEnabled(false);
            remoteDirInfoButton.setEnabled(false);
            remoteRefreshButton.setEnabled(false);
            remoteRenameButton.setEnabled(false);
            remoteChangeDirButton.setEnabled(false);
            remoteMakeDirButton.setEnabled(false);
            siteButton.setEnabled(false);

        } else {

            syncButton.setEnabled(true);

            // Put needs at least one local selection, while sync, make-directory, site, dir-info,
            // refresh and change-directory need only the connection.
            if (localsel >= 1) {
                putButton.setEnabled(true);
            } else {
                putButton.setEnabled(false);
            }

            connectButton.setEnabled(false);
            disconnectButton.setEnabled(true);

            remoteMakeDirButton.setEnabled(true);
            siteButton.setEnabled(true);
            remoteDirInfoButton.setEnabled(true);
            remoteRefreshButton.setEnabled(true);
            remoteChangeDirButton.setEnabled(true);

            // Get and delete work on any number of remote entries; view and rename only on exactly
            // one.
            if (remotesel == 1) {
                getButton.setEnabled(true);
                remoteDeleteButton.setEnabled(true);
                remoteViewButton.setEnabled(true);
                remoteRenameButton.setEnabled(true);
            } else if (remotesel > 1) {
                getButton.setEnabled(true);
                remoteDeleteButton.setEnabled(true);
                remoteViewButton.setEnabled(false);
                remoteRenameButton.setEnabled(false);
            } else if (remotesel == 0) {
                getButton.setEnabled(false);
                remoteDeleteButton.setEnabled(false);
                remoteViewButton.setEnabled(false);
                remoteRenameButton.setEnabled(false);
            }
        }

        // The local buttons depend only on the local selection count, not on the connection:
        // rename and view need exactly one entry, delete at least one.
        dirInfoButton.setEnabled(true);
        refreshButton.setEnabled(true);
        changeDirButton.setEnabled(true);
        makeDirButton.setEnabled(true);

        if (localsel == 1) {

            renameButton.setEnabled(true);
            deleteButton.setEnabled(true);
            localViewButton.setEnabled(true);

        } else if (localsel > 1) {

            renameButton.setEnabled(false);
            deleteButton.setEnabled(true);
            localViewButton.setEnabled(false);

        } else if (localsel == 0) {

            renameButton.setEnabled(false);
            deleteButton.setEnabled(false);
            localViewButton.setEnabled(false);
        }
    }

    //-----------------------------------------------------------------------
    // Counts the occurrences of target in source.
    //-----------------------------------------------------------------------

    static int countOccurrences(String source, String target) {

        int found = 0;
        int newIndex;

        // Counts matches that do not overlap, restarting each search after the previous match.
        // Example: "aaaa" with "aa" gives 2.
        for (int start = 0; (newIndex = source.indexOf(target, start)) != -1; start = newIndex + target.length()) {
            found++;
        }

        return found;
    }

}
