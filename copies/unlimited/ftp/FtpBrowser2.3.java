/*
 * Keeps client-side caches for an FTP browser: remote directory listings, per-path remote sizes
 * and dates, and local directory byte totals and entry counts. Local files are compared with
 * remote ones, and unchanged files are dropped before a transfer. Remote listings are read by
 * opening a list data stream on the connection and copying it to a temp file on a separate thread.
 * The lines are then read back from that file. Remote size or date lookups that miss the cache
 * change into the parent directory, call listCurrentFiles, and change back, so they move the
 * connection's working directory for a while. listCurrentFiles uses connectionState to retry once
 * after a reconnect without recursing further.
 */
package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.SocketException;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.security.PrivilegeManager;
import unlimited.transfer.FileTransfer;
import unlimited.util.tasks.BusyTask;

/**
 * Each lookup checks a Hashtable first. Entries are added but never removed here, so cached values
 * stay until the instance is discarded.
 */
public class FtpBrowser2 {

	
	boolean connected2 = false;
	/**
	 * Values 2, 3 and 4 make listCurrentFiles use formatListing, and value 2 also makes
	 * getCachedFileSize report 0 for every path.
	 */
	int transferMode = 1;
	public final static int LOCATION_DESKTOP = 1;
	public final static int FORMAT_NONE = 0;
	public final static int CHANNEL_CONTROL = 4;
	public final static int CHANNEL_DATA = 0;

	/**
	 * Hashtable containing the cached value of
	 * the directory listings
	 */
	Hashtable cache = new Hashtable();
	/**
	 * size cache
	 */
	Hashtable attributeCache = new Hashtable();
	
	/**
	 * date cache
	 */
	Hashtable createdDirectories = new Hashtable();

	/**
	 * known directory paths
	 */
	Hashtable directoryPaths = new Hashtable();
	/**
	 * The data structure containing the sizes of local directories.
	 */
	public Hashtable bookmarks = new Hashtable();
	/**
	 * The data structure containing file counts of listed directories.
	 */
	public Hashtable dirCounts = new Hashtable();
	/**
	 * When true, filterUnchanged also compares modification dates, so a same-size local file that
	 * is newer is kept.
	 */
	boolean autoRefresh = true;
	/**
	 * Used by filterUnchanged as a date tolerance in minutes.
	 */
	int retryCount = 0;
	Vector fileList = new Vector();

	boolean cancelled2 = false;
	
	// receives the status output
	transient FtpListener listener = null;
	

	/**
	 * Compared against private-network prefixes before listCurrentFiles attempts a reconnect.
	 */
	String host = "";

	
	FtpConnection connection;
	String currentPath;

	String lastPath = "";
	
	int fileLimit = -1;

	/**
	 * When true, listDirectory2 reconnects and relists after a failed listing.
	 */
	boolean retryOnError = false;
	public final static int FLAG_HIDDEN = 1;
	public final static int FLAG_READONLY = 4;
	

	/**
	 * Connection state. Set to 1 while the listing is retried
	 * after a reconnect.
	 */
	int connectionState = 0;
	

	private boolean binaryMode = false;
	


	String remoteHome = "";
	String encodingName = "";

	public final static String CURRENT_DIR = "?";
	private boolean busy = false;
	private boolean busy2 = false;
	

	/**
	 * When true, listDirectory2 requests the listing with the "-a" option.
	 */
	private boolean hasXpPrivileges = false;
	
