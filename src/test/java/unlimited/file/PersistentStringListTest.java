/*
 * Checks that PersistentStringList.remove, on a list loaded from a temp file, reports whether the
 * string was present and writes the remaining lines back to that same file.
 */
package unlimited.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistentStringListTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void removeRewritesTheFile() throws Exception {
    final String path = new File(tmp.getRoot(), "f.txt").getPath();
    Files.write(new File(path).toPath(), "a\nb\na\n".getBytes());
    final PersistentStringList list = new PersistentStringList(path);
    // Only the first of the two "a" lines goes, so the file becomes "b\na\n"; a string not in the
    // list returns false.
    assertTrue(list.remove("a"));
    assertFalse(list.remove("zzz"));
    assertEquals("b\na\n", new String(Files.readAllBytes(new File(path).toPath())));
  }
}
