/*
 * Turns FTP directory listings into sorted FileListData, renders them as '<'-separated display
 * rows, moves around the local file system, and sends raw, SITE and MDTM commands over an
 * FtpConnection. parseListing reads the lines returned by listCurrent and parses each one as a
 * Unix ls-style line, as a record when transferMode is 3, or as a DOS-style line. As a side effect
 * it fills attributeCache and createdDirectories. It keeps directories first, then links, then
 * files, with fileLimit choosing the sort key and sortAscending the direction. Local navigation
 * funnels into changeDirectory2, which normalises a path and sets currentDir and parentDir; the
 * start-path and drive methods only build paths for it. The three command methods share busy,
 * connectionState, retryOnError and connecting, and report through listener.
 */
package unlimited.ftp;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.security.PrivilegeManager;
import unlimited.common.util.ShortcutResolver;
import unlimited.common.util.SizeFormatter;

// FTP browser: parses directory listings, handles local paths and sends
// commands to the server.
public class FtpBrowser2 
    {

    /* static variables */
    public final static int FLAG_HIDDEN = 1;
    public final static int LEVEL_MAX = 3;
    public final static int FORMAT_NONE=0;
    public final static int MODE_SORT_BY_NAME=3;
    public static final int LOCATION_DESKTOP = 1;
    private int maxConnections = 2;
    private boolean cancelled = false;

    /* instance fields */

    boolean listingValid = true;
    boolean busy = false;
    Hashtable listingCache = new Hashtable();
    /**
     * Holds sizes keyed by full path for Unix and DOS lines, but keyed by bare name for
     * transferMode 3 records. parseListing writes each entry before its name filter runs, so "."
     * and "..", and names that are filtered out, are cached too.
     */
    Hashtable attributeCache = new Hashtable();
    // modification dates by path
    Hashtable createdDirectories = new Hashtable();
    /**
     * Set only by a successful changeDirectory2, together with parentDir.
     */
    File currentDir = null;
    File parentDir = null;

    /**
     * Lists the extensions that parseListing accepts for plain files. An empty vector, or one that
     * contains "*", lets every file through; directories and links are never checked against it.
     */
    Vector allowedTypes = new Vector();
    /**
     * Receives parse errors through display and command output through showStatus2. parseListing
     * and the command methods call it directly, so it must be assigned before they run.
     */
    transient FtpListener listener=null;
    FtpConnection connection;
    String initialPath;
    String remoteRoot = "";
    String localRoot = "";
    String lastResponse = "";
    Hashtable settings = new Hashtable();
    int selectedIndex = -1;
    /**
     * When true, a failed command whose last reply line does not start with "5" first tries
     * reconnect on the current path, and only reports the failure if that also fails.
     */
    boolean retryOnError = false;
    /**
     * The command methods set this after fireStatusEvent, when a failure was neither a 5xx reply
     * nor recovered by a reconnect.
     */
    boolean connecting = false;
    /**
     * The value 3 makes parseListing compare names when placing entries. It also makes every
     * command failure count as handled, with no reconnect attempt.
     */
    int connectionState = 0;
    private int bufferSize = 512;
    String listCommand = "";
    /**
     * When true, getFormattedListing uses SizeFormatter text instead of the raw byte count.
     */
    boolean humanSizes;
    private boolean verboseOutput = false;
    private boolean useCache = false;


    /**
     * Starts the first row that getFormattedListing emits, the row for the path root.
     */
    public static final String CURRENT_DIR = "?";
    String currentDirName="";

    
    

    String host="";

    


    /**
     * Builds the sorted item list for path. path is also used as the prefix for cache keys and
     * item paths. Returns null when listCurrent has no lines to give.
     */
    public FileListData parseListing(String path)
    {
        FileListData fld;
        String line=null;
        Vector lines=listCurrent();

        if (lines==null) return null;
        SimpleDateFormat sdf3=new SimpleDateFormat("yyyy");
        SimpleDateFormat sdf2=new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.ENGLISH);
        Date dt2=null;
        Date dt=new Date();
                
        fld=new FileListData(path);
        int startDirs=0;
        int endDirs=0;
        int size=0;
        boolean startsWithDigit=true;
        
        // DOS listings start with a numeric date, so a digit in the first character of the first
        // line sends every line past the Unix branch. An empty vector throws here; the catch
        // clears the flag and the loop then does nothing.
        try
        {
            Integer.parseInt(((String)lines.elementAt(0)).substring(0,1));
        } 
        catch (Exception e) 
        {
            startsWithDigit=false;
        }

        for (int i=0; i<lines.size(); i++)
            {
            line=(String)lines.elementAt(i);

            // parse line by line

            java.util.StringTokenizer st = new java.util.StringTokenizer(line);
            int len=st.countTokens();

            // A Unix line needs at least seven tokens: permissions, any link count, owner or group
            // fields, size, month, day, time-or-year and name.
            if (len >= 7 && !startsWithDigit) // unix-style listing
            {
                String day="";
                String size2="";
                String month="";
                String time="";
                String filename="";
                long filesize=0;
                
                // The walk keeps shifting tokens until one is a month name, so size2 ends on the
                // token just before it. For "-rw-r--r-- 1 ann staff 1024 Jan 05 12:30 a.txt",
                // size2 moves through "1", "ann" and "staff" and stops at "1024" once "Jan" is
                // found.
                size2=st.nextToken();

                month=st.nextToken();
                while (monthNumber(month).compareTo("") == 0)
                {
                    size2=month;
                    month=st.nextToken();
                }
                
                // This parse is not inside a try, so a non-numeric token before the month makes
                // parseListing throw.
                filesize = Long.parseLong(size2);

                day=st.nextToken();
                time=st.nextToken();
                // Switching the delimiter set to line-break characters returns the rest of the
                // line, so names containing spaces stay whole.
                filename=st.nextToken("\n\r\f").trim();

                String pathToFile = path + getPathSeparator() + filename;

                if (line.charAt(0)=='l') // symbolic link
                {
                            
                    // For a link such as "docs -> /srv/docs" only the first word, "docs", is kept,
                    // and the cache key is rebuilt from it.
                    filename = new java.util.StringTokenizer(filename).nextToken();
                    pathToFile = path + getPathSeparator() + filename;
                }
                        
                attributeCache.put(pathToFile, new Long(filesize));


                // ls prints either a time or a year. The current year is the default, and a token
                // with no colon replaces it as the year, with the time set to midnight.
                String currentDateStr = sdf3.format(dt);

                // if there is delimiter, that means that we have gotten
                // month+day+time, otherwise if not - month+day+year
                        
                if (time.indexOf(":")==-1)
                {
                    currentDateStr=time;
                    time="00:00"; // default time
                }

                // make sure day token is 2 characters long
                while (day.length() < 2)
                    day = "0" + day;
                        
                // parse date
                        
                dt2=dt;
                        
                try
                {
                    // Builds a string like "Jan 05, <year> 12:30" for the English MMM pattern. If
                    // parsing fails, dt2 stays as the current moment.
                    dt2 = sdf2.parse(month+" "+day+", "+currentDateStr+" "+time);
                } 
                catch (Exception e) 
                {
                    listener.display(e);
                }
                        
                // A line without a year that names a month later than the current one must be from
                // last year. For example, "Nov 12 10:00" read in February parses into this year's
                // November and is moved back one year.
                if (dt2.getYear()>=dt.getYear() && dt2.getMonth()>dt.getMonth())
                    dt2.setYear(dt.getYear()-1);
                        
                createdDirectories.put(pathToFile, dt2);
                
                // Directories are kept in the slice [startDirs, endDirs) at the front of the list.
                // startDirs stays 0, so the slice is the first endDirs items.
                if (line.charAt(0)=='d') // directory
                {
                    if (filename.compareTo(".") == 0) continue;
                    else if (filename.compareTo("..") == 0) continue;
                    else if (!isNameAllowed(filename)) continue;

                    int n=0;
                            
                    // In this directory branch, fileLimit 0, 1 and 3 all sort by name. Names are
                    // compared only when connectionState is 3. Otherwise ascending order appends,
                    // which keeps the server's order, and descending order prepends, which
                    // reverses it.
                    if (fileLimit==0 || fileLimit==1 || fileLimit==3)
                    {
                        if (connectionState==3)
                        {
                            for (n=startDirs; n<endDirs; n++)
                                {
                                if ((sortAscending && 
                                        fld.getItem(n).getName().toLowerCase().compareTo(filename)>=0 ||
                                        !sortAscending && fld.getItem(n).getName().toLowerCase().compareTo(filename)<0)) break;
                            }
                        }
                        else if (sortAscending) n=endDirs;
                        else n=startDirs;
                    }
                    else if (fileLimit==2)
                    {
                        // With the date key, the new directory goes before the first one that is
                        // at least as new (ascending) or older (descending).
                        try
                        {
                            for (n=startDirs; n<endDirs; n++)
                            {
                                Date dt1=new Date(fld.getItem(n).getModified());
                                                       
                                if ((sortAscending && dt1.getTime()>=dt2.getTime()) || (!sortAscending && dt1.getTime()<dt2.getTime())) break;
                            }
                        } catch (Exception e) {listener.display(e);}
                    }
                            
                    FileListDataItem fldi=new FileListDataItem(filename, filesize, dt2.getTime(), FileListDataItem.DIR);
                    fldi.setPath(fld.getPath()+fld.getPathSeperator()+filename);
                    fld.addItemAt(fldi, n);
                    // endDirs counts directories only, so files and links stay after them. size
                    // counts directories plus links and marks where the files begin.
                    endDirs++;
                    size++;
                }
                else if (line.charAt(0)=='l') // link
                {
                    filename = new java.util.StringTokenizer(filename).nextToken();
                            
                    if (!isNameAllowed(filename)) continue;
                            
                    FileListDataItem fldi=new FileListDataItem(filename, filesize, dt2.getTime(), FileListDataItem.LINK);
                    fldi.setPath(fld.getPath()+fld.getPathSeperator()+filename);
                    // Inserting at size places the link after all directories and earlier links,
                    // ahead of any files already placed.
                    fld.addItemAt(fldi, size++);
                }
                else // not directory nor symlink
                {
                    if (line.startsWith("total")) continue;

                    // On an Apple JVM, names starting with "." are kept even when isNameAllowed
                    // rejects them.
                    if ((!isNameAllowed(filename)) && !(isAppleJvm() && filename.startsWith("."))) continue;

                    if (allowedTypes.size() > 0 && !allowedTypes.contains(getExtension(filename)) && !allowedTypes.contains("*"))
                        continue;

                    // Files are searched only from index size onward, so they never move in front
                    // of directories or links.
                    int first=size;
                    int n=0;
                            
                    // The name key compares only when connectionState is 3. Otherwise ascending
                    // order appends to the end and descending order puts the file at the start of
                    // the file section.
                    if (fileLimit==0)
                    {
                        if (connectionState==3) 
                        for (n=first; n<fld.size(); n++)
                        {
                            if (sortAscending && fld.getItem(n).getName().toLowerCase().compareTo(filename)>=0 || 
                                !sortAscending && fld.getItem(n).getName().toLowerCase().compareTo(filename)<0)
                                break;
                        }
                        else if (sortAscending) n=fld.size();
                        else n=first;
                    }
                    else if (fileLimit==2)
                    {
                        for (n=first; n<fld.size(); n++)
                        {
                            Date dt1=new Date(fld.getItem(n).getModified());

                            if ((sortAscending && dt1.getTime()>=dt2.getTime()) || (!sortAscending && dt1.getTime()<dt2.getTime())) break;
                        }
                    }
                    else if (fileLimit==3)
                    {
                        for (n=first; n<fld.size(); n++)
                        {
                            String ext1=getExtension(fld.getItem(n).getName());
                            String ext2=getExtension(filename);
                                    
                            if ((sortAscending && ext1.toLowerCase().compareTo(ext2)>=0) || (!sortAscending && ext1.toLowerCase().compareTo(ext2)<0)) break;
                        }
                    }
                    else if (fileLimit==1)
                    {
                        // Each file is inserted before the first item that breaks order. For an
                        // ascending sort over sizes [10, 50], a new 30 stops at 50's index and the
                        // list becomes [10, 30, 50].
                        for (n=first; n<fld.size(); n++)
                        {
                            long sz=fld.getItem(n).getSize();
                                    
                            if ((sortAscending && sz>=filesize) || (!sortAscending && sz<filesize)) break;
                        }
                    }
                            
                    FileListDataItem fldi=new FileListDataItem(filename, filesize, dt2.getTime(), FileListDataItem.FILE);
                    fldi.setPath(fld.getPath()+fld.getPathSeperator()+filename);
                    fld.addItemAt(fldi, n);
                }
            }
            else if (transferMode == 3)
            {
                // Record format: the first token is skipped, the second is the size, and the last
                // token is the name. This branch is reached only for lines that fail the Unix
                // test.
                st.nextToken();
                String sz = st.nextToken();
                // The value "*MEM" has no numeric size and is recorded as 0.
                if (sz.equals("*MEM")) sz="0";
                long s = Long.parseLong(sz);
                String name = st.nextToken();
                while (st.hasMoreTokens()) name = st.nextToken();
                        
                // This branch keys the cache by the bare name, not by path plus separator.
                attributeCache.put(name, new Long(s));
                        
                if (!isNameAllowed(name)) continue;
                // Records carry no date, so each item is stamped with the parse time and appended
                // in server order.
                fld.addItem(new FileListDataItem(name, s, new Date().getTime(), FileListDataItem.FILE));
            }        
            else if (len > 3) // DOS-style listing
            {
                // A DOS line reads as date, time, then a size or "<DIR>", then the name, which may
                // contain spaces.
                String d = st.nextToken();
                String t = st.nextToken();
                Date dt3=new Date();
                        
                try
                {
                    // Times use a 12-hour clock with an AM/PM suffix, such as "03:45PM". If
                    // parsing fails, dt3 keeps the current moment.
                    dt3=new SimpleDateFormat("MM-dd-yy hh:mmaa", Locale.ENGLISH).parse(d+" "+t);
                } 
                catch (Exception e) 
                {
                    listener.display(e);
                }

                String s=st.nextToken();
                String name = st.nextToken("\n\r\f").trim();

                long s1=0;
                        
                try
                {
                    s1 = Long.parseLong(s);
                } 
                catch (Exception e)
                {
                    // For a "<DIR>" token the parse fails, so directories are stored with size 0.
                    s1=0;
                }

                attributeCache.put(path + getPathSeparator() + name, new Long(s1));
                createdDirectories.put(path + getPathSeparator() + name, dt3);

                // Any line that contains "<DIR>" anywhere is treated as a directory.
                if ((((String)lines.elementAt(i)).indexOf("<DIR>") != -1))
                {
                    if (name.compareTo(".") == 0) continue;
                    else if (name.compareTo("..") == 0) continue;
                    else if (!isNameAllowed(name)) continue;

                    int n=0;
                            
                    // For name, size and extension order, DOS directories are not compared: they
                    // keep server order when ascending and are reversed when descending.
                    if (fileLimit==0 || fileLimit==1 || fileLimit==3)
                    {
                        if (sortAscending) n=endDirs;
                        else n=startDirs;
                    }
                    else if (fileLimit==2)
                    {
                        try
                        {
                            for (n=startDirs; n<endDirs; n++)
                            {
                                Date dt1=new Date(fld.getItem(n).getModified());

                                if ((sortAscending && dt1.getTime()>=dt3.getTime()) || (!sortAscending && dt1.getTime()<dt3.getTime())) break;
                            }
                        } catch (Exception e) {listener.display(e);}
                    }
                            
                    fld.addItemAt(new FileListDataItem(name, s1, dt3.getTime(), FileListDataItem.DIR), n);
                    endDirs++;
                    size++;
                }
                else // not directory
                {
                    if (!isNameAllowed(name)) continue;
                    if (allowedTypes.size() > 0 && !allowedTypes.contains(getExtension(name)) && !allowedTypes.contains("*")) continue;

                    // DOS lines never produce links, so files begin right after the directories.
                    int first=endDirs;
                    int n=0;

                    // With the name key there is no comparison at all: ascending order appends and
                    // descending order puts the file at the start of the file section.
                    if (fileLimit==0)
                    {
                        if (sortAscending) n=fld.size();
                        else n=first;
                    }
                    else if (fileLimit==2)
                    {
                        for (n=first; n<fld.size(); n++)
                        {
                            Date dt1=new Date(fld.getItem(n).getModified());

                            if ((sortAscending && dt1.getTime()>=dt3.getTime()) || (!sortAscending && dt1.getTime()<dt3.getTime())) break;
                        }
                    }
                    else if (fileLimit==1)
                    {
                        for (n=first; n<fld.size(); n++)
                        {
                            long sz=fld.getItem(n).getSize();
                                    
                            if ((sortAscending && sz>=s1) || (!sortAscending && sz<s1)) break;
                        }
                    }
                    else if (fileLimit==3)
                    {
                        for (n=first; n<fld.size(); n++)
                        {
                            String ext1=getExtension(fld.getItem(n).getName());
                            String ext2=getExtension(name);
                                    
                            if ((sortAscending && ext1.toLowerCase().compareTo(ext2)>=0) || (!sortAscending && ext1.toLowerCase().compareTo(ext2)<0)) break;
                        }
                    }
                            
                    fld.addItemAt(new FileListDataItem(name, s1, dt3.getTime(), FileListDataItem.FILE), n);
                }
            }
        }
        return fld;
    }



    /**
     * Produces one '<'-separated "name<size<date" row per item, preceded by rows for each level of
     * the current path. Returns null when there is no list data.
     */
    public Vector getFormattedListing()
    {
        Vector v = new Vector();
        FileListData fld = getFileListData();

        if (fld==null) return null;
                
        SimpleDateFormat sdf=new SimpleDateFormat("MM-dd-yy HH:mm");
        String toks="";
        String path=refreshValue(false);

        // Path rows are added only outside transferMode 3. Each level adds one "|" to toks, and
        // every item row starts with the final toks. For "/a/b", three path rows are written: the
        // root, then "/a/", then "/a/b/". After them toks is "|||", so every item row is indented
        // at depth three.
        if (transferMode != 3) 
        {
            StringTokenizer st=new StringTokenizer(path, getPathSeparator());
            String p=getPathSeparator();
                    
            // Path rows show "0" as size and "-" as date. The size and date fields keep the same
            // positions as in item rows.
            v.addElement(CURRENT_DIR+p+"<0<-");
            toks+="|";
                
            while (st.hasMoreTokens())
            {
                String pi=st.nextToken();
                p=p+pi+getPathSeparator();

                v.addElement("???"+toks+p+"<0<-");
                toks+="|";
            }
        }
                
                
        for (int i=0; i<fld.size(); i++)
            {
            FileListDataItem fldItem = fld.getItem(i);
                    
            if (fldItem.isDirectory())
            {
                // A directory name ends with the path separator, a link name gets "*", and a plain
                // file name gets no suffix. Dates are shown as "MM-dd-yy HH:mm" in the default
                // time zone.
                v.addElement(toks+fldItem.getName()+getPathSeparator()+"<"+(humanSizes?SizeFormatter.format(fldItem.getSize()):""+fldItem.getSize())+"<"+sdf.format(new Date(fldItem.getModified())));
            }
            else if (fldItem.isLink())
            {
                v.addElement(toks+fldItem.getName()+"*"+"<"+(humanSizes?SizeFormatter.format(fldItem.getSize()):""+fldItem.getSize())+"<"+sdf.format(new Date(fldItem.getModified())));
            }
            else if (fldItem.isFile())
            {
                v.addElement(toks+fldItem.getName()+"<"+(humanSizes?SizeFormatter.format(fldItem.getSize()):""+fldItem.getSize())+"<"+sdf.format(new Date(fldItem.getModified())));
            }
        }

        return v;
    }



    /**
     * changeDirectory2 resets this to 0 whenever it enters a directory.
     */
    int fileIndex=0;
    /**
     * Selects the sort key in parseListing: 0 is name, 1 is size, 2 is modification date, 3 is
     * extension.
     */
    int fileLimit=0;
    boolean sortAscending=true;



    /**
     * Maps a location code to a local path. It returns "" when no branch assigns one, for example
     * a code above 4 outside a Netscape JVM.
     */
    public String getStartPath(int dir)
    {
        String currentDir = "";

        // Netscape privileges are requested on every platform type except 2 and 3, before any
        // property or file access.
        if (getPlatformType() != 2 && getPlatformType() != 3) 
        {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }
                
        // Code 0 means the desktop, 1 the home or user root, 3 documents, and 4 the network
        // neighbourhood folder. Code 2, and every code except 0 under a Netscape JVM, falls
        // through to the file-system root.
        if (dir==0)
        {
            if (isWindowsHost())
            {
                if (isWindowsNT()) currentDir=getDesktopPath(); 
                else currentDir=getDesktopPath();
            }
            else if (isAppleJvm())
            {
                currentDir=findSystemFolder(2);
            }
            else if (isOtherJvm())
            {
                currentDir=System.getProperty("user.home");
            }
        }
        else if (dir==1 && !isNetscapeJvm())
        {
            if (isWindowsNT())
            {
                currentDir=getUserRootPath();
            }
            else
            {
                currentDir=System.getProperty("user.home");
            }
        }
        else if (dir!=2 && !isNetscapeJvm())
        {
            if (dir==3)
            {
                currentDir=getDocumentsPath();
            }
            else if (dir==4)
            {
                currentDir=getNetHoodPath();
            }
        }
        else if (isWindowsHost()) // windows
        {
            // Reached for code 2, and for codes other than 0 under a Netscape JVM; on Windows the
            // root is the drive list "\".
            currentDir="\\";
        }
        else if (isAppleJvm() || isOtherJvm()) // UNIX
        {
            currentDir="/";
        }

        return currentDir;
    }




    /**
     * Requests the privileges, then enters the start path. Its return value comes from
     * changeDirectory2.
     */
    public boolean changeToStartPath(int dir)
    {
        if (getPlatformType() != 2 && getPlatformType() != 3) 
        {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }

        String pathName=getStartPath(dir);

        return changeDirectory2(pathName);
    }




    /**
     * Turns a volume name into a path. On Mac OS X the boot volume names map to "/", "Network"
     * maps to "/Network" when isMacOsX103Plus holds, and every other name maps to a path under
     * "/Volumes/".
     */
    public boolean changeToDrive(String drive)
    {
        if (isClassicMacOs())
        {
            return changeDirectory2("/"+drive);
        }
        else if (isMacOsX())
        {
            if (drive.equals("Mac_OS_X") || drive.equals("Macintosh HD"))
            {
                return changeDirectory2("/");
            }
            else
            {
                if (isMacOsX103Plus() && drive.equals("Network")) return changeDirectory2("/Network");

                return changeDirectory2("/Volumes/"+drive);
            }
        }
        else return changeDirectory2(drive);
    }

    



    /**
     * Normalises filename against the current path. If the result is an allowed directory, it sets
     * currentDir and parentDir and returns true; otherwise it returns false and leaves both
     * unchanged.
     */
    public boolean changeDirectory2(String filename)
    {
        if (getPlatformType() != 2 && getPlatformType() != 3) 
        {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }
                
        // ".." delegates to goUpDirectory and always reports success. "." changes nothing.
        if (filename.trim().equals("..")) 
        {
            goUpDirectory();
            return true;
        }
        else if (filename.trim().equals(".")) 
        {
            return true;
        }

        // Entries inside a nethood folder are shortcut folders, so they are replaced by the target
        // of their target.lnk. The nethood folder itself is left as it is.
        if (filename.toLowerCase().indexOf("nethood") != -1 && 
            !filename.toLowerCase().endsWith("nethood")) filename=ShortcutResolver.resolve(filename + "\\target.lnk");
                
        boolean isUnc=filename.startsWith("\\\\");

        // A name counts as relative on Windows when it has no drive colon, is not UNC, and is not
        // the drive-list root. Elsewhere it is relative when it does not start with the separator.
        // A relative name is appended to the current path.
        if ((isWindowsHost() && !isUnc && filename.indexOf(":")==-1 && !filename.equals("\\")) 
                ||
            (!isWindowsHost() && !filename.startsWith(getPathSuffix())))
        {
            String curPath=getCurrentPath();

            if (!curPath.endsWith(getPathSuffix())) curPath+=getPathSuffix();
            filename=curPath+filename;
        }                        

        if (filename.indexOf(getPathSuffix())==-1)
        {
            return false;
        }

        // Removes a single leading backslash so that "\C:\dir" becomes "C:\dir". The lone "\" root
        // is left as it is.
        if (isWindowsHost() && !isUnc && filename.startsWith("\\") && filename.length()!=1) 
            filename=filename.substring(1, filename.length());

        // The trailing separator is removed first and then added back only when no separator
        // remains. So "C:\" becomes "C:" and then "C:\" again, and "/" becomes "" and then "/",
        // while "/home/" becomes "/home".
        if (filename.endsWith(getPathSuffix())) 
            filename=filename.substring(0, filename.length()-1);


        if (filename.lastIndexOf(getPathSuffix())==-1) 
        {
            filename+=getPathSuffix();
        }

        File fl=new File(filename);
        String filename2 = fl.getName();
                
        // Roots have an empty getName, so the whole path is checked by isNameAllowed instead.
        if (filename2.length()==0) filename2 = filename;
                
        if (fl.isDirectory() && (isNameAllowed(filename2) || isUnc))
        {
            // The parent is everything before the last separator, with a separator appended if
            // none is left. For example, "/home" gives "" and then "/", and "/home/ann" gives
            // "/home".
            String parent = filename.substring(0, filename.lastIndexOf(getPathSuffix())); 

            if (isWindowsHost() && parent.startsWith("\\") && parent.length()!=1)
            {
                parent = parent.substring(1, parent.length());
            }

            if (parent.lastIndexOf(getPathSuffix())==-1) 
            {
                parent+=getPathSuffix();
            }

            currentDir=fl;

            // A three-character Windows path is a drive root such as "C:\". Its parent is the
            // drive list "\".
            if (isWindowsHost() && currentDir.toString().length()==3) parentDir=new File("\\");
            else parentDir=new File(parent);

            fileIndex=0;
            listingValid=true;
            return true;
        }
        else 
        {
            return false; 
        }
    }




    /**
     * Sends "chmod <mode> <path>" through sendCommand, which passes it to connection.site.
     */
    public boolean setPermissions(String pathToFile, String mode) 
    {
        return sendCommand("chmod "+mode+" "+pathToFile);
    }




    /**
     * Sends a raw command and shows the command and the reply. Nothing happens unless canRefresh
     * allows it.
     */
    public void executeCommand(String command) 
    {
        if (canRefresh())
        {
            try
            {
                busy=true;
                connection.sendRaw(command);

                String msg = connection.readResponse();

                listener.showStatus2(connection.lastCommand()+"\n");
                listener.showStatus2(msg);
                busy=false;
            }
            catch (Exception ex2)
            {
                // On failure only the last line of the reply is shown, because multi-line replies
                // end with the status line.
                String msg = connection.readResponse();

                listener.showStatus2(connection.lastCommand()+"\n");
                StringTokenizer st = new StringTokenizer(msg, "\n");

                while (st.hasMoreTokens()) msg = st.nextToken();

                listener.showStatus2(msg+"\n");

                // A 5xx reply, or connectionState 3, counts as handled; otherwise a reconnect is
                // tried only if retryOnError is set. If all of these fail, listeners are notified
                // and connecting is set.
                if ((msg.startsWith("5")) ||
                    (connectionState == 3) ||
                    (retryOnError && reconnect(refreshValue(false))))
                {
                    // ok
                }
                else
                {
                    fireStatusEvent();
                    connecting=true;
                }

                busy=false;
            }
        }
    }




    /**
     * Same as sendCommandChecked with error dialogs turned on.
     */
    public boolean sendCommand(String command) 
    {
        return sendCommandChecked(command, true);
    }




    /**
     * Sends command through connection.site. Returns true when no exception occurs, and false on
     * failure or when canRefresh refuses. An error dialog is shown only when showErrorMessages is
     * true.
     */
    public boolean sendCommandChecked(String command, boolean showErrorMessages)
    {
        if (canRefresh())
        {
            try
            {
                busy=true;
                connection.site(command);

                String msg = connection.readResponse();

                listener.showStatus2(connection.lastCommand()+"\n");
                listener.showStatus2(msg);
                busy=false;

                return true;
            }
            catch (Exception ex2)
            {
                String msg = connection.readResponse();

                listener.showStatus2(connection.lastCommand()+"\n");

                StringTokenizer st = new StringTokenizer(msg, "\n");
                while (st.hasMoreTokens()) msg = st.nextToken();

                listener.showStatus2(msg+"\n");

                // substring(4) drops the reply code and its separator, so "550 No such file" shows
                // as "No such file"; an empty reply from a dropped connection shows as "".
                if (showErrorMessages) listener.showMessage(listener.getProperties().getProperty("DIALOG.ERROR.TITLE"), msg.substring(Math.min(4, msg.length()), msg.length()).trim());

                if ((msg.startsWith("5")) || 
                    (connectionState == 3) ||
                    (retryOnError && reconnect(refreshValue(false))))
                {
                    // ok
                }
                else
                {
                    fireStatusEvent();
                    connecting=true;
                }

                busy=false;
                return false;
            }
        }
                
        // Reached when canRefresh refuses: nothing is sent and busy is not touched.
        return false;
    }




    /**
     * The value 3 selects the record format in parseListing and leaves out the path rows in
     * getFormattedListing.
     */
    int transferMode=1;

    boolean connected2=false;




    public boolean setModificationTime(String pathToFile, java.util.Date dt)
    {
        // The timestamp is 14 digits, year down to seconds, formatted in the JVM's default time
        // zone and placed before the path in the MDTM command.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String mdtmCommand = "MDTM " + sdf.format(dt) + " " + pathToFile;

        if (canRefresh())
        {
            try
            {
                busy=true;
                connection.sendRaw(mdtmCommand);

                String msg = connection.readResponse();

                listener.showStatus2(connection.lastCommand()+"\n");
                listener.showStatus2(msg);

                busy=false;

                return true;
            }
            catch (Exception ex2)
            {
                String msg = connection.readResponse();
                listener.showStatus2(connection.lastCommand()+"\n");

                StringTokenizer st = new StringTokenizer(msg, "\n");
                while (st.hasMoreTokens()) msg = st.nextToken();

                listener.showStatus2(msg+"\n");

                if ((msg.startsWith("5")) ||
                    (connectionState == 3) ||
                    (retryOnError && reconnect(refreshValue(false))))
                {

                }
                else
                {
                    fireStatusEvent();
                    connecting=true;
                }

                busy=false;
                return false;
            }
        }

        return false;
    }




    private boolean keepOpen;
    boolean keepAlive=false;

    // lists the names in a directory by running "dir /b" through a temporary batch file
    public String[] listNamesViaBatch(String path)
    {
        FilterOutputStream fos=null;
        Vector v = new Vector();

        try
        {
            // Both files are at fixed locations on drive C and are deleted after the names are
            // read.
            String batFile = "C:\\LISTUFTP.BAT";
            String logFile = "C:\\LISTUFTP.TXT";
            
            fos = new BufferedOutputStream(new FileOutputStream(batFile));
            // The dir "/b" switch prints bare names one per line, and the output is redirected
            // into the log file.
            String batchCommand = "dir " + quoteBatchArgument(path) + " /b > " + logFile;
            
            fos.write(batchCommand.getBytes());
            fos.close();
            
            // waitFor blocks until the batch run ends, so the log is complete before it is read.
            Process p = Runtime.getRuntime().exec(batFile);
            p.waitFor();

            BufferedReader br = new BufferedReader(new FileReader(logFile));

            String str="";
            
            while ((str=br.readLine())!=null)
            {
                // When the listed directory is the C root, the helper files themselves show up in
                // the output and are skipped.
                if ((str.trim().equalsIgnoreCase("LISTUFTP.TXT"))) continue;
                if ((str.trim().equalsIgnoreCase("LISTUFTP.BAT"))) continue;
                
                v.addElement(str.trim());
            }
            
            br.close();
            
            (new File(batFile)).delete();
            (new File(logFile)).delete();
        }
        catch (Exception e2)
        {
            // Any failure, including a rejected path from quoteBatchArgument, is handed to the
            // listener. The names gathered so far, possibly none, are still returned.
            listener.display(e2);
        }

        String[] names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    // wraps a path in double quotes for a batch file line; quotes cannot occur
    // in Windows names and are dropped, percent signs are doubled
    private static String quoteBatchArgument(String value)
    {
        // For example, "My 50%" becomes "\"My 50%%\"". Doubling the percent sign stops batch
        // variable expansion from changing the path.
        StringBuffer sb = new StringBuffer("\"");

        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);

            if (c == '"') continue;
            // A line break or NUL would end the batch line early, so such paths are refused with
            // IllegalArgumentException.
            if (c == '\r' || c == '\n' || c == '\0')
                throw new IllegalArgumentException("Invalid character in path");
            if (c == '%') sb.append('%');
            sb.append(c);
        }

        sb.append('"');
        return sb.toString();
    }


    /**
     * The path separator suffix decides the platform: anything other than "/" counts as Windows.
     */
    public boolean isWindowsHost() 
    {
        if (!getPathSuffix().equals("/")) return true;
        return false;
    }




    public boolean isWindowsNT() 
    {
        if (isWindowsHost())
        {
            String osName = System.getProperty("os.name");
            // Only the exact os.name "Windows NT" matches; other Windows names return false.
            if (osName.equals("Windows NT")) 
            {
                return true;
            }
        }
        return false;
    }




    public boolean isWindowsXpOrLater()
    {
        if (isWindowsHost()) 
        {
            String osVersion = System.getProperty("os.version");
            // Compares os.version as a decimal, so "5.1" and "6.0" pass and "5.0" fails. A version
            // string with more than one dot makes parseDouble throw out of this method.
            if (Double.parseDouble(osVersion)>=5.1) return true;
        }
        return false;
    }
}
