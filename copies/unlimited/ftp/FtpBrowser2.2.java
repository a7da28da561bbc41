/*
 * Lists, filters and deletes local files, and drives a remote FTP session through a FtpConnection
 * while keeping the remote working path in currentPath. On the local side, collectFiles turns one
 * entry into a flat list of file names by expanding directories and a trailing wildcard.
 * deleteRecursive and deleteEntriesWith remove entries, and getRoots enumerates drives or volumes.
 * On the remote side, connect opens a connection of the configured kind, reads the greeting, logs
 * in and records the working directory, and the directory methods then issue changeDir or cdUp.
 * The busy flag is shared by the remote methods, which refuse to start while it is set, and
 * listener receives all status text, so it must be set before connecting.
 */
package unlimited.ftp;
import com.ms.dll.DllLib;
import com.ms.win32.SHFILEOPSTRUCT;
import com.ms.win32.Shell32;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import unlimited.core.tasks.BusyTask;

public class FtpBrowser2  {

  /**
   * Handed to setConnected on every connection that is opened here.
   */
  boolean connected2 = false;

  public static final int MODE_SIMPLE = 1;
  public static final int SORT_BY_OWNER = 5;

  /**
   * The value 2 makes changeToParent use changeDirectoryFtp; any other value uses
   * changeToParentRemote.
   */
  int transferMode = MODE_SIMPLE;

  public static final int LOCATION_DESKTOP = 1;
  public static final int LOCATION_DEFAULT = 0;
  public final static int CHANNEL_CONTROL = 4;
  public final static int CHANNEL_DATA = 0;
  public static final int CHANNEL_AUTO = 2;

  /**
   * goUpDirectory resets this to 0 and sortAscending to true after each move.
   */
  int fileIndex = 0;
  boolean sortAscending = true;
  boolean listingValid = true;
  String statusText = "";
  /**
   * Set around remote exchanges; changeDirectory, the parent moves and connect do nothing while it
   * is true.
   */
  boolean busy = false;
  Hashtable entryCache = new Hashtable();
  /**
   * remoteFileExists lists a remote parent directory only when the parent is not yet a key here.
   */
  Hashtable listedDirs = new Hashtable();
  /**
   * remoteFileExists answers only from the keys of this table.
   */
  Hashtable knownFiles = new Hashtable();
  /**
   * Holds remote paths that isRemoteDirectory has confirmed, each stored as both key and value
   * without a trailing separator.
   */
  Hashtable knownDirs = new Hashtable();

  java.io.File currentDir = null;
  File parentDir = null;
  boolean refreshNeeded = false;
  /**
   * Lowercase extensions that collectFiles keeps for plain files; when it is empty, every file
   * passes.
   */
  Vector allowedTypes = new Vector();
  Vector patterns = new Vector();
  /**
   * Remote browsing limit: target paths must start with this prefix, compared without regard to
   * case, and an empty value allows every path.
   */
  String currentDirName = "";
  /**
   * When true, changeDirectory refuses any absolute path that contains "..", not only paths with a
   * whole ".." segment.
   */
  boolean cancelled2 = false;

  transient FtpListener listener = null;

  boolean loggedIn = false;
  String host = "";
  int port = 21;
  boolean passive;
  FtpConnection connection;
  String user;
  String password;
  String currentPath = "";
  String initialDir = "";
  String siteName = "";
  String remoteSystem = "";
  String remoteSeparator = "/";
  /**
   * When true, collectFiles leaves directories out of its result and lists only their contents.
   */
  boolean hasChanges = false;
  boolean retryOnError = false;
  boolean connecting = false;
  public static final int CONNECTION_DIRECT = 0;
  public static final int CONNECTION_AGENT = 1;
  /**
   * 0 direct, 1 agent, 3 and 4 as set by openAutoConnection; connect skips the login step when
   * this is 3.
   */
  int connectionState = 0;
  /**
   * When true, connect always goes through openAutoConnection, whatever the connection type is.
   */
  private boolean autoFallback = false;
  int portRangeStart = -1;
  int portRangeEnd = -1;
  boolean keepAlive = true;
  int timeout = 20000;
  private boolean verbose;
  boolean agentSecure = false;
  private int blockSize = 512;
  String defaultDir = "";
  public static final String CURRENT_DIR = "?";
  public static final String FIELD_SEPARATOR2 = "|";
  public static final String FIELD_SEPARATOR = "<";
  private boolean cancelled = false;
  private String greeting;
  private boolean busy2 = false;
  private boolean binaryFlag;
  private boolean keepOpen;

