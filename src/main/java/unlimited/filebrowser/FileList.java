package unlimited.filebrowser;

import java.awt.Font;
import java.awt.Image;
import java.awt.List;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Used to display the Listing of Files and Folders The FileList extends List
 * and implements the FileBrowser Interface
 * 
 **/

public class FileList extends List implements KeyListener,MouseListener,FileBrowser{

	// the raw entries shown in this list
	Vector items=null;

	public FileList(){
		super();
		setMultipleMode(false);
		// Courier is monospaced, so the two-space indents built by indent() line up as a tree.
		this.setFont(new Font("Courier",Font.PLAIN,12));	
		// The list listens to its own keys and mouse to switch between single and multiple
		// selection.
		addKeyListener(this);
		addMouseListener(this);
	}
	
	/**
	 * @param numLines
	 */
	public FileList(int numLines) {
		super(numLines);
		setMultipleMode(false);
		this.setFont(new Font("Courier",Font.PLAIN,12));
		addKeyListener(this);
		addMouseListener(this);
	}
	
	/**
	 * @param numLines
	 * @param items
	 */
	public FileList(int numLines,Vector items) {
		super(numLines);
		setMultipleMode(false);
		this.setFont(new Font("Courier",Font.PLAIN,12));
		addKeyListener(this);
		addMouseListener(this);
		this.items=items;
	}
	
	// this is a set of labels which can be injected into the component 
	Properties labels;
	public void setStrings(Properties labels){
		this.labels=labels;
	}
	public Properties getLabels(){
		return this.labels;
	}
	
	// the folder separator
	String separator="/";
	public void setSeparator(String separator){
		this.separator = separator;
	}
	
	/**
	 * returns the number of selected items
	 * @return
	 */
	public int getSelectionCount(){
		int[]selected = getSelectedIndexes();
		return selected.length;
	}
	/**
	 * returns the filename at a given index
	 * @param index
	 * @return
	 */
	public String getEntryName(int index){
		// Row indexes match indexes into items because setEntries adds exactly one row per entry.
		// The name is the text before the first "<", then after the last "|", then after the last
		// "?"; "||??docs/a.txt<x" gives "docs/a.txt".
		StringTokenizer tok= new StringTokenizer((String)items.elementAt(index),"<");
		String name=tok.nextToken();
		if(name.indexOf("|")!=-1)
			name=name.substring(name.lastIndexOf("|")+1,name.length());
		if(name.indexOf("?")!=-1)
			name = name.substring(name.lastIndexOf("?")+1,name.length());
		return name;
	}
	/**
	 * deselects everything in the FileList
	 */
	public void deselectAll(){
		for(int i=0;i<getItems().length;i++)
			deselect(i);
	}
	
	/**
	 * select all files only
	 */
	public void selectToEnd(){	
		// Multiple mode lets each select() keep the earlier selections. Any entry starting with
		// "?" is skipped, "??" entries included.
		setMultipleMode(true);	
		for(int i=0;i<items.size();i++){
			if(! items.elementAt(i).toString().startsWith("?"))
				select(i);
		}
	}
	
	/**
	 * selects the specified item
	 * @param name
	 */
	public void selectByName(String name){
		for(int i=0;i<items.size();i++){
			// Compares against the raw entry, prefixes and "<" suffix included, not the shown
			// text; only the first match is selected.
			if(((String)items.elementAt(i)).compareTo(name)==0){
				select(i);
				break;
			}
		}
	}
	
	/**
	 * selects the first item
	 */
	public void selectFirst(){
		select(0);
	}
	
	/**
	 * set the items to be used in this list
	 * @param items
	 */
	public void  setEntries(Vector items){
		this.items=items;
		// Hidden while rows are rebuilt and shown again once all are added.
		setVisible(false);
		this.removeAll(); // clear all existing items first or they will remain
		// One row is added per entry so that row indexes stay equal to indexes into items.
		for(int i=0;i<items.size();i++){
			String filename =(String)items.elementAt(i);
			StringTokenizer tok= new StringTokenizer(filename,"<");
			String name=tok.nextToken();
			 // determine the file type
			   boolean isDirectory=false;
			   if(name.endsWith("/") || name.endsWith("\\"))
			    isDirectory =true;
			   boolean isParentEntry=false;
			   boolean isFile=false;
			   boolean isHome=false;
			   boolean isParentDir=false;
			   boolean isMyDocs=false;
			   boolean isDesktop=false;
			   // if the stream contians tokens then use those tokens to generate the appropriate type of entry 
			   if(name.startsWith("???") && name.endsWith(separator)){
			    name=name.substring(3,name.length());
			    isParentDir=true;
			   }else if(name.startsWith("??")){
				   name=name.substring(2,name.length());
				   isFile=true;
			   }else if(name.startsWith("?DESKTOP")){
			    name = name.substring(1,name.length());
			    isDesktop=true;
			   }else if(name.startsWith("?HOME")){
			    name = name.substring(1,name.length());
			    isHome=true;
			   }else if(name.startsWith("?MYDOCS")){
			    name = name.substring(1,name.length());
			    isMyDocs=true;
			   }else if(name.startsWith("?")){
			    name = name.substring(1,name.length());
			    isParentEntry=true;
			   }
			   
			   
			// convert the name to printable name
			if(isDesktop){
			 int depth = depthOf(name);
			 // getLabels() returns null unless setStrings was called first.
			 addItem(this.getLabels().getProperty("LABEL.DESKTOP"));
			}else if(isMyDocs){
			   int depth = depthOf(name);
			    addItem(this.getLabels().getProperty("LABEL.MYDOCS"));  
			}else if(isHome){
			 int depth = depthOf(name);
			 addItem(this.getLabels().getProperty("LABEL.HOME"));
			}else if(isParentEntry){
				// The rest of the entry is ignored; the row shows parentPath.
				addItem(this.getParentPath());
			}else if(isFile){
				int depth = depthOf(name);
				// Only the last component split on separator is shown; "||docs/a.txt" gives depth
				// 2 and the row "    |-a.txt".
				StringTokenizer tok2 = new StringTokenizer(name,separator);
				while(tok2.hasMoreTokens())
					name=tok2.nextToken();
				addItem(this.indent(depth)+"|-"+name);
			}else if(isParentDir){
				int depth = depthOf(name);
				// Splits on both slash kinds, whatever separator is set to.
				StringTokenizer tok2 = new StringTokenizer(name,"\\/");
				while(tok2.hasMoreTokens())
					name=tok2.nextToken();
				addItem(this.indent(depth)+"|-"+name);
			}else{
				int depth = depthOf(name);
				if(name.endsWith("\\") || name.endsWith("/")){
					// "||src/" gives depth 2 and the row "    src/".
					addItem(this.indent(depth)+name.substring(name.lastIndexOf("|")+1));	
				}else{	
					// this does not include the trailing slash
					addItem(this.indent(depth)+name.substring(name.lastIndexOf("|")+1));
				}
			}
		}
		setVisible(true);
	}
	/**
	 * returns a vector of strings of the selected names
	 * @return
	 */
	public Vector getSelectedNames(){
		int[] selected = getSelectedIndexes();
		Vector sel = new Vector(selected.length);
		for(int i=0;i<selected.length;i++){
			sel.addElement(getEntryName(selected[i]));
		}
		return sel;
	}
	
