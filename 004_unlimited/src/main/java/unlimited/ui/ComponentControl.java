package unlimited.ui;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Properties;
import java.util.Vector;

/**
 * A common control contract mixing listener registration, item-list handling, appearance flags and
 * images, so every implementation must supply all of them.
 */
public interface ComponentControl 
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
	 * Item methods work by index; getItem and select take positions as returned by
	 * getSelectedIndex.
	 */
	public void addItem(String item);
  public int getSelectedIndex();
  public void deselect();
  public String getItem(int i);
  /**
   * Raw Vector, so the element type is not enforced.
   */
  public void setItems(Vector items);

	public void removeAll();
	public void focusControl();

	public int getItemCount();
	/**
	 * Though written without the modifier, this is public like every interface method.
	 */
	void select(int i);

	public void setText(String t);


  public java.util.Vector getItems();
  public void setEnabled(boolean t);

  public void setFocusable(boolean b);
  public void setOpaque(boolean b);
  public void setBorderVisible(boolean b);
  public void setBold(boolean b);
  public void setItalic(boolean b);
  public void setUnderlined(boolean b);
  public void setSelectable(boolean b);
  public void setChecked(boolean b);
  public void setResizable(boolean b);

  public void setMovable(boolean b);
  public void setSticky(boolean b);
  public void setHighlighted(boolean b);
  public java.awt.Point getLocation();
  public void  setLocation(java.awt.Point p);
  public void refresh();
  public void setCaption(String s);
  public void setShown(boolean b);
  public String getText();
  public void setIconImage(java.awt.Image image);
  public void setBackgroundImage(java.awt.Image image);
  public void setImage(java.awt.Image image);
  public void setHoverImage(java.awt.Image image);
  public void setPressedImage(java.awt.Image image);
  public void setDisabledImage(java.awt.Image image);
  public void setFocusImage(java.awt.Image image);
  public void setSelectedImage(java.awt.Image image);
  public void setDefaultImage(java.awt.Image image);
  public void setCursorImage(java.awt.Image image);
  public void setActive(boolean b);

  /**
   * Applies a batch of settings from a Properties object at once.
   */
  public void applyProperties(Properties properties);
  public void setDirty(boolean b);


}
