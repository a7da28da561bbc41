package unlimited.browser;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;

import unlimited.common.popup.HoverTip;

/**
 * Canvas that draws one image stretched to its current size, with an optional fill colour, a hand
 * cursor when clickable and a hover tooltip in a HoverTip window.
 */
public class ImageCanvas extends Canvas implements MouseListener
{

    /*~=========================================================================
    Images Internal Class Data
    =========================================================================~*/

    Image image = null;
    Color background = null;
    ImageObserver observer = null;

    /*~=========================================================================
    Tooltip Internal Class Data
    =========================================================================~*/

    String tooltip = null;
    boolean hovering = false;
    HoverTip tipWindow = null;

    private boolean clickable;

    /**
     * Waits for the image so getWidth and getHeight below report its real size instead of -1 for
     * an unknown size.
     */
    public ImageCanvas(Image image, ImageObserver observer)
    {
        this.image = image;
        this.observer = observer;

        // load image in synchronously
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(image, 0);

        try
        {
            tracker.waitForID(0);
        }
        catch (InterruptedException interruptedException)
        { /* nothing */
        }

        // Starts at the image's natural size; paint scales to whatever size layout gives later.
        this.setSize(
                this.image.getWidth(observer),
                this.image.getHeight(observer));

        // add self as a mouse listener

        this.addMouseListener(this);
    }

    /**
     * Same as above, with the canvas itself as the image observer.
     */
    public ImageCanvas(Image image)
    {
        this.image = image;
        this.observer = this;

        // load image in synchronously

        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(image, 0);

        try
        {
            tracker.waitForID(0);
        }
        catch (InterruptedException interruptedException)
        { /* nothing */
        }

        this.setSize(
                this.image.getWidth(this),
                this.image.getHeight(this));

        // add self as a mouse listener

        this.addMouseListener(this);
    }

    /**
     * No image yet: a 100x100 area until setImage is called.
     */
    public ImageCanvas()
    {
        this.observer = this;
        this.setSize(100, 100);

        this.addMouseListener(this);
    }

    public void paint(Graphics g)
    {
        // The Graphics colour is set to the same colour so fillRect paints in the background colour.
        if (this.background != null)
        {
            this.setBackground(this.background);
            this.setForeground(this.background);
            g.setColor(this.background);
            g.fillRect(0, 0, this.getSize().width, this.getSize().height);
        }
        else
            g.clearRect(0, 0, this.getSize().width, this.getSize().height);

        if (this.image != null)
            g.drawImage(this.image, 0, 0,
                    this.getSize().width, this.getSize().height, this.observer);
    }

    public void setBackgroundColor(Color color)
    {
        this.background = color;
        this.repaint();
    }

    public void setImage(Image image)
    {
        this.image = image;
        this.repaint();
    }

    /**
     * Skips the default clear-then-paint, since paint already clears or fills the whole area
     * itself.
     */
    public void update(Graphics g)
    {
        this.paint(g);
    }

    /*~=========================================================================
    Tooltip Methods
    =========================================================================~*/

    public void setTooltip(String tip)
    {
        this.tooltip = tip;
    }

    public Frame getParentFrame()
    {
        // walk up parent chain and find the containing frame

        Container current = this.getParent();

        // Returns null when no Frame encloses the canvas, e.g. before it is added to a window.
        while ((current != null) && (!(current instanceof Frame)))
            current = current.getParent();

        return ((Frame)current);
    }

    /*~=========================================================================
    MouseListener Implementation
    =========================================================================~*/

    public void mouseEntered(MouseEvent event)
    {
        if (this.isClickable())
            this.setCursor(new Cursor(Cursor.HAND_CURSOR));

        this.showTip(event);
    }

    /**
     * Synchronized with hideTip so hovering and tipWindow change together.
     */
    synchronized void showTip(MouseEvent event)
    {
        this.hovering = true;

        // A null or empty tooltip shows nothing.
        if ((hovering) && (this.tooltip != null) && (!this.tooltip.equals("")))
        {
            // check if we already have a window to display the tooltip,
            // if not create one

            if (this.tipWindow == null)
                this.tipWindow = new HoverTip(
                        this.getParentFrame(), event, this.tooltip);

            // check if the window is already visible

            if ((this.tipWindow.isVisible() == false)
                    && (this.tipWindow.isShowing() == false))
            {
                // not visible yet, so
                // spawn a thread to handle displaying the window

                new Thread()
                {
                    public void run()
                    {
                        // Locked with hideTip; hovering is checked again so a tip is not shown
                        // after the mouse has left.
                        synchronized (ImageCanvas.this)
                        {
                            HoverTip window = tipWindow;

                            if ((hovering) && (window != null))
                                window.setVisible(true);
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Drops the window, so the next hover builds a new one from the new mouse event.
     */
    synchronized void hideTip()
    {
        this.hovering = false;

        // reset the window if it's visible

        if (this.tipWindow != null)
        {
            this.tipWindow.setVisible(false);
            this.tipWindow.hide();
            this.tipWindow = null;
        }
    }

    public void mouseExited(MouseEvent event)
    {
        if (this.isClickable())
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        this.hideTip();
    }

    public void mousePressed(MouseEvent event)
    { /* nothing */
    }

    public void mouseReleased(MouseEvent event)
    { /* nothing */
    }

    public void mouseClicked(MouseEvent event)
    { /* nothing */
    }

    public void setClickable(boolean clickable)
    {
        this.clickable = clickable;
    }

    public boolean isClickable()
    {
        return clickable;
    }
}
