/*
 * Shared base for an FTP applet's front end. It reads applet parameters into settings, Serfo and
 * proxy options, checks license keys against the host's domain and IP, and loads language strings,
 * images and advert lines from the jar or the code base. Subclasses supply the user interface
 * through the abstract dialog, status and event methods. This class adds JVM and OS detection, URL
 * opening, HTTP posting of logs and path helpers. Several helpers print traces only when debug is
 * true, so loadSettings must run before loadLanguage or loadImage for that tracing to appear;
 * verifyLicense fills domain and ipAddress as it goes.
 */
package unlimited.ftp;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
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

import unlimited.security.Digest;
import unlimited.security.LicenseKeyDecoder;
import unlimited.client.tasks.BusyTask;
import unlimited.client.tasks.TransferItem;

/**
 * The Observer interface is met by the abstract update method, left to subclasses. Fields without
 * a modifier are package-visible, so other classes in unlimited.ftp can read and set these
 * settings directly.
 */
public abstract class FtpAppletBase extends Applet implements FtpListener, Observer{
	String serverLabel;
	String mirrorHost;
	String fallbackUrl;	
	String statusText;
	String lastError;
	boolean showServerName = true;	
	
	
	/**
	 * Holds an absolute URL after initSerfo runs, because a relative SerfoLocation parameter is
	 * prefixed with the code base's protocol, host and port.
	 */
	String serfoLocation = "";
	/**
	 * Set by initSerfo from useSerfo: 0 means off, 1 means on and 2 means auto; serfoAuto is also
	 * set when the mode is 2.
	 */
	int serfoMode = 0; //default 0/off
	boolean serfoAuto = false; //default = false			
	boolean keepAlive;
	/**
	 * Resolved from domain on the first verifyLicense call and then cached. It stays empty if the
	 * lookup fails, and the empty string then goes into the IP hash.
	 */
	String ipAddress = "";	
	/**
	 * Host of the code base, set by verifyLicense; each of its dotted suffixes is hashed together
	 * with the key.
	 */
	String domain = "";
	String userAgent = "";
	String altDomain = "";
	
	boolean debug = false;
	
	/**
	 * Endpoint used by sendLogs, read by loadSettings from sendLogsToURL; an empty value turns log
	 * sending off.
	 */
	String logsUrl = "";
	
	Hashtable settingsTable= new Hashtable();
	
	/**
	 * Filled by loadLanguage, then topped up by loadDefaultLanguage with any keys the chosen
	 * language lacks; getProperties hands out this same object.
	 */
	Properties langProperties = new Properties();
	
	/**
	 * Lowest Microsoft VM build increment that openIeVmErrorPage accepts without opening the error
	 * page.
	 */
	int minVmBuild = 3193;
	int timeout;

	//Proxy configuration
	boolean autoDetectProxy = false;
	/**
	 * socksProxy and ftpProxy are set either from applet parameters or by detectProxySettings;
	 * initProxy configures only SOCKS when both parameters are true.
	 */
	boolean socksProxy = false;
	boolean ftpProxy = false;
	String socksProxyHost = null;
	String socksProxyPort = null;
	String ftpProxyHost = null;
	String ftpProxyPort = null;	
	boolean totalProgress = false;
	
	/**
	 * These are initial values only: loadSettings replaces maxRetries, waitRetryMillis and the
	 * other tuning fields with parameter values or its own defaults (1 retry, 3000 ms).
	 */
	int maxRetries = 5;
	long waitRetryMillis = 5000;
	/**
	 * Lines gathered by loadAds, kept in file order.
	 */
	Vector ads = new Vector();
	
	/**
	 * Plain fields with no synchronization, reached through setReady/getReady and
	 * getSessionId/setSessionId.
	 */
	private boolean ready;
	private String sessionId;
	
	
	boolean showRate = false;
	int servletMultiplier = 2;
	long appeDelay = 4;
	
