/*
 * Tests ShortcutResolver in two ways. main runs in a child JVM started in the temporary folder and
 * must print the target path stored in a fixed shortcut file. getShortcutTarget must return its
 * own argument when the shortcut holds no target or the file does not exist.
 */
package unlimited.support;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShortcutResolverTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** main resolves its shortcut file to the absolute path stored in it. */
  @Test
  public void mainPrintsTheTargetOfTheShortcut() throws Exception {
    final File dir = tmp.getRoot();
    // This is the relative name that main opens; on a platform other than Windows, the whole
    // backslash path is one file name inside the temporary folder.
    final String shortcut = "C:\\Documents and Settings\\User\\NetHood\\c on Workstation\\target.lnk";
    final String target = "C:\\data\\report.txt";
    final byte[] lnk = new byte[512];
    final byte[] path = target.getBytes(StandardCharsets.US_ASCII);
    // The target is stored as ASCII bytes at offset 186 of an otherwise zero 512-byte file.
    System.arraycopy(path, 0, lnk, 186, path.length);
    Files.write(new File(dir, shortcut).toPath(), lnk);
    // on this platform the Windows path is one file name in the working directory
    Files.write(new File(dir, target).toPath(), new byte[] {1});

    // The child JVM uses the same class path and starts in dir, so the relative shortcut name
    // resolves inside the temporary folder.
    final Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), ShortcutResolver.class.getName()).directory(dir).start();
    // All of the output is read before waitFor, and trim drops the line end that main prints.
    final String out = new String(p.getInputStream().readAllBytes()).trim();
    p.waitFor();
    assertEquals(target, out);
  }

  @Test
  public void missingOrUnresolvableShortcutFallsBackToItsOwnName() throws Exception {
    final File lnk = tmp.newFile("plain.lnk");
    Files.write(lnk.toPath(), new byte[512]);
    // 512 zero bytes hold no target, so the shortcut's own path comes back.
    assertEquals(lnk.getPath(), ShortcutResolver.getShortcutTarget(lnk.getPath()));
    assertEquals("/no/such.lnk", ShortcutResolver.getShortcutTarget("/no/such.lnk"));
  }
}
