/*
 * Uploads local files over an FtpConnection and tracks progress across a batch. openUploadStream
 * and openFileFromOffset pick one of three paths from the connection state and the listener
 * status: a byte stream to an HttpFtpClient URL, a binary data connection that retries once in the
 * other passive/active mode, or a character reader/writer pair. Each path returns a FileTransfer
 * that joins the local input to the remote output. TransferTask changes into the remote target
 * directory, then opens each file, runs its FileTransfer on a separate thread and joins it, and
 * sums byte counts for observers. The shared busy flag is set around each upload, and the browser
 * caches are cleared when a batch does not succeed.
 */
package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import netscape.security.PrivilegeManager;

import unlimited.common.util.SizeFormatter;
import unlimited.common.util.TransferItem;
import unlimited.transfer.FileTransfer;

public class FtpBrowser2 {
  boolean debug = false;
  public static final int SORT_BY_SIZE = 2;
  public static final int SORT_BY_TYPE = 4;
  /**
   * run() sends modes 2, 3 and 4 to transferFiles2 and every other mode to transferFiles; in mode
   * 5, HTTP-based uploads start at bytesSent.
   */
  int transferMode = 1;
  public static final int LOCATION_HOME = 0;
  public static final int LOCATION_DESKTOP = 1;
  public static final int FORMAT_NONE = 0;
  public static final int FORMAT_ASCII = 1;
  public static final int CACHE_NONE = 0;
  public static final int MODE_DOWNLOAD = 0;
  public static final int OPTION_ALL = 1;
  public static final int LEVEL_MAX = 3;
  public static final int CHANNEL_CONTROL = 4;
  public static final int CHANNEL_DATA = 0;
  public static final int CODE_RETRY = 2;
  public static final int CODE_FAIL = 3;
  int retryCount2 = 0;
  String homePath = "";
  /**
   * Set true while a PWD or an upload is in progress and cleared once the reply or the transfer is
   * done.
   */
  boolean busy = false;
  Hashtable attributeCache = new Hashtable();
  Hashtable directoryPaths = new Hashtable();
  public Hashtable bookmarks = new Hashtable();
  public Hashtable dirCounts = new Hashtable();
  private int bufferSize = 10000;
  File localDir = null;
  File currentDir = null;
  boolean keepAlive = false;
  boolean autoRefresh = true;
  Vector allowedTypes = new Vector();
  /**
   * Holds file extensions; while the listener status is 2, files whose extension is listed here go
   * through the character reader/writer path rather than the binary one.
   */
  Vector fileList = new Vector();
  String currentDirName = "";
  boolean cancelled2 = false;
  transient FtpListener listener = null;
  boolean connected = false;
  FtpConnection connection;
  String lastPath = "";
  String remotePath = "";
  String homeDirectory = "";
  String appDataFolderName = ".unlimitedftp";
  boolean retryOnError = false;
  public static final int CURRENT_DIR_INDEX = 1;
  int currentIndex = -1;
  int lastIndex = -1;
  boolean allocateSpace = false;
  String remoteHome = "";
  /**
   * Backs setKeepAlive/isKeepAlive and is passed to the FileTransfers built for HTTP-based
   * connections.
   */
  private boolean fastMode;
  boolean includeHidden = false;
  boolean recursive = false;
  /**
   * Read buffer for binary uploads; openUploadStream raises any value below 1024 to 1024, and
   * getBufferSize reports this field rather than bufferSize.
   */
  private int bufferSize2 = 512;
  String remoteTarget = "";
  boolean autoRename = true;
  private boolean appending;
  public static final String CURRENT_DIR = "?";
  public static final String FIELD_SEPARATOR2 = "|";
  public static final String FIELD_SEPARATOR = "<";
  private boolean showProgress = false;
  private boolean quiet = false;
  private Vector exclusions = new Vector(0);
  private String localRoot;
  boolean listing;
  private boolean scanning = false;
  private boolean overwrite = true;
  private boolean binaryFlag;
  private String remoteHost;
  private boolean dirty;
  private int maxRetries = 5;
  private long retryDelayMillis = 5000L;
  private boolean logEnabled = false;
  private boolean reconnectOnFail;
  private int maxConnections = 2;
  /**
   * Written by startTransferThread from its closeOnFinish argument; queueFiles always passes true.
   */
  boolean clearCachesOnFinish = true;
  private boolean exitOnError;
  /**
   * Start offset that openUploadStream gives HTTP-based transfers when transferMode is 5.
   */
  private long bytesSent = 0L;