	boolean checkSize = false;
	
	
	/**
	 * Reads a remote text list with one entry per line, trimming each line and dropping blank
	 * lines and lines that start with #. Any failure is only printed, and lines read before it
	 * stay in ads; a second call appends another copy.
	 */
	public void loadAds(){
		try {			
			// On older non-Apple JVMs, the Netscape privilege manager is asked for these rights
			// before any network or property access; modern JVMs and Apple JVMs skip this branch.
			if (!isModernJvm() && !isAppleJvm()){
				netscape.security.PrivilegeManager.enablePrivilege(	"UniversalPropertyRead");		
				netscape.security.PrivilegeManager.enablePrivilege(	"UniversalFileAccess");		
				netscape.security.PrivilegeManager.enablePrivilege(	"UniversalConnect");		
		    	netscape.security.PrivilegeManager.enablePrivilege(	"UniversalAccept");		
				netscape.security.PrivilegeManager.enablePrivilege(	"UniversalExecAccess");
			}
			
			URL url = new URL("http://www.vendor.example/ads/ads.txt");			
			URLConnection urlc = url.openConnection();			
			BufferedReader in = new BufferedReader(new InputStreamReader(urlc.getInputStream()));			
			String line;
			String result = "";
			try {
			while ((line = in.readLine()) != null){				
				line = line.trim();
				if (!line.startsWith("#") && !line.equals("")){
					ads.addElement(line);					
				}
			}						
			} finally {
				// Closing in finally releases the connection even when readLine throws.
				in.close();
			}
			
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Shifts each character up by the matching key character, with the key repeating cyclically,
	 * then folds the result into printable ASCII 33..126 while avoiding double quote (34) and
	 * single quote (39). Example: 'a' (97) with key 'b' (98) gives 195, which is above 126, so 94
	 * is subtracted to give 101, 'e'. An empty key returns the input unchanged, and an empty main
	 * returns an empty string.
	 */
	public static String encodeWithKey(String main, String key){
	
		if (key.equals("")){
			return main;
		}
		
		int code;
					
		char[] keyArr = key.toCharArray();
		char[] mainArr = main.toCharArray();
					
		for (int i = 0; i < mainArr.length; i++){
			
			code = mainArr[i] + keyArr[i%keyArr.length];
			
			// Loops until the code is printable and not a quote. Low values wrap down from 126 (30
			// becomes 124), high values drop by 94, and a quote code gets the key character added
			// once more.
			while (code <= 32 || code > 126 || code == 34 || code == 39){
				
				if (code <= 32){
					code = 126 - Math.abs(32 - code);
				}else if (code > 126){
					code = code - 94;
				}else{
					code = code + keyArr[i%keyArr.length];
				}
			}
			
			mainArr[i] = (char)code;
		}
		
		return new String(mainArr);
	}
	
	/**
	 * Requests a garbage collection before the normal applet teardown.
	 */
	public void destroy(){		
		System.gc();
		super.destroy();
	}
	
	
	/**
	 * Fixed one-to-one character substitution, used by decodeWithKey when the key is empty.
	 * Characters without a case, such as space, quotes or non-ASCII, are copied unchanged, so the
	 * output always has the same length as the input.
	 */
	public static String remapChars(String text){
		
		String result = "";
		
		for (int i =0; i < text.length(); i++){
			
			char c = text.charAt(i);			
			
			switch (text.charAt(i)){
				case '!':
					c = '?';
					break;
				case '#':
					c = '<';
					break;
				case '$':
					c = '/';
					break;
				case '%':
					c = '.';
					break;
				case '&':
					c = ':';
					break;
				case '(':
					c = '|';
					break;
				case ')':
					c = ']';
					break;
				case '*':
					c = ';';
					break;
				case '+':
					c = '=';
					break;
				case ',':
					c = '`';
					break;
				case '-':
					c = '}';
					break;
				case '.':
					c = '@';
					break;
				case '/':
					c = '$';
					break;
				case '0':
					c = 'D';
					break;
				case '1':
					c = 'B';
					break;
				case '2':
					c = 'O';
					break;
				case '3':
					c = '1';
					break;
				case '4':
					c = 'c';
					break;
				case '5':
					c = 'I';
					break;
				case '6':
					c = 'm';
					break;
				case '7':
					c = 'Z';
					break;
				case '8':
					c = 'J';
					break;
				case '9':
					c = 'W';
					break;
				case ':':
					c = '^';
					break;
				case ';':
					c = '%';
					break;
				case '<':
					c = '~';
					break;
				case '=':
					c = '-';
					break;
				case '>':
					c = '!';
					break;
				case '?':
					c = '#';
					break;
				case '@':
					c = '>';
					break;
				case 'A':
					c = 'd';
					break;
				case 'B':
					c = 'C';
					break;
				case 'C':
					c = 'q';
					break;
				case 'D':
					c = 'E';
					break;
				case 'E':
					c = 'G';
					break;
				case 'F':
					c = 'p';
					break;
				case 'G':
					c = '0';
					break;
				case 'H':
					c = '2';
					break;
				case 'I':
					c = 'v';
					break;
				case 'J':
					c = 'g';
					break;
				case 'K':
					c = 'o';
					break;
				case 'L':
					c = 'u';
					break;
				case 'M':
					c = '8';
					break;
				case 'N':
					c = 'h';
					break;
				case 'O':
					c = 'f';
					break;
				case 'P':
					c = 'i';
					break;
				case 'Q':
					c = 'Y';
					break;
				case 'R':
					c = 'a';
					break;
				case 'S':
					c = 'Q';
					break;
				case 'T':
					c = 'z';
					break;
				case 'U':
					c = 'M';
					break;
				case 'V':
					c = 'x';
					break;
				case 'W':
					c = 'H';
					break;
				case 'X':
					c = 'b';
					break;
				case 'Y':
					c = '7';
					break;
				case 'Z':
					c = 'r';
					break;
				case '[':
					c = '+';
					break;
				case '\\':
					c = '&';
					break;
				case ']':
					c = ')';
					break;
				case '^':
					c = ',';
					break;
				case '_':
					c = '\\';
					break;
				case '`':
					c = '[';
					break;
				case 'a':
					c = 'L';
					break;
				case 'b':
					c = 's';
					break;
				case 'c':
					c = 'y';
					break;
				case 'd':
					c = 'j';
					break;
				case 'e':
					c = 'P';
					break;
				case 'f':
					c = 'w';
					break;
				case 'g':
					c = 'n';
					break;
				case 'h':
					c = 'X';
					break;
				case 'i':
					c = 'l';
					break;
				case 'j':
					c = 'R';
					break;
				case 'k':
					c = 't';
					break;
				case 'l':
					c = '6';
					break;
				case 'm':
					c = 'V';
					break;
				case 'n':
					c = '5';
					break;
				case 'o':
					c = 'k';
					break;
				case 'p':
					c = 'e';
					break;
				case 'q':
					c = '9';
					break;
				case 'r':
					c = 'S';
					break;
				case 's':
					c = 'F';
					break;
				case 't':
					c = 'U';
					break;
				case 'u':
					c = 'N';
					break;
				case 'v':
					c = 'T';
					break;
				case 'w':
					c = '4';
					break;
				case 'x':
					c = 'K';
					break;
				case 'y':
					c = 'A';
					break;
				case 'z':
					c = '3';
					break;
				case '{':
					c = '_';
					break;
				case '|':
					c = '*';
					break;
				case '}':
					c = '(';
					break;
				case '~':
					c = '{';
					break;
				}
				
				
				// Appends the substituted character, or the original one when no case matched.
				result += new String(""+c);
		
		}
		return result;
	}
	
	/**
	 * Mirrors the arithmetic of encodeWithKey: it subtracts the cyclic key character and folds the
	 * result into 33..126 without the quote codes. Example: 'e' (101) minus key 'b' (98) is 3,
	 * which is at most 32, so it becomes 126 - 29 = 97, 'a'. An empty key switches to the table in
	 * remapChars instead of returning the input.
	 */
	public static String decodeWithKey(String main, String key){
	
		if (key.equals("")){
		
			return remapChars(main);
			
		}
		
		int code;
					
		char[] keyArr = key.toCharArray();
		char[] mainArr = main.toCharArray();
					
		for (int i = 0; i < mainArr.length; i++){
			
			code = mainArr[i] - keyArr[i%keyArr.length];
			
			while (code <= 32 || code > 126 || code == 34 || code == 39){
				
				if (code <= 32){
					code = 126 - Math.abs(32 - code);
					
				}else if (code > 126){
					code = code - 94;
					
				}else{
					// A quote code is pushed further down by the key character, the mirror of the
					// addition in encodeWithKey.
					code = code - keyArr[i%keyArr.length];
					
				}
				
			}
			
			mainArr[i] = (char)code;
		}
		
		return new String(mainArr);
	}
	
	public void initSerfo(){
		
		serfoLocation = getParamOrDefault("SerfoLocation", "");
		
		if (!serfoLocation.equals("") && !serfoLocation.startsWith("http") && !serfoLocation.startsWith("https")){
			
			URL url = getCodeBase();
			
			int port = url.getPort();
			
			// getPort returns -1 when the URL has no explicit port, so the colon is left out in
			// that case.
			if (port != -1){
				serfoLocation = url.getProtocol() + "://" + url.getHost() + ":" + port + serfoLocation;	
			}else{
				serfoLocation = url.getProtocol() + "://" + url.getHost() + serfoLocation;
			}		
            
		}
		// This local string shadows the int field, hence this.serfoMode below. Matching ignores
		// case, and any other value, such as yes, leaves serfoMode and serfoAuto as they were.
		String serfoMode = getParamOrDefault("useSerfo", "false");
		if (serfoMode.equalsIgnoreCase("true")){			
			this.serfoMode = 1;
		}else if (serfoMode.equalsIgnoreCase("false")){
			this.serfoMode = 0;
		}else if (serfoMode.equalsIgnoreCase("auto")){
			this.serfoMode = 2;
			serfoAuto = true;
		}
	}
	
	/**
	 * When autodetectproxy is true, settings come from JVM system properties; otherwise they come
	 * from applet parameters, where only the exact lowercase string true turns an option on. When
	 * both socksproxy and ftpproxy are true, only SOCKS is configured.
	 */
	public void initProxy(){
		
		if (getParamOrDefault("autodetectproxy", "false").equals("true")){
			autoDetectProxy = true;
		}else{
			autoDetectProxy = false;
		}
		
		
		if (autoDetectProxy){	
			detectProxySettings();			
		}else{
			

			if (getParamOrDefault("socksproxy", "false").equals("true")){
				socksProxy = true;
			}else{
				socksProxy = false;
			}
			
			if (getParamOrDefault("ftpproxy", "false").equals("true")){
				ftpProxy = true;
			}else{
				ftpProxy = false;
			}
			
			//Set custom proxy
			if (socksProxy){
				// The host has no default, so SOCKS is enabled only when socksProxyHost is given;
				// the port falls back to 1080.
				socksProxyHost = getParamOrDefault("socksProxyHost", null);
				socksProxyPort = getParamOrDefault("socksProxyPort", "1080");
				if (socksProxyHost != null){					
					// These are JVM-wide system properties, so later socket connections in this
					// JVM use the SOCKS host; the subclass hook runs afterwards.
					System.getProperties().put("socksProxyHost", socksProxyHost);
					System.getProperties().put("socksProxyPort", socksProxyPort);
					System.getProperties().put("socksProxySet", "true");
					
					System.out.println("Using SOCKS proxy");
					System.out.println("socksProxyHost: " + socksProxyHost);
					System.out.println("socksProxyPort: " + socksProxyPort);
					
					onSocksProxyEnabled();
					
				}else{
					System.out.println("You must enter the SOCKS proxy server and port");
				}
			}
			
			else if (ftpProxy){
				// The FTP proxy is only stored in fields and printed; unlike the SOCKS branch, no
				// system property is set here.
				ftpProxyHost = getParamOrDefault("ftpProxyHost", null);
				ftpProxyPort = getParamOrDefault("ftpProxyPort", null);
				if (ftpProxyHost != null && ftpProxyPort != null){
					System.out.println("Using FTP proxy");
					System.out.println("ftpProxyHost: " + ftpProxyHost);
					System.out.println("ftpProxyPort: " + ftpProxyPort);
				}else{
					System.out.println("You must enter the FTP proxy server and port");
				}
			}
		}
		
		

	}
	
	/**
	 * Empty hook, called after the SOCKS system properties are set from parameters;
	 * detectProxySettings does not call it.
	 */
	protected void onSocksProxyEnabled(){}
	
	
	
	/**
	 * Picks up proxy settings already present in system properties, and needs both a host and a
	 * port. SOCKS wins over FTP, and only SOCKS also gets socksProxySet. All four fields are
	 * overwritten even when nothing is found, so they end up null in that case.
	 */
	public void detectProxySettings(){
		
		System.out.println("Auto-detecting proxy settings...");
		
		socksProxyHost = System.getProperties().getProperty("socksProxyHost");
		socksProxyPort = System.getProperties().getProperty("socksProxyPort");	
		ftpProxyHost = System.getProperties().getProperty("ftpProxyHost");
		ftpProxyPort = System.getProperties().getProperty("ftpProxyPort");	
		
		
		if (socksProxyHost != null && socksProxyPort != null){
			System.out.println("Detected SOCKS proxy");	
			System.out.println("socksProxyHost: " + socksProxyHost);
			System.out.println("socksProxyPort: " + socksProxyPort);			
			socksProxy = true;	
			
			System.getProperties().put("socksProxySet", "true");
			
			
		}else if (ftpProxyHost != null && ftpProxyPort != null){
			System.out.println("Detected FTP proxy");	
			System.out.println("ftpProxyHost: " + ftpProxyHost);
			System.out.println("ftpProxyPort: " + ftpProxyPort);				
			
			ftpProxy = true;	
		}else{
			System.out.println("No proxy settings detected.");
		}
	}
	
	/**
	 * Space-joined os.name, os.version and os.arch, used by the platform checks below.
	 */
	public String getOsDescription(){
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
	}
	
	public boolean isWindows(){
		return getOsDescription().toLowerCase().indexOf("windows")!=-1;
	}
	
	public boolean isAppleRuntime(){
		return isAppleJvm();
		
	}
	
	public boolean isAppleNonOsX(){
		return !isMacOsX() && isAppleRuntime();
	}
	
	/**
	 * Needs both an Apple vendor string and OS X in the OS description. The version checks below
	 * compare os.version as plain strings, character by character.
	 */
	public boolean isMacOsX(){
		return isAppleRuntime() && getOsDescription().indexOf("OS X")!=-1;
	}
	
	public boolean isMacOsX102OrLater(){
		return isMacOsX() && System.getProperty("os.version").compareTo("10.2.0") >= 0;
	}
	
	public boolean isMacOsX101OrLater(){
		return isMacOsX() && System.getProperty("os.version").compareTo("10.1.0") >= 0;
	}
	
	public boolean isAppleJvm(){
		return System.getProperty("java.vendor").indexOf("Apple") != -1;
	}
	
	public String getMrjVersion(){
		return System.getProperty("mrj.version");
	}
	
	public boolean isSunJvm(){
		return System.getProperty("java.vendor").indexOf("Sun") != -1;
	}
	
	/**
	 * True when any of the three version checks holds. Each one requires a Sun vendor or OS X 10.2
	 * or later, and compares java.version as a string.
	 */
	public boolean isModernJvm(){
		return isJavaAbove13() || isJavaAbove14() || isJavaAbove15();
	}
	
	public boolean isJavaAbove13(){
		return (isSunJvm() || isMacOsX102OrLater())&& getJavaVersion().compareTo("1.3") > 0;
	}
	
	/**
	 * Strictly greater as strings: 1.4 itself fails, while 1.4.2 passes because it starts the same
	 * and is longer.
	 */
	public boolean isJavaAbove14(){
		return (isSunJvm() || isMacOsX102OrLater()) && getJavaVersion().compareTo("1.4") > 0;
	}
	
	
	public boolean isJavaAbove15(){		
		return (isSunJvm() || isMacOsX102OrLater())&& getJavaVersion().compareTo("1.5") > 0;
	}
	
	public String getJavaVersion(){
		return System.getProperty("java.version");
	}
	
	
	public boolean isNetscapeJvm(){
		return System.getProperty("java.vendor").indexOf("Netscape") != -1;
	}
	
	public boolean isMicrosoftJvm(){
		return System.getProperty("java.vendor").indexOf("Microsoft") != -1;
	}
	
	/**
	 * Parses the Microsoft VM build increment and opens errIEWinVM in a new window when the build
	 * is below minVmBuild. getVmBuildIncrement falls back to 0 when the Microsoft classes are
	 * absent, so the comparison also passes on other VMs; showDocument2 then does nothing if the
	 * parameter is empty.
	 */
	public void openIeVmErrorPage(){
		String vmError = getParamOrDefault("errIEWinVM", "");
		
		int vmBuild = Integer.parseInt(getVmBuildIncrement());
		
		if (vmBuild < minVmBuild){
				
				showDocument2(vmError, "_blank");
		}	
	}	
	
	public void printMemoryStats(){
		System.out.println("Total memory: " + Runtime.getRuntime().totalMemory());
		System.out.println("Free memory: " + Runtime.getRuntime().freeMemory());
	}
	
	/**
	 * Accepts the applet when any one license key passes. The accepted hashes are built first: one
	 * from the code base IP plus the key, and one for each domain suffix plus the key, each as a
	 * hex digest from Digest. KEY is tried first, then KEY1, KEY2 and so on; the first valid,
	 * unexpired key returns true.
	 */
	public boolean verifyLicense(String key){
		
		domain = this.getCodeBase().getHost();
		
		if (ipAddress.equals("")){
			try{
				// A failed lookup is swallowed, and ipAddress stays empty.
				ipAddress = InetAddress.getByName(domain).getHostAddress();
			}catch (Exception e){
				
			}
		}
		
		System.out.println("Running on domain: " + domain);
		System.out.println("Running on IP: " + ipAddress);
		//check license
		int goodCount;
		
		Hashtable goodKeys = new Hashtable();
		
		
		Digest digest = new Digest();
        byte[] digestAsBytes = new byte[128 / 8];
        
        
        // The IP goes in first, then the key argument.
        digest.update((ipAddress).getBytes(), 0,
                ipAddress.length());
        digest.update((key).getBytes(), 0,
                key.length());
        
        
        String hash = Digest.toHex(digest.digest()); 
        goodKeys.put(hash, hash);
        
        // Each token is inserted at the front, so the list ends up reversed, with the top-level
        // label first.
        StringTokenizer tokenizer = new StringTokenizer(domain, ".");
        
        Vector tokens = new Vector();
        
        while (tokenizer.hasMoreTokens()){
        	tokens.insertElementAt(tokenizer.nextToken(), 0);
        }
        
        
        String tempKey = "";        
        
        // hash every domain suffix (e.g. "com", "example.com", "www.example.com")
        for (int i = 0; i < tokens.size(); i++){
        	
        	// tempKey carries the suffix built so far with a leading dot, so each token is joined
        	// to everything to its right.
        	String token = tokens.elementAt(i)+tempKey;
        	
        	Digest digest2 = new Digest();
            byte[] digestAsBytes2 = new byte[128 / 8];
            
            digest2.update((token).getBytes(), 0,
            		token.length());
            digest2.update((key).getBytes(), 0,
                    key.length());
            
            
            String hash2 = Digest.toHex(digest2.digest()); 
            
            goodKeys.put(hash2, hash2);
            
            tempKey = "."+token;
        }
        
        Calendar currentDate = Calendar.getInstance();        
        Calendar expiryDate;
        
    	String newkey = getParamOrDefault("KEY", "");
    	
    	
    	// Only a 38-character KEY is decoded; any other length skips straight to the numbered
    	// keys.
    	if (newkey.length() == 38){
    		
    		// decoded key: day, first hash half, year, second hash half, month
    		String dataKey = LicenseKeyDecoder.decode(newkey.toUpperCase());
    		
    		
    		// Follow the parse lines below: the pair at 18-20 is parsed into the year and the pair
    		// at 36-38 into the month.
    		String unhashedDay = dataKey.substring(0, 2);
    		String hash1 = dataKey.substring(2, 18);
    		
    		String unhashedMonth = dataKey.substring(18, 20);   		
    		String hash2 = dataKey.substring(20,36);
    		
    		String unhashedYear = dataKey.substring(36,38);
    		
    		//get days
    		
    		int day;
    		int month;
    		int year;
    		
    		// Each two-digit hex field is divided by 8, so hex 50 (80) gives day 10. The month is
    		// lowered by one because Calendar months start at 0, and the year field is an offset
    		// from 2000. A non-hex pair makes Integer.parseInt throw out of this method.
    		day = Integer.parseInt(unhashedDay,16)/8;
    		month = Integer.parseInt(unhashedYear,16)/8-1;
    		year = Integer.parseInt(unhashedMonth,16)/8 + 2000;
    		
    		// Any field out of range ends the whole check with false at once, without trying the
    		// numbered keys.
    		if (day > 31){
    			return false;
    		}
    		if (month > 11){
    			return false;
    		}
    		if (year > 2030){
    			return false;
    		}
    		
    		// Starts from the current time and overwrites day, month and year, setting the time to
    		// 23:59:59 so the key stays valid through its last day; milliseconds keep their
    		// current value.
    		expiryDate = Calendar.getInstance();
    		
    		expiryDate.set(Calendar.DAY_OF_MONTH, day);
    		expiryDate.set(Calendar.MONTH, month);
    		expiryDate.set(Calendar.YEAR, year);
    		expiryDate.set(Calendar.HOUR_OF_DAY, 23);
    		expiryDate.set(Calendar.MINUTE, 59);
    		expiryDate.set(Calendar.SECOND, 59);
    		
    		
    		// The two decoded hash halves, joined, must equal one of the domain or IP hashes built
    		// above.
    		if(goodKeys.containsKey(hash1 + hash2)){		
    			if (currentDate.getTime().getTime() < expiryDate.getTime().getTime()){
    				
    				// Uses the day-of-year difference, so the 30-day warning appears only when
    				// expiry falls in the current calendar year.
    				int remainingDays = expiryDate.get(Calendar.DAY_OF_YEAR) - currentDate.get(Calendar.DAY_OF_YEAR);
    				if (remainingDays <= 30 && remainingDays >= 1 && expiryDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)){
    					System.out.println("The key \"" + newkey + "\" will expire in " + remainingDays + " days.  Please contact support@vendor.example to renew your key.");
    				}
    			
    				System.out.println("Key: " + newkey + " valid");  				
    			
    				return true;
    			}else{
    				System.out.println("Key: " + newkey + " not valid past " + expiryDate.getTime()  + ".");
    			}
    		}else{
    			System.out.println("Key: " + newkey + " not valid for your domain or IP");  	  			
    		}
    	}
    	
    	

        goodCount = 1;
        String keyParam;
        
        // Numbered keys repeat the KEY logic. The loop stops at the first KEYn that is absent, so
        // with KEY1 and KEY3 but no KEY2, KEY3 is never read.
        while ((keyParam = getParameter("KEY"+goodCount))!=null){        	
        	
        	if (keyParam.length() == 38){
        		
        		
        		String dataKey = LicenseKeyDecoder.decode(keyParam.toUpperCase());
        		
        		
        		String unhashedDay = dataKey.substring(0, 2);
        		String hash1 = dataKey.substring(2, 18);
        		
        		String unhashedMonth = dataKey.substring(18, 20);   		
        		String hash2 = dataKey.substring(20,36);
        		
        		String unhashedYear = dataKey.substring(36,38);
        		
        		//get days
        		
        		int day;
        		int month;
        		int year;
        		
        		day = Integer.parseInt(unhashedDay,16)/8;
        		month = Integer.parseInt(unhashedYear,16)/8-1;
        		year = Integer.parseInt(unhashedMonth,16)/8 + 2000;
        		
        		if (day > 31){
        			return false;
        		}
        		if (month > 11){
        			return false;
        		}
        		if (year > 2030){
        			return false;
        		}
        		
        		expiryDate = Calendar.getInstance();
        		
        		expiryDate.set(Calendar.DAY_OF_MONTH, day);
        		expiryDate.set(Calendar.MONTH, month);
        		expiryDate.set(Calendar.YEAR, year);
        		expiryDate.set(Calendar.HOUR_OF_DAY, 23);
        		expiryDate.set(Calendar.MINUTE, 59);
        		expiryDate.set(Calendar.SECOND, 59);
        		
        		
        		if(goodKeys.containsKey(hash1 + hash2)){		
        			if (currentDate.getTime().getTime() < expiryDate.getTime().getTime()){
        			
        				int remainingDays = expiryDate.get(Calendar.DAY_OF_YEAR) - currentDate.get(Calendar.DAY_OF_YEAR);
        				if (remainingDays <= 30 && remainingDays >= 1 && expiryDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)){
        					System.out.println("The key \"" + keyParam + "\" will expire in " + remainingDays + " days.  Please contact support@vendor.example to renew your key.");
        				}
        				System.out.println("Key" + goodCount + ": " + keyParam + " valid");  	
        				return true;
        			}else{
        				System.out.println("Key" + goodCount + ": " + keyParam + " not valid past " + expiryDate.getTime() + ".");
        			}
        		}else{
        			System.out.println("Key" + goodCount + ": " + keyParam + " not valid for your domain or IP");  	  			
        		}
        	}else if (keyParam.length() == 44){
        		
        		String globalKey = keyParam.substring(0, 6);
        		String globalKey2 = "master" + globalKey;
        		
        		
        		String licenseString = keyParam.substring(6);
        		
        		String dataKey = LicenseKeyDecoder.decode(licenseString.toUpperCase());
        		
        		
        		String unhashedDay = dataKey.substring(0, 2);
        		String hash1 = dataKey.substring(2, 18);
        		
        		String unhashedMonth = dataKey.substring(18, 20);   		
        		String hash2 = dataKey.substring(20,36);
        		
        		String unhashedYear = dataKey.substring(36,38);
        		
        		//get days
        		
        		int day;
        		int month;
        		int year;
        		
        		day = Integer.parseInt(unhashedDay,16)/8;
        		month = Integer.parseInt(unhashedYear,16)/8-1;
        		year = Integer.parseInt(unhashedMonth,16)/8 + 2000;
        		
        		if (day > 31){
        			return false;
        		}
        		if (month > 11){
        			return false;
        		}
        		if (year > 2030){
        			return false;
        		}
        		
        		expiryDate = Calendar.getInstance();
        		
        		expiryDate.set(Calendar.DAY_OF_MONTH, day);
        		expiryDate.set(Calendar.MONTH, month);
        		expiryDate.set(Calendar.YEAR, year);
        		expiryDate.set(Calendar.HOUR_OF_DAY, 23);
        		expiryDate.set(Calendar.MINUTE, 59);
        		expiryDate.set(Calendar.SECOND, 59);
        		
        		
        		// Here the expected hash comes from master plus the prefix, followed by the key
        		// argument, so this key form does not depend on the domain or IP.
        		String combinedHash = hash1 + hash2;	
        		
        		
        		Digest digest2 = new Digest();
        		byte[] digestAsBytes2 = new byte[128 / 8];
        		
        		
        		digest2.update((globalKey2).getBytes(), 0,
        				globalKey2.length());
        		digest2.update((key).getBytes(), 0,
        				key.length());
        		
        		
        		String hash2b = Digest.toHex(digest2.digest()); 
        		
        		
        		if (combinedHash.equals(hash2b)){
        		
        			if (currentDate.getTime().getTime() < expiryDate.getTime().getTime()){
        				
        				int remainingDays = expiryDate.get(Calendar.DAY_OF_YEAR) - currentDate.get(Calendar.DAY_OF_YEAR);
        				if (remainingDays <= 30 && remainingDays >= 1 && expiryDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)){
        					System.out.println("The key \"" + licenseString + "\" will expire in " + remainingDays + " days.  Please contact support@vendor.example to renew your key.");
        				}
        				System.out.println("Key" + goodCount + ": " + licenseString + " valid");  	
        				return true;
        			}else{
        				System.out.println("Key" + goodCount + ": " + licenseString + " not valid past " + expiryDate.getTime() + ".");
        			}
        		}else{
        			System.out.println("Key" + goodCount + ": " + licenseString + " not valid for your domain or IP");  	  			
        		}
        	}
        	
        	// Keys of other lengths, and keys that fail the hash or expiry check, fall through to
        	// the next number.
        	goodCount++;
        	
        }

