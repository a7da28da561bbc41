package unlimited.ui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

/**
 * This important class buffers graphics. If we do not buffer GUI graphics,
 * then we will get flicker and other problems.
 */
public class BufferedPanel extends Panel {
	/**
	 * Buffer image for buffering graphics.
	 */
	Image buffer;

	/**
	 * Override the invalidate method to destroy the buffer.
	 */
	public void invalidate() {
		super.invalidate();
		// Dropping the buffer makes the next paint allocate one at the new size.
		buffer = null;
	}

	/**
	 * Override the update method to skip the default update method.
	 */
	public void update(Graphics g) {
		// This skips the default background clear, which would flicker.
		paint(g);
	}

	/**
	 * Override the paint method and add double buffering.
	 */
	public void paint(Graphics g) {
		if (buffer == null) {
			buffer = createImage(getSize().width, getSize().height);
		}

		Graphics bufferGraphics = buffer.getGraphics();
		bufferGraphics.setClip(0, 0, getSize().width, getSize().height);
		// Children paint into the off-screen image, which is then copied in one draw.
		super.paint(bufferGraphics);
		g.drawImage(buffer, 0, 0, null);
		bufferGraphics.dispose();
	}
}