  /**
   * Sends PWD only when canRefresh allows it, and stores the quoted path from the reply in
   * lastPath. For the reply 257 "/home/user/" the text between the first and last quote is
   * /home/user/, and the trailing slash is dropped to give /home/user.
   */
  public void parseCurrentDir() throws Exception {
    if (canRefresh()) {
      String reply2;
      String reply = "";
      busy = true;
      connection.pwd();
      reply2 = connection.readReply();
      busy = false;
      // A reply with no double quote is not taken as the PWD answer, so PWD is sent once more and
      // that reply is used instead.
      if (reply2.indexOf("\"") == -1) {
        connection.pwd();
        reply2 = connection.readReply();
        busy = false;
      }
      lastPath = reply2.substring(reply2.indexOf("\"") + 1, reply2.lastIndexOf("\""));
      // Only one trailing slash or backslash is removed, so every stored path has the same form
      // whatever the server prints.
      if (lastPath.endsWith("/") || lastPath.endsWith("\\")) {
        lastPath = lastPath.substring(0, lastPath.length() - 1);
      }
      busy = false;
    }
  }

  /**
   * Builds a FileTransfer that sends fileName to remoteName without starting it. A connection
   * state other than 0, 3 or 4 uses the HttpFtpClient byte-stream path. Otherwise a listener
   * status other than 0, or a status of 2 with an extension missing from fileList, uses the binary
   * path; every remaining case uses the character path. After each path the last command and its
   * reply are echoed to the listener.
   */
  FileTransfer openUploadStream(String fileName, String remoteName)
      throws IOException {
    // On any platform type other than 2 or 3, the Netscape privileges for file, property, connect,
    // accept and exec access are requested before any file or socket is opened.
    if (getPlatformType() != 2 &&
        getPlatformType() != 3) {
      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
      PrivilegeManager.enablePrivilege("UniversalConnect");
      PrivilegeManager.enablePrivilege("UniversalAccept");
      PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    File file = new File(fileName);
    long size = file.length();
    final String fileName2 = file.getName();
    Object in = null;
    FileTransfer trans;
    if (getConnectionState() != 0 &&
        getConnectionState() != 3 &&
        getConnectionState() != 4) {
      // Uses the same binary-or-character test as the branches below, but only to decide between
      // prepareTransfer and prepareReader before the HTTP stream is opened.
      if (listener.getStatus() != 0 &&
          (listener.getStatus() != 2 ||
           !fileList.contains(getExtension(fileName)))) {
        connection.prepareTransfer();
      }
      else {
        connection.prepareReader();
      }
      // When allocateSpace is set, the file's full length is announced to the server, and the
      // command and reply are shown so the user can see whether it was accepted.
      if (allocateSpace) {
        connection.allocate(size);
        listener.showStatus2 (connection.getLastCommand() + "\n");
        listener.showStatus2 (connection.readReply());
      }
      BufferedInputStream in3 = new BufferedInputStream(
          new FileInputStream(fileName));
      // If the remote stream can't be opened, the local input opened just above is closed before
      // the exception is rethrown, so no file handle is left open.
      try {
        trans = new FileTransfer(fileName2, size, 0,
                                 in3,
                                 connection.openOutputStream(remoteName),
                                 ((HttpFtpClient) connection).getUrl(),
                                 isKeepAlive());
      }
      catch (IOException ioe) {
        in3.close();
        throw ioe;
      }
      // Only the HTTP-based transfers get an owner link back to this browser.
      trans.setOwner(this);
      if (transferMode == 5) {
        trans.setOffset(bytesSent);
      }
    }
    else if (listener.getStatus() != 0 &&
             (listener.getStatus() != 2 ||
              !fileList.contains(getExtension(fileName)))) {
      // A true result from prepareTransfer means a command went out, so its command and reply are
      // read here to keep the reply stream in step.
      if (connection.prepareTransfer()) {
        listener.showStatus2 (connection.getLastCommand() + "\n");
        listener.showStatus2 (connection.readReply());
      }
      if (allocateSpace) {
        connection.allocate(size);
        listener.showStatus2 (connection.getLastCommand() + "\n");
        listener.showStatus2 (connection.readReply());
      }
      BufferedOutputStream out2 = null;

      try {
        out2 = connection.openOutputStream(remoteName);
        // The reply to the data-connection command is read right after the stream opens, so it
        // isn't mistaken later for the reply to another command.
        String returnReply = connection.readReply();
        listener.showStatus2 (returnReply);
        if (debug) {
          System.out.println("Successfully opened data connection.");
        }
      }
      catch (FtpException fne) {
        System.out.println(connection.readReply());
        throw fne;
      }
      catch (Exception e) {
        if (debug) {
          System.out.println("Exception trying to open Data connection: ");
        }
        listener.display(e);
        if (debug) {
          System.out.println("Switching between active/passive...");
        }
        listener.showStatus2 (connection.readReply());

        // switch between active and passive mode
        setPassive(!isPassive());
        connection.setPassive(isPassive());
        // second attempt
        try {
          out2 = connection.openOutputStream(remoteName);
          listener.showStatus2 (connection.readReply());
          if (debug) {
            System.out.println(
                "Successfully opened data connection on 2nd attempt.");
          }
        }
        catch (Exception e2) {
          listener.showStatus2 (connection.readReply());
          if (debug) {
            System.out.println("Exception trying to open Data " +
                               "connection 2nd attempt: ");
          }
          listener.display(e2);
          if (debug) {
            System.out.println("Giving up on data connection for " +
                               fileName2);
          }
          throw new IOException(e2.toString());
        }
      }
      // read buffer of at least 1024 bytes
      trans = new FileTransfer(fileName2, size, 0,
                               new BufferedInputStream(new FileInputStream(fileName),
                                   (bufferSize2 > 1024 ? bufferSize2 : 1024)),
                               out2);
    }
    else {
      if (connection.prepareReader()) {
        listener.showStatus2 (connection.getLastCommand() + "\n");
        listener.showStatus2 (connection.readReply());
      }
      if (allocateSpace) {
        connection.allocate(size);
        listener.showStatus2 (connection.getLastCommand() + "\n");
        listener.showStatus2 (connection.readReply());
      }
      // Character path: the file is read through a FileReader and written through openWriter. The
      // reader is closed if the writer can't be opened.
      BufferedReader in3 = new BufferedReader(new FileReader(fileName));
      try {
        trans = new FileTransfer(fileName2,
                                 size, 0,
                                 in3,
                                 connection.openWriter(remoteName));
      }
      catch (IOException ioe) {
        in3.close();
        throw ioe;
      }
    }
    // Shared by all three paths: the final command and its reply are shown before the unstarted
    // transfer is returned.
    listener.showStatus2 (connection.getLastCommand() + "\n");
    listener.showStatus2 (connection.readReply());
    return trans;
  }

  public void queueFiles(Vector v) {
    // Returns at once; the files are sent on a background thread, and the caches are flagged to be
    // cleared on finish.
    startTransferThread(v, true);
  }

  public void startTransferThread(Vector files, boolean closeOnFinish) {
    // The flag is stored before the thread starts, so the task sees the value for this batch.
    clearCachesOnFinish = closeOnFinish;
    new Thread(new UploadTask(this, files)).start();
  }

  /**
   * Resume form of openUploadStream: skips offset units of the local file and opens the remote
   * file for appending. A connection state other than 0 or 4 uses the append byte stream, with the
   * HttpFtpClient URL unless the state is 3. Other states use the same binary-or-character test as
   * openUploadStream. Every exception is caught, one reply is read and shown, and null is
   * returned, so callers must test for null.
   */
  FileTransfer openFileFromOffset(String fileName, String remoteName,
                                  long offset) throws IOException {
    if (getPlatformType() != 2 &&
        getPlatformType() != 3) {
      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
      PrivilegeManager.enablePrivilege("UniversalConnect");
      PrivilegeManager.enablePrivilege("UniversalAccept");
      PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    Object in = null;
    File file = new File(fileName);
    long size = file.length();
    final String fileName2 = file.getName();
    try {
      FileTransfer trans;
      if (getConnectionState() != 0 &&
          getConnectionState() != 4) {
        if (getConnectionState() == 3) {
          BufferedInputStream in2 = new BufferedInputStream(new FileInputStream(
              fileName));
          // Skipping the already-sent prefix lets the transfer continue where it stopped. For a
          // 10000-byte file at offset 4096, 5904 bytes are left to read, and FileTransfer receives
          // both the full size and the offset.
          in2.skip(offset);
          try {
            trans = new FileTransfer(fileName2,
                                     size, offset,
                                     in2,
                                     connection.openAppendStream(remoteName));
          }
          catch (IOException ioe) {
            in2.close();
            throw ioe;
          }
          // In state 3 only the command is echoed; the command-and-reply echo further down belongs
          // to the non-HTTP branch alone.
          listener.showStatus2 (connection.getLastCommand() + "\n");
        }
        else {
          BufferedInputStream in2 = new BufferedInputStream(new FileInputStream(
              fileName));
          in2.skip(offset);
          try {
            trans = new FileTransfer(fileName2,
                                     size, offset,
                                     in2,
                                     connection.openAppendStream(remoteName),
                                     ((HttpFtpClient) connection).getUrl(),
                                     isKeepAlive());
          }
          catch (IOException ioe) {
            in2.close();
            throw ioe;
          }
          trans.setOwner(this);
        }
      }
      else {
        if (listener.getStatus() != 0 &&
            (listener.getStatus() != 2 ||
             !fileList.contains(getExtension(fileName)))) {
          if (connection.prepareTransfer()) {
            listener.showStatus2 (connection.getLastCommand() + "\n");
            listener.showStatus2 (connection.readReply());
          }
          BufferedInputStream in2 = new BufferedInputStream(new FileInputStream(
              fileName));
          in2.skip(offset);
          try {
            trans = new FileTransfer(fileName2,
                                     size, offset,
                                     in2,
                                     connection.openAppendStream(remoteName));
          }
          catch (IOException ioe) {
            in2.close();
            throw ioe;
          }
        }
        else {
          if (connection.prepareReader()) {
            listener.showStatus2 (connection.getLastCommand() + "\n");
            listener.showStatus2 (connection.readReply());
          }
          listener.showStatus2 (connection.getLastCommand() + "\n");
          listener.showStatus2 (connection.readReply());

          BufferedReader in2 = new BufferedReader(new FileReader(fileName));
          // On the character path the skip counts characters rather than bytes, so the offset
          // lines up with the byte position only when each character is one byte.
          in2.skip(offset);
          try {
            trans = new FileTransfer(fileName2,
                                     size, offset,
                                     in2,
                                     connection.openAppendWriter(remoteName));
          }
          catch (IOException ioe) {
            in2.close();
            throw ioe;
          }
        }
        listener.showStatus2 (connection.getLastCommand() + "\n");
        listener.showStatus2 (connection.readReply());
      }
      return trans;
    }
    catch (NullPointerException npe) {
      listener.showStatus2 (connection.readReply());
      return null;
    }
    catch (IOException ioe) {
      listener.showStatus2 (connection.readReply());
      return null;
    }
    catch (Exception e) {
      listener.showStatus2 (connection.readReply());
      listener.display(e);
      listener.showStatus2 (e.toString() + "\n");
      return null;
    }
  }

  public void setKeepAlive(boolean keepOpen) {
    // Held as fastMode; only the HTTP-based transfers receive it.
    fastMode = keepOpen;
  }

  public boolean isKeepAlive() {
    return fastMode;
  }

  public boolean isRecursive() {
    return recursive;
  }

  public void setRecursive(boolean recursive) {
    this.recursive = recursive;
  }

  public void setBufferSize2(int bufferSize2) {
    this.bufferSize2 = bufferSize2;
  }

  /**
   * Returns bufferSize2, the read buffer openUploadStream uses for binary uploads.
   */
  public int getBufferSize() {
    return bufferSize2;
  }

  public String getRemoteTarget() {
    return remoteTarget;
  }

  public void setRemoteTarget(String remoteDir2) {
    remoteTarget = remoteDir2;
  }

  public void setAutoRename(boolean rename) {
    autoRename = rename;
  }

  public boolean isAutoRename() {
    return autoRename;
  }

  public void setAppending(boolean appending) {
    this.appending = appending;
  }

  public boolean isAppending() {
    return appending;
  }

  public void setShowProgress(boolean progress) {
    this.showProgress = progress;
  }

  public boolean isShowProgress() {
    return showProgress;
  }

  public boolean isQuiet() {
    return quiet;
  }

  public void setQuiet(boolean quiet) {
    this.quiet = quiet;
  }

  public void setExclusions(Vector exclusions) {
    this.exclusions = exclusions;
  }

  public Vector getExclusions() {
    return exclusions;
  }

  public boolean isDebug() {
    return debug;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public String getLocalRoot() {
    return localRoot;
  }

  public void setListing(boolean listing) {
    this.listing = listing;
  }

  public boolean isListing() {
    return listing;
  }

  public void setScanning(boolean scanning) {
    this.scanning = scanning;
  }

  public boolean isScanning() {
    return scanning;
  }

  public void setOverwrite(boolean overwrite) {
    this.overwrite = overwrite;
  }

  public boolean isOverwrite() {
    return overwrite;
  }

  public void setBinaryFlag(boolean binary) {
    binaryFlag = binary;
  }

  public boolean isBinaryFlag() {
    return binaryFlag;
  }

  public void setRemoteHost(String remoteHost) {
    this.remoteHost = remoteHost;
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  /**
   * Splits a count of seconds into days, hours and minutes and names only the units that are
   * nonzero. The remaining seconds, formatted with the pattern #.#, always come last. For 3725.5
   * seconds: 1 hour leaves 125.5, and 2 minutes leave 5.5, giving "1 Hour 2 Minute(s) " followed
   * by the formatted 5.5 and "Second(s)".
   */
  public String formatElapsed(double dblSeconds) {
    String last = null;
    // split into days, hours and minutes
    int days = 0, hours = 0, minutes = 0;
    if (dblSeconds >= 86400) {
      days = (int) (dblSeconds / 86400);
      // Each unit is subtracted from the running total before the next, smaller unit is worked
      // out, so 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second.
      dblSeconds -= (days * 86400);

    }
    if (dblSeconds >= 3600) {
      hours = (int) (dblSeconds / 3600);
      dblSeconds -= (hours * 3600);

    }
    if (dblSeconds >= 60) {
      minutes = (int) (dblSeconds / 60);
      dblSeconds -= (minutes * 60);
    }
    if (days != 0) {
      if (last == null) {
        last = String.valueOf(days) + " " +
            ((days == 1) ? "Day" : "Day(s)") + " ";
      }
      else {
        last += String.valueOf(days) + "  " +
            ((days == 1) ? "Day" : "Day(s)") + " ";
      }
    }
    if (hours != 0) {
      if (last == null) {
        last = String.valueOf(hours) + " " +
            ((hours == 1) ? "Hour" : "Hour(s)") + " ";
      }
      else {
        last += String.valueOf(hours) + "  " +
            ((hours == 1) ? "Hour" : "Hour(s)") + " ";
      }
    }
    if (minutes != 0) {
      if (last == null) {
        last = String.valueOf(minutes) + " " +
            ((minutes == 1) ? "Minute" : "Minute(s)") + " ";
      }
      else {
        last += String.valueOf(minutes) + " " +
            ((minutes == 1) ? "Minute" : "Minute(s)") + " ";
      }
    }
    // the remaining seconds are always appended
    if (last != null) {
      last += new SizeFormatter("#.#", dblSeconds).format() + " " +
          ((dblSeconds <= 1) ? "Second" : "Second(s)") + " ";

    }
    else {
      last = new SizeFormatter("#.#", dblSeconds).format() + "  " +
          ((dblSeconds <= 1) ? "Second" : "Second(s)") + " ";
    }

    return last;
  }

  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  public boolean isDirty() {
    return dirty;
  }

  public void setRetryLimit(int limit) {
    maxRetries = limit;
  }

  public int getRetryLimit() {
    return maxRetries;
  }

  public void setRetryDelay(long delay) {
    retryDelayMillis = delay;
  }

  public long getRetryDelay() {
    return retryDelayMillis;
  }

  public boolean isLogEnabled() {
    return logEnabled;
  }

  public void setLogEnabled(boolean logEnabled) {
    this.logEnabled = logEnabled;
    // Changing the log setting also clears the caches.
    clearCaches();
  }

  public boolean isReconnectOnFail() {
    return reconnectOnFail;
  }

  public void setReconnectOnFail(boolean reconnectOnFail) {
    this.reconnectOnFail = reconnectOnFail;
  }

  public int getThreads() {
    // Backed by maxConnections, which is 2 unless set.
    return maxConnections;
  }

  public void setThreads(int maxConnections) {
    this.maxConnections = maxConnections;
  }

  public boolean isExitOnError() {
    return exitOnError;
  }

  public void setExitOnError(boolean abortOnError) {
    exitOnError = abortOnError;
  }

  // runs the command and returns its standard output
  private static String runCommand(Vector v) {
    // Each element is cast to String outside the try, so a non-String element throws
    // ClassCastException to the caller.
    String[] cmds = new String[v.size()];
    for (int i = 0; i < v.size(); i++)
      cmds[i] = (String) v.elementAt(i);

    String buf = "";
    try {
      // Each vector element becomes one argument with no shell parsing. Only standard output is
      // read, and standard error is left unread.
      InputStream is = Runtime.getRuntime().exec(cmds).getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String line = "";
      while ((line = br.readLine()) != null)
        buf += line + "\n";
      return buf;
    }
    catch (Exception e) {
      // On failure "Error" is printed and whatever output was collected up to that point is
      // returned, which may be "".
      System.out.println("Error");
      return buf;
    }
  }

  /**
   * Uploads a vector of local paths in order, one at a time, and reports progress to its own
   * observers through the inherited setChanged/notifyObservers. It also observes the FileTransfer
   * currently running. bytesBefore sums the bytes of finished files, and bytesDone adds the
   * current file's count to it.
   */
  static class TransferTask extends TransferItem implements Runnable, Observer {
    int dataMode, fileCount, fileIndex;
    long totalBytes, bytesDone, bytesBefore, resumedBytes;
    long lastUpdate, startTime;
    boolean started, finished, aborted, cancelled, succeeded, hasError;
    Vector files, names;
    FileTransfer currentFile;
    private final FtpBrowser2 browser;

    public long getTotalBytes() {

      return totalBytes;
    }

    public Vector getFileList() {
      return names;
    }

    public long getBytesDone() {
      return bytesDone;
    }

    public int getFileCount() {
      return fileCount;
    }

    public int getFilesDone() {
      return fileIndex;
    }

    public void setStarted(boolean start) {
      started = start;
    }

    /**
     * CHANNEL_DATA gives dataMode 2 and any other value gives 3; the call always sets cancelled.
     */
    public void setDataMode(int mode) {
      if (mode == CHANNEL_DATA) {
        dataMode = 2;
      }
      else {
        dataMode = 3;
      }
      cancelled = true;
    }

    public TransferTask(FtpBrowser2 browser, Vector files) {
      this.browser = browser;
      // dataMode stays -1 until setDataMode is called; every counter starts at zero for a new
      // batch.
      dataMode = -1;
      names = new Vector();
      currentFile = null;
      aborted = false;
      started = false;
      finished = false;
      cancelled = false;
      lastUpdate = 0;
      hasError = false;
      succeeded = false;
      fileCount = 0;
      fileIndex = 0;

      totalBytes = 0;
      bytesDone = 0;
      bytesBefore = 0;
      startTime = 0;
      resumedBytes = 0;
      this.files = files;
    }

    public void update(Observable o, Object arg) {
      // Each file's transfer adds this task as an observer and is never removed, so only updates
      // from the file now running are passed on.
      if (o == currentFile) {
        notifyProgress();
      }
    }

    public int getPercentDone() {
      // For 2500 of 10000 bytes this gives 25. With totalBytes at 0 and nothing sent, 0.0/0 is NaN
      // and Math.round returns 0.
      return (int) Math.round( ( (double) bytesDone / totalBytes) * 100);
    }

    public int getCurrentPercent() {
      if (currentFile != null) {
        return currentFile.getPercent();
      }
      return 0;
    }

    public double getCurrentSpeed() {
      if (currentFile != null) {
        return currentFile.getSpeed();
      }
      return 0.0;
    }

    public double getTransferRate() {
      // KB per second since startTime, leaving out resumedBytes; 512000 new bytes over 10 seconds
      // gives 50.0.
      return ( (bytesDone - resumedBytes) /
              1024.0) /
          (((double) new Date().getTime() - startTime) / 1000);

    }

    public String getCurrentName() {
      if (currentFile != null) {
        return currentFile.getName();
      }
      return "";
    }

    public long getCurrentBytes() {
      if (currentFile != null) {
        return currentFile.getTransferred();
      }
      return 0;
    }

    public boolean isAborted() {
      return aborted;
    }

    public void setAborted(boolean aborted) {
      // The flag is also passed to the FileTransfer now running, so the current file sees the
      // abort as well as the loop.
      if (currentFile != null) {
        currentFile.setAborted(aborted);
      }
      this.aborted = aborted;
    }

    public long getCurrentSize() {
      if (currentFile != null) {
        return currentFile.getSize();
      }
      return 0;
    }

    public double getCurrentTime() {
      if (currentFile != null) {
        return currentFile.getElapsedTime();
      }
      return 0;
    }

    public boolean hasError() {
      return hasError;
    }

    public void notifyProgress() {
      if (currentFile != null) {
        // Totals are recomputed from bytesBefore on each call, so progress from several files adds
        // up without counting any byte twice.
        bytesDone = bytesBefore + currentFile.getTransferred();
      }
      setChanged();
      notifyObservers();
    }

    public void run() {
      // normalize the target directory and change into it first
      if (browser.remoteTarget.endsWith(browser.getPathSeparator())) {
        browser.remoteTarget = browser.remoteTarget.substring(0, browser.remoteTarget.length() - 1);
      }
      if (!browser.remoteTarget.equals("") && !browser.remoteTarget.equals(browser.getCurrentDirectory())) {
        // If the directory change fails, or the target is empty or already current, remoteTarget
        // is reset to "" and the files go to the current directory.
        if (!browser.changeDirectory(browser.remoteTarget)) {
          browser.remoteTarget = "";
        }
      }
      else {
        browser.remoteTarget = "";
      }
      if (browser.transferMode != 2 &&
          browser.transferMode != 3 &&
          browser.transferMode != 4) {
        transferFiles();
      }
      else {
        transferFiles2();
      }
    }

    /**
     * Sends each file with openUploadStream, then finishes the batch: on HttpFtpClient connections
     * it moves the files if needed, and when the batch is judged unsuccessful it clears the
     * caches.
     */
    public void transferFiles2() {
      if (browser.getPlatformType() != 2 &&
          browser.getPlatformType() != 3) {
        PrivilegeManager.enablePrivilege("UniversalPropertyRead");
        PrivilegeManager.enablePrivilege("UniversalFileAccess");
        PrivilegeManager.enablePrivilege("UniversalConnect");
        PrivilegeManager.enablePrivilege("UniversalAccept");
        PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      boolean ex = false;

      // When there is no current directory or a connection is in progress, ex is set, so the loop
      // body never runs but the finishing steps below still do.
      if (browser.getCurrentDirectory() != null && !browser.connecting) {
        browser.listener.attachTask(this);
      }
      else {
        ex = true;
      }
      fileCount = files.size();
      totalBytes = totalSize(files);
      startTime = new Date().getTime();

      // A fileLimit of -1 means every file; a limit of 3 over 5 files sends only the first 3
      // entries. The loop also ends at the first error, since the handlers set ex.
      int count = browser.fileLimit;
      if (count == -1) { // all files
        count = files.size();
      }
      for (int i = 0; i < files.size() && i < count && !ex && !isAborted(); i++) {
        fileIndex++;
        String fileName = files.elementAt(i).toString();
        // Directories are skipped but still counted in fileIndex.
        if (new File(fileName).isDirectory()) {
          continue;
        }
        int retry = 0;
        String currentName = "";
        try {
          // The remote name is the part after the last local separator, so C:\docs\a.txt with a
          // backslash separator becomes a.txt.
          String encFile = fileName.substring(fileName.lastIndexOf(browser.getLocalSeparator()) + 1, fileName.length());
          try {
            browser.busy = true;
            currentFile = browser.openUploadStream(fileName, encFile);
            if (currentFile == null) {
              throw new Exception("Error occured during PUT");
            }
            // The observer is added before the thread starts so early progress isn't missed, and
            // join keeps the uploads strictly one after another.
            Thread thread = new Thread(currentFile);
            currentFile.addObserver(this);
            notifyProgress();
            thread.start();
            thread.join();
            long resume = currentFile.getTransferred();
            if (isAborted()) {
              hasError = true;
            }
            // A short transfer that failed or is incomplete is saved as a resume entry with its
            // byte count, so it can be continued later.
            if (resume != currentFile.getSize() &&
                (currentFile.hasFailed() || currentFile.isIncomplete())) {
              browser.saveResumeEntry(0, browser.host, browser.localName, fileName,
                                      encFile,
                                      resume);
            }
            if (currentFile.isError()) {
              throw new IOException("transfer error");
            }
            // Adding the finished file's bytes here is what lets notifyProgress count the next
            // file on top of the earlier ones.
            bytesBefore += currentFile.getTransferred();
            // The speed string is cut one digit after its decimal point, so 12.3456 is shown as
            // 12.3.
            String speed = "" + currentFile.getSpeed();
            double elapsed = currentFile.getElapsedTime();
            String time = browser.formatElapsed(elapsed);

            browser.listener.showStatus2(
                new StringBuffer().append("Done transfering ")
                .append(currentFile.getName())
                .append(".  Transferred ")
                .append(currentFile.getTransferred())
                .append(" bytes in ")
                .append(time)
                .append(speed.substring(0, speed.indexOf(".") + 2))
                .append(" KB/s")
                .append("\n").toString());
            browser.busy = false;
          }
          catch (Exception e2) {
            // Any failure for a file ends the loop through ex and clears busy; the message uses
            // the name after the last path separator.
            ex = true;
            browser.busy = false;
            browser.listener.showStatus2(
                new StringBuffer().append("Error transferring file: ")
                .append(encFile.substring(encFile.lastIndexOf(
                browser.getPathSeparator()) + 1, encFile.length()))
                .append("\n").toString());

            browser.listener.display(e2);
          }
        }
        catch (Exception e) {
          ex = true;
          browser.listener.display(e);
        }
      }

      if (browser.getConnectionState() != 0 &&
          browser.getConnectionState() != 4 &&
          browser.getConnectionState() != 3) {
        // In state 1, files not yet moved on the HttpFtpClient are moved behind a busy indicator.
        // The reply is read and the indicator dismissed in finally, so both happen even when the
        // move throws.
        if (browser.getConnectionState() == 1) {
          if (!((HttpFtpClient) browser.connection).isMoved()) {
            browser.listener.showBusy("Moving file(s) to server");
            try {
              ((HttpFtpClient) browser.connection).moveFiles();
            }
            catch (Exception e) {
              ex = true;
            }
            finally {
              browser.listener.showStatus2(browser.connection.readReply());
              browser.listener.dismissBusy();
            }
          }
          setAborted(true);
          notifyProgress();
        }
      }
      else {
        setAborted(true);
        notifyProgress();
      }
      // Success comes from the listener: isSecure when there was no error, confirmContinue after
      // an abort, and isBusy after an exception.
      if (!ex) {
        if (!hasError) {
          succeeded = browser.listener.isSecure();
        }
        else {
          succeeded = browser.listener.confirmContinue();
        }

      }
      else {
        succeeded = browser.listener.isBusy();
      }
      if (!succeeded) {
        if (ex && !browser.connecting) {
          browser.listener.showMessage(browser.listener.getProperties().getProperty(
              "DIALOG.ERROR.TITLE"),
                                       browser.listener.getProperties().getProperty(
              "DIALOG.ERROR.TRANSFER"));
          int oper = 0;
        }
        // A batch that doesn't succeed clears the created-directory, attribute and listing caches
        // and fires an update, so later views reload from the server.
        browser.createdDirectories.clear();
        browser.attributeCache.clear();
        browser.cache.clear();
        browser.fireUpdateEvent();
      }
    }

    /**
     * Sums the lengths of all non-directory entries, for example 100 + 250 bytes with one
     * directory gives 350. A path that doesn't exist adds 0, since File.length returns 0 for it.
     */
    long totalSize(Vector v) {
      long size = 0;
      for (int i = 0; i < v.size(); i++) {
        File file = new File(v.elementAt(i).toString());
        if (!file.isDirectory()) {
          size += file.length();
        }
      }
      return size;
    }
  }

}
