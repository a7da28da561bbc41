package unlimited.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unlimited.ftp.FtpClientTest.connect;
import static unlimited.ftp.FtpClientTest.read;
import static unlimited.ftp.FtpClientTest.write;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import unlimited.support.OptionState;
import unlimited.support.PlaybackState;

/** The jobs of the engine subclass against Apache FtpServer, driven the way the applet drives them. */
public class FtpSessionTest {
  TestFtpServer server;
  File local;
  RecordingListener listener = new RecordingListener();
  FtpSession client;

  @Before
  public void setUp() throws Exception {
    server = new TestFtpServer();
    local = Files.createTempDirectory("local").toFile();
    client = FtpClientTest.configure(new FtpSession(), listener, local);
    connect(client, server.port, "pass", true);
  }

  @After
  public void tearDown() {
    client.resetConnection();
    server.stop();
  }

  static Vector<String> paths(String... p) {
    return new Vector<String>(Arrays.asList(p));
  }

  /**
   * Starts a download as the applet does and waits for the local folder change it reports at its
   * end (a cancel reports one more, after reconnecting).
   */
  static PlaybackState download(FtpSession client, RecordingListener listener, String... remote) throws Exception {
    listener.transfer = null;
    listener.events.clear();
    client.download(paths(remote));
    int ends = listener.cancelOnProgress ? 2 : 1;
    for (int i = 0; i < 400 && Collections.frequency(listener.events, FtpEvent.TYPE_ERROR) < ends; i++) Thread.sleep(50);
    assertEquals("download finished", ends, Collections.frequency(listener.events, FtpEvent.TYPE_ERROR));
    return listener.transfer;
  }

  /** Waits for the remote refresh the engine asks for when a remote job has ended. */
  static void waitForRefresh(RecordingListener listener) throws Exception {
    for (int i = 0; i < 400 && !listener.events.contains(FtpEvent.TYPE_CONNECTED); i++) Thread.sleep(50);
    assertTrue("remote refresh asked", listener.events.contains(FtpEvent.TYPE_CONNECTED));
  }

  @Test
  public void downloadsFilesAndFoldersInBinaryAndAscii() throws Exception {
    byte[] bytes = new byte[50000];
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i % 2 == 0 ? 13 : i);
    Files.write(server.file("data.bin").toPath(), bytes);
    write(server.file("site/img/logo.txt"), "logo");
    write(server.file("site/index.html"), "<html>");
    PlaybackState task = download(client, listener, "/data.bin", "/site/");
    assertArrayEquals(bytes, Files.readAllBytes(new File(local, "data.bin").toPath()));
    assertEquals("logo", read(new File(local, "site/img/logo.txt")));
    assertEquals("<html>", read(new File(local, "site/index.html")));
    assertFalse(task.isAborted());