	private long bytesSent = 0;

	
	/**
	 * Filters existing files from the specified vector
	 * @param v the vector containing the available files.
	 */
	Vector filterUnchanged(Vector v) {

		// Remote directory that the local base path maps onto; a trailing separator is added below
		// if missing.
		String currentRemotePath = refreshValue(false);

	
		// Elements are removed in place, so i is stepped back after each removal to avoid skipping
		// the next entry.
		for (int i = 0; i < v.size(); i++) {
			String currentItem = v.elementAt(i).toString();
			String targetPath = "";

			/* get local part of the path */
			String currentLocalItem = currentItem.substring(getLocalBasePath().length(), currentItem.length());

			// Turns backslash-separated local parts into forward slashes, e.g. "\docs\a.txt"
			// becomes "/docs/a.txt", so they can be appended to a remote path.
			if (getPathSuffix().compareTo("\\") == 0) {
				currentLocalItem = currentLocalItem.replace(getPathSuffix().charAt(0), '/');
			}
			if (!currentRemotePath.endsWith(this.getPathSeparator())) {
				currentRemotePath = currentRemotePath + this.getPathSeparator();
			}

			if (currentLocalItem.startsWith(this.getPathSeparator())) {
				currentLocalItem = currentLocalItem.substring(1, currentLocalItem.length());
			}

			// With remote base "/home/" and local part "docs/a.txt" this gives "/home/docs/a.txt",
			// the key used by both caches.
			String searchPath = currentRemotePath + currentLocalItem;

			// A missing local file gives 0 and an unresolved remote size gives -1, so those pairs
			// never match; with transferMode 2 only empty or missing local files match.
			if (getCachedFileSize(searchPath) == getLocalFileSize(currentItem)) {
				boolean sizeMatched = false;

				if (autoRefresh) {
					// With retryCount 3 the tolerance is 180000 ms; with 0 the remote date is used
					// as is.
					long timeSlot = 1000 * 60 * retryCount; // tolerance in minutes
					Date localTime = getCachedDate(searchPath);

					Date remoteTime = localTime == null ? null : new Date(localTime.getTime() - timeSlot);

					// The file is kept if there is no cached remote date or the local file was
					// modified after the remote date minus the tolerance.
					if (remoteTime == null || getLocalFileDate(v.get(i).toString()).after(remoteTime)) {
						// local file is newer than the remote one,
						// do not remove it from the list
						sizeMatched = true;
					}
				}
				// Removed only when sizes match and either autoRefresh is off or the local file is
				// not newer.
				if (!sizeMatched) {
					v.removeElementAt(i);
					i--;

				}
			}

		}

		return v;
	}

	long getLocalFileSize(String item) {
		// Netscape privileges are requested on every platform type except 2 and 3 before touching
		// the local file system.
		if (getPlatformType() != 2 && getPlatformType() != 3) {
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
			PrivilegeManager.enablePrivilege("UniversalConnect");
			PrivilegeManager.enablePrivilege("UniversalAccept");
			PrivilegeManager.enablePrivilege("UniversalExecAccess");

		}

		/* return empty size on floppy */
		if (item.equalsIgnoreCase("a:")) {
			return 0;
		}

		File f = new File(item);
		// A missing file also yields 0, so it cannot be told apart from an empty file by the
		// return value.
		if (!f.exists()) {
			return 0;
		}

		return new File(item).length();
	}

	long getCachedFileSize(String path) {
		if (transferMode == 2) {
			return 0;
		}

		if (attributeCache.containsKey(path)) {
			return ((Long) attributeCache.get(path)).longValue();
		}
		// The path must contain '/', otherwise the substring call below throws; for
		// "/home/docs/a.txt" the parent is "/home/docs".
		String filepart = path.substring(path.lastIndexOf('/') + 1, path.length());
		String parentPath = path.substring(0, path.lastIndexOf("/"));
		if (!ensureDirectory(parentPath)) {
			return -1;
		}

		if (!(cache.containsKey(parentPath) && attributeCache.containsKey(path))) {

			// fetch new listing

			String oldPath = refreshValue(false);
			// The working directory is restored to the path read before the change; if changing
			// into the parent fails, no listing is made and -1 follows.
			if (changeDirectory(parentPath)) {
				listCurrentFiles();
				changeDirectory(oldPath);

			}
		}

		if (attributeCache.containsKey(path)) {
			return ((Long) attributeCache.get(path)).longValue();
		} else {
			// -1 means the size is still unknown after the listing attempt.
			return -1;
		}

	}

