/*
 * Runs FtpSession in service mode against a GatewayServer started on a free port over a temp home
 * folder; remote paths map onto files under home. setUp switches on service mode, puts the gateway
 * URL in the remote directory text, turns dates off and HTTP resume on, then connects through the
 * same helper the plain FTP tests use. It passes port 21, while the gateway's real port is carried
 * in the URL. Tests reuse FtpClientTest's upload and FtpSessionTest's download helpers and check
 * the files on both sides. Some change the settings, reset and reconnect to cover the other body
 * and resume modes. The last test runs ServiceSession's main in a child JVM.
 */
package unlimited.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unlimited.ftp.FtpClientTest.configure;
import static unlimited.ftp.FtpClientTest.read;
import static unlimited.ftp.FtpClientTest.upload;
import static unlimited.ftp.FtpClientTest.write;
import static unlimited.ftp.FtpSessionTest.download;
import static unlimited.ftp.FtpSessionTest.paths;

import com.sun.net.httpserver.HttpServer;
import gateway.GatewayServer;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The engine's jobs in service mode against the gateway stand-in, set up as the full applet does
 * with useSerfo=true and SerfoLocation: service mode, the gateway URL, and from the applet's
 * defaults no compression (preserveModificationTime=false) and resume allowed (showsizeanddate=false).
 */
public class ServiceModeTest {
  File home;
  HttpServer gateway;
  File local;
  RecordingListener listener = new RecordingListener();
  FtpSession client;

  @Before
  public void setUp() throws Exception {
    home = Files.createTempDirectory("gateway").toFile();
    // Port 0 lets the system choose a free port, which the tests read back from getAddress when
    // building URLs.
    gateway = GatewayServer.start(0, home.getPath());
    local = Files.createTempDirectory("local").toFile();
    client = configure(new FtpSession(), listener, local);
    client.setTransferMode(FtpClient.MODE_SERVICE);
    // In this mode the remote directory text carries the gateway URL.
    client.setRemoteDirText("http://127.0.0.1:" + gateway.getAddress().getPort() + "/gateway");
    client.setKeepDates(false);
    client.setHttpResume(true);
    connect();
  }

  @After
  public void tearDown() {
    client.resetConnection();
    gateway.stop(0);
  }

  void connect() throws Exception {
    // isFailed must be false, so a failed connect in setUp or in a later reconnect stops the test
    // right there.
    assertFalse(FtpClientTest.connect(client, 21, "pass", true).isFailed());
  }

  File file(String path) {
    return new File(home, path);
  }

  /** Waits for the remote refresh the engine asks for when a remote job has ended. */
  void waitForRefresh() throws Exception {
    // About 20 seconds of 50 ms polls; the assertion fails if the refresh event never arrived.
    for (int i = 0; i < 400 && !listener.events.contains(FtpEvent.TYPE_REMOTE_CHANGED); i++) Thread.sleep(50);
    assertTrue("remote refresh asked", listener.events.contains(FtpEvent.TYPE_REMOTE_CHANGED));
  }

  @Test
  public void connectsListsChangesAndMakesFoldersAndShowsCertificateInfo() throws Exception {
    write(file("a file.txt"), "hello");
    file("docs/sub").mkdirs();
    assertTrue(client.isConnected());
    // The connect log must hold a line starting with "SID ".
    assertTrue(listener.log.toString(), listener.log.indexOf("\nSID ") != -1);
    Vector rows = client.listRemoteDirectory();
    // Rows use '<' between fields. The first row, "?/", comes before the entries, and the 5 in the
    // third row is the byte count of "hello".
    assertEquals("?/<0<-", rows.elementAt(0));
    assertTrue(rows.toString(), rows.elementAt(1).toString().startsWith("|docs/<"));
    assertTrue(rows.toString(), rows.elementAt(2).toString().startsWith("|a file.txt<5<"));

    assertTrue(client.changeDirectory("docs"));
    // The relative "docs" was resolved against the root, giving /docs.
    assertEquals("/docs", client.getCurrentRemoteDir(true));
    assertTrue(client.listRemoteDirectory().toString().indexOf("||sub/<") != -1);
    assertTrue(client.changeDirectory("/docs/sub"));
    // goBack returns from /docs/sub to /docs, the folder before the last change.
    assertTrue(client.goBack());
    assertEquals("/docs", client.getCurrentRemoteDir(true));

    // Both levels are created, and the space in "b c" survives the trip to the gateway.
    assertTrue(client.makeRemoteDirs("/a/b c"));
    assertTrue(file("a/b c").isDirectory());

    assertTrue(client.getConnectionInfo(), client.getConnectionInfo().startsWith("Service gateway stand-in"));
  }

  @Test
  public void uploadsInSeveralChunksPlainAndCompressed() throws Exception {
    // the worker's first chunk is 20 KB, so this file takes a PUT and at least one APPE
    byte[] bytes = new byte[100000];
    // A fixed seed makes the same bytes on every run.
    new Random(3).nextBytes(bytes);
    File bin = new File(local, "data.bin");
    Files.write(bin.toPath(), bytes);
    write(new File(local, "site/index.html"), "<html>");
    // A file and a folder go up in one job. Afterwards outcome names the end callback the engine
    // called.
    upload(client, listener, bin, new File(local, "site"));
    assertEquals("completed", listener.outcome);
    assertArrayEquals(bytes, Files.readAllBytes(file("data.bin").toPath()));
    assertEquals("<html>", read(file("site/index.html")));

    // the engine's own defaults: gzip bodies, and no resume, so the gateway keeps the upload until MOVE
    client.resetConnection();
    client.setKeepDates(true);
    client.setHttpResume(false);
    connect();
    // Deleting the first copy makes the second upload write a new file rather than find one
    // already there.
    file("data.bin").delete();
    upload(client, listener, bin);
    assertEquals("completed", listener.outcome);
    assertArrayEquals(bytes, Files.readAllBytes(file("data.bin").toPath()));
  }

