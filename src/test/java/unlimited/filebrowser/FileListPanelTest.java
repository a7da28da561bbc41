/*
 * Tests FileListPanel on the engine's entry strings, whose fields are split by "<" and whose depth
 * is given by leading "|" characters. Its listener methods are called directly with hand-made key,
 * item and mouse events. Each test builds a panel through list(), checks row texts and the entry
 * names behind them, then drives selection by name, by Shift and Ctrl clicks, by select-all, by
 * drag hover and by arrow keys. One test needs a shown Frame for screen positions, and the last
 * checks when the column headers fire sort commands.
 */
package unlimited.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;
import org.junit.Test;
import unlimited.ui.ScrollContainer;

public class FileListPanelTest {

  /** A remote listing of "/pub" as the engine builds it: header rows, then entries one "|" deeper. */
  static final String[] PUB = {"?/<0<-", "???|/pub/<0<-", "||incoming/<0<02-01-24 09:00",
      "||lib/<0<02-01-24 09:05", "||a.zip<123456<02-02-24 09:30", "||b.txt<77<02-03-24 10:15",
      "||link*<10<02-04-24 11:00"};

  /**
   * Puts the panel inside a ScrollContainer that it also reports as its scroll area, and sets the
   * header text, label, separator and detail mode before the entries, so the rows are built with
   * them.
   */
  static FileListPanel list(boolean detailed, String... entries) {
    FileListPanel list = new FileListPanel();
    ScrollContainer scroll = new ScrollContainer();
    scroll.addComponent(list);
    list.setScrollArea(scroll);
    Properties strings = new Properties();
    strings.setProperty("HEADER.FILENAME", "Filename");
    list.setStrings(strings);
    list.setLabel("127.0.0.1");
    list.setSeparator("/");
    list.setDetailed(detailed);
    list.setEntries(new Vector(Arrays.asList(entries)));
    return list;
  }

  /**
   * Lets the tests compare expected names, element by element and in order, with getSelectedNames.
   */
  static Vector names(String... names) {
    return new Vector(Arrays.asList(names));
  }

  @Test
  public void fillShowsFoldersFilesAndMarkersAndSelectsTheFirstEntry() {
    FileListPanel list = list(false, PUB);
    // Row 0 is the label and row 1 the "pub" header. "||incoming/" shows as "incoming" at indent
    // 2, and "link*" shows as "link" while its entry name keeps the star. Row 2, the first entry
    // below the markers, starts selected.
    assertEquals("127.0.0.1", list.getItem(0).getText());
    assertEquals("pub", list.getItem(1).getText());
    assertEquals("incoming", list.getItem(2).getText());
    assertEquals("a.zip", list.getItem(4).getText());
    assertEquals("link", list.getItem(6).getText());
    assertEquals(2, list.getItem(2).getIndentLevel());
    assertEquals("/", list.getEntryName(0));
    assertEquals("incoming/", list.getEntryName(2));
    assertEquals("link*", list.getEntryName(6));
    assertEquals(2, list.getSelectedIndex());
    assertEquals(names("incoming/"), list.getSelectedNames());
  }

  @Test
  public void selectByNameByRangeAndAll() {
    FileListPanel list = list(false, PUB);
    // The match replaces the starting selection of row 2.
    list.selectByName("a.zip");
    assertEquals(4, list.getSelectedIndex());
    assertEquals(names("a.zip"), list.getSelectedNames());
    // Shift-click from the selected row to row 6 selects the range; Ctrl-click takes one row out.
    list.keyPressed(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
    list.itemStateChanged(new ItemEvent(list.getItem(6), 6, list.getItem(6), ItemEvent.SELECTED));
    list.keyReleased(new KeyEvent(list, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
    assertEquals(names("a.zip", "b.txt", "link*"), list.getSelectedNames());
    list.keyPressed(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
    // Row 5, b.txt, lies inside the range from row 4 to row 6, so the Ctrl-click removes it and
    // leaves a.zip and link*.
    list.itemStateChanged(new ItemEvent(list.getItem(5), 5, list.getItem(5), ItemEvent.SELECTED));
    assertEquals(names("a.zip", "link*"), list.getSelectedNames());
    // Select all skips the marker rows at the top.
    list.selectToEnd();
    // The earlier pick is replaced by rows 2 to 6.
    assertEquals(names("incoming/", "lib/", "a.zip", "b.txt", "link*"), list.getSelectedNames());
    assertEquals(5, list.getSelectionCount());
  }

  @Test
  public void parentEntryIsNeitherReportedNorADropTarget() throws Exception {
    FileListPanel list = list(false, "../<0<-", "docs/<0<-", "a.txt<5<-");
    // After selecting row 0, the ".." entry, and then row 1, only docs/ is reported.
    list.select(0);
    list.select(1);
    assertEquals(names("docs/"), list.getSelectedNames());
    list.clearSelection();
    // onPoint works from screen positions, so the list must be in a visible Frame and the test
    // needs a display. The sleep gives the window time to appear before getLocationOnScreen is
    // called.
    Frame frame = new Frame();
    frame.add(list.scrollArea);
    frame.setSize(300, 200);
    frame.setVisible(true);
    try {
      frame.validate();
      Thread.sleep(300);
      // Hovering a drag over a folder selects it; over ".." or a file nothing stays selected.
      list.onPoint(below(list, 1));
      assertEquals(names("docs/"), list.getSelectedNames());
      list.onPoint(below(list, 0));
      assertEquals(-1, list.getSelectedIndex());
      list.onPoint(below(list, 1));
      // Moving from the folder onto a file leaves nothing selected, not even the folder hovered
      // before.
      list.onPoint(below(list, 2));
      assertEquals(0, list.getSelectionCount());
    } finally {
      frame.dispose();
    }
  }

  @Test
  public void aKeyWithNoCurrentRowMovesToTheFirst() {
    // With only ".." there is no entry to select at first; the Down key then makes row 0 current.
    FileListPanel list = list(false, "../<0<-");
    assertEquals(-1, list.getSelectedIndex());
    list.keyPressed(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
    assertEquals(0, list.getSelectedIndex());
  }

  /**
   * Returns a point 5 pixels right of and 3 below the row's top-left corner, so that it falls
   * inside row i.
   */
  static Point below(FileListPanel list, int i) {
    Point p = list.getItem(i).getLocationOnScreen();
    return new Point(p.x + 5, p.y + 3);
  }

  @Test
  public void sortHeadersFireOnlyWhenSortingIsAllowed() {
    // Detailed mode shows column headers; pressing the name header sends the command "NAME" to
    // every registered listener.
    FileListPanel list = list(true, PUB);
    final Vector commands = new Vector();
    list.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        commands.addElement(e.getActionCommand());
      }
    });
    list.mousePressed(new MouseEvent(list.nameHeader, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
    assertEquals(names("NAME"), commands);
    assertTrue(Arrays.asList(list.dateHeader.getMouseListeners()).contains(list));
    // The entries are set again after the flag changes; after that, the name header carries no
    // mouse listener, so pressing it fires nothing.
    list.setSortAllowed(false);
    list.setEntries(new Vector(Arrays.asList(PUB)));
    assertEquals(0, list.nameHeader.getMouseListeners().length);
  }
}