  /**
   * The walk is depth-first, and each directory is placed ahead of its contents when it is
   * included. A path that exists neither as a file nor as a directory is expanded only when it
   * contains "*", and otherwise yields an empty list.
   */
  protected Vector collectFiles(String path, BusyTask cancelTask,
                                boolean includeDirectories) throws Exception{

    if(getPlatformType()!=2 && getPlatformType()!=3){

      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }

    // Only the text before the first "<" is used, so "/tmp/a.txt<extra" becomes "/tmp/a.txt". An
    // empty path makes nextToken throw.
    String name = new StringTokenizer(path, FIELD_SEPARATOR).nextToken();

    Vector files = new Vector();

    // Any path that contains a ".." step followed by the separator yields nothing.
    if(name.indexOf(".."+getPathSuffix())!=-1){

      return files;
    }
    else if(name.endsWith(getPathSuffix())){

      // Drops exactly one trailing character, which assumes that the path suffix is a single
      // character.
      name = name.substring(0, name.length()-1);
    }

    File current = new File(name);

    // The name filter is applied to the last component, so a rejected directory drops its whole
    // subtree.
    if(!isNameAllowed(current.getName())){
    
      return files;
    }

    if(current.isFile()){

      // getExtension lowercases the part after the last dot, so "Report.PDF" is kept when "pdf" is
      // listed. A name without a dot is compared whole.
      if(allowedTypes.size()==0 || allowedTypes.contains(getExtension(name))){

        files.addElement(name);
      }

      return files;
    }

    if(current.isDirectory()){

      if(!hasChanges && includeDirectories){

        files.addElement(name);
      }

      String[] contents = current.list();

      for(int i=0; i<contents.length; i++){

        // Cancellation is checked before each child, and the files gathered so far are returned.
        if(cancelTask!=null){

          if(cancelTask.isCancelled()){

            return files;
          }
        }

        files=
          appendVector(files,
          collectFiles(name + getPathSuffix() + contents[i], cancelTask,
                                              includeDirectories));
      }

      return files;
    }

    if(name.indexOf("*")!=-1){

      String path2= name.substring(0, name.lastIndexOf(getPathSuffix()));
      String pattern = name.substring(name.lastIndexOf(getPathSuffix())+1, name.length());

      File parent = new File(path2);

      String[] contents = parent.list();

      for(int i=0; i<contents.length; i++){

        if(cancelTask!=null){

          if(cancelTask.isCancelled()){

            return files;
          }
      }

      File child = new File(path2+getPathSuffix()+contents[i]);

      // Every matching entry is passed back through collectFiles, so a matching directory is
      // expanded in full.
      if(matchesPattern(contents[i], pattern)){

        files=appendVector(files,
                 collectFiles(path2 + getPathSuffix() + contents[i],
                              cancelTask, includeDirectories));
        }
      }
    }

    return files;
  }

  /**
   * On Windows, the pseudo-root "\\" that lists the drives is returned as it is, because its
   * absolute form would gain a drive prefix.
   */
  public String getCurrentPath(){

    String currentPath = currentDir.getAbsolutePath();

    if(isWindowsHost()){

      if(currentDir.toString().equals("\\")){

        return "\\";
      }
    }

    return currentPath;
  }

