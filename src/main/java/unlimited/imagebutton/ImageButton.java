/*
 * Shows an image centred on a 3D panel that looks raised, sinks while the mouse is held down,
 * sends an ActionEvent carrying the button text when clicked, and shows an optional tooltip once
 * the pointer has rested on it for a second. The nested MouseHandler turns mouse events into calls
 * to drawButton, fireAction, showTip and hideTip. The button's size comes from its image
 * dimensions, which imageUpdate refreshes as images load. Each redraw is painted into a per-thread
 * off-screen buffer from ImageCache and then copied to the screen.
 */
package unlimited.imagebutton;

import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import unlimited.popup.TooltipWindow;

public class ImageButton extends Canvas
{
        String tip = null;
        boolean hovering = false;
        /**
         * Created on the first hover and reused until hideTip discards it; it shares this object's
         * lock with hovering.
         */
        TooltipWindow popup = null;

        int max(int a, int b)
        {
                if(a < b)
                        return b;
                else
                        return a;

        }
	protected boolean dualImages = false;
	protected Image normalImage = null;
	protected Image pressedImage = null;
	protected Image currentImage = null;
	/**
	 * Image size in pixels. AWT reports -1 for an image whose size is not yet known, so updateSize
	 * runs again from imageUpdate as loading proceeds.
	 */
	private int width = -1;
	private int height = -1;
	private String text;
	transient ActionListener actionListener;

	protected void updateSize()
	{
		// With two images the button fits the larger of each dimension, so swapping images never
		// changes the layout; for example, 32x20 and 24x28 give 32x28.
		if(dualImages)
		{
                        this.width = max(normalImage.getWidth(this),
                                        pressedImage.getWidth(this));
                        this.height = max(normalImage.getHeight(this),
                                        pressedImage.getHeight(this));
		}
		else
		{
			this.width = currentImage.getWidth(this);
			this.height = currentImage.getHeight(this);
		}
	}

	public void toggleImage()
	{
		if(this.dualImages)
		{
			if(currentImage == normalImage)
				currentImage = pressedImage;
			else
				currentImage = normalImage;
		}

		// Images switch only in dual mode; a single-image button is just redrawn raised.
		drawButton(true);
	}

	Frame getParentFrame() {
		Component c = getParent();
		while (c != null && !(c instanceof Frame)) c = c.getParent();
		return (Frame)c;
	}

    synchronized void showTip(final MouseEvent e) {
        hovering = true;

        if (hovering && tip != null && !tip.equals("")) {
            if (popup == null) popup = new TooltipWindow(getParentFrame(), e, tip);

            if (popup.isVisible() || popup.isShowing()) return;

            // Show the tip only if the mouse is still over the button after a delay
            new Thread() {
                public void run() {
                    try { Thread.sleep(1000); } catch (Exception e) {};
                    TooltipWindow p;
                    synchronized (ImageButton.this) { p = hovering ? popup : null; }
                    if (p != null) p.showDelayed();
                }
            }.start();
        }
    }

    synchronized void hideTip() {
        hovering = false;

        if (popup != null) {
            popup.setVisible(false);

            popup.hide();
            popup = null;
        }
    }

	public void paint(Graphics g)
	{
		drawButton(true);
	}

	protected void drawButton(boolean out)
	{
		Graphics g = this.getGraphics();

		Shape clip = g.getClip();
		Color backGroundColor = getBackground();
		Dimension bounds = this.getSize();
		// Draw into a per-thread buffer, then copy it to the screen
		Image buffer = ImageCache.getBuffer(this, bounds.width, bounds.height);
		Graphics buffGraph = buffer.getGraphics();
		buffGraph.setClip(clip);
		buffGraph.setColor(backGroundColor);
		// These offsets are halved below to centre the image; for example, a 40-pixel-wide button
		// with a 32-pixel image draws it at x=4.
		int xoffset = bounds.width - this.width;
		int yoffset = bounds.height - this.height;
		buffGraph.clearRect(0, 0, bounds.width, bounds.height);
		// When out is true the panel is drawn raised, and when it is false the panel is drawn
		// sunken, which gives press and release their different looks.
		buffGraph.fill3DRect(1, 1, bounds.width - 2, bounds.height - 2, out);
		buffGraph.drawImage(this.currentImage, xoffset/2, yoffset/2, this);
		g.drawImage(buffer, 0, 0, this);
		buffGraph.dispose();
		g.dispose();
	}

	public boolean imageUpdate(Image img, int infoflags, int x, int y,
					int w, int h)
	{
		this.updateSize();
		Container parent = this.getParent();

		// The parent is laid out again so it picks up the new preferred size once image dimensions
		// arrive.
		if(parent != null)
			parent.doLayout();

		return super.imageUpdate(img, infoflags, x, y, w, h);
	}

	public Dimension getMinimumSize()
	{
		// Adds 4 pixels of border on each side, so a 32x32 image gives 40x40.
		return new Dimension(this.width + 8, this.height + 8);
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(this.width + 8, this.height + 8);
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return this.text;
	}

	public synchronized void addActionListener(ActionListener l)
	{
		actionListener = AWTEventMulticaster.add(actionListener, l);
	}

	public synchronized void removeActionListener(ActionListener l)
	{
		actionListener = AWTEventMulticaster.remove(actionListener, l);
	}

	protected void fireAction()
	{
		if (actionListener != null)
		{
			// The button text becomes the action command, so a listener shared by several buttons
			// can tell them apart.
			ActionEvent e = new ActionEvent(this,
					ActionEvent.ACTION_PERFORMED, this.text);
			actionListener.actionPerformed(e);
		}
	}

	public ImageButton(Image normalImage, Image pressedImage, String l)
	{
		this.dualImages = true;
		this.normalImage = normalImage;
		this.pressedImage = pressedImage;

		this.currentImage = normalImage;
		this.text = l;
		this.addMouseListener(new MouseHandler(this));
		// prepareImage starts loading both images, so that imageUpdate receives the size
		// callbacks.
		this.prepareImage(normalImage, this);
		this.prepareImage(pressedImage, this);
		this.updateSize();
	}

	public ImageButton(Image normalImage, Image pressedImage)
	{
		this(normalImage, pressedImage, "");
	}

	public ImageButton(Image currentImage, String l)
	{
		this.dualImages = false;
		this.currentImage = currentImage;
		this.text = l;
		this.addMouseListener(new MouseHandler(this));
		this.prepareImage(this.currentImage, this);
		this.updateSize();
	}

	public ImageButton(Image currentImage)
	{
		this(currentImage, "");
	}

    public void setTip(String tip) {
        this.tip = tip;
    }


	static class MouseHandler extends MouseAdapter
	{
		private final ImageButton owner;

		MouseHandler(ImageButton owner)
		{
			this.owner = owner;
		}


		public void mousePressed(MouseEvent e)
		{
			owner.drawButton(false);
		}

		public void mouseReleased(MouseEvent e)
		{
			owner.drawButton(true);
		}

		public void mouseClicked(MouseEvent e)
		{
			owner.fireAction();
		}

                public void mouseEntered(MouseEvent e) {
                        owner.showTip(e);
                }

                public void mouseExited(MouseEvent e) {
                        owner.hideTip();
                }

	}
}
