package glguerin.macbinary;

import glguerin.io.NamingStrategyUnique;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the MacBinary library's glguerin.macbinary.MBFileEncoder, which cannot be had; only
 * the members this project calls. encodeFile writes a MacBinary file next to the source, named
 * source name + suffix (FtpClient passes ".bin"): the MacBinaryEncoder's header, then the data
 * fork copied through, padded to a multiple of 128 bytes. There is no resource fork on this file
 * system. With a NamingStrategyUnique an existing file is never overwritten; the first free name
 * is used instead. getOutputPath gives the written file, which FtpClient uploads.
 * The boolean arguments, the reporting interval and encodeFile's last argument are kept by the
 * callers' signatures only: the stand-in reports no progress.
 */
public class MBFileEncoder {
    private final MacBinaryEncoder encoder;
    private final NamingStrategyUnique naming;
    private String outputPath;

    public MBFileEncoder(boolean flag, MacBinaryEncoder encoder, NamingStrategyUnique naming,
                         int reportingInterval) {
        this.encoder = encoder;
        this.naming = naming;
    }

    public void encodeFile(File source, boolean flag, String suffix, int option) throws IOException {
        if (!source.isFile()) throw new FileNotFoundException(source.getPath() + " is not a file");
        long length = source.length();
        if (length > 0xFFFFFFFFL) throw new IOException(source.getPath() + " is too large for MacBinary");
        File output = freeFile(source.getAbsoluteFile().getParentFile(), source.getName() + suffix,
                naming != null);
        byte[] header = encoder.makeHeader(source.getName(), length, source.lastModified());
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
            out.write(header);
            if (in.transferTo(out) != length) throw new IOException(source.getPath() + " changed while encoding");
            out.write(new byte[(int) ((128 - length % 128) % 128)]);
        } catch (IOException e) {
            output.delete();
            throw e;
        }
        outputPath = output.getPath();
    }

    public String getOutputPath() {
        return outputPath;
    }

    // The file "name" in folder; when unique, the first of "a.bin", "a-1.bin", "a-2.bin", ... that
    // does not exist yet.
    static File freeFile(File folder, String name, boolean unique) {
        File file = new File(folder, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; unique && file.exists(); n++) {
            file = new File(folder, base + "-" + n + extension);
        }
        return file;
    }
}