  /**
   * Moves currentDir to parentDir and computes a new parentDir by cutting at the last separator.
   * For example, parentDir "/home/a" becomes currentDir, and "/home" becomes parentDir. On
   * Windows, a three-character path such as "C:\\" is a drive root, so going up from it lands on
   * the "\\" pseudo-root.
   */
  public void goUpDirectory(){

    if(isWindowsHost() && currentDir.toString().length()==3){

      currentDir= new File("\\");
      
      parentDir= new File("\\");
    }
    else{

      String last = parentDir.toString().substring(0, parentDir.toString().lastIndexOf(getPathSuffix()));

      if(isWindowsHost()){

        // On Windows, a leading backslash is removed so that the parent path starts with the drive
        // letter.
        if(last.startsWith("\\")){
        
          last = last.substring(1,last.length());
        }
      }

      // When no separator is left, one is appended: "C:\\dir" gives "C:" and then "C:\\", and
      // "/home" gives "" and then "/".
      if(last.lastIndexOf(getPathSuffix())==-1){
      
        last=last+getPathSuffix();
      }
      currentDir= parentDir;

      // After moving up to a drive root, the next parent is the "\\" pseudo-root.
      if(isWindowsHost() && currentDir.toString().length()==3){

        parentDir= new File("\\");
      }
      else{

        parentDir = new File(last);
      }
    }

    fileIndex=0;
    sortAscending=true;
  }

  /**
   * Stores the credentials in the fields that connect reads, then runs the task on a new thread
   * and returns at once without waiting for the result.
   */
  public ConnectTask startConnect(String user, String password){

    this.user = user;
    this.password = password;

    ConnectTask task = new ConnectTask(this);

    new Thread(task).start();

    return task;
  }

  void openDirectConnection() throws Exception{

    // The last argument is true only when the platform type is 0.
    connection = new DirectFtpConnection(host, port, timeout, portRangeStart, portRangeEnd,
                                         keepAlive, getPlatformType()==0);
    connection.setConnected(connected2);
  }

  void openProxyConnection() throws Exception{

  }

  void openTunnelConnection() throws Exception{

  }

  /**
   * The extra options are set through AgentFtpConnection, so the cast holds only for the object
   * created on the line above. listener must not be null here.
   */
  void openAgentConnection() throws Exception{

    connection = new AgentFtpConnection(host, port, getAgentHost());
    connection.setConnected(connected2);
    connection.setStandalone(getPlatformType()==0);
    ((AgentFtpConnection)connection).setMacClient(isClassicMacOs());
    connection.setPassive(passive);
    ((AgentFtpConnection)connection).setSecure(isAgentSecure());
    ((AgentFtpConnection)connection).setCompressed(isAgentCompressed());
    ((AgentFtpConnection)connection).setBinary(isAgentBinary());

    listener.showStatus2("Service forwarding agent: "+getAgentHost()+"\n");
  }

  /**
   * Opens the connection of the configured type; a failure falls back
   * to the forwarding agent.
   */
  void openAutoConnection() throws Exception{

    try{

      // Types 0 and 2 open a direct connection, 3 a proxy connection and 4 a tunnel connection.
      // Any other value opens nothing here and leaves connectionState as it is.
      if(getConnectionType()!=0 && getConnectionType()!=2){

        if(getConnectionType()==3){

          openProxyConnection();
          setConnectionState(3);
        }
        else if(getConnectionType()==4){

          openTunnelConnection();
          setConnectionState(4);
        }
      }
      else{

        openDirectConnection();
        setConnectionState(0);
      }
    }
    catch(Exception e){

      // Any exception from the chosen open is replaced by an agent attempt, and an exception from
      // the agent itself reaches the caller.
      openAgentConnection();
      setConnectionState(1);
    }
  }

