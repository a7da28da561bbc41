package unlimited.ui;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class displays text to the user, but it reformats the text into a
 * multi-line display if the string is too long (i.e. it wraps words). The
 * Java AWT Label class can't do this.
 */
public class WrappedLabel extends Canvas {
    /**
     * Displayed text.
     */
    protected String text;

    /**
     * Alignment variable.
     */
    protected float alignment;

    /**
     * Vertical alignment variable.
     */
    protected float verticalAlignment;

    /**
    * Maximum ascent of current font.
    */
    protected int ascent;

    /**
     * Current font metrics.
     */
    protected FontMetrics metrics;

    /**
     * Default constructor.
     */
    public WrappedLabel() {
        this("");
    }

    /**
    * String-argument constructor.
    * @param text text to display.
    */
    public WrappedLabel(String text) {
        this(text, Component.LEFT_ALIGNMENT, Component.CENTER_ALIGNMENT);
    }

    /**
     * Third constructor allows the setting of the initial text and alignment.
     * @param text String to display.
     * @param alignment Alignment from java.awt.Component.
     * @param vAlignment Vertical alignment.
     */
    public WrappedLabel(String text, float alignment, float vAlignment) {
        setText(text);
        setAlignment(alignment);
        setVerticalAlignment(vAlignment);
    }

    /**
     * Retrieves current text alignment.
     * @return Float value indicating current text alignment.
     */
    public float getAlignment() {
        return alignment;
    }

    /**
     * Retrieves current vertical text alignment.
     * @return Float value indicating current vertical text alignment.
     */
    public float getVerticalAlignment() {
        return verticalAlignment;
    }

    /**
     * Retrieves current string displayed in this WrappedLabel.
     * @return Current string.
     */
    public String getText() {
        return text;
    }

    /**
     * Sets Label horizontal alignment.
     * @param alignment float value representing the horizontal alignment
     *      position.
     */
    public void setAlignment(float alignment) {
        this.alignment = alignment;
        invalidate();
    }

    /**
     * Sets Label vertical alignment.
     * @param vAlignment float value representing the vertical alignment
     *  position.
     */
    public void setVerticalAlignment(float vAlignment) {
        this.verticalAlignment = vAlignment;
        invalidate();
    }

    /**
     * Sets Label text.
     * @param text Text to be displayed in Label.
     */
    public void setText(String text) {
        this.text = text;
        // This only repaints; the preferred size depends on the text, so a container must be
        // packed again to fit new text, as ProgressDialog.setMessage does.
        repaint ();
    }

    /**
     * Returns an empty parameter string.
     */
    public String paramString() {
        return "";
    }

    /**
      * Tries to determine the ideal preferred size for this WrappedLabel.
      * This method is heavily dependent on the current font of this label.
      */
    public Dimension getPreferredSize() {
        // The result depends on the current font and, for wrapped lines, on the current width.
        if (text == null)
            return super.getPreferredSize();

        metrics = getFontMetrics(getFont());
        Dimension size = getSize();
        String longestLine = "";
        // StringTokenizer skips empty tokens, so blank lines between newlines are not counted.
        StringTokenizer tk = new StringTokenizer(text, "\n");
        // n non-empty lines are counted as 2n - 1 below, e.g. 3 become 5.
        int lines = tk.countTokens();

        /* Add an extra line for each newline. */
        lines = lines + Math.max(lines - 1, 0);

        while (tk.hasMoreTokens()) {
            String token = tk.nextToken();

            if (token.length() > longestLine.length())
                longestLine = token;

            // Each line wider than the current width adds one line per full width, e.g. 250 px in
            // 100 px adds 2; before the first layout the width is 0 and nothing is added.
            if (metrics.stringWidth(token) > size.width && size.width != 0)
                lines += (metrics.stringWidth(token) / size.width);
        }

        int height = lines * metrics.getHeight();
        // Width follows the line with the most characters, not the widest one in pixels.
        int width = metrics.stringWidth(longestLine);

        /* Add padding to width and height. */
        return new Dimension(width + 10, height + 20);
    }

