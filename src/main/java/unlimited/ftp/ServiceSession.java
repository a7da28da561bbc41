/*
 * Carries FtpConnection operations over HTTP: each FTP-style call becomes a GET request to the
 * gateway in urlPrefix. The query carries the session id, the current directory and the transfer
 * flags, plus the user, host and password passed through mixChars with a per-request timestamp.
 * login has to come first: it stores the credentials, reads the session id and starting directory
 * from the reply, and probes resume support; later calls reuse sessionId and currentDir, and quit
 * clears them. Most commands read the whole reply into response and throw depending on lines that
 * begin with "5"; the retrieve and list methods instead hand back the open body stream, and
 * openStore and openAppend only build a URL for the caller to fetch through getUrl.
 */
package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;

import unlimited.b.Digest;

/**
 * sessionId, currentDir, ready, compressed, passiveMode and port are written into every query by
 * buildBaseUrl or buildUrl, so changing any of them affects all later requests; response is
 * replaced, not appended to, by each command that reads a reply.
 */
public class ServiceSession implements FtpConnection {
  boolean debug = false;
  /**
   * The constructors append "?" so that the query built in buildBaseUrl can start directly with
   * "r=", and getCertInfo with "c=".
   */
  public String urlPrefix = "";
  private boolean connected = false;
  private String host;
  private int port;
  /**
   * Sent as d= on every request; set from the login reply and changed again by cwd, cdup and pwd.
   */
  private String currentDir = "";
  /**
   * Text of the latest reply, one "\n" per line; getResponse hands it out and empties it,
   * peekResponse leaves it in place.
   */
  private String response = "Connection established.\n";
  public String lastCommand;
   /**
    * Becomes "\\" when the directory read at login contains a backslash, otherwise stays "/"; cdup
    * and pwd trim paths with it.
    */
   String pathSeparator = "/";

  /**
   * Last URL made by buildUrl, openStore or openAppend; openStore and openAppend leave their
   * upload URL here for the caller to read through getUrl, and a later buildUrl call replaces it.
   */
  private URL url = null;
  private URLConnection connection = null;
  private String user = "";
  private String password = "";
  private String spare = "";
  /**
   * Sent as psv=; "1" for passive, "0" after setPassive(false).
   */
  private String passiveMode = "1";
  /**
   * Sent as b=; true means binary and false means ASCII, flipped by setBinary and setAscii.
   */
  private boolean ready = true;
  /**
   * Sent as sid=; empty until login reads a line starting with "SID", and cleared again by quit.
   */
  private String sessionId = "";
  /**
   * When true, every query asks for gz=true and the retrieve and list streams are unwrapped with
   * GZIPInputStream, so both sides change together.
   */
  boolean compressed = false;
  /**
   * Filled by testResume at the end of login and sent as frs= in the store and append URLs.
   */
  boolean resumeSupported = true;
  boolean psFlag = false;
  /**
   * Hex digest of this machine's first address, sent in the IP header of most requests; "unknown"
   * when the lookup or digest fails.
   */
  String localAddress = "";
  /**
   * When true, each method that contacts the gateway first enables the named privileges through
   * PrivilegeManager.
   */
  private boolean privileged = false;
  /**
   * When false, testResume returns false without sending a request, whatever resumeKnown says.
   */
  private boolean resumeAllowed = true;
  /**
   * When true (and resume is allowed), testResume returns true without asking the gateway.
   */
  private boolean resumeKnown = false;

  public String toString() {
    return "HTTP";
  }

  public URL getUrl() {
    return url;
  }

  /**
   * Leaves port at 0, so prt=0 goes out in every query; the three-argument constructor sets a real
   * port.
   */
  public ServiceSession(String host, String urlPrefix) {
    this.urlPrefix = urlPrefix + "?";
    this.host = host;
    try {
         // Resolves the local host name, takes the first address it returns, and keeps only the
         // hex form of its Digest, so the plain address never goes into the IP header.
         localAddress = java.net.InetAddress.getAllByName(java.net.InetAddress.getLocalHost().
                 getHostName())[0].getHostAddress();

       Digest d = new Digest();
       byte [] data = new byte[16];
         d.update(localAddress.getBytes(), 0, localAddress.length());
         localAddress = Digest.toHex(d.digest());
     }
     catch (Exception exc) {
         localAddress = "unknown";
         exc.printStackTrace();
     }
  }

