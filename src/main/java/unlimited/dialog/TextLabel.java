package unlimited.dialog;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
*  This class implements an Component that paints a String on it.
*  It supports automatic word wrapping.
*/
public class TextLabel extends Canvas
{
/**
* The string to display
* @see #setText
* @see #getText
*/
    protected String text;

/**
* The alignment of the text.
* @see #setHorizontalAlignment
* @see #getHorizontalAlignment
*/
    protected float horizontalAlignment;

/**
* The alignment of the text
* @see #setVerticalAlignment
* @see #getVerticalAlignment
*/
    protected float verticalAlignment;

/**
* The font's ascent
*/
    protected int ascent;

/**
* The font's metrics
*/
    protected FontMetrics metrics;


    /**
    * Constructor
    */
    public TextLabel()
    {
        this("");
    }

    /**
    * Constructor.  The text aligns to the middle and left by default.
    *
    * @param text the text to display
    */
    public TextLabel(String text)
    {
        this(text, 0.0f, 0.5f);
    }

    /**
    * Constructor
    *
    * @param text the text to display
    * @param horizontalAlignment the alignment on the horizontal axis (0.0f = left, 0.5f = center, 1.0f = right)
    * @param verticalAlignment the alignment on the vertical axis (0.0f = top, 0.5f = center, 1.0f = bottom)
    */
    public TextLabel(String text, float horizontalAlignment, float verticalAlignment)
    {
        setText(text);
        setHorizontalAlignment(horizontalAlignment);
        setVerticalAlignment(verticalAlignment);
    }

     /** Returns the horizontal alignment of the text: 0.0 is left, 0.5 is center, 1.0 is right */
    public float getHorizontalAlignment()
    {
        return this.horizontalAlignment;
    }

    /** Returns the vertical alignment of the text: 0.0 is top, 0.5 is center, 1.0 is bottom */
    public float getVerticalAlignment()
    {
        return this.verticalAlignment;
    }

    /** Returns the displayed text. */
    public String getText()
    {
        return this.text;
    }

    /**
    * Sets the horizontal alignment of the text.
    *
    * @param value the alignment on the horizontal axis (0.0f = left, 0.5f = center, 1.0f = right)
    */
    public void setHorizontalAlignment(float value)
    {
        this.horizontalAlignment = value;
        invalidate();
    }

    /**
    * Sets the vertical alignment of the text.
    *
    * @param value the alignment on the vertical axis (0.0f = top, 0.5f = center, 1.0f = bottom)
    */
    public void setVerticalAlignment(float value)
    {
        this.verticalAlignment = value;
        invalidate();
    }

    /**
    * Sets the text.
    *
    * @param text the text to display
    */
    public void setText(String text)
    {
        this.text = text;
        this.repaint();
    }

    public String paramString()
    {
        return "";
    }


    public Dimension getPreferredSize()
    {
        if (text == null)
        {
            return super.getPreferredSize();
        }
        else
        {
            // The metrics are kept in a field because wrapLines and drawLine read them; paint sets
            // them again before use.
            metrics = getFontMetrics(getFont());
            Dimension size = getSize();

            // Search for the longest line
            String longestLine = "";
            StringTokenizer tokenizer = new StringTokenizer(this.text, "\n");
            int lineCount = tokenizer.countTokens();
            // Each of n lines adds n-1 extra lines as a wrapping allowance. For example, 3 lines
            // count as 5. StringTokenizer skips empty tokens, so blank lines are never counted.
            lineCount += Math.max(lineCount - 1, 0); // Add to this the rewrapping offset
            while (tokenizer.hasMoreTokens())
            {
                String token = tokenizer.nextToken();
                if (token.length() > longestLine.length())
                    longestLine = token;
                // for each of these that get does wrap, we can increment the
                // lineCount variable
                if (metrics.stringWidth(token) > size.width && size.width != 0)
                {
                    // This is not as exact as a real test would be,
                    // but it will suffice
                    lineCount += (metrics.stringWidth(token) / size.width);
                }
            }

            int height = lineCount * metrics.getHeight();
            int width = metrics.stringWidth(longestLine);

            // Fixed padding of 10 pixels in width and 20 in height.
            return new Dimension(width + 10, height + 20);
        }
    }

