/*
 * Builds and runs an AWT applet front end for a two-pane file transfer client: a local file list
 * and a remote one, each beside a column of buttons, plus a log area, an ASCII/binary choice and a
 * bottom row of transfer buttons. init picks a platform mode and loads language and license state.
 * It then lets configureClient copy applet parameters, cookies and credentials into the
 * FtpSession, and buildMainPanel lays out the components; start fills the local list and may
 * connect at once. Clicks and selections reach actionPerformed and itemStateChanged, which call
 * upload, download, rename, delete and directory helpers on the session and then updateButtons.
 * Connection and transfer progress come back through update as Observable notifications, and
 * fireEvent lets the session ask for list refreshes or a disconnect.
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

import unlimited.b.KeyDecoder;
import unlimited.codec.ParameterDecoder;
import unlimited.support.OptionState;
import unlimited.support.PlaybackState;
import unlimited.filebrowser.AboutDialog;
import unlimited.ui.LinkBanner;
import unlimited.ui.ProgressDialog;
import unlimited.ui.ProgressDialog2;
import unlimited.filebrowser.FileBrowser;
import unlimited.ui.FileItem;
import unlimited.filebrowser.FileListPanel;
import unlimited.ui.ImageCanvas;
import unlimited.ui.ConnectDialog;
import unlimited.filebrowser.MessageBox;
import unlimited.ui.VerticalLayout;
import unlimited.ui.ScrollContainer;
import unlimited.ui.TransferDialog;

/**
 * This class implements the UI and callbacks for the FTP client. 
 */
public class UnlimitedFTPLite extends AppletBase implements ActionListener, ItemListener {

    /**
     * appName, appVersion and buildTimestamp are joined into fullAppName by configureClient;
     * appName also goes into the About dialog title.
     */
    String appName = "UnlimitedFTP Lite";
    String appVersion = "v2.8.5 ";
    /**
     * Placeholder for the build date; left out of the name while it still starts with '#'.
     */
    String buildTimestamp = "#datetimestamp#";
    /**
     * Empty until configureClient runs. With the placeholder timestamp it becomes "UnlimitedFTP
     * Lite v2.8.5 " with a trailing space, because appVersion already ends in one; start prints it
     * to the console and the log.
     */
    String fullAppName = "";

    /**
     * Set by init from isLicensed. When false, init loads ads and buildMainPanel shows a banner,
     * start logs the non-commercial notice, the About button cannot be hidden, and update skips
     * the automatic upload or download after connecting.
     */
    boolean licensed = false;

    /**
     * Cleared by init when the home folder is unreadable; start then opens rejectUrl in the same
     * frame, or shows an error box when rejectUrl is empty.
     */
    boolean permissionGranted = true;
    String rejectUrl = "";

    /**
     * Transfer-type codes kept in transferMode and returned by getTransferType; readParameters
     * maps the ASCBIN values asc, bin and auto onto them.
     */
    public static final int MODE_ASCII = 0;
    public static final int MODE_BINARY = 1;
    public static final int MODE_AUTO = 2;

    public static final int OPTION_DISABLED = 0;
    public static final int OPTION_ENABLED = 1;

    public int pendingMode = MODE_ASCII;

    /**
     * Set by showBusy and showCancellableBusy and taken back out by closeBusyDialog under the lock
     * on this.
     */
    ProgressDialog busyDialog = null;

    public String showRemoteOptions = "true";
    public String showLocalOptions = "true";

    /**
     * When true the button columns use fixed GridLayouts, seven rows on the local side and eight
     * on the remote side; when false they use VerticalLayout.
     */
    public boolean useGridLayout = true;

    /**
     * Colours are kept as comma-separated component strings, the same form readParameters passes
     * to parseColor.
     */
    public String defaultBackground = "255,255,255";
    public String defaultText = "0,0,0";
    public String defaultBorder = "200,200,200";
    public String defaultShadow = "125,125,125";

    /**
     * Not read from parameters in this class. When true, actionPerformed reconnects after a
     * session error without asking, and update retries a finished, failed auto-connect.
     */
    public boolean autoReconnect;
    /**
     * From AUTOCONNECT. It blocks the cookie fallback for user and server, skips the connect
     * dialog when user and host are both known, makes start connect at once, and swaps the connect
     * and disconnect buttons for blank labels.
     */
    public boolean autoConnect;

    /**
     * Compared with the exact string "true" in buildMainPanel; any other value leaves the log area
     * out of the layout, though onStatus still writes into it.
     */
    public String showLogArea = "true";

    /**
     * One of the MODE_ constants, set by readParameters; MODE_AUTO here overrides the checkboxes
     * in getTransferType.
     */
    public int transferMode;
    boolean showAsciiBin = true;
    /**
     * Kept as a string because it is parsed again at each use: the main panel, each button on Mac
     * OS X, and the default header background.
     */
    public String background;
    public boolean skipBanner = false;

    /**
     * From enableCookies; gates reading the user, server and port cookies and, together with
     * platform mode and autoConnect, writing them in connect.
     */
    public boolean enableCookies = true;

    /**
     * When set, readCredentials passes USER and PASS through ParameterDecoder and then codec.
     */
    public boolean encryptParams = false;
    /**
     * Opened by openUrl in a new window ("_blank") when the help button is pressed.
     */
    public String helpLocation = "";

    /**
     * Cleared by disconnect; the CONNECT check in actionPerformed reads client.connected rather
     * than this field.
     */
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

    public boolean showHelpButton = true;
    public boolean showPutButton = true;
    public boolean showGetButton = true;
    public boolean showConnectButton = true;
    public boolean showDisconnectButton = true;
    public boolean showSyncButton = true;
    public boolean showAboutButton = true;
    public boolean showLocalList = true;
    public boolean showRemoteList = true;
    public boolean showLocalAddressBar = true;
    public boolean showRemoteAddressBar = true;
    public boolean showFileInfoBar = false;
    public boolean doubleClickTransfer = true;
    public boolean showStatusBar = false;
    public boolean showCustomButtons = false;
    public boolean incremental = false;
    /**
     * askResume answers 0 without a dialog when suppressPrompts is set, and 3 when only
     * skipAllPrompts is set.
     */
    boolean suppressPrompts = false;
    boolean skipAllPrompts = false;

    boolean enableSafety = true;

    int pendingIndex = 0;

    ImageCanvas connectedIcon = null;
    Label spareLabel;
    Label localTitleLabel;
    Label remoteTitleLabel;
    Label localInfoLabel;
    Label remoteInfoLabel;

    /**
     * When non-empty it replaces serverHost in the remote title, the remote list label and the
     * upload confirmation path.
     */
    String displayHost = "";

    String pendingText = "";

    TextField remotePathField;
    FileItem spareItem;
    TextField localPathField;
    FileItem spareItem2;

    ImageCanvas spareIcon = null;
    ImageCanvas spareIcon2 = null;
    Label statusLabel = new Label("Disconnected.");
    Choice driveChoice;
    boolean classicFileList = false;
    boolean showSizeAndDate = false;

    FileBrowser localBrowser;
    Panel localListPanel = null;
    FileBrowser remoteBrowser;
    Panel remoteListPanel = null;
    boolean spareFlagA = true;
    boolean spareFlagB = true;
    boolean deleteAllowed = true;
    boolean renameAllowed = true;
    boolean openAllowed = true;
    boolean siteAllowed = true;
    boolean localDirInfoAllowed = true;
    boolean spareFlagE = true;
    boolean localUploadAllowed = true;
    boolean downloadAllowed = true;
    boolean localDeleteAllowed = true;
    boolean localRenameAllowed = true;
    boolean localOpenAllowed = true;
    boolean spareFlagF = true;
    boolean spareFlagG = true;
    boolean spareFlagC = false;
    Button putButton;
    Button syncButton;
    Button connectButton;
    Button disconnectButton;
    Button getButton;
    Button localDeleteButton;
    Button localViewButton;
    Button localDirInfoButton;
    Button localRefreshButton;
    Button localRenameButton;
    Button localChangeDirButton;
    Button localMakeDirButton;
    Button spareButton;
    Button remoteDeleteButton;
    Button remoteViewButton;
    Button remoteDirInfoButton;
    Button remoteRefreshButton;
    Button remoteRenameButton;
    Button remoteChangeDirButton;
    Button remoteMakeDirButton;
    Button siteButton;
    Button aboutButton;
    Button helpButton;
    TextArea logArea;
    CheckboxGroup modeGroup;
    Checkbox asciiCheckbox;
    Checkbox binaryCheckbox;
    Checkbox autoCheckbox;
    ProgressDialog2 bannerPanel;
    /**
     * Holds every button from createButtons; buildMainPanel colours and registers each one, and
     * actionPerformed uses membership to restore a clicked button's colours.
     */
    Vector buttonList;
    Panel bottomPanel;
    Vector localFilesVector = new Vector();
    Vector remoteFilesVector = new Vector();
    boolean reconnecting = false;
    /**
     * After a successful connect, update selects pendingSelect by name when it is non-empty, and
     * selects to the end of the remote list when refreshPending is set.
     */
    boolean refreshPending = false;
    String pendingSelect = "";
    /**
     * update starts an automatic upload or download after connecting only when exactly one of
     * these is set and the copy is licensed.
     */
    boolean autoUpload = false;
    boolean autoDownload = false;
    /**
     * askOverwrite asks only when confirmOverwrite is set; confirmTransfer makes uploadSelected
     * and downloadSelected ask before starting.
     */
    boolean confirmOverwrite = false;
    boolean confirmTransfer = false;
    String prefix = "";
    /**
     * Created by initClient, which init calls first; every file, listing and connection call in
     * this class goes through it.
     */
    FtpSession client;
    /**
     * The latest task from connectAsync; update compares the notifying Observable with it to tell
     * connection results from transfer progress.
     */
    FtpClient.ConnectTask connectionHandle = null;
    /**
     * The latest task handed to onTransfer, recognised the same way in update.
     */
    PlaybackState transferTask = null;
    /**
     * Second decoding stage, applied after ParameterDecoder when encryptParams is set.
     */
    KeyDecoder codec = new KeyDecoder();
    /**
     * False only after init stops on the permission check; start and stop then skip all setup and
     * cleanup.
     */
    boolean appReady = true;
    /**
     * connect unscrambles host, user and password once when encryptedCredentials is set, then sets
     * credentialsDecrypted so a reconnect does not unscramble the plain values again.
     */
    boolean encryptedCredentials = false;
    boolean credentialsDecrypted = false;
    String decryptKey = "";
    boolean spareFlagD = true;
    boolean busyFlag = false;
    Point lastPoint = new Point();

    Window ownerWindow = null;

    boolean running = false;

    boolean keepAlive = true;

    Window spareWindow = null;
    boolean updating = false;
    Vector spareVector = new Vector();
    Vector spareVector2 = new Vector();
    Vector spareVector3 = new Vector();
    Vector spareVector4 = new Vector();
    Hashtable spareTable = new Hashtable();
    ImageCanvas secureIcon = null;
    /**
     * One dialog reused for successive transfers by onTransfer and released by closeTransfer.
     */
    TransferDialog transferDialog = null;
    /**
     * Handed to the transfer dialog as its confirm-on-cancel setting in onTransfer.
     */
    boolean autoClose = true;
    /**
     * Picks the date listings instead of the detail listings when writing dirinfo.txt.
     */
    boolean useListingMode = false;
    
    /**
     * Must run before any other code touches client; init calls it first.
     */
    void initClient() {
      client = new FtpSession();
    }

    /**
     * init calls this once and stores the result in licensed.
     */
    boolean isLicensed() {
      return checkLicense("FTPLITE");
    }

