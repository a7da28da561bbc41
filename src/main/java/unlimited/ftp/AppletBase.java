/*
 * Base applet that reads its page parameters to configure an FTP client. It fills the settings
 * fields, loads message texts for a language, sets up proxy options and a server-side location,
 * and checks license keys against the hosting domain or IP. It also offers JVM and OS detection
 * helpers, image loading, drive listing, an HTTP POST used to ship logs, and a native library
 * installer. Later calls read the parameter-derived fields: debug and logUrl take effect only
 * after loadSettings has run, and the parameter-driven proxy setup only takes effect once
 * configureProxy has run. The concrete subclass supplies the abstract user-interface callbacks
 * (status, prompts, dialogs, events and observer updates).
 */
package unlimited.ftp;

import com.ms.util.SystemVersionManager;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import unlimited.b.Digest;
import unlimited.b.KeyDecoder;
import unlimited.support.OptionState;
import unlimited.support.PlaybackState;

/**
 * Concrete applets extend this and implement the abstract callbacks; everything else here is built
 * only from applet parameters, JVM system properties and class resources.
 */
public abstract class AppletBase extends Applet implements FtpListener, ClientContext, Observer {

  /**
   * Connection details kept for subclasses; nothing in this class assigns them.
   */
  String serverHost;
  String userName;
  String password;
  int serverPort;
  String remoteStartDir;
  String localStartDir;

  /**
   * Absolute URL built by loadServerLocation; it stays empty when the SerfoLocation parameter is
   * absent or empty.
   */
  String serfoLocation = "";
  /**
   * 0, 1 or 2 for the useSerfo values false, true and auto; serfoAuto becomes true only in the
   * auto case.
   */
  int serfoMode = 0;
  boolean serfoAuto = false;

  boolean passiveMode;
  
  /**
   * Resolved IP of the codebase host; checkLicense looks it up only while this is still empty, so
   * the first lookup is reused.
   */
  String hostAddress = "";
  String hostName = "";
  String logText = "";
  String statusMessage = "";
  boolean debug = false;
  String logUrl = "";
  boolean showServerName = true;
  Hashtable settings = new Hashtable();
  /**
   * Message texts filled by loadLanguage and then topped up from the English defaults; both
   * getMessages and getSettings hand out this same object.
   */
  Properties messages = new Properties();
  
  
  /**
   * Threshold compared with getMsVmBuild in openInNewWindowIfOldVm.
   */
  int minVmBuild = 3193;
	    
  /**
   * Proxy state written either from parameters by configureProxy or from JVM properties by
   * detectSystemProxy; ports stay strings because they are copied straight into system properties.
   */
  boolean autoDetectProxy = false;
	      
  boolean socksEnabled = false;
  boolean ftpProxyEnabled = false;
  
  String socksProxyHost = null;
  String socksProxyPort = null;
    
  String ftpProxyHost = null;
  String ftpProxyPort = null;
  
  /**
   * Initial values only; once loadSettings runs, an absent parameter gives totalProgress true,
   * maxRetries 1 and retryWait 3000 instead of these.
   */
  boolean totalProgress = false;
  int maxRetries = 5;
  long retryWait = (long) 5000;

  /**
   * Ad lines appended by loadAds.
   */
  Vector ads = new Vector();
  
  /**
   * Flag behind setReady and getReady, independent of the abstract isReady.
   */
  private boolean ready;

  private String token;
  
  boolean showRate = false;
  /**
   * Set from servletUploadMultiplier by loadSettings; appeDelay and checkSize below are set the
   * same way.
   */
  int uploadMultiplier = 2;

  long appeDelay = 4;
  
  boolean checkSize = false;
  
