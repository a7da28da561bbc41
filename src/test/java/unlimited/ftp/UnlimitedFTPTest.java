/*
 * Drives the full UnlimitedFTP applet end to end inside the LiteHarness host against a local FTP
 * server, through the same listeners that a user's clicks, keys and drags reach. Each test writes
 * files on the server and in the local folder, calls start with name=value parameters, acts on
 * buttons, lists and menu commands, and polls with waitFor, because listings and transfers finish
 * on other threads. Helpers wrap the list panels, build mouse and key events, wait for the client
 * to go idle and read the texts of open dialogs. The tests cover connecting, browsing, transfers,
 * the queue, favorites, timeouts, custom options and key-scrambled credentials.
 */
package unlimited.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unlimited.ftp.LiteHarness.read;
import static unlimited.ftp.LiteHarness.waitFor;
import static unlimited.ftp.LiteHarness.write;

import java.io.File;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import unlimited.filebrowser.FileListPanel;

/** The jobs of the full applet, run through UnlimitedFTP in the test host against Apache FtpServer. */
public class UnlimitedFTPTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  LiteHarness host;
  UnlimitedFTP ftp;

  @Before
  public void setUp() throws Exception {
    host = new LiteHarness(tmp.getRoot());
    // Removing the harness's AUTOCONNECT entry leaves the applet unconnected unless a test passes
    // AUTOCONNECT=true to start.
    host.params.remove("AUTOCONNECT");
  }

  @After
  public void tearDown() {
    // ftp is still null when a test fails before start returns, so it is stopped only when it
    // exists, and always before the harness.
    if (ftp != null) ftp.stop();
    host.stop();
  }

  /** Builds UnlimitedFTP in the host's Frame, runs init() and start(); AUTOCONNECT=true connects. */
  UnlimitedFTP start(String... params) throws Exception {
    // Each parameter is split at its first '=', so a value may hold '=' itself, as in get.jsp?x=1;
    // a string with no '=' makes substring(0, -1) throw.
    for (String p : params) host.params.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
    host.make = UnlimitedFTP::new;
    ftp = (UnlimitedFTP) host.start();
    // Only the literal value true waits for the connection; any other value returns as soon as
    // start() has run.
    if ("true".equals(host.params.get("AUTOCONNECT"))) waitFor("connected", host::isConnected);
    return ftp;
  }

  File userHome() {
    return new File(tmp.getRoot(), "home");
  }

  /** The names a list shows (none before its first listing). */
  static Vector names(Object list) {
    try {
      // A NullPointerException from the panel is read as an empty list, so waitFor can poll names
      // before any listing exists.
      return ((FileListPanel) list).getFileNames();
    } catch (NullPointerException e) {
      return new Vector();
    }
  }

  /** Selects the entry named name in a list, as a click on it does. */
  static void select(Object list, String name) {
    ((FileListPanel) list).selectByName(name);
  }

  /** Selects the entry and gives its row (its item), which has the focus after a click. */
  static unlimited.ui.FileItem row(Object list, String name) {
    select(list, name);
    // The item is fetched by the selected index, so it is the row that selectByName just chose.
    return ((FileListPanel) list).getItem(((FileListPanel) list).getSelectedIndex());
  }

  /** Two quick presses on the entry's item, as a double-click gives them. */
  static void doubleClick(Object list, String name) throws Exception {
    unlimited.ui.FileItem item = row(list, name);
    // Each event carries a click count of 1 and a timestamp of 0, so the item receives two
    // separate presses rather than one event with a count of 2.
    for (int i = 0; i < 2; i++)
      item.mousePressed(new java.awt.event.MouseEvent(item, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, java.awt.event.InputEvent.BUTTON1_MASK, 1, 1, 1, false));
    waitFor("double-click handled", () -> true);
  }

  /** A left press on an icon (the queue, up-folder and favorites icons act on press). */
  void press(java.awt.Component c) {
    // The event goes straight to the applet's own mousePressed with the icon as its source, as a
    // real press on that icon would reach it.
    ftp.mousePressed(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, java.awt.event.InputEvent.BUTTON1_MASK, 1, 1, 1, false));
  }

  /** Waits until the client is idle and no transfer dialog shows. */
  void idle() throws Exception {
    // The first pause gives a transfer that has just been asked for time to mark the client busy
    // or open its dialog, so the wait does not pass before the transfer begins; the second pause
    // lets follow-up work settle.
    Thread.sleep(300);
    waitFor("idle", () -> !ftp.client.isDataBusy() && !ftp.isDialogShowing());
    Thread.sleep(300);
  }

  /** The title and texts of every dialog of this applet showing now, modal or not. */
  String showing() {
    StringBuilder out = new StringBuilder();
    for (java.awt.Window w : java.awt.Window.getWindows()) {
      // Only visible dialogs owned by the harness frame count; windows with any other owner are
      // skipped.
      if (!(w instanceof java.awt.Dialog) || !w.isShowing() || w.getOwner() != host.frame) continue;
      java.util.List<java.awt.Component> all = new java.util.ArrayList<>();
      LiteHarness.collect(w, all);
      out.append(((java.awt.Dialog) w).getTitle()).append(':');
      // Only TextLabel components are read, giving one line per dialog in the form "title: text
      // text".
      for (java.awt.Component c : all)
        if (c instanceof unlimited.dialog.TextLabel) out.append(' ').append(((unlimited.dialog.TextLabel) c).getText());
      out.append('\n');
    }
    return out.toString();
  }

  @Test
  public void startsUnlicensedWithTheLocalFolderListed() throws Exception {
    write(new File(host.local, "a.txt"), "a");
    start("PASSIVE=false");
    assertFalse(ftp.licensed);
    assertTrue(host.log(), host.log().contains("Un-Licensed.  Non-Commercial use only."));
    assertTrue(names(ftp.localBrowser).contains("a.txt"));
    assertEquals("Not connected", ftp.remoteTitleLabel.getText());
  }

  @Test
  public void connectsDisconnectsAndReconnectsAfterALostConnection() throws Exception {
    start();
    write(host.server.file("r.txt"), "r");
    // The answer is queued before the action because the dialog it replies to opens during act.
    host.answer("Connect");
    host.act(ftp.connectButton, "CONNECT");
    waitFor("connected", host::isConnected);
    waitFor("remote list", () -> names(ftp.remoteBrowser).contains("r.txt"));
    // Once connected, the remote title shows the server host in place of "Not connected".
    assertEquals("127.0.0.1", ftp.remoteTitleLabel.getText());

    host.act(ftp.disconnectButton, "DISCONNECT");
    // Disconnecting takes effect at once: the title resets and the remote list empties without any
    // wait.
    assertFalse(ftp.client.isConnected());
    assertEquals("Not connected", ftp.remoteTitleLabel.getText());
    assertTrue(names(ftp.remoteBrowser).isEmpty());

    host.answer("Connect");
    host.act(ftp.connectButton, "CONNECT");
    waitFor("connected again", host::isConnected);
    ftp.client.changeDirectory("/");
    // The server drops its side of the session while the client still holds its own, so the
    // refresh meets a closed connection.
    host.server.dropSessions();
    // The next action finds the connection gone; autoreconnect (on by default) connects again.
    host.click(ftp.remoteRefreshButton);
    // hasErrors is also checked, so the wait ends only after a reconnect that left no error.
    waitFor("reconnected", () -> host.isConnected() && !ftp.client.hasErrors());
    waitFor("listed", () -> names(ftp.remoteBrowser).contains("r.txt"));
  }

  @Test
  public void browsesSortsShowsHiddenSelectsAllAndShowsTheFileInfoBar() throws Exception {
    // a.txt holds 1000 characters against b.txt's 10, so sorting by size must put b before a, the
    // reverse of name order.
    write(host.server.file("a.txt"), new String(new char[1000]));
    write(host.server.file("b.txt"), "0123456789");
    write(host.server.file(".hid"), "h");
    host.server.file("pub").mkdir();
    write(new File(host.local, "l.txt"), "12345");
    start("AUTOCONNECT=true", "showFileInfoBar=true");
    waitFor("listed", () -> names(ftp.remoteBrowser).contains("b.txt"));
    // A name beginning with a dot stays out of the list until SHOWHIDDEN.
    assertFalse(names(ftp.remoteBrowser).contains(".hid"));
    Vector byName = names(ftp.remoteBrowser);
    assertTrue(byName.indexOf("a.txt") < byName.indexOf("b.txt"));
    host.act(ftp.remoteBrowser, "SIZE");
    Vector bySize = names(ftp.remoteBrowser);
    assertTrue(bySize.toString(), bySize.indexOf("b.txt") < bySize.indexOf("a.txt"));
    host.act(ftp.remoteBrowser, "SHOWHIDDEN");
    assertTrue(names(ftp.remoteBrowser).contains(".hid"));
    host.act(ftp.remoteBrowser, "SELECTALL");
    assertTrue(ftp.remoteBrowser.getSelectedNames().containsAll(java.util.Arrays.asList("a.txt", "b.txt")));
    host.act(ftp.localBrowser, "SELECTALL");
    // SELECTALL on the local list selects only l.txt, the one file written there.
    assertEquals("[l.txt]", ftp.localBrowser.getSelectedNames().toString());

    // Folder entries carry a trailing slash; a double-click enters the folder and the path field
    // follows it.
    doubleClick(ftp.remoteBrowser, "pub/");
    assertEquals("/pub", ftp.remotePathField.getText());
    press(ftp.remoteUpButton);
    assertEquals("/", ftp.remotePathField.getText());

    select(ftp.localBrowser, "l.txt");
    // The item event is fired by hand so the info bar updates for the file that was just selected.
    ftp.itemStateChanged(new java.awt.event.ItemEvent((java.awt.ItemSelectable) ftp.localBrowser, 0, null, java.awt.event.ItemEvent.SELECTED));
    // l.txt has 5 bytes yet reads 1 KB, so a small file is shown rounded up to 1 KB rather than 0.
    assertTrue(ftp.localInfoLabel.getText(), ftp.localInfoLabel.getText().startsWith("l.txt   1 KB   "));
    press(ftp.localUpButton);
    // The local up icon moves to the parent of the harness's local folder.
    assertEquals(host.local.getParent(), ftp.localPathField.getText());
  }

  @Test
  public void uploadsAndDownloadsByButtonDoubleClickDragAndAs() throws Exception {
    // Each way of transferring gets its own file on each side, so every wait checks only its own
    // result.
    for (String n : new String[] {"put.txt", "dbl.txt", "drag.txt", "as.txt"}) write(new File(host.local, n), n);
    for (String n : new String[] {"get.txt", "rdbl.txt", "rdrag.txt", "ras.txt"}) write(host.server.file(n), n);
    start("AUTOCONNECT=true");
    waitFor("listed", () -> names(ftp.remoteBrowser).contains("get.txt"));

    select(ftp.localBrowser, "put.txt");
    host.click(ftp.putButton);
    waitFor("put", () -> host.server.file("put.txt").exists());
    // idle between steps keeps a transfer from starting while the previous one still holds the
    // client.
    idle();
    select(ftp.remoteBrowser, "get.txt");
    host.click(ftp.getButton);
    waitFor("get", () -> new File(host.local, "get.txt").exists());
    idle();

    doubleClick(ftp.localBrowser, "dbl.txt");
    waitFor("double-click upload", () -> host.server.file("dbl.txt").exists());
    idle();
    doubleClick(ftp.remoteBrowser, "rdbl.txt");
    waitFor("double-click download", () -> new File(host.local, "rdbl.txt").exists());
    idle();

    select(ftp.localBrowser, "drag.txt");
    // dragging and dragWindow are set as a mouse drag leaves them, and the drop point lies on the
    // remote list, so DROP uploads the selection.
    ftp.dragging = true;
    ftp.dragWindow = new java.awt.Window(host.frame);
    ((FileListPanel) ftp.localBrowser).setDropPoint(centre(ftp.remoteListPanel));
    host.act(ftp.localBrowser, "DROP");
    waitFor("dropped on the remote list", () -> host.server.file("drag.txt").exists());
    idle();
    // This drag never made its window: every move was over the local list.
    select(ftp.remoteBrowser, "rdrag.txt");
    ftp.dragging = true;
    ((FileListPanel) ftp.remoteBrowser).setDropPoint(centre(ftp.localListPanel));
    host.act(ftp.remoteBrowser, "DROP");
    waitFor("dropped on the local list", () -> new File(host.local, "rdrag.txt").exists());
    idle();

    select(ftp.localBrowser, "as.txt");
    // The answer supplies the new name and the button, so the upload is stored as as2.txt, not
    // as.txt.
    host.answer("as2.txt|OK");
    host.act(ftp.localBrowser, "PUTAS");
    waitFor("upload as", () -> host.server.file("as2.txt").exists());
    idle();
    select(ftp.remoteBrowser, "ras.txt");
    host.answer("ras2.txt|OK");
    host.act(ftp.remoteBrowser, "GETAS");
    waitFor("download as", () -> new File(host.local, "ras2.txt").exists());
    idle();
    // The content check shows that GETAS renamed the copy of ras.txt and did not fetch another
    // file.
    assertEquals("ras.txt", read(new File(host.local, "ras2.txt")));
  }

  /** Presses a key on the entry's row. */
  static void key(Object list, String name, int code) {
    java.awt.Component row = row(list, name);
    // The key is dispatched on the row itself, the component that holds the focus after a click.
    row.dispatchEvent(new java.awt.event.KeyEvent(row, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, code, java.awt.event.KeyEvent.CHAR_UNDEFINED));
  }

  @Test
  public void f5OnAListRowRefreshesThatList() throws Exception {
    write(host.server.file("x.txt"), "x");
    write(new File(host.local, "l.txt"), "l");
    start("AUTOCONNECT=true");
    waitFor("listed", () -> names(ftp.remoteBrowser).contains("x.txt"));
    write(host.server.file("new.txt"), "n");
    write(new File(host.local, "lnew.txt"), "n");
    key(ftp.remoteBrowser, "x.txt", java.awt.event.KeyEvent.VK_F5);
    waitFor("remote refreshed", () -> names(ftp.remoteBrowser).contains("new.txt"));
    // F5 on a remote row refreshes only the remote list: the new local file is still absent.
    assertFalse(names(ftp.localBrowser).contains("lnew.txt"));
    key(ftp.localBrowser, "l.txt", java.awt.event.KeyEvent.VK_F5);
    // No wait is needed here: the local refresh is done by the time dispatchEvent returns.
    assertTrue(names(ftp.localBrowser).contains("lnew.txt"));
  }

  static java.awt.Point centre(java.awt.Component c) {
    java.awt.Point p = c.getLocationOnScreen();
    // The point is centred across the width but sits 5 pixels above the bottom edge; for a 200 by
    // 100 panel at (10,20) it is (110,115).
    return new java.awt.Point(p.x + c.getWidth() / 2, p.y + c.getHeight() - 5);
  }

  @Test
  public void changesPermissionsOpensShowsPropertiesDirectoryInfoAndSendsSite() throws Exception {
    write(host.server.file("c.txt"), "12345");
    write(new File(host.local, "lc.txt"), "123");
    start("AUTOCONNECT=true");
    waitFor("listed", () -> names(ftp.remoteBrowser).contains("c.txt"));

    select(ftp.remoteBrowser, "c.txt");
    // The answer 644|OK fills in the mode and confirms it; the command sent uses the absolute path
    // /c.txt.
    host.answer("644|OK");
    host.act(ftp.remoteBrowser, "CHMOD");
    // Apache FtpServer has no SITE CHMOD: its refusal is shown
    waitFor("chmod sent, refusal shown", () -> host.log().contains("SITE chmod 644 /c.txt") && showing().contains("not implemented"));
    idle();

    select(ftp.remoteBrowser, "c.txt");
    host.act(ftp.remoteBrowser, "OPEN");
    waitFor("opened", () -> host.documents.toString().contains("c.txt _blank"));
    // OPEN records a URL and a target; the URL names a local copy whose bytes match the server
    // file.
    assertEquals("12345", read(new File(new java.net.URL(host.documents.get(0).split(" ")[0]).toURI())));

    select(ftp.remoteBrowser, "c.txt");
    host.answer("OK");
    host.act(ftp.remoteBrowser, "PROPERTIES");
    // The properties dialogs give the size in bytes: 5 for the remote c.txt and 3 for the local
    // lc.txt.
    assertTrue(host.dialogs.toString(), host.dialogs.get(host.dialogs.size() - 1).contains("(5 bytes)"));
    select(ftp.localBrowser, "lc.txt");
    host.answer("OK");
    host.act(ftp.localBrowser, "PROPERTIES");
    assertTrue(host.dialogs.toString(), host.dialogs.get(host.dialogs.size() - 1).contains("(3 bytes)"));

    host.documents.clear();
    host.act(ftp.remoteBrowser, "DIRINFO");
    waitFor("dir info opened", () -> host.documents.toString().contains("dirinfo.txt"));
    // DIRINFO writes a listing of the remote folder to dirinfo.txt in the client's temp folder and
    // opens it.
    assertTrue(read(new File(ftp.client.getTempDir(), "dirinfo.txt")).contains("c.txt"));

    host.answer("HELP|OK");
    host.act(ftp.remoteBrowser, "SITE");
    // The answer text becomes the argument sent after SITE.
    waitFor("site sent", () -> host.log().contains("SITE HELP"));
  }

  @Test
  public void synchronizesBothFolders() throws Exception {
    write(host.server.file("r.txt"), "r");
    write(new File(host.local, "l.txt"), "l");
    start("AUTOCONNECT=true");
    host.click(ftp.syncButton);
    // Synchronizing works in both directions: the local-only file is uploaded and the remote-only
    // one is downloaded.
    waitFor("local file sent", () -> host.server.file("l.txt").exists());
    waitFor("remote file fetched", () -> new File(host.local, "r.txt").exists());
  }

  unlimited.ui.TransferRow row(String text) {
    // A queue row is matched by its full text: local path, arrow, remote path.
    for (Object r : ftp.queueItems) if (r.toString().equals(text)) return (unlimited.ui.TransferRow) r;
    throw new AssertionError(text + " not in " + ftp.queueItems);
  }

  @Test
  public void runsTheTransferQueueInOrderAndPostsTheResults() throws Exception {
    java.util.List<String> posts = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    // A local HTTP server on a free port collects the bodies the applet posts after the queue
    // runs.
    web.createContext("/post", x -> {
      posts.add(new String(x.getRequestBody().readAllBytes()));
      x.sendResponseHeaders(200, -1);
      x.close();
    });
    web.start();
    try {
      for (String n : new String[] {"q1.txt", "q2.txt", "q3.txt"}) write(new File(host.local, n), n);
      write(host.server.file("r1.txt"), "r1");
      write(host.server.file("r2.txt"), "r2");
      start("AUTOCONNECT=true", "showTransferQueue=true", "callURLAfterQueueProcess=done.html",
          "postURL=http://127.0.0.1:" + web.getAddress().getPort() + "/post");
      waitFor("listed", () -> names(ftp.remoteBrowser).contains("r1.txt"));

      select(ftp.localBrowser, "q1.txt");
      press(ftp.addLocalQueueButton);
      press(ftp.addAllLocalQueueButton);
      // q1 is added first, then add-all adds the rest of the local folder without a second q1,
      // giving 3; r1 followed by add-all likewise brings the count to 5.
      assertEquals(3, ftp.transferQueue.getItemCount());
      select(ftp.remoteBrowser, "r1.txt");
      press(ftp.addRemoteQueueButton);
      press(ftp.addAllRemoteQueueButton);
      assertEquals(5, ftp.transferQueue.getItemCount());
      String local = host.local.getPath() + File.separator;
      // Uploads read "local --> remote" and downloads "local <-- remote", and rows keep the order
      // in which they were added.
      assertEquals(local + "q1.txt --> /q1.txt", ftp.transferQueue.getItemName(0));
      assertEquals(local + "r1.txt <-- /r1.txt", ftp.transferQueue.getItemName(3));
      assertEquals(local + "r2.txt <-- /r2.txt", ftp.transferQueue.getItemName(4));

      // The row's delete icon takes q2 out; its transfer icon sends q3 alone.
      row(local + "q2.txt --> /q2.txt").stopTransfer();
      row(local + "q3.txt --> /q3.txt").startTransfer();
      // The wait also requires processingQueue to be false, so the next step does not start while
      // the single send is still running.
      waitFor("single row sent", () -> host.server.file("q3.txt").exists() && !ftp.processingQueue);
      // The deleted row and the sent row are both gone, leaving q1, r1 and r2.
      assertEquals(3, ftp.transferQueue.getItemCount());
      idle();

      press(ftp.transferQueueButton);
      waitFor("queue done", () -> ftp.transferQueue.getItemCount() == 0 && !ftp.processingQueue && !host.documents.isEmpty());
      assertFalse(host.server.file("q2.txt").exists());
      assertEquals("r1", read(new File(host.local, "r1.txt")));
      assertEquals("r2", read(new File(host.local, "r2.txt")));
      // The log order shows the queue runs its rows from top to bottom: q1's upload comes before
      // r1's download.
      assertTrue(host.log().indexOf("STOR /q1.txt") < host.log().indexOf("RETR /r1.txt"));
      assertEquals(1, posts.size());
      // One post arrives, naming only q1, the upload made by the queue run; q3 was sent from its
      // own row and is not in it.
      assertEquals("f=/q1.txt|", posts.get(0).trim());
      // The after-queue URL is resolved against the harness base and opened in _self.
      assertEquals("[http://127.0.0.1:1/done.html _self]", host.documents.toString());
    } finally {
      web.stop(0);
    }
  }

  @Test
  public void keepsFavoritesInAFilePerServerAndUser() throws Exception {
    host.server.file("pub").mkdir();
    host.server.file("docs").mkdir();
    // The favorites file sits under the user home, named by the server host followed by the user
    // name, with one path per line.
    File store = new File(userHome(), ".unlimitedftp/127.0.0.1user.txt");
    write(store, "/pub/\n");
    start("AUTOCONNECT=true", "enableFavoritesMode=true");
    waitFor("favorites loaded", () -> ftp.favoritesChoice.getItemCount() == 2);
    assertTrue(ftp.favoritesChoice.isEnabled());

    ftp.favoritesChoice.select("/pub/");
    // The listeners are called directly because a programmatic Choice.select fires no item events.
    for (java.awt.event.ItemListener l : ftp.favoritesChoice.getItemListeners())
      l.itemStateChanged(new java.awt.event.ItemEvent(ftp.favoritesChoice, java.awt.event.ItemEvent.ITEM_STATE_CHANGED, "/pub/", java.awt.event.ItemEvent.SELECTED));
    assertTrue(ftp.client.getCurrentRemoteDir(false).startsWith("/pub"));

    ftp.remotePathField.setText("/");
    // An empty command on the path field moves the remote list to the typed path.
    host.act(ftp.remotePathField, "");
    select(ftp.remoteBrowser, "docs/");
    host.act(ftp.remoteBrowser, "ADDTOFAV");
    host.act(ftp.remoteBrowser, "ADDTOFAV");
    // The second ADDTOFAV of the same folder leaves the file unchanged; new entries are appended.
    assertEquals("added once", "/pub/\n/docs/\n", read(store));

    ftp.favoritesChoice.select("/pub/");
    host.answer("Yes");
    press(ftp.deleteFavoriteButton);
    assertEquals("/docs/\n", read(store));
    // The count stays at 2 because one favorite was added and one deleted.
    assertEquals(2, ftp.favoritesChoice.getItemCount());
  }

  @Test
  public void warnsWhenIdleThenDisconnectsAndOpensTheIdleUrl() throws Exception {
    // warnIdleTimeout is below idleTimeout, so the warning dialog shows first while the client is
    // still connected.
    start("AUTOCONNECT=true", "enableAppletTimeout=true", "idleTimeout=3", "warnIdleTimeout=1", "idleTimeoutURL=idle.html");
    press(ftp.logArea);
    waitFor("warning", () -> showing().toString().contains("Session Timeout Warning: Your session will timeout in less than one minute."));
    assertTrue(ftp.client.isConnected());
    waitFor("timed out", () -> showing().toString().contains("Session Timeout: Your session has timed out"));
    assertFalse(ftp.client.isConnected());
    // After the timeout the idle URL opens in _self.
    assertEquals("[http://127.0.0.1:1/idle.html _self]", host.documents.toString());
  }

  @Test
  public void clearsTheLogOpensHelpAndShowsAbout() throws Exception {
    start("helpLocation=help.html");
    // A right-button press flagged as a popup trigger opens the log area's menu before
    // CLEARDISPLAY is sent.
    ftp.mousePressed(new java.awt.event.MouseEvent(ftp.logArea, java.awt.event.MouseEvent.MOUSE_PRESSED, 0,
        java.awt.event.InputEvent.BUTTON3_MASK, 5, 5, 1, true));
    host.act(ftp.logArea, "CLEARDISPLAY");
    assertEquals("", host.log());
    host.click(ftp.helpButton);
    assertEquals("[http://127.0.0.1:1/help.html _blank]", host.documents.toString());
    host.answer("OK");
    host.click(ftp.aboutButton);
    assertTrue(host.dialogs.toString(), host.dialogs.contains("About UnlimitedFTP Pro : UnlimitedFTP Pro v2.8.5 "));
  }

  @Test
  public void customOptionsOpenTheirUrlWithTheChosenItem() throws Exception {
    // With a file: codebase, an option path that starts with a slash resolves to file:/, as the
    // expected URLs show.
    host.codeBase = tmp.getRoot().toURI().toURL();
    host.server.file("pub").mkdir();
    write(host.server.file("r.txt"), "r");
    new File(host.local, "ld").mkdir();
    write(new File(host.local, "lf.txt"), "l");
    // Each label is also the start of a later option's label, which must not be taken for it.
    start("AUTOCONNECT=true", "showCustomButtons=true", "CUSTOMDIROPTIONS=Info|/info.jsp,Info2|/i2.jsp",
        "CUSTOMREMOTEFILEOPTIONS=Get|get.jsp?x=1|_blank,Get2|/g2.jsp",
        "CUSTOMLOCALDIROPTIONS=Local|http://example.invalid/l.jsp,New|MKDIR_LOCAL,Local2|/l2.jsp",
        "CUSTOMLOCALFILEOPTIONS=File|/f.jsp?a=b,File2|/f2.jsp");
    String base = host.codeBase.toString();
    waitFor("listed", () -> names(ftp.remoteBrowser).contains("r.txt"));
    String local = host.local.getPath() + File.separator;

    select(ftp.remoteBrowser, "pub/");
    host.act(ftp.remoteBrowser, "CUSTOMRD|Info");
    select(ftp.remoteBrowser, "r.txt");
    host.act(ftp.remoteBrowser, "CUSTOMRF|Get");
    select(ftp.localBrowser, "ld/");
    host.act(ftp.localBrowser, "CUSTOMLD|Local");
    select(ftp.localBrowser, "lf.txt");
    host.act(ftp.localBrowser, "CUSTOMLF|File");
    // Each URL gets the item appended, after ? when it has no query and after & when it does. A
    // leading slash goes to the codebase root, a relative path is joined to the codebase and a
    // full URL is kept as it is. A third field sets the target, and _self applies otherwise.
    assertEquals(java.util.Arrays.asList("file:/info.jsp?uftpdiritem=/pub/ _self",
        base + "get.jsp?x=1&uftpfileitem=/r.txt _blank",
        "http://example.invalid/l.jsp?uftpdiritem=" + local + "ld/ _self",
        "file:/f.jsp?a=b&uftpfileitem=" + local + "lf.txt _self"), host.documents);

    java.util.List<java.awt.Component> all = new java.util.ArrayList<>();
    LiteHarness.collect(ftp, all);
    java.util.Map<String, String> commands = new java.util.HashMap<>();
    // Button labels are mapped to their action commands; with MKDIR_LOCAL as its target, New
    // becomes a built-in command rather than a URL option.
    for (java.awt.Component c : all) if (c instanceof java.awt.Button) commands.put(((java.awt.Button) c).getLabel(), ((java.awt.Button) c).getActionCommand());
    assertEquals("CUSTOMLD|Local", commands.get("Local"));
    assertEquals("MKDIR_LOCAL", commands.get("New"));
    assertEquals("CUSTOMRD|Info", commands.get("Info"));
  }

  static Thread drivePoll() {
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getClass().getName().equals("unlimited.ftp.UnlimitedFTP$2") && t.isAlive()) return t;
    return null;
  }

  @Test
  public void looksForNewDrivesUntilStopped() throws Exception {
    start();
    waitFor("drive poll", () -> drivePoll() != null);
    // stop() must end the poll; the wait fails if the thread outlives it.
    ftp.stop();
    waitFor("drive poll ended", () -> drivePoll() == null);
  }

  @Test
  public void connectsWithCredentialsScrambledWithTheKey() throws Exception {
    // Server, user and password are passed through AppletBase.decodeWithKey with the same key as
    // ek; with encrypt=true the applet recovers the plain values, so it connects and userName
    // reads "user".
    start("AUTOCONNECT=true", "encrypt=true", "ek=k3y", "SERVER=" + AppletBase.decodeWithKey("127.0.0.1", "k3y"),
        "USER=" + AppletBase.decodeWithKey("user", "k3y"), "PASS=" + AppletBase.decodeWithKey("pass", "k3y"));
    assertTrue(host.isConnected());
    assertEquals("user", ftp.userName);
  }
}