    /**
     * Called during application startup.  Reads parameters, client vendor data
     * and configures the user interface.
     */
    public void init() {
      // The platform must be set first; loadLanguage, the permission check and the later setup all
      // consult getPlatformMode. The mapping is plugin 2, Mac 3, Microsoft 1, browser 0.
      initClient();
      if (isNewerJava()) {
        client.setPlatformMode(2);
      } else {
        if (isAppleVendor()) {
          client.setPlatformMode(3);
        } else {
          if (isMicrosoftVendor())
            client.setPlatformMode(1);
          else if (isNetscape())
            client.setPlatformMode(0);
        }
      }
      
      loadLanguage();

      // License state is settled before anything is built, because loadAds, the banner and several
      // later flags depend on it.
      licensed = isLicensed();
      if (!licensed)
        loadAds();

      // A home folder that cannot be read stops init here. No parameters are read and no panel is
      // added, and appReady false makes start show the reject page or message and makes stop skip
      // cleanup.
      if (!isHomeReadable()) {
        rejectUrl = getParamOrDefault("rejectPermissionURL", "");
        permissionGranted = false;
        appReady = false;
        return;
      }

      // Only platform mode 1 gets this extra step, and it runs before configuration.
      if (client.getPlatformMode() == 1)
        openInNewWindowIfOldVm();

      // configureClient must run before addMainPanel, because the layout reads colours,
      // transferMode, autoConnect and other fields that readParameters sets.
      configureClient();
      addMainPanel();
    }
    
    /**
     * userName takes the USER parameter and password the PASS parameter. The user falls back to
     * the UFTP.user cookie only with cookies on and auto-connect off; the password is never read
     * from a cookie. The cookie holds the user name plain, so it skips the decoders.
     */
    public void readCredentials() {
      boolean userFromCookie = false;
      // An empty USER with cookies on and auto-connect off falls back to the saved cookie, e.g. a
      // cookie UFTP.user=guest gives "guest".
      userName = getParamOrDefault("USER", "");
      if (userName.compareTo("") == 0 && enableCookies && !autoConnect) {
        userName = getCookie("UFTP.user");
        userFromCookie = true;
      }

      // Decoding runs ParameterDecoder first and codec second on the same string.
      if (encryptParams && !userFromCookie) {
        userName = ParameterDecoder.decode(userName);
        userName = codec.decode(userName);
      }
      // PASS is read again on every call, so the auto-reconnect path in update replaces any
      // password typed earlier with the parameter value.
      password = getParamOrDefault("PASS", "");
      if (encryptParams) {
        password = ParameterDecoder.decode(password);
        password = codec.decode(password);
      }
    }

    /**
     * Reads parameters and configures the application.
     */
    public void readParameters() {
      // ENCRYPTPARAMETERS, AUTOCONNECT and enableCookies are read first because the server, port
      // and credential fallbacks test them. These comparisons are case-sensitive, so a value of
      // "TRUE" turns each of them off.
      if (getParamOrDefault("ENCRYPTPARAMETERS", "false").equals("true"))
        encryptParams = true;
      else
        encryptParams = false;

      if (getParamOrDefault("AUTOCONNECT", "false").equals("true"))
        autoConnect = true;
      else
        autoConnect = false;

      if (getParamOrDefault("enableCookies", "true").equals("true"))
        enableCookies = true;
      else
        enableCookies = false;

      // Hiding the About button takes both a value other than "true" (in any case) and a license;
      // unlicensed copies always show it.
      if (!getParamOrDefault("showAboutButton", "true").equalsIgnoreCase("true") && licensed)
        showAboutButton = false;
      else
        showAboutButton = true;

      // With no SERVER parameter, the UFTP.server cookie is used only when cookies are on and
      // auto-connect is off.
      serverHost = getParamOrDefault("SERVER", "");
      if (serverHost.compareTo("") == 0 && enableCookies && !autoConnect)
         serverHost = getCookie("UFTP.server");

      // start uses both start directories: the remote one becomes the session's initial remote
      // directory, and the local one is read as a keyword or a path.
      remoteStartDir = getParamOrDefault("REMOTEDIR", "");
      localStartDir = getParamOrDefault("LOCALDIR", "");

      // PORT defaults to "21", so the cookie is consulted only for a malformed value. E.g.
      // PORT=abc with cookies on reads UFTP.port; a missing cookie gives "", which fails to parse
      // and lands on 21.
      try {
        serverPort = Integer.parseInt(getParamOrDefault("PORT", "21"));
      } catch (Exception e) {
        try {
          if (enableCookies)
             serverPort = Integer.parseInt(getCookie("UFTP.port"));
          else
             serverPort = 21;
        } catch (Exception e2) {
           serverPort = 21;
        }
      }

      // Passive mode stays on unless PASSIVE is given and differs from "true".
      if (getParamOrDefault("PASSIVE", "true").equals("true"))
        passiveMode = true;
      else
        passiveMode = false;

      background = getParamOrDefault("BACKGROUND", "255,255,255");
      buttonBackground = parseColor(getParamOrDefault("BUTTONBACKGROUND", "220,220,220"));
      buttonHoverBackground = parseColor(getParamOrDefault("buttonColorOnMouseOver", "200,200,200"));
      buttonText = parseColor(getParamOrDefault("buttonTextColor", "0,0,0"));
      buttonHoverText = parseColor(getParamOrDefault("buttonTextColorOnMouseOver", "0,0,0"));

      headerText = parseColor(getParamOrDefault("headerTextColor", "0,0,255"));
      // The header background defaults to the BACKGROUND string, so one parameter colours both.
      headerBackground = parseColor(getParamOrDefault("headerBackgroundColor", background));
      drivesForeground = parseColor(getParamOrDefault("drivesForegroundColor", "0,0,0"));
      drivesBackground = parseColor(getParamOrDefault("drivesBackgroundColor", "255,255,255"));
      asciiBinText = parseColor(getParamOrDefault("ascBinTextColor", "0,0,0"));

      // Unknown ASCBIN values, e.g. "binary", fall through to MODE_BINARY, the same result as the
      // default "bin".
      String asciiBinMode = getParamOrDefault("ASCBIN", "bin");

      if (asciiBinMode.equals("asc"))
        transferMode = MODE_ASCII;
      else if (asciiBinMode.equals("bin"))
        transferMode = MODE_BINARY;
      else if (asciiBinMode.equals("auto"))
        transferMode = MODE_AUTO;
      else
        transferMode = MODE_BINARY;

      // buildMainPanel can still hide the mode checkboxes later when the mode is auto outside
      // platform mode 3.
      if (getParamOrDefault("showascbin", "true").equals("true"))
        showAsciiBin = true;
      else
        showAsciiBin = false;

      helpLocation = getParamOrDefault("helpLocation", "");
    }

    public void configureClient() {
      // With a filled-in timestamp the stamp follows two spaces, since appVersion already ends in
      // one.
      if (!buildTimestamp.startsWith("#"))
        fullAppName = appName + " " + appVersion + " " + buildTimestamp;
      else
        fullAppName = appName + " " + appVersion;

      // The local side starts in user.home with the platform's file separator; the OS name,
      // version and architecture form the system string that start logs.
      client.setLocalPath(System.getProperty("user.home"));
      client.setPathSeparator(System.getProperty("file.separator"));
      client.setServerSystem(System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));

      // Registers this object so the session can call back into it.
      client.setListener(this);

      // Upload and download buffer sizes default to 512 and 256. These two parses have no
      // fallback, so a non-numeric bufsizeput or bufsizeget throws NumberFormatException out of
      // configureClient and init.
      client.setBufferSize(new Integer(getParamOrDefault("bufsizeput", "512")));
      client.setDownloadBufferSize(Integer.parseInt(getParamOrDefault("bufsizeget", "256")));
      // readParameters must precede readCredentials, which tests encryptParams, enableCookies and
      // autoConnect; maxRetries, retryWait and debug reach the session only after loadSettings has
      // run.
      readParameters();
      readCredentials();
      loadSettings();

      client.setRetryCount(maxRetries);
      client.setRetryDelay(retryWait);
      client.setDebug(debug);

      client.initRootFiles();

      client.initTempPaths();

      // solinger and sotimeout each fall back to -1 when absent or unparsable.
      try {
        client.setPortOverride(Integer.parseInt(getParamOrDefault("solinger", "-1")));
      } catch (Exception e) {
        client.setPortOverride(-1);
      }

      try {
        client.setRetryLimit(Integer.parseInt(getParamOrDefault("sotimeout", "-1")));
      } catch (Exception e) {
        client.setRetryLimit(-1);
      }
      
     // connecttimeout defaults to 20000; an unparsable value skips the call and leaves the
     // session's own timeout.
     try {
       client.setDataTimeout(Integer.parseInt(getParamOrDefault("connecttimeout", "20000")));
     } catch (Exception e) {
       // ignore
     }

