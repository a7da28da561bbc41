/*
 * Fixes the exact text that TextFormat produces for file sizes, durations, replacement and
 * splitting.
 */
package unlimited.support;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Locale;
import org.junit.Test;

public class TextFormatTest {
  @Test
  public void sizesAreWholeKilobytesAndNeverZero() {
    // The US locale fixes the comma thousands separator that the 2,000 KB case expects.
    Locale.setDefault(Locale.US);
    assertEquals("1 KB", TextFormat.formatSize(0));
    // 1536 bytes is 1.5 KB and shows as 1 KB, so the value is cut down, not rounded; 0 bytes still
    // shows 1 KB.
    assertEquals("1 KB", TextFormat.formatSize(1536));
    assertEquals("2,000 KB", TextFormat.formatSize(2048000));
    assertEquals("3 KB", TextFormat.formatSizeString("3072"));
    assertEquals("", TextFormat.formatSizeString("<DIR>"));
  }

  @Test
  public void durationsShowHoursOnlyWhenThereAreAny() {
    assertEquals("1:05", TextFormat.formatDuration(65));
    assertEquals("1:02:05", TextFormat.formatDuration(3725));
  }

  @Test
  public void replaceAllDoesNotRescanReplacements() {
    // Each "a" becomes "ab" once; rescanning the inserted text would find its "a" again and never
    // stop.
    assertEquals("abab", TextFormat.replaceAll("aa", "a", "ab"));
    assertEquals("a/b/c", TextFormat.replaceAll("a\\b\\c", "\\", "/"));
  }

  @Test
  public void splitDropsBlankPieces() {
    assertEquals(Arrays.asList("a", "b"), TextFormat.split("a,,b,", ",", false));
    // The two-character delimiter is matched whole, so "b,c" stays one piece, and the trailing
    // blank piece is dropped.
    assertEquals(Arrays.asList("a", "b,c"), TextFormat.split("a::b,c:: ", "::", true));
  }
}