  /**
   * Connects and logs in.
   * Returns 0 on success, 2 when the login was refused and 1 otherwise.
   */
  public int connect(){

    if(getPlatformType()!=2 && getPlatformType()!=3){

      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }

    // When the list of allowed hosts is not empty, the host must match at least one pattern in it,
    // or connect returns 1 before any network use.
    Vector hosts = getAllowedHosts();

    if(hosts.size()!=0){

      boolean allowed = false;

      for(int i=0; i<hosts.size(); i++){

        if(matchesPattern(host, hosts.elementAt(i).toString())){

          allowed = true;
        }
      }

      if(!allowed){

        return 1;
      }
    }

    try{

      // When a connection already exists or a call is in progress, nothing is done and the method
      // returns 1.
      if(!isConnected(false) && !busy){

        try{

          // autoFallback is checked first, so it takes precedence over the configured type.
          if(autoFallback){

            openAutoConnection();
          }
          else if(getConnectionType()==0){

            openDirectConnection();
          }
          else if(getConnectionType()==1){

            openAgentConnection();
          }
          else if(getConnectionType()==3){

            openProxyConnection();
          }
          else if(getConnectionType()==4){

            openTunnelConnection();
          }
          else if(getConnectionType()==2){

            openAutoConnection();
          }

          // The server greeting is read before the login, and it is kept in the greeting field.
          greeting = connection.takeResponse();
          listener.showStatus2(greeting);
        }
        catch(NoRouteToHostException e){

          return 1;
        }
        catch(UnknownHostException e){

          return 1;
        }
        catch(ConnectException e){

          listener.display(e);

          return 1;
        }
        catch(FtpConnectException e){

          listener.display(e);

          return 1;
        }

        // No login is sent when connectionState is 3.
        if(connectionState!=3){

          try{

            busy=true;
            connection.login(user, password);
            connection.setPassive(passive);
            busy=false;
          }
          catch(IOException e){

            listener.showStatus2(connection.takeResponse());
            disconnect();
            listener.showStatus2(e.toString()+"\n");
            busy=false;

            if(connectionState==1){

              return 1;
            }

            return 2;
          }
        }

        busy=true;
        String response = connection.takeResponse();
        busy=false;
        listener.showStatus2(response);

        loggedIn=true;

        // The working directory is read after the login, and the remote separator is taken from
        // it. A path with a backslash and no slash, such as "C:\\ftp", selects "\\", while "/pub"
        // selects "/".
        readWorkingDirectory();

        remoteSeparator = currentPath.indexOf("/")==-1 && currentPath.indexOf("\\")!=-1 ? "\\" : "/";

        // One more pending reply is read and shown before success is reported.
        busy=true;
        listener.showStatus2(connection.takeResponse());
        busy=false;

        return 0;
      }

      return 1;
    }
    catch(Exception e){

      listener.display(e);
      disconnect();
      busy=false;

      return 1;
    }
  }

  /**
   * Probes a path by changing into it and then back to the current path. An empty path always
   * counts as a directory.
   */
  boolean isRemoteDirectory(String path){

    if(path.equals("")){

      return true;
    }

    // The trailing separator is removed so that the lookup and the stored key have the same form.
    if(path.endsWith(getPathSeparator())){

      path = path.substring(0, path.length()-1);
    }

    if(knownDirs.contains(path)){

      return true;
    }

    String current = rootPath(false);

    if(current.compareTo("")==0){

      current = getPathSeparator();
    }

    try{

      connection.changeDir(path);
      connection.takeResponse();
      connection.changeDir(current);
      connection.takeResponse();

      // Only successful probes are cached, so a path that fails is probed again on every call.
      knownDirs.put(path, path);

      return true;
    }
    catch(Exception e){

      // The error reply is read so that it is not taken as the reply to a later command, and the
      // change back is then attempted. A failure during that change back is ignored.
      connection.takeResponse();

      try{

        connection.changeDir(current);
        connection.takeResponse();
      }
      catch(IOException e2){

      }

      return false;
    }
  }

  /**
   * path must contain a separator, or the substring call throws. "/pub/a.txt" gives the parent
   * "/pub", and "/a.txt" gives "", which becomes the root.
   */
  boolean remoteFileExists(String path){

    String name = path.substring(path.lastIndexOf(getPathSeparator())+1, path.length());

    String parent = path.substring(0, path.lastIndexOf(getPathSeparator()));

    if(parent.equals("")){

      parent = getPathSeparator();
    }

    if(!listedDirs.containsKey(parent)){

      String current = rootPath(false);

      if(current.compareTo("")==0){

        current = getPathSeparator();
      }

      // The parent is listed, and the previous directory restored, only when the change into the
      // parent succeeds. Either way the answer is read from knownFiles.
      if(changeDirectory(parent)){

        listRemote();
        changeDirectory(current);
      }
    }

    return knownFiles.containsKey(path);
  }

  /**
   * Creates a local directory along with any missing parents. mkdirs returns false when the
   * directory already exists or cannot be made.
   */
  public boolean makeDirectory(String path){

    if(getPlatformType()!=2 && getPlatformType()!=3){

      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }

    File f = new File(path);

    return f.mkdirs();
  }