  /**
   * Reads the ad list line by line, trims each line, and skips blank lines and lines starting with
   * '#'. Lines are appended without clearing ads, so a second call duplicates entries. Any failure
   * is printed and swallowed, and lines read before the failure stay in the vector.
   */
  public void loadAds() {
    try {

      
      URL adsUrl = new URL("http://ads.vendor.example/ads/ads.txt");
      URLConnection conn = adsUrl.openConnection();
      BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      
      String line = "";
      try {
        while ((line = r.readLine()) != null) {
          line = line.trim();
          if (line.startsWith("#") || line.equals("")) continue;
          ads.addElement(line);
        }
      } finally {
        r.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Shifts each character up by the matching key character, cycling through the key, and keeps the
   * result in printable ASCII 33..126 without double or single quotes, since the loop only exits
   * under those conditions. Values at or below 32 wrap up by 94 and values above 126 wrap down by
   * 94. A quote gets the key character added again. Example: value 'A' (65) with key 'B' (66)
   * gives 131, above 126, so 131-94=37, which is '%'. An empty key returns the input unchanged.
   */
  public static String decodeWithKey(String s, String k) {
    if (k.equals("")) return s;
    char[] keyBytes = k.toCharArray();
    char[] valueBytes = s.toCharArray();
    
    for (int i=0; i < valueBytes.length; i++) {
      
      int val = valueBytes[i] + keyBytes[i % keyBytes.length];

      // Repeats because one wrap or extra shift can still land outside the range or on a quote.
      while (val <= 32 || val > 126 || val == '\"' || val == '\'' ) {
        if (val <= 32) {
          val = 126 - Math.abs(32 - val);
        } else if (val > 126) {
          val = val - (126-32);
        } else {
          val += keyBytes[i % keyBytes.length];
        }
      }
      
      valueBytes[i] = (char) val;

    }

    return new String(valueBytes);
  }

    
  /**
   * Asks the JVM for a garbage collection before the standard applet teardown.
   */
  public void destroy()
  {
    System.gc();
    super.destroy();
  }

  /**
   * No copy declares this; stop() leaves destroy() to the host.
   */
  public boolean shouldDestroy() {
    return false;
  }
  
  /**
   * Maps each character through a fixed one-to-one substitution table and builds the output one
   * character at a time. Characters with no case, such as space, the double quote, the single
   * quote and anything outside printable ASCII, pass through unchanged.
   */
  public static String unscrambleChars(String inString) {
    String outString = "";
    for (int i=0; i < inString.length(); i++) {
        char scrambledChar = inString.charAt(i);
      switch (inString.charAt(i)) {
        case '!': scrambledChar ='?'; break;
      case '#': scrambledChar ='<'; break;
      case '$': scrambledChar ='/'; break;
      case '%': scrambledChar ='.'; break;
      case '&': scrambledChar =':'; break;
      case '(': scrambledChar ='|'; break;
      case ')': scrambledChar =']'; break;
      case '*': scrambledChar =';'; break;
      case '+': scrambledChar ='='; break;
      case ',': scrambledChar ='`'; break;
      case '-': scrambledChar ='}'; break;
      case '.': scrambledChar ='@'; break;
      case '/': scrambledChar ='$'; break;
      case '0': scrambledChar ='D'; break;
      case '1': scrambledChar ='B'; break;
      case '2': scrambledChar ='O'; break;
      case '3': scrambledChar ='1'; break;
      case '4': scrambledChar ='c'; break;
      case '5': scrambledChar ='I'; break;
      case '6': scrambledChar ='m'; break;
      case '7': scrambledChar ='Z'; break;
      case '8': scrambledChar ='J'; break;
      case '9': scrambledChar ='W'; break;
      case ':': scrambledChar ='^'; break;
      case ';': scrambledChar ='%'; break;
      case '<': scrambledChar ='~'; break;
      case '=': scrambledChar ='-'; break;
      case '>': scrambledChar ='!'; break;
      case '?': scrambledChar ='#'; break;
      case '@': scrambledChar ='>'; break;
      case 'A': scrambledChar ='d'; break;
      case 'B': scrambledChar ='C'; break;
      case 'C': scrambledChar ='q'; break;
      case 'D': scrambledChar ='E'; break;
      case 'E': scrambledChar ='G'; break;
      case 'F': scrambledChar ='p'; break;
      case 'G': scrambledChar ='0'; break;
      case 'H': scrambledChar ='2'; break;
      case 'I': scrambledChar ='v'; break;
      case 'J': scrambledChar ='g'; break;
      case 'K': scrambledChar ='o'; break;
      case 'L': scrambledChar ='u'; break;
      case 'M': scrambledChar ='8'; break;
      case 'N': scrambledChar ='h'; break;
      case 'O': scrambledChar ='f'; break;
      case 'P': scrambledChar ='i'; break;
      case 'Q': scrambledChar ='Y'; break;
      case 'R': scrambledChar ='a'; break;
      case 'S': scrambledChar ='Q'; break;
      case 'T': scrambledChar ='z'; break;
      case 'U': scrambledChar ='M'; break;
      case 'V': scrambledChar ='x'; break;
      case 'W': scrambledChar ='H'; break;
      case 'X': scrambledChar ='b'; break;
      case 'Y': scrambledChar ='7'; break;
      case 'Z': scrambledChar ='r'; break;
      case '[': scrambledChar ='+'; break;
      case '\\': scrambledChar ='&'; break;
      case ']': scrambledChar =')'; break;
      case '^': scrambledChar =','; break;
      case '_': scrambledChar ='\\'; break;
      case '`': scrambledChar ='['; break;
      case 'a': scrambledChar ='L'; break;
      case 'b': scrambledChar ='s'; break;
      case 'c': scrambledChar ='y'; break;
      case 'd': scrambledChar ='j'; break;
      case 'e': scrambledChar ='P'; break;
      case 'f': scrambledChar ='w'; break;
      case 'g': scrambledChar ='n'; break;
      case 'h': scrambledChar ='X'; break;
      case 'i': scrambledChar ='l'; break;
      case 'j': scrambledChar ='R'; break;
      case 'k': scrambledChar ='t'; break;
      case 'l': scrambledChar ='6'; break;
      case 'm': scrambledChar ='V'; break;
      case 'n': scrambledChar ='5'; break;
      case 'o': scrambledChar ='k'; break;
      case 'p': scrambledChar ='e'; break;
      case 'q': scrambledChar ='9'; break;
      case 'r': scrambledChar ='S'; break;
      case 's': scrambledChar ='F'; break;
      case 't': scrambledChar ='U'; break;
      case 'u': scrambledChar ='N'; break;
      case 'v': scrambledChar ='T'; break;
      case 'w': scrambledChar ='4'; break;
      case 'x': scrambledChar ='K'; break;
      case 'y': scrambledChar ='A'; break;
      case 'z': scrambledChar ='3'; break;
      case '{': scrambledChar ='_'; break;
      case '|': scrambledChar ='*'; break;
      case '}': scrambledChar ='('; break;
      case '~': scrambledChar ='{'; break;
      }
      outString += new String(""+scrambledChar);
    }
    return outString;
  }

  /**
   * With an empty key this falls back to the fixed table in unscrambleChars. Otherwise it
   * subtracts the cycling key character and applies the same 94-step wrapping as decodeWithKey,
   * subtracting the key character again when a quote comes out.
   */
  public static String unscrambleOrPlain(String value, String k) {

    if (k.equals("")) return unscrambleChars(value);
    char[] keyBytes = k.toCharArray();
    char[] valueBytes = value.toCharArray();

    for (int i=0; i < valueBytes.length; i++) {

      // Subtraction can go far below 33, which the wrap step at 32 and below brings back up in
      // steps of 94.
      int val = valueBytes[i] - keyBytes[i % keyBytes.length];

      while (val <= 32 || val > 126 || val == '\"' || val == '\'' ) {
        if (val <= 32) {
          val = 126 - Math.abs(32 - val);
        } else if (val > 126) {
          val = val - (126-32);
        } else {
          val -= keyBytes[i % keyBytes.length];
        }
      }

      valueBytes[i] = (char) val;

    }

    return new String(valueBytes);
  }

  
  /**
   * Makes serfoLocation absolute and picks serfoMode from useSerfo. A value other than true, false
   * or auto (case-insensitive) leaves serfoMode and serfoAuto as they were.
   */
  public void loadServerLocation() {
      //check for the SERFO URL as follows
      // - if full URL, use as is.
      // - if just a path, prefix the codebase protocol, host and port.
      serfoLocation = getParamOrDefault("SerfoLocation", "");
      if (!serfoLocation.equals("")) {
        // Any value beginning with "http", including https, is taken as a full URL. Anything else
        // is appended right after host and optional port, so it should start with a slash.
        if (!(serfoLocation.startsWith("http") || serfoLocation.startsWith("https"))) {
          //include codebase
          URL cb = getCodeBase();
          int port = cb.getPort();
          // getPort is -1 when the codebase URL has no explicit port, and then the port is left
          // out.
          if (port != -1) {
            serfoLocation = cb.getProtocol() + "://" + cb.getHost() + ":" + port + serfoLocation;
          } else {
            serfoLocation = cb.getProtocol() + "://" + cb.getHost() + serfoLocation;
          }
        }
      }

      String useSERFO = getParamOrDefault("useSerfo", "false");
      if (useSERFO.equalsIgnoreCase("true")) {
        serfoMode = 1;
      } else if (useSERFO.equalsIgnoreCase("false")) {
        serfoMode = 0;
      } else if (useSERFO.equalsIgnoreCase("auto")) {
        serfoMode = 2;
        serfoAuto = true;
      }
  }

  
  /**
   * With autodetectproxy equal to true, only JVM properties are consulted. Otherwise the
   * socksproxy and ftpproxy parameters decide, and SOCKS wins when both are true. The SOCKS branch
   * writes JVM-wide system properties, so sockets opened later in the same JVM use that proxy. The
   * FTP proxy branch only records host and port for other code to read. Both branches need the
   * host, and the FTP proxy also needs an explicit port; SOCKS defaults its port to 1080.
   */
  public void configureProxy() {
    if (getParamOrDefault("autodetectproxy", "false").equals("true")) {
      autoDetectProxy = true;
    } else {
      autoDetectProxy = false;
    }

    //initialize proxy config parameters
    if (autoDetectProxy) {
      detectSystemProxy();
    } else {
      
      if (getParamOrDefault("socksproxy", "false").equals("true")) {
        socksEnabled = true;
      } else {
        socksEnabled = false;
      }
      
      if (getParamOrDefault("ftpproxy", "false").equals("true")) {
        ftpProxyEnabled = true;
      } else {
        ftpProxyEnabled = false;
      }
      
      if (socksEnabled) {
        socksProxyHost = this.getParamOrDefault("socksProxyHost", null);
        socksProxyPort = this.getParamOrDefault("socksProxyPort", "1080");
        // Without a host nothing is configured and onProxyConfigured is not called.
        if (socksProxyHost != null) {
          // configure socks proxy
          java.lang.System.getProperties().put("socksProxyHost", socksProxyHost);
          java.lang.System.getProperties().put("socksProxyPort", socksProxyPort);
          java.lang.System.getProperties().put("socksProxySet", "true");
          System.out.println("Using SOCKS proxy");
          System.out.println("socksProxyHost: " + socksProxyHost);
          System.out.println("socksProxyPort: " + socksProxyPort);
          onProxyConfigured();
        } else {
          System.out.println("You must enter the SOCKS proxy server and port");
        }
      } else if (ftpProxyEnabled) {
        ftpProxyHost = this.getParamOrDefault("ftpProxyHost", null);
        ftpProxyPort = this.getParamOrDefault("ftpProxyPort", null);
        if (ftpProxyHost != null && ftpProxyPort != null) {
          System.out.println("Using FTP proxy");
          System.out.println("ftpProxyHost: " + ftpProxyHost);
          System.out.println("ftpProxyPort: " + ftpProxyPort);
        } else {
          System.out.println("You must enter the FTP proxy server and port");
        }
      }
    }
  }
  
  /**
   * Empty hook for subclasses; it is called only after a SOCKS proxy is set from parameters, not
   * after auto-detection.
   */
  protected void onProxyConfigured() {
    
  }
 
  /**
   * Overwrites all four host and port fields with whatever the JVM properties hold, nulls
   * included. SOCKS needs both its host and port and is preferred; the FTP proxy is used only when
   * SOCKS is incomplete. Flags are only ever set true here, so earlier true values survive.
   */
  public void detectSystemProxy() {
    System.out.println("Auto-detecting proxy settings...");
    //check the socks and then ftp proxy settings
    socksProxyHost = System.getProperties().getProperty("socksProxyHost");
    socksProxyPort = System.getProperties().getProperty("socksProxyPort");
    ftpProxyHost = System.getProperties().getProperty("ftpProxyHost");
    ftpProxyPort = System.getProperties().getProperty("ftpProxyPort");
    if (socksProxyHost != null && socksProxyPort != null) {
      System.out.println("Detected SOCKS proxy");
      System.out.println("socksProxyHost: " + socksProxyHost);
      System.out.println("socksProxyPort: " + socksProxyPort);
      socksEnabled = true;
      System.getProperties().put("socksProxySet", "true");
    } else if (ftpProxyHost != null && ftpProxyPort != null) {
      System.out.println("Detected FTP proxy");
      System.out.println("ftpProxyHost: " + ftpProxyHost);
      System.out.println("ftpProxyPort: " + ftpProxyPort);
      ftpProxyEnabled = true;
    } else {
      System.out.println("No proxy settings detected.");
    }
  }
 
  
  /**
   * When any property is missing, string concatenation puts the text null into the result.
   */
  public String getOsDescription() {
    //e.g. Windows 2000 5.0 x86
    return System.getProperty("os.name") 
        + " "
        + System.getProperty("os.version")
        + " "
        + System.getProperty("os.arch");
  }
  
  /**
   * Case-insensitive substring test on the combined name, version and architecture.
   */
  public boolean isWindows() {
    return getOsDescription().toLowerCase().indexOf("windows") != -1;
  }
  
  public boolean isMacJvm() {
    return isAppleVendor();
  }
  
  public boolean isMacNotOsX() { 
    return !isOsX() && isMacJvm();
  }

  /**
   * Needs an Apple JVM and the exact, case-sensitive text "OS X" in the description.
   */
  public boolean isOsX() {
    return isMacJvm() && getOsDescription().indexOf("OS X") != -1;    
  }

  /**
   * Compares the version strings lexicographically, character by character, not numerically. For
   * example, "10.4" passes because its fourth character '4' is above '2'.
   */
  public boolean isOsXAtLeast102() {
    return isOsX() && System.getProperty("os.version").compareTo("10.2.0") >= 0;
  }

  public boolean isOsXAtLeast101() {
    return isOsX() && System.getProperty("os.version").compareTo("10.1.0") >= 0;
  }

  public boolean isAppleVendor() {
    return System.getProperty("java.vendor").indexOf("Apple") != -1;
  }

  public String getMrjVersion() {
    return System.getProperty("mrj.version");
  }

  public boolean isSunVendor() {
    return System.getProperty("java.vendor").indexOf("Sun") != -1;
  }

  /**
   * True exactly when isJava13Plus is, because any version string above "1.4" or "1.5" is also
   * above "1.3".
   */
  public boolean isNewerJava() {
    return isJava13Plus() || isJava14Plus() || isJava15Plus();
  }
    
  /**
   * Only Sun JVMs or Apple JVMs on OS X 10.2 and later count. The comparison is lexicographic and
   * strict, so "1.3" itself fails while "1.3.1" passes because the longer string with the same
   * prefix is greater.
   */
  public boolean isJava13Plus() {
    return (isSunVendor() || isOsXAtLeast102()) && getJavaVersion().compareTo("1.3") > 0;
  }
  
  public boolean isJava14Plus() { 
    return (isSunVendor() || isOsXAtLeast102()) && getJavaVersion().compareTo("1.4") > 0;
  }
  
  public boolean isJava15Plus() { 
    return (isSunVendor() || isOsXAtLeast102()) && getJavaVersion().compareTo("1.5") > 0;
  }
  
  public String getJavaVersion() {
    return System.getProperty("java.version");
  }
  
  public boolean isNetscape() {
    return System.getProperty("java.vendor").indexOf("Netscape") != -1;
  }

  public boolean isMicrosoftVendor() {
    return System.getProperty("java.vendor").indexOf("Microsoft") != -1;
  }
  
  /**
   * On a JVM without the Microsoft version class, getMsVmBuild returns "0", which is below the
   * threshold, so the error page opens whenever errIEWinVM is set. An unset parameter makes
   * openDocument return false without opening anything. A null or non-numeric build string makes
   * parseInt throw.
   */
  public void openInNewWindowIfOldVm() {
    String errorUrl = this.getParamOrDefault("errIEWinVM", "");
    //are we IE with MS VM?
    String version = getMsVmBuild();

    if (Integer.parseInt(version) < minVmBuild) {
      openDocument(errorUrl, "_blank");
    }
  }
  
  public void logMemory() {
    System.out.println("Total memory: " + Runtime.getRuntime().totalMemory());
    System.out.println("Free memory: " + Runtime.getRuntime().freeMemory());
  }
  
  /**
   * Builds a table of allowed hashes and compares license keys against it. Each entry is the
   * Digest of a location string followed by currentKey; the locations are the resolved host IP and
   * every dot-separated suffix of the codebase host. The KEY parameter is tried first, then KEY1,
   * KEY2 and so on. The method returns true at the first key whose hash matches and whose expiry
   * is still ahead. A decoded day, month or year out of bounds returns false at once, and no later
   * key is tried.
   */
  public boolean checkLicense(String currentKey) {
   
    hostName = this.getCodeBase().getHost();

    
    // A failed lookup is ignored and leaves the address empty, so the IP entry is then the hash of
    // currentKey alone.
    if (this.hostAddress.equals("")) {
      try {
        //get host address
        hostAddress = java.net.InetAddress.getByName(hostName).getHostAddress();
      } catch (Exception e) { }
    }
        

    System.out.println("Running on domain: " + hostName);
    System.out.println("Running on IP: " + hostAddress);
        
    Hashtable allowedKeys = new Hashtable();


	Digest md5 = new Digest();
	byte[] ipKeyHash = new byte[16];
	
	md5.update(hostAddress.getBytes(), 0, hostAddress.length());
	md5.update(currentKey.getBytes(), 0, currentKey.length());
	
	ipKeyHash = md5.digest();
	String ipHash = Digest.toHex(ipKeyHash);
	allowedKeys.put(ipHash, ipHash);    
    
    
    //tokenize by the '.' character
    StringTokenizer st = new StringTokenizer(hostName, ".");
    // Tokens are inserted at the front, reversing them, so that the loop below can grow suffixes
    // from the top level down.
    Vector v = new Vector();
    while (st.hasMoreTokens()) {
      String token = st.nextToken(); 
      v.insertElementAt(token, 0);
    }
    // For host a.b.c the vector holds c, b, a, and the hashed strings come out as c, b.c and
    // a.b.c. The dot is prepended after each hash, so no suffix starts with a dot.
    String key = "";
    for (int i=0; i < v.size(); i++) {
      key = v.elementAt(i) + key;
      
      Digest digest = new Digest();
      byte[] hashval = new byte[16];
      digest.update(key.getBytes(), 0, key.length());
      digest.update(currentKey.getBytes(), 0, currentKey.length());
      hashval = digest.digest();
      String ownerKey = Digest.toHex(hashval);
      
      //put hashval in table
      allowedKeys.put(ownerKey, ownerKey);
      key = "." + key;
    }

    Calendar today = Calendar.getInstance();
      
    String KEY = this.getParamOrDefault("KEY", "");
    // Only a 38-character KEY is checked here; any other length falls through to the numbered
    // keys.
    if (KEY.length() == 38) {
      String decodedKey = KeyDecoder.decode(KEY.toUpperCase());

	  String S_DAY  = decodedKey.substring(0, 2);
	  String S_YEAR = decodedKey.substring(18, 20);
	  String S_MON  = decodedKey.substring(36, 38);
	  // Each field is two hex digits divided by 8. For example, F8 is 248 and 248/8 gives 31. The
	  // month has 1 subtracted because Calendar months run from 0 to 11.
	  int DAY = Integer.parseInt(S_DAY, 16) / 8;
	  int YEAR = (Integer.parseInt(S_YEAR, 16) / 8) + 2000;
	  int MON = (Integer.parseInt(S_MON, 16) / 8) - 1;
	  

      if (DAY > 31) return false;
      if (MON > 11) return false;
      if (YEAR > 2030) return false;
     	  
    
	  // The expiry starts from the current instant and is set to 23:59:59 on the decoded date, so
	  // the key is valid through that whole day.
	  Calendar expirationDate = Calendar.getInstance();
	  expirationDate.set(Calendar.DATE, DAY);
	  expirationDate.set(Calendar.MONTH, MON);
	  expirationDate.set(Calendar.YEAR, YEAR);
	  expirationDate.set(Calendar.HOUR_OF_DAY, 23);
	  expirationDate.set(Calendar.MINUTE, 59);
	  expirationDate.set(Calendar.SECOND, 59);
	  
	  // The 32 hash characters sit around the year field, at positions 2-18 and 20-36, and are
	  // joined before the lookup.
	  String S_HASH = decodedKey.substring(2, 18) + decodedKey.substring(20, 36);
      if (allowedKeys.containsKey(S_HASH)) {	  
	  if (today.getTime().getTime() <  expirationDate.getTime().getTime()) {
	       // The day-of-year difference is only meaningful within one calendar year, which is why
	       // the renewal notice also requires matching years.
	       int daysLeft = expirationDate.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR);
	      if (daysLeft <= 30 && daysLeft >= 1) {
	        if (expirationDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
	          System.out.println("The key \"" + KEY + "\" will expire in " + daysLeft +
	                      " days.  Please contact info@vendor.example to renew your key.");        
	        }
	      }
	      System.out.println("Key: " + KEY + " valid");
	      return true;
	   } else {
	    	System.out.println("Key: " + KEY + " not valid past " + expirationDate.getTime() + ".");
	   }  
	   } else {	
	      System.out.println("Key: " + KEY + " not valid for your domain or IP");
	  }
	  

    }
    
    // The loop stops at the first missing numbered parameter. An empty one has length 0, matches
    // neither branch and is skipped, so the loop goes on past it.
    for (int i=1; (KEY = getParameter("KEY" + i)) != null; i++) {

		if (KEY.length() == 38) {  
      String decodedKey = KeyDecoder.decode(KEY.toUpperCase());

    	  String S_DAY  = decodedKey.substring(0, 2);
    	  String S_YEAR = decodedKey.substring(18, 20);
    	  String S_MON  = decodedKey.substring(36, 38);
    	  int DAY = Integer.parseInt(S_DAY, 16) / 8;
    	  int YEAR = (Integer.parseInt(S_YEAR, 16) / 8) + 2000;
    	  int MON = (Integer.parseInt(S_MON, 16) / 8) - 1;
    	  

          if (DAY > 31) return false;
          if (MON > 11) return false;
          if (YEAR > 2030) return false;
         	  
        
    	  Calendar expirationDate = Calendar.getInstance();
    	  expirationDate.set(Calendar.DATE, DAY);
    	  expirationDate.set(Calendar.MONTH, MON);
    	  expirationDate.set(Calendar.YEAR, YEAR);
    	  expirationDate.set(Calendar.HOUR_OF_DAY, 23);
    	  expirationDate.set(Calendar.MINUTE, 59);
    	  expirationDate.set(Calendar.SECOND, 59);
    	  
    	  String S_HASH = decodedKey.substring(2, 18) + decodedKey.substring(20, 36);
          if (allowedKeys.containsKey(S_HASH)) {	  
    	  if (today.getTime().getTime() <  expirationDate.getTime().getTime()) {
    	       int daysLeft = expirationDate.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR);
    	      if (daysLeft <= 30 && daysLeft >= 1) {
    	        if (expirationDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
    	          System.out.println("The key \"" + getParameter("KEY" + i) + "\" will expire in " + daysLeft +
    	                      " days.  Please contact info@vendor.example to renew your key.");        
    	        }
    	      }
    	      System.out.println("Key" + i + ": " + getParameter("KEY" + i) + " valid");
    	      return true;
    	   } else {
    	    	System.out.println("Key" + i + ": " + getParameter("KEY" + i) + " not valid past " + expirationDate.getTime() + ".");
    	   }  
    	   } else {	
    	      System.out.println("Key" + i + ": " + getParameter("KEY" + i) + " not valid for your domain or IP");
    	  }
      } else if (KEY.length() == 44) {
        String masterPrefix = KEY.substring(0,6);
        String masterKey = "master" + masterPrefix;
        KEY = KEY.substring(6);
        String decodedKey = KeyDecoder.decode(KEY.toUpperCase());

        String S_DAY  = decodedKey.substring(0, 2);
                String S_YEAR = decodedKey.substring(18, 20);
                String S_MON  = decodedKey.substring(36, 38);
                int DAY = Integer.parseInt(S_DAY, 16) / 8;
                int YEAR = (Integer.parseInt(S_YEAR, 16) / 8) + 2000;
                int MON = (Integer.parseInt(S_MON, 16) / 8) - 1;

          if (DAY > 31) return false;
          if (MON > 11) return false;
          if (YEAR > 2030) return false;

              Calendar expirationDate = Calendar.getInstance();
                  expirationDate.set(Calendar.DATE, DAY);
                  expirationDate.set(Calendar.MONTH, MON);
                  expirationDate.set(Calendar.YEAR, YEAR);
                  expirationDate.set(Calendar.HOUR_OF_DAY, 23);
                  expirationDate.set(Calendar.MINUTE, 59);
                  expirationDate.set(Calendar.SECOND, 59);

                  String S_HASH = decodedKey.substring(2, 18) + decodedKey.substring(20, 36);
          Digest digest = new Digest();
          byte[] hashval = new byte[16];
          digest.update(masterKey.getBytes(), 0, masterKey.length());
          digest.update(currentKey.getBytes(), 0, currentKey.length());
          hashval = digest.digest();
          String masterHash = Digest.toHex(hashval);

          if (S_HASH.equals(masterHash)) {
                  if (today.getTime().getTime() <  expirationDate.getTime().getTime()) {
                       int daysLeft = expirationDate.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR);
                      if (daysLeft <= 30 && daysLeft >= 1) {
                        if (expirationDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                          System.out.println("The key \"" + KEY + "\" will expire in " + daysLeft +
                                      " days.  Please contact info@vendor.example to renew your key.");
                        }
                      }
                      System.out.println("Key" + i + ": " + KEY + " valid");
                      return true;
                   } else {
                       System.out.println("Key" + i + ": " + KEY + " not valid past " + expirationDate.getTime() + ".");
                   }
                   } else {
                      System.out.println("Key" + i + ": " + KEY + " not valid for your domain or IP");
                  }
      }

    }
    
    System.out.println("Invalid license key or no key present.  Contact this site's administrator.");
    
    return false;
  }
  