  /**
   * Same steps as the two-argument constructor, but also records the port that is sent as prt=.
   */
  public ServiceSession(String host, int port, String urlPrefix) {
    this.urlPrefix = urlPrefix + "?";
    this.host = host;
    this.port = port;
    try {
            localAddress = java.net.InetAddress.getAllByName(java.net.InetAddress.getLocalHost().
                    getHostName())[0].getHostAddress();

          Digest d = new Digest();
          byte [] data = new byte[16];
            d.update(localAddress.getBytes(), 0, localAddress.length());
            localAddress = Digest.toHex(d.digest());
        }
        catch (Exception exc) {
            localAddress = "unknown";
            exc.printStackTrace();
        }
  }

  public void setPrivileged(boolean status){
    privileged = status;
  }
  public boolean isPrivileged(){
    return privileged;
  }
  /**
   * Only changes the psv= value and lastCommand; nothing is sent until the next request.
   */
  public void setPassive(boolean flag){
    if (flag) {
      passiveMode = "1";
      lastCommand = "PASSIVE";
    }
    else {
      passiveMode = "0";
      lastCommand = "PORT";
    }
  }

  public boolean isConnected(){
    return connected;
  }

  /**
   * Always 0; reply codes are available only as text through getResponse or peekResponse.
   */
  public int getCode() throws IOException{
    return 0;
  }

  public void onMessage(String msg){

  }
  public boolean isOpen(){
    return connected;
  }
  public String getLastCommand(){
    return lastCommand;
  }
  /**
   * Read-and-clear: a second call with no command in between returns "".
   */
  public String getResponse(){
    String res = response;
    response = "";
    return res;
  }
  public int getVersion(){
    return 1;
  }

  public String peekResponse() {
    return response;
  }

  public void quit() throws IOException {
    // These five privileges are enabled before any connection is opened; the same block opens
    // every method that contacts the gateway, except openStore and openAppend, which send nothing.
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    lastCommand = "QUIT";
    String basicUrl = buildBaseUrl();
    basicUrl += "&c=" + "QUIT";
    if (debug) System.out.println(basicUrl);

    // The reply is gathered into response but not scanned for "5" lines, so quit does not throw
    // when the gateway refuses; sessionId and connected are reset only once the body has been read
    // without an IOException.
    URLConnection connection = new URL(basicUrl).openConnection();
        connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");

    DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    while ((line = dis.readLine()) != null) {
      if (debug)  System.out.println(line);
      response = response + line + "\n";
    }
    // The cast needs urlPrefix to be an http or https URL; any other scheme would throw
    // ClassCastException here once disconnectAfter is set.
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    sessionId = "";
    connected = false;

  }
  /**
   * Transfers a file directly to another session (FXP).
   *
   * @param url session id of the target connection
   * @param path This is a path of file
   * @param filename This is a file name to save
   * @param isTriangle This flag used for Triangle FXP transfer
   * @throws IOException
   */
  public void fxpTransfer(String url, String path, String filename,
                          boolean isTriangle) throws
      IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    lastCommand = "FXP";
    String basicUrl = buildBaseUrl();

    // Both forms send the other session's id as fxpsid plus the URL-encoded path and file name;
    // only the command differs, FXP or TRIANGLE.
    if (!isTriangle)
      basicUrl += "&fxpsid=" + url + "&f=" + URLEncoder.encode(path) +
          "&fxpfile=" + URLEncoder.encode(filename) + "&c=" + "FXP";
    else
      basicUrl += "&fxpsid=" + url + "&f=" + URLEncoder.encode(path) +
          "&fxpfile=" + URLEncoder.encode(filename) + "&c=" +
          "TRIANGLE";

    if (debug) System.out.println(basicUrl);

    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS", psFlag + "");
    connection.setRequestProperty("IP", localAddress + "");

    DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    // in follows only the last line: a reply whose final line starts with "5" throws, an earlier
    // "5" line followed by another line does not, and an empty body passes.
    boolean in = true;
    while ((line = dis.readLine()) != null) {
      if (debug) System.out.println(line);
      if (line.startsWith("5"))
        in = false;
      else
        in = true;
      response = response + line + "\n";
    }
    dis.close();
    if (in == false) {
      throw new FtpException(lastCommand);
    }
  }

  /**
   * Delegates to quit, so it sends QUIT and clears the session id as well.
   */
  public void disconnect() throws IOException {
    quit();
  }
  /**
   * Does nothing; the gateway session begins with login, not with a socket.
   */
  public void open(String host) throws IOException, UnknownHostException {

  }
  /**
   * Does nothing for the same reason as open; host and port come from the constructor.
   */
  public void connect(String host, int port) throws IOException,
      UnknownHostException {

  }
  public void login(String user, String pass) throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    // Kept in fields because every later query sends them again through mixChars.
    this.user = user;
    this.password = pass;
    // buildUrl also stores this URL in the url field, replacing any upload URL left by openStore
    // or openAppend.
    URL url = buildUrl("LOGIN","","","");
    if (debug)  System.out.println(url.toString());
    URLConnection connection = url.openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");
    connection.setDoInput(true);
    connection.setAllowUserInteraction(false);
    connection.setUseCaches(false);
      DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    boolean in = true;
      boolean check = true;

    // Each line is copied to response; a "PWD" line means the next line holds the starting
    // directory, a "SID" line holds the session id, and a line starting with "5" ends the login
    // with an exception.
    while ((line = dis.readLine()) != null) {
      response += line + "\n";
      if (line.indexOf("PWD") == 0){
        // The next line is read here and also copied to response, so the loop does not test it for
        // PWD, SID or "5".
        currentDir = dis.readLine();
          response += currentDir + "\n";
        // Keeps the text between the first and last double quote, e.g. 257 "/home/u" gives
        // /home/u; a line with no quote makes substring throw.
        currentDir = currentDir.substring(currentDir.indexOf("\"")+1, currentDir.lastIndexOf("\""));

          // A single backslash anywhere in the directory switches the separator that cdup and pwd
          // use.
          pathSeparator = currentDir.indexOf("\\")!=-1?"\\":"/";
        in = false;
      }
      else
        if (line.indexOf("SID") == 0){
          // Skips "SID" and the one character after it, e.g. SID=ab12 gives ab12.
          sessionId = line.substring(line.indexOf("SID")+4, line.length());
          in = false;
        }
        else if (line.startsWith("5")){
          in = true;
          dis.close();
          // Thrown before connected is set, so a refused login leaves the object not connected; a
          // SID line earlier in the same reply would still have set sessionId.
          throw new FtpCommandException("Can't login");
        }


    }

    // Set even when the reply had no SID line, in which case later queries go out with an empty
    // sid.
    connected = true;
    lastCommand = "LOGIN\n";

    int headerCounter = 0;
      String header = "";

    // Walks the header fields by index until getHeaderField returns null; the values are used only
    // for debug printing.
    while ((header = connection.getHeaderField(headerCounter++)) != null) {
      if (debug)  System.out.println(header);

    }
    dis.close();
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    if (debug) System.out.print("Testing if resume supported... ");
    // Runs only after sessionId is known, because testResume sends it; an IOException here leaves
    // login throwing although connected is already true.
    resumeSupported = testResume();
    if (debug) System.out.println(resumeSupported);
  }
  public void sendUser(String user) throws IOException {
    // Performs a full login with an empty password, including the resume probe.
    login(user, "");
  }
  /**
   * Returns the live body of a GET request without reading it; nothing checks for "5" lines,
   * response is set to a fixed 150 line, and the caller owns the reader and must close it.
   */
  public BufferedReader retrieveReader(String from) throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    String basicUrl = buildBaseUrl();
    basicUrl += "&c=" + "GET" + "&f=" + URLEncoder.encode(from);
    if (debug) System.out.println(basicUrl);
    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");
    DataInputStream in = null;
    // Unzipping depends on the same compressed flag that went out as gz=, so changing it between
    // building the query and opening the stream would make the two disagree.
    if (compressed)
      in = new DataInputStream(
          new java.util.zip.GZIPInputStream(connection.getInputStream()));
    else
      in = new DataInputStream(connection.getInputStream());

    lastCommand = "GET " + from;
    response = "150 Opening data connection.\n";
    // InputStreamReader decodes with the platform default charset.
    return new BufferedReader(new InputStreamReader(in));
  }
  /**
   * Same request as retrieveReader, with f and c in the other order, returned as raw bytes for
   * binary transfers.
   */
  public BufferedInputStream retrieveStream(String path) throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    String basicUrl = buildBaseUrl();
    basicUrl += "&f=" + URLEncoder.encode(path) + "&c=" + "GET";
    if (debug) System.out.println(basicUrl);
    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");
    DataInputStream in = null;
    if (compressed)
      in = new DataInputStream(
          new java.util.zip.GZIPInputStream(connection.getInputStream()));
    else
      in = new DataInputStream(connection.getInputStream());
    lastCommand = "GET " + path;
      response = "150 Opening data connection.\n";
    return new BufferedInputStream(in);
  }
  public BufferedInputStream resumeRetrieve(String path, long offset) throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    String basicUrl = buildBaseUrl();
    // The offset goes out as o=, e.g. offset 1024 adds &o=1024; the returned stream is whatever
    // the gateway sends for that request, unchecked here.
    basicUrl += "&f=" + URLEncoder.encode(path) + "&c=" + "GETRESUME&o=" + offset;
    if (debug) System.out.println(basicUrl);
    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");
    DataInputStream in = null;
    if (compressed)
      in = new DataInputStream(
          new java.util.zip.GZIPInputStream(connection.getInputStream()));
    else
      in = new DataInputStream(connection.getInputStream());
    lastCommand = "GETRESUME " + path;
      response = "150 Opening data connection.\n";
    return new BufferedInputStream(in);
  }


  /**
   * Always null; uploads go through openStore or openAppend instead.
   */
  public BufferedWriter openAsciiStore(String to)throws IOException {
    return null;
  }
  public void move() throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    // Only the shared parameters and c=MOVE are sent; no file name is passed by this method.
    String basicUrl = buildBaseUrl();
    basicUrl += "&c=" + "MOVE";
    if (debug) System.out.println(basicUrl);
    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");
    DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    lastCommand = "MOVE ";
    // Here in starts true and can only become false, so any line starting with "5" throws and an
    // empty reply passes, unlike the commands that start from false.
    boolean in = true;
    while ((line = dis.readLine()) != null) {
      if (debug) System.out.println(line);
      if (line.startsWith("5"))
        in = false;
      response = response + line + "\n";
    }
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    if (in == false)
      throw new FtpException(lastCommand);
  }
  public void deleteLocal() throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    // Same pattern as move, with c=DELETELOCAL and no other arguments.
    String basicUrl = buildBaseUrl();
    basicUrl += "&c=" + "DELETELOCAL";
    if (debug) System.out.println(basicUrl);
    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");
    DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    lastCommand = "DELETELOCAL ";
    boolean in = true;
    while ((line = dis.readLine()) != null) {
      if (debug) System.out.println(line);
      if (line.startsWith("5"))
        in = false;
      response = response + line + "\n";
    }
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    if (in == false)
      throw new FtpException(lastCommand);
  }
  public void saveLocal() throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    // Same pattern as move with c=SAVELOCAL; this one closes the reply stream before the optional
    // disconnect.
    String basicUrl = buildBaseUrl();
    basicUrl += "&c=" + "SAVELOCAL";
    if (debug) System.out.println(basicUrl);
    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");
    DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    lastCommand = "SAVELOCAL ";
    boolean in = true;
    while ((line = dis.readLine()) != null) {
      if (debug) System.out.println(line);
      if (line.startsWith("5"))
        in = false;
      response = response + line + "\n";
    }
    dis.close();
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    if (in == false)
      throw new FtpException(lastCommand);
  }

  public boolean isResumeSupported() {
    return this.resumeSupported;
  }
  private boolean testResume()throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    // Checked before resumeKnown, so turning resume off wins over a known result.
    if (!resumeAllowed)
      return false;
    if (resumeKnown)
      return true;

    String basicUrl = buildBaseUrl();
    basicUrl += "&c=" + "TESTRESUME";
    if (debug) System.out.println(basicUrl);
    URLConnection connection = new URL(basicUrl).openConnection();
        connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");

    DataInputStream dis = new DataInputStream(connection.getInputStream());
    // Only the first line counts, trimmed and compared with "true" case by case; an empty body
    // makes readLine return null and trim throw NullPointerException.
    String line = dis.readLine().trim();
    dis.close();
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    return line.equals("true");
  }

  public BufferedOutputStream openStore(String to)throws IOException {
    // No request is sent: the upload URL is built and kept in url, lastCommand and response are
    // set as if a data connection had opened, and null is returned, so callers upload through
    // getUrl.
    lastCommand = "STOR " + to;
    response = "150 Opening data connection.\n";
    String basicUrl = buildBaseUrl();
    // frs= carries the result of the resume probe taken at login.
    basicUrl += "&frs=" + resumeSupported + "&f=" + URLEncoder.encode(to) +
        "&c=" + "PUT";
    url = new URL(basicUrl);
    if (debug) System.out.println(basicUrl);
    return null;
  }

  public BufferedWriter openAsciiAppend(String to)throws IOException {
    return null;
  }
  public BufferedOutputStream openAppend(String to)throws IOException {
    // Same as openStore but with c=APPE; again no connection is made and null is returned.
    lastCommand = "APPE " + to;
    response = "150 Opening data connection.\n";
    String basicUrl = buildBaseUrl();
    basicUrl += "&frs=" + resumeSupported + "&f=" + URLEncoder.encode(to) +
        "&c=" + "APPE";
    url = new URL(basicUrl);
    if (debug) System.out.println(basicUrl);
    return null;
  }


  public BufferedInputStream listNames() throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    // Lists names in the directory sent as d=, i.e. currentDir; the stream is returned unread and
    // unchecked, and the caller closes it.
    String basicUrl = buildBaseUrl();
    basicUrl += "&c=" + "NLST";
    if (debug) System.out.println(basicUrl);
    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");
    DataInputStream dis = null;
    if (compressed)
      dis = new DataInputStream(
          new java.util.zip.GZIPInputStream(connection.getInputStream()));
    else
      dis = new DataInputStream(connection.getInputStream());
    lastCommand = "NLST";
      response = "150 Opening ASCII data connection for file list.\n";
    return new BufferedInputStream(dis);
  }

  public BufferedInputStream list() throws IOException {
    return listDir("");
  }
  /**
   * The query holds only the shared parameters and c=LIST, so the listing is for currentDir sent
   * as d=; the path argument is not part of the request.
   */
  public BufferedInputStream listDir(String path) throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    String basicUrl = buildBaseUrl();
    basicUrl += "&c=" + "LIST";
    if (debug) System.out.println(basicUrl);
    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");
    DataInputStream dis = null;
    if (compressed)
      dis = new DataInputStream(
          new java.util.zip.GZIPInputStream(connection.getInputStream()));
    else
      dis = new DataInputStream(connection.getInputStream());
    lastCommand = "LIST";
      response = "150 Opening ASCII data connection for file list.\n";
    return new BufferedInputStream(dis);
  }


  public void cwd(String dir) throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    lastCommand = "CWD " + dir;
    String basicUrl = buildBaseUrl();
    // d= still carries the old directory while nd= carries the requested one.
    basicUrl += "&c=" + "CHDIR" + "&nd=" + URLEncoder.encode(dir);
    if (debug) System.out.println(basicUrl);
    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");
    DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    // in starts false and follows the last line, so an empty reply throws, and success needs a
    // last line that does not start with "5".
    boolean in = false;
    while ((line = dis.readLine()) != null) {
      if (debug) System.out.println(line);
      if (line.startsWith("5"))
        in = false;
      else
        in = true;
      response = response + line + "\n";
    }
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    if (in == false)
      throw new FtpException(lastCommand);
    // Stored exactly as given, even a relative name, and only after success; later queries send it
    // as d=.
    this.currentDir = dir;
  }
  public void rename(String from, String to) throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    // The two commands on separate lines are also the text of the FtpException on failure.
    lastCommand = "RNFR " + from + "\n" + "RNTO " + to;
    String basicUrl = buildBaseUrl();
    String file1 = URLEncoder.encode(from);
    String file2 = URLEncoder.encode(to);
    // of= and nf= are URL-encoded with the one-argument encoder, so "a b.txt" goes out as a+b.txt.
    basicUrl += "&c=" + "RENAME" + "&of=" + file1 + "&nf=" + file2;
    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");

    DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    boolean in = false;
    while ((line = dis.readLine()) != null) {
      if (debug) System.out.println(line);
      if (line.startsWith("5"))
        in = false;
      else
        in = true;
      response = response + line + "\n";
    }
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    if (in == false)
      throw new FtpException(lastCommand);

  }
  public void site(String site) throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    lastCommand = "SITE " + site;
    String basicUrl = buildBaseUrl();
    // The SITE argument goes out URL-encoded as st=; the reply handling matches cwd.
    basicUrl += "&c=" + "SITE" + "&st=" + URLEncoder.encode(site);
    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");

    DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    boolean in = false;
    while ((line = dis.readLine()) != null) {
      if (debug) System.out.println(line);
      if (line.startsWith("5"))
        in = false;
      else
        in = true;
      response = response + line + "\n";
    }
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    if (in == false)
      throw new FtpException(lastCommand);

  }
  public void allocate(long size) throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    lastCommand = "ALLO " + size;
    String basicUrl = buildBaseUrl();
    // Uses o=, the same parameter name that resumeRetrieve uses for its offset.
    basicUrl += "&c=" + "ALLO" + "&o=" + size;
    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");

    DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    boolean in = false;
    while ((line = dis.readLine()) != null) {
      if (debug) System.out.println(line);
      if (line.startsWith("5"))
        in = false;
      else
        in = true;
      response = response + line + "\n";
    }
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    if (in == false)
      throw new FtpException(lastCommand);

  }
  /**
   * Returns true only when the mode actually changed from ASCII; a second call returns false.
   * Nothing is sent: the next request carries the new b= value.
   */
  public boolean setBinary() throws IOException {
    if (!ready) {
      ready = true;
      return true;
    }
    return false;
  }
  /**
   * Mirror of setBinary: true only on the switch from binary to ASCII.
   */
  public boolean setAscii() throws IOException {
    if (ready) {
      ready = false;
      return true;
    }
    return false;
  }
  /**
   * Does nothing; there is no open data channel to interrupt, and returned streams are closed by
   * their callers.
   */
  public void abort() throws IOException {

  }
  public String getCertInfo() throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    // Sends only c=CERTINFO right after the "?", with no session id, credentials, or PS and IP
    // headers, and returns the whole body, which also stays in response.
    String basicUrl = urlPrefix;
    basicUrl += "c=" + "CERTINFO";
    URLConnection connection = new URL(basicUrl).openConnection();
    DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    while ((line = dis.readLine()) != null) {
      response = response + line + "\n";

    }
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    return response;
  }

  public void sendCommand(String st) throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    lastCommand = st;
    String basicUrl = buildBaseUrl();
    // The raw command goes out URL-encoded as qc=, and lastCommand holds it unchanged for the
    // exception text.
    basicUrl += "&c=" + "QUOTE" + "&qc=" + URLEncoder.encode(st);
    if (debug) System.out.println(basicUrl);
    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");
    DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    boolean in = false;
    while ((line = dis.readLine()) != null) {
      if (debug) System.out.println(line);
      if (line.startsWith("5"))
        in = false;
      else
        in = true;
      response = response + line + "\n";
    }
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    if (in == false)
      throw new FtpException(lastCommand);

  }
  public void cdup() throws IOException{
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    lastCommand = "CDUP";
    String basicUrl = buildBaseUrl();

    basicUrl += "&c="+"CDUP";
    if (debug) System.out.println(basicUrl);

    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");
    DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    boolean in = false;
    while ((line = dis.readLine()) != null) {
      if (debug) System.out.println(line);
      if (line.startsWith("5"))
        in = false;
      else
        in = true;
      response = response + line + "\n";
    }
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    if (in == false)
      throw new FtpException(lastCommand);
    // After success the path is trimmed locally: "/a/b/" becomes "/a/b", the last separator is at
    // index 2, giving "/a"; "/a" has it at index 0, giving the separator itself.
    String dir = currentDir.endsWith(pathSeparator) ? currentDir.substring(0, currentDir.length() - 1) : currentDir;
    int idx = dir.lastIndexOf(pathSeparator);
    // A name with no separator, or "/" itself (trimmed to "" with no separator left), leaves
    // currentDir unchanged.
    if (idx > 0)
      currentDir = dir.substring(0, idx);
    else if (idx == 0)
      currentDir = pathSeparator;

  }
  public void mkdir(String dir) throws IOException{
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    lastCommand = "MKDIR " + dir;

    String basicUrl = buildBaseUrl();
    // nd= comes before c= here, but the gateway gets the same parameters as in cwd's order.
    basicUrl += "&nd=" + URLEncoder.encode(dir)+"&c=" + "MKDIR";
    if (debug) System.out.println(basicUrl);
    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");
    connection.setDoInput(true);
    connection.setAllowUserInteraction(false);
    connection.setUseCaches(false);

    DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    boolean in = false;
    while ((line = dis.readLine()) != null) {
      if (debug) System.out.println(line);
      if (line.startsWith("5"))
        in = false;
      else
        in = true;
      response = response + line + "\n";
    }
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    if (in == false)
      throw new FtpException(lastCommand);
  }
  public void removeDirectory(String dir) throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    if (debug) System.out.println("RMD " + dir);
    // buildUrl puts dir in nd= with empty f= and st=, and stores the URL in the url field as a
    // side effect.
    URL url = buildUrl("RMDIR", dir, "", "");
    URLConnection connection = url.openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");

    DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    // Set only after the connection has been opened, so a failed open leaves the previous
    // lastCommand.
    lastCommand = "RMD " + dir;
    boolean in = false;
    while ((line = dis.readLine()) != null) {
      if (debug) System.out.println(line);
      if (line.startsWith("5"))
        in = false;
      else
        in = true;
      response = response + line + "\n";
    }
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    if (in == false)
      throw new FtpException(lastCommand);

  }
  public void deleteFile(String filename)throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    if (debug) System.out.println("DELE " + filename);
    // Only the part after the last "/" is sent as f=, e.g. "/pub/a.txt" sends a.txt next to
    // d=currentDir; a name without "/" is sent whole, and backslash paths are not split.
    URL url = buildUrl("DELE", "", filename.substring(filename.lastIndexOf("/")+1,filename.length()), "");
    URLConnection connection = url.openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");

    DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    lastCommand = "DELE " + filename;
    boolean in = false;
    while ((line = dis.readLine()) != null) {
      if (debug) System.out.println(line);
      if (line.startsWith("5"))
        in = false;
      else
        in = true;
      response = response + line + "\n";
    }
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    if (in == false)
      throw new FtpException(lastCommand);

  }


  /**
   * Does nothing; offsets for resumed downloads are passed to resumeRetrieve instead.
   */
  public void setOffset(long offset) throws IOException {

  }

  public void pwd() throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    lastCommand = "PWD";
    String resp = "";
    String basicUrl = buildBaseUrl();


    basicUrl += "&c=" + "PWD";


    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");
    connection.setDoInput(true);
    connection.setAllowUserInteraction(false);
    connection.setUseCaches(false);
    DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    boolean in = false;
    while ((line = dis.readLine()) != null) {
      if (debug) System.out.println(line);
      if (line.startsWith("5"))
        in = false;
      else
        in = true;
      response = response + line + "\n";
    }
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    if (in == false)
      throw new FtpException(lastCommand);
    // Takes the text between the first and last double quote of the whole reply, e.g. 257 "/pub/"
    // gives /pub/; with no quote in the reply substring throws.
    String ss = response.substring(response.indexOf("\"")+1, response.lastIndexOf("\""));
    // One trailing separator is dropped, so /pub/ becomes /pub and a root of "/" becomes "".
    if (ss.endsWith(pathSeparator))
      ss = ss.substring(0, ss.length()-1);
       currentDir = ss;
  }
  public void getSystemType() throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    // The system type is left only as text in response; nothing is parsed from it.
    lastCommand = "SYST";
    String basicUrl = buildBaseUrl();
    basicUrl += "&c=" + "SYST";
    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");

    DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    boolean in = false;
    while ((line = dis.readLine()) != null) {
      if (debug) System.out.println(line);
      if (line.startsWith("5"))
        in = false;
      else
        in = true;
      response = response + line + "\n";
    }
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    if (in == false)
      throw new FtpException(lastCommand);

  }

  public void noop() throws IOException {
    if (privileged){
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    // Same reply handling as cwd; useful mainly to check that the session still answers without a
    // "5" line.
    lastCommand = "NOOP";
    String basicUrl = buildBaseUrl();
    basicUrl += "&c=" + "NOOP";
    URLConnection connection = new URL(basicUrl).openConnection();
    connection.setRequestProperty("PS",psFlag+"");
    connection.setRequestProperty("IP",localAddress+"");

    DataInputStream dis = new DataInputStream(connection.getInputStream());
    String line = "";
    response = "";
    boolean in = false;
    while ((line = dis.readLine()) != null) {
      if (debug) System.out.println(line);
      if (line.startsWith("5"))
        in = false;
      else
        in = true;
      response = response + line + "\n";
    }
    if (isDisconnectAfter())
      ((HttpURLConnection)connection).disconnect();
    if (in == false)
      throw new FtpException(lastCommand);

  }

  /**
   * Builds the full query for commands that need nd=, f= and st=; empty arguments are still sent
   * as empty parameters, and command goes out unencoded as c=.
   */
  public URL buildUrl(String command, String name, String file, String target)throws MalformedURLException {
    String resumePointer = "";
    String random="";
    // Milliseconds since the epoch as decimal digits; sent as r= and used as the mixChars key, so
    // u=, h= and p= change from one request to the next.
    random += new Date().getTime();
    String u =  urlPrefix+"r="+random+"&sid="+this.sessionId+"&gz="+compressed+"&b="+ready+"&u="+
    	URLEncoder.encode(mixChars(user, random))+"&h="+
    	URLEncoder.encode(mixChars(host, random))+"&p="+
    	URLEncoder.encode(mixChars(password, random))+"&psv="+passiveMode+"&prt="+
    	port+"&d="+URLEncoder.encode(currentDir)+"&nd="+URLEncoder.encode(name)+"&f="+
    	URLEncoder.encode(file) + "&st=" + URLEncoder.encode(target)+"&c="+
        command ;
    // Stores the result in the url field as well, replacing any upload URL left there.
    url = new URL(u);
    return url;

  }

  /**
   * Same leading parameters as buildUrl, but returns a String, leaves the url field alone, and
   * stops after d= so callers append "&c=" and their own parameters.
   */
  public String buildBaseUrl()throws MalformedURLException {
    String random="";
    random += new Date().getTime();
    String a =  urlPrefix+"r="+random+"&sid="+this.sessionId+"&gz="+compressed+"&b="+ready+"&u="+
    	URLEncoder.encode(mixChars(user, random))+"&h="+
    	URLEncoder.encode(mixChars(host, random))+"&p="+
    	URLEncoder.encode(mixChars(password, random))+"&psv="+passiveMode+"&prt="+
    	port+"&d="+URLEncoder.encode(currentDir);
    return a;

  }
  /**
   * Builds one GET query by hand against args[0] or a default gateway, prints it before and after
   * parsing it as a URL, and opens it; getInputStream sends the request, but the body is never
   * read.
   */
  public static void main(String[] args) throws Exception {
    String random="";
    random += new Date().getTime();

    String b =(args.length > 0 ? args[0] : "http://ftp.example/uftps/ftpservlet")+"?r="+random+"&sid=SESSION_ID_PLACEHOLDER&gz=false&b=true&u="+
        URLEncoder.encode(mixChars("USER_PLACEHOLDER", random))+"&h="+
    	URLEncoder.encode(mixChars("ftp.example", random))+"&p="+
    	URLEncoder.encode(mixChars("PASSWORD_PLACEHOLDER", random))+"&psv=1&prt=21&d="+URLEncoder.encode("")+"&c=GET&f="+URLEncoder.encode("/filesdfgsdfg.wav");

    System.out.println("\noriginal: "+ b);

    URL url = new URL(b);

    System.out.println("\nURL object: "+ url.toExternalForm());

    URLConnection connection = url.openConnection();
    DataInputStream dis = new DataInputStream(connection.getInputStream());
    System.out.println("\nURL object: "+ connection.getURL());

  }

  /**
   * Adds each character of st to the key character at the same position modulo the key length,
   * then shifts the sum until it is printable ASCII from 33 to 126 and is neither a double nor a
   * single quote. An empty key returns st unchanged; an empty st returns "".
   */
  static private String mixChars(String st, String source) {
    if (source.equals("")) {
      return st;
    }
  char c2[] = source.toCharArray();
  char c1[] = st.toCharArray();
  for (int i = 0; i < c1.length; i++) {
    // E.g. 'A' (65) with key '1' (49) gives 114, 'r', which is accepted as is.
    int temp = c1[i] + c2[i % c2.length];

    // shift until the value is a printable character other than a quote
    while (temp <= 32 || temp > 126 || temp == 34 || temp == 39) {
      // Values at or below 32 wrap upward (10 becomes 104); values above 126 drop by 94 ('z' 122
      // plus '9' 57 is 179, giving 85, 'U'); a quote gets the key character added again (34 with
      // key '2' 50 gives 84, 'T').
      if (temp <= 32)
        temp = 126 - Math.abs(32 - temp);
      else if (temp > 126)
        temp = temp - 94;
      else
        temp = temp + c2[i % c2.length];
    }
    c1[i] = (char) temp;
  }

  return new String(c1);
}

  /**
   * Timeouts are not applied: the setters ignore their value and the getters below return -1.
   */
  public void setTimeout(int msec){
  }

  public void setSoTimeout(int value){

  }

  public void setMode(int value){
  }

  public int getTimeout(){
    return -1;
  }
  public int getRetryCount(){
    return -1;
  }
  public int getSoTimeout(){
    return -1;
  }


  /**
   * psFlag goes out as the PS header, text "true" or "false", on most requests.
   */
  public boolean isPs() {
    return psFlag;
  }

  public void setPs(boolean psFlag) {
    this.psFlag = psFlag;
  }


  public boolean isCompressed() {
    return compressed;
  }

  public void setCompressed(boolean compressed) {
    this.compressed = compressed;
  }

  /**
   * Read only by testResume during login, so it has to be set before login to take effect.
   */
  public void setResumeAllowed(boolean resumeAllowed) {
    this.resumeAllowed = resumeAllowed;
  }

  public boolean isResumeAllowed() {
    return resumeAllowed;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  /**
   * Defaults to false; only the methods that read the whole reply check it, so streams returned by
   * the retrieve and list methods are never disconnected here.
   */
  private boolean disconnectAfter;
  public void setDisconnectAfter(boolean disconnectAfter) {
    this.disconnectAfter = disconnectAfter;
  }
  public boolean isDisconnectAfter() {
    return disconnectAfter;
  }

  /**
   * Empty before login and after quit.
   */
  public String getSessionId() {
    return sessionId;
  }

  public boolean isResumeKnown() {
    return resumeKnown;
  }

  /**
   * true makes the next login skip the TESTRESUME request and assume resume support, unless
   * resumeAllowed is false.
   */
  public void setResumeKnown(boolean resumeKnown) {
    this.resumeKnown = resumeKnown;
  }
}