  public boolean changeToParent(){

      if(transferMode == 2){

        return changeDirectoryFtp();
      }
      else{

        return changeToParentRemote();
      }
  }

  /**
   * Refused when canRefresh is false or a call is busy. After cdUp, currentPath is read back
   * through getValueNow instead of being computed.
   */
  public boolean changeDirectoryFtp(){

    if(!canRefresh()){

      return false;
    }

    if(busy){

      return false;
    }

    try{

      busy=true;
      connection.cdUp();
      listener.showStatus2(connection.getLastCommand()+"\n");
      listener.showStatus2(connection.takeResponse());
      busy=false;

      currentPath = getValueNow();
      listingValid=true;

      return true;
    }
    catch(Exception e){

      busy=true;
      String msg = connection.takeResponse();
      listener.showStatus2(msg);
      busy=false;
      listingValid=true;

      return false;
    }
  }

  /**
   * Works out the parent by cutting currentPath at its last separator, so "/pub/docs" gives "/pub"
   * and "/pub" gives "". An empty currentPath is treated as "/".
   */
  public boolean changeToParentRemote(){

    String cmd = "";

    String remote;

    if(currentPath.compareTo("")!=0){

       remote=currentPath;
    }
    else{

       remote="/";
    }

    String command="";

    try{

      command = remote.substring(0,remote.lastIndexOf(getPathSeparator()));
    }
    catch(Exception e){

      command = getPathSeparator();
    }

    if(command.endsWith(getPathSeparator())){

      command = command.substring(0, command.length()-1);
    }

    // A parent above the browsing limit is refused before anything is sent. With a limit of
    // "/home/u" and a current path of "/home/u", the parent "/home" is refused.
    if(!command.toLowerCase().startsWith(currentDirName.toLowerCase())){

       listener.showStatus2(listener.getProperties().getProperty("MESSAGE.BROWSING.LIMIT")+" "+currentDirName+"\n");

       return false;
    }

    String error = "";

    if(!canRefresh()){

       return false;
    }

    if(busy){

       return false;
    }

    try{

      {
        try{

          busy=true;
          connection.cdUp();
          listener.showStatus2(connection.getLastCommand()+"\n");
          listener.showStatus2(connection.takeResponse());
          busy=false;
        }
        catch(java.net.SocketException e){

          // When the socket fails, the method reconnects to the current path and retries cdUp once
          // if retryOnError is set, and otherwise it reports the error and returns false.
          if(retryOnError && reconnect(rootPath(false))){

            busy=true;
            connection.cdUp();
            listener.showStatus2(connection.getLastCommand()+"\n");
            listener.showStatus2(connection.takeResponse());
            busy=false;
          }
          else{

            listener.showStatus2(e.toString()+"\n");
            busy=false;

            return false;
          }
        }
      }

      // currentPath is set to the computed parent, not to a value read back from the server.
      currentPath= command;

      listingValid=true;

      return true;
    }
    catch(Exception e){

      busy=true;

      String msg = connection.takeResponse();

      // Only the last line of a multi-line reply is kept for the checks below.
      StringTokenizer st = new StringTokenizer(msg, "\n");

      while(st.hasMoreTokens()){

        msg=st.nextToken();
      }

      listener.showStatus2(msg+"\n");

      // A reply starting with "5" gets no retry. Any other failure reconnects and retries, or
      // fires a status event and sets connecting, and this call still returns false in both cases.
      if(msg.startsWith("5")){

      }
      else{

        if(retryOnError && reconnect(rootPath(false))){

          changeToParentRemote();
        }
        else{

          fireStatusEvent();

          connecting=true;
        }
      }

      busy=false;

      return false;
    }
  }

  private boolean tryLocalDelete(String path){

    if(!isAppleJvm()){

      return false;
    }

    return false;
  }

  /**
   * Windows is checked first. Otherwise an Apple VM gets its volumes, and every other system gets
   * a single "/" root.
   */
  public String[] getRoots(){

    String[] list = new String[1];

    list[0] ="/";

    if(isWindowsHost()){

      return listDriveRoots();
    }

    if(isAppleJvm()){

      return listSystemRoots();
    }

    return list;
  }

