/*
 * Describes one file entry: its name, size, modification time and a FILE, DIR or LINK type code.
 * It also carries tree-display flags for open state, top or bottom of level, and whether it has
 * children. Its path sets the nesting depth, and getParamList exports the main fields as strings.
 */
package unlimited.ftp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import unlimited.support.TextFormat;

public class FileListDataItem {

  /**
   * Type codes checked by the is methods; isLeaf treats a link as a leaf, like a file.
   */
  public static int FILE = 0;
  public static int DIR = 1;
  public static int LINK = 2;

  private String name;
  private int type;
  private long size;
  private long modified;
  private String path = "";
  private boolean open = false;
  private boolean topOfLevel;
  private boolean bottomOfLevel;
  private boolean hasChildren;
  private boolean hasChildDirectories;


  public FileListDataItem(String Name,long Length,long Modified,int Type) {
    name = Name;
    size = Length;
    modified = Modified;
    type = Type;
  }

  public String toString() {
    return type + " " + name + " " + size + " " + modified;
  }

  public int getLevel() {
    // Depth is the count of nonempty segments split on either slash, so "a/b\c" gives 3 and the
    // empty default path gives 0.
    return new StringTokenizer(path,"\\/").countTokens();
  }

  public boolean isLeaf() {
    return isFile() || isLink();
  }

  public boolean isFile() {
    return type == FILE;
  }

  public boolean isDirectory() {
    return type == DIR;
  }

  public boolean isLink() {
    return type == LINK;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public long getSize() {
    return size;
  }

  public String getSizeFormatted() {
    return TextFormat.formatSize(size);
  }

  public void setSize(long size) {
    this.size = size;
  }

  public long getModified() {
    return modified;
  }

  public String getModifiedFormatted() {
    // Two-digit day, month and year with a 12-hour clock and AM/PM marker, in the default locale
    // and time zone.
    return new SimpleDateFormat("dd/MM/yy hh:mm aa").format(new Date(modified));
  }

  public void setModified(long modified) {
    this.modified = modified;
  }

  public Hashtable getParamList() {
    Hashtable h = new Hashtable();
    h.put("path",path);
    h.put("name",name);
    // Numbers become strings by concatenation; Hashtable rejects null values, so a null name or
    // path throws NullPointerException.
    h.put("length",size + "");
    h.put("type",type + "");
    return h;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public boolean isIsTopOfLevel() {
    return topOfLevel;
  }

  public void setIsTopOfLevel(boolean topOfLevel) {
    this.topOfLevel = topOfLevel;
  }

  public boolean isIsBottomOfLevel() {
    return bottomOfLevel;
  }

  public void setIsBottomOfLevel(boolean bottomOfLevel) {
    this.bottomOfLevel = bottomOfLevel;
  }

  public boolean isHasChildren() {
    return hasChildren;
  }

  public void setHasChildren(boolean hasChildren) {
    this.hasChildren = hasChildren;
  }

  public boolean isHasChildDirectories() {
    return hasChildDirectories;
  }

  public void setHasChildDirectories(boolean hasChildDirectories) {
    this.hasChildDirectories = hasChildDirectories;
  }

  public boolean isOpen() {
    // The open flag counts only for directories, so a file that was set open still reads as
    // closed.
    return open && isDirectory();
  }

  public void setOpen(boolean open) {
    this.open = open;
  }

}