      // Proxy setup runs last, after all parameters are read.
      configureProxy();
    }

    /**
     * buildMainPanel runs before add and sets this container's layout to BorderLayout, so the
     * CENTER constraint is honoured.
     */
    public void addMainPanel() {
      add(buildMainPanel(), BorderLayout.CENTER);
    }

    public Panel buildMainPanel() {
      secureIcon = new ImageCanvas(loadImage("/images/nonsecure.gif"));
      // buttonList must exist before createButtons fills it and before the colouring loop below
      // walks it.
      buttonList = new Vector();
      localPathField = new TextField(12);
      localPathField.setBackground(Color.white);
      localPathField.addActionListener(this);
      // Four rows by 95 columns, read-only, with vertical scrolling only; onStatus appends to it
      // and trims it.
      logArea = new TextArea("", 4, 95, TextArea.SCROLLBARS_VERTICAL_ONLY);
      logArea.setEditable(false);
      logArea.setBackground(Color.white);
      logArea.setFont(new Font("Courier", Font.PLAIN, 11));

      localInfoLabel = new Label("", Label.CENTER);
      remoteInfoLabel = new Label("", Label.CENTER);

      localTitleLabel = new Label(messages.getProperty("LABEL.LOCALFILESYSTEM"), Label.CENTER);
      remoteTitleLabel = new Label(messages.getProperty("LABEL.NOHOST"), Label.CENTER);
      localTitleLabel.setForeground(headerText);
      remoteTitleLabel.setForeground(headerText);
      localTitleLabel.setBackground(headerBackground);
      remoteTitleLabel.setBackground(headerBackground);
      localTitleLabel.setFont(new Font("helvetica", Font.BOLD, 12));
      remoteTitleLabel.setFont(new Font("helvetica", Font.BOLD, 12));

      remotePathField = new TextField(12);
      remotePathField.setBackground(Color.white);
      remotePathField.addActionListener(this);
      // Browsers and buttons are created before the layout, which places localListPanel,
      // getRemoteListPanel and the button fields.
      createBrowsers();
      createButtons();
      Panel mainPanel = new Panel(new BorderLayout(5, 5));
      Container topPanel = new Panel(new BorderLayout());
      Container middlePanel = new Panel(new GridLayout(1, 2, 5, 5));
      Container headerRow = new Panel(new GridLayout(1, 2, 5, 5));
      Container localButtonsPanel = new Panel(new BorderLayout(5, 5));

      // The local column holds seven buttons and the remote one eight, the site button included,
      // matching these grid row counts.
      Container localButtonGrid;
      if (useGridLayout)
        localButtonGrid = new Panel(new GridLayout(7, 1, 5, 5));
      else
        localButtonGrid = new Panel(new VerticalLayout(5));

      Container remoteButtonsPanel = new Panel(new BorderLayout(5, 5));

      Container remoteButtonGrid;
      if (useGridLayout)
        remoteButtonGrid = new Panel(new GridLayout(8, 1, 5, 5));
      else
        remoteButtonGrid = new Panel(new VerticalLayout(5));

      Container localPathPanel = new Panel(new BorderLayout(2, 2));
      Container remotePathPanel = new Panel(new BorderLayout(2, 2));

      // HORIZONTAL fill with weight 1.0 stretches the local path field across its panel's width.
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0;
      Container pathFieldPanel = new Panel(new GridBagLayout());
      pathFieldPanel.add(localPathField, constraints);
      localPathPanel.add(pathFieldPanel, BorderLayout.CENTER);
      Container pathFieldPanel2 = new Panel(new GridBagLayout());
      pathFieldPanel2.add(remotePathField, constraints);
      remotePathPanel.add(remotePathField, BorderLayout.CENTER);

      // On Mac OS X each button gets the panel background and elsewhere buttonBackground, the same
      // choice actionPerformed repeats after a click; each also gets this object as its listener.
      for (int i = 0; i < buttonList.size(); i++) {
        Button button = (Button) buttonList.elementAt(i);

        if (client.isMacOSX())
          button.setBackground(parseColor(background));
        else
          button.setBackground(buttonBackground);

        button.setForeground(buttonText);
        button.addActionListener(this);
      }

      Container labelRow = new Panel(new GridLayout(1, 2, 5, 5));
      Container remoteLabelPanel = new Panel(new BorderLayout());
      remoteLabelPanel.add(remoteTitleLabel, BorderLayout.CENTER);

      // showLocalList gates the local header and path panel, and showRemoteList gates the remote
      // ones. A hidden address bar gets an empty Label so the two-column grid keeps its alignment.
      if (showLocalList) {
        if (showLocalAddressBar)
          labelRow.add(localTitleLabel);
        else
          labelRow.add(new Label());
      }

      if (showRemoteList) {
        if (showRemoteAddressBar)
          labelRow.add(remoteLabelPanel);
        else
          labelRow.add(new Label());
      }

      // The banner, added only when unlicensed, takes the centre; the title row goes below it when
      // either address bar is shown.
      Container centerStatusPanel = new Panel(new BorderLayout());

      if (!licensed)
        centerStatusPanel.add(getRandomBanner(), BorderLayout.CENTER);

      if (showLocalAddressBar || showRemoteAddressBar)
        centerStatusPanel.add(labelRow, BorderLayout.SOUTH);

      topPanel.add(centerStatusPanel, BorderLayout.CENTER);

      if (showLocalList)
        headerRow.add(localPathPanel);

      if (showRemoteList)
        headerRow.add(remotePathPanel);

      // Buttons stack top to bottom in this order; the local column sits west of its list and the
      // remote column east of its list.
      localButtonGrid.add(localDeleteButton);
      localButtonGrid.add(localViewButton);
      localButtonGrid.add(localDirInfoButton);
      localButtonGrid.add(localRefreshButton);
      localButtonGrid.add(localRenameButton);
      localButtonGrid.add(localChangeDirButton);
      localButtonGrid.add(localMakeDirButton);

      localButtonsPanel.add(localListPanel, BorderLayout.CENTER);
      localButtonsPanel.add(localButtonGrid, BorderLayout.WEST);

      remoteButtonGrid.add(remoteDeleteButton);
      remoteButtonGrid.add(remoteViewButton);
      remoteButtonGrid.add(remoteDirInfoButton);
      remoteButtonGrid.add(remoteRefreshButton);
      remoteButtonGrid.add(remoteRenameButton);
      remoteButtonGrid.add(remoteChangeDirButton);
      remoteButtonGrid.add(remoteMakeDirButton);
      remoteButtonGrid.add(siteButton);

      remoteButtonsPanel.add(getRemoteListPanel(), BorderLayout.CENTER);
      remoteButtonsPanel.add(remoteButtonGrid, BorderLayout.EAST);
      // GridLayout(1, 2) gives the local and remote halves equal width.
      middlePanel.add(localButtonsPanel);
      middlePanel.add(remoteButtonsPanel);
      Container modePanel = new Panel();
      modeGroup = new CheckboxGroup();

      // A Mac vendor JVM older than Mac OS X 10.2 labels the modes TEXT and DATA, others ASCII and
      // BINARY; binary starts selected.
      if (client.isMacVendorJvm() && !client.isMacOSX102OrLater())
        asciiCheckbox = new Checkbox("TEXT", modeGroup, false);
      else
        asciiCheckbox = new Checkbox("ASCII", modeGroup, false);

      asciiCheckbox.setForeground(asciiBinText);

      if (client.isMacVendorJvm() && !client.isMacOSX102OrLater())
        binaryCheckbox = new Checkbox("DATA", modeGroup, true);
      else
        binaryCheckbox = new Checkbox("BINARY", modeGroup, true);

      binaryCheckbox.setForeground(asciiBinText);
      modePanel.add(asciiCheckbox);
      modePanel.add(binaryCheckbox);

      // Select a transfer mode according to parameter value...
      if (transferMode == MODE_ASCII)
        asciiCheckbox.setState(true);
      else if (transferMode == MODE_BINARY)
        binaryCheckbox.setState(true);
      else if (transferMode == 3 && client.getPlatformMode() == 3) {
        autoCheckbox.setState(true);
      } else {
        // MODE_AUTO (2) also lands here, so BINARY is checked, while getTransferType still reports
        // MODE_AUTO from transferMode.
        binaryCheckbox.setState(true);
      }

      // Starts with the disconnected image; update swaps it for the connected one after a
      // successful connect.
      connectedIcon = new ImageCanvas(loadImage("/images/disconnected.gif"));

      Container buttonPanel = new Panel(new VerticalLayout());
      buttonPanel.add(createButtonPanel());

      // Permissions are pushed into the lists once both exist; the remote list's upload permission
      // is taken from downloadAllowed.
      remoteBrowser.setSiteAllowed(siteAllowed);
      remoteBrowser.setOpenAllowed(openAllowed);
      remoteBrowser.setDeleteAllowed(deleteAllowed);
      remoteBrowser.setRenameAllowed(renameAllowed);
      remoteBrowser.setUploadAllowed(downloadAllowed);
      localBrowser.setDeleteAllowed(localDeleteAllowed);
      localBrowser.setRenameAllowed(localRenameAllowed);
      localBrowser.setOpenAllowed(localOpenAllowed);
      localBrowser.setUploadAllowed(localUploadAllowed);

      // Auto mode outside platform mode 3 hides the ASCII/binary choice entirely; getTransferType
      // ignores the checkboxes in auto mode in any case.
      if (client.getPlatformMode() != 3 && transferMode == MODE_AUTO)
        showAsciiBin = false;

      Container southPanel = new Panel(new BorderLayout());

      if (showAsciiBin)
        southPanel.add(modePanel, BorderLayout.SOUTH);

      if (showFileInfoBar)
        southPanel.add(spareFileInfoPanel(), BorderLayout.NORTH);

      Container bottomArea = new Panel(new BorderLayout());
      bottomArea.add(headerRow, BorderLayout.NORTH);
      bottomArea.add(middlePanel, BorderLayout.CENTER);
      bottomArea.add(southPanel, BorderLayout.SOUTH);

      // Only the exact string "true" shows the log. Otherwise a single-cell GridLayout holds just
      // the button row, and GridLayout ignores the SOUTH constraint.
      if (showLogArea.compareTo("true") == 0) {
        bottomPanel = new Panel(new BorderLayout());
        bottomPanel.add(logArea, BorderLayout.CENTER);
        bottomPanel.add(buttonPanel, BorderLayout.SOUTH);
      } else {
        bottomPanel = new Panel(new GridLayout(1, 1));
        bottomPanel.add(buttonPanel, BorderLayout.SOUTH);
      }

      // The top holds the banner and titles, the centre the path fields, lists and mode choice,
      // and the bottom the log and button row.
      mainPanel.add(topPanel, BorderLayout.NORTH);
      mainPanel.add(bottomArea, BorderLayout.CENTER);
      mainPanel.add(bottomPanel, BorderLayout.SOUTH);
      setLayout(new BorderLayout());
      mainPanel.setBackground(parseColor(background));

      return mainPanel;
    }

    /**
     * Two centred labels, local then remote, placed above the mode choice only when
     * showFileInfoBar is set.
     */
    public Panel spareFileInfoPanel() {
      Panel infoPanel = new Panel(new GridLayout(1, 2, 2, 2));
      infoPanel.add(localInfoLabel);
      infoPanel.add(remoteInfoLabel);

      return infoPanel;
    }

    /**
     * Each call resets the status text to the disconnected message while building the row of
     * security icon, connection icon and label.
     */
    public Panel createLocalStatusPanel() {
      Panel statusPanel = new Panel(new FlowLayout(FlowLayout.LEFT));
      statusLabel.setText(messages.getProperty("MESSAGE.DISCONNECTED"));
      statusPanel.add(secureIcon);
      statusPanel.add(connectedIcon);
      statusPanel.add(statusLabel);
      return statusPanel;
    }

    /**
     * Six equal cells in one row. With autoConnect the connect and disconnect cells become blank
     * labels so the other buttons keep their positions; e.g. autoConnect on and About hidden gives
     * Help, blank, Put, Get, blank, blank.
     */
    public Panel createButtonPanel() {
      Panel panel = new Panel();
      panel.setLayout(new GridLayout(1, 6, 2, 2));

      if (!autoConnect) {
        panel.add(helpButton);
        panel.add(connectButton);
        panel.add(putButton);
        panel.add(getButton);
        panel.add(disconnectButton);
        if (showAboutButton)
          panel.add(aboutButton);
        else
          panel.add(new Label());
      } else {
        panel.add(helpButton);
        panel.add(new Label());
        panel.add(putButton);
        panel.add(getButton);
        panel.add(new Label());

        if (showAboutButton)
          panel.add(aboutButton);
        else
          panel.add(new Label());
      }
      return panel;
    }

    public Panel getRemoteListPanel() {
      return remoteListPanel;
    }

    /**
     * Every button goes into buttonList. Only connect, disconnect and the two make-directory
     * buttons get explicit action commands, which actionPerformed matches by string; the others
     * keep their labels as commands and are matched by source.
     */
    public void createButtons() {
      putButton = new Button(messages.getProperty("BUTTON.PUT"));
      buttonList.addElement(putButton);

      syncButton = new Button(messages.getProperty("BUTTON.SYNC"));
      buttonList.addElement(syncButton);
      connectButton = new Button(messages.getProperty("BUTTON.CONNECT"));
      connectButton.setActionCommand("CONNECT");
      buttonList.addElement(connectButton);
      disconnectButton = new Button(messages.getProperty("BUTTON.DISCONNECT"));
      disconnectButton.setActionCommand("DISCONNECT");
      buttonList.addElement(disconnectButton);
      getButton = new Button(messages.getProperty("BUTTON.GET"));
      buttonList.addElement(getButton);
      localDeleteButton = new Button(messages.getProperty("BUTTON.DELETE"));
      buttonList.addElement(localDeleteButton);
      localViewButton = new Button(messages.getProperty("BUTTON.VIEW"));
      buttonList.addElement(localViewButton);
      localDirInfoButton = new Button(messages.getProperty("BUTTON.DIRINFO"));
      buttonList.addElement(localDirInfoButton);
      localRefreshButton = new Button(messages.getProperty("BUTTON.REFRESH"));
      buttonList.addElement(localRefreshButton);
      localRenameButton = new Button(messages.getProperty("BUTTON.RENAME"));
      buttonList.addElement(localRenameButton);
      localChangeDirButton = new Button(messages.getProperty("BUTTON.CHANGEDIR"));
      buttonList.addElement(localChangeDirButton);
      localMakeDirButton = new Button(messages.getProperty("BUTTON.MAKEDIR"));
      localMakeDirButton.setActionCommand("MKDIR_LOCAL");
      buttonList.addElement(localMakeDirButton);
      remoteDeleteButton = new Button(messages.getProperty("BUTTON.DELETE"));
      buttonList.addElement(remoteDeleteButton);
      remoteViewButton = new Button(messages.getProperty("BUTTON.VIEW"));
      buttonList.addElement(remoteViewButton);
      remoteDirInfoButton = new Button(messages.getProperty("BUTTON.DIRINFO"));
      buttonList.addElement(remoteDirInfoButton);
      remoteRefreshButton = new Button(messages.getProperty("BUTTON.REFRESH"));
      buttonList.addElement(remoteRefreshButton);
      remoteRenameButton = new Button(messages.getProperty("BUTTON.RENAME"));
      buttonList.addElement(remoteRenameButton);
      remoteChangeDirButton = new Button(messages.getProperty("BUTTON.CHANGEDIR"));
      buttonList.addElement(remoteChangeDirButton);
      remoteMakeDirButton = new Button(messages.getProperty("BUTTON.MAKEDIR"));
      remoteMakeDirButton.setActionCommand("MKDIR_REMOTE");
      buttonList.addElement(remoteMakeDirButton);
      siteButton = new Button(messages.getProperty("BUTTON.SITE"));
      buttonList.addElement(siteButton);
      aboutButton = new Button(messages.getProperty("BUTTON.ABOUT"));
      buttonList.addElement(aboutButton);
      try {
        helpButton = new Button(messages.getProperty("BUTTON.HELP"));
      } catch (Exception e) {
        // Fail silently.
      }

      buttonList.addElement(helpButton);
    }

    /**
     * Both lists are FileListPanel instances, each inside a ScrollContainer inside a BorderLayout
     * panel; the local one gets the extra drive, desktop, documents, floppy, home and network
     * icons, and sorting is turned off only on the remote one.
     */
    public void createBrowsers() {
      localBrowser = new FileListPanel();

      ((FileListPanel) localBrowser).setFolderIcon(loadImage("/images/folder.gif"));
      ((FileListPanel) localBrowser).setNetworkIcon(loadImage("/images/folderopen.gif"));

      if (client.isMacVendorJvm())
        ((FileListPanel) localBrowser).setSpecialIcon(loadImage("/images/finder.gif"));
      else
        ((FileListPanel) localBrowser).setSpecialIcon(loadImage("/images/computer.gif"));

      ((FileListPanel) localBrowser).setDriveIcon(loadImage("/images/volume.gif"));
      ((FileListPanel) localBrowser).setDefaultIcon(loadImage("/images/file.gif"));
      ((FileListPanel) localBrowser).setArchiveIcon(loadImage("/images/link.gif"));
      ((FileListPanel) localBrowser).setSelectedIcon(loadImage("/images/cdup.gif").getScaledInstance(18, 15, Image.SCALE_FAST));
      ((FileListPanel) localBrowser).setDesktopIcon(loadImage("/images/desktop.gif"));
      ((FileListPanel) localBrowser).setMyDocsIcon(loadImage("/images/mydocs.gif"));
      ((FileListPanel) localBrowser).setFloppyIcon(loadImage("/images/floppy.gif"));
      ((FileListPanel) localBrowser).setHomeIcon(loadImage("/images/home.gif"));
      ((FileListPanel) localBrowser).setNetHoodIcon(loadImage("/images/network.gif"));

      ScrollContainer localScroll = new ScrollContainer();
      localScroll.setBackground(Color.white);
      localScroll.addComponent((Component) localBrowser);
      localScroll.add((Component) localBrowser);

      ((FileListPanel) localBrowser).setScrollArea(localScroll);

      ((FileListPanel) localBrowser).setPopupEnabled(false);
      ((FileListPanel) localBrowser).setDeleteKeyEnabled(false);
      ((FileListPanel) localBrowser).setChmodEnabled(false);
      ((FileListPanel) localBrowser).setLocalList(true);
      ((FileListPanel) localBrowser).setStrings(messages);

      if (client.isMacVendorJvm())
        localBrowser.setLabel(messages.getProperty("LABEL.FINDER"));
      else
        localBrowser.setLabel(messages.getProperty("LABEL.MYCOMPUTER"));

      localBrowser.setRootVisible(false);
      ((FileListPanel) localBrowser).setDetailed(false);

      remoteBrowser = new FileListPanel();

      ((FileListPanel) remoteBrowser).setFolderIcon(loadImage("/images/folder.gif"));
      ((FileListPanel) remoteBrowser).setNetworkIcon(loadImage("/images/folderopen.gif"));
      ((FileListPanel) remoteBrowser).setSpecialIcon(loadImage("/images/computer.gif"));
      ((FileListPanel) remoteBrowser).setDefaultIcon(loadImage("/images/file.gif"));
      ((FileListPanel) remoteBrowser).setArchiveIcon(loadImage("/images/link.gif"));
      ((FileListPanel) remoteBrowser).setSelectedIcon(loadImage("/images/cdup.gif").getScaledInstance(18, 15, Image.SCALE_FAST));
      ((FileListPanel) remoteBrowser).setPopupEnabled(false);
      ((FileListPanel) remoteBrowser).setSortAllowed(false);
      remoteBrowser.setRootVisible(false);
      ((FileListPanel) remoteBrowser).setDeleteKeyEnabled(false);
      ScrollContainer remoteScroll = new ScrollContainer();
      remoteScroll.setBackground(Color.white);
      remoteScroll.addComponent((Component) remoteBrowser);
      ((FileListPanel) remoteBrowser).setScrollArea(remoteScroll);
      ((FileListPanel) remoteBrowser).setChmodEnabled(true);
      ((FileListPanel) remoteBrowser).setLocalList(false);
      ((FileListPanel) remoteBrowser).setDetailed(false);
      ((FileListPanel) remoteBrowser).setStrings(messages);

      // When the local separator is a backslash, both lists get local access turned on.
      if (client.getPathSeparator().equals("\\")) {
        ((FileListPanel) localBrowser).setLocalAccess(true);
        ((FileListPanel) remoteBrowser).setLocalAccess(true);
      }

      localListPanel = new Panel(new BorderLayout());
      localListPanel.add(localScroll);
      // remoteListPanel holds the remote list's scroll area, and getRemoteListPanel returns it.
      remoteListPanel = new Panel(new BorderLayout());
      remoteListPanel.add(remoteScroll);
      // Each list takes its own separator, the local one from the system and the remote one from
      // the session, and reports actions and selection changes to this object.
      localBrowser.setSeparator(client.getPathSeparator());
      localBrowser.addActionListener(this);
      localBrowser.addItemListener(this);
      remoteBrowser.setSeparator(client.getRemoteSeparator());
      remoteBrowser.addActionListener(this);
      remoteBrowser.addItemListener(this);
    }

    /**
     * Returns the configured start directory, not the session's current remote directory.
     */
    public String getRemoteDirectory() {
      return remoteStartDir;
    }

    /**
     * The dialog receives the frame, title, name, version, an OK button and the applet context;
     * the title is DIALOG.ABOUT.TITLE followed by appName.
     */
    public void showAbout() {
      Object aboutPanel = null;
      Button okButton = new Button(messages.getProperty("DIALOG.OK")) {
      };
      String title = messages.getProperty("DIALOG.ABOUT.TITLE") + " " + appName + " ";
      new AboutDialog(findFrame(), title, appName, appVersion, okButton, getAppletContext());
    }

    /**
     * Runs the setup only when init got through the permission check; otherwise it handles the
     * rejection below.
     */
    public void start() {
      if (appReady) {

        // HTTP resume is on unless showSizeAndDate is set.
        client.setHttpResume(!showSizeAndDate);
        // The name, system, JVM vendor and version go to both the console and the log area.
        System.out.println("Starting " + fullAppName + " on " + client.getServerSystem());
        System.out.println("Executing with " + System.getProperty("java.vendor") + " -- Java(tm) " + System.getProperty("java.version"));
        onStatus(fullAppName + "\n");
        onStatus(client.getServerSystem() + "\n" + System.getProperty("java.vendor") + " -- Java(tm) " + System.getProperty("java.version"));

        if (client.getPlatformMode() == 1)
          onStatus(" build " + getMsVmBuild());

        if (client.getPlatformMode() == 3)
          onStatus(" MRJ " + System.getProperty("mrj.version"));

        onStatus("\n");

        // With logText and hostAddress both empty the log says the client runs on the local file
        // system; otherwise it shows logText with the address in parentheses.
        if (logText.equals("") && hostAddress.equals(""))
          onStatus("Running on local file system. ");
        else
          onStatus(logText + "(" + hostAddress + ") ");

        if (!licensed)
          onStatus("Un-Licensed.  Non-Commercial use only.\n");
        else if (licensed)
          onStatus("Licensed.\n");

        // The remote start directory is handed to the session before the possible auto-connect
        // below.
        client.setInitialRemoteDir(remoteStartDir);

        // LOCALDIR keywords map to start-directory codes HOME 1, DESKTOP 0, ROOT 2 and MYDOCS 3.
        // Any other non-empty value is taken as a path, and an empty one keeps user.home from
        // configureClient.
        if (localStartDir.equals("HOME"))
          client.changeToStartDirectory(1);
        else if (localStartDir.equals("DESKTOP"))
          client.changeToStartDirectory(0);
        else if (localStartDir.equals("ROOT"))
          client.changeToStartDirectory(2);
        else if (localStartDir.equals("MYDOCS"))
          client.changeToStartDirectory(3);
        else if (!localStartDir.equals(""))
          client.changeLocalDirectory(localStartDir);

        // The path field is filled before the list, and updateButtons runs afterwards so the local
        // buttons match the empty selection.
        localPathField.setText(client.getCurrentAbsolutePath());

        refreshLocalList();
        updateButtons();

        if (autoConnect)
          connect();

        repaint();
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      } else {
        if (!permissionGranted) {
          if (!rejectUrl.equals(""))
            openDocument(rejectUrl, "_self");
          else
            onMessage("Error", "Signed applet rejected by user.");
        }
      }
    }

    public void stop() {
      running = false;

      if (debug)
        System.out.println("Destructor started...");

      // The disconnect and log upload come before cleaning the temp directory. Without
      // permission init stopped before the layout, and there is nothing to close.
      if (appReady) {
        disconnect();
        sendLogs(logArea.getText());
        client.deleteWithoutTrash(client.getTempDir());
      }

      if (shouldDestroy())
        destroy();
    }

    /**
     * Session events map to UI work: a remote change relists the remote side, a local change
     * relists the local side, and a disconnection runs disconnect; other event types are ignored.
     */
    public void fireEvent(FtpEvent event) {
      if (event.getEventType() == FtpEvent.TYPE_REMOTE_CHANGED)
        refreshRemoteList();
      else if (event.getEventType() == FtpEvent.TYPE_LOCAL_CHANGED)
        refreshLocalList();
      else if (event.getEventType() == FtpEvent.TYPE_DISCONNECTED)
        disconnect();
    }

    public void actionPerformed(ActionEvent event) {
      // While the session's data channel is busy, every action, help and about included, is
      // dropped without a cursor change.
      if (client.isDataBusy())
        return;

      String id = event.getSource().toString();

      // A clicked button from buttonList goes back to its normal colours, the same scheme
      // buildMainPanel applied.
      if (buttonList.contains(event.getSource())) {
        ((Component) event.getSource()).setBackground(client.isMacOSX() ? parseColor(background) : buttonBackground);
        ((Component) event.getSource()).setForeground(buttonText);
      }

      // The wait cursor stays until the default cursor is restored near the end. The checks below
      // are independent ifs, so one event can trigger several of them.
      setCursor(new Cursor(Cursor.WAIT_CURSOR));

      if (event.getSource() == helpButton)
        openUrl();

      if (event.getSource() == aboutButton)
        showAbout();

      // Enter in the local path field changes directory; on failure the field reverts to the
      // current path.
      if (event.getSource() == localPathField) {
        if (client.changeLocalDirectory(localPathField.getText()))
          refreshLocalList();
        else
          localPathField.setText(client.getCurrentAbsolutePath());
      }

      // On a failed remote change the field reverts to the current remote directory, shown as the
      // separator when that is empty.
      if (event.getSource() == remotePathField) {
        if (client.changeDirectory(remotePathField.getText()))
          refreshRemoteList();
        else {
          String path = client.getCurrentRemoteDir(false);

          if (path.equals(""))
            path = client.getRemoteSeparator();

          remotePathField.setText(path);
        }
      }

      // A GET command downloads; other remote-list events are sorted by command and then by the
      // first selected entry's name.
      if (event.getActionCommand().equals("GET")) {
          downloadSelected();
      } else if (event.getSource() == remoteBrowser) {
        int index = remoteBrowser.getSelectedIndex();
        String path = "";

        if (index != -1)
          path = remoteBrowser.getEntryName(index);
        else
          path = "";

        // DELETE, RENAME and OPEN win over the name checks. Then ".." goes back; a leading '|' has
        // every '|' replaced by the separator, e.g. "|pub|docs" becomes "/pub/docs"; a trailing
        // separator or '*' is stripped, as in "docs/" or "link*"; a name ending in the separator
        // plus '%' is passed whole; anything else is downloaded.
        if (event.getActionCommand().equals("DELETE"))
          deleteRemote();
        else if (event.getActionCommand().equals("RENAME"))
          renameRemote();
        else if (event.getActionCommand().equals("OPEN"))
          viewRemoteFile(false);
        else if (path.startsWith("..")) {
          client.goBack();
          refreshRemoteList();
        } else if (path.startsWith("|")) {
          String temp = path.replace('|', client.getRemoteSeparator().charAt(0));

          client.changeDirectory(temp);
          refreshRemoteList();
        } else if (path.endsWith(client.getRemoteSeparator())) {
          String temp = path.substring(0, path.length() - 1);

          client.changeDirectory(temp);
          refreshRemoteList();
        } else if (path.endsWith("*")) {
          String temp = path.substring(0, path.length() - 1);

          client.changeDirectory(temp);
          refreshRemoteList();
        } else if (path.endsWith(client.getRemoteSeparator() + "%")) {
          client.changeDirectory(path);
          refreshRemoteList();
        } else {

          downloadSelected();
        }
      }

      // Local-list events follow the remote pattern: PUT uploads, and other events are sorted by
      // command and then by the first selected entry.
      if (event.getActionCommand().equals("PUT")) {
          uploadSelected();
      } else if (event.getSource() == localBrowser) {
        String path = "";
        String temp = "";
        int index = localBrowser.getSelectedIndex();

        if (index > -1)
          path = localBrowser.getEntryName(index);
        else
          path = "";

        if (event.getActionCommand().equals("DELETE"))
          deleteLocal();
        else if (event.getActionCommand().equals("RENAME"))
          renameLocal();
        else if (event.getActionCommand().equals("NAME")) {
          // Header commands toggle the session's sort order: NAME 0, SIZE 1, DATE 2.
          client.toggleSortOrder(0);
          refreshLocalList();
        } else if (event.getActionCommand().equals("DATE")) {
          client.toggleSortOrder(2);
          refreshLocalList();
        } else if (event.getActionCommand().equals("SIZE")) {
          client.toggleSortOrder(1);
          refreshLocalList();
        } else if (event.getActionCommand().equals("OPEN")) {
          viewLocalFile(false);
        } else if (event.getActionCommand().equals("EXPLORE")) {
          if (path.equals(".." + client.getPathSeparator())) {
            client.goUpLocal();
            refreshLocalList();
          } else if (path.endsWith(client.getPathSeparator())) {
            // The current path loses one trailing separator before joining, so "C:\" with the
            // entry "docs\" gives "C:\docs" without a doubled separator.
            String dirPart = path.substring(0, path.length() - 1);
            String localPath = client.getCurrentAbsolutePath();

            if (localPath.endsWith(client.getPathSeparator()))
              localPath = localPath.substring(0, localPath.length() - 1);

            client.changeLocalDirectory(localPath + client.getPathSeparator() + dirPart);
            refreshLocalList();
          }
        } else if (path.equals("DESKTOP")) {
          // The special entries DESKTOP, MYDOCS, HOME and NETHOOD map to start-directory codes 0,
          // 3, 1 and 4; the first three match the codes start uses.
          client.changeToStartDirectory(0);
          refreshLocalList();
        } else if (path.equals("MYDOCS")) {
          client.changeToStartDirectory(3);
          refreshLocalList();
        } else if (path.equals("HOME")) {
          client.changeToStartDirectory(1);
          refreshLocalList();
        } else if (path.equals("NETHOOD")) {
          client.changeToStartDirectory(4);
          refreshLocalList();
        } else if (path.startsWith(client.getPathSeparator())) {
          // A name starting with the separator is an absolute path and is used as it is.
          client.changeLocalDirectory(path);
          refreshLocalList();
        } else if (path.endsWith(client.getPathSeparator())) {
          String dirPart = path.substring(0, path.length() - 1);
          String localPath = client.getCurrentAbsolutePath();

          if (localPath.endsWith(client.getPathSeparator()))
            localPath = localPath.substring(0, localPath.length() - 1);

          client.changeLocalDirectory(localPath + client.getPathSeparator() + dirPart);
          refreshLocalList();
        } else {
          // Any other entry, such as a plain file name, is uploaded.
          uploadSelected();
        }
      }

      // Connect is ignored while client.connected is set.
      if (event.getActionCommand().equals("CONNECT") && !client.connected) {
        connect();
      }

      if (event.getActionCommand().equals("DISCONNECT")) {
        disconnect();
      }

      if (event.getSource() == putButton)
        uploadSelected();

      if (event.getSource() == getButton)
        downloadSelected();

      if (event.getSource() == localDeleteButton)
        deleteLocal();

      if (event.getSource() == localViewButton)
        viewLocal();

      if (event.getSource() == localDirInfoButton)
        saveLocalDirInfo();

      if (event.getSource() == localRefreshButton) {
        refreshLocalList();
      }

      if (event.getSource() == localRenameButton) {
        renameLocal();
      }

      if (event.getSource() == localChangeDirButton) {
        changeLocalDir();
      }

      if (event.getActionCommand().equals("MKDIR_LOCAL"))
        makeLocalDir();

      if (event.getSource() == remoteDeleteButton)
        deleteRemote();

      // The current remote directory goes to uncacheDirectory before relisting; a null directory
      // skips the refresh.
      if (event.getSource() == remoteRefreshButton) {
        String path = client.getCurrentRemoteDir(false);

        if (path != null) {
          client.uncacheDirectory(path);
          refreshRemoteList();
        }
      }

      Vector remoteFiles;

      if (event.getSource() == remoteViewButton) {
        remoteFiles = remoteBrowser.getSelectedNames();

        // View runs only when the first selected name does not end in the remote separator, so
        // directories are skipped.
        if (remoteFiles.size() > 0 && !remoteFiles.elementAt(0).toString().endsWith(client.getRemoteSeparator()))
          viewRemote();
      }

      if (event.getSource() == remoteRenameButton)
        renameRemote();

      if (event.getSource() == remoteDirInfoButton)
        saveRemoteDirInfo();

      if (event.getSource() == remoteChangeDirButton)
        changeRemoteDir();

      if (event.getActionCommand().equals("MKDIR_REMOTE"))
        makeRemoteDir();

      if (event.getSource() == siteButton)
        setSite();

      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

      // After every action a session error leads to a reconnect, silently under autoReconnect and
      // otherwise after a yes in the confirm dialog. The current remote directory is stored as the
      // initial directory before connect runs.
      if (client.hasErrors()) {
        if (autoReconnect
            || (!autoReconnect && isConfirmed(messages.getProperty("DIALOG.RECONNECT.TITLE"), messages.getProperty("DIALOG.RECONNECT.MESSAGE")))) {
          client.setInitialRemoteDir(client.getCurrentRemoteDir(false));
          connect();
        }
      }

      // Buttons are re-evaluated after every action that got past the busy check.
      updateButtons();
    }

    /**
     * Selection changes in either list re-evaluate which buttons are enabled.
     */
    public void itemStateChanged(ItemEvent event) {
      updateButtons();
    }

    /**
     * Both connection tasks and transfer tasks notify here, since connect and onTransfer register
     * this object with them.
     */
    public void update(Observable o, Object arg) {
      if (o == connectionHandle) {
        if (!connectionHandle.isFailed() && client.isConnected()) {
          // The secure icon is shown for transfer modes 3 and 4, and for mode 1 when the remote
          // text starts with "https".
          if (client.getTransferMode() == 1 && client.getRemoteDirText().startsWith("https")) {
            secureIcon.setImage(loadImage("/images/secure.gif"));
            secureIcon.repaint();
          }

          if (client.getTransferMode() == 4 || client.getTransferMode() == 3) {
            secureIcon.setImage(loadImage("/images/secure.gif"));
            secureIcon.repaint();
          }

          connectedIcon.setImage(loadImage("/images/connected.gif"));
          connectedIcon.repaint();
          statusLabel.setText(messages.getProperty("MESSAGE.CONNECTED"));

          // For SERVER_MVS servers, permission changes are turned off in the remote list.
          if (client.getServerType() == FtpClient.SERVER_MVS)
            ((FileListPanel) remoteBrowser).setChmodEnabled(false);

          if (!pendingSelect.equals(""))
            remoteBrowser.selectByName(pendingSelect);

          if (refreshPending)
            remoteBrowser.selectToEnd();

          // Automatic transfers need a license and exactly one of autoUpload and autoDownload.
          if (autoUpload && !autoDownload && licensed)
            uploadSelected();

          if (autoDownload && !autoUpload && licensed)
            downloadSelected();

        } else if (autoConnect && autoReconnect && connectionHandle.isFinished()) {
          // A failed auto-connect with autoReconnect retries once the task is finished.
          // Credentials are re-read from parameters; a non-empty PASS clears autoConnect, so
          // connect shows the dialog, while an empty one keeps autoConnect and connect prompts for
          // the password when user and host are known.
          readCredentials();
          if (!password.equals(""))
            autoConnect = false;
          connect();
        }
      } else if (o == transferTask) {
        closeBusyDialog();

        if (transferTask.isAborted()) {
          MessageBox.show(findFrame(), messages.getProperty("MESSAGE.CANCELLED"), messages.getProperty("MESSAGE.TRANSFERCANCELLED"), false);
        }

        if (transferTask.isCancelled()) {
          closeTransfer();
        }
      }
      updateButtons();

      // forwardUpdate is an empty hook that a subclass can override to see every notification
      // after the buttons are updated.
      forwardUpdate(o, arg);
    }

    /**
     * Fallback banner with a fixed image and link, used when picking from ads fails.
     */
    public LinkBanner createDefaultBanner() {
      return new LinkBanner(this, "http://www.vendor.example/images/bannertrans.gif", "http://www.vendor.example/upload_zend/track.php?_n=19");
    }

    public LinkBanner getRandomBanner() {

      try {

        // Each ads entry holds an image address and a link separated by '|'. Masking with
        // Integer.MAX_VALUE makes the random number non-negative before the modulo: e.g. nextInt
        // -7 becomes 2147483641, which with three ads gives index 1. An empty list (division by
        // zero), a missing list or an entry without '|' throws into the catch and yields the
        // default banner.
        int size = ads.size();
        String imageUrl = "";
        String refUrl = "";
        // Pick a random banner index.
        int index = (new Random(System.currentTimeMillis()).nextInt() & Integer.MAX_VALUE) % size;

        String imageData = ads.elementAt(index).toString();
        StringTokenizer tokenizer = new StringTokenizer(imageData, "|");
        imageUrl = tokenizer.nextToken();
        refUrl = tokenizer.nextToken();

        return new LinkBanner(this, imageUrl, refUrl);

      } catch (Exception error) {
        error.printStackTrace();
      }
      // Default banner if error occurs.
      return createDefaultBanner();
    }

    public void forwardUpdate(Observable o, Object arg) {
    }

    /**
     * There are two ways in. Under autoConnect with user and host known, only a missing password
     * is asked for, and a cancelled prompt (null) stops here; otherwise the connect dialog is
     * filled from the current fields.
     */
    public void connect() {
      boolean connect = false;

      if (autoConnect && (!userName.equals("") && !serverHost.equals(""))) {
        if (password.compareTo("") == 0)
          password = promptInput(findFrame(), messages.getProperty("DIALOG.PASSWORD.TITLE"), messages.getProperty("DIALOG.PASSWORD.MESSAGE"), true, true);

        if (password != null)
          connect = true;
      } else {
        ConnectDialog dialog = new ConnectDialog(findFrame());
        dialog.setUsername(userName);
        dialog.setPassword(password);
        dialog.setHost(serverHost);
        dialog.setPort(serverPort);
        dialog.setPassive(passiveMode);
        dialog.setVisible(true);
        // The dialog's values replace the fields even when it is cancelled.
        userName = dialog.getUsername();
        password = dialog.getPassword();
        serverHost = dialog.getHost();
        serverPort = dialog.getPort();

        // User, server and port cookies are written only with cookies on, outside platform mode 3
        // and without auto-connect, and before the dialog's confirmation is checked; the password
        // never goes into a cookie.
        if (enableCookies && client.getPlatformMode() != 3 && !autoConnect) {
          setCookie("UFTP.user", userName);
          setCookie("UFTP.server", serverHost);
          setCookie("UFTP.port", "" + serverPort);
        }

        passiveMode = dialog.isPassive();
        connect = dialog.isConfirmed();
        dialog.dispose();
      }

      // Validation stops at the first problem, in the order user, host, then port 0, with an error
      // box and no connection.
      if (connect) {
        if (userName.compareTo("") == 0)
          MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.ENTERUSER"), true);
        else if (serverHost.compareTo("") == 0)
          MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.ENTERHOST"), true);
        else if (serverPort == 0)
          MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.ENTERPORT"), true);
        else {
          // Temp paths are set up again for each connection.
          client.initTempPaths();

          // The host is unscrambled only with a non-empty decryptKey; user and password always go
          // through unscrambleOrPlain.
          if (encryptedCredentials && !credentialsDecrypted) {
            if (!decryptKey.equals(""))
              serverHost = AppletBase.unscrambleOrPlain(serverHost, decryptKey);

            userName = AppletBase.unscrambleOrPlain(userName, decryptKey);
            password = AppletBase.unscrambleOrPlain(password, decryptKey);
            credentialsDecrypted = true;
          }

          if (serverHost.startsWith("ftp://"))
            serverHost = serverHost.substring(6, serverHost.length());

          if (serverHost.indexOf("/") != -1) {
            String host = serverHost.substring(serverHost.indexOf("/"), serverHost.length());
            client.setInitialRemoteDir(host);
            serverHost = serverHost.substring(0, serverHost.indexOf("/"));
          }

          client.setHost(serverHost);
          client.setPort(serverPort);
          client.setPassive(passiveMode);

          // With an FTP proxy and no SOCKS, the login becomes user@host (e.g. "guest@myhost"), and
          // the session connects to the proxy host and port in active mode. An unparsable proxy
          // port gives 21.
          String login = userName;
          if (ftpProxyEnabled && !socksEnabled) {
             login = userName + "@" + serverHost;
             client.setHost(ftpProxyHost);

             try {
               client.setPort(Integer.parseInt(ftpProxyPort));
             } catch (Exception e) {
               client.setPort(21);
             }

             client.setPassive(false);
          }
          // The connection runs asynchronously; its result arrives in update, which matches the
          // task against connectionHandle.
          connectionHandle = client.connectAsync(login, password);
          connectionHandle.addObserver(this);
        }
      }
    }

    /**
     * Called by the DISCONNECT action, fireEvent and stop.
     */
    public void disconnect() {

      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      client.resetConnection();
      // Clearing the initial directory keeps a later connect from reusing it; the remote title,
      // path field and list are emptied to match.
      client.setInitialRemoteDir("");
      remoteTitleLabel.setText(messages.getProperty("LABEL.NOHOST"));
      remotePathField.setText("");
      remoteBrowser.setEntries(new Vector());
      connected = false;
      onStatus(messages.getProperty("MESSAGE.DISCONNECTED") + "\n");
    }

    public Vector getSelectedLocalFiles() {
      return collectLocalFiles(false);
    }

    /**
     * Collects the selected local files into a vector.
     */
    public Vector collectLocalFiles(boolean relative) {
      // Returns absolute paths built from the current local directory and the selected names,
      // skipping "..", ".", the special entries and a lone backslash; e.g. "/home/u" with "a.txt"
      // gives "/home/u/a.txt".
      Vector files = localBrowser.getSelectedNames();
      Vector paths = new Vector();
      String filePath = client.getCurrentAbsolutePath();

      if (!filePath.endsWith(client.getPathSeparator()))
        filePath += client.getPathSeparator();

      for (int i = 0; i < files.size(); i++) {
        if (!files.elementAt(i).equals(".." + client.getPathSeparator())
            && !files.elementAt(i).equals("." + client.getPathSeparator())) {
          String fileName = files.elementAt(i).toString();

          if (fileName.equals("MYDOCS") || fileName.equals("HOME") || fileName.equals("DESKTOP") || fileName.equals("NETHOOD"))
            continue;

          if (fileName.equals("\\")) 
            continue;
          
          // An entry starting with the separator is a root-level entry. Its trailing separator
          // goes, and with backslash paths one leading backslash goes too, so "\C:\" becomes "C:"
          // while a name starting with two backslashes keeps them. It is returned alone, ignoring
          // the rest of the selection; with relative set, the session first changes into it and
          // goes back up.
          if (fileName.startsWith(client.getPathSeparator())) {
            if (fileName.endsWith(client.getPathSeparator()))
              fileName = fileName.substring(0, fileName.length() - 1);

            if (client.usesBackslashPaths()) {
              if (!fileName.startsWith("\\\\")) {
                fileName = fileName.substring(1, fileName.length());
              }
            }

            if (relative) {
              client.changeLocalDirectory(fileName);
              client.goUpLocal();
            }
            paths.addElement(fileName);
            return paths;
          } else
            paths.addElement(filePath + fileName);
        }
      }
      return paths;
    }

    public Vector getSelectedRemoteFiles() {
      return collectRemoteFiles(false);
    }

    /**
     * Gets the remote files selected by the user and returns them in a vector.
     */
    public Vector collectRemoteFiles(boolean relative) {
      // The remote counterpart of collectLocalFiles; it returns null when the session has no
      // current remote directory, and callers then do nothing.
      Vector files = remoteBrowser.getSelectedNames();
      Vector paths = new Vector();
      String filePath = client.getCurrentRemoteDir(false);

      if (filePath == null)
        return null;

      if (!filePath.endsWith(client.getRemoteSeparator()))
        filePath += client.getRemoteSeparator();

      for (int i = 0; i < files.size(); i++) {
        if (!files.elementAt(i).equals(".." + client.getRemoteSeparator())
            && !files.elementAt(i).equals("." + client.getRemoteSeparator())) {
          String fileName = files.elementAt(i).toString();

          // A trailing '*' is stripped, e.g. "link*" in "/pub" gives "/pub/link".
          if (fileName.endsWith("*"))
            fileName = fileName.substring(0, fileName.length() - 1);

          // An entry starting with the remote separator is absolute and returned alone; with
          // relative set, the session changes into it and goes back.
          if (fileName.startsWith(client.getRemoteSeparator())) {
            if (relative) {
              client.changeDirectory(fileName);
              client.goBack();
            }
            paths.addElement(fileName);
            return paths;
          } else
            paths.addElement(filePath + fileName);
        }
      }
      return paths;
    }

    /**
     * Checks run in order (busy, connected, non-empty selection, optional confirmation), and any
     * failure returns before a transfer starts.
     */
    public void uploadSelected() {
      if (client.isDataBusy())
        return;

      if (!client.isConnected()) {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
        return;
      }

      Vector selectedFiles = collectLocalFiles(true);

      if (selectedFiles.size() == 0) {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.SELECT"), true);
        return;
      }

      if (confirmTransfer) {
        String path = "";
        String hostId = "";

        if (!displayHost.equals(""))
          hostId = displayHost;
        else
          hostId = serverHost;

        // The confirmation names the target as host plus remote directory, with the start
        // directory appended when one is set; a refusal clears the start directory.
        if (!client.getStartDir().equals(""))
          path = hostId + client.getCurrentRemoteDir(false) + client.getRemoteSeparator() + client.getStartDir();
        else
          path = hostId + client.getCurrentRemoteDir(false);

        boolean confirm = MessageBox.confirm(findFrame(), messages.getProperty("DIALOG.COMFIRMUPLOAD.TITLE"), messages.getProperty("DIALOG.COMFIRMUPLOAD.MESSAGE1")
            + " '" + path + "'  " + messages.getProperty("DIALOG.COMFIRMUPLOAD.MESSAGE2"), true);

        if (!confirm) {
          client.setStartDir("");
          return;
        }
      }

      // Failures while starting the upload are only printed.
      try {
        client.startUploadDefault(selectedFiles);
      } catch (Exception error) {
        error.printStackTrace();
      }
    }

    public void downloadSelected() {
      if (client.isDataBusy())
        return;

      if (!client.isConnected()) {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
        return;
      }

      Vector selectedFiles = collectRemoteFiles(true);

      if (selectedFiles == null)
        return;

      if (selectedFiles.size() == 0) {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.SELECT"), true);
        return;
      }

      // The confirmation names the local target: the start directory when set, else the current
      // local path, with a bare "\" shown as "C:\" on backslash paths. A refusal clears the start
      // directory.
      if (confirmTransfer) {
        String path = client.getCurrentAbsolutePath();

        if (!client.getStartDirectory().equals(""))
          path = client.getStartDirectory();

        if (client.usesBackslashPaths()) {
          if (path.equals("\\"))
            path = "C:\\";
        }

        boolean confirm = MessageBox.confirm(findFrame(), messages.getProperty("DIALOG.COMFIRMDOWNLOAD.TITLE"),
            messages.getProperty("DIALOG.COMFIRMDOWNLOAD.MESSAGE1") + " '" + path + "'  " + messages.getProperty("DIALOG.COMFIRMDOWNLOAD.MESSAGE2"), true);

        if (!confirm) {
          client.setStartDirectory("");
          return;
        }
      }

      try {
        client.download(selectedFiles);
      } catch (Exception error) {
        error.printStackTrace();
      }
    }

    /**
     * Auto mode from ASCBIN overrides the checkboxes; otherwise the ASCII box decides, e.g.
     * ASCBIN=asc with BINARY clicked gives MODE_BINARY.
     */
    public int getTransferType() {
      if (transferMode == MODE_AUTO)
        return MODE_AUTO;

      if (asciiCheckbox.getState())
        return MODE_ASCII;

      return MODE_BINARY;
    }

    public void viewRemote() {
      viewRemoteFile(false);
    }

    /**
     * Only the first selected remote path is opened, and only when it does not end in the
     * separator; localNames goes straight to downloadAndOpen.
     */
    public void viewRemoteFile(boolean localNames) {
      if (client.isDataBusy())
        return;

      if (!client.isConnected()) {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
        return;
      }

      Vector selectedFiles = getSelectedRemoteFiles();

      if (selectedFiles == null)
        return;

      if (selectedFiles.size() == 0) {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.SELECT"), true);
        return;
      }

      if (client.isDataBusy() || selectedFiles.size() == 0)
        return;

      Object fileName = null;
      String file = (String) selectedFiles.elementAt(0);

      if (!file.endsWith(client.getRemoteSeparator()))
        client.downloadAndOpen(file, localNames);
    }

    /**
     * Only the first selected local path is opened through the session.
     */
    public void viewLocalFile(boolean localNames) {
      Vector selectedFiles = getSelectedLocalFiles();

      if (selectedFiles.size() == 0) {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.SELECT"), true);
        return;
      }

      Object fileName = null;
      String file = "";

      if (selectedFiles != null && selectedFiles.size() > 0) {
        file = (String) selectedFiles.elementAt(0);
        client.openLocal(file, localNames);
      }
    }

    public void viewLocal() {
      viewLocalFile(false);
    }

    /**
     * The title label and the list label show displayHost when it is set, else serverHost.
     */
    public void refreshRemoteInfo() {
      if (!displayHost.equals("")) {
        remoteTitleLabel.setText(displayHost);
        remoteBrowser.setLabel(displayHost);
      } else {
        remoteTitleLabel.setText(serverHost);
        remoteBrowser.setLabel(serverHost);
      }
    }

    public void changeLocalDir() {
      String path = promptInput(findFrame(), messages.getProperty("DIALOG.CHANGEDIR.LOCAL.TITLE"), messages.getProperty("DIALOG.CHANGEDIR.MESSAGE"), false, true);

      // A null answer means the prompt was cancelled.
      if (path == null)
        return;

      // Input that does not exist as typed, relative to the JVM's working directory, is joined to
      // the current local path, e.g. "docs" in "/home/u" gives "/home/u/docs". The list is
      // refreshed even after a failure.
      File file = new File(path);

      if (!file.exists())
        path = client.getCurrentAbsolutePath() + client.getPathSeparator() + path;

      if (!client.changeLocalDirectory(path))
        onMessage(messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.CHANGEDIR.ERROR") + " " + path);

      refreshLocalList();
    }

    public void changeRemoteDir() {
      if (client.isDataBusy())
        return;

      if (!client.isConnected()) {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
        return;
      }

      // The prompt is prefilled with the current remote directory. When the change fails with a
      // session error, no box is shown here, and actionPerformed's error handling takes over
      // afterwards.
      String path = promptInput(findFrame(), messages.getProperty("DIALOG.CHANGEDIR.REMOTE.TITLE"), messages.getProperty("DIALOG.CHANGEDIR.MESSAGE"), client.getCurrentRemoteDir(false), false, true);

      if (path == null)
        return;

      if (!client.changeDirectory(path)) {
        if (!client.hasErrors())
          onMessage(messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.CHANGEDIR.ERROR") + " " + path);
      }
      refreshRemoteList();
    }

    public void makeRemoteDir() {
      if (client.isDataBusy())
        return;

      if (!client.isConnected()) {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
        return;
      }

      // The working directory is read before prompting; if that read leaves a session error, the
      // method stops.
      String workingDir = client.getCurrentRemoteDir(false);

      if (client.hasErrors())
        return;

      String name = promptInput(findFrame(), messages.getProperty("DIALOG.MAKEDIR.REMOTE.TITLE"), messages.getProperty("DIALOG.MAKEDIR.MESSAGE"), false, true);

      // E.g. "/pub" becomes "/pub/" and the name "new" gives "/pub/new"; on success the directory
      // is uncached, relisted and "new/" selected.
      if (!workingDir.endsWith(client.getRemoteSeparator()))
        workingDir += client.getRemoteSeparator();

      if (name == null)
        return;

      if (client.makeRemoteDirs(workingDir + name)) {
        client.uncacheDirectory(client.getCurrentRemoteDir(false));
        refreshRemoteList();
        remoteBrowser.selectByName(name + client.getRemoteSeparator());
      } else
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.MAKEDIR.ERROR"), true);
    }

    /**
     * The busy and not-connected checks come first; a null listing shows an error and leaves the
     * path field and list unchanged.
     */
    public void refreshRemoteList() {
      if (client.isDataBusy())
        return;

      if (!client.isConnected()) {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
        return;
      }

      refreshRemoteInfo();

      Vector files = client.listRemoteDirectory();
      // An empty current directory is displayed as the separator.
      String path = client.getCurrentRemoteDir(false);

      if (path.equals(""))
        path = client.getRemoteSeparator();

      if (files == null) {
        onMessage(messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.FILELISTING"));
      } else {
        remotePathField.setText(path);
        remoteBrowser.setEntries(files);
      }
    }

    /**
     * A cancelled prompt does nothing; otherwise the typed command goes to runLocalCommand
     * unchanged.
     */
    public void setSite() {
      if (client.isDataBusy())
        return;

      if (!client.isConnected()) {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
        return;
      }

      String command = promptInput(findFrame(), messages.getProperty("DIALOG.SITE.TITLE"), messages.getProperty("DIALOG.SITE.MESSAGE"), false, true);

      if (command == null)
        return;

      client.runLocalCommand(command);
    }

    /**
     * Appends a message to the log area, trimming old text once the log grows large.
     */
    public void onStatus(String message) {
      String text = logArea.getText();
      // The size is measured in bytes of the platform default encoding, but the cut counts
      // characters: at 25000 bytes or more the first 5000 characters are dropped, so a
      // 26000-character ASCII log keeps 21000 before the append.
      if (text.getBytes().length >= 25000) {
        String cut = text.substring(5000, text.length());
        logArea.setText(cut);
      }

      logArea.append(message);

      if (debug)
        System.out.print(message);
    }

    public void onError(Throwable error) {
    }

    /**
     * Opens helpLocation in a new window.
     */
    public void openUrl() {
      openDocument(helpLocation, "_blank");
    }

    public boolean isConfirmed(String caption, String message) {
      return MessageBox.confirm(findFrame(), caption, message, true);
    }

    /**
     * suppressPrompts takes precedence and returns 0; skipAllPrompts then returns 3; otherwise the
     * user picks in a dialog.
     */
    public int askResume(String caption, String message) {
      if (suppressPrompts)
        return 0;

      if (skipAllPrompts)
        return 3;

      return MessageBox.askOption(findFrame(), caption, message, true);
    }

    /**
     * Without confirmOverwrite the answer is 0 and no dialog appears.
     */
    public int askOverwrite(String caption, String message) {
      if (confirmOverwrite)
        return MessageBox.askChoice(findFrame(), caption, message, true);
      else
        return 0;
    }

    public void showDialog(String caption, String message, boolean error) {
      MessageBox.show(findFrame(), caption, message, error);
    }

    public void onMessage(String caption, String message) {
      MessageBox.show(findFrame(), caption, message, false);
    }

    public void showBusy(String message) {
      setCursor(new Cursor(Cursor.WAIT_CURSOR));
      busyDialog = new ProgressDialog(findFrame(), loadImage("/images/busy.gif"), getMessages().getProperty("DIALOG.BUSY.TITLE"), message);
    }

    /**
     * Unlike showBusy, the dialog also receives the task and the DIALOG.CANCEL label.
     */
    public void showCancellableBusy(OptionState task, String message) {
      setCursor(new Cursor(Cursor.WAIT_CURSOR));
      busyDialog = new ProgressDialog(task, findFrame(), loadImage("/images/busy.gif"), getMessages().getProperty("DIALOG.BUSY.TITLE"), message, true, getMessages().getProperty("DIALOG.CANCEL"));
    }

    public void closeBusyDialog() {
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

      // The dialog is taken out of the field first, so that of two threads closing it only one
      // disposes it (see closeTransfer).
      ProgressDialog busyDialog;
      synchronized (this) {
        busyDialog = this.busyDialog;
        this.busyDialog = null;
      }
      if (busyDialog != null) {
        busyDialog.setVisible(false);
        busyDialog.dispose();
        busyDialog = null;
      }
    }

    /**
     * One transfer dialog is reused: the first call creates and shows it, and later calls rebind
     * it to the new task and reset it. Both the dialog and this object observe the task, and
     * transferTask lets update recognise its notifications.
     */
    public void onTransfer(PlaybackState task) {
      if (transferDialog == null) {
        transferDialog = new TransferDialog(task, this, findFrame(), totalProgress);
        transferDialog.setVisible(true);
      } else {
        transferDialog.setTransfer(task);
        transferDialog.reset();
      }
      transferDialog.setConfirmOnCancel(autoClose);

      if (!transferDialog.isVisible())
        transferDialog.setVisible(true);

      transferTask = task;
      task.addObserver(transferDialog);
      task.addObserver(this);
    }

    public void closeTransfer() {
      // A dialog cancelled by the user disposes itself on the event thread; disposing it here as
      // well, from the transfer thread, can block that thread for good.
      if (transferDialog != null && transferDialog.isCancelled())
        transferDialog = null;
      // The dialog is reset, hidden and disposed, and the field is cleared so the next onTransfer
      // creates a new one.
      if (transferDialog != null) {
        transferDialog.reset();
        transferDialog.setVisible(false);
        transferDialog.hide();
        transferDialog.dispose();
        transferDialog = null;
      }
    }

    /**
     * True only while a transfer dialog exists and is visible.
     */
    public boolean isDialogShowing() {
      if (transferDialog != null && transferDialog.isVisible())
        return true;

      return false;
    }

    /**
     * Writes the remote directory information to a temporary file and opens it.
     */
    public void saveRemoteDirInfo() {
      if (client.isDataBusy())
        return;

      if (!client.isConnected()) {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
        return;
      }

      PrintWriter out = null;
      try {
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        // Both dir-info methods write the same file, dirinfo.txt in the session's temp directory,
        // replacing what was there.
        String fileName = client.getTempDir() + client.getPathSeparator() + "dirinfo.txt";
        File file = new File(fileName);
        out = new PrintWriter(new FileWriter(file));
        Object in = null;

        Vector lines;

        // useListingMode picks the date listing; each line is printed unchanged.
        if (this.useListingMode)
          lines = client.getRemoteDateListing();
        else
          lines = client.getListing();

        for (int i = 0; i < lines.size(); i++)
          out.println((String) lines.elementAt(i));

        // The writer is closed before viewLocalFile opens the file.
        out.flush();
        out.close();
        client.viewLocalFile(fileName);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      } catch (Exception error) {
        error.printStackTrace();
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        if (out != null)
          out.close();

        // On failure the writer is closed, and an error box appears only when the session reports
        // no error of its own.
        if (!client.hasErrors())
          onMessage(messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.DIRINFO.ERROR"));
      }
    }

    /**
     * Writes the local directory information to a temporary file and opens it.
     */
    public void saveLocalDirInfo() {
      PrintWriter out = null;
      try {
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        String fileName = client.getTempDir() + client.getPathSeparator() + "dirinfo.txt";
        File file = new File(fileName);
        out = new PrintWriter(new FileWriter(file));
        Object in = null;

        Vector lines;

        if (useListingMode)
          lines = client.getLocalDateListing();
        else
          lines = client.getLocalDetailListing();

        for (int i = 0; i < lines.size(); i++)
          out.println((String) lines.elementAt(i));

        out.flush();
        out.close();
        client.viewLocalFile(fileName);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      } catch (Exception error) {
        error.printStackTrace();
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        if (out != null)
          out.close();
        // Unlike the remote variant, this one shows the error box on any failure.
        onMessage(messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.DIRINFO.ERROR"));
      }
    }

    public void deleteLocal() {
      Vector selectedFiles = getSelectedLocalFiles();

      if (selectedFiles.size() == 0) {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.SELECT"), true);
        return;
      }

      // The confirmation dialog appears only when client.isKeepDates() returns false; otherwise
      // the files are deleted without asking.
      boolean confirm = client.isKeepDates();
      if (!confirm)
        confirm = MessageBox.confirm(findFrame(), messages.getProperty("DIALOG.DELETE.TITLE"), messages.getProperty("DIALOG.DELETE.MESSAGE"), true);

      if (selectedFiles.size() == 0 || !confirm)
        return;

      try {
        // Errors in deleteFiles are only printed, and the list is not refreshed in this method.
        client.deleteFiles(selectedFiles);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Checks busy, connection, null and empty selection, then asks for confirmation every time.
     */
    public void deleteRemote() {
      if (client.isDataBusy())
        return;

      if (!client.isConnected()) {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
        return;
      }

      Vector selectedFiles = getSelectedRemoteFiles();

      if (selectedFiles == null)
        return;

      if (selectedFiles.size() == 0) {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.SELECT"), true);
        return;
      }

      boolean confirm = MessageBox.confirm(findFrame(), messages.getProperty("DIALOG.DELETE.TITLE"), messages.getProperty("DIALOG.DELETE.MESSAGE"), true);

      if (selectedFiles.size() == 0 || !confirm) {
        return;
      }

      try {
        // The current remote directory is uncached before the files are deleted.
        client.uncacheDirectory(client.getCurrentRemoteDir(false));
        client.deleteRemote(selectedFiles);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Lists the session's current local directory, updates the path field and validates the panel
     * so the new rows are laid out.
     */
    public void refreshLocalList() {
      Vector files = client.getListingRowsDefault();
      localPathField.setText(client.getCurrentAbsolutePath());
      localBrowser.setEntries(files);
      localListPanel.validate();
    }

    public void renameLocal() {
      String newName = null;
      Vector selectedFiles = getSelectedLocalFiles();

      if (selectedFiles.size() == 0) {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.SELECT"), true);
        return;
      }

      if (selectedFiles.size() == 0) {
        return;
      }

      // Only the first selected file is renamed; the prompt is prefilled with the first selected
      // display name, and the new name is placed in the current local directory.
      String file = (String) selectedFiles.elementAt(0);
      newName = promptInput(findFrame(), messages.getProperty("DIALOG.RENAME.LOCAL.TITLE"), messages.getProperty("DIALOG.RENAME.MESSAGE"), localBrowser.getSelectedNames().elementAt(0).toString(), false, true);

      if (newName == null)
        return;

      String dirPath = client.getCurrentAbsolutePath();

      if (!dirPath.endsWith(client.getRemoteSeparator()))
        dirPath += client.getPathSeparator();

      // Success and failure each show a box, and the list is refreshed either way.
      if (client.renameLocal(file, dirPath + newName))
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.SUCCESS.TITLE"), messages.getProperty("DIALOG.RENAME.SUCCESS"), true);
      else
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.RENAME.ERROR"), true);

      refreshLocalList();
    }

    public void renameRemote() {
      if (client.isDataBusy())
        return;

      if (!client.isConnected()) {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
        return;
      }

      Object newName = null;
      Vector selectedFiles = getSelectedRemoteFiles();

      if (selectedFiles == null)
        return;

      if (selectedFiles.size() == 0) {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.SELECT"), true);
        return;
      }

      if (selectedFiles.size() == 0) {
        return;
      }

      // Same flow on the remote side: the first selected path is renamed to the new name joined to
      // the current remote directory, e.g. "/pub" and "b.txt" give "/pub/b.txt"; the directory is
      // uncached and relisted either way.
      String file = (String) selectedFiles.elementAt(0);
      newName = promptInput(findFrame(), messages.getProperty("DIALOG.RENAME.REMOTE.TITLE"), messages.getProperty("DIALOG.RENAME.MESSAGE"), remoteBrowser.getSelectedNames().elementAt(0).toString(), false, true);

      if (newName == null)
        return;

      String dirPath = client.getCurrentRemoteDir(false);

      if (!dirPath.endsWith(client.getRemoteSeparator()))
        dirPath += client.getRemoteSeparator();

      if (client.renameRemote(file, dirPath + newName))
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.SUCCESS.TITLE"), messages.getProperty("DIALOG.RENAME.SUCCESS"), true);
      else
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.RENAME.ERROR"), true);

      client.uncacheDirectory(client.getCurrentRemoteDir(false));
      refreshRemoteList();
    }

    /**
     * Shorthand with an empty default value; callers treat a null answer as cancelled.
     */
    public String promptInput(Frame owner, String title, String message, boolean max, boolean showAll) {
      return promptInput(owner, title, message, "", max, showAll);
    }

    public String promptInput(Frame owner, String title, String message, String defaultValue, boolean max, boolean showAll) {
      return MessageBox.input(owner, title, message, defaultValue, max, showAll);
    }

    /**
     * The new directory is created under the current local path and, on success, selected in the
     * list by its name plus separator; a cancelled prompt returns before anything is created.
     */
    public void makeLocalDir() {
      String path = client.getCurrentAbsolutePath();
      String name = promptInput(findFrame(), messages.getProperty("DIALOG.MAKEDIR.LOCAL.TITLE"), messages.getProperty("DIALOG.MAKEDIR.MESSAGE"), false, true);

      if (!path.endsWith(client.getPathSeparator()))
        path += client.getRemoteSeparator();

      if (name == null)
        return;
      else if (client.makeDirs(path + name)) {
        refreshLocalList();
        localBrowser.selectByName(name + client.getPathSeparator());
      } else {
        MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.MAKEDIR.ERROR"), true);
      }
    }

    /**
     * These four status methods return false in this class.
     */
    public boolean isSecure() {
      return false;
    }

    public boolean isReady() {
      return false;
    }

    public boolean isCancelled() {
      return false;
    }

    public boolean isClosing() {
      return false;
    }

    /**
     * Cookies are written only outside platform modes 2 and 3, through the page's document,
     * reached with JSObject.getWindow called by reflection. Each is set as name=value followed by
     * an expiry one month ahead, and errors only print a line.
     */
    public void setCookie(String name, String value) {
      if (client.getPlatformMode() != 2 && client.getPlatformMode() != 3) {
        try {
          Calendar calendar = Calendar.getInstance();
          // Persist cookie for one month.
          calendar.add(Calendar.MONTH, 1);
          String expire = "; expires=" + calendar.getTime().toString();
          ((JSObject) ((JSObject) JSObject.class.getMethod("getWindow", java.applet.Applet.class).invoke(null, this)).getMember("document")).setMember("cookie", name + "=" + value + expire);
        } catch (Exception e) {
          System.out.println("Error setting cookie");
        }
        return;
      }
    }

    /**
     * Platform modes 2 and 3 get "" without touching the page; an empty cookie string or any error
     * yields "?", which holds no key, so getCookie then returns "".
     */
    public String readAllCookies() {
      if ((client.getPlatformMode() == 2 || client.getPlatformMode() == 3)) {
        return "";
      }

      try {
        String cookies = (String) ((JSObject) ((JSObject) JSObject.class.getMethod("getWindow", java.applet.Applet.class).invoke(null, this)).getMember("document")).getMember("cookie");

        if (cookies.length() > 0)
          return cookies;
      } catch (Exception e) {
        e.printStackTrace();
      }

      return "?";
    }

    /**
     * Finds name= and returns the text up to the next ';' or the end; e.g. "UFTP.user=guest;
     * UFTP.port=2121" with "UFTP.port" gives "2121". A missing key gives "".
     */
    public String getCookie(String name) {
      String cookies = readAllCookies();
      String key = name + "=";

      if (cookies.length() > 0) {
        int offset = cookies.indexOf(key);

        if (offset != -1) {
          offset += key.length();
          int slash = cookies.indexOf(";", offset);

          if (slash == -1)
            slash = cookies.length();

          return cookies.substring(offset, slash);
        }
      }
      return "";
    }

    /**
     * Joins the local listing rows with backslashes turned into '/', each row followed by '|';
     * e.g. rows "a\b" and "c" give "a/b|c|", and an empty listing gives "".
     */
    public String joinLocalPaths() {
      String dirString = "";
      Vector root = client.getListingRowsDefault();

      for (int i = 0; i < root.size(); i++)
        dirString += root.elementAt(i).toString().replace('\\', '/') + "|";

      return dirString;
    }

    /**
     * Changes the session's local directory. On backslash systems '/' becomes '\' and the string
     * is trimmed, and one trailing separator is removed, so "C:/temp/" becomes "C:\temp". Returns
     * 1 on success, 0 on failure.
     */
    public int setRemoteDirectory(String dir) {

      if (client.getPathSeparator().compareTo("\\") == 0)
        dir = dir.replace('/', '\\').trim();

      if (dir.endsWith(client.getPathSeparator()))
        dir = dir.substring(0, dir.length() - 1);

      if (!client.changeLocalDirectory(dir))
        return 0;

      return 1;
    }

    /**
     * The current local path with backslashes turned into '/'.
     */
    public String getLocalPathSlashed() {
      return client.getCurrentAbsolutePath().replace('\\', '/');
    }

    /**
     * Moves the local directory up one level through goUpLocal.
     */
    public void goHome() {
      client.goUpLocal();
    }

    public void openFileViewer(String document) {
      client.viewLocalFile(document);
    }

    /**
     * Enables or disables the buttons according to the connection state and the selections.
     */
    public void updateButtons() {
      // The connection is tested with checkConnected(false). When disconnected, every remote and
      // transfer button is off and connect is on. When connected, put needs at least one local
      // selection, get and delete at least one remote selection, and view and rename exactly one;
      // e.g. three remote files enable get and delete only.
      int remoteCount = remoteBrowser.getSelectionCount();
      int localCount = localBrowser.getSelectionCount();

      if (!client.checkConnected(false)) {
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
        if (localCount >= 1)
          putButton.setEnabled(true);
        else
          putButton.setEnabled(false);

        connectButton.setEnabled(false);
        disconnectButton.setEnabled(true);
        remoteMakeDirButton.setEnabled(true);
        siteButton.setEnabled(true);
        remoteDirInfoButton.setEnabled(true);
        remoteRefreshButton.setEnabled(true);
        remoteChangeDirButton.setEnabled(true);

        if (remoteCount == 1) {
          getButton.setEnabled(true);
          remoteDeleteButton.setEnabled(true);
          remoteViewButton.setEnabled(true);
          remoteRenameButton.setEnabled(true);
        } else if (remoteCount > 1) {
          getButton.setEnabled(true);
          remoteDeleteButton.setEnabled(true);
          remoteViewButton.setEnabled(false);
          remoteRenameButton.setEnabled(false);
        } else if (remoteCount == 0) {
          getButton.setEnabled(false);
          remoteDeleteButton.setEnabled(false);
          remoteViewButton.setEnabled(false);
          remoteRenameButton.setEnabled(false);
        }
      }

      // The local directory buttons stay enabled whether or not a connection exists; rename and
      // view need exactly one local selection and delete at least one.
      localDirInfoButton.setEnabled(true);
      localRefreshButton.setEnabled(true);
      localChangeDirButton.setEnabled(true);
      localMakeDirButton.setEnabled(true);

      if (localCount == 1) {
        localRenameButton.setEnabled(true);
        localDeleteButton.setEnabled(true);
        localViewButton.setEnabled(true);
      } else if (localCount > 1) {
        localRenameButton.setEnabled(false);
        localDeleteButton.setEnabled(true);
        localViewButton.setEnabled(false);
      } else if (localCount == 0) {
        localRenameButton.setEnabled(false);
        localDeleteButton.setEnabled(false);
        localViewButton.setEnabled(false);
      }
    }

    /**
     * Counts non-overlapping matches by jumping past each hit, e.g. "aaaa" with "aa" gives 2.
     */
    static int countOccurrences(String str, String sub) {
      int n = 0;
      int index = 0;
      while ((index = str.indexOf(sub, index)) != -1) {
        n++;
        index += sub.length();
      }
      return n;
    }

}
