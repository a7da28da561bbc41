/*
 * Runs FtpClient against a local FTP server, each test with a fresh server, a temp local folder
 * and a client set up by configure. Connects go through connectAsync and are polled until
 * finished. Uploads are started and then awaited through RecordingListener, whose log, outcome and
 * transfer record what the engine reported. Results are checked on the server's own disk through
 * server.file and on the client's state. For listing parsing, raw listing lines are put into
 * listingCache for listDirectoryData to parse.
 */
package unlimited.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The engine's jobs against Apache FtpServer, driven the way the applet drives them. */
public class FtpClientTest {
  /**
   * Started anew for each test; server.file maps a path to the file the server stores, and
   * server.port is the port the client connects to.
   */
  TestFtpServer server;
  File local;
  /**
   * Holds the log text and the job outcome, and releases a semaphore when an upload ends; fields
   * such as cancelOnProgress and transferType steer the engine during a test.
   */
  RecordingListener listener = new RecordingListener();
  FtpClient client;

  @Before
  public void setUp() throws Exception {
    server = new TestFtpServer();
    local = Files.createTempDirectory("local").toFile();
    client = configure(new FtpClient(), listener, local);
  }

  @After
  public void tearDown() {
    // The client's session is reset while the server is still up.
    client.resetConnection();
    server.stop();
  }

  /** The applet's configureClient and start, with user.home a temp folder beside local. */
  static <T extends FtpClient> T configure(T client, RecordingListener listener, File local) throws Exception {
    // The home folder is a fresh temp folder apart from local, so whatever the client keeps under
    // it starts empty each test and stays outside the folders being uploaded.
    client.setLocalPath(Files.createTempDirectory("home").toString());
    client.setPathSeparator(File.separator);
    client.setListener(listener);
    client.initRootFiles();
    client.initTempPaths();
    // changeLocalDirectory comes after the init calls, in the applet's order.
    client.changeLocalDirectory(local.getPath());
    return client;
  }

  static FtpClient.ConnectTask connect(FtpClient client, int port, String password, boolean passive)
      throws Exception {
    client.setHost("127.0.0.1");
    client.setPort(port);
    client.setPassive(passive);
    FtpClient.ConnectTask task = client.connectAsync("user", password);
    // Polls every 50 ms up to 200 times, about 10 seconds, and fails if the task still runs;
    // callers check isFailed themselves.
    for (int i = 0; i < 200 && !task.isFinished(); i++) Thread.sleep(50);
    assertTrue("connect finished", task.isFinished());
    return task;
  }

  /**
   * Creates missing parent folders first. ISO-8859-1 writes one byte per character, and read
   * decodes the same way, so texts and byte counts match.
   */
  static void write(File f, String text) throws Exception {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
  }

  static void upload(FtpClient client, RecordingListener listener, File... files) throws Exception {
    Vector<String> v = new Vector<String>();
    for (File f : files) v.add(f.getPath());
    // tryAcquire waits up to 20 seconds for the listener's permit; the test fails if none comes.
    client.startUpload(v, true);
    assertTrue("upload ended", listener.finished.tryAcquire(20, TimeUnit.SECONDS));
  }

  @Test
  public void logsInAndListsInPassiveAndActiveMode() throws Exception {
    // The space in the name checks that listing rows keep it; the loop runs the same login and
    // listing first in passive, then in active mode.
    write(server.file("a file.txt"), "hello");
    server.file("docs").mkdir();
    for (boolean passive : new boolean[] {true, false}) {
      assertFalse(connect(client, server.port, "pass", passive).isFailed());
      assertTrue(client.isConnected());
      // 230 is the FTP reply for a completed login.
      assertTrue(listener.log.toString(), listener.log.indexOf("230") != -1);
      Vector rows = client.listRemoteDirectory();
      // Row 0 is the root marker; the folder row, with its trailing slash, comes before the file
      // row, which carries its 5-byte size.
      assertEquals("?/<0<-", rows.elementAt(0));
      assertTrue(rows.toString(), rows.elementAt(1).toString().startsWith("|docs/<0<"));
      assertTrue(rows.toString(), rows.elementAt(2).toString().startsWith("|a file.txt<5<"));
      assertEquals(passive, client.isPassive());
      // Reset so that the next pass connects afresh in the other mode.
      client.resetConnection();
    }
  }

