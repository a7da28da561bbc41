package unlimited.ftp;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.security.PrivilegeManager;
import unlimited.common.format.SizeFormatter;
import unlimited.sort.FileSorter;

public class FtpBrowser2 {

	int transferMode = 1;
	public static final int CACHE_DISK = 2;

	public static final int ERROR_NONE = 4;

	/** how to sort files */
	int fileIndex = 0;

	/** direction of sorting */
	boolean sortAscending = true;

	/** label of the top level directory */
	String homePath = "";

	/** are we doing something ? */
	boolean busy = false;

	Hashtable attributes = new Hashtable();

	/** the dir cache */
	Hashtable cache = new Hashtable();

	/** the local directory being listed */
	File currentDir = null;

	/** parent of the local directory being listed */
	File parentDir = null;

	/** only display files of this type */
	Vector allowedTypes = new Vector();
	String currentDirName = "";

	boolean cancelled2 = false;

	transient FtpListener listener = null;

	String statusText = "";

	String localName;
	String currentPath;

	String cachedValue = "";

	String lastPath = "";

	/** the filesystem separator */
	String fileSeparator = "";

	String currentDirectory = "";

	int fileLimit = -1;

	/** retry after network error */
	boolean retryOnError = false;

	boolean connecting = false;

	int connectionState = 0;

	public static final int DEFAULT_LIMIT = 500;

	int currentIndex = -1;

	/** file name patterns used to filter listings */
	Hashtable excludePatterns = new Hashtable();

	boolean includeHidden = false;
	private int bufferSize2 = 512;

	String encodingName = "";

	public static final String CURRENT_DIR = "?";

	/** character to separate fields in a file listing */
	public static final String FIELD_SEPARATOR = "<";

	private boolean optionFlag = false;

	/** when set, only names matching a pattern are listed; otherwise matching names are hidden */
	private boolean exclusiveFilter = false;

	private String savedValue;

	/** show file sizes in a human readable form */
	boolean humanSizes;

	private long delayMillis = 5000L;

	private boolean firstFlag;
	private boolean secondFlag;

	public boolean isAppleJvm() {
		return isAppleVendor();
	}

	public boolean isClassicMacOs() {
		return !isMacOsX() && isAppleJvm();
	}

	public boolean isMicrosoftJvm() {
		return System.getProperty("java.vendor").indexOf("Microsoft") != -1;
	}

	public boolean isNetscapeJvm() {
		return System.getProperty("java.vendor").indexOf("Netscape") != -1;
	}

	public boolean isMicrosoftOrNetscapeJvm() {
		return isMicrosoftJvm() || isNetscapeJvm();
	}

	public boolean isNewSunJvm() {
		// Versions compare as strings, so "1.4.2" is above "1.4" while "1.4" itself is not.
		if ((isSunJvm() || isMacOsX102Plus()) && getJavaVersion().compareTo("1.4") > 0)
			return true;
		return false;
	}

	public String getJavaVersion() {
		return System.getProperty("java.version");
	}

	public boolean isSunJvm() {
		return System.getProperty("java.vendor").indexOf("Sun") != -1;
	}
		public boolean isMacOsX() {
		if (isAppleJvm() && getCurrentDirectory().indexOf("OS X") != -1)
			return true;
		return false;
	}

	public boolean isMacOsX102Plus() {
		// os.version compares as a string, so "10.3.9" passes.
		if (isMacOsX() && System.getProperty("os.version").compareTo("10.2.0") >= 0)
			return true;
		return false;
	}

	
	public boolean isMacOsX103Plus() {
		if (isMacOsX() && System.getProperty("os.version").compareTo("10.3.0") >= 0)
			return true;
		return false;
	}
	
	public boolean isAppleVendor() {
		return System.getProperty("java.vendor").indexOf("Apple") != -1;
	}

	public String getMrjVersion() {
		return System.getProperty("mrj.version");
	}

	public boolean isOtherJvm() {
		if (!isAppleJvm() && !isWindowsHost())
			return true;
		return false;
	}


