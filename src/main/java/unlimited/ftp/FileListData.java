/*
 * Holds an ordered list of file entries for one directory path in a Vector, with the separator
 * taken from the path. Callers insert, remove and read entries by position, and toString prints
 * one entry per line.
 */
package unlimited.ftp;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class FileListData {

  Vector items = new Vector();
  String pathSeperator = "/";
  String path = "";
  
  public FileListData(String path) {    
    this.path = path;
    // Any backslash in the path selects a backslash separator, as in C:\tmp; otherwise a forward
    // slash is used, and a null path throws NullPointerException.
    this.pathSeperator = (path.indexOf("\\") != -1) ? "\\" : "/";
  }
  
  public FileListDataItem getItem(int index) {
    return (FileListDataItem) items.elementAt(index);
  }

  public void addItemAt(FileListDataItem item,int index) {
    items.insertElementAt(item,index);
  }
  
  public void addItemsAt(FileListData data,int index) {
    // The index rises with each insert so the block keeps data's order: inserting [a,b] at 1 into
    // [x,y] gives [x,a,b,y].
    for (int i = 0;i < data.size();i++)
      items.insertElementAt(data.getItem(i),index++);    
  }
  
  public void addItem(FileListDataItem item) {
    items.addElement(item);
  }
  
  public void removeItemAt(int index) {
    items.removeElementAt(index);
  }
  
  public int size() {
    return items.size();
  }
  
  public String toString() {
    String s = "";
    for (int i = 0;i < size();i++)
      s+= items.elementAt(i).toString() + "\n";    
    return s;
  }

  public String getPathSeperator() {
    return pathSeperator;
  }
  
  public String getPath() {
    return path;
  }
  
  public void setPath(String path) {
    this.path = path;
  }
  
  public void setPathSeperator(String pathSeperator) {
    this.pathSeperator = pathSeperator;
  }
 
  public Enumeration enumeration() {
    return items.elements();
  }
  
  public Iterator iterator() {
    return items.iterator();
  }

}
