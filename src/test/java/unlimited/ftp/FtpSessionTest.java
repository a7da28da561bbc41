/*
 * Tests the FtpSession engine against an FTP server started for each test on loopback, with a
 * RecordingListener capturing what the engine reports. setUp gives every test a fresh server, a
 * fresh temp local folder and a client already logged in with password "pass". tearDown resets the
 * client before it stops the server. The static download helper is also imported by
 * ServiceModeTest. It clears the listener's recorded state, starts a download and polls for the
 * local-changed event that ends the job, so a test reads local files only after the job has
 * finished.
 */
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
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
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
    // The client's connection is reset while the server is still running, and only then is the
    // server stopped.
    client.resetConnection();
    server.stop();
  }

  static Vector<String> paths(String... p) {
    return new Vector<String>(Arrays.asList(p));
  }

  /** Starts a download as the applet does and waits for the local folder change it reports at its end. */
  static PlaybackState download(FtpSession client, RecordingListener listener, String... remote) throws Exception {
    // Clearing both matters because one listener serves several downloads in a test. A stale
    // TYPE_LOCAL_CHANGED would end the wait at once, and a stale transfer would be returned if
    // onTransfer were not called again.
    listener.transfer = null;
    listener.events.clear();
    client.download(paths(remote));
    // Polls up to 400 times at 50 ms, about 20 seconds. The assertion then fails if the event
    // never came, and also if it came twice.
    for (int i = 0; i < 400 && !listener.events.contains(FtpEvent.TYPE_LOCAL_CHANGED); i++) Thread.sleep(50);
    assertEquals("download finished", 1, Collections.frequency(listener.events, FtpEvent.TYPE_LOCAL_CHANGED));
    return listener.transfer;
  }

  @Test
  public void downloadsFilesAndFoldersInBinaryAndAscii() throws Exception {
    byte[] bytes = new byte[50000];
    // Every even byte is 13 and each odd byte is the low eight bits of its index, so any
    // line-ending change in binary mode alters the content and fails the byte comparison.
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i % 2 == 0 ? 13 : i);
    Files.write(server.file("data.bin").toPath(), bytes);
    write(server.file("site/img/logo.txt"), "logo");
    write(server.file("site/index.html"), "<html>");
    // Mixes a single file with a folder path ending in '/', whose whole tree is fetched into
    // matching local subfolders.
    PlaybackState task = download(client, listener, "/data.bin", "/site/");
    assertArrayEquals(bytes, Files.readAllBytes(new File(local, "data.bin").toPath()));
    assertEquals("logo", read(new File(local, "site/img/logo.txt")));
    assertEquals("<html>", read(new File(local, "site/index.html")));
    assertFalse(task.isAborted());

    // Zero selects ASCII for the next download; RecordingListener's default is 1.
    listener.transferType = 0;
    write(server.file("notes.txt"), "one\ntwo\n");
    download(client, listener, "/notes.txt");
    assertEquals("the server's ASCII lines, kept as sent", "one\r\ntwo\r\n", read(new File(local, "notes.txt")));

    // A file from outside the current remote folder, as a queue item can be, lands by its name.
    write(server.file("other/o.txt"), "o");
    server.file("docs").mkdir();
    assertTrue(client.changeDirectory("/docs"));
    download(client, listener, "/other/o.txt");
    assertEquals("o", read(new File(local, "o.txt")));
  }

  @Test
  public void reportsAMissingRemoteFile() throws Exception {
    // The listener maps DIALOG.ERROR.TRANSFER to "transfer error", so finding that text in shown
    // proves which error was reported.
    download(client, listener, "/missing.txt");
    assertTrue(listener.shown.toString(), listener.shown.contains("transfer error"));
    assertFalse(new File(local, "missing.txt").exists());
    assertTrue(client.isConnected());
  }

  @Test
  public void aRefusedRemoteRenameFails() throws Exception {
    // A refused rename of a file that does not exist comes back as false rather than as an
    // exception.
    assertFalse(client.renameRemote("/none.txt", "/x.txt"));
  }
}
