/*
 * Extracts a path stored inside a binary file by reading its first 4096 bytes and scanning for
 * NUL-terminated text at fixed offsets or around double-backslash markers. getShortcutTarget tries
 * a drive path, then the last of several double-backslash runs, then a relative form rebuilt
 * against folders that exist on disk, then a single-drive form. Any exception, a result under four
 * characters or a path that does not exist yields the input filename instead; main prints one
 * sample.
 */
package unlimited.support;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

public class ShortcutResolver {
  public static void main(String[] args) {
    System.out
        .println (getShortcutTarget ("C:\\Documents and Settings\\User\\NetHood\\c on Workstation\\target.lnk"));
  }

  public static String getShortcutTarget(final String shortcutFilename) {
    String target = "";
    try (final FilterInputStream fis = new BufferedInputStream(new FileInputStream(shortcutFilename))) {
      final byte[] bytes = new byte[4096];
      fis.read(bytes);
      int end1 = 0;
      int stop = 0;

      // Absolute paths
      String s = new String(bytes, StandardCharsets.ISO_8859_1);
      // Decoding s as ISO-8859-1 keeps one char per byte, so string indexes equal byte indexes;
      // when bytes 187 and 188 are ':' and '\', the path is read from 186.
      if (bytes[187] == ':' && bytes[188] == '\\') {
        int i = 186;
        int end = 0;
        // Without a NUL, end stays 0 and the negative length makes new String throw, so the catch
        // falls back to the filename.
        for (int j = i; j < bytes.length; j++) {
          if (bytes[j] == 0) {
            end = j;
            break;
          }
        }
        target = new String(bytes, i, end - i);
      } else if (s.indexOf("\\\\") != s.lastIndexOf("\\\\")) {
        // UNC path
        int i = s.lastIndexOf("\\\\");
        int end = 0;
        for (int j = i; j < bytes.length; j++) {
          if (bytes[j] == 0) {
            end = j;
            break;
          }
        }
        target = new String(bytes, i, end - i);
      } else {
        // Relative paths
        if (s.indexOf("\\\\") != -1) {
          // The three bytes at 101 serve as a search key from index 104; a miss gives -1 and
          // bytes[-1] throws into the fallback.
          int i = s.indexOf(new String(bytes, 101, 3, StandardCharsets.ISO_8859_1), 104);
          int end = 0;
          for (int j = i; j < bytes.length; j++) {
            if (bytes[j] == 0) {
              end = j;
              break;
            }
          }
          String paths = new String(bytes, i, end - i);
          StringTokenizer tk = new StringTokenizer(paths, "\\");
          String path = tk.nextToken() + "\\";
          // Keeps appending components while the built path exists, e.g. tokens C:, a, b, x with
          // only C:\a\b present give C:\a\b\.
          while (tk.hasMoreTokens()) {
            String name = tk.nextToken();
            File file = new File(path + name);
            if (file.exists()) {
              path = path + name + "\\";
            } else {
              break;
            }

          }
          int l = 0;
          for (int j = bytes.length - 3; j >= 0; j--) {
            if (bytes[j] == '\\' && bytes[j + 1] == '\\') {
              l = j;
              break;
            }
          }
          end1 = 0;
          for (int j = l; j < bytes.length; j++) {
            if (bytes[j] == 0) {
              end1 = j;
              break;
            }
          }
          // The basename is the second NUL-terminated string starting at the last double
          // backslash.
          int begin1 = end1 + 1;
          for (int j = begin1; j < bytes.length; j++) {
            if (bytes[j] == 0) {
              end1 = j;
              break;
            }
          }
          String basename = new String(bytes, begin1, end1 - begin1);
          target = path + basename;
        } else {
          /*
           *  single char drive
           */
          if (bytes[102] == ':' && bytes[103] == '\\') {
            int[] drive = {bytes[101], bytes[102], bytes[103]};
            byte[] pathArray = new byte[3];
            int l = 0;
            // If the drive bytes never recur, l stays 0 and the text runs from the start of the
            // file.
            for (int j = 120; j < bytes.length - 2; j++) {
              if (bytes[101] == bytes[j] && bytes[102] == bytes[j + 1] && bytes[103] == bytes[j + 2]) {
                l = j;
                break;
              }
            }
            int end = 0;
            for (int j = l; j < bytes.length; j++) {
              if (bytes[j] == 0) {
                end = j;
                break;
              }
            }
            target = new String(bytes, l, end - l);
          }
        }
      }
    } catch (final Exception e) {
      e.printStackTrace();
      target = shortcutFilename;
    }
    if (target.length() < 4) {
      target = shortcutFilename;
    }
    File f = new File(target);
    if (!f.exists()) {
      target = shortcutFilename;
    }
    return target;
  }
}
