package glguerin.macbinary;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the MacBinary library's glguerin.macbinary.MacBinaryEncoder, which cannot be had;
 * only the members this project calls. It makes the 128-byte MacBinary header for MBFileEncoder.
 * Files here have only a data fork, so the header gives the name, the data fork length, a zero
 * resource fork length and the file's time as created and modified date; type, creator and Finder
 * flags stay zero. The format (FtpClient passes "app.macbinary.cmd.format.encode", default 3) is
 * taken as the MacBinary version: 1 writes a plain header, 2 adds the version bytes and the header
 * CRC, 3 also the "mBIN" signature.
 */
public class MacBinaryEncoder {
    static final long MAC_EPOCH_OFFSET = 2082844800L; // seconds from 1904-01-01 to 1970-01-01
    private int format = 3;

    public MacBinaryEncoder() {
    }

    public void setFormat(int format) {
        this.format = format;
    }

    byte[] makeHeader(String name, long dataLength, long modifiedMillis) {
        byte[] header = new byte[128];
        byte[] nameBytes = name.getBytes(StandardCharsets.ISO_8859_1);
        int nameLength = Math.min(nameBytes.length, 63);
        header[1] = (byte) nameLength;
        System.arraycopy(nameBytes, 0, header, 2, nameLength);
        putInt(header, 83, dataLength);
        long macTime = modifiedMillis / 1000 + MAC_EPOCH_OFFSET;
        putInt(header, 91, macTime);
        putInt(header, 95, macTime);
        if (format >= 2) {
            if (format >= 3) {
                System.arraycopy("mBIN".getBytes(StandardCharsets.ISO_8859_1), 0, header, 102, 4);
            }
            header[122] = (byte) (format >= 3 ? 130 : 129);
            header[123] = (byte) 129;
            int crc = crc(header, 124);
            header[124] = (byte) (crc >> 8);
            header[125] = (byte) crc;
        }
        return header;
    }

    static void putInt(byte[] b, int at, long value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (24 - 8 * i));
        }
    }

    static long getInt(byte[] b, int at) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (b[at + i] & 0xff);
        }
        return value;
    }

    // CRC-16 with polynomial 0x1021 and start value 0, as the MacBinary II header uses.
    static int crc(byte[] b, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (b[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
