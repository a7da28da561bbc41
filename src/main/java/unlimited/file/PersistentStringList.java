/*
 * Keeps an in-memory list of strings mirrored in a text file, one entry per line. The constructor
 * reads any existing file into memory; add appends just the new line to the file, while remove
 * rewrites the whole file from memory through save.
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

public class PersistentStringList 
{
	Vector lines;
	File file;
	String path;
	static String lineSeparator = "\n";

	public PersistentStringList()
	{
	}
	public PersistentStringList(String path)
	{
		this.path = path;
		lines = new Vector();
		file = new File(path);
		// A missing file leaves the list empty; the file is first created by an append or a save.
		if (file.exists())
			load();

	}

	private void load()
	{
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader( new InputStreamReader( new
				FileInputStream(path)));
			String line = null;
			while( (line = reader.readLine()) != null )
			{
				// Uses addLine rather than add, so loading keeps duplicate lines already in the
				// file and does not append them back to it.
				addLine(line);
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
			catch (IOException ex1)
			{
			}
			}
		}
	}


	public boolean save()
	{
		if (file != null)
		{
			file.delete();
			file = new File(path);

			BufferedWriter stream = null;
			try
			{
				stream = new BufferedWriter( new OutputStreamWriter( new FileOutputStream(path)));
				// Rewrites the file from scratch, writing every in-memory entry followed by
				// lineSeparator.
				for (int i = 0; i < lines.size(); i++)
				{
					stream.write(((String)lines.elementAt(i))+lineSeparator);
				}

				// Closing the stream in finally is what flushes the buffered text; if that close
				// fails, its return false overrides this true.
				return true;
			}

			catch (Exception ex)
			{
				return false;
			}
			finally
			{

				if (stream != null)
				{
					try
					{
						stream.close();

					}
					catch (IOException ioe)
					{
						return false;
					}
				}
			}
		}
		else
		{
			return true;
		}
	}

	public boolean add(String line)
	{
		// Duplicates are refused: an equal string already present returns false and leaves both
		// the list and the file untouched.
		if (!lines.contains(line))
		{
			lines.addElement(line);
			return appendLine(line);
		}
		else
		{
			return false;
		}
	}
	public boolean appendLine(String line)
	{
		BufferedWriter stream = null;
		if ( file != null )
		{
			try
			{
				// Opens in append mode so only the new line is written; a file holding "a\nb\n"
				// becomes "a\nb\nc\n" after add("c").
				stream = new BufferedWriter( new OutputStreamWriter( new FileOutputStream(path,true)));

				stream.write(line);
				stream.write(lineSeparator);
				return true;

			}
			catch(Exception ex)
			{
				return false;
			}
			finally
			{
				if (stream != null)
				{
					try
					{
						stream.close();

					}
					catch (Exception ioe)
					{
						return false;
					}
				}

			}
		}
		else
		{
			return true;
		}
	}

	private void addLine(String line)
	{
		lines.addElement(line);
	}






	public boolean remove(String line)
	{
		if (lines.removeElement(line))
		{
			// A line in the middle cannot be dropped by appending, so the whole file is rewritten.
			return save();
		}
		else
		{
			return false;
		}
	}

	public void clear()
	{
		// Empties only the in-memory list; the file keeps its lines until the next save.
		lines.clear();
	}
	public java.util.Vector getLines()
	{
		// Returns the live Vector, so edits made through it change this list but not the file.
		return lines;
	}


}