        System.out.println("Invalid license key or no key present.  Contact this site's administrator.");
        
        return false;
	}	
	

	/**
	 * @param url The address to open, relative to the code base unless absolute
	 * @return True if opened successfully, false if not successful
	 */
	public boolean showDocumentSelf(String url){
		// Opens in the applet's own window, under the same rules as showDocument2.
		return showDocument2(url, "_self");
	}
	
	public boolean showDocument2(String url, String window){
		
		if (url.equals("")){
			return false;
		}
		
		try {			
			if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://") && !url.startsWith("javascript:")){
				url = getCodeBase().toString() + url;
			}			
			
			AppletContext appletcontext = this.getAppletContext();	
			
			appletcontext.showDocument(new URL(url),window);			
				
			
		}catch (Exception ex){			
			ex.printStackTrace();
			return false;
		}
		return true;
		
		
	}
	
	/**
	 * Checks for local access by reading user.home after the optional Netscape privilege request.
	 * Any thrown exception, such as a SecurityException, makes it return false.
	 */
	public boolean checkPrivileges(){ 	

        try {         	
        	if (!isModernJvm() && !isAppleJvm()){
        		netscape.security.PrivilegeManager.enablePrivilege(	"UniversalPropertyRead");		
	            netscape.security.PrivilegeManager.enablePrivilege(	"UniversalFileAccess");		
	            netscape.security.PrivilegeManager.enablePrivilege(	"UniversalConnect");		
	            netscape.security.PrivilegeManager.enablePrivilege(	"UniversalAccept");			
	            netscape.security.PrivilegeManager.enablePrivilege(	"UniversalExecAccess");
	        }
        	
        	String test = System.getProperty("user.home");       	
        	
            
            return true;
         } catch (Exception e) {
        	return false;
        }
	}
	
	 /**
	  * A:\ is always listed without a check; B:\ to Z:\ are included, in letter order, only when
	  * File.exists reports them.
	  */
	 public String[] listDrives(){      
		
        java.util.Vector drives = new java.util.Vector();
        String dirs[] = {"A:\\", "B:\\", "C:\\", "D:\\", "E:\\", "F:\\", "G:\\", "H:\\", "I:\\", "J:\\", "K:\\", "L:\\", "M:\\", "N:\\", "O:\\", "P:\\", "Q:\\", "R:\\", "S:\\", "T:\\", "U:\\", "V:\\", "W:\\", "X:\\", "Y:\\", "Z:\\"};
        
        drives.addElement(dirs[0]);
        
        for (int i = 1; i < dirs.length; i++){
	        File dir = new File(dirs[i]);
	
	        if (dir.exists()){        	
	        	drives.addElement(dirs[i]);
	        }
        }
        
	    String names[] = new String[drives.size()];
	
	    drives.copyInto(names);
	    
	    return names;
        
   
    }  
	 
	 
	 
	/**
	 * Subclasses implement these user-interface and state callbacks; this base only declares them.
	 */
	public abstract boolean isSecure();
	
	
	public abstract boolean isBusy();
	
	
	public abstract boolean confirmContinue();
	
	
    /**
     * Always true in this base; subclasses can override it.
     */
    public boolean isLoggedIn(){        
        return true;        
    }
    
		
	public abstract void showStatus2(String status);
	
	
	public abstract void showMessage(String text, String openURL);
	
	public abstract void showInfo(String message);

	public abstract void showProgress(TransferItem transferitem);
	
	
	public abstract boolean confirm(String title, String message);
	
	public abstract int choose(String title, String message);

	public abstract void dismissBusy();

	
	public abstract int getStatus();

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean getReady() {
		return this.ready;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	/**
	 * On Java above 1.4 the image is fetched through the class resource URL; on older VMs the
	 * resource bytes are read into memory and turned into an image. Any failure on either path,
	 * including a missing resource, falls back to the code base URL plus file. MediaTracker then
	 * blocks until the image has loaded or failed.
	 */
	public Image loadImage(String file){
		Image image = null;
		
		if (debug){
			System.out.println("loading image: " + file);
		}
		
		try {
			if (isJavaAbove14()){
				image = getImage(getClass().getResource(file));
			}else{
				//try to load from Jar file
				InputStream is = getClass().getResourceAsStream(file);
				if (is == null) {
					// getResourceAsStream returns null for a missing resource, and throwing here
					// sends control to the code base fallback.
					throw new IOException(file + " not found");
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int in;
				try {
				// Reads one byte per call until read returns -1; the stream is closed even if a
				// read fails.
				while ((in = is.read()) >= 0) {
					bos.write(in);
				}				
				} finally {
					is.close();
				}
				image = getToolkit().createImage(bos.toByteArray());
			}
		}catch (Exception e){
			
			if (debug){
				System.out.println("can't find image in Jar file, getting image from URL");
			}
			try {
				URL url = new URL(getCodeBase().toString() + file);
				image = getImage(url);
			}catch (Exception ee){
				ee.printStackTrace();
				System.out.println("can't find image from URL: " + getCodeBase().toString() + file);
			}
		}
		
     	if(debug){
			System.out.println("waiting for image to load");
		}
     	MediaTracker mediaTracker = new MediaTracker(this);
     	mediaTracker.addImage(image, 0);
     	try {
	        mediaTracker.waitForID(0);
     	}catch (InterruptedException ex2){
	        // Restores the interrupt flag so callers can still see it; the image, possibly
	        // incomplete, is returned anyway.
	        Thread.currentThread().interrupt();
     	}
     	
     	if(debug){
			System.out.println("image loaded");
		}
     	return image;
	}
	
	/**
	 * Checks if parameter is defined, and 
	 * if not, returns the default
	 */
	public String getParamOrDefault(String field, String defaultValue){		
		
		// A parameter set to an empty string counts as missing, so the default is returned.
		return ((getParameter(field) != null) && (getParameter(field).compareTo("") != 0)) ? getParameter(field) : defaultValue;
		
	}	
	
	
	/**
	 * Returns the live language table, not a copy, so changes made by callers affect later
	 * lookups.
	 */
	public Properties getProperties(){
		return langProperties;
	}
	
  /**
   * Accepts either decimal r,g,b such as 255,128,0, or six hex digits with or without a leading #,
   * such as #FF8000, which gives the same colour. Fewer than three comma parts, short hex strings
   * or non-numeric text throw, and Color rejects components outside 0-255.
   */
  public Color parseColor(String colorString) {

    Color color = null;
    int r = 0;
    int g = 0;
    int b = 0;

    if (colorString.indexOf(",") != -1) {
      StringTokenizer colorTokenizer = new StringTokenizer(colorString, ",");
      r = Integer.parseInt(colorTokenizer.nextToken());
      g = Integer.parseInt(colorTokenizer.nextToken());
      b = Integer.parseInt(colorTokenizer.nextToken());
    }
    else {
    	if (colorString.startsWith("#")){
    		colorString = colorString.substring(1);
    	}
    	r = Integer.parseInt(colorString.substring(0,2), 16);
      g = Integer.parseInt(colorString.substring(2,4), 16);
      b = Integer.parseInt(colorString.substring(4,6), 16);

    }

    return new Color(r, g, b);
  }
  
  /**
   * Returns the BuildIncrement property of the Microsoft VM, or 0 when its classes cannot be
   * loaded. Catching Throwable covers both ClassNotFoundException and the linkage errors that
   * reference can raise. The message prints on every call, before the check.
   */
  public String getVmBuildIncrement(){
  	
	  String vmVer = "0";

	  try {
	    // all Microsoft VM classes belong to this package
	    System.out.println("Loaded Microsoft VM detector");
	    Class.forName("com.ms.util.SystemVersionManager");
	    java.util.Properties sysprops = com.ms.util.SystemVersionManager.getVMVersion();
	    vmVer = sysprops.getProperty("BuildIncrement");
	    
	    return vmVer;

	}catch (Throwable t) {
		return vmVer;
	}
  } 
	
  
  /**
   * Walks up the AWT container chain, and returns null when there is no enclosing Frame.
   */
  public Frame getParentFrame(){
	  
	  Component c = getParent();
	  
	  while (c != null && !(c instanceof Frame)){
		  c = c.getParent();
	  }
	  return (Frame)c;
  }
  
  
  /**
   * Finds the deepest directory shared by all paths, using the system separator. Example with /:
   * /a/b/x.txt and /a/c/y.txt start from /a/b; the second path does not begin with /a/b/, so one
   * level is cut to /a, which it does begin with, giving /a. Appending the separator to both sides
   * keeps /a/bc from matching /a/b. An empty vector returns an empty string.
   */
  public String commonParentPath(Vector localFiles){
		
		String parent = "";
		
		if (localFiles.size() == 0){
			return "";
		}
		
		
		String sep = System.getProperty("file.separator");			
		
		
		try{
			
			// Directory of the first path. A path with no separator makes substring fail, and the
			// method then returns a single backslash.
			parent = ((String)localFiles.elementAt(0)).substring(0, ((String)localFiles.elementAt(0)).lastIndexOf(sep));
			
		}catch (Exception e){
			//may be under Windows/DOS
			return "\\";
		}
		
		
		for (int i = 1; i < localFiles.size(); i++){
			String txt = (String)localFiles.elementAt(i);
			if (!(txt + sep).startsWith(parent + sep)){
				
				while (!(txt + sep).startsWith(parent + sep)){
					
					try{
						// Cuts one trailing segment. When no separator is left, lastIndexOf gives
						// -1 and substring throws, so a backslash is returned; C:\x and D:\y reach
						// this point after trimming to C:.
						parent = parent.substring(0, parent.lastIndexOf(sep));
						
					}catch (Exception e){
						//may be under DOS/Windows
						return "\\";
					}
					
				}
				
			}
			
			// An empty common prefix cannot shrink any further, so the remaining paths are not
			// checked.
			if (parent.equals("")){
				break;
			}
			
		}
		
		
		// A bare drive such as C:, from C:\x.txt and C:\y.txt, gets its backslash back so it names
		// the drive root.
		if (sep.equals("\\") && parent.length() == 2){
			//for "C:" Windows
			parent = parent + "\\";		
			
		}
		
		return parent;
		
	}
  
  
  /**
   * Reads the tuning parameters. Boolean values are true only for a case-insensitive true, and a
   * non-numeric maxRetries, waitRetry, servletUploadMultiplier or appeDelay throws
   * NumberFormatException out of this method.
   */
  public void loadSettings(){

		debug = new Boolean(getParamOrDefault("DEBUG", "false")).booleanValue();
		
		showServerName = new Boolean(getParamOrDefault("showservername", "true")).booleanValue();	
		totalProgress = new Boolean(getParamOrDefault("totalProgress", "true")).booleanValue(); 
		
		
		logsUrl = getParamOrDefault("sendLogsToURL", "");		
		
		maxRetries = Integer.parseInt(getParamOrDefault("maxRetries", "1"));
		waitRetryMillis = Long.parseLong(getParamOrDefault("waitRetry", "3000"));
		showRate = new Boolean(getParamOrDefault("showRateAndTimeRemaining", "true")).booleanValue();	
		servletMultiplier = Integer.parseInt(getParamOrDefault("servletUploadMultiplier", "2"));
		appeDelay = new Long(getParamOrDefault("appeDelay", "4")).longValue();
		checkSize = new Boolean(getParamOrDefault("checksize", "false")).booleanValue();
	}
  
  /**
   * Posts form-encoded data plus a trailing CRLF, and echoes the response body byte by byte to
   * System.out. On Apple JVMs the connection is built by reflection from the Sun HTTP handler
   * class, using a URL, host and port. If that fails, conn stays null, the next call throws, and
   * the method returns false. A null or empty url, or any I/O failure, also returns false.
   */
  public boolean postData(String url, String data){
	  
	// This privilege request sits outside the try, so an exception from it reaches the caller.
	if (!isModernJvm() && !isAppleJvm()){
		netscape.security.PrivilegeManager.enablePrivilege(	"UniversalPropertyRead");		
		netscape.security.PrivilegeManager.enablePrivilege(	"UniversalFileAccess");		
		netscape.security.PrivilegeManager.enablePrivilege(	"UniversalConnect");		
		netscape.security.PrivilegeManager.enablePrivilege(	"UniversalAccept");		
		netscape.security.PrivilegeManager.enablePrivilege(	"UniversalExecAccess");
	}
	
	try {
		if (url == null || url.equals("")){
			return false;
		}
		
	    // Send data
	    URL url2 = new URL(url);
	    
	    URLConnection conn = null;
	    
    	if (isAppleJvm()){
    		
	    	try {
			
	    		Class httpClass = Class.forName("sun.net.www.protocol.http.HttpURLConnection");
				
	    		Object[] args = new Object[3];
			
	    		args[0] = url2;
	    		args[1] = url2.getHost();
	    		// getPort is -1 when the URL names no port, and that value is passed as it is.
	    		args[2] = new Integer(url2.getPort());
			
	    		conn = (URLConnection) httpClass
				    .getConstructor(new Class[] { url2.getClass(),
				                                  url2.getHost().getClass(),
			                                      Integer.TYPE }).newInstance(args);
	    		
				
			} catch (Exception e) {
				e.printStackTrace();
			}	    		    		
	    	
    	}else{
    		conn = url2.openConnection();
    	}
	    
	    conn.setDoInput(true);
	    
	    conn.setDoOutput(true);
	    conn.setUseCaches(false);
	    conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
	    
	    // The body must be written and closed before getInputStream, which sends the request and
	    // reads the reply.
	    DataOutputStream wr = new DataOutputStream(conn.getOutputStream ());
	    wr.writeBytes(data);
	    wr.writeBytes("\r\n");
	    wr.flush();
	    wr.close();
	    
	    // Get the response
	    InputStream in2 = conn.getInputStream();
	    BufferedInputStream in = new BufferedInputStream(in2);
	    
	    int ch;
	    
	    int count = 0;
	    while ((ch = in.read()) != -1) {
	    	System.out.write(ch);
	    }
	    
	    in.close();
		}catch (Exception ex){
			System.out.println("HTTP POST failed. " + url);		
			return false;
		}
		return true;
  }
  
  /**
   * A relative logsUrl is made absolute against the code base and stored back in the field, so
   * later calls skip this step. The logs go as a single logs form field, encoded with the platform
   * default charset by the one-argument URLEncoder.encode.
   */
  public boolean sendLogs(String logs){
	  if (logsUrl.equals("")){
		  return false;
	  }
	  
	  if (!logsUrl.startsWith("http://") && !logsUrl.startsWith("https://") && !logsUrl.startsWith("file://")){
		  logsUrl = getCodeBase().toString() + logsUrl;
	  }
	  
	  String data = "logs=" + URLEncoder.encode(logs);
		
	  System.out.println("Sending logs to: " + logsUrl);
	  
	  return postData(logsUrl, data);
  }
  
  /**
   * Reads /lang_en.txt from the class path and copies only the keys the loaded language lacks, so
   * the chosen language's strings win. Any failure is ignored and langProperties is left as it
   * was; a missing resource ends in the same empty catch.
   */
  private void loadDefaultLanguage(){
	  
	  if (debug){
			System.out.println("verifying language....");			 
	  }
	  
	  Properties loadedLang = new Properties();
	  
	  //Load English as default
				
				String defaultLang = "/lang_en" + ".txt";
				try{
		
					if (debug){
						System.out.println("loading defaults....");			 
					}
					
					// Java above 1.4 but not above 1.5 reads through a cached URL connection;
					// other versions read the resource stream directly.
					if (isJavaAbove14() && !isJavaAbove15()){
						URLConnection uc = this.getClass().getResource(defaultLang).openConnection();
						uc.setUseCaches(true);
						InputStream is = uc.getInputStream();
						loadedLang.load(is);
						is.close();					
					}else{
						//load from jar file						
						if (debug){
							System.out.println("attempting to load language from jar file....");
						}
						InputStream is = this.getClass().getResourceAsStream(defaultLang);
						loadedLang.load(is);						
						is.close();
					}				
				}catch (Exception ex){
				}
				
				Enumeration keys = loadedLang.keys();
				
				// only fill in keys that the selected language did not define
				while (keys.hasMoreElements()){
					
					Object key = keys.nextElement();
					
					
					if (!langProperties.containsKey(key)){
						langProperties.put(key, loadedLang.get(key));
					}
					
				}		
		  
	  
  }
  
  /**
   * Loads lang_<language>.txt, with en as the default, and always merges the English defaults
   * afterwards. English comes from the class path, except on Java above 1.5, where the thrown
   * exception sends it to the code base load in the catch. Other languages come from the code base
   * first, and if that load fails, the catch fetches the same URL once more.
   */
  public void loadLanguage(){		

		//Check for lang variable, otherwise default to English
			String lang = getParamOrDefault("language", "en");
			String locale = "/lang_" + lang + ".txt";
			
			if (debug){
				System.out.println("Loading language: " + locale);
			}
			try {

				if (lang.equals("en")){
					
					if (isJavaAbove15()){
						
						// This empty exception only moves control to the code base load in the
						// catch block.
						throw new Exception();
						
					}else if (isJavaAbove14()){
						URLConnection uc = this.getClass().getResource(locale).openConnection();
						uc.setUseCaches(true);
						InputStream is = uc.getInputStream();
						langProperties.load(is);
						is.close();					
					}else{
						//load from jar file						
						if (debug){
							System.out.println("attempting to load language from jar file....");
						}
						InputStream is = this.getClass().getResourceAsStream(locale);
						langProperties.load(is);
						is.close();
					}
					
					
				}else{
					//load from codebase
					URL u = new URL(getCodeBase().toString() + locale);
					
					URLConnection uc = u.openConnection();					
					
					InputStream is = uc.getInputStream();
					try {
						langProperties.load(is);
					} finally {
						is.close();
					}
				}
			}catch (Exception ex){
				
				
				try{
					if (debug){
						System.out.println("attempting to load language from codebase....");
					}
					URL u = new URL(getCodeBase().toString() + locale);
					
					URLConnection uc = u.openConnection();		
					
					
					InputStream is = uc.getInputStream();
					try {
						langProperties.load(is);
					} finally {
						is.close();
					}
				}catch (Exception e2){
					e2.printStackTrace();
				}
			}
		
		loadDefaultLanguage();		
	}
  
	public abstract boolean redirectOtherError();
	
	
	public abstract int showConfirmResume(String title, String message);
	
    public abstract void showBusyDialog(BusyTask task, String message);

	public abstract void showMessageDialog(String title, String text, boolean alert);
	
	public abstract void display(Throwable t);
	
	public abstract void handleUFTPEvent(UftpEvent e);
    
    public abstract void update(Observable observable, Object obj);

	/**
	 * Copies the class-path resource /libName into the JRE's lib/ext directory, creating that
	 * directory if needed, then loads it as a native library with System.load. Any existing copy
	 * is deleted first; if the delete fails, the file still exists, the copy is skipped and the
	 * old file is loaded. Any failure, including a missing resource, propagates as Throwable.
	 */
	public void installExtLib(String libName) throws Throwable{
		
		
			String dirPath = System.getProperty("java.home") + "/lib/ext/";
			String binLibPath = dirPath + libName;
			
			System.out.println("saving lib to: " + binLibPath);
			
			File lib = new File(binLibPath);
			File dir = new File(dirPath);
			
			if (!dir.exists()) {
				dir.mkdirs();				
			}			
			
			
			if (lib.exists()){
				
				try {
			        lib.delete();
				}catch (Exception e){}
			}
			
			if (!lib.exists()){
			
				InputStream is = this.getClass().getResource("/" + libName).openStream();
			    FileOutputStream fos = new FileOutputStream(binLibPath);
			    int bytesIn = 0;
			    
			    // Copies in 256-byte chunks, writing only as many bytes as each read returned.
			    byte b[] = new byte[256];
			    while ((bytesIn = is.read(b)) != -1) {
			      fos.write(b, 0, bytesIn);
			    }
			    is.close();
			    fos.flush();
			    fos.close();
			    
			    
		    }
			System.load(binLibPath);
		   
		
	}
}