    listener.transferType = 0;
    write(server.file("notes.txt"), "one\ntwo\n");
    download(client, listener, "/notes.txt");
    assertEquals("the server's ASCII lines, kept as sent", "one\r\ntwo\r\n", read(new File(local, "notes.txt")));
  }

  @Test
  public void resumesACancelledDownload() throws Exception {
    byte[] bytes = new byte[3000000];
    new Random(2).nextBytes(bytes);
    Files.write(server.file("big.bin").toPath(), bytes);
    listener.cancelOnProgress = true;
    PlaybackState task = download(client, listener, "/big.bin");
    listener.cancelOnProgress = false;
    assertTrue(task.isAborted());
    long got = new File(local, "big.bin").length();
    assertTrue("partial: " + got, got > 0 && got < bytes.length);
    String localPath = new File(local, "big.bin").getPath();
    assertTrue(client.hasResumeEntry(1, "127.0.0.1", "user", localPath, "/big.bin"));

    download(client, listener, "/big.bin");
    assertTrue("REST accepted: " + listener.log, listener.log.indexOf("\n350 ") != -1);
    assertArrayEquals(bytes, Files.readAllBytes(new File(local, "big.bin").toPath()));
    assertFalse(client.hasResumeEntry(1, "127.0.0.1", "user", localPath, "/big.bin"));
  }

  @Test
  public void reportsAMissingRemoteFile() throws Exception {
    download(client, listener, "/missing.txt");
    assertTrue(listener.shown.toString(), listener.shown.contains("transfer error"));
    assertFalse(new File(local, "missing.txt").exists());
    assertTrue(client.isConnected());
  }

  @Test
  public void deletesRemoteFoldersWithTheirContents() throws Exception {
    write(server.file("old/deep/a.txt"), "a");
    write(server.file("old/b.txt"), "b");
    write(server.file("keep.txt"), "k");
    write(server.file("gone.txt"), "g");
    listener.events.clear();
    OptionState task = client.deleteRemote(paths("/old/", "/gone.txt"));
    waitForRefresh(listener);
    assertTrue(task.isDone());
    assertFalse(server.file("old").exists());
    assertFalse(server.file("gone.txt").exists());
    assertTrue(server.file("keep.txt").exists());
    assertFalse(listener.shown.toString(), listener.shown.contains("delete error"));
  }

  @Test
  public void reportsARefusedChmod() throws Exception {
    write(server.file("a.txt"), "a");
    listener.events.clear();
    assertTrue(client.changePermissions(paths("/a.txt"), "600"));
    waitForRefresh(listener);
    assertTrue(listener.log.toString(), listener.log.indexOf("SITE chmod 600 /a.txt") != -1);
    assertEquals(1, listener.shown.size());
    assertTrue(client.isConnected());
  }

  @Test
  public void synchronizesBothWays() throws Exception {
    write(server.file("remote.txt"), "r");
    write(new File(local, "mine.txt"), "m");
    client.synchronize(1);
    assertTrue(listener.finished.tryAcquire(20, java.util.concurrent.TimeUnit.SECONDS));
    assertEquals("r", read(new File(local, "remote.txt")));
    assertEquals("m", read(server.file("mine.txt")));
  }

  @Test
  public void opensARemoteFileFromTheTempFolder() throws Exception {
    write(server.file("docs/readme.txt"), "read me");
    listener.useHost();
    client.viewRemoteFile("/docs/readme.txt");
    File temp = new File(client.getTempDir(), "readme.txt");
    for (int i = 0; i < 200 && listener.documents.size() < 2; i++) Thread.sleep(50);
    assertEquals("read me", read(temp));
    assertEquals(temp.toURI().toURL(), listener.documents.elementAt(1));
  }

  @Test
  public void listsFolderInfo() throws Exception {
    write(server.file("info.txt"), "12345");
    Vector remote = client.getRemoteDateListing();
    assertEquals("", remote.elementAt(0));
    assertTrue(remote.toString(), remote.elementAt(2).toString().matches("\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d[AP]M     info.txt"));
    write(new File(local, "sub/x.txt"), "x");
    write(new File(local, "a.txt"), "abc");
    Vector detail = client.getLocalDetailListing();
    assertTrue(detail.toString(), detail.elementAt(0).toString().matches(".*     {10}3     a\\.txt"));
    assertTrue(detail.toString(), detail.elementAt(1).toString().endsWith("       <DIR>     sub"));
  }

  @Test
  public void renamesMakesAndDeletesFolders() throws Exception {
    write(server.file("before.txt"), "b");
    assertTrue(client.renameRemote("/before.txt", "/after.txt"));
    assertEquals("b", read(server.file("after.txt")));
    assertFalse(client.renameRemote("/none.txt", "/x.txt"));

    assertTrue(client.makeDirs(local + "/new/inner"));
    write(new File(local, "old.txt"), "o");
    assertTrue(client.renameLocal(local + "/old.txt", local + "/new/inner/moved.txt"));
    assertEquals("o", read(new File(local, "new/inner/moved.txt")));
    client.deleteFiles(paths(local + "/new"));
    assertFalse(new File(local, "new").exists());
  }
}