	public int countFiles() {
		int n = 0;
		String[] names = currentDir.list();
		for (int i = 0; names != null && i < names.length; i++) {
			File f = null;

			if (currentDir.toString().endsWith(fileSeparator))
				f = new File(currentDir.toString() + names[i]);
			else
				f = new File(currentDir.toString() + fileSeparator + names[i]);

			// Only regular files are counted; directories and names refused by the filters are
			// not.
			if (!f.isFile() || !isNameAllowed(f.getName()) || !includeHidden && isHiddenFile(f))
				continue;

			if (allowedTypes.size() != 0)
				// file type not allowed
				if (!allowedTypes.contains(getExtension(f.getName())))
					continue;
			n++;
		}
		return n;
	}
	
	public Vector listFiles() {
		Vector v = new Vector();

		File f = null;
		String[] names = null;
		// For a three-character path on Windows with platform type 0, such as a drive root, names
		// come from listNamesViaBatch instead of File.list.
		if (isWindowsHost() && currentDir.toString().length() == 3 && getPlatformType() == 0)
			names = listNamesViaBatch(currentDir.toString());
		else
			names = currentDir.list();

		for (int i = 0; names != null && i < names.length; i++) {
			f = null;

			if (currentDir.toString().endsWith(fileSeparator))
				f = new File(currentDir.toString() + names[i]);
			else
				f = new File(currentDir.toString() + fileSeparator + names[i]);

			// Directories are listed with the path suffix and skip the name, hidden and type
			// filters.
			if (f.isDirectory()) {
				v.addElement(f.getName() + getPathSuffix());
				continue;
			}
			if (!f.isFile() || !isNameAllowed(f.getName()) || !includeHidden && isHiddenFile(f))
				continue;

			if (allowedTypes.size() != 0)
				// file type not allowed
				if (!allowedTypes.contains(getExtension(f.getName())))
					continue;
			v.addElement(f.getName());
		}
		return v;
	}
		
	







	/**
	 * list all files and dirs
	 *
	 * @return 	Vector containing all files and folders in currentDir
	 */
	public Vector listAll() {
		return listEntries(0, 0);
	}