	Date getLocalFileDate(String item) {
		if (getPlatformType() != 2 && getPlatformType() != 3) {
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
			PrivilegeManager.enablePrivilege("UniversalConnect");
			PrivilegeManager.enablePrivilege("UniversalAccept");
			PrivilegeManager.enablePrivilege("UniversalExecAccess");

		}

		/* return current date for a drive root */
		if (this.isWindowsHost() && item.endsWith(":") && item.length() == 2) {
			return new Date();
		}

		File f = new File(item);
		if (!f.exists()) {
			// A missing file also gets the current time, which makes it look newer than most
			// cached remote dates in filterUnchanged.
			return new Date();

		}

		return new Date(new File(item).lastModified());
	}

	public int countFiles(String directory, BusyTask p) {

		// A cached count returns immediately without touching the byte total in bookmarks.
		if (dirCounts.containsKey(directory)) {

			return ((Integer) dirCounts.get(directory)).intValue();
		}
		long size = 0;

		Vector v = null;
		try {
			v = listDirectory(directory, p);
		} catch (Exception ex) {
			// A failing listing is treated as an empty directory, giving a count of 0.
			v = new Vector();
		}

		for (int j = 0; j < v.size(); j++) {
			// Byte sizes are summed from the local file lengths of the returned entries.
			size += new File(v.elementAt(j).toString()).length();

		}

		// The byte total is stored only if none exists yet and the task was not cancelled, so an
		// interrupted scan leaves no partial total.
		if (!(bookmarks.containsKey(directory) || (p != null && p.isCancelled()))) {
			bookmarks.put(directory, new Long(size));
		}

		// The count is cached only for a finished scan, but the possibly partial count is still
		// returned.
		if (p == null || !p.isCancelled()) {
			dirCounts.put(directory, new Integer(v.size()));
		}
		return v.size();

	}

	/**
	 * Returns the size of a local directory
	 * 
	 * @param directory
	 * @return
	 */
	public long getDirectorySize(String directory) {
		if (bookmarks.containsKey(directory)) {

			return ((Long) bookmarks.get(directory)).longValue();
		}
		long size = 0;

		Vector v = null;
		try {
			// A failing local scan counts as an empty directory with size 0.
			v = collectLocalFiles(directory);
		} catch (Exception ex) {
			v = new Vector();
		}

		for (int j = 0; j < v.size(); j++) {
			size += new File(v.elementAt(j).toString()).length();

		}

		// An existing count from countFiles is kept, while the byte total below is always
		// overwritten.
		if (!(dirCounts.containsKey(directory))) {
			dirCounts.put(directory, new Integer(v.size()));
		}

		bookmarks.put(directory, new Long(size));
		return size;

	}

	/**
	 * Expands a set of paths into the files they contain
	 * @param paths the input paths
	 */
	public Vector expandPaths(Vector paths) {
		Vector expanded = new Vector();

		for (int i = 0; i < paths.size(); i++) {
			try {
				// A path that fails is reported to the listener and skipped, so the listener must
				// be set; the remaining paths are still expanded.
				expanded = appendVector(expanded, collectFiles((String) paths.elementAt(i), null, false));
			} catch (Exception ex) {
				listener.display(ex);

			}
		}

		return expanded;
	}

	/**
	 * Returns the total size of the paths passed in the first parameter.
	 * 
	 * @param paths
	 *            a vector of paths of which the size should be determined
	 * 
	 */
	public long getTotalSize(Vector paths) {
		// provide unlimited security credentials
		if (getPlatformType() != 2 && getPlatformType() != 3) {
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
			PrivilegeManager.enablePrivilege("UniversalConnect");
			PrivilegeManager.enablePrivilege("UniversalAccept");
			PrivilegeManager.enablePrivilege("UniversalExecAccess");

		}
		// Each path goes through getDirectorySize, so repeated calls reuse the cached totals.
		long totalSize = 0;
		int currentPath;
		for (currentPath = 0; currentPath < paths.size(); currentPath++) {
			totalSize += getDirectorySize(paths.elementAt(currentPath).toString());

		}

		return totalSize;

	}

