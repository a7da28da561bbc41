/*
 * Drives the applet end to end through LiteHarness, which each test builds over a TemporaryFolder
 * and stops afterwards, disposing every window and the server. Besides "user", the FTP server
 * accepts a second name of the form user@server, used by the FTP proxy test. A test sets
 * parameters and starts the applet, or waits for its auto-connect. It then presses buttons, lists
 * and path fields through the harness so each action goes through actionPerformed. Modal dialogs
 * are answered from another thread, queued with answer before the click that opens them. Results
 * are checked on the server's files, the local folder, the list panels, the log area and the
 * documents the applet asked the host to show.
 */
package unlimited.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Component;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import unlimited.filebrowser.FileListPanel;
import unlimited.ui.LinkBanner;

/** The Lite applet's jobs, run through its own buttons and lists against Apache FtpServer. */
public class UnlimitedFTPLiteTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  LiteHarness h;

  @Before
  public void setUp() throws Exception {
    // This extra user is the login the FTP proxy test sends, so the same server can act as the
    // proxy.
    h = new LiteHarness(tmp.getRoot(), "user@far.invalid");
  }

  @After
  public void tearDown() {
    h.stop();
  }

  static String names(Object list) {
    // Both browsers are FileListPanels; their name lists print in brackets, as in "[a.txt]".
    return ((FileListPanel) list).getFileNames().toString();
  }

  @Test
  public void startsUnlicensedWithDefaultsAndTheLocalList() throws Exception {
    LiteHarness.write(new File(h.local, "up.txt"), "up");
    // Clearing every parameter leaves no SERVER, USER or PASS, so the applet starts with an empty
    // host; the unparseable PORT gives 21.
    h.params.clear();
    h.params.put("LOCALDIR", h.local.getPath());
    h.params.put("PORT", "x");
    h.params.put("showAboutButton", "false");
    // The three key parameters are set so the test can see the applet stay unlicensed with them.
    h.params.put("KEY", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789AB");
    h.params.put("KEY1", "0000000000000000000000000000000000000F");
    h.params.put("KEY2", "MASTER0000000000000000000000000000000000000F");
    UnlimitedFTPLite a = h.start();

    assertFalse(a.licensed);
    assertTrue(h.log(), h.log().contains("Un-Licensed.  Non-Commercial use only."));
    List<Component> all = new ArrayList<>();
    LiteHarness.collect(a, all);
    assertTrue("banner", all.stream().anyMatch(c -> c instanceof LinkBanner));
    assertTrue("about button kept", a.aboutButton.getParent() != null);
    assertEquals(h.local.getPath(), a.localPathField.getText());
    assertTrue(names(a.localBrowser), names(a.localBrowser).contains("up.txt"));
    // The local root "/" comes first and is not shown.
    assertFalse(((FileListPanel) a.localBrowser).getItem(0).isVisible());
    // A bad PORT (and no cookie from a host without page script) gives 21; PASSIVE and binary default.
    assertEquals(21, a.serverPort);
    assertEquals("", a.serverHost);
    assertTrue(a.passiveMode);
    assertTrue(a.binaryCheckbox.getState());
    assertEquals(UnlimitedFTPLite.MODE_BINARY, a.getTransferType());
    // With no connection the upload button stays disabled.
    assertFalse(a.putButton.isEnabled());
  }

  @Test
  public void connectsWithTheParametersAndAsksForAnEmptyPassword() throws Exception {
    LiteHarness.write(h.server.file("pub/a.txt"), "a");
    // Without PASS the applet asks for one. The answer types "pass" and presses OK, and it is
    // queued before connected() starts the applet.
    h.params.remove("PASS");
    h.params.put("REMOTEDIR", "pub");
    h.answer("pass|OK");
    UnlimitedFTPLite a = h.connected();

    assertTrue(h.dialogs.toString(), h.dialogs.get(0).contains("Enter the password:"));
    // The relative REMOTEDIR "pub" is shown as the absolute /pub.
    assertEquals("/pub", a.remotePathField.getText());
    assertEquals("[a.txt]", names(a.remoteBrowser));
    assertEquals("127.0.0.1", a.remoteTitleLabel.getText());
    assertEquals("Connected", a.statusLabel.getText());
    assertTrue(a.getButton.isEnabled());
  }

  @Test
  public void loginDialogConnectsAndDisconnectDropsTheSession() throws Exception {
    h.params.put("AUTOCONNECT", "false");
    h.params.put("PASS", "wrong");
    UnlimitedFTPLite a = h.start();
    // Answers are queued before the click, since the click handler can block in the modal dialog
    // until it is answered.
    h.answer("pass|Connect");
    h.click(a.connectButton);
    LiteHarness.waitFor("connected", h::isConnected);
    assertFalse(a.connectButton.isEnabled());

    h.click(a.disconnectButton);
    assertFalse(a.client.isConnected());
    assertEquals("[]", names(a.remoteBrowser));
    assertEquals("Not connected", a.remoteTitleLabel.getText());
    // The log must end with the disconnect message.
    assertTrue(h.log().endsWith("Disconnected\n"));
  }

  @Test
  public void aWrongPasswordOrAnUnreachableHostIsReported() throws Exception {
    h.params.put("PASS", "wrong");
    h.answer("OK");
    UnlimitedFTPLite a = h.start();
    // Waits first for the connect task to end, then for the one answered dialog, whose text must
    // report the failed login.
    LiteHarness.waitFor("login refused", () -> a.connectionHandle.isFinished());
    LiteHarness.waitFor("message", () -> h.dialogs.size() == 1);
    assertTrue(h.dialogs.toString(), h.dialogs.get(0).contains("Login failed."));
    assertFalse(a.client.isConnected());

    // A fresh free port has no listener, so the second connect can't reach a server; the correct
    // password rules out a login failure as the cause.
    a.serverPort = TestFtpServer.freePort();
    a.password = "pass";
    h.answer("OK");
    a.connect();
    LiteHarness.waitFor("message", () -> h.dialogs.size() == 2);
    assertTrue(h.dialogs.toString(), h.dialogs.get(1).contains("Could not connect to the server"));
    assertFalse(a.client.isConnected());
  }

  @Test
  public void browsesAndChangesDirectoriesOnBothSides() throws Exception {
    LiteHarness.write(h.server.file("pub/sub/b.txt"), "b");
    LiteHarness.write(new File(h.local, "docs/d.txt"), "d");
    UnlimitedFTPLite a = h.connected();

    // Enter in the path field changes the remote folder and refreshes the list.
    h.enter(a.remotePathField, "/pub");
    assertEquals("[sub/]", names(a.remoteBrowser));
    a.remoteBrowser.selectByName("sub/");
    // An action with an empty command from the remote list opens the selected folder.
    h.act(a.remoteBrowser, "");
    assertEquals("/pub/sub", a.remotePathField.getText());
    assertEquals("[b.txt]", names(a.remoteBrowser));
    // Typing "/" in the change-folder dialog goes to the remote root.
    h.answer("/|OK");
    h.click(a.remoteChangeDirButton);
    assertEquals("/", a.remotePathField.getText());

    a.localBrowser.selectByName("docs/");
    // The local list opens the selected folder on the EXPLORE command.
    h.act(a.localBrowser, "EXPLORE");
    assertEquals(new File(h.local, "docs").getPath(), a.localPathField.getText());
    assertTrue(names(a.localBrowser).contains("d.txt"));
    h.enter(a.localPathField, h.local.getPath());
    assertTrue(names(a.localBrowser).contains("docs/"));
    // The relative name "docs" typed in the local change dialog resolves against the current local
    // folder.
    h.answer("docs|OK");
    h.click(a.localChangeDirButton);
    assertEquals(new File(h.local, "docs").getPath(), a.localPathField.getText());

    LiteHarness.write(h.server.file("new.txt"), "n");
    // The refresh picks up a file written on the server after the last listing.
    h.click(a.remoteRefreshButton);
    assertTrue(names(a.remoteBrowser).contains("new.txt"));
  }

  @Test
  public void uploadsTheSelectedLocalFile() throws Exception {
    LiteHarness.write(new File(h.local, "up.txt"), "uploaded text");
    UnlimitedFTPLite a = h.connected();
    a.localBrowser.selectByName("up.txt");
    h.click(a.putButton);
    // 13 is the length of "uploaded text"; the wait also needs the client idle, so the job has
    // fully ended.
    LiteHarness.waitFor("upload", () -> h.server.file("up.txt").length() == 13 && !a.client.isDataBusy());
    assertEquals("uploaded text", LiteHarness.read(h.server.file("up.txt")));
    LiteHarness.waitFor("remote list refreshed", () -> names(a.remoteBrowser).contains("up.txt"));
  }

  @Test
  public void downloadsTheSelectedRemoteFile() throws Exception {
    LiteHarness.write(h.server.file("down.txt"), "downloaded text");
    UnlimitedFTPLite a = h.connected();
    a.remoteBrowser.selectByName("down.txt");
    h.click(a.getButton);
    File got = new File(h.local, "down.txt");
    // 15 is the length of "downloaded text".
    LiteHarness.waitFor("download", () -> got.length() == 15 && !a.client.isDataBusy());
    assertEquals("downloaded text", LiteHarness.read(got));
    LiteHarness.waitFor("local list refreshed", () -> names(a.localBrowser).contains("down.txt"));
  }

  /** Gets the selected file and, once it runs, cancels it in the progress dialog as the user does. */
  void getAndCancel(UnlimitedFTPLite a, java.util.Observer hold, String... answers) throws Exception {
    // before lets the wait tell the new task from the one an earlier call left in transferTask.
    Object before = a.transferTask;
    h.answer(answers);
    h.click(a.getButton);
    LiteHarness.waitFor("download running", () -> a.transferTask != before && a.transferTask.getTime() > 0);
    // The transfer thread pauses at each progress step until the Cancel has landed, so a fast
    // download can't end first (a resumed one may have only a few megabytes left).
    a.transferTask.addObserver((o, arg) -> {
      if (!java.awt.EventQueue.isDispatchThread() && !a.transferTask.isCancelled()) LiteHarness.sleep();
    });
    a.transferTask.addObserver(hold);
    unlimited.ui.TransferDialog d = a.transferDialog;
    // The Cancel is posted to the event thread, where the dialog's own button actions run, rather
    // than called from the test thread.
    java.awt.EventQueue.invokeLater(() -> d.actionPerformed(new java.awt.event.ActionEvent(d, 0, "CANCEL")));
  }

  @Test
  public void aDownloadCancelledInTheProgressDialogResumes() throws Exception {
    // 50,000,000 random bytes keep the download running long enough to cancel it part way.
    byte[] bytes = new byte[50000000];
    new java.util.Random(2).nextBytes(bytes);
    java.nio.file.Files.write(h.server.file("big.bin").toPath(), bytes);
    UnlimitedFTPLite a = h.connected();
    File got = new File(h.local, "big.bin");
    a.remoteBrowser.selectByName("big.bin");
    // After the Cancel both the event thread and the transfer thread close the dialogs. Each hold,
    // notified before the applet, lets one of them come first, as either can in use.
    getAndCancel(a, (o, arg) -> { if (java.awt.EventQueue.isDispatchThread()) LiteHarness.sleep(); }, "Yes");
    // After the Cancel, a resume entry must exist for this host, user, local path and remote path.
    LiteHarness.waitFor("resume entry", () -> a.client.hasResumeEntry(1, "127.0.0.1", "user", got.getPath(), "/big.bin"));
    // The second round queues two "Yes" answers, one more than the first. Its hold spins for up to
    // a second on the transfer thread while the task is cancelled and no busy dialog exists yet.
    getAndCancel(a, (o, arg) -> {
      long end = System.currentTimeMillis() + 1000;
      while (a.transferTask.isCancelled() && a.busyDialog == null && !java.awt.EventQueue.isDispatchThread() && System.currentTimeMillis() < end);
    }, "Yes", "Yes");
    LiteHarness.waitFor("resume entry", () -> a.client.hasResumeEntry(1, "127.0.0.1", "user", got.getPath(), "/big.bin"));
    // The partial file is shorter than the whole.
    assertTrue(got.length() < bytes.length);

    h.answer("Yes");
    h.click(a.getButton);
    LiteHarness.waitFor("resumed", () -> got.length() == bytes.length && !a.client.isDataBusy());
    // A 350 reply in the log, FTP's answer to a restart offset, shows that the third get resumed
    // rather than started over.
    assertTrue(h.log(), h.log().contains("\n350 "));
    assertTrue(java.util.Arrays.equals(bytes, java.nio.file.Files.readAllBytes(got.toPath())));
    // The finished download leaves no resume entry behind.
    assertFalse(a.client.hasResumeEntry(1, "127.0.0.1", "user", got.getPath(), "/big.bin"));
  }

  @Test
  public void deletesLocalAndRemoteFilesAndFolders() throws Exception {
    LiteHarness.write(h.server.file("dir/inner.txt"), "i");
    LiteHarness.write(new File(h.local, "gone.txt"), "g");
    UnlimitedFTPLite a = h.connected();
    a.remoteBrowser.selectByName("dir/");
    h.answer("Yes");
    h.click(a.remoteDeleteButton);
    // The remote delete of a non-empty folder is confirmed with one "Yes".
    LiteHarness.waitFor("remote delete", () -> !h.server.file("dir").exists() && !a.client.isDataBusy());

    a.localBrowser.selectByName("gone.txt");
    // The local delete needs no queued answer, and the file is gone once click returns.
    h.click(a.localDeleteButton);
    assertFalse(new File(h.local, "gone.txt").exists());
  }

  @Test
  public void renamesLocalAndRemoteFiles() throws Exception {
    LiteHarness.write(h.server.file("r.txt"), "r");
    LiteHarness.write(new File(h.local, "l.txt"), "l");
    UnlimitedFTPLite a = h.connected();
    a.remoteBrowser.selectByName("r.txt");
    // Each rename answers two dialogs: the new name with OK, then a message with OK.
    h.answer("r2.txt|OK", "OK");
    h.click(a.remoteRenameButton);
    assertTrue(h.server.file("r2.txt").exists());
    assertTrue(names(a.remoteBrowser).contains("r2.txt"));

    a.localBrowser.selectByName("l.txt");
    h.answer("l2.txt|OK", "OK");
    h.click(a.localRenameButton);
    assertTrue(new File(h.local, "l2.txt").exists());
    // Index 3 is the fourth dialog of the test, the local rename's message, after the remote
    // rename's two dialogs and the local name prompt.
    assertTrue(h.dialogs.get(3), h.dialogs.get(3).contains("Renamed."));
  }

  @Test
  public void makesFoldersLocalAndRemote() throws Exception {
    UnlimitedFTPLite a = h.connected();
    h.answer("made|OK");
    h.click(a.remoteMakeDirButton);
    assertTrue(h.server.file("made").isDirectory());
    // The new remote folder ends up selected in the list.
    assertEquals("[made/]", a.remoteBrowser.getSelectedNames().toString());

    h.answer("made2|OK");
    h.click(a.localMakeDirButton);
    assertTrue(new File(h.local, "made2").isDirectory());
  }

  @Test
  public void viewsFilesAndWritesDirectoryInfo() throws Exception {
    LiteHarness.write(h.server.file("v.txt"), "view me");
    LiteHarness.write(new File(h.local, "lv.txt"), "local view");
    UnlimitedFTPLite a = h.connected();
    a.remoteBrowser.selectByName("v.txt");
    h.click(a.remoteViewButton);
    LiteHarness.waitFor("remote file shown", () -> h.documents.size() == 1);
    // The remote file is opened through a URL shown in the _blank target.
    assertTrue(h.documents.get(0), h.documents.get(0).endsWith("v.txt _blank"));

    a.localBrowser.selectByName("lv.txt");
    h.click(a.localViewButton);
    LiteHarness.waitFor("local file shown", () -> h.documents.size() == 2);
    assertTrue(h.documents.get(1), h.documents.get(1).contains(new File(h.local, "lv.txt").getPath()));

    // Both dir-info buttons write the same dirinfo.txt in the client's temp folder, so each read
    // sees the latest listing.
    File info = new File(a.client.getTempDir(), "dirinfo.txt");
    h.click(a.remoteDirInfoButton);
    LiteHarness.waitFor("remote dir info shown", () -> h.documents.size() == 3);
    assertTrue(LiteHarness.read(info), LiteHarness.read(info).contains("v.txt"));
    h.click(a.localDirInfoButton);
    LiteHarness.waitFor("local dir info shown", () -> h.documents.size() == 4);
    assertTrue(LiteHarness.read(info), LiteHarness.read(info).contains("lv.txt"));
    assertTrue(h.documents.get(3), h.documents.get(3).contains("dirinfo.txt"));
  }

  @Test
  public void sendsASiteCommandIntoTheLog() throws Exception {
    UnlimitedFTPLite a = h.connected();
    h.answer("ZONE|OK");
    h.click(a.siteButton);
    // The SITE command and the server's 200 reply appear on consecutive log lines.
    assertTrue(h.log(), h.log().contains("SITE ZONE\n200 "));

    // With the server stopped, the second SITE fails. "No" answers the dialog that follows, and
    // the client must not stay busy.
    h.server.stop();
    h.answer("HELP|OK", "No");
    h.click(a.siteButton);
    assertFalse("a dropped connection leaves the client free", a.client.isDataBusy());
  }

  @Test
  public void theLogIsPostedToSendLogsToUrlOnStop() throws Exception {
    List<String> posted = new ArrayList<>();
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The handler records each posted body and replies 200 with no body.
    http.createContext("/logs", x -> {
      posted.add(new String(x.getRequestBody().readAllBytes()));
      x.sendResponseHeaders(200, -1);
      x.close();
    });
    http.start();
    try {
      h.params.put("sendLogsToURL", "http://127.0.0.1:" + http.getAddress().getPort() + "/logs");
      UnlimitedFTPLite a = h.connected();
      assertTrue(h.log(), h.log().contains("230 User logged in"));
      // stop has posted the log by the time it returns, so posted already holds one entry.
      a.stop();
      assertEquals(1, posted.size());
      // The body is form-encoded as logs=..., so it is decoded before its text is checked.
      String logs = URLDecoder.decode(posted.get(0).trim(), "UTF-8");
      assertTrue(logs, logs.startsWith("logs=UnlimitedFTP Lite v2.8.5"));
      assertTrue(logs, logs.contains("Disconnected"));
    } finally {
      http.stop(0);
    }
  }

  @Test
  public void helpOpensTheHelpPageAndAboutShowsTheVersion() throws Exception {
    h.params.put("AUTOCONNECT", "false");
    h.params.put("helpLocation", "help.html");
    UnlimitedFTPLite a = h.start();
    h.click(a.helpButton);
    // helpLocation resolves against the harness's code base on port 1 and opens in _blank.
    assertEquals("[http://127.0.0.1:1/help.html _blank]", h.documents.toString());
    h.answer("OK");
    h.click(a.aboutButton);
    assertTrue(h.dialogs.toString(), h.dialogs.get(0).contains("UnlimitedFTP Lite v2.8.5"));
  }

  @Test
  public void proxyParametersSetSocksOrLogInThroughTheFtpProxy() throws Exception {
    h.params.put("socksproxy", "true");
    h.params.put("socksProxyHost", "127.0.0.9");
    UnlimitedFTPLite a = h.start();
    // The finally block removes the SOCKS properties the applet set, so later tests in this JVM do
    // not route through 127.0.0.9.
    try {
      assertEquals("127.0.0.9", System.getProperty("socksProxyHost"));
      // 1080 is the port set when socksProxyPort is not given.
      assertEquals("1080", System.getProperty("socksProxyPort"));
    } finally {
      System.getProperties().remove("socksProxyHost");
      System.getProperties().remove("socksProxyPort");
      System.getProperties().remove("socksProxySet");
    }
    // Stopped before the next start, which makes a new applet.
    a.stop();

    // With an FTP proxy the applet logs in as user@server at the proxy's address.
    h.params.remove("socksproxy");
    h.params.put("ftpproxy", "true");
    h.params.put("ftpProxyHost", "127.0.0.1");
    h.params.put("ftpProxyPort", "" + h.server.port);
    // SERVER now names a host that is never contacted: the login goes to the proxy, which is the
    // test server, as the user@server name added in setUp.
    h.params.put("SERVER", "far.invalid");
    a = h.connected();
    assertTrue(h.log(), h.log().contains("230 User logged in"));
    // userName stays the plain name; only the login sent to the proxy carries the server.
    assertEquals("user", a.userName);
  }

  @Test
  public void pageScriptCallsWorkOnTheLocalSide() throws Exception {
    LiteHarness.write(new File(h.local, "docs/d.txt"), "d");
    h.params.put("AUTOCONNECT", "false");
    h.params.put("REMOTEDIR", "/pub");
    UnlimitedFTPLite a = h.start();
    // joinLocalPaths gives the local listing in the same '<'-separated row form as the remote
    // rows.
    assertTrue(a.joinLocalPaths(), a.joinLocalPaths().contains("/local/<0<-|||||docs/<"));
    // Given a local folder, setRemoteDirectory returns 1 and moves the local side, and the
    // trailing slash is gone from the path it reports; a missing folder returns 0.
    assertEquals(1, a.setRemoteDirectory(new File(h.local, "docs").getPath() + "/"));
    assertEquals(new File(h.local, "docs").getPath(), a.getLocalPathSlashed());
    assertEquals(0, a.setRemoteDirectory(new File(h.local, "none").getPath()));
    // goHome returns the local side to LOCALDIR.
    a.goHome();
    assertEquals(h.local.getPath(), a.getLocalPathSlashed());
    // REMOTEDIR is reported even without a connection.
    assertEquals("/pub", a.getRemoteDirectory());
    a.openFileViewer(new File(h.local, "docs/d.txt").getPath());
    LiteHarness.waitFor("file shown", () -> h.documents.size() == 1);
    assertTrue(h.documents.get(0), h.documents.get(0).contains("d.txt"));
  }

  @Test
  public void aLostConnectionIsReconnectedAfterAsking() throws Exception {
    h.server.file("pub").mkdir();
    UnlimitedFTPLite a = h.connected();
    // The server closes its side, so the client still holds a dead connection. The next path
    // change finds that out and asks whether to reconnect.
    h.server.dropSessions();
    h.answer("Yes");
    h.enter(a.remotePathField, "/pub");
    assertTrue(h.dialogs.toString(), h.dialogs.get(0).contains("Reconnect now?"));
    // Reconnection is complete once the client is connected again and holds no errors.
    LiteHarness.waitFor("reconnected", () -> h.isConnected() && !a.client.hasErrors());
  }
}
