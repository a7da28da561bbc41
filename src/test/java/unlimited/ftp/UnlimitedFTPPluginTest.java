/*
 * Checks UnlimitedFTPPlugin's local and remote FileTree views against the harness FTP server.
 * setUp writes files on both sides, has the harness build the applet with one hidden name per
 * side, connects, and waits for the remote listing. Each test then reads the rows through shown,
 * which renders them on the event thread as a user would see them. The tests cover hidden-item
 * filtering, expanding a remote folder to list it, a double-click download, and the upload of
 * files dropped from outside.
 */
package unlimited.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JTree;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import unlimited.ui.tree.FileTree;

/** The plugin applet's trees against the test FTP server: filled from listings, browsed, dropped on. */
public class UnlimitedFTPPluginTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  LiteHarness host;
  UnlimitedFTPPlugin applet;
  FileTree local;
  FileTree remote;

  @Before
  public void setUp() throws Exception {
    host = new LiteHarness(tmp.getRoot());
    LiteHarness.write(host.server.file("remote.txt"), "remote");
    LiteHarness.write(host.server.file("secret.txt"), "hidden");
    LiteHarness.write(host.server.file("sub/inner.txt"), "inner");
    LiteHarness.write(new File(host.local, "up.txt"), "up");
    LiteHarness.write(new File(host.local, "private.txt"), "hidden");
    // The factory runs inside connected(), so both hidden lists are filled before either side is
    // listed; the remote entry carries text after a bar and still hides secret.txt.
    host.make = () -> {
      applet = new UnlimitedFTPPlugin();
      applet.localHiddenItems.addElement("private.txt");
      applet.remoteHiddenItems.addElement("secret.txt|left out");
      return applet;
    };
    host.connected();
    local = (FileTree) applet.localBrowser;
    remote = (FileTree) applet.remoteBrowser;
    // Only the remote listing is waited on; the tests read the local tree straight away.
    LiteHarness.waitFor("remote listing", () -> shown(remote).contains("remote.txt"));
  }

  @After
  public void tearDown() {
    host.stop();
  }

  /** The text of every row as the tree paints it. */
  static List<String> shown(JTree tree) {
    List<String> rows = new ArrayList<>();
    try {
      // Rows are read on the event dispatch thread because Swing trees belong to it; invokeAndWait
      // blocks until every row is collected.
      EventQueue.invokeAndWait(() -> {
        for (int r = 0; r < tree.getRowCount(); r++) {
          Object node = tree.getPathForRow(r).getLastPathComponent();
          rows.add(((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false,
              tree.isExpanded(r), tree.getModel().isLeaf(node), r, false)).getText());
        }
      });
    } catch (Exception e) {
      // The exception is wrapped unchecked so shown can be called inside waitFor lambdas.
      throw new RuntimeException(e);
    }
    return rows;
  }

  @Test
  public void treesShowTheListingsWithoutHiddenItemsAndOpenFolders() throws Exception {
    List<String> l = shown(local);
    assertEquals("My Computer", l.get(0));
    assertTrue(l.toString(), l.contains(host.local.getName()) && l.contains("up.txt"));
    assertFalse(l.toString(), l.contains("private.txt"));
    List<String> r = shown(remote);
    assertTrue(r.toString(), r.contains("sub") && r.contains("remote.txt"));
    assertFalse(r.toString(), r.contains("secret.txt"));

    // Opening a remote folder lists it: the tree then holds its entries below it.
    int sub = r.indexOf("sub");
    EventQueue.invokeAndWait(() -> remote.expandRow(sub));
    LiteHarness.waitFor("sub listed", () -> shown(remote).contains("inner.txt"));
    assertEquals("/sub", applet.client.getCurrentRemoteDir(false));

    // A double-click on a file downloads it (the applet's double-click transfer).
    EventQueue.invokeAndWait(() -> remote.selectByName("inner.txt"));
    host.act(remote, "");
    // Five bytes is the length of inner.txt's content, so the wait ends only once the whole file
    // is written.
    LiteHarness.waitFor("download", () -> new File(host.local, "inner.txt").length() == 5);
  }

  @Test
  public void filesDroppedFromOutsideAreUploaded() throws Exception {
    File dropped = new File(tmp.newFolder("outside"), "dropped.txt");
    LiteHarness.write(dropped, "dropped");
    EventQueue.invokeAndWait(() -> remote.dropFiles(Arrays.asList(dropped)));
    LiteHarness.waitFor("upload", () -> host.server.file("dropped.txt").length() == 7);
    // A drop also moves the client's local path to the folder the dropped file came from.
    assertEquals(dropped.getParent(), applet.client.getCurrentAbsolutePath());
  }
}
