/*
 * Shows an image loaded from a URL, stretched over a 400 by 75 canvas, and asks the applet context
 * to show a second URL when clicked. Both constructors parse the URLs, wait for the image, then
 * set a hand cursor and register the canvas as its own mouse listener. If the image tracker
 * reports an error, paint writes a two-line notice over the background.
 */
package unlimited.ui;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A clickable image banner. Clicking it shows the target document through
 * the applet context.
 */
public class LinkBanner extends Canvas implements MouseListener {
	private Image banner;

	private URL imageUrl;

	private URL targetUrl;

	private Applet applet;

	private MediaTracker tracker;
    private Color backgroundColor = Color.white;
    private Color textColor = Color.black;
    boolean loaded = true;

    public LinkBanner(Applet applet, String fileUrl, String htmlUrl) {
		try {
			// On a malformed URL the trace is printed and the argument is rejected.
			imageUrl = new URL(fileUrl);
			targetUrl = new URL(htmlUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e.getMessage());
		}

		tracker = new MediaTracker(this);
		banner = this.getToolkit().getImage(imageUrl);
		tracker.addImage(banner, 0);

		try {
			// waitForAll blocks the constructing thread until the image has loaded or failed, so
			// the tracker's error state is settled before the first paint.
			tracker.waitForAll();
        } catch (java.lang.InterruptedException e) {
        }

		this.setCursor(new Cursor(Cursor.HAND_CURSOR));
		this.applet = applet;
		setSize(400, 75);
		addMouseListener(this);
	}

    public LinkBanner(Applet applet, String fileUrl, String htmlUrl,
                        Color backgroundColor, Color textColor) {

        // Unlike the three-argument form, this one takes the background and text colours that
        // paint uses in place of white and black.
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;

		try {
			imageUrl = new URL(fileUrl);
			targetUrl = new URL(htmlUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e.getMessage());
		}

		tracker = new MediaTracker(this);
		banner = this.getToolkit().getImage(imageUrl);
		tracker.addImage(banner, 0);

		try {
			tracker.waitForAll();
        } catch (java.lang.InterruptedException e) {
            loaded = false;
        }

		this.setCursor(new Cursor(Cursor.HAND_CURSOR));
		this.applet = applet;
		setSize(400, 75);
		addMouseListener(this);
	}

	public void paint(Graphics g) {
        // The whole area is cleared and filled before anything else is drawn, so no earlier frame
        // shows through.
        g.clearRect(0, 0, getSize().width, getSize().height);
        g.setColor(backgroundColor);
        g.fillRect(0,0,getSize().width, getSize().height);
        if (tracker.isErrorAny()) {
            g.setColor(textColor);
            g.setFont(new Font("Times New Roman", Font.BOLD, 14));
            // Baselines sit 20 pixels above and at the vertical middle; at the 75-pixel height
            // that is y = 17 and y = 37.
            g.drawString("This DEMO is for Personal or developmental use only.",
                70, (getSize().height / 2 - 20));
            g.drawString("For more information on licensing, click here to visit www.vendor.example", 70, (getSize().height / 2));
        }
        // The image is drawn last, scaled to the full canvas, with the canvas as observer so later
        // image data triggers a repaint.
        g.drawImage(banner, 0, 0, getSize().width, getSize().height, this);
    }

	public void mouseClicked(MouseEvent e) {
		// Any click, with any button, sends the target URL to the applet context.
		applet.getAppletContext().showDocument(targetUrl);
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}
}
