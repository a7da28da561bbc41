/*
 * Reads a text file line by line into a Vector of names, trimming each line and skipping lines
 * that are blank or only spaces; an IOException from opening or reading reaches the caller.
 */
package unlimited.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads a list of file names, one a line.
 */
public class UploadList {

    public static Vector read(File file) throws IOException {
        Vector names = new Vector();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.trim().equals("")) names.addElement(line.trim());
        }
        reader.close();
        return names;
    }
}