  @Test
  public void downloadsPlainAndCompressed() throws Exception {
    byte[] bytes = new byte[50000];
    new Random(4).nextBytes(bytes);
    Files.write(file("data.bin").toPath(), bytes);
    write(file("site/img/logo.txt"), "logo");
    // Same shape as FtpSessionTest's first download: one file plus a folder whose tree is fetched.
    download(client, listener, "/data.bin", "/site/");
    assertArrayEquals(bytes, Files.readAllBytes(new File(local, "data.bin").toPath()));
    assertEquals("logo", read(new File(local, "site/img/logo.txt")));

    client.resetConnection();
    // The second round reconnects with keepDates on. The local copy is deleted first so the
    // download must write it anew.
    client.setKeepDates(true);
    connect();
    new File(local, "data.bin").delete();
    download(client, listener, "/data.bin");
    assertArrayEquals(bytes, Files.readAllBytes(new File(local, "data.bin").toPath()));
  }

  @Test
  public void renamesAndDeletes() throws Exception {
    write(file("before.txt"), "b");
    // renameRemote returns only after the gateway has renamed the file, so it can be read at once.
    assertTrue(client.renameRemote("/before.txt", "/after.txt"));
    assertEquals("b", read(file("after.txt")));

    write(file("old/deep/a.txt"), "a");
    write(file("gone.txt"), "g");
    // Clearing events stops an earlier remote-changed event from satisfying waitForRefresh.
    listener.events.clear();
    // The delete runs as a job. The folder path ends in '/', and its whole tree, down to
    // deep/a.txt, must go, while after.txt stays.
    client.deleteRemote(paths("/old/", "/gone.txt"));
    waitForRefresh();
    assertFalse(file("old").exists());
    assertFalse(file("gone.txt").exists());
    assertTrue(file("after.txt").exists());
    assertFalse(listener.shown.toString(), listener.shown.contains("delete error"));
  }

  @Test
  public void reportsGatewayFailures() throws Exception {
    // The failed change returns false, and the gateway's 550 reply is logged on the line right
    // after the CWD command.
    assertFalse(client.changeDirectory("/missing"));
    assertTrue(listener.log.toString(), listener.log.indexOf("CWD /missing\n550 ") != -1);
    assertFalse(client.renameRemote("/none.txt", "/x.txt"));
    download(client, listener, "/missing.txt");
    assertTrue(listener.shown.toString(), listener.shown.contains("transfer error"));
    assertFalse(new File(local, "missing.txt").exists());

    // A folder named a.txt on the gateway side makes the upload of the local a.txt fail. Yet the
    // client keeps no errors and stays connected.
    file("a.txt").mkdir();
    write(new File(local, "a.txt"), "a");
    upload(client, listener, new File(local, "a.txt"));
    assertEquals("failed", listener.outcome);
    assertFalse(client.hasErrors());
    assertTrue(client.isConnected());
  }

  @Test
  public void logsInAgainWhenTheGatewayLostTheSession() throws Exception {
    file("docs").mkdir();
    int port = gateway.getAddress().getPort();
    // Restarting the gateway on the same port loses its sessions, so the client's next request is
    // answered with 530.
    gateway.stop(0);
    gateway = GatewayServer.start(port, home.getPath());
    assertFalse(client.changeDirectory("docs"));
    assertTrue(listener.log.toString(), listener.log.indexOf("\n530 ") != -1);
    // Without retry the listing fails as well and returns null.
    assertNull("the refresh after it fails too", client.listRemoteDirectory());

    client.setRetryOnFail(true); // the applet's autoReconnect
    // With retry on, the listing logs in again, as the "reconnecting" log text shows, and later
    // requests succeed.
    assertNotNull(client.listRemoteDirectory());
    assertTrue(listener.log.toString(), listener.log.indexOf("reconnecting") != -1);
    assertTrue(client.changeDirectory("docs"));
  }

  /** main sends its one request to the service URL; the gateway knows no such session. */
  @Test
  public void mainSendsItsRequestToTheGateway() throws Exception {
    String service = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/uftps/ftpservlet";
    // Runs main in a new JVM with this test's classpath. Stderr is merged into stdout, so the
    // uncaught exception text ends up in out.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), ServiceSession.class.getName(), service).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    // Exit status 1 comes from the uncaught exception ending main.
    assertEquals(out, 1, p.waitFor());
    // The printed request starts with the service URL and ?r=, and its query names GET with a
    // URL-encoded file path in f.
    assertTrue(out, out.startsWith("\noriginal: " + service + "?r="));
    assertTrue(out, out.contains("&c=GET&f=%2Ffilesdfgsdfg.wav\n"));
    // the gateway's 404 (with "530 Not logged in: unknown session id.") ends main
    assertTrue(out, out.contains("Exception in thread \"main\" java.io.FileNotFoundException: " + service + "?r="));
  }
}