	public void onPoint(Point point){
	}

	// This fuction determines the depth of the depth tag: the length of the
// string up to and including the last pipe character("|") found.
	int depthOf(String name){
		// Counts characters, not pipes: "a|b|c" gives 4.
		if(name.indexOf("|")==-1)
			return 0;
		return (name.substring(0, name.lastIndexOf("|")+1).length());
	}
String indent(int depth){
String indent ="";
// Two spaces per depth unit, so depth 3 gives six spaces.
for (int i=0; i<depth; i++){
indent+="  ";
}
return indent;
}
	public void onCaseChanged(boolean caseSensitive){
	}
	public void setBusy(boolean flag){}

	public void setInteractive(boolean flag){
	 
	}
	public void setRootVisible(boolean flag){
	 
	}
	public void setDirty(boolean flag){}
	public void setSiteAllowed(boolean flag){}
	public void setDeleteAllowed(boolean flag){}
	public void setRenameAllowed(boolean flag){}
	public void setUploadAllowed(boolean flag){}
	public void setOpenAllowed(boolean flag){}
	public Point getDropPoint(){
		return null;
	}
	
	// MouseListener Interface Methods
	public void mouseClicked(MouseEvent evt){
		
	}
	public void mouseEntered(MouseEvent evt){}
	public void mouseExited(MouseEvent evt){}
	
	private boolean shiftPressed = false;
	private boolean modifierHeld = false;
	private int anchorIndex = -1;
	
	
	public void mousePressed(MouseEvent evt){
		// A press without Ctrl or Alt held returns to single mode, so a plain click replaces the
		// selection.
		if(!modifierHeld)
			this.setMultipleMode(false);

	}
	
	public void mouseReleased(MouseEvent evt){
		
	}
	 
	// KeyListener methods 
	public void keyPressed(KeyEvent evt){
		if (evt.getKeyCode() == KeyEvent.VK_SHIFT) {
     shiftPressed = true;
    } else if (evt.getKeyCode() == KeyEvent.VK_CONTROL||evt.getKeyCode()==KeyEvent.VK_ALT) {
     modifierHeld = true;
     // While Ctrl or Alt is down, clicks add to the selection. keyReleased only clears the flag,
     // and the next mousePressed restores single mode.
     setMultipleMode(true);
    } 
	}
	
	public void keyReleased(KeyEvent evt){

		   if (evt.getKeyCode() == KeyEvent.VK_SHIFT) {
		    shiftPressed = false;
		   }
		   if (evt.getKeyCode() == KeyEvent.VK_CONTROL||evt.getKeyCode()==KeyEvent.VK_ALT) {
		    modifierHeld = false;
		   }

	}
	
	public void keyTyped(KeyEvent evt){}
	
	// the parent path of this file browser
	String parentPath="";
	
	/**
	 * Shown as the text of a plain "?" entry, so it must be set before setEntries.
	 */
	public void setLabel(String path){
		this.parentPath=path;
	}
	
	public String getParentPath(){
		return this.parentPath;	
	}
	
	public void setMakeDirAllowed(boolean flag){}
	public void setHoverImage(Image image){}
	public void setDisabledImage(Image image){}
	public void setImage(Image image){}
	public void setPressedImage(Image image){}
	public void setFocusImage(Image image){}
	public void setSelectedImage(Image image){}
	
	public void setCursorImage(Image image){}
	public void setBackgroundImage(Image image){}
	public void setBorderImage(Image image){}
	public void setOverlayImage(Image image){}
	
	public void setSortAllowed(boolean flag){}
	private boolean active=true;
	public void setActive(boolean flag){
		this.active=flag;
	}
	public void setLongMode(boolean flag){}
	public void setChangeDirAllowed(boolean flag){}
	public void setLocked(boolean flag){}
}
