/*
 * Formatting helpers: an instance pairs a DecimalFormat pattern with one stored double or long
 * value, and static methods render byte counts in KB, zero-pad integers, show seconds as clock
 * durations, replace substrings and split strings into Vectors.
 */
package unlimited.support;

import java.text.DecimalFormat;
import java.util.StringTokenizer;
import java.util.Vector;

public class TextFormat {

  private DecimalFormat format;
  private double doubleValue;
  private String pattern;
  private long longValue;

  /**
   * formatDouble and formatLong need one of the pattern constructors, since only those create the
   * format.
   */
  public TextFormat() {
  }

  public TextFormat(final String pattern, final double doubleValue) {
    format = new DecimalFormat();
    this.pattern = pattern;
    this.doubleValue = doubleValue;
    format.applyPattern(pattern);
  }

  public TextFormat(final String pattern, final long longValue) {
    format = new DecimalFormat();
    this.pattern = pattern;
    this.longValue = longValue;
    format.applyPattern(pattern);
  }

  public String formatDouble() {
    return format.format(doubleValue);
  }

  public String formatLong() {
    return format.format(longValue);
  }

  /**
   * Returns an empty string when size is not a valid long.
   */
  public static String formatSizeString(final String size) {
    String resizeStr = "";
    try {
      resizeStr = formatSize(Long.parseLong(size));
    } catch (final Exception e) {
      /* catch all exceptions */
    }
    return resizeStr;
  }

  public static String formatSize(final long size) {
    String resizeStr = "";
    // Integer division truncates and results below 1 KB show as 1, e.g. 500 gives 1 KB and 2048000
    // gives 2,000 KB under an English default locale's grouping.
    long sizeArg = size / 1024;
    String unitKB = " KB";
    if (sizeArg == 0) {
      sizeArg = 1;
    }
    DecimalFormat intFormat;
    intFormat = new DecimalFormat();
    resizeStr = intFormat.format(sizeArg) + unitKB;
    return resizeStr;
  }

  /**
   * Prepends zeros up to digits characters, e.g. (5, 2) gives 05; longer values stay unchanged.
   */
  public static String padZero(final int _value, final int digits) {
    String value = "" + _value;
    while (value.length() < digits) {
      value = "0" + value;
    }
    return value;
  }

  /**
   * Example: 3725 seconds gives 1:02:05 and 125 gives 2:05; minutes are padded only when hours are
   * shown.
   */
  public static String formatDuration(final int durationInSeconds) {
    String value = "";
    final int durationInMinutes = durationInSeconds / 60;
    final int secondsComponent = durationInSeconds % 60;
    int hoursComponent = durationInMinutes / 60;
    int minutesComponent = durationInMinutes % 60;
    if (hoursComponent == 0) {
      value = minutesComponent + ":" + padZero(secondsComponent, 2);
    }
    if (hoursComponent > 0) {
      value = hoursComponent + ":" + padZero(minutesComponent, 2) + ":" + padZero(secondsComponent, 2);
    }
    return value;
  }

  public static String replaceAll(String str, final String substr, final String replace) {
    int i = 0;
    String newString = "";
    final int diff = substr.length() - replace.length();
    while ((i = str.indexOf(substr, i)) != -1) {
      newString = newString + str.substring(0, i);
      newString = newString + replace;
      i += substr.length();
      str = newString + str.substring(i, str.length());
      // Moves i to just after the inserted text so it is not rescanned, e.g. aXbXc with X replaced
      // by YY gives aYYbYYc.
      i -= diff;
      newString = "";
    }
    return str;
  }

  /**
   * With tokens, delimiter is a set of single characters; otherwise it is matched as a whole
   * string.
   */
  public static Vector split(final String toSplit, final String delimiter, final boolean dontUseTokens) {
    final Vector v = new Vector();
    String[] tmpArray = null;
    if (!dontUseTokens) {
      final StringTokenizer tokens = new StringTokenizer(toSplit, delimiter);
      while (tokens.hasMoreTokens()) {
        v.addElement(tokens.nextToken());
      }
    } else {
      int oldPos = 0;
      int newPos = 0;
      for (newPos = 0, oldPos = 0; newPos < toSplit.length(); oldPos = newPos) {
        newPos = toSplit.indexOf(delimiter, newPos);
        if (newPos < 0) {
          v.addElement(toSplit.substring(oldPos));
          newPos = toSplit.length();
        } else {
          v.addElement(toSplit.substring(oldPos, newPos));
          newPos += delimiter.length();
        }
      }
    }
    // Blank or whitespace-only pieces are removed and i-- rechecks the element shifted into place,
    // so a,,b split on a comma gives a and b either way.
    for (int i = 0; i < v.size(); i++) {
      if (v.elementAt(i).toString().trim().equals("")) {
        v.removeElementAt(i--);
      }
    }
    return v;
  }
}
