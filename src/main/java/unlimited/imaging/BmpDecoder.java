/*
 * Decodes a Windows BMP stream into a MemoryImageSource of opaque ARGB pixels. read parses the
 * file header, the info header and any palette, skips to the pixel data and fills the pixel array.
 * getImageSource returns null until a read succeeds.
 */
package unlimited.imaging;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.awt.image.MemoryImageSource;

/**
 * Decodes an uncompressed Windows BMP (1, 4, 8, 24 or 32 bits per pixel, bottom-up or top-down)
 * into a MemoryImageSource of ARGB pixels.
 */
public class BmpDecoder {
  private MemoryImageSource source = null;

  public void read(final InputStream in) throws IOException {
    final DataInputStream din = new DataInputStream(in);
    try {
      final byte[] fileHeader = new byte[14];
      din.readFully(fileHeader);
      if (fileHeader[0] != 'B' || fileHeader[1] != 'M') {
        throw new IOException("not a BMP file");
      }
      final int dataOffset = le32(fileHeader, 10);
      final byte[] size = new byte[4];
      din.readFully(size);
      // The size field counts itself, so the rest of the info header is size minus 4 bytes, and
      // the fields below are read at offsets within that rest.
      final byte[] info = new byte[le32(size, 0) - 4];
      din.readFully(info);
      final int width = le32(info, 0);
      final int rawHeight = le32(info, 4);
      final int bits = le16(info, 10);
      final int compression = le32(info, 12);
      // Besides uncompressed data, only bitfields (3) at 32 bits passes, and its pixels are still
      // read as blue, green, red bytes.
      if (compression != 0 && !(compression == 3 && bits == 32)) {
        throw new IOException("compressed BMP files are not supported");
      }
      int colors = le32(info, 28);
      if (colors == 0 && bits <= 8) {
        colors = 1 << bits;
      }
      final int[] palette = new int[bits <= 8 ? colors : 0];
      for (int i = 0; i < palette.length; i++) {
        final int b = din.read();
        final int g = din.read();
        final int r = din.read();
        din.read();
        palette[i] = 0xFF000000 | r << 16 | g << 8 | b;
      }
      // Skips whatever lies between the palette and dataOffset, such as bitfield masks.
      din.skipBytes(dataOffset - 14 - 4 - info.length - palette.length * 4);

      final int height = Math.abs(rawHeight);
      // Rows are padded to a multiple of 4 bytes: 3 pixels at 24 bits give (72 + 31) / 32 * 4 = 12
      // bytes, of which 9 are used.
      final int rowBytes = (width * bits + 31) / 32 * 4;
      final byte[] row = new byte[rowBytes];
      final int[] pixels = new int[width * height];
      for (int y = 0; y < height; y++) {
        din.readFully(row);
        // A positive height means bottom-up storage, so the first row read fills the image's last
        // line.
        final int line = rawHeight > 0 ? height - 1 - y : y;
        for (int x = 0; x < width; x++) {
          final int p;
          if (bits == 24 || bits == 32) {
            final int o = x * bits / 8;
            p = 0xFF000000 | (row[o + 2] & 0xFF) << 16 | (row[o + 1] & 0xFF) << 8 | row[o] & 0xFF;
          } else if (bits <= 8) {
            final int bitPos = x * bits;
            // Pixels pack from the high bit down: at 4 bits, x = 3 gives bitPos 12, byte 1, shift
            // 0, so the low nibble.
            final int index = (row[bitPos / 8] & 0xFF) >> (8 - bits - bitPos % 8) & ((1 << bits) - 1);
            p = palette[index];
          } else {
            throw new IOException(bits + "-bit BMP files are not supported");
          }
          pixels[line * width + x] = p;
        }
      }
      source = new MemoryImageSource(width, height, pixels, 0, width);
    } finally {
      in.close();
    }
  }

  public MemoryImageSource getImageSource() {
    return source;
  }

  private static int le16(final byte[] b, final int i) {
    return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
  }

  private static int le32(final byte[] b, final int i) {
    return le16(b, i) | le16(b, i + 2) << 16;
  }
}
