package unlimited.b;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest over java.security.MessageDigest.
 */
public class Digest {
    MessageDigest md;

    /**
     * Every Java platform has MD5, so no caller has to handle its absence (checkLicense does not).
     */
    public Digest() {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(byte[] data, int offset, int length) {
        md.update(data, offset, length);
    }

    public byte[] digest() {
        return md.digest();
    }

    public static String toHex(byte[] data) {
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            hex.append(Integer.toHexString((data[i] >> 4) & 15)).append(Integer.toHexString(data[i] & 15));
        }
        return hex.toString();
    }
}