	/**
	 * Lists the entries of currentDir, preceded by the special links and the path elements.
	 *
	 * @param start	index of the first file to add
	 * @param n	maximum number of files to add, 0 for all
	 *
	 * @return 	Vector of listing lines
	 */
	public Vector listEntries(int start, int n) {
		// Privileges are requested for every platform type other than 2 and 3 before properties or
		// files are read.
		if (getPlatformType() != 2
			&& getPlatformType() != 3) {
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
			PrivilegeManager.enablePrivilege("UniversalConnect");
			PrivilegeManager.enablePrivilege("UniversalAccept");
			PrivilegeManager.enablePrivilege("UniversalExecAccess");
		}
		DateFormat formatter = new SimpleDateFormat("MM-dd-yy HH:mm");

		File f = null;
		Vector v = new Vector(); // all files and dirs
		int index = 0;
		String indent = "";

		// add a link to the desktop
		if ((isWindowsHost() || isClassicMacOs()) && !isNetscapeJvm()) {
			// Listing lines have three fields, name, size and date, joined by FIELD_SEPARATOR;
			// special links leave size and date blank. index counts the lines added ahead of the
			// directories.
			v.addElement("?DESKTOP" + FIELD_SEPARATOR + " " + FIELD_SEPARATOR + " ");
			index++;
		}

		// add a link to windows my docs
		if (isWindowsHost() && !isNetscapeJvm()) {
			v.addElement("?MYDOCS" + FIELD_SEPARATOR + " " + FIELD_SEPARATOR + " ");
			index++;
		}
		if (isMacOsX()) {
			v.addElement("?HOME" + FIELD_SEPARATOR + " " + FIELD_SEPARATOR + " ");
			index++;
		}
		// add a link to the network neighborhood
		if (isWindowsHost() && !isNetscapeJvm()) {
			v.addElement("?NETHOOD" + FIELD_SEPARATOR + " " + FIELD_SEPARATOR + " ");
			index++;
		}

		// add a link to the root directory
		if (isAppleJvm() || isWindowsHost())
			v.addElement("?" + getPathSuffix() + FIELD_SEPARATOR + "0" + FIELD_SEPARATOR + "-");
		else
			v.addElement(getPathSuffix() + FIELD_SEPARATOR + "0" + FIELD_SEPARATOR + "-");
		index++;
		// Each path level adds one "|" to indent, so the length of indent gives an entry's depth.
		indent = indent + "|";

		// on windows, the top level lists the drives
		if (isWindowsHost() && currentDir.toString().equals("\\")) {
			String[] s = getRoots();
			for (int i = 0; i < s.length; i++) {
				// Each root loses its last character and gets a backslash appended. The drive list
				// is returned on its own, without any files.
				s[i] = "??" + indent + "\\" + s[i].substring(0, s[i].length() - 1) + "\\" + FIELD_SEPARATOR + "0" + FIELD_SEPARATOR + "-";
				v.addElement(s[i]);
			} // for
			return v;
		}

		// now tag the directory we're in
		String[] names = null;
		if (isWindowsHost() && currentDir.toString().length() == 3 && getPlatformType() == 0)
			names = listNamesViaBatch(currentDir.toString());
		else
			names = currentDir.list(); // list files, dirs

		String sl = new File(getCurrentPath()).getAbsolutePath();
		// Every character of getPathSuffix acts as a delimiter and empty elements are skipped, so
		// each token is one path element.
		StringTokenizer semi = new StringTokenizer(sl, getPathSuffix());
		String curPath = "";
		curPath = curPath + (getPathSuffix());
		while (semi.hasMoreTokens()) {
			String next = semi.nextToken();
			curPath = curPath + next + (getPathSuffix());
			if (isWindowsHost() || isAppleJvm()) {

				// check to see if the current path element is a Root ?
				boolean isRoot = false;
				// A backslash is appended so a drive element can equal a root written with a
				// trailing backslash. The comparison ignores case.
				if (isWindowsHost())
					next += "\\";
				String[] roots = getRoots();
				for (int i = 0; i < roots.length; i++) {
					if (next.equalsIgnoreCase(roots[i].toLowerCase()))
						isRoot = true;
				}

				if (isRoot)
					v.addElement("??" + indent + curPath + FIELD_SEPARATOR + "0" + FIELD_SEPARATOR + "-");
				else
					v.addElement("???" + indent + curPath + FIELD_SEPARATOR + "0" + FIELD_SEPARATOR + "-");
			} else {
				v.addElement("???" + indent + curPath + FIELD_SEPARATOR + "0" + FIELD_SEPARATOR + "-");
			} // else
			indent = indent + "|";
			index++;
		} // while

		/*******************************************************************************
		 *		adds a list of all the files in this directory
		 ******************************************************************************/
		if (names != null) {
			int[] indeces = null;
			// Sorting by name is the default; the other fileIndex values replace the order built
			// here.
			indeces = FileSorter.sortIndices(names);

			// different sort methods cause different tokens to be used by FileSorter
			if (fileIndex == 1) {
				String[] s = new String[names.length];
				for (int i = 0; i < names.length; i++) {
					String name = "";
					if (currentDir.toString().endsWith(fileSeparator))
						name = (currentDir.toString() + names[i]);
					else
						name = (currentDir.toString() + fileSeparator + names[i]);
					long l = (new File(name)).length();
					s[i] = l + "";
					// Sizes are left-padded with spaces to 10 characters so the string sort in
					// FileSorter follows numeric order. For example, "512" sorts before "1024"
					// once both are padded. This holds while a size has at most 10 digits.
					while (s[i].length() < 10)
						s[i] = " " + s[i];
				} // for
				indeces = FileSorter.sortIndices(s);
			}

			else if (fileIndex == 2) {
				String[] s = new String[names.length];
				for (int i = 0; i < names.length; i++) {
					String name = "";
					if (currentDir.toString().endsWith(fileSeparator))
						name = (currentDir.toString() + names[i]);
					else
						name = (currentDir.toString() + fileSeparator + names[i]);
					long l = new java.io.File(name).lastModified();
					s[i] = l + "";
					// Modification times are padded to 15 characters for the same reason, so a
					// string sort orders them by time.
					while (s[i].length() < 15)
						s[i] = " " + s[i];
				} // for
				indeces = FileSorter.sortIndices(s);
			} else if (fileIndex == 3) {
				String[] s = new String[names.length];
				for (int i = 0; i < names.length; i++) {
					String name = "";
					if (currentDir.toString().endsWith(fileSeparator))
						name = (currentDir.toString() + names[i]);
					else
						name = (currentDir.toString() + fileSeparator + names[i]);
					String ext = getExtension(name);
					s[i] = ext + "";
					while (s[i].length() < 10)
						s[i] = " " + s[i];
				} // for
				indeces = FileSorter.sortIndices(s);
			} // else if

			if (!sortAscending) {
				int x = indeces.length - 1;
				for (int i = 0; i < x; i++) {
					// Reverses the sorted order in place by swapping from both ends with XOR. The
					// condition i < x keeps the two slots distinct, since XOR-swapping a slot with
					// itself would zero it; with an odd length the middle entry stays put.
					indeces[i] = indeces[i] ^ indeces[x];
					indeces[x] = indeces[x] ^ indeces[i];
					indeces[i] = indeces[i] ^ indeces[x];
					x--;
				}
			} // if descending

			String s = currentDir.toString();
			// The parent is currentDir cut at its last path suffix. If no separator remains, one
			// is appended so the parent is a root rather than a bare name.
			s = s.substring(0, s.lastIndexOf(getPathSuffix()));
			if (s.lastIndexOf(fileSeparator) == -1) {
				s = s + fileSeparator;
			}
			parentDir = new File(s);

			// keep a count of files added to this LIST
			int count = 0;
			int total = 0;

			for (int i = 0; i < names.length; i++) {

				if (currentDir.toString().endsWith(fileSeparator))
					f = new File(currentDir.toString() + names[indeces[i]]);
				else
					f = new File(currentDir.toString() + fileSeparator + names[indeces[i]]);

				if (!includeHidden && isHiddenFile(f))
					continue;
				if (f.isDirectory()) {

					if (!isNameAllowed(f.getName()))
						continue;

					String name = f.getName() + getPathSuffix();
					String special = "";

					// Entries directly under /Volumes on Mac OS X, or under / on classic Mac OS,
					// get the "??" prefix also used for roots.
					if (isMacOsX() && currentDir.toString().equals("/Volumes"))
						special = "??";
					else if (isClassicMacOs() && currentDir.toString().equals("/"))
						special = "??";

					// insert dirs before the files
					if (isAppending())
						v.insertElementAt(special + indent + name + FIELD_SEPARATOR + "0" + FIELD_SEPARATOR + "-", index);
					else
						v.insertElementAt(special + indent + name + FIELD_SEPARATOR + (humanSizes ? SizeFormatter.formatSize(f.length()) : f.length() + "") + FIELD_SEPARATOR + formatter.format(new Date(f.lastModified())), index);
					index++;

				} // if dir

				// add a file
				else if (isNameAllowed(f.getName()))
					if (allowedTypes.size() == 0 ||
						allowedTypes.contains(getExtension(f.getName())) ||
						allowedTypes.contains("*")
							) {
					// restrict number added if applicable
					if (n == 0 || total >= start && count < n) {
						// When appending, size and date are written as "0" and "-" instead of real
						// values.
						if (isAppending())
							v.addElement(indent + f.getName() + FIELD_SEPARATOR + "0" + FIELD_SEPARATOR + "-");
						else
							v.addElement(indent + f.getName() + FIELD_SEPARATOR + (humanSizes ? SizeFormatter.formatSize(f.length()) : f.length() + "") + FIELD_SEPARATOR + formatter.format(new Date(f.lastModified())));

						count++;
					} // if within range
					// total counts every allowed file, in range or not, so it is the position
					// compared against start.
					total++;

				} // if ends with allowed extension...
			} // for

		} // if names != null
		return v;
	} // listEntries