  /**
   * Classic Mac OS lists the entries of "/". Mac OS X lists those of "/Volumes", preceded by
   * "Mac_OS_X" before version 10.3. Any other system gives an empty array.
   */
  private String[] listSystemRoots(){

    Vector files = new Vector();

    File current;
    String path= null;
    String[] contents;

    if(isClassicMacOs()){

      current = new File("/");

      contents = current.list();

      for(int i=0; i<contents.length; i++){

        if(isNameAllowed(contents[i])){

          files.addElement(contents[i]);
        }
      }
    }
    else if(isMacOsX()){

      if(!isMacOsX103Plus()){

        files.addElement("Mac_OS_X");
      }

      current = new File("/Volumes");

      contents = current.list();

      for(int i=0; i<contents.length; i++){

        if(isNameAllowed(contents[i])){

          files.addElement(contents[i]);
        }
      }
    }

    contents = new String[files.size()];

    files.copyInto(contents);

    return contents;
  }

  private String[] listDriveRoots(){

    if(getPlatformType()!=2 && getPlatformType()!=3){

      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }

    File file = null;
    Vector list = new Vector();
    // Drive letters in order, without "B:\\". "A:\\" is handled apart from the others below, so
    // its existence is never tested.
    String[] names = new String[]{
                                      "A:\\",
                                      "C:\\",
                                      "D:\\",
                                      "E:\\",
                                      "F:\\",
                                      "G:\\",
                                      "H:\\",
                                      "I:\\",
                                      "J:\\",
                                      "K:\\",
                                      "L:\\",
                                      "M:\\",
                                      "N:\\",
                                      "O:\\",
                                      "P:\\",
                                      "Q:\\",
                                      "R:\\",
                                      "S:\\",
                                      "T:\\",
                                      "U:\\",
                                      "V:\\",
                                      "W:\\",
                                      "X:\\",
                                      "Y:\\",
                                      "Z:\\",
                                    };

    SecurityManager oldSm = null;

    // When isSecure is true, the security manager is removed for the probing and put back at the
    // end of the method.
    if(isSecure()){

      oldSm = System.getSecurityManager();

      System.setSecurityManager(null);
    }

    if(isNewSunJvm()){

      File[] roots = null;

      try{

        // File.listRoots() is looked up at run time, older VMs lack it
        Method method = File.class.getMethod("listRoots", null);

        Object retval = method.invoke(null, null);

        roots = (File[]) retval;

        // Each root found by listRoots is kept only if it passes the name filter.
        for(int i=0; i<roots.length; i++){

          if(isNameAllowed(roots[i].getAbsolutePath())){

            list.addElement(roots[i].getAbsolutePath());
          }
        }
      }
      catch(Exception e){

        // Fallback when listRoots cannot be called: "A:\\" is added without any check. Each other
        // letter is added only if it passes the name filter and exists.
        list.addElement(names[0]);

        for(int i=1; i<names.length; i++){

          file = new File(names[i]);

          boolean exists=false;

          boolean allowed2 = isNameAllowed(file.getAbsolutePath());

          if(allowed2){

            exists = file.exists();

            if(exists){

              list.addElement(names[i]);
            }
          }
        }        
      }
    }
    else{

      // On VMs outside the branch above, "A:\\" is filtered but not tested for existence.
      boolean allowed = isNameAllowed(new File(names[0]).getAbsolutePath());

      if(allowed){

        list.addElement(names[0]);
      }

      for(int i=1; i<names.length; i++){

        file = new File(names[i]);

        boolean exists=false;

        boolean allowed2 = isNameAllowed(file.getAbsolutePath());

        if(allowed2){

          exists = file.exists();

          if(exists){

            list.addElement(names[i]);
          }
        }
      }
    }

    if(isSecure()){

      System.setSecurityManager(oldSm);
    }

    String[] list2 = new String[list.size()];

    list.copyInto(list2);

    return list2;
  }

  private boolean deleteViaShellList(Vector names){

    return deleteViaShell(names, true);
  }

