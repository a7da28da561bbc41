package unlimited.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the width and height of a GIF, PNG or JPEG image from its header, without decoding pixels.
 * Both stay -1 when the header is not recognised.
 */
public class ImageSizeReader {
  private byte[] data = new byte[0];
  private int width = -1;
  private int height = -1;

  public void read(final InputStream in) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final byte[] buf = new byte[8192];
    try {
      int n;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
    } finally {
      data = out.toByteArray();
      in.close();
    }
  }

  public void parseHeader() {
    if (data.length >= 10 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
      width = u8(6) | u8(7) << 8;
      height = u8(8) | u8(9) << 8;
    } else if (data.length >= 24 && u8(0) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
      width = u16(16) << 16 | u16(18);
      height = u16(20) << 16 | u16(22);
    } else if (data.length >= 4 && u8(0) == 0xFF && u8(1) == 0xD8) {
      // walk the JPEG segments up to the first start-of-frame marker (SOF0..SOF15 but DHT, JPG, DAC)
      int pos = 2;
      while (pos + 9 < data.length && u8(pos) == 0xFF) {
        final int marker = u8(pos + 1);
        if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
          height = u16(pos + 5);
          width = u16(pos + 7);
          return;
        }
        pos += 2 + u16(pos + 2);
      }
    }
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  private int u8(final int i) {
    return data[i] & 0xFF;
  }

  private int u16(final int i) {
    return u8(i) << 8 | u8(i + 1);
  }
}
