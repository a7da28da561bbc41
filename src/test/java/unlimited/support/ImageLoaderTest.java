/*
 * Checks ImageLoader against image files that ImageIO writes into a fresh temporary folder for
 * each test. readImageDimension must report the width and height of GIF, PNG and JPEG files.
 * loadImage must decode BMP files, shrink one that is wider than the given maximum down to that
 * width, and return null for a file that is not an image.
 */
package unlimited.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageLoaderTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes a w-by-h image and returns its file. The name is built from the size, as in 37x21.gif,
   * so each file written within one test gets a different name.
   */
  private File write(final String format, final int w, final int h, final int type) throws Exception {
    final BufferedImage img = new BufferedImage(w, h, type);
    img.setRGB(0, 0, 0xFF0000);
    final File f = tmp.newFile(w + "x" + h + "." + format);
    ImageIO.write(img, format, f);
    return f;
  }

  @Test
  public void headerSizesOfGifPngAndJpeg() throws Exception {
    final ImageLoader loader = new ImageLoader();
    assertEquals(new Dimension(37, 21),
        loader.readImageDimension(write("gif", 37, 21, BufferedImage.TYPE_BYTE_INDEXED).getPath()));
    assertEquals(new Dimension(300, 2),
        loader.readImageDimension(write("png", 300, 2, BufferedImage.TYPE_INT_RGB).getPath()));
    assertEquals(new Dimension(64, 48),
        loader.readImageDimension(write("jpg", 64, 48, BufferedImage.TYPE_INT_RGB).getPath()));
  }

  @Test
  public void bmpIsDecodedAndWideOnesScaledToMaxWidth() throws Exception {
    final ImageLoader loader = new ImageLoader();
    final Image small = loader.loadImage(write("bmp", 20, 10, BufferedImage.TYPE_INT_RGB).getPath(), 100, 100);
    // A 20-pixel-wide image is under the 100 maximum, so it keeps its width, and the width is read
    // without waiting.
    assertEquals(20, small.getWidth(loader));
    final Image wide = loader.loadImage(write("bmp", 200, 10, BufferedImage.TYPE_BYTE_INDEXED).getPath(), 100, 100);
    // Image.getWidth answers -1 while the width is still unknown, so the scaled image is waited
    // for before it is measured.
    loader.waitForImage(wide);
    assertEquals(100, wide.getWidth(loader));
  }

  @Test
  public void brokenBmpGivesNull() throws Exception {
    final File f = tmp.newFile("bad.bmp");
    java.nio.file.Files.write(f.toPath(), "not an image".getBytes());
    // Text bytes under a .bmp name must give null rather than an exception.
    assertNull(new ImageLoader().loadImage(f.getPath(), 10, 10));
  }
}