	public long getTotalFileLength(Vector paths) {
		/* provide unlimited security credentials */
		if (getPlatformType() != 2 && getPlatformType() != 3) {
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
			PrivilegeManager.enablePrivilege("UniversalConnect");
			PrivilegeManager.enablePrivilege("UniversalAccept");
			PrivilegeManager.enablePrivilege("UniversalExecAccess");
		}
		// Each path is resolved through getCachedFileSize, which may list remote directories; a
		// path whose size stays unknown adds -1.
		long totalSize = 0;
		int currentPath;
		for (currentPath = 0; currentPath < paths.size(); currentPath++) {
			totalSize += getCachedFileSize(paths.elementAt(currentPath).toString());

		}

		return totalSize;

	}

	/**
	 * Counts the entries found in the given paths.
	 * 
	 * @param paths
	 *            all files and directories for which the content should be
	 *            determined
	 * 
	 */

	public int countEntries(Vector paths) {
		// Integer.MAX_VALUE as the limit means every path is counted.
		return countEntriesUpTo(paths, null, Integer.MAX_VALUE);
	}

	public int countEntriesUpTo(Vector paths, BusyTask p, int limit) {

		/* provide unlimited security credentials */
		if (getPlatformType() != 2 && getPlatformType() != 3) {
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
			PrivilegeManager.enablePrivilege("UniversalConnect");
			PrivilegeManager.enablePrivilege("UniversalAccept");
			PrivilegeManager.enablePrivilege("UniversalExecAccess");
		}
		int totalEntries = 0;
		// The limit is checked before each path, so the result can exceed it: with limit 10 and
		// counts 8 and 5 the total is 13.
		for (int currentPath = 0; currentPath < paths.size() && totalEntries <= limit; currentPath++) {
			totalEntries += countFiles(paths.elementAt(currentPath).toString(), p);

		}
		return totalEntries;

	}

	Date getCachedDate(String path) {
		if (this.createdDirectories.containsKey(path)) {
			return (Date) createdDirectories.get(path);
		}

		String filepart = path.substring(path.lastIndexOf('/') + 1, path.length());
		String parentPath = path.substring(0, path.lastIndexOf("/"));
		if (!ensureDirectory(parentPath)) {
			return null;
		}

		// Unlike getCachedFileSize, a new listing is fetched only when the parent directory's
		// listing is not cached yet.
		if (!cache.containsKey(parentPath)) {
			String oldPath = refreshValue(false);
			if (changeDirectory(parentPath)) {
				listCurrentFiles();
				changeDirectory(oldPath);

			}
		}
		if (createdDirectories.containsKey(path)) {
			return (Date) createdDirectories.get(path);
		} else {
			// null makes filterUnchanged keep the file.
			return null;
		}

	}