  @Test
  public void changesFolderAndMakesNestedFolders() throws Exception {
    server.file("docs/sub").mkdirs();
    connect(client, server.port, "pass", true);
    // A relative name resolves against the current folder, giving /docs; goBack then returns from
    // /docs/sub to /docs.
    assertTrue(client.changeDirectory("docs"));
    assertEquals("/docs", client.getCurrentRemoteDir(true));
    assertTrue(client.changeDirectory("/docs/sub"));
    assertTrue(client.goBack());
    assertEquals("/docs", client.getCurrentRemoteDir(true));
    // A missing folder returns false without leaving the client in an error state.
    assertFalse(client.changeDirectory("/missing"));
    assertFalse(client.hasErrors());

    // Every level of /a/b c/d is made, including the one with a space; a second call returns false
    // once the path exists.
    assertTrue(client.makeRemoteDirs("/a/b c/d"));
    assertTrue(server.file("a/b c/d").isDirectory());
    assertFalse("exists already", client.makeRemoteDirs("/a/b c/d"));

    // A start folder that can't be made ends the connect task, failed.
    write(server.file("blocker"), "");
    // A plain file at /blocker means no folder can be made under it.
    client.resetConnection();
    client.setCreateDirectory("/blocker/sub");
    assertTrue(connect(client, server.port, "pass", true).isFailed());
  }

  @Test
  public void uploadsFilesAndFoldersInBinaryAndAscii() throws Exception {
    byte[] bytes = new byte[70000];
    // Every even byte is 13, a carriage return, so any line-end change in binary mode would alter
    // the upload; odd bytes take the low 8 bits of i.
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i % 2 == 0 ? 13 : i);
    File bin = new File(local, "data.bin");
    Files.write(bin.toPath(), bytes);
    write(new File(local, "site/img/logo.txt"), "logo");
    write(new File(local, "site/index.html"), "<html>");
    connect(client, server.port, "pass", true);
    // One job uploads a file and a folder, and the folder's tree is recreated on the server.
    upload(client, listener, bin, new File(local, "site"));
    assertEquals("completed", listener.outcome);
    assertArrayEquals(bytes, Files.readAllBytes(server.file("data.bin").toPath()));
    assertEquals("logo", read(server.file("site/img/logo.txt")));
    assertEquals("<html>", read(server.file("site/index.html")));
    // The total counts every file in the job: 70000 + 4 for "logo" + 6 for "<html>" = 70010.
    assertEquals(70010, listener.transfer.getTotalBytes());

