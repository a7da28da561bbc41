/*
 * Loads and resizes AWT images, using the Applet itself as ImageObserver and as the component for
 * createImage and MediaTracker. loadImage decodes BMP files with BmpDecoder and passes other
 * formats to the toolkit after reading their size from the file header; scaleImage fits an image
 * into a fixed canvas. Non-BMP loading and scaling wait for pixels in waitForImage and rerun an
 * attempt after garbage collection whenever it throws an Error.
 */
package unlimited.support;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.FileInputStream;
import unlimited.imaging.BmpDecoder;

public class ImageLoader extends Applet {

  /**
   * Returns null only when a BMP cannot be read; the BMP branch caps width alone, while the other
   * branch caps whichever side is longer.
   */
  public Image loadImage(final String path, final int maxWidth, final int maxHeight) {
    Image image = null;
    if (path.toLowerCase().endsWith(".bmp")) {
      final BmpDecoder decoder = new BmpDecoder();
      Image tmpImage = null;
      try {
        decoder.read(new FileInputStream(path));
      } catch (final Exception e) {
        e.printStackTrace();
        return null;
      }
      final MemoryImageSource mis = decoder.getImageSource();
      tmpImage = Toolkit.getDefaultToolkit().createImage(mis);
      // A -1 height in getScaledInstance keeps the aspect ratio, so a 1600x1200 BMP with maxWidth
      // 800 becomes 800x600.
      if (tmpImage.getWidth(this) > maxWidth) {
        tmpImage = tmpImage.getScaledInstance(maxWidth, -1, Image.SCALE_FAST);
      }
      image = tmpImage;
    } else {
      // retry after garbage collection when loading runs out of memory
      boolean failed = true;
      while (failed) {
        try {
          System.gc();
          final Dimension d = readImageDimension(path);
          // Width wins only when strictly larger, so a square image is limited by maxHeight.
          if (d.width > d.height) {
            image = this.getToolkit().getImage(path);
            if (d.width > maxWidth) {
              image = image.getScaledInstance(maxWidth, -1, Image.SCALE_FAST);
            }
          } else {
            image = this.getToolkit().getImage(path);
            if (d.height > maxHeight) {
              image = image.getScaledInstance(-1, maxHeight, Image.SCALE_FAST);
            }
          }
          this.waitForImage(image);
          failed = false;
        } catch (final Error e) {
          e.printStackTrace();
          failed = true;
          System.gc();
        }
      }
    }
    return image;
  }

  /**
   * Draws src centered on a new width x height image, shrunk by its longer side when it exceeds
   * either bound, else at natural size; src is flushed afterwards.
   */
  public Image scaleImage(final Image src, final int width, final int height) {
    Image dest = null;
    boolean failed = true;
    while (failed) {
      try {
        System.gc();
        this.waitForImage(src);
        dest = createImage(width, height);
        final Graphics g = dest.getGraphics();
        int w = width;
        int h = height;
        if (src.getWidth(this) > width || src.getHeight(this) > height) {
          final int maxwh = java.lang.Math.max(src.getWidth(this), src.getHeight(this));
          if (maxwh == src.getWidth(this)) {
            w = width;
            // Example: 800x600 into 200x200 gives w 200 and h 200/800*600 = 150, drawn at (0, 25).
            h = (int) ((double) width / src.getWidth(this) * src.getHeight(this));
          } else {
            h = height;
            w = (int) ((double) height / src.getHeight(this) * src.getWidth(this));
          }
        } else {
          w = src.getWidth(this);
          h = src.getHeight(this);
        }
        g.drawImage(src, (width - w) / 2, (height - h) / 2, w, h, this);
        src.flush();
        failed = false;
      } catch (final Error e) {
        e.printStackTrace();
        failed = true;
        System.gc();
      }
    }
    return dest;
  }

  public Dimension readImageDimension(final String path) {
    final ImageSizeReader instance = new ImageSizeReader();
    try {
      instance.read(new FileInputStream(path));
    } catch (final Exception e) {
      e.printStackTrace();
    }
    // read must run before parseHeader; a failed read is only printed and parsing still proceeds.
    instance.parseHeader();
    return new Dimension(instance.getWidth(), instance.getHeight());
  }

  public void waitForImage(final Image image) {
    prepareImage(image, this);
    final MediaTracker tracker = new MediaTracker(this);
    tracker.addImage(image, 0);
    try {
      // Blocks until the tracker reports the image finished, whether loaded or errored; an
      // interruption ends the wait silently.
      tracker.waitForID(0);
    } catch (final Exception e) {
    }
  }
}