  /**
   * Runs only when the platform type is 1. Otherwise the method returns false without deleting
   * anything.
   */
  private boolean deleteViaShell(Vector names, boolean undo){

    netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
    netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
    netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
    netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
    netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");

    if(getPlatformType()!=1){

      return false;
    }

    String path= "";

    for(int i=0; i<names.size(); i++){

       String name = names.elementAt(i).toString();

       if(name.endsWith(getPathSuffix())){

         name = name.substring(0, name.length()-1);
       }

       // Each name is followed by a NUL, so ["C:\\a", "C:\\b"] becomes "C:\\a\0C:\\b\0\0" once the
       // extra NUL below is added.
       path = path + name + "\0";
    }

    if(names.size() > 1){

      path=path+"\0";
    }

    try{

      // The list is copied to native memory for the shell call and freed once the call returns.
      int lpstrFileNames = DllLib.stringToCoTaskMem(path);

      SHFILEOPSTRUCT shFileOpStruct = new SHFILEOPSTRUCT();
      shFileOpStruct.pFrom = lpstrFileNames;
      // FO_DELETE
      shFileOpStruct.wFunc = 3;

      if(undo){

        // FOF_ALLOWUNDO
        shFileOpStruct.fFlags = 64;
      }
      else{

        // FOF_SILENT | FOF_NOCONFIRMATION | FOF_ALLOWUNDO
        shFileOpStruct.fFlags = 16+4+64;
      }

      int ret = Shell32.SHFileOperation(shFileOpStruct);

      DllLib.freeCoTaskMem(lpstrFileNames);

      // A non-zero result is raised as an exception so that it reaches listener.display and the
      // method returns false.
      if(ret==0){

        return true;
      }
      else{

        throw new Exception("SHFileOperation error "+ret);
      }
    }
    catch(Exception e){

      listener.display(e);

      return false;
    }
  }

  void deleteFile(String path){

    deleteRecursive(path, false);
  }

  /**
   * Deletes a local path. A directory's children are removed depth-first before the directory
   * itself, because File.delete only removes empty directories. The results of delete are ignored.
   */
  void deleteRecursive(String path, boolean server){

    if(getPlatformType()!=2 && getPlatformType()!=3){

      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
      netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }

    // Paths that end in ".." followed by the separator are ignored. Otherwise one trailing
    // separator is removed.
    if(path.endsWith(".."+getPathSuffix())){

      return;
    }
    else if(path.endsWith(getPathSuffix())){

      path = path.substring(0, path.length()-1);
    }

    boolean success=false;

    // The Apple step is tried only for local deletes. The method stops only if tryLocalDelete
    // reports success.
    if(isAppleJvm()&&!server){

      success = tryLocalDelete(path);

      if(success){

        return;
      }
    }

    File file = new File(path);

    if(!file.isDirectory()){

      file.delete();
    }
    else{

      String[] children = file.list();

      for(int i=0; i<children.length; i++){

        deleteRecursive(path+getPathSuffix()+children[i], server);
      }

      file.delete();
    }
  }


  /**
   * Passes true, which skips only the Apple step; the deletion itself still goes through File.
   */
  public void delete2(String path){

    deleteRecursive(path, true);
  }

  public boolean deleteEntries(Vector names){

    return deleteEntriesWith(names, false);
  }

  public boolean deleteEntriesWith(Vector names, boolean server){

    // Local entries go to the shell when useRecycleBin() is true, and its result is ignored. This
    // method returns true, or false when a wildcard name can't be expanded.
    if(useRecycleBin()&&!server){

      deleteViaShellList(names);
    }
    else{

      if(names.size()==1 && names.elementAt(0).toString().indexOf("*")!=-1){

        String pattern = names.elementAt(0).toString();

        try{

          names = collectFiles(pattern, null, true);
        }
        catch(Exception e){

          listener.display(e);

          return false;
        }
      }

      for(int i=0; i<names.size(); i++){

        deleteFile((String)names.elementAt(i));
      }
    }

    // The completion event is fired even when some deletions failed.
    fireCompletionEvent();

    return true;
  }