	public Vector listCurrentFiles() {
	Vector list =null;
		try {

			// Modes 2, 3 and 4 use the raw info listing from formatListing; others use
			// getFormattedListing.
			if ((transferMode == 3) || (transferMode == 2) || (transferMode == 4)) {
				list = formatListing();

			} else {
				list = getFormattedListing();

			}
			// The listener must be set, otherwise the resulting exception makes this method return
			// null.
			listener.showStatus2(connection.getLastReply());
			/* retry the listing with the opposite setting */
			if (list == null && this.connectionState == 0) {
				// The toggled resume setting is kept afterwards, both here and on the connection.
				setResume(!isResumeEnabled());
				connection.setResume(isResumeEnabled());
				if ((transferMode == 3) || (transferMode == 2) || (transferMode == 4)) {
					list = formatListing();

				} else {
					list = getFormattedListing();

				}
				listener.showStatus2(connection.getLastReply());

			}

			/* final attempt after reconnecting */

			if (list == null && this.connectionState == 0) {

				/* only attempt if current host is not in a private network */
				if ((!host.startsWith("192.168.")) && (!host.startsWith("10.0.")) && getSearchPattern() != null && !getSearchPattern().trim().equals("")) {
					resetConnection();
					// Setting state 1 before the recursive call makes that call skip both retry
					// blocks, so at most one reconnect happens.
					setConnectionState(1);
					connectAndLogin();
					list = listCurrentFiles();

				}

			}

			if (list == null && this.connectionState == 1) {
				// After a failed reconnect attempt the state returns to 0 so later calls may retry
				// again.
				setConnectionState(0);

			}
			return list;
		} catch (Exception ex) {

			return null;
		}

	}

	/**
	 * issues a listing and stores the reply into a file
	 * 
	 * @return a vector containing the file listing information returned by the
	 *         server
	 */

	public Vector readDirInfo() {
		Vector directoryListing = new Vector();

		// provide unlimited security credentials
		if (getPlatformType() != 2 && getPlatformType() != 3) {
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
			PrivilegeManager.enablePrivilege("UniversalConnect");
			PrivilegeManager.enablePrivilege("UniversalAccept");
			PrivilegeManager.enablePrivilege("UniversalExecAccess");
		}

		// When refreshing is not allowed, null is returned before any network access.
		if (!canRefresh()) {
			return null;
		}
		BufferedInputStream data = null;
		int response = 0;

		try {

			connection.beginTransfer();
			data = connection.openInfoList();
			listener.showStatus2(connection.getLastCommand() + "\n");

			listener.showStatus2(connection.getLastReply());

			// The same file name is reused on every call, so each listing overwrites the previous
			// one; the file is not deleted here.
			String outputFile = getTempDirectory() + getPathSuffix() + "dirinfo.txt";

			Thread listThread = new Thread(
					(new FileTransfer("", 0L, 0L, data, new BufferedOutputStream(new FileOutputStream(outputFile)))));
			listThread.start();

			// join waits for the copy to finish so the file is complete before it is read.
			listThread.join();
			listener.showStatus2(connection.getLastReply());
			BufferedReader in = new BufferedReader(new FileReader(outputFile));

			while (true) {
				String s = in.readLine();
				if (s == null) {
					break;
				}

				directoryListing.addElement(s);

			}

			in.close();

		} catch (SocketException ex) {

			// After a socket error null is returned, as for any other failure, not the lines read
			// so far.
			directoryListing = null;
			try {
				if (data != null) {
					data.close();
				}

			} catch (IOException ex2) {
				return null;
			}
		} catch (Exception ex) {
			return null;
		}

		return directoryListing;

	}

	public Vector listCurrent() {
		return listDirectory2(refreshValue(false));
	}

