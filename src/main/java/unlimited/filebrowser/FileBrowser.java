package unlimited.filebrowser;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Properties;
import java.util.Vector;

/**
 * A common control contract mixing listener registration, item-list handling and permission
 * flags, so every implementation must supply all of them.
 */
public interface FileBrowser 
{

	/**
	 * These share signatures with java.awt.Component, so an AWT subclass inherits them.
	 */
	public void addMouseListener(MouseListener l);
	public void addMouseMotionListener(MouseMotionListener l);
	public void addActionListener(ActionListener l);
	public void addItemListener(ItemListener l);
	public void addKeyListener(KeyListener l);
	/**
	 * Item methods work by index; getEntryName takes positions as returned by
	 * getSelectedIndex.
	 */
	public void selectByName(String item);
  public int getSelectedIndex();
  public String getEntryName(int i);
  /**
   * Raw Vector, so the element type is not enforced.
   */
  public void setEntries(Vector items);

	public void selectToEnd();

	public int getSelectionCount();

	public void setSeparator(String t);


  public java.util.Vector getSelectedNames();

  public void setSiteAllowed(boolean b);
  public void setOpenAllowed(boolean b);
  public void setDeleteAllowed(boolean b);
  public void setRenameAllowed(boolean b);
  public void setUploadAllowed(boolean b);
  public void setChangeDirAllowed(boolean b);
  public void setMakeDirAllowed(boolean b);
  public void setLocked(boolean b);
  public void setSortAllowed(boolean b);
  public java.awt.Point getDropPoint();
  public void  onPoint(java.awt.Point p);
  public void setLabel(String s);
  public void setRootVisible(boolean b);

  /**
   * Applies a batch of settings from a Properties object at once.
   */
  public void setStrings(Properties properties);


}
