/*
 * Keeps a list of text lines in memory and mirrors it to a file, one line per entry. The path
 * constructor loads any existing file. addUnique appends a new line to both the list and the end
 * of the file, while removeLine drops it from the list and rewrites the whole file through save.
 * clearLines changes only the in-memory list.
 */
package unlimited.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

/**
 * One line at a time text file storage with unique mode.
 */

public class LineFileList
{
    Vector lines;
    File file;
    String path;
    static String lineSeparator = "\n";

    /**
     * Leaves lines, file and path null; only the path constructor sets them up.
     */
    public LineFileList()
    {}

    public LineFileList(String path)
    {
        this.path = path;
        this.lines = new Vector();
        this.file = new File(path);
        if (this.file.exists()) load();
	}

    /**
     * Lines are read with the platform default charset and added without a duplicate check, so
     * repeated lines in the file stay repeated in memory. A read error is printed, and whatever
     * was read so far is kept.
     */
    private void load()
    {
        BufferedReader r = null;
        try
        {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
            String str;
            while ( (str = r.readLine()) != null)
            {
                addLine(str);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {if(r != null) r.close();}
            catch (IOException ioe)
            {
            }
        }
    }

    /**
     * Returns true without writing when file is null. Otherwise it deletes and recreates the file,
     * then writes each line followed by a newline; any write or close error returns false.
     */
    public boolean save()
    {
        if (file != null)
        {
            file.delete();
            file = new File(path);
            BufferedWriter w = null;
            try
            {
                w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path)));
                for (int i = 0; i < lines.size(); i++)
                {
                    w.write( (String) lines.elementAt(i));

                    w.write(lineSeparator);
                }

            }
            catch (Exception e)
            {
                return false;
            }
            finally
            {
                try
                {
                    if(w != null) w.close();
                }
                catch (IOException ioe)
                {
		                    return false;
		                }
            }
        }
        return true;
    }

    /**
     * Vector.contains compares with String.equals. Returns false for a line already present;
     * otherwise returns the append result, and the line stays in the list even if the append
     * fails.
     */
    public boolean addUnique(String line)
    {
	    if (!lines.contains(line))
            {
		                lines.addElement(line);
		                // also append it to the end of the file
		                return appendToFile(line);
		            }
	    return false;
		    }

    /**
     * Opens the file in append mode so earlier lines are kept; this method does not change the
     * in-memory list.
     */
    public boolean appendToFile(String line)
    {
	    BufferedWriter w = null;
	    if (file != null)
            {
		                try
                                {
			                    w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, true)));
			                    w.write(line);
			                    w.write(lineSeparator);
			                }
		                catch (Exception e)
                                {
			                    return false;
			                }
		                finally
                                {
			                    try
                                            {
				                        if(w != null) w.close();
				                    }
			                    catch (Exception e)
                                            {
				                        return false;
				                    }
			                }
		            }
	    return true;
		    }

    private void addLine(String str)
    {
        lines.addElement(str);
    }

    /**
     * Returns false without saving when the line was not present; Vector.removeElement drops only
     * the first match.
     */
    public boolean removeLine(String str)
    {
        if (lines.removeElement(str))
            return save();
        return false;
    }

    public void clearLines()
    {
        lines.clear();
    }

    /**
     * Returns the live Vector, so changes made by callers are what the next save writes.
     */
    public Vector getLines()
    {
        return lines;
    }
}