	public Vector listDirectory2(String directory) {
		Vector currentList = null;
		BufferedInputStream data = null;
		if (!canRefresh()) {
			return null;
		}

		// A cache hit returns the stored lines without any network access or privilege requests.
		if (this.cache.containsKey(directory)) {
			currentList = (Vector) cache.get(directory);

		} else {
			/* provide unlimited security credentials */
			if (getPlatformType() != 2 && getPlatformType() != 3) {
				PrivilegeManager.enablePrivilege("UniversalPropertyRead");
				PrivilegeManager.enablePrivilege("UniversalFileAccess");
				PrivilegeManager.enablePrivilege("UniversalConnect");
				PrivilegeManager.enablePrivilege("UniversalAccept");
				PrivilegeManager.enablePrivilege("UniversalExecAccess");
			}

			currentList = new Vector();

			int response = 0;

			try {

				connection.beginTransfer();
				connection.setResume(isResumeEnabled());
				if (hasXpPrivileges) {
					data = connection.openListWithOptions("-a");
				} else {
					data = connection.openList();
				}

				listener.showStatus2(connection.getLastCommand() + "\n");

				listener.showStatus2(connection.getLastReply());

				// Current time plus a random number keeps concurrent temp file names apart.
				String outputFile = getTempDirectory() + getPathSuffix() + (new Date()).getTime() + "" + Math.random() * 10000 + ".tmp";

				Thread listThread = new Thread(
						(new FileTransfer("", 0L, 0L, data, new BufferedOutputStream(new FileOutputStream(outputFile)))));
				listThread.start();

				listThread.join();
				// Only in states 0 and 4 is the pending reply read, and this requires the
				// connection to be an FtpClient.
				if (this.connectionState == 0 || connectionState == 4) {
					((FtpClient) connection).getPendingReply();

				}
				listener.showStatus2(connection.getLastReply());

				BufferedReader in = new BufferedReader(new FileReader(outputFile));
				try {
				while (true) {
					String s = in.readLine();
					if (s == null) {
						break;
					}
					currentList.addElement(s);

					// Lines starting with "d" are directory entries; their full paths are recorded
					// in directoryPaths.
					if (s.startsWith("d")) {
						/* remember the path of the listed directory */
						StringTokenizer st4 = new StringTokenizer(s);

						// The first token (the permission field) is skipped.
						st4.nextToken();

						String lastModified1 = st4.nextToken();

						// skip tokens until the month is reached
						while (this.monthNumber(lastModified1).compareTo("") == 0) {
							// Tokens are skipped until monthNumber returns a non-empty string. If
							// no token qualifies, nextToken throws and the whole listing returns
							// null.
							lastModified1 = st4.nextToken();

						}

						// The two tokens after the month field are skipped, and the rest of the
						// line up to the line end becomes the name, so names with spaces are kept.
						st4.nextToken();

						st4.nextToken();

						String item = st4.nextToken("\n\r\f").trim();

						String keyPath = directory + this.getPathSeparator() + item;

						this.directoryPaths.put(keyPath, keyPath);
					}

				}

				} finally {
					// The temp file is closed and deleted even if parsing throws.
					in.close();
					new File(outputFile).delete();
				}

				// In state 4 a 500 ms pause follows each fresh listing.
				if (this.connectionState == 4) {
					Thread.sleep(500);
				}

			} catch (SocketException ex) {

				try {
					if (data != null) {
						data.close();
					}

				} catch (IOException ex2) {
				}
				if (retryOnError) {
					if (reconnect(refreshValue(false))) {
						// The retry goes through listCurrent, which lists the path from
						// refreshValue(false) rather than the directory argument.
						return listCurrent();
					}

				}
				return null;

			} catch (Exception ex) {

				if (retryOnError) {
					if (reconnect(refreshValue(false))) {
						return listCurrent();
					}

				}
				return null;

			}

		}

		// Only successful listings are cached, so a failure is retried on the next call.
		if (currentList != null) {
			directoryPaths.put(directory, directory);
			cache.put(directory, currentList);
		}

		return currentList;
	}

	// describes the folder contents
	public Vector formatListing() {
		String currentPath = this.refreshValue(false);

		Vector outputFormat = new Vector();

		Vector findings = readDirInfo();
		if (findings == null) {
			// null from readDirInfo is passed on so listCurrentFiles can retry.
			return null;
		}

		for (int i = 0; i < findings.size(); i++) {

			// Each raw line gets the marker "<-<-" appended.
			outputFormat.addElement(findings.elementAt(i).toString() + "<" + "-" + "<" + "-");

		}
		return outputFormat;
	}

	/**
	 * returns the file listing in a structured form
	 * 
	 * @return
	 */
	public FileListData getFileListData() {

		// Parses the listing of the current remote path as reported by refreshValue(false).
		return parseListing(this.refreshValue(false));

	}
	
}
