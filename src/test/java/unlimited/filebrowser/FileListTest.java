/*
 * Checks the classic text-row FileList on the same PUB listing: the label row, the header row
 * drawn as "  |-pub", entries indented four spaces with the folder slash kept, entry names without
 * the indent, and select-all taking the five entries below the two marker rows.
 */
package unlimited.filebrowser;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;

public class FileListTest {

  @Test
  public void classicListShowsTreeRowsAndSelectAllTakesTheEntriesBelowTheMarkers() {
    FileList list = new FileList();
    list.setLabel("127.0.0.1");
    list.setSeparator("/");
    list.setEntries(new Vector(Arrays.asList(FileListPanelTest.PUB)));
    assertEquals("127.0.0.1", list.getItem(0));
    assertEquals("  |-pub", list.getItem(1));
    assertEquals("    incoming/", list.getItem(2));
    assertEquals("    a.zip", list.getItem(4));
    assertEquals("a.zip", list.getEntryName(4));
    list.selectToEnd();
    assertEquals(FileListPanelTest.names("incoming/", "lib/", "a.zip", "b.txt", "link*"), list.getSelectedNames());
    assertEquals(5, list.getSelectionCount());
  }
}