  /**
   * Resolves the target, checks it against the name filter and the browsing limit, then sends it
   * unless it is already the current path. On success, currentPath becomes the resolved target.
   */
  public boolean changeDirectory(String command){

    // Any command that starts with "..", such as "../x", only moves up one level.
    if(command.trim().startsWith("..")){

      return changeToParent();
    }

    String name = "";

    // The last component is checked against the name filter: "/pub/secret" checks "secret".
    name = command.substring(command.lastIndexOf(getPathSeparator())+1);

    if(!isNameAllowed(name)){
    
      return false;
    }

    if(command.compareTo("")==0){

       command=getPathSeparator();
    }

    if(command.startsWith(getPathSeparator())){

      if(!command.toLowerCase().startsWith(currentDirName.toLowerCase())){

         listener.showStatus2("Browsing is limited to "+currentDirName+" and it's sub-directories.\n");

         return false;
      }
      else if((command.indexOf("..")!=-1 && cancelled2)
              || (currentDirName.length()>0 && hasParentSegment(command))){

         listener.showStatus2("Browsing is limited to "+currentDirName+" and it's sub-directories.\n");

         return false;
      }
    }
    else if(getPathSeparator().equals("/")){

      // On "/" servers, a relative name is joined to the current path, so "docs" under "/pub"
      // becomes "/pub/docs". Relative names on servers that use a backslash skip this block and
      // are sent as given.
      command = rootPath(false)+getPathSeparator()+command;

      if(!command.toLowerCase().startsWith(currentDirName.toLowerCase())){

         listener.showStatus2("Browsing is limited to "+currentDirName+" and it's sub-directories.\n");

         return false;
      }
      else if((command.indexOf("..")!=-1 && cancelled2)
              || (currentDirName.length()>0 && hasParentSegment(command))){

         listener.showStatus2("Browsing is limited to "+currentDirName+" and it's sub-directories.\n");

         return false;
      }
    }

    // The current path is given the same trailing-separator form as the command. A current path of
    // "/pub/" and a command of "/pub" compare equal, and the method returns true without sending
    // anything.
    String path = rootPath(false);

    if(!command.endsWith(getPathSeparator())){

      if(path.endsWith(getPathSeparator())){

        path = path.substring(0, path.length()-1);
      }
    }
    else{

      if(!path.endsWith(getPathSeparator())){

        path = path+getPathSeparator();
      }
    }

    if(path.equals(command)){

      return true;
    }

    if(!canRefresh()){

       return false;
    }

    if(busy){

       return false;
    }

    try{

      busy=true;

      connection.changeDir(command);

      listener.showStatus2(connection.getLastCommand()+"\n");
      listener.showStatus2(connection.takeResponse());

      busy=false;

      currentPath= command;

      return true;
    }
    catch(Exception e){

      String msg = connection.takeResponse();

      StringTokenizer st = new StringTokenizer(msg, "\n");

      while(st.hasMoreTokens()){

        msg = st.nextToken();
      }

      listener.showStatus2(connection.getLastCommand()+"\n");
      listener.showStatus2(msg+"\n");

      // A reply starting with "5", or a connectionState of 3, gets no retry. Any other failure
      // reconnects and returns the result of the retry, or fires a status event and sets
      // connecting.
      if(msg.startsWith("5")){

      }
      else if(connectionState == 3){

      }
      else{

        if(retryOnError && reconnect(rootPath(false))){

          return changeDirectory(command);
        }

        fireStatusEvent();

        connecting=true;
      }

      busy=false;

      return false;
    }
  }

  /**
   * Splits on both "/" and "\\", and looks for a whole ".." segment: "/a/../b" is true and
   * "/a/..b" is false.
   */
  private boolean hasParentSegment(String path){

    StringTokenizer st = new StringTokenizer(path, "/\\");

    while(st.hasMoreTokens()){

      if(st.nextToken().trim().equals("..")){

        return true;
      }
    }

    return false;
  }

  /**
   * Returns the lowercase text after the last dot, so "Report.PDF" gives "pdf" and "a." gives "".
   * A name without a dot is returned whole and keeps its case.
   */
  String getExtension(String name){

    if(name.indexOf(".")==-1){

      return name;
    }
    else{
      return name.substring(name.lastIndexOf(".")+1, name.length()).toLowerCase();
    }
  }

  /**
   * Adds the elements of v2 to the end of v in order and returns v itself; v2 is left unchanged.
   */
  protected static Vector appendVector(Vector v, Vector v2){

    for(int i=0; i<v2.size(); i++){

      v.addElement(v2.elementAt(i));
    }

    return v;
  }
}