    // With transferType 0 the next upload goes in ASCII, so the CRLF line ends arrive as the
    // server's LF.
    listener.transferType = 0;
    write(new File(local, "notes.txt"), "one\r\ntwo\r\n");
    upload(client, listener, new File(local, "notes.txt"));
    assertEquals("completed", listener.outcome);
    assertEquals("server ends ASCII lines its own way", "one\ntwo\n", read(server.file("notes.txt")));
  }

  @Test
  public void resumesAnInterruptedUpload() throws Exception {
    // Seeded random bytes make each run the same, and the size leaves room for a cancel to land
    // mid-file.
    byte[] bytes = new byte[3000000];
    new java.util.Random(1).nextBytes(bytes);
    File big = new File(local, "big.bin");
    Files.write(big.toPath(), bytes);
    connect(client, server.port, "pass", true);
    // The listener cancels once progress is reported, leaving a partial file and a resume entry
    // looked up by 0, host, user, local path and remote path.
    listener.cancelOnProgress = true;
    upload(client, listener, big);
    listener.cancelOnProgress = false;
    assertEquals("cancelled", listener.outcome);
    long sent = server.file("big.bin").length();
    assertTrue("partial: " + sent, sent > 0 && sent < bytes.length);
    assertTrue(client.hasResumeEntry(0, "127.0.0.1", "user", big.getPath(), "/big.bin"));

    // The second upload of the same file appends with APPE; the full content matches and the
    // resume entry is gone once the upload completes.
    upload(client, listener, big);
    assertEquals("completed", listener.outcome);
    assertTrue(listener.log.toString(), listener.log.indexOf("APPE /big.bin") != -1);
    assertArrayEquals(bytes, Files.readAllBytes(server.file("big.bin").toPath()));
    assertFalse(client.hasResumeEntry(0, "127.0.0.1", "user", big.getPath(), "/big.bin"));
  }

  @Test
  public void deletesLocalFilesAndFolders() throws Exception {
    write(new File(local, "old/deep/a.txt"), "a");
    write(new File(local, "b.txt"), "b");
    // The folder is removed together with its nested file, so deletion reaches down through
    // subfolders.
    client.deleteFiles(new Vector<String>(Arrays.asList(local + "/old", local + "/b.txt")));
    assertFalse(new File(local, "old").exists());
    assertFalse(new File(local, "b.txt").exists());
  }

  /**
   * Formats the year of a time in milliseconds in the default time zone.
   */
  static String year(long time) {
    return new SimpleDateFormat("yyyy").format(new Date(time));
  }

  @Test
  public void parsesUnixAndDosListings() throws Exception {
    connect(client, server.port, "pass", true);
    Calendar next = Calendar.getInstance();
    int thisYear = next.get(Calendar.YEAR);
    // later is next month's English short name, used for a date without a year on soon.txt.
    next.add(Calendar.MONTH, 1);
    String later = new SimpleDateFormat("MMM", Locale.ENGLISH).format(next.getTime());
    // The "total" line and the "." entry yield no item, leaving 4: the folder first, then the link
    // and the files by name.
    client.listingCache.put("", new Vector<String>(Arrays.asList(
        "total 12",
        "drwxr-xr-x   2 user group     4096 Jan  5 12:30 .",
        "drwxr-xr-x   2 user group     4096 Jan  5 12:30 my docs",
        "-rw-r--r--   1 user group     1234 Mar 15  2019 old file.txt",
        "lrwxrwxrwx   1 user group       12 Feb  1 08:00 latest -> old file.txt",
        "-rw-r--r--   1 user group       77 " + later + "  3 09:15 soon.txt")));
    FileListData unix = client.listDirectoryData();
    assertEquals(4, unix.size());
    assertTrue(unix.getItem(0).isDirectory());
    assertEquals("my docs", unix.getItem(0).getName());
    assertEquals("" + thisYear, year(unix.getItem(0).getModified()));
    assertTrue(unix.getItem(1).isLink());
    // The link's name drops " -> old file.txt", and its size 12 is kept in sizeCache under
    // "/latest".
    assertEquals("latest", unix.getItem(1).getName());
    assertEquals("old file.txt", unix.getItem(2).getName());
    assertEquals(1234, unix.getItem(2).getSize());
    assertEquals("2019", year(unix.getItem(2).getModified()));
    assertEquals("soon.txt", unix.getItem(3).getName());
    // In June, for example, later is Jul, and Jul 3 of this year still lies ahead, so the year
    // before is taken. In December later is Jan, whose date this year has passed, so this year
    // stays.
    assertEquals("a time-only date is never in the future", "" + (thisYear - (later.equals("Jan") ? 0 : 1)),
        year(unix.getItem(3).getModified()));
    assertEquals(Long.valueOf(12), client.sizeCache.get("/latest"));

    client.listingCache.put("", new Vector<String>(Arrays.asList(
        "01-15-21  03:04PM       <DIR>          Program Files",
        "12-01-20  10:00AM                 2048 read me.txt")));
    // The default locale is switched to check that AM/PM parsing does not depend on it, and it is
    // restored in finally for the tests after.
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.JAPAN); // AM and PM stay English in the listing
    FileListData dos;
    try {
      dos = client.listDirectoryData();
    } finally {
      Locale.setDefault(locale);
    }
    assertEquals(2, dos.size());
    // "<DIR>" in place of a size marks a folder.
    assertTrue(dos.getItem(0).isDirectory());
    assertEquals("Program Files", dos.getItem(0).getName());
    assertEquals("read me.txt", dos.getItem(1).getName());
    assertEquals(2048, dos.getItem(1).getSize());
    // "10:00AM" on "12-01-20" reads as 10:00 on that date in the default time zone, with the
    // two-digit year included.
    assertEquals(new SimpleDateFormat("MM-dd-yy HH:mm").parse("12-01-20 10:00").getTime(),
        dos.getItem(1).getModified());

    // Sorting by type keeps the folder first, then a.txt before z.zip.
    client.toggleSortColumn(FtpClient.SORT_TYPE);
    client.listingCache.put("", new Vector<String>(Arrays.asList(
        "01-15-21  03:04PM       <DIR>          Program Files",
        "12-01-20  10:00AM                 2048 z.zip",
        "12-01-20  10:00AM                   10 a.txt")));
    FileListData byType = client.listDirectoryData();
    assertEquals("Program Files", byType.getItem(0).getName());
    assertEquals("a.txt", byType.getItem(1).getName());
    assertEquals("z.zip", byType.getItem(2).getName());
  }
}