  public boolean openInSelf(String url) {
    return openDocument(url, "_self");
  }

  public boolean openDocument(String url, String target) {
    if (url.equals("")) return false; 
    //add the codebase
    try
    {
      if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://") && !url.startsWith("javascript:")) {
        url = getCodeBase().toString() + url;
      }
      getAppletContext().showDocument(new URL(url), target);
      return true;
    }  
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }
  
  /**
   * Returns false only when reading user.home throws, as it does when the security manager denies
   * property access.
   */
  public boolean isHomeReadable() {
	  try {
  	  String home = System.getProperty("user.home");
	    return true;
	    
	  } catch (Exception e) {
      return false;
    }
  }
  
  
  /**
   * A:\ is always listed without an existence check. B:\ to Z:\ are added in order only when
   * File.exists reports them, so other platforms usually get just A:\.
   */
  public String[] listDriveRoots() {
    Vector v = new Vector();
    String[] roots = {"A:\\", "B:\\", "C:\\", "D:\\", "E:\\", "F:\\","G:\\", "H:\\", "I:\\", "J:\\",
    		"K:\\", "L:\\","M:\\", "N:\\", "O:\\", "P:\\", "Q:\\", "R:\\","S:\\", "T:\\", "U:\\", "V:\\", 
    		"W:\\", "X:\\","Y:\\", "Z:\\"};


	v.addElement(roots[0]);
	for (int i=1; i < roots.length; i++) {
      if (new File(roots[i]).exists()) {
        v.addElement(roots[i]);
      }
    }
    
    roots = new String[v.size()];
    v.copyInto(roots);
    
    return roots;
  }
  
  public boolean isApplet() { 
    return true;
  }
  
  public abstract boolean isSecure();

  /**
   * On Java 1.4 and later, per isJava14Plus, the image comes from the class resource URL. Older
   * JVMs read the resource bytes themselves and build the image with the toolkit. Any exception
   * falls back to the codebase with uri appended, so uri serves both as a resource name and as a
   * codebase path. The MediaTracker wait blocks the caller until loading finishes. An interrupt
   * ends the wait early and restores the thread's interrupt flag.
   */
  public Image loadImage(String uri) {
    
    Image img = null;

    if (debug) System.out.println("loading image: " + uri);
    
    //if java 1.4 or higher load the image from its resource URL

      try
      {
          if (isJava14Plus())
          {
            img = getImage(getClass().getResource(uri));
          }
          else
          {
            // read the image bytes from the class's jar file and
            // let the toolkit create the image

            InputStream is = getClass().getResourceAsStream(uri);
            if (is == null)
              throw new IOException(uri + " not found");
            
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            int b;

            try {
              // Reads one byte at a time until read returns -1, closing the stream even if reading
              // fails.
              while ((b = is.read()) >= 0)
                byteStream.write(b);
            } finally {
              is.close();
            }

            Toolkit toolkit = getToolkit();
            img = toolkit.createImage(byteStream.toByteArray());
          }
      }
      catch (Exception ex)
      {
          // fall back to loading the image from the codebase

          if (debug) System.out.println("can't find image in Jar file, getting image from URL");
  
          try {
            String url = getCodeBase().toString() + uri;
          img = getImage(new URL(url));
        }
        catch(Exception e1)
        {
          e1.printStackTrace();
          System.out.println("can't find image from URL: " + getCodeBase().toString() + uri);
        }
      }
        
      if (debug) System.out.println("waiting for image to load");
        
        MediaTracker mediaTracker = new MediaTracker(this);
            mediaTracker.addImage(img, 0);
        try {
            mediaTracker.waitForID(0);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
      if (debug) System.out.println("image loaded");
        
        return img;
    }
    
    /**
     * User-interface callbacks left to the concrete applet; the listener, context and observer
     * roles reach the screen only through these.
     */
    public abstract boolean isReady();
    public abstract boolean isCancelled();
    public abstract void onStatus(String statusMessage);
    public abstract void onMessage(String caption, String message);
    public abstract void showBusy(String path);
    public abstract void onTransfer(PlaybackState connectionTask);
  public abstract boolean isConfirmed(String host, String protocol);

  public abstract int askOverwrite(String tempPath, String token);
  public abstract void closeBusyDialog();
  public abstract int getTransferType();
  
    /**
     * Treats a missing or empty parameter the same and returns defaultValue for both.
     */
    public String getParamOrDefault(String paramName, String defaultValue) {
        return getParameter(paramName) != null && getParameter(paramName).compareTo("") != 0 ? getParameter(paramName) : defaultValue;
    }

    public Properties getMessages() {
        return messages;
    }

    /**
     * The same texts under the name FtpListener gives them.
     */
    public Properties getSettings() {
        return messages;
    }
    
    /**
     * Accepts three comma-separated decimal values or six hex digits with an optional leading '#'.
     * For example, "#35ffc2" gives 0x35=53, 0xff=255 and 0xc2=194. Fewer than three comma tokens,
     * fewer than six hex digits, or values outside 0..255 throw; extra comma tokens are ignored.
     */
    public Color parseColor(String colorPart) {
      
    //35ffc2 or 255,0,255
    Color c = null;
    int red = 0, green = 0, blue = 0;
    
    if (colorPart.indexOf(",") != -1) {
        StringTokenizer st = new StringTokenizer(colorPart, ",");
        red = Integer.parseInt(st.nextToken());
        green = Integer.parseInt(st.nextToken());
        blue = Integer.parseInt(st.nextToken());
    } else {
      if (colorPart.startsWith("#")) colorPart = colorPart.substring(1);
      //get the red value
      red = Integer.parseInt(colorPart.substring(0,2), 16);
      //get the green value 
      green = Integer.parseInt(colorPart.substring(2,4), 16);
      //get the blue value
      blue = Integer.parseInt(colorPart.substring(4,6), 16);
    }
    c = new Color(red, green, blue);
    return c;
  }
      
  /**
   * Any Throwable, including the class-not-found errors on other JVMs, yields "0". On a Microsoft
   * VM the result is the BuildIncrement property, which is null if the VM info lacks it.
   */
  public String getMsVmBuild() {
    //get the VM info.
    String value = "0";
    try {
      System.out.println("Loaded Microsoft VM detector");
        Class.forName("com.ms.util.SystemVersionManager");
        Properties props = SystemVersionManager.getVMVersion();
        value = props.getProperty("BuildIncrement"); 
    } catch(Throwable e) { 
      // This is executed if the VM is not a Microsoft VM.
      value = "0";
    } 
    return value;
  }
  
  /**
   * This method finds the closest Frame that is an ancestor of an applet.  The applet
   * may not be immediately contained by the Frame.
   *
   * @return Frame containing the applet or null if there is none.
   */
  public Frame findFrame() {
    Component comp = getParent();
    // Find the closest Frame that is an ancestor of this applet
    while (comp != null && !(comp instanceof Frame))
      comp = comp.getParent();
    return (Frame)comp;
  }
 
          
  /**
   * Starts from the directory part of the first path and, for every other path, drops trailing
   * components until that path starts with the prefix plus the platform separator. A first path
   * without a separator, or a prefix that cannot be shortened further, returns a single backslash.
   * With C:\a\b\x and C:\a\c\y the prefix goes from C:\a\b to C:\a. With C:\x and C:\y it is C:,
   * which the drive rule turns into C:\. On Unix, /a/x and /b/y end at the empty string.
   */
  public String commonPathPrefix(Vector files) {

	    //compute common path prefix
      if (files.size() == 0) return "";
      
      String retval = "";
      String separator = System.getProperty("file.separator");
      String theFile = (String) files.elementAt(0);
      String common = "";
      try {
        common = theFile.substring(0, theFile.lastIndexOf(separator));
      } catch (Exception e) {
        return "\\";
      }
      
      for (int i=1; i < files.size(); i++) {
        String checkFile = (String) files.elementAt(i);
        
        //if the path doesn't start with the common prefix, then remove the last part of the common prefix
        if (!common.equals("") && !checkFile.startsWith(common + separator)) {
          while (!common.equals("") && !checkFile.startsWith(common + separator)) {
            try {
              common = common.substring(0, common.lastIndexOf(separator));
            } catch (Exception e) {
              return "\\";
            }
          }
        }
        if (common.equals("")) break;
      }
      if (separator.equals("\\") && common.length() == 2) common += "\\";
      
      return common;
	  }

 /**
  * Boolean values are true only for "true" in any letter case, and everything else gives false. A
  * non-numeric number parameter throws NumberFormatException after the earlier fields have already
  * been assigned.
  */
 public void loadSettings() {
    this.debug = Boolean.parseBoolean(getParamOrDefault("DEBUG", "false"));
    this.showServerName = Boolean.parseBoolean(getParamOrDefault("showservername", "true"));
    this.totalProgress = Boolean.parseBoolean(getParamOrDefault("totalProgress", "true"));
    this.logUrl = getParamOrDefault("sendLogsToURL", "");
    this.maxRetries = Integer.parseInt(getParamOrDefault("maxRetries", "1"));
    this.retryWait = Long.parseLong(getParamOrDefault("waitRetry", "3000"));
    this.showRate = Boolean.parseBoolean(getParamOrDefault("showRateAndTimeRemaining", "true"));
    this.uploadMultiplier =  Integer.parseInt(getParamOrDefault("servletUploadMultiplier", "2"));
    this.appeDelay = Long.parseLong(getParamOrDefault("appeDelay", "4"));
    this.checkSize = Boolean.parseBoolean(getParamOrDefault("checksize", "false"));
  }

    /**
     * Sends postData, which must already be form-encoded, followed by CRLF, and echoes the
     * response bytes to standard output. It returns true only after the whole response is read. A
     * null or empty URL returns false. Any exception, including a null connection left by a failed
     * reflective construction on Apple JVMs, is caught and returns false. writeBytes sends only
     * the low byte of each char.
     */
    public boolean httpPost(String postUrlString, String postData) {

            
        //send the data    
        try {
      
            if (postUrlString != null && !postUrlString.equals("")) {
            
              URL postUrl = new URL(postUrlString);

            URLConnection conn = null;
            
                  // On Apple JVMs the connection is built reflectively from the URL, host and
                  // port, not through openConnection.
                  if (this.isAppleVendor()) {
                    try {
                        Class httpdefault = Class.forName("sun.net.www.protocol.http.HttpURLConnection");
                        conn = (URLConnection) httpdefault.getConstructor(new Class[] { postUrl.getClass(), postUrl.getHost().getClass(), Integer.TYPE }).newInstance(new Object[] { postUrl, postUrl.getHost(), new Integer(postUrl.getPort())});
                    } catch (Exception e) {
                        e.printStackTrace();
                      }
                    } else {
                        conn = postUrl.openConnection();
                    }
           
          conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);     
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

            DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
            printout.writeBytes(postData);   
            printout.writeBytes("\r\n");
            printout.flush();
            printout.close();

            InputStream in = conn.getInputStream();
             
             BufferedInputStream reader = new BufferedInputStream(in);
             
             int ch;
             while ((ch = reader.read()) != -1){
               System.out.write(ch);
            }
           reader.close();
           
           return true;
            
          }
        
        return false;

      } catch (Exception e) {
        System.out.println("HTTP POST failed. " + postUrlString);
        return false;
      }    
    }
    
  /**
   * Returns false when no sendLogsToURL was configured. A relative logUrl is rewritten in the
   * field itself, so later calls see the absolute form. The one-argument URLEncoder.encode uses
   * the platform default charset.
   */
  public boolean sendLogs(String logs) {
    if (logUrl.equals("")) return false;

    //resolve a relative log url against the codebase
    if (!logUrl.startsWith("http://") && !logUrl.startsWith("https://") && !logUrl.startsWith("file://")) {
      logUrl = getCodeBase().toString() + logUrl;
    }

    String postData = "logs=" + URLEncoder.encode(logs);

    System.out.println("Sending logs to: " + logUrl);
    return httpPost(logUrl, postData);
  }
  
  /**
   * Loads lang_en.txt from the class resources and copies in only the keys that messages lacks, so
   * texts from the chosen language always win. A load failure is swallowed and then nothing is
   * added.
   */
  private void loadDefaultLanguage() {
    //load the default language
    if (debug) System.out.println("verifying language....");

    Properties defaulLang = new Properties();
    String path = "/lang_en.txt"; 
    InputStream lstream = null;
    try {

      if (debug) System.out.println("loading defaults....");

      // Only JVMs at 1.4 but not above 1.5 go through a cached URLConnection; the rest read the
      // resource stream directly.
      if (isJava14Plus() && !isJava15Plus()) {

        URL u = getClass().getResource(path);
        URLConnection urlc = u.openConnection();
        urlc.setUseCaches(true);
        lstream = urlc.getInputStream();
        defaulLang.load(lstream);
        lstream.close();
            
      } else {
      
        // read the resource from the jar file the class is loaded from
        if (debug) System.out.println("attempting to load language from jar file....");
        InputStream lang = getClass().getResourceAsStream(path);
        defaulLang.load(lang);
        lang.close();
      }
      
    } catch (Exception e) {}
    
    //add whatever is missing from the loaded language
    Enumeration keys = defaulLang.keys();
    while (keys.hasMoreElements()) {
      Object key = keys.nextElement();
      if (!this.messages.containsKey(key)) messages.put(key, defaulLang.get(key)); 
    }
  }
  
    /**
     * The language parameter defaults to en and selects the lang_<language>.txt file. English
     * comes from the jar except on 1.5-and-later JVMs, where the deliberate exception sends it to
     * the codebase. Other languages load from the codebase, and a failure retries that same
     * codebase URL once. Properties.load merges into messages, and loadDefaultLanguage always runs
     * afterwards to fill gaps.
     */
    public void loadLanguage() {

        String LANGUAGE = getParamOrDefault("language", "en");
      String path = "/lang_" + LANGUAGE + ".txt";

    if (debug) System.out.println("Loading language: " + path);
      try {
          if (LANGUAGE.equals("en")) {
                //english is built into the jar

            if (isJava15Plus()) {
              //load it from the codebase instead
                    throw new Exception();
              
            } else if (isJava14Plus()) {
                URL u = getClass().getResource(path);
                URLConnection urlc = u.openConnection();
                urlc.setUseCaches(true);
                InputStream lstream = urlc.getInputStream();
                messages.load(lstream);
                lstream.close();
            } else {
            
              // read the resource from the jar file the class is loaded from
              if (debug) System.out.println("attempting to load language from jar file....");
              InputStream lang = getClass().getResourceAsStream(path);
            messages.load(lang);
              lang.close();
            }

            } else {
                //all other languages must be loaded from the codebase

              String url = getCodeBase().toString() + path;
                URL propUrl = new URL(url);
                URLConnection conn = propUrl.openConnection();
                InputStream is = conn.getInputStream();
                messages.load(is);
                is.close();
            }
      } catch (Exception e) {
        try {
          //if not found in the jar, then check in the codebase
          if (debug) System.out.println("attempting to load language from codebase....");
          String url = getCodeBase().toString() + path;
          URL propUrl = new URL(url);
          URLConnection conn = propUrl.openConnection();
          InputStream is = conn.getInputStream();
          messages.load(is);
          is.close();
        } catch (Exception e2) {
          e2.printStackTrace();
        }
      }
        loadDefaultLanguage();
    }

  public abstract void onError(Throwable e);
  public abstract boolean isClosing();

  public abstract void fireEvent(FtpEvent event);

  public abstract int askResume(String folderName, String targetFolder);

  public abstract void showCancellableBusy(OptionState task, String string);
    
    /**
     * Only getReady reads this flag.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }
    
    public boolean getReady() {
        return ready;
    }

    public String getToken() {
        return token;
    }
    
    public void setToken(String token) {
        this.token = token;
    }

  /**
   * Copies the class resource /libFile into the lib/ext directory under java.home, creating that
   * directory if needed, and then loads it as a native library by absolute path. An existing file
   * is deleted first. If the delete fails, the old file is kept and loaded without copying. A
   * missing resource or any I/O or load error propagates to the caller.
   */
  public void installLibrary(String libFile) throws Throwable {
    
    
    String BirtJarPath = System.getProperty("java.home") + "/lib/ext/";
    String filePath = BirtJarPath + libFile;

    System.out.println("saving lib to: " + filePath);
    
    File birtOutDir = new File(BirtJarPath);
    File birtOutFile = new File(filePath);
    if (!birtOutDir.exists()) birtOutDir.mkdirs();
    
    if (birtOutFile.exists()) {
      try {
        birtOutFile.delete();
      } catch (Exception e) {
      }
    }
    if (!birtOutFile.exists()) {
      InputStream birtLib = getClass().getResource("/" + libFile).openStream();

      FileOutputStream os = new FileOutputStream(filePath);

      // Copies in 256-byte chunks, writing only the count each read returns.
      byte[] buff = new byte[256];
      int size = 0;
      while((size = birtLib.read(buff)) != -1) {
        os.write(buff, 0, size);
      }
      birtLib.close();
      os.flush();
      os.close();
    }
    
    System.load(filePath);
    
  }

  public abstract void showDialog(String tempPath, String token, boolean dir);


  /**
   * Observer callback, left to the subclass like the other user-interface hooks.
   */
  public abstract void update(Observable obj, Object arg);

}