	/**
	 *  Returns true if the specified file or folder passes the name filters
	 *
	 * @param name	String the name of the file to check, including extension, but not path
	 */
	boolean isNameAllowed(String name) {

		// Names of three characters or fewer skip the hidden-path test.
		if (!includeHidden && name.length() > 3 && isHiddenPath(name))
			return false;
		Enumeration enume = excludePatterns.elements();
		while (enume.hasMoreElements()) {
			String pattern = enume.nextElement().toString();
			// The first matching pattern decides. With exclusiveFilter a match lets the name
			// through, otherwise a match hides it. Enumeration order does not change the outcome.
			if (matchesPattern(name, pattern)) {
				// if we're listing only what matches the pattern
				// then we wouldn't of gotten here unless there was a match
				if (exclusiveFilter)
					return true;
				else
					return false;
			}
		}

		// no pattern matched
		return(!exclusiveFilter);

	}

	public static void main(String[] args) {
		System.out.println(queryDesktopPath());
	
	}

	/**
	 * Tests if a string matches a pattern
	 *
	 * @param text	String string to be held up to the pattern
	 * @param pattern	String pattern, containing asterisks, to match against
	 */
	static boolean matchesPattern(String text, String pattern) {

		StringTokenizer tokens = new StringTokenizer(pattern, "*");
		int n = tokens.countTokens();

		// A pattern that is empty or made only of asterisks has no tokens and matches any text.
		if (n == 0)
			return(true);

		// If there are multiple tokens , divide and recurse
		// Ex. "*abc*def*ghi*" --> "abc", "def", "ghi" --->"*abc*", "*def*", "*ghi*"
		else if (n >= 2) {
			boolean matchesPt1 = true;
			boolean matchesPt2 = false;
			boolean matchesMiddle = true;
			boolean startsWithStar = pattern.startsWith("*");
			boolean endsWithStar = pattern.endsWith("*");

			String curPattern = "";
			String curText = "";

			// This section handles the first pattern, also tests if the text begins with
			// this pattern.  First we surround the pattern with stars on both sides,
			// unless the pattern already begins with a star.  Then recursively call
			// this function again to test for a match.

			curPattern = tokens.nextToken();
			// Without a leading asterisk the first token must start the text. For example, with
			// "a*b" against "axb", "a*" matches, then "*b" is tested on the rest, "xb".
			matchesPt1 = matchesPattern(text, (startsWithStar ? "*" : "") + curPattern + "*");

			if (text.indexOf(curPattern) != -1) {
				// Each token consumes text up to the end of its first occurrence, and later tokens
				// are only looked for after it.
				curText = text.substring(text.indexOf(curPattern) + curPattern.length());
			}

			else {
				return matchesPt1; // if this case fails, subsequent cases fail also.
			}

			// Now the 'middle' section, tests the patterns which have an asterisk before and after.

			for (int x = 1; x < (n - 1); x++) {
				curPattern = tokens.nextToken();
				matchesMiddle = matchesMiddle && matchesPattern(curText, "*" + curPattern + "*");

				if (curText.indexOf(curPattern) != -1)
					curText = curText.substring(curText.indexOf(curPattern) + curPattern.length());
				else
					return matchesPt1 && matchesMiddle;
			}

			// Now the final pattern, looking for a terminating pattern at the end of the text

			curPattern = tokens.nextToken();
			// Without a trailing asterisk the last token must end the remaining text.
			matchesPt2 = matchesPattern(curText, "*" + curPattern + (endsWithStar ? "*" : ""));

			return matchesPt1 && matchesMiddle && matchesPt2;
		} // if multiple tokens

		boolean x = pattern.startsWith("*");
		boolean y = pattern.endsWith("*");

		// With one token, stars at both ends mean contains, a leading star means ends with, a
		// trailing star means starts with, and no star means equal.
		if (x && y)
			return text.indexOf(pattern.substring(1, pattern.length() - 1)) != -1;
		else if (x)
			return text.endsWith(pattern.substring(1, pattern.length()));
		else if (y)
			return text.startsWith(pattern.substring(0, pattern.length() - 1));
		else if (pattern.indexOf("*") == -1)
			return text.equals(pattern);
		return false;
	} // wildcard