    /**
     * The paint method paints the WrappedLabel. The text is wrapped
     * properly. Normally this method should not be called.
     *
     * @param g graphics object used to paint this Canvas.
     */
    public void paint(Graphics g) {
        if (text != null) {
            int y = 0;
            // wrapText and drawLine read metrics and ascent, so they work only while paint runs;
            // metrics is cleared at the end.
            metrics = getFontMetrics(getFont());
            ascent = metrics.getMaxAscent();
            Dimension size = getSize();
            Vector lines = wrapText(text, size.width);

            if (verticalAlignment == Component.CENTER_ALIGNMENT) {
                // Halving uses integers: 3 lines of 15 px in a 100 px height start at 50 - 15 =
                // 35. Any vertical alignment other than centre or bottom starts at the top.
                y = (size.height / 2) - (lines.size() / 2)
                    * metrics.getHeight();
            }
            else if (verticalAlignment == Component.BOTTOM_ALIGNMENT) {
                y = size.height - (lines.size() * metrics.getHeight());
            }

            Enumeration e = lines.elements();

            while (e.hasMoreElements()) {
                String line = (String) e.nextElement();

                if (line != null) {
                    drawLine(g, line, 0, y, size.width);
                    y += metrics.getHeight();
                }
            }

            metrics = null;
            return;
        }
    }

    /**
     * Text wrapping algorithm. The label's own text is wrapped; the text
     * argument is not used.
     * @param text Original, non-formatted text.
     * @param width Visible width of this component.
     * @return Vector object containing separate strings for each line.
     */
    protected Vector wrapText(String text, int width) {
        // Each outer pass emits one line and moves start past it; start becomes -1 once a line
        // reaches the end of the text.
        int start = 0;
        Vector lines = new Vector();

        /* On each pass, one line is created. */
        while (start != -1) {
            /* Scan and omit leading spaces. */
            while (start < this.text.length()
                   && this.text.charAt(start) == ' ') {
                start++;

                if (start >= this.text.length()) {
                    break;
                }
            }

            /* Determine if a newline comes before the next space.
             * If not, try to place as much text as possible into
             * the current line and then continue.
             */
            int next = -1;
            int last = start;
            String line = null;

            // The line grows one break at a time, to the nearer of the next newline or space,
            // while the text up to it stays narrower than width. If "one two" fits and "one two
            // three" does not, the line is "one two" and the next pass starts at the space, which
            // the leading-space scan skips.
            for (; last >= start; last++) {
                boolean newline = false;
                int newlineIndex = this.text.indexOf('\n', last);
                int spaceIndex = this.text.indexOf(' ', last);

                if (newlineIndex != -1
                    && (spaceIndex == -1
                        || (spaceIndex != -1
                            && newlineIndex < spaceIndex))) {
                    last = newlineIndex;
                    newline = true;
                }
                else {
                    last = spaceIndex;
                }

                String v_line;

                if (last == -1)
                    v_line = this.text.substring(start);
                else
                    v_line = this.text.substring(start, last);

                /* If the string, without the newline or space,
                 * exceeds the available width, break out of the
                 * loop.
                 */
                if (metrics.stringWidth(v_line) < width) {
                    line = v_line;
                    next = last;

                    // A newline ends the line and is stepped over; a space is left for the next
                    // pass to skip.
                    if (newline)
                        next++;

                    if (last == -1 || newline)
                        break;

                    continue;
                }
                else if (width != -1)
                    break;
            }

            /* Check if an entire line could be placed in the buffer.
             * If not, then place as many characters as possible in.
             */
            if (line == null) {
                int offset = 0;
                last = 0;

                for (last = start; last < this.text.length (); last++) {
                    int value = metrics.charWidth(this.text.charAt(last));

                    if (offset + value >= width)
                        break;
                    else
                        offset += value;
                }

                if (last == start && last < this.text.length())
                    last++;

                lines.addElement(this.text.substring(start, last));
                start = (last == start) ? -1 : last;
            }
            else {
                lines.addElement(line);
                start = next;
            }
        }

        return lines;
    }

    /**
     * This method draws a line of Label text; it handles any alignment
     * information such as centering or right-justification.
     * @param g Graphics context.
     * @param line Line of text to be rendered.
     * @param x Left side of line.
     * @param y Top of line.
     * @param width Width available for the line.
     */
    protected void drawLine(Graphics g, String line, int x, int y,
                            int width) {
        int lineX = x;
        // y is the top of the line; adding the maximum ascent gives the baseline.
        int lineY = y + ascent;

        // Values other than the Component centre and right constants draw left-aligned.
        if (alignment != Component.LEFT_ALIGNMENT) {
            int sw = metrics.stringWidth(line);

            // e.g. width 200 and text 80 px wide: centred at x + 60, right-aligned at x + 120.
            if (alignment == Component.CENTER_ALIGNMENT)
                lineX = lineX + ((width - sw) / 2);
            else if (alignment == Component.RIGHT_ALIGNMENT) {
                lineX = lineX + width - sw;
            }
        }

        g.drawString(line, lineX, lineY);
    }
}
