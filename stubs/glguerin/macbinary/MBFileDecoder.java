package glguerin.macbinary;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the MacBinary library's glguerin.macbinary.MBFileDecoder, which cannot be had; only
 * the members this project calls. sniffFile reads the 128-byte header and returns the MacBinary
 * version found (1, 2 when the header CRC matches, 3 when it also has the "mBIN" signature), or 0
 * when the file is not MacBinary. decodeFile writes the data fork out next to the input, where the
 * MacBinaryReceiver says, with the header's modified date; the resource fork has no place on this
 * file system and is skipped. getOutputPath gives the written file. The boolean arguments are
 * kept by the callers' signatures only.
 */
public class MBFileDecoder {
    private final MacBinaryReceiver receiver;
    private final int bufferLength;
    private String outputPath;

    public MBFileDecoder(boolean flag, MacBinaryReceiver receiver, int bufferLength) {
        this.receiver = receiver;
        this.bufferLength = Math.max(bufferLength, 128);
    }

    public int sniffFile(File file, boolean flag) throws IOException {
        return version(readHeader(file), file.length());
    }

    public void decodeFile(File file, boolean flag) throws IOException {
        byte[] header = readHeader(file);
        int version = version(header, file.length());
        if (version <= 0) throw new IOException(file.getPath() + " is not in MacBinary format");
        String name = new String(header, 2, header[1], StandardCharsets.ISO_8859_1);
        long dataLength = MacBinaryEncoder.getInt(header, 83);
        File output = receiver.outputFile(file.getAbsoluteFile().getParentFile(), name);
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
            in.skipNBytes(dataStart(header, version));
            byte[] buffer = new byte[bufferLength];
            for (long left = dataLength; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) throw new IOException(file.getPath() + " ends inside the data fork");
                out.write(buffer, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            output.delete();
            throw e;
        }
        long modified = MacBinaryEncoder.getInt(header, 95);
        if (modified > MacBinaryEncoder.MAC_EPOCH_OFFSET) {
            output.setLastModified((modified - MacBinaryEncoder.MAC_EPOCH_OFFSET) * 1000);
        }
        outputPath = output.getPath();
    }

    public String getOutputPath() {
        return outputPath;
    }

    private static byte[] readHeader(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] header = in.readNBytes(128);
            return header.length == 128 ? header : null;
        }
    }

    private static int version(byte[] h, long fileLength) {
        if (h == null || h[0] != 0 || h[74] != 0 || h[82] != 0 || h[1] < 1 || h[1] > 63) return 0;
        int version = 1;
        int storedCrc = ((h[124] & 0xff) << 8) | (h[125] & 0xff);
        if ((h[123] & 0xff) >= 129 && MacBinaryEncoder.crc(h, 124) == storedCrc) {
            version = new String(h, 102, 4, StandardCharsets.ISO_8859_1).equals("mBIN") ? 3 : 2;
        }
        long data = MacBinaryEncoder.getInt(h, 83);
        long resource = MacBinaryEncoder.getInt(h, 87);
        long end = dataStart(h, version) + (resource > 0 ? padded(data) + resource : data);
        return end <= fileLength ? version : 0;
    }

    // The data fork follows the header and, from version 2 on, a secondary header padded to 128.
    private static long dataStart(byte[] h, int version) {
        return 128 + (version >= 2 ? padded(((h[120] & 0xff) << 8) | (h[121] & 0xff)) : 0);
    }

    private static long padded(long length) {
        return (length + 127) / 128 * 128;
    }
}