	public void setRootLabel(String rootLabel) {
		this.homePath = rootLabel;

	}

	public void setPrefix(String lastPath2) {
		this.lastPath = lastPath2;

	}

	public String getRootLabel() {
		return homePath;
	}

	/** tries to determine the number of a month (starting at 1) from it's name */
	String monthNumber(String s) {
		// Matching ignores case and returns two digits, so "may" gives "05". An unknown name gives
		// an empty string.
		String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

		for (int i = 0; i < months.length; i++)
			if (months[i].toLowerCase().compareTo(s.toLowerCase()) == 0) {
				String x = (i + 1) + "";
				while (x.length() < 2)
					x = "0" + x;
				return x;
			} // if

		return "";
	}

	/** returns the stored resume position of the matching entry, or 0 */
	public long getResumeOffset(int type, String server, String user, String remotePath, String localPath) {
		long offset = 0L;
		// Entries are lines of the form type;server;user;remotePath;localPath;offset. A stored
		// line matches when it starts with this key, and the first match gives the offset.
		String key = type + ";" + server + ";" + user + ";" + remotePath + ";" + localPath + ";";
		try {
			Vector entries = loadResumeEntries();
			for (int i = 0; i < entries.size(); i++) {
				String entry = (String) entries.elementAt(i);
				if (entry.startsWith(key))
					return Long.parseLong(entry.substring(entry.lastIndexOf(";") + 1, entry.length()));
			}
			return offset;
		} catch (Exception e) {
			listener.display(e);
		}
		return offset;
	}

