package unlimited.ui;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;

import unlimited.popup.TooltipWindow;

/**
 * This simple class places an image inside a component.
 */
public class ImageCanvas extends Canvas implements MouseListener {
	/**
	 * Image to paint onto the canvas class.
	 */
	Image image;

	/**
	 * Color used to fill the canvas.
	 */
	Color fillColor = null;

	/**
	 * Image observer reference.
	 */
	ImageObserver observer = null;

	/**
	 * Tooltip text.
	 */
	String tooltipText = null;
	
	/**
	 * Is cursor hovering over this object?
	 */
	boolean hovered = false;
	
	/**
	 * Tooltip window.
	 */
	TooltipWindow tooltipWindow = null;

  /**
   * Whether the hand cursor is shown while the mouse is over this canvas.
   */
  private boolean inside;

  /**
	 * Basic constructor for Image Canvas.
	 *
	 * @param image image to display in the component.
	 */
	public ImageCanvas(Image image) {
		this.image = image;
		observer = this;
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image, 0);

		try {
			// This blocks until the image has loaded or failed, so its width and height are known;
			// an interrupt is ignored.
			tracker.waitForID(0);
		}
		catch (InterruptedException e) {
		}

		setSize(this.image.getWidth(this), this.image.getHeight(this));
		addMouseListener(this);
	}
	
	public ImageCanvas() {
		observer = this;
		// No image is set, so paint only clears or fills the area.
		setSize(100, 100);
		addMouseListener(this);
	}

	/**
	 * Basic constructor for Image Canvas.
	 *
	 * @param image image to display in the component.
	 */
	public ImageCanvas(Image image, ImageObserver observer) {
		this.image = image;
		this.observer = observer;
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image, 0);

		try {
			tracker.waitForID(0);
		}
		catch (InterruptedException e) {
		}

		setSize(this.image.getWidth(observer), this.image.getHeight(observer));
		addMouseListener(this);
	}

	/**
	 * The paint method paints the ImageCanvas.
	 *
	 * @param g the graphics object.
	 */
	public void paint(Graphics g) {
		if (fillColor != null) {
			setBackground(fillColor);
			setForeground(fillColor);
			g.setColor(fillColor);
			g.fillRect(0, 0, getSize().width, getSize().height);
		}
		else {
			g.clearRect(0, 0, getSize().width, getSize().height);
		}

		if (image != null) {
			// The image is scaled to the canvas size, not drawn at its own size.
			g.drawImage(image, 0, 0, getSize().width, getSize().height,
						observer);
		}
	}

	/**
	 * This simple method sets the background fill color.
	 *
	 * @param color Color used when filling background.
	 */
	public void setFillColor(Color color) {
		fillColor = color;
		this.repaint();
	}

	/**
	 * This simple method sets the image.
	 *
	 * @param image image object.
	 */
	public void setImage(Image image) {
		this.image = image;
		this.repaint();
	}

	/**
	 * The update method paints the canvas.
	 *
	 * @param g graphics object.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	/**
	 * Sets the tooltip text for this component.
	 *
	 * @param tooltip the tooltip string.
	 */
	public void setTooltip(String tooltip) {
		this.tooltipText = tooltip;
	}
	
	public Frame getParentFrame() {
		Component c = getParent();
			
		// This returns null when no Frame is among the ancestors.
		while (c != null && !(c instanceof Frame)) {
			c = c.getParent();
		}
			
		return (Frame) c;
	}

	public void mouseEntered(MouseEvent e) {
    // The hand cursor is used only after setInside(true).
    if (isInside()) {
      setCursor(new Cursor(Cursor.HAND_CURSOR));
    }
    showTooltip(e);

  }
	
	synchronized void showTooltip(MouseEvent e) {
		hovered = true;
		
		if (!hovered || tooltipText == null || tooltipText.equals(""))
			return;
				
		// One window is built per hover; hideTooltip discards it, so the next hover builds it
		// again at the new cursor position.
		if (tooltipWindow == null) {
			tooltipWindow = new TooltipWindow(getParentFrame(), e, tooltipText);
		}
		
		if (tooltipWindow.isVisible() || tooltipWindow.isShowing() )
			return;
			
		// This waits 1.5 seconds and shows the tooltip only if the cursor is still over the canvas.
		final TooltipWindow window = tooltipWindow;
		new Thread() {
			public void run() {
				// show after delay
				try { Thread.sleep(1500); } catch (Exception e) {}
				
				// make sure cursor is still hovered over this
				synchronized (ImageCanvas.this) {
					if (hovered && tooltipWindow == window)
						window.setVisible(true);
				}
			}
		}.start();
	}

	synchronized void hideTooltip() {
		hovered = false;
		
		if (tooltipWindow != null) {
			tooltipWindow.setVisible(false);
			tooltipWindow.hide();
			tooltipWindow = null;
		}
	}

	public void mouseExited(MouseEvent e) {
    if (isInside()) {
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    hideTooltip();
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

  public void setInside(boolean inside) {
    this.inside = inside;
  }

  public boolean isInside() {
    return inside;
  }
}