    public void paint(Graphics g)
    {
        int offset = 0;
        if (this.text != null)
        {
            metrics = getFontMetrics(getFont());

            ascent = this.metrics.getMaxAscent();

            Dimension size = getSize();
            Vector lines = wrapLines(this.text, size.width);

            // Only exactly 0.5f and 1.0f shift the text. Any other value draws from the top.
            if (this.verticalAlignment == 0.5f)
            {
                // Integer halving of the line count: 3 lines start one line height above the
                // middle.
                offset = (size.height / 2)
                            - (((lines.size() / 2) * this.metrics.getHeight()));
            }
            else if (this.verticalAlignment == 1.0f)
            {
                offset = size.height - (lines.size() * this.metrics.getHeight());
            }

            Enumeration e = lines.elements();
            while (e.hasMoreElements())
            {
                String s = (String)e.nextElement();
                if (s != null)
                {
                    drawLine(g, s, 0, offset, size.width);
                    offset += this.metrics.getHeight();
                }
            }

            // The metrics are cleared after painting, so every caller must fetch them again first.
            metrics = null;
        }
    }

    /**
     * Reads this.metrics, which must be set before the call, as paint does.
     */
    protected Vector wrapLines(String source, int width)
    {
        int i = 0;
        Vector vector = new Vector();

        while (i != -1)
        {
            // skip over initial spaces
            while (i < this.text.length() && this.text.charAt(i) == ' ')
            {
                i++;
                if (i >= this.text.length())
                    break;
            }

            // Split the string up into one or more lines.  Any given line
            // must fit inside the component without any word wrapping.  If the
            // string doesn't fit inside the component even when put on its own,
            // we'll apply word wrapping on that individual line.
            int nextWhite = -1;
            String longestMatch = null;
            // Each pass extends the candidate line up to the next space or return
            for(int tmp = i; tmp >= i; tmp++)
            {
                boolean isAreturn;
                // Search for the next return and the next space
                int newPos = this.text.indexOf('\n', tmp);
                int next = this.text.indexOf(' ', tmp);

                // Whichever comes first ends the candidate; -1 means the end of the text
                if(newPos != -1 && (next == -1 || newPos < next))
                {
                    tmp = newPos;
                    isAreturn = true;
                }
                else
                {
                    tmp = next;
                    isAreturn = false;
                }

                String streamer;
                if(tmp == -1) // until the end of the given source
                    streamer = this.text.substring(i);
                else // until whatever was found as 'the next one'
                    streamer = this.text.substring(i, tmp);

                // If the candidate still fits, remember it
                if(this.metrics.stringWidth(streamer) < width)
                {
                    longestMatch = streamer;

                    // continue after the return character
                    if(isAreturn)
                        nextWhite = tmp + 1;
                    else
                        nextWhite = tmp;

                    // we are done, if it was an EOL or a return
                    if(tmp == -1 || isAreturn == true)
                        break;
                }
                else // the candidate is too wide
                    if(width != -1)
                        break;

            }

            // If the whole line does not fit, then we must resort
            // to doing the wrapping one character at a time, instead
            // of one word at a time
            if (longestMatch == null)
            {
                // Characters are taken while the running width stays below width. For example, a
                // width of 20 with 7-pixel characters takes 2 (14; 21 would reach 20).
                int tally = 0;
                int index = i;
                for(index = i; index < this.text.length(); index++)
                {
                    int charSize = this.metrics.charWidth(this.text.charAt(index));
                    if ((tally + charSize) >= width)
                    {
                        break;
                    }
                    tally += charSize;
                }
                if (index == i)
                {
                    // nothing fits; stop at the end, else take one character
                    if (index >= this.text.length())
                        break;
                    // At least one character is always taken, so a character wider than the
                    // component cannot stall the loop.
                    index++;
                }
                vector.addElement(this.text.substring(i, index));
                i = index;
            }
            else
            {
                vector.addElement(longestMatch);
                i = nextWhite;
            }
        }

        return vector;
    }

    protected void drawLine(Graphics g, String line, int x, int y, int width)
    {
        int xOffset = x;
        // y is the top of the line; adding the ascent turns it into the baseline drawString
        // expects.
        int yOffset = y + this.ascent;

        // Shift the text if the alignment isn't left
        if (this.horizontalAlignment != 0.0f)
        {
            int lineWidth = this.metrics.stringWidth(line);

            if (this.horizontalAlignment == 0.5f)
            {
                // A line wider than the component gets a negative offset and spills to the left.
                xOffset += (width - lineWidth) / 2;
            }
            else if (this.horizontalAlignment == 1.0f)
            {
                xOffset += (width - lineWidth);
            }
        }

        g.drawString(line, xOffset, yOffset);
    }
}