	public boolean hasResumeEntry(int type, String server, String user, String remotePath, String localPath) {
		String key = type + ";" + server + ";" + user + ";" + remotePath + ";" + localPath + ";";
		try {
			Vector entries = loadResumeEntries();
			for (int i = 0; i < entries.size(); i++) {
				if (((String) entries.elementAt(i)).startsWith(key))
					return true;
			}
			return false;
		} catch (Exception e) {
			listener.display(e);
			return false;
		}
	}

	/** removes all matching entries from resume.dat */
	public void removeResumeEntry(int type, String server, String user, String remotePath, String localPath) throws Exception {
		if (getPlatformType() != 2
			&& getPlatformType() != 3) {
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
			PrivilegeManager.enablePrivilege("UniversalConnect");
			PrivilegeManager.enablePrivilege("UniversalAccept");
			PrivilegeManager.enablePrivilege("UniversalExecAccess");
		}
		String key = type + ";" + server + ";" + user + ";" + remotePath + ";" + localPath + ";";
		String fileName = getAppDataDirectory() + getPathSuffix() + "resume.dat";
		Vector entries = loadResumeEntries();
		for (int i = 0; i < entries.size(); i++) {
			if (((String) entries.elementAt(i)).startsWith(key)) {
				entries.removeElementAt(i);
				// Steps back so the entry shifted into slot i is also checked; every matching
				// entry is removed.
				i--;
			}
		}
		// The file is rewritten with the whole remaining list.
		ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(fileName));
		stream.writeObject(entries);
		stream.flush();
		stream.close();
	}

	public boolean addResumeEntry(int type, String server, String user, String remotePath, String localPath, long offset) {
		String entry = type + ";" + server + ";" + user + ";" + remotePath + ";" + localPath + ";" + offset;
		try {
			saveResumeEntry(entry);
			return true;
		} catch (Exception e) {
			listener.display(e);
			return false;
		}
	}

	/** appends an entry to resume.dat */
	void saveResumeEntry(String entry) throws Exception {
		if (getPlatformType() != 2
			&& getPlatformType() != 3) {
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
			PrivilegeManager.enablePrivilege("UniversalConnect");
			PrivilegeManager.enablePrivilege("UniversalAccept");
			PrivilegeManager.enablePrivilege("UniversalExecAccess");
		}
		String fileName = getAppDataDirectory() + getPathSuffix() + "resume.dat";
		// The whole list is read and written back with the new entry at the end. If resume.dat
		// cannot be read, it is replaced by a file holding only this entry.
		Vector entries = loadResumeEntries();
		entries.addElement(entry);
		FileOutputStream out = new FileOutputStream(fileName);
		try {
			ObjectOutputStream stream = new ObjectOutputStream(out);
			stream.writeObject(entries);
			stream.close();
		} finally {
			out.close();
		}
	}

	/** reads the entries of resume.dat, or an empty list if it can't be read */
	Vector loadResumeEntries() {
		if (getPlatformType() != 2
			&& getPlatformType() != 3) {
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
			PrivilegeManager.enablePrivilege("UniversalConnect");
			PrivilegeManager.enablePrivilege("UniversalAccept");
			PrivilegeManager.enablePrivilege("UniversalExecAccess");
		}
		String fileName = getAppDataDirectory() + getPathSuffix() + "resume.dat";
		Vector entries;
		try {
			// Any failure to open or read the file, including a missing file, yields an empty list
			// rather than an exception.
			FileInputStream in = new FileInputStream(fileName);
			try {
				ObjectInputStream stream = new ObjectInputStream(in);
				entries = (Vector) stream.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			entries = new Vector();
		}
		return entries;
	}

	Vector getCachedListing(String s) {
		if (cache.containsKey(s))
			return(Vector) cache.get(s);
		else
			return null;
	} // getCachedListing

	private String identity(String s) throws Exception {
		return s;
	}

	/** Replaces spaces with underscores */
	public String spacesToUnderscores(String s) {
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == ' ')
				c[i] = '_';

		}
		return new String(c);
	} // spaces to underscores



	/** Replaces accented letters and some punctuation in a file name */
	public String removeAccents(String s) {
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// The ranges are Latin-1 code points; for example, 224 to 229 cover the accented
			// lowercase a's. Quotes, hyphen and comma become spaces and a colon becomes an
			// underscore. A backslash becomes an underscore only off Windows.
			if (c[i] >= 224 && c[i] <= 229)
				c[i] = 'a';
			else if (c[i] >= 232 && c[i] <= 235)
				c[i] = 'e';
			else if (c[i] >= 192 && c[i] <= 198)
				c[i] = 'A';
			else if (c[i] >= 200 && c[i] <= 203)
				c[i] = 'E';
			else if (c[i] == 231)
				c[i] = 'c';
			else if (c[i] == 199)
				c[i] = 'C';
			else if (c[i] >= 210 && c[i] <= 214)
				c[i] = 'O';
			else if (c[i] >= 242 && c[i] <= 246)
				c[i] = 'o';
			else if (c[i] >= 204 && c[i] <= 207)
				c[i] = 'I';
			else if (c[i] >= 236 && c[i] <= 239)
				c[i] = 'i';
			else if (c[i] >= 217 && c[i] <= 220)
				c[i] = 'U';
			else if (c[i] >= 249 && c[i] <= 252)
				c[i] = 'u';
			else if (c[i] == '"' || c[i] == '\'' || c[i] == '-' || c[i] == ',')
				c[i] = ' ';
			else if (c[i] == ':')
				c[i] = '_';
			else if (!isWindowsHost() && (c[i] == '\\'))
				c[i] = '_';
		} // for
		return new String(c);
	} // remove accents

	/** refresh our value and return it */
	public String refreshValue(boolean wait) {

		if (wait) {

			try {
				parseCurrentDir();
			}

			catch (Exception e) {
				// refreshValue(false) skips parsing and hands the cached value to reconnect. If
				// that succeeds the refresh runs again, but its result is not used and cachedValue
				// is returned below.
				if (retryOnError && reconnect(refreshValue(false))) {

					refreshValue(wait);
				}

				else {
					listener.display(e);
					busy = false;
					fireStatusEvent();
					connecting = true;
					return null;
				}
			} // catch
		} // if wait

		// the root directory is returned as an empty string
		if (!cachedValue.equals(getPathSeparator()))
			return cachedValue;
		return "";
	} // method get

	public String getValueNow() {
		return refreshValue(true);

	} // refresh and return

} // class end
