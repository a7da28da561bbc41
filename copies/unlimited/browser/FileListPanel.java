/*
 * Shows a directory listing as a scrollable AWT panel of file items, tracks which rows are
 * selected, and turns mouse, key and popup-menu input into action, item and drag events for one
 * external listener of each kind. populate parses each 'name<size<date' entry and decodes its
 * marker prefixes and suffixes into an icon and a label. It lays the items out in columns of up to
 * itemsPerColumn rows, with optional size and date columns under sortable headers. The entries
 * vector, the items vector and the Selection object share one index space, which select, deselect,
 * clearSelection and the key handlers keep in step. setScrollPane must be called before populate,
 * and setProperties too when headers or marker entries are shown.
 */
package unlimited.browser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import unlimited.util.image.ThumbnailGenerator;

/**
 * Acts as the listener for the items it builds: each FileItem reports item changes, keys, clicks
 * and drags back here. This panel then re-fires them, with itself as source, to the single stored
 * listener of each kind held in the transient fields. It implements ItemSelectable so its item
 * events can name the panel as the selectable.
 */
public class FileListPanel extends Panel implements ItemListener, KeyListener, ActionListener,
MouseListener, MouseMotionListener, ItemSelectable, FileListView {
	
	/**
	 * Maximum rows in one column. populate starts a new wrapper panel once this many items have
	 * been added, so 1200 entries fill columns of 512, 512 and 176.
	 */
	int itemsPerColumn=512;
	
    /**
     * Raw listing strings in 'name<size<date' form. The name part may carry '?' markers, a prefix
     * ending in '|', a trailing separator for folders, or a trailing '*' or '%'. An entry's
     * position here is the index used by items, the label vectors and the selection.
     */
    Vector entries=null;  

    /**
     * FileItem components built by populate in entry order; getItem reads from here.
     */
    Vector items=null;
    /**
     * Size and date cells, filled only when headerVisible is true and then indexed like items, so
     * select and deselect can highlight a whole row.
     */
    Vector sizeLabels=null;
    Vector dateLabels=null;

    Image blankIcon;
    /**
     * Icons that populate picks from each entry's markers. A null icon is passed on to FileItem as
     * it is. The exception is a null jpegIcon, gifIcon, bmpIcon or audioIcon: populate then skips
     * that file type's branch and falls through to the later tests, ending at fileIcon.
     */
    Image driveIcon=null;
    Image floppyIcon=null;
    Image specialIcon=null;
    Image folderIcon=null;
    Image shortcutIcon=null;
    Image linkIcon=null;
    Image fileIcon=null;
    Image archiveIcon=null;
    Image jpegIcon=null;
    Image gifIcon=null;
    Image bmpIcon=null;
    Image audioIcon=null;
    /**
     * Shown instead of a thumbnail for a JPEG whose file length is not below maxPreviewSize.
     */
    Image previewTooBigIcon=null;
    Image desktopIcon=null;
    Image myDocsIcon=null;
    Image homeIcon=null;
    Image networkIcon=null;

    /**
     * Modifier state set by key presses and mouse presses. itemStateChanged reads it to choose
     * between range, toggle and single selection.
     */
    boolean shiftDown, ctrlDown;
    /**
     * Index of the current row, or -1 when there is none. It is also the anchor for shift ranges
     * and the starting point for arrow keys and letter jumps.
     */
    int selectedIndex=-1;
    /**
     * Path separator, a backslash by default. It is used to cut drive and network names down to
     * their last part, to build thumbnail paths, and to recognise folders and the parent entry in
     * the popup menu.
     */
    String separator="\\";

    /**
     * One listener slot per kind; each add call replaces the previous listener rather than adding
     * another.
     */
    transient ItemListener itemListener;
    transient KeyListener keyListener=null;
    transient ActionListener actionListener=null;
    transient MouseListener mouseListener=null;
    transient MouseMotionListener mouseMotionListener=null;

    boolean newEventsOnly=false;
    boolean selectOnClick=true;

    /**
     * populate, scrollToItem and the up-arrow handler use this without a null check; only the
     * down-arrow scroll tests it.
     */
    ScrollContainer scrollPane=null;
    
    boolean dragEnabled=false;
    boolean deleteKeyEnabled=false;
    /**
     * Together with uploadMode this marks a local listing. In that case the first three rows get
     * no popup menu, and the first-item selectors fall back to row 0 when the last entry starts
     * with '??'.
     */
    boolean localSystem=false;
    boolean chmodAllowed=false;
    boolean uploadMode=false;
    /**
     * Feature flags that mostly add or remove entries in the menu built by showPopupMenu.
     * headerVisible and sortEnabled also change how populate builds columns and headers,
     * dragEnabled gates the right-button menu, and deleteKeyEnabled gates the delete key.
     */
    boolean headerVisible=false;
    boolean deletable=true;
    boolean renamable=true;
    boolean siteEnabled=true;
    boolean transferEnabled=true;
    boolean makeDirEnabled=true;
    boolean changeDirEnabled=true;
    boolean refreshEnabled=true;
    boolean sortEnabled=true;
    boolean dirInfoEnabled=true;    
    boolean favoritesEnabled=false;    
    boolean saveAsEnabled=true;
    boolean showHiddenEnabled=true;
    
    /**
     * Created by populate only when headerVisible is set. The mouse handlers identify a header
     * click by comparing the event source with these labels.
     */
    Label filenameHeader=null;
    Label sizeHeader=null;
    Label dateHeader=null;
    private boolean openable;
    /**
     * Set by the first left-button mouseDragged event and cleared by mouseReleased; dragStartTime
     * holds the moment it became true.
     */
    private boolean dragging;
    private long dragStartTime=0;
    /**
     * Screen point where the last drop ended. It is stored before 'DROP' is fired, so the listener
     * can read it through getDropLocation.
     */
    private Point dropLocation;
    private boolean dropEnabled=true;
    /**
     * The menu most recently shown. Before a new one is built it is removed from the item it was
     * attached to, so items do not collect old menus.
     */
    private PopupMenu popupMenu=null;
    Selection selection=new Selection();
    /**
     * Custom command labels offered in a submenu, for files and for folders respectively.
     */
    Vector fileOptions=new Vector();
    Vector dirOptions=new Vector();
    /**
     * Label shown for entries marked with a single '?' that match none of the named location
     * markers.
     */
    String rootLabel="";
    /**
     * Localised texts looked up by key, such as HEADER.SIZE or POPUP.DELETE. populate and
     * showPopupMenu both read it without checking for null.
     */
    Properties properties;
    /**
     * When false, populate builds components only for folders, drives, network entries and marker
     * entries, and skips plain files; items then holds fewer elements than entries.
     */
    private boolean alwaysAddItems=true;
    ThumbnailGenerator thumbnails=null;
    /**
     * Directory the listing belongs to; it is joined with separator and an image name to find the
     * file to preview.
     */
    String currentDirectory="";
    boolean previewEnabled=true;
    /**
     * Passed as both dimensions to the thumbnail generator and to each preview FileItem.
     */
    int thumbnailSize=80;
    /**
     * Upper bound in bytes for JPEG previews: 5 x 1024 x 1024 = 5,242,880, so a 6,000,000-byte
     * JPEG gets previewTooBigIcon instead of a thumbnail.
     */
    int maxPreviewSize=1024*1024*5;


    /**
     * Registers this panel as its own key listener through the overridden addKeyListener, and
     * stacks columns with ColumnLayout. entries stays null until populate or the other constructor
     * supplies it.
     */
    public FileListPanel() {
        setBackground(Color.white);
        addKeyListener(this);
        setLayout(new ColumnLayout(1));
        thumbnails=new ThumbnailGenerator();

    }

    /**
     * Stores the listing without building components; populate must still be called to show it.
     */
    public FileListPanel(Vector entries) {
        this();
        this.entries=entries;
    }

    /**
     * Adds a label to the file submenu of the popup. Its command becomes 'CUSTOMLF|label' in
     * upload mode or 'CUSTOMRF|label' otherwise.
     */
    public void addFileOption(String cmd) {
        fileOptions.addElement(cmd);
    }

    /**
     * Adds a label to the folder submenu of the popup. Its command becomes 'CUSTOMLD|label' in
     * upload mode or 'CUSTOMRD|label' otherwise.
     */
    public void addDirOption(String cmd) {
        dirOptions.addElement(cmd);
    }

    /**
     * Also makes this panel the key listener of the scroll pane, so keys pressed while the pane
     * has focus still reach keyPressed.
     */
    public void setScrollPane(ScrollContainer scrollPane) {
        this.scrollPane=scrollPane;
        this.scrollPane.addKeyListener(this);
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled=dragEnabled;
    }

    public void setDeleteKeyEnabled(boolean deleteKeyEnabled) {
        this.deleteKeyEnabled=deleteKeyEnabled;
    }

    public void setLocalSystem(boolean localSystem) {
        this.localSystem=localSystem;
    }

    public void setUploadMode(boolean uploadMode) {
        this.uploadMode=uploadMode;
    }

    public void setChmodAllowed(boolean chmodAllowed) {
        this.chmodAllowed=chmodAllowed;
    }

    public void setSeparator(String separator) {
        this.separator=separator;
    }

    public void setSelectOnClick(boolean selectOnClick) {
        this.selectOnClick=selectOnClick;
    }

    public void setFolderIcon(Image folderIcon) {
        this.folderIcon=folderIcon;
    }


    public void setShortcutIcon(Image shortcutIcon) {
        this.shortcutIcon=shortcutIcon;
    }

    public void setLinkIcon(Image linkIcon) {
        this.linkIcon=linkIcon;
    }

    public void setFileIcon(Image fileIcon) {
        this.fileIcon=fileIcon;
    }


    public void setArchiveIcon(Image archiveIcon) {
        this.archiveIcon=archiveIcon;
    }

    public void setJpegIcon(Image jpegIcon) {
        this.jpegIcon=jpegIcon;
    }

    public void setGifIcon(Image gifIcon) {
        this.gifIcon=gifIcon;
    }

    public void setBmpIcon(Image bmpIcon) {
        this.bmpIcon=bmpIcon;
    }

    public void setDesktopIcon(Image desktopIcon) {
        this.desktopIcon=desktopIcon;
    }

    public void setMyDocsIcon(Image myDocsIcon) {
        this.myDocsIcon=myDocsIcon;
    }

    public void setNetworkIcon(Image networkIcon) {
        this.networkIcon=networkIcon;
    }
    public void setFloppyIcon(Image floppyIcon) {
        this.floppyIcon=floppyIcon;
    }
    public void setHomeIcon(Image homeIcon) {
        this.homeIcon=homeIcon;
    }

    public void setPreviewTooBigIcon(Image previewTooBigIcon) {
        this.previewTooBigIcon =previewTooBigIcon;
    }

    
    /**
     * Counts recorded indices, duplicates included, so it can differ from
     * getSelectedNames().size().
     */
    public int getSelectionCount() {
        return selection.getCount();
    }

    /**
     * Rebuilds every component from the given listing. Old components, the selection and
     * selectedIndex are dropped, and each entry is parsed into a FileItem. The first non-marker
     * row is then selected and an item event is fired.
     */
    public void populate(Vector entries) {
        this.entries=entries;
        items=new Vector();
        sizeLabels=new Vector();
        dateLabels=new Vector();
        // The panel stays hidden while children are removed and added, and is shown again at the
        // end of the method.
        setVisible(false);
        removeAll();
        selection.clear();
        selectedIndex=-1;

        // Headers are created once per populate and are made clickable only when sorting is
        // enabled; their clicks arrive in mousePressed.
        if (headerVisible) {
            filenameHeader=new Label(properties.getProperty("HEADER.FILENAME"), Label.CENTER);
            filenameHeader.setBackground(new Color(230,230,230));

            if (sortEnabled) {
                filenameHeader.addMouseListener(this);
            }

            sizeHeader=new Label(properties.getProperty("HEADER.SIZE"), Label.CENTER);
            sizeHeader.setBackground(new Color(230,230,230));

            if (sortEnabled) {
                sizeHeader.addMouseListener(this);
            }

            dateHeader=new Label(properties.getProperty("HEADER.DATE"), Label.CENTER);
            dateHeader.setBackground(new Color(230,230,230));

            if (sortEnabled) {
                dateHeader.addMouseListener(this);
            }
        }

        // p is advanced only by the inner loop, so each pass of this loop builds one column
        // wrapper and fills it from where the previous column stopped.
        for (int p=0;p<entries.size();) {
            Panel filePanel=new Panel(new ColumnLayout(1));
            Panel dataPanel=new Panel(new ColumnLayout(1));
            Panel datePanel=new Panel(new ColumnLayout(1));
            Panel wrapper=null;

            if (headerVisible) {
                wrapper=new Panel(new FlowLayout(FlowLayout.LEFT,0,0));
                wrapper.add(filePanel);
                wrapper.add(dataPanel);
                wrapper.add(datePanel);

                // Header labels go only at the top of the first column.
                if (p==0) {
                    filePanel.add(filenameHeader);
                    dataPanel.add(sizeHeader);
                    datePanel.add(dateHeader);
                }
            } else {
                wrapper=new Panel(new ColumnLayout(1));
                wrapper.add(filePanel);
            }

            add(wrapper);

            // a column is full once itemsPerColumn items have been added to it
            for (int rows=0;rows<itemsPerColumn&&p<entries.size();p++) {
                // entry format: name<size<date
                String entry=(String)entries.elementAt(p);
                // An entry with fewer than three '<'-separated tokens makes nextToken throw.
                // StringTokenizer skips empty fields, so 'a.txt<<x' also throws.
                StringTokenizer st=new StringTokenizer(entry,"<");
                String groupedName=st.nextToken();
                String sizeStr=st.nextToken();
                String dateStr=st.nextToken();

                FileItem file=null;
                // Folder status comes from a trailing '/' or '\' tested before any marker is
                // stripped.
                boolean isFolder=(groupedName.endsWith("/")||groupedName.endsWith("\\"));
                boolean isShortcut=false;
                boolean isDrive=false;
                boolean isNetwork=false;
                boolean isSpecial=false;
                boolean isMyDocs=false;
                boolean isHome=false;
                boolean isDesktop=false;
                boolean isNetHood=false;
                String name;

                // The longest marker is tested first. '???' with a trailing separator marks a
                // drive, any other name starting with '??' a network entry, the named '?' markers
                // the known locations, and a bare '?' a special entry. With separator '\',
                // '???C:\' becomes 'C:\' and a drive, while '???C:' fails the first test and
                // becomes the network name '?C:'.
                if (groupedName.startsWith("???") && groupedName.endsWith(separator)) {
                    groupedName=groupedName.substring(3,groupedName.length());
                    isDrive=true;
                } else if (groupedName.startsWith("??")) {
                    groupedName=groupedName.substring(2,groupedName.length());
                    isNetwork=true;
                } else if (groupedName.startsWith("?DESKTOP")) {
                    groupedName=groupedName.substring(1,groupedName.length());
                    isDesktop=true;
                } else if (groupedName.startsWith("?HOME")) {
                    groupedName=groupedName.substring(1,groupedName.length());
                    isHome=true;
                } else if (groupedName.startsWith("?MYDOCS")) {
                    groupedName=groupedName.substring(1,groupedName.length());
                    isMyDocs=true;
                } else if (groupedName.startsWith("?NETHOOD")) {
                    groupedName=groupedName.substring(1,groupedName.length());
                    isNetHood=true;
                } else if (groupedName.startsWith("?")) {
                    groupedName=groupedName.substring(1,groupedName.length());
                    isSpecial=true;
                }

                // Named locations take their label from properties and use the marker text only
                // for its prefix length.
                if (isDesktop) {
                    file=new FileItem(properties.getProperty("LABEL.DESKTOP"),desktopIcon);
                    file.setPrefixLength(getPrefixLength(groupedName));
                } else if (isMyDocs) {
                    file=new FileItem(properties.getProperty("LABEL.MYDOCS"),myDocsIcon);
                    file.setPrefixLength(getPrefixLength(groupedName));
                } else if (isHome) {
                    file=new FileItem(properties.getProperty("LABEL.HOME"),homeIcon);
                    file.setPrefixLength(getPrefixLength(groupedName));
                } else if (isNetHood) {
                    file=new FileItem(properties.getProperty("LABEL.NETHOOD"),networkIcon);
                    file.setPrefixLength(getPrefixLength(groupedName));
                } else if (isSpecial) {
                    file=new FileItem(this.rootLabel, specialIcon);
                    file.setPrefixLength(getPrefixLength(groupedName));
                } else if (isNetwork) {
                    // The prefix length is taken before the name is cut down to its last
                    // separator-delimited token and then to the text after the last '|'. For
                    // example, 'net\A:' gives 'A:', which lowercases to 'a:' and gets floppyIcon.
                    int prefixLength=getPrefixLength(groupedName);
                    StringTokenizer st2=new StringTokenizer(groupedName,separator);

                    while (st2.hasMoreTokens()) {
                        groupedName=st2.nextToken();
                    }

                    name=groupedName.substring(groupedName.lastIndexOf("|")+1,groupedName.length());

                    if (name.toLowerCase().equals("a:")) {
                        file=new FileItem(name, floppyIcon);
                    } else {
                        file=new FileItem(name, driveIcon);
                    }

                    file.setPrefixLength(prefixLength);
                } else if (isDrive) {
                    // The drive label is the last separator-delimited token, so 'C:\' becomes
                    // 'C:'. StringTokenizer treats each character of separator as a delimiter.
                    int prefixLength=getPrefixLength(groupedName);

                    StringTokenizer st2=new StringTokenizer(groupedName,separator);

                    while (st2.hasMoreTokens()) {
                        groupedName=st2.nextToken();
                    }

                    name=groupedName;
                    file=new FileItem(name, shortcutIcon);
                    file.setPrefixLength(prefixLength);
                } else {
                    if (isFolder) {
                        // The trailing folder mark is cut off the label, so 'docs|src/' becomes
                        // 'src' with prefix length 5.
                        file=new FileItem(groupedName.substring(groupedName.lastIndexOf("|")+1,groupedName.length()-1), folderIcon);
                    } else {
                        // Both the '*' and the '%' suffix give archiveIcon and, as with folders,
                        // lose their last character in the label.
                        if (groupedName.endsWith("*")) {
                            file=new FileItem(groupedName.substring(groupedName.lastIndexOf("|")+1,groupedName.length()-1), archiveIcon);
                        } else if (groupedName.endsWith("%")) {
                            file=new FileItem(groupedName.substring(groupedName.lastIndexOf("|")+1,groupedName.length()-1), archiveIcon);
                        } else if (jpegIcon!=null&&(groupedName.toLowerCase().endsWith(".jpg")||groupedName.toLowerCase().endsWith(".jpeg"))) {
                            if (previewEnabled) {
                                Image icon=null;
                                // The preview path is currentDirectory, separator and the name
                                // after the last '|'. File.length returns 0 for a path that does
                                // not exist, so such a path passes the size test.
                                String imageFile=this.currentDirectory + separator + groupedName.substring(groupedName.lastIndexOf("|")+1);
                                File f=new File(imageFile);
                                if (f.length()<this.maxPreviewSize) {
                                    icon=thumbnails.generate(imageFile,thumbnailSize,thumbnailSize);
                                    file=new FileItem(groupedName.substring(groupedName.lastIndexOf("|")+1,groupedName.length()), icon, thumbnailSize, thumbnailSize);
                                } else {
                                    icon=previewTooBigIcon;
                                    file=new FileItem(groupedName.substring(groupedName.lastIndexOf("|")+1,groupedName.length()), icon, thumbnailSize, thumbnailSize);
                                    file.setTooltip(properties.getProperty("LABEL.TOOBIGFORPREVIEW"));
                                }
                            } else {
                                file=new FileItem(groupedName.substring(groupedName.lastIndexOf("|")+1,groupedName.length()), jpegIcon);
                            }
                        } else if (gifIcon!=null&&groupedName.toLowerCase().endsWith(".gif")) {
                            // GIF and BMP previews call the generator without the file-length test
                            // that JPEG previews use.
                            if (previewEnabled) {
                                Image icon=null;
                                String imageFile=this.currentDirectory + separator + groupedName.substring(groupedName.lastIndexOf("|")+1);
                                icon=thumbnails.generate(imageFile,thumbnailSize,thumbnailSize);
                                file=new FileItem(groupedName.substring(groupedName.lastIndexOf("|")+1,groupedName.length()), icon, thumbnailSize, thumbnailSize);
                            } else {
                                file=new FileItem(groupedName.substring(groupedName.lastIndexOf("|")+1,groupedName.length()), gifIcon);
                            }
                        } else if (bmpIcon!=null&&groupedName.toLowerCase().endsWith(".bmp")) {
                            if (previewEnabled) {
                                Image icon=null;
                                String imageFile=this.currentDirectory + separator + groupedName.substring(groupedName.lastIndexOf("|")+1);
                                icon=thumbnails.generate(imageFile,thumbnailSize,thumbnailSize);
                                file=new FileItem(groupedName.substring(groupedName.lastIndexOf("|")+1,groupedName.length()), icon, thumbnailSize, thumbnailSize);
                            } else {
                                file=new FileItem(groupedName.substring(groupedName.lastIndexOf("|")+1,groupedName.length()), bmpIcon);
                            }
                        } else if (audioIcon!=null&&(groupedName.toLowerCase().endsWith(".mp3")||groupedName.toLowerCase().endsWith(".wav"))) {
                            file=new FileItem(groupedName.substring(groupedName.lastIndexOf("|")+1,groupedName.length()),  audioIcon);
                        } else {
                            file=new FileItem(groupedName.substring(groupedName.lastIndexOf("|")+1,groupedName.length()), fileIcon);
                        }
                    }

                    // groupedName still holds any '|' prefix here, so the prefix length counts it;
                    // for 'docs|a.txt' it is 5.
                    file.setPrefixLength(getPrefixLength(groupedName));
                }

                // Components are made only for these kinds unless alwaysAddItems is set. rows
                // counts only added items, so skipped files do not use up a column's capacity.
                if (isFolder||isDrive
                        ||isNetwork||isHome||isSpecial||isMyDocs||isDesktop
                        ||isNetHood||alwaysAddItems) {
                    // The item's index is its entry position p, which the item events carry back
                    // so the entry can be found again.
                    file.setIndex(p);
                    file.addItemListener(this);
                    file.setOwner(this);
                    file.addKeyListener(this);
                    file.addMouseListener(this);
                    file.addMouseMotionListener(this);

                    // If adding fails, the entry and row numbers are printed and the item is still
                    // recorded in items.
                    try {
                        filePanel.add(file);
                    } catch (Exception e3) {
                        System.out.println(p + " " + rows);
                    }

                    items.addElement(file);

                    // Size and date cells get the same index and listeners as the name, so
                    // clicking any cell of a row selects that row. Folders show blanks instead of
                    // the size text.
                    if (headerVisible) {
                        FileItem sizeItem=null;

                        if (!isFolder) {
                            sizeItem=new FileItem("   " + sizeStr + "   ");
                        } else {
                            sizeItem=new FileItem("   ");
                        }

                        sizeItem.setIndex(p);
                        sizeItem.addItemListener(this);
                        sizeItem.setOwner(this);
                        sizeItem.addKeyListener(this);
                        sizeItem.addMouseListener(this);
                        sizeItem.setAlignment(1);

                        dataPanel.add(sizeItem);
                        sizeLabels.addElement(sizeItem);

                        FileItem dateItem=new FileItem(dateStr);

                        dateItem.setIndex(p);
                        dateItem.addItemListener(this);
                        dateItem.setOwner(this);
                        dateItem.addKeyListener(this);
                        dateItem.addMouseListener(this);
                        dateItem.setAlignment(1);

                        datePanel.add(dateItem);
                        dateLabels.addElement(dateItem);
                    }

                    rows++;
                }
            }
        }

        // The scroll step is one item height plus one pixel, which matches the step keyPressed
        // uses.
        if (entries.size()>0) {
            scrollPane.getVAdjustable().setUnitIncrement(getItem(0).getPreferredSize().height+1);
        }

        // Scroll to the top before selecting, then validate so the scroll pane picks up the new
        // content size.
        scrollPane.setScrollPosition(0,0);
        selectFirstItem();
        scrollPane.validate();
        repaint();
        setVisible(true);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Position in items, which equals the entry index when every entry got a component.
     */
    public FileItem getItem(int p) {
        return (FileItem)items.elementAt(p);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Maps a screen point to the item under it by descending three container levels with the same
     * coordinates. A folder entry other than '..' whose item reports isDirectory false becomes the
     * only selection. Other entries only scroll into view and clear the selection. Any exception,
     * such as a point that lands on no item, also clears it.
     */
    public void activateAt(Point p) {
        try {
            Point popCoords=getLocationOnScreen();

            int x=p.x-popCoords.x;
            int y=p.y-popCoords.y;

            FileItem clickedItem=(FileItem)getComponentAt(x,y).getComponentAt(x,y).getComponentAt(x,y);

            int index=clickedItem.getIndex();
            String name=(String)getItemName(index);

            if (name.endsWith("/")||name.endsWith("\\")) {
                if (!name.startsWith("..")) {
                    if (!clickedItem.isDirectory()) {
                        clearSelection();
                        selectedIndex=index;
                        scrollToItem(index);
                        select(index);
                    }
                } else {
                    scrollToItem(index);
                    clearSelection();
                    selectedIndex=-1;
                }
            } else {
                scrollToItem(index);
                clearSelection();
                selectedIndex=-1;
            }
        } catch (Exception e) {
            clearSelection();
            selectedIndex=-1;
        }
    }

    /**
     * Compares against getItemName, so name must be given without prefix or '?' markers and with
     * any trailing folder mark. Only the first match is selected, and no item event is fired.
     */
    public void selectByName(String name) {
        clearSelection();

        for (int x=0;x<entries.size();x++) {
            if (getItemName(x).equals(name)) {
                select(x);
                scrollToItem(x);

                break;
            }
        }
    }

    /**
     * Adds to the selection without clearing it first. Selection does not reject duplicates, so
     * selecting an index twice records it twice. index must be valid for items and, with headers,
     * for the label vectors.
     */
    public void select(int index) {
        selectedIndex=index;
        getItem(index).setSelected(true);

        if (headerVisible) {
            ((FileItem)sizeLabels.elementAt(index)).setSelected(true);
            ((FileItem)dateLabels.elementAt(index)).setSelected(true);
        }

        selection.addIndex(index);
    }

    /**
     * Scrolls only when the item lies outside the visible band. With scroll y=0, a viewport height
     * of 300 and an item at y=400 of height 20, the bottom 420 passes 300, so the position becomes
     * 400-20+1=381, or 380 for the last entry. An item at y=40 with scroll y=100 sets the position
     * to 40.
     */
    public void scrollToItem(int index) {
        FileItem item=getItem(index);
        int x=scrollPane.getScrollPosition().x;
        int y=scrollPane.getScrollPosition().y;
        int i=item.getLocation().y;

        if ((i + item.height)>(y+scrollPane.getSize().height)) {
            if (index==entries.size()-1) {
                scrollPane.setScrollPosition(x, i-item.getSize().height);
            } else {
                scrollPane.setScrollPosition(x, i-item.getSize().height+1);
            }
        } else if (i<y) {
            scrollPane.setScrollPosition(x, i);
        }
    }

    /**
     * Selects the first entry that neither starts with '?' nor contains '/' or '\', which skips
     * folders and any name holding a path separator. With 0 or 1 entries nothing happens. When
     * every entry is skipped, the last entry is chosen, or entry 0 for a local upload listing
     * whose last entry starts with '??'.
     */
    public void selectFirstFile() {
        int p=0;

        if ((entries.size()==0)||(entries.size()==1)) {
            return;
        }

        for (p=0;(p<(entries.size()))&&(entries.elementAt(p).toString().startsWith("?")||(entries.elementAt(p).toString().indexOf("/")!=-1)||(entries.elementAt(p).toString().indexOf("\\")!=-1));p++);

        if (p==entries.size()) {
            if (uploadMode&&localSystem&&entries.elementAt(entries.size()-1).toString().startsWith("??")) {
                p=0;
            } else {
                p=p - 1;
            }
        }

        select(p);
        scrollToItem(p);
        fireItemEvent(new ItemEvent((ItemSelectable)this,(int)p,(ItemSelectable)this,ItemEvent.SELECTED));
    }

    /**
     * Unmarks the row and removes the first recorded occurrence of index from the selection.
     */
    public void deselect(int index) {
        getItem(index).setSelected(false);

        if (headerVisible) {
            ((FileItem)sizeLabels.elementAt(index)).setSelected(false);
            ((FileItem)dateLabels.elementAt(index)).setSelected(false);
        }

        selection.removeIndex(index);
    }

    /**
     * Works like selectFirstFile but skips only '?' entries, so folders can be chosen; p is then
     * clamped to the last item when items is shorter than entries. With entries starting
     * '?DESKTOP', '?HOME' and then 'src/', it selects index 2.
     */
    public void selectFirstItem() {
        int p=0;

        if ((entries.size()==0)||(entries.size()==1)) {
            return;
        }

        for (p=0;(p<entries.size())&&entries.elementAt(p).toString().startsWith("?");p++);

        if (p==entries.size()) {
            if (uploadMode&&localSystem&&entries.elementAt(entries.size()-1).toString().startsWith("??")) {
                p=0;
            } else {
                p=p - 1;
            }
        }

        if (p>=items.size()) {
            p=items.size()-1;
        }

        select(p);

        fireItemEvent(new ItemEvent((ItemSelectable)this,(int)p,(ItemSelectable)this,ItemEvent.SELECTED));
    }

    /**
     * Clears first, then selects from the first entry not starting with '?' to the last item. A
     * listing of 0 or 1 entries ends with nothing selected, and no item event is fired.
     */
    public void selectAll() {
        int p=0;

        clearSelection();

        if ((entries.size()==0)||(entries.size()==1)) {
            return;
        }

        for (p=0;(p<entries.size())&&(entries.elementAt(p).toString().startsWith("?"));p++);

        selectRange(p,items.size()-1);
    }

    /**
     * Marks min..max inclusive, appends them in one step and sets selectedIndex to max. For min=2
     * and max=4, values is {2,3,4}; a min greater than max+1 gives a negative array size and
     * throws.
     */
    public void selectRange(int min, int max) {
        int values[]=new int[max-min+1];

        selectedIndex=max;

        for (int i=min;i<=max;i++) {
            getItem(i).setSelected(true);

            if (headerVisible) {
                ((FileItem)sizeLabels.elementAt(i)).setSelected(true);
                ((FileItem)dateLabels.elementAt(i)).setSelected(true);
            }

            values[i-min]=i;
        }

        selection.addIndices(values);
    }

    /**
     * Returns the name token with any '|' prefix and all leading '?' removed, but with a trailing
     * folder mark kept. 'docs|src/<0<d' gives 'src/', and an entry named '?DESKTOP' gives
     * 'DESKTOP'.
     */
    public String getItemName(int index) {
        StringTokenizer st=new StringTokenizer((String)entries.elementAt(index),"<");
        String name=st.nextToken();

        if (name.indexOf("|")!=-1) {
            name=name.substring(name.lastIndexOf("|")+1,name.length());
        }

        if (name.startsWith("?")) {
            while (name.startsWith("?")) {
                name=name.substring(1);
            }
        }

        return name;
    }

    /**
     * Index 0 is never reported. Because getItemName strips '?' markers, the named locations and a
     * bare backslash are filtered out by their plain names.
     */
    public Vector getSelectedNames() {
        Vector names=new Vector();
        String name="";

        int indices[]=selection.getIndices();

        for (int i=0;i<indices.length;i++) {
            if (indices[i]!=0) {
                name=getItemName(indices[i]);

                if (!(name.equals("DESKTOP")||name.equals("\\")||name.equals("MYDOCS")||name.equals("HOME")||name.equals("NETHOOD"))) {
                    names.addElement(name);
                }
            }
        }

        return names;
    }

    /**
     * Skips each entry that starts with '?', which covers drives, network entries and named
     * locations.
     */
    public Vector getAllNames() {
        Vector names=new Vector();

        for (int i=0;i<entries.size();i++) {
            if (!entries.elementAt(i).toString().startsWith("?")) {
                names.addElement(getItemName(i));
            }
        }

        return names;
    }

    /**
     * Unmarks each recorded index, duplicates included, then empties the selection. selectedIndex
     * is left as it was.
     */
    public void clearSelection() {
        int indices[]=selection.getIndices();

        for (int i=0;i<indices.length;i++) {
            getItem(indices[i]).setSelected(false);

            if (headerVisible) {
                ((FileItem)sizeLabels.elementAt(indices[i])).setSelected(false);
                ((FileItem)dateLabels.elementAt(indices[i])).setSelected(false);
            }
        }

        selection.clear();
    }

    /**
     * Menu items register this panel, so each chosen command is re-fired with the panel as source
     * and id 0, keeping its command string, such as 'GET' or 'CUSTOMRF|label'.
     */
    public void actionPerformed(ActionEvent e) {
        fireAction(new ActionEvent(this,0,e.getActionCommand()));
    }

    /**
     * Replaces any earlier action listener; only one is kept.
     */
    public synchronized void addActionListener(ActionListener l) {
        actionListener=l;
        newEventsOnly=true;
    }

    /**
     * Does not register l on the panel itself; it is attached only to the items of the current
     * listing. It must therefore be called after populate, and items built by a later populate do
     * not receive it.
     */
    public synchronized void addMouseListener(MouseListener l) {
        mouseListener=l;

        for (int i=0;i<entries.size();i++) {
            FileItem item=getItem(i);
            item.addMouseListener(l);
        }
    }

    public synchronized void addMouseMotionListener(MouseMotionListener l) {
        mouseMotionListener=l;
        newEventsOnly=true;
    }

    public synchronized void addItemListener(ItemListener l) {
        itemListener=l;
        newEventsOnly=true;
    }

    /**
     * Overrides the component method, so no AWT key listener is added; processKeyEvent delivers
     * events to this single stored listener instead.
     */
    public synchronized void addKeyListener(KeyListener l) {
        keyListener=l;
        newEventsOnly=true;
    }

    /**
     * Clears the listener whatever l is.
     */
    public synchronized void removeItemListener(ItemListener l) {
        itemListener=null;
    }

    /**
     * Always returns an empty array; the selection is read through getSelectedNames or
     * getSelectedIndex.
     */
    public Object[] getSelectedObjects() {
        return new Object[0];
    }

    /**
     * Each fire method does nothing when its listener slot is empty.
     */
    protected void fireAction(ActionEvent e) {
        if ((actionListener != null) ) {
            actionListener.actionPerformed(e);
        }
    }

    protected void fireMouseDragged(MouseEvent e) {
        if ((mouseMotionListener != null) ) {
            mouseMotionListener.mouseDragged(e);
        }
    }

    protected void fireMouseMoved(MouseEvent e) {
        if ((mouseMotionListener != null) ) {
            mouseMotionListener.mouseMoved(e);
        }
    }

    /**
     * Each key event reaches keyListener through the method matching its id, and super is not
     * called. Because addKeyListener is overridden too, the constructor's call makes this panel
     * its own key listener.
     */
    protected void processKeyEvent(KeyEvent e) {
        if ((keyListener != null) ) {
            if (e.getID()==KeyEvent.KEY_PRESSED) {
                keyListener.keyPressed(e);
            } else if (e.getID()==KeyEvent.KEY_RELEASED) {
                keyListener.keyReleased(e);
            } else if (e.getID()==KeyEvent.KEY_TYPED) {
                keyListener.keyTyped(e);
            }
        }
    }

    protected void fireItemEvent(ItemEvent e) {
        if ((itemListener != null) ) {
            itemListener.itemStateChanged(e);
        }
    }

    /**
     * FileItems register this method, and the event id is read as the row index, as the event
     * built in mousePressed shows. With shift, the range runs between the previous selectedIndex
     * and the clicked index in either order: past=3 and present=7 select 3..7, present=1 selects
     * 1..3. With control, the row is added or removed depending on the item's isDirectory result;
     * otherwise it becomes the only selection. A SELECTED event is fired in every case.
     */
    public void itemStateChanged(ItemEvent e) {
        FileItem item=(FileItem)e.getSource();
        boolean allowSelection=true;

        if (allowSelection) {
            if (shiftDown&&selectOnClick) {
                int past=selectedIndex;
                int present=e.getID();

                clearSelection();

                if (present>=selectedIndex) {
                    selectRange(past,present);
                } else {
                    selectRange(present,past);
                }
            } else if (ctrlDown&&selectOnClick) {
                selectedIndex=e.getID();

                if (!item.isDirectory()) {
                    select(selectedIndex);
                } else {
                    deselect(selectedIndex);
                }
            } else {
                clearSelection();
                selectedIndex=e.getID();
                select(selectedIndex);
            }
        }

        fireItemEvent(new ItemEvent((ItemSelectable)this,(int)selectedIndex,(ItemSelectable)this,ItemEvent.SELECTED));
    }


    /**
    * Invoked when a key has been pressed.
    */
    public void keyPressed(KeyEvent e) {
        // fileItem is read before the key is examined and its height sets the scroll step. It is
        // null while no item is current, and then the arrow keys do not scroll.
        FileItem fileItem=(selectedIndex!=-1)?getItem(selectedIndex):null;

        // The left arrow is handled as shift, and Alt and the right arrow as control. Each flag
        // stays set until the matching key is released in keyReleased.
        if ((e.getKeyCode()==KeyEvent.VK_SHIFT)||(e.getKeyCode()==KeyEvent.VK_LEFT)) {
            shiftDown=true;
        } else if ((e.getKeyCode()==KeyEvent.VK_CONTROL)||(e.getKeyCode()==KeyEvent.VK_ALT)||(e.getKeyCode()==KeyEvent.VK_RIGHT)) {
            ctrlDown=true;
        } else if (e.getKeyCode()==KeyEvent.VK_ENTER) {
            fireAction(new ActionEvent(this,0,""));
        } else if (e.getKeyCode()==KeyEvent.VK_DOWN) {
            if (scrollPane!=null&&fileItem!=null) {
                if (selectedIndex==entries.size()-1) {
                    scrollPane.setScrollPosition(scrollPane.getScrollPosition().x, scrollPane.getScrollPosition().y + fileItem.getSize().height);
                } else {
                    scrollPane.setScrollPosition(scrollPane.getScrollPosition().x, scrollPane.getScrollPosition().y + fileItem.getSize().height+1);
                }
            }

            // An out-of-range index from select is swallowed, for example -1 on the up key; the
            // item event is still fired afterwards.
            try {
                clearSelection();

                if (selectedIndex<entries.size()-1) {
                    selectedIndex++;
                }

                select(selectedIndex);
            } catch (Exception c4) {
            }

            fireItemEvent(new ItemEvent((ItemSelectable)this,(int)selectedIndex,(ItemSelectable)this,ItemEvent.SELECTED));
        } else if (e.getKeyCode()==KeyEvent.VK_UP) {
            if (fileItem!=null) {
                scrollPane.setScrollPosition(scrollPane.getScrollPosition().x, scrollPane.getScrollPosition().y - fileItem.getSize().height -1);
            }

            try {
                clearSelection();

                if (selectedIndex>0) {
                    selectedIndex--;
                }

                select(selectedIndex);
            } catch (Exception c4) {
            }

            fireItemEvent(new ItemEvent((ItemSelectable)this,(int)selectedIndex,(ItemSelectable)this,ItemEvent.SELECTED));
        } else if ((e.getKeyCode()>=KeyEvent.VK_A)&&(e.getKeyCode()<=122)) {
            // jump to the next entry starting with the typed character, wrapping around
            int c=e.getKeyChar();
            char buf[]={(char)c};
            String str=new String(buf);

            // The search starts just after the current row, or at 0 when selectedIndex is -1. No
            // item event is fired on this path.
            int p=selectedIndex+1;
            boolean scanned=false;

            for (;p<entries.size();p++) {
                if (getItemName(p).toLowerCase().startsWith(str)) {
                    clearSelection();
                    scrollToItem(p);
                    select(p);
                    scanned=true;

                    break;
                }
            }

            // The second pass wraps to the start. After a failed first pass, max equals
            // entries.size(), so this pass covers every entry. With selectedIndex 5 of 10 and the
            // only match at 2, the first pass scans 6..9 and the second finds 2.
            if (!scanned) {
                int max=p;

                for (p=0;p<=max&&p<entries.size();p++) {
                    if (getItemName(p).toLowerCase().startsWith(str)) {
                        clearSelection();
                        scrollToItem(p);
                        select(p);

                        break;
                    }
                }
            }
        }
    }

    /**
    * Invoked when a key has been released.
    */
    public void keyReleased(KeyEvent e) {
        // Delete and backspace act on release rather than press, and only when both
        // deleteKeyEnabled and deletable are set. The listener receives 'DELETE', the same command
        // the popup menu sends.
        if ((e.getKeyCode()==KeyEvent.VK_SHIFT)||(e.getKeyCode()==KeyEvent.VK_LEFT)) {
            shiftDown=false;
        } else if ((e.getKeyCode()==KeyEvent.VK_CONTROL)||(e.getKeyCode()==KeyEvent.VK_ALT)||(e.getKeyCode()==KeyEvent.VK_RIGHT)) {
            ctrlDown=false;
        }

        if (((e.getKeyCode()==KeyEvent.VK_DELETE)||(e.getKeyCode()==KeyEvent.VK_BACK_SPACE))&&deleteKeyEnabled&&deletable) {
            fireAction(new ActionEvent(this, 0,"DELETE"));
        }
    }

    /**
    * Invoked when a key has been typed.
    */
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Builds a fresh menu on each call and shows it on the clicked item at the event's
     * coordinates. Its entries depend on the selection count, on how the raw name of the
     * selectedIndex entry ends, and on the feature flags. Each item's command reaches the listener
     * through actionPerformed.
     */
    public void showPopupMenu(MouseEvent e) {
        FileItem fileItem=(FileItem)e.getSource();
        int x=e.getX();
        int y=e.getY();
        // Counts names as getSelectedNames reports them, so index 0 and the named locations do not
        // add to it; more than one name means a multiple selection.
        int cnt=getSelectedNames().size();
        boolean multipleSelection=(cnt > 1);
        boolean isFolder=false;

        if (!multipleSelection&&selectedIndex!=-1) {
            // A trailing "/" or "\" marks a folder here, and only this decides whether the
            // favorites item is offered.
            isFolder=(getItemName(selectedIndex).endsWith("/")||getItemName(selectedIndex).endsWith("\\"));

        }

        if ((selectedIndex!=-1)) {
            // Local upload listings offer no menu on their first three rows.
            if (!(localSystem&&uploadMode&&
                    ((selectedIndex==0)||(selectedIndex==1)||(selectedIndex==2)))) {
                if (popupMenu!=null&&popupMenu.getParent()!=null)
                    popupMenu.getParent().remove(popupMenu);
                PopupMenu menu=new PopupMenu(properties.getProperty("POPUP.OPTIONS"));
                popupMenu=menu;
                fileItem.add(menu);

                // The raw first token is used here, markers and prefix included, so below a folder
                // is recognised only by ending with separator.
                String value=entries.elementAt(selectedIndex).toString();
                StringTokenizer st=new StringTokenizer(value,"<");
                String name=st.nextToken();

                // The parent entry, '..' plus separator, gets no transfer commands and none of the
                // file commands further down.
                if (!name.endsWith(".." + separator)) {


                    // Upload mode offers PUT and download mode GET. The 'as' variants also need a
                    // single selection that is not a folder, plus saveAsEnabled.
                    if (uploadMode&&transferEnabled) {
                        MenuItem uploadItem=new MenuItem(properties.getProperty("POPUP.UPLOAD"));
                        uploadItem.setActionCommand("PUT");
                        uploadItem.addActionListener(this);
                        menu.add(uploadItem);
                        if (!name.endsWith(separator)&&!multipleSelection&&saveAsEnabled) {
                            MenuItem uploadAsItem=new MenuItem(properties.getProperty("POPUP.UPLOADAS"));
                            uploadAsItem.setActionCommand("PUTAS");
                            uploadAsItem.addActionListener(this);
                            menu.add(uploadAsItem);
                        }
                    } else if (transferEnabled) {
                        MenuItem downloadItem=new MenuItem(properties.getProperty("POPUP.DOWNLOAD"));
                        downloadItem.setActionCommand("GET");
                        downloadItem.addActionListener(this);
                        menu.add(downloadItem);
                        if (!name.endsWith(separator)&&!multipleSelection&&saveAsEnabled) {
                            MenuItem downloadAsItem=new MenuItem(properties.getProperty("POPUP.DOWNLOADAS"));
                            downloadAsItem.setActionCommand("GETAS");
                            downloadAsItem.addActionListener(this);
                            menu.add(downloadAsItem);
                        }
                    }
                }

                // For a single selection, files get OPEN when openable, plus OPENWITH on a local
                // system. Folders get EXPLORE, and in local upload mode two more local commands.
                if (!multipleSelection) {
                    if (!name.endsWith(separator)) {
                        if (openable) {
                            MenuItem openItem=new MenuItem(properties.getProperty("POPUP.OPEN"));
                            openItem.setActionCommand("OPEN");
                            openItem.addActionListener(this);
                            menu.add(openItem);

                            if (localSystem){
                                MenuItem openWithItem=new MenuItem(properties.getProperty("POPUP.OPENWITH"));
                                openWithItem.setActionCommand("OPENWITH");
                                openWithItem.addActionListener(this);
                                menu.add(openWithItem);
                            }

                        }
                    } else {
                        MenuItem exploreItem=new MenuItem(properties.getProperty("POPUP.EXPLORE"));
                        exploreItem.setActionCommand("EXPLORE");
                        exploreItem.addActionListener(this);
                        menu.add(exploreItem);

                        if (uploadMode&&localSystem) {
                            MenuItem exploreWinItem=new MenuItem(properties.getProperty("POPUP.WINDOWSEXPLORER"));
                            exploreWinItem.setActionCommand("WINDOWSEXPLORE");
                            exploreWinItem.addActionListener(this);
                            menu.add(exploreWinItem);

                            MenuItem promptItem=new MenuItem(properties.getProperty("POPUP.COMMANDPROMPT"));
                            promptItem.setActionCommand("COMMANDPROMPT");
                            promptItem.addActionListener(this);
                            menu.add(promptItem);
                        }
                    }
                }

                if (!name.endsWith(".." + separator)) {
                        // Attribute changes need both chmodAllowed and siteEnabled.
                        if (chmodAllowed&&siteEnabled) {
                            MenuItem attribItem=new MenuItem(properties.getProperty("POPUP.CHMOD"));
                            attribItem.setActionCommand("CHMOD");
                            attribItem.addActionListener(this);
                            menu.add(attribItem);
                        }

                    if (deletable) {
                        MenuItem deleteItem=new MenuItem(properties.getProperty("POPUP.DELETE"));
                        deleteItem.setActionCommand("DELETE");
                        deleteItem.addActionListener(this);
                        menu.add(deleteItem);
                    }

                    if (!multipleSelection&&isFolder&&favoritesEnabled) {
                        MenuItem favItem=new MenuItem(properties.getProperty("POPUP.ADDTOFAVORITES"));
                        favItem.setActionCommand("ADDTOFAV");
                        favItem.addActionListener(this);
                        menu.add(favItem);
                    }

                    if (!multipleSelection&&renamable) {
                        MenuItem renameItem=new MenuItem(properties.getProperty("POPUP.RENAME"));
                        renameItem.setActionCommand("RENAME");
                        renameItem.addActionListener(this);
                        menu.add(renameItem);
                    }


                    if (!multipleSelection) {
                        MenuItem propItem=new MenuItem(properties.getProperty("POPUP.PROPERTIES"));
                        propItem.setActionCommand("PROPERTIES");
                        propItem.addActionListener(this);
                        menu.add(propItem);
                    }
                }

                // The command prefix encodes both mode and kind: in download mode a file gives
                // 'CUSTOMRF|' plus the option label and a folder 'CUSTOMRD|'. The submenu is added
                // only if it got at least one item, so a file with only folder options shows none.
                if (fileOptions.size()!=0||dirOptions.size()!=0) {
                    String realLocalCommand=(uploadMode?"CUSTOMLD":"CUSTOMRD");
                    String realFileCommand=(uploadMode?"CUSTOMLF":"CUSTOMRF");
                    Menu mm=new Menu("Custom Options");

                    if (!name.endsWith(separator)) {
                        for (int lp=0;lp<fileOptions.size();lp++) {
                            String str=fileOptions.elementAt(lp).toString();
                            MenuItem about=new MenuItem(str);
                            about.setActionCommand(realFileCommand + "|" + str);
                            about.addActionListener(this);
                            mm.add(about);
                        }
                    } else {
                        for (int lp=0;lp<dirOptions.size();lp++) {
                            String str=dirOptions.elementAt(lp).toString();
                            MenuItem about=new MenuItem(str);
                            about.setActionCommand(realLocalCommand + "|" + str);
                            about.addActionListener(this);
                            mm.add(about);
                        }
                    }

                    if (mm.getItemCount()!=0) {
                        menu.add(mm);
                    }
                }

                // AWT draws a MenuItem labelled '-' as a separator line.
                menu.add(new MenuItem("-"));

                // The commands from here on act on the listing as a whole and do not depend on the
                // entry. The sort commands reuse the header commands NAME, SIZE and DATE, and add
                // SORTEXTENSION.
                MenuItem selectAllItem=new MenuItem(properties.getProperty("POPUP.SELECTALL"));
                selectAllItem.setActionCommand("SELECTALL");
                selectAllItem.addActionListener(this);
                menu.add(selectAllItem);
                if (refreshEnabled){
                 MenuItem refreshItem=new MenuItem(properties.getProperty("POPUP.REFRESH"));
                    refreshItem.setActionCommand("REFRESH");
                    refreshItem.addActionListener(this);
                    menu.add(refreshItem);
                }

                if (dirInfoEnabled){
                    MenuItem propItem=new MenuItem(properties.getProperty("POPUP.DIRINFO"));
                    propItem.setActionCommand("DIRINFO");
                    propItem.addActionListener(this);
                    menu.add(propItem);
                }

                if (makeDirEnabled){
                    MenuItem mkdirItem=new MenuItem(properties.getProperty("POPUP.MAKEDIR"));
                    mkdirItem.setActionCommand("MAKEDIR");
                    mkdirItem.addActionListener(this);
                    menu.add(mkdirItem);
                }

                if (changeDirEnabled){
                    MenuItem chdirItem=new MenuItem(properties.getProperty("POPUP.CHANGEDIR"));
                    chdirItem.setActionCommand("CHANGEDIR");
                    chdirItem.addActionListener(this);
                    menu.add(chdirItem);
                }
                if (sortEnabled) {
                    Menu sort=new Menu(properties.getProperty("POPUP.SORTBY"));

                    MenuItem sortName=new MenuItem(properties.getProperty("POPUP.SORTNAME"));
                    sortName.setActionCommand("NAME");
                    sortName.addActionListener(this);
                    sort.add(sortName);

                    MenuItem sortSize=new MenuItem(properties.getProperty("POPUP.SORTSIZE"));
                    sortSize.setActionCommand("SIZE");
                    sortSize.addActionListener(this);
                    sort.add(sortSize);

                    MenuItem sortDate=new MenuItem(properties.getProperty("POPUP.SORTDATE"));
                    sortDate.setActionCommand("DATE");
                    sortDate.addActionListener(this);
                    sort.add(sortDate);

                    MenuItem sortExt=new MenuItem(properties.getProperty("POPUP.SORTEXTENSION"));
                    sortExt.setActionCommand("SORTEXTENSION");
                    sortExt.addActionListener(this);
                    sort.add(sortExt);
                    menu.add(sort);
                }

                // The hidden-files and site commands are offered only outside upload mode.
                if (!uploadMode){
                    if (showHiddenEnabled) {
                        MenuItem showHiddenItem=new MenuItem(properties.getProperty("POPUP.SHOWHIDDEN"));
                        showHiddenItem.setActionCommand("SHOWHIDDEN");
                        showHiddenItem.addActionListener(this);
                        menu.add(showHiddenItem);
                    }

                    if (siteEnabled) {
                        MenuItem siteItem=new MenuItem(properties.getProperty("POPUP.SITE"));
                        siteItem.setActionCommand("SITE");
                        siteItem.addActionListener(this);
                        menu.add(siteItem);
                    }
                }

                menu.show((Component)fileItem, x, y);
            }
        }
    }

    /**
     * Only the header labels react to hover, with a hand cursor and blue text that mouseExited
     * undoes.
     */
    public void mouseEntered(MouseEvent e) {
        if (e.getSource()==filenameHeader) {
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            filenameHeader.setForeground(Color.blue);
        }

        if (e.getSource()==sizeHeader) {
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            sizeHeader.setForeground(Color.blue);
        }

        if (e.getSource()==dateHeader) {
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            dateHeader.setForeground(Color.blue);
        }
    }

    public void mouseExited(MouseEvent e) {
        if (e.getSource()==filenameHeader) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            filenameHeader.setForeground(Color.black);
        }

        if (e.getSource()==sizeHeader) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            sizeHeader.setForeground(Color.black);
        }

        if (e.getSource()==dateHeader) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            dateHeader.setForeground(Color.black);
        }
    }

    /**
     * Header clicks fire sort commands that carry the mouse event id; all other presses come from
     * the item cells.
     */
    public void mousePressed(MouseEvent e) {
        if (e.getSource()==filenameHeader) {
            fireAction(new ActionEvent(this,e.getID(), "NAME"));
        } else if (e.getSource()==sizeHeader) {
            fireAction(new ActionEvent(this,e.getID(), "SIZE"));
        } else if (e.getSource()==dateHeader) {
            fireAction(new ActionEvent(this,e.getID(), "DATE"));
        } else {
            // dragEnabled also gates the right-button menu. A right press first goes through
            // itemStateChanged so the pressed row is selected, unless the item reports
            // isDirectory.
            if (dragEnabled&&(e.getModifiers()==4)) {
                // right button: select the item and show the popup menu
                FileItem source=(FileItem)e.getSource();
                final MouseEvent mouse=e;

                if (!source.isDirectory()) {
                    itemStateChanged(new ItemEvent(source,source.getIndex(),source,ItemEvent.SELECTED));
                }

                (new Thread() {
                    public void run() {
                        showPopupMenu(mouse);
                    }
                }).start();
            }
        }

        // Button bits are masked off and the rest compared for equality, so each flag is set only
        // when exactly that one modifier value remains. Both flags are cleared by keyReleased or
        // by a drop in mouseReleased.
        if ((e.getModifiersEx()&~(InputEvent.BUTTON1_DOWN_MASK|InputEvent.BUTTON2_DOWN_MASK|InputEvent.BUTTON3_DOWN_MASK))==128) {
            ctrlDown=true;
        }

        if ((e.getModifiersEx()&~(InputEvent.BUTTON1_DOWN_MASK|InputEvent.BUTTON2_DOWN_MASK|InputEvent.BUTTON3_DOWN_MASK))==64) {
            shiftDown=true;
        }
    }

    /**
     * A non-right release after a drag ends it. If drops are enabled, it first records the screen
     * point, clears both modifier flags and fires 'DROP'. A right-button release leaves dragging
     * unchanged.
     */
    public void mouseReleased(MouseEvent e) {
        if (dragging&&dropEnabled&&(e.getModifiers()!=4)) {
            this.setDropLocation(getScreenPoint(e));
            dragging=false;
            shiftDown=false;
            ctrlDown=false;

            fireAction(new ActionEvent(this,e.getID(), "DROP"));
        } else if (e.getModifiers()!=4) {
            dragging=false;
        }
    }

    /**
     * Adds the source component's screen position to the event point: (5,10) on an item at screen
     * position (100,200) gives (105,210). If the location cannot be read, for example when the
     * source is not showing, the offset stays (0,0).
     */
    Point getScreenPoint(MouseEvent mouseEvent) {
        Point point=mouseEvent.getPoint();
        Point containerPoint=new Point(0, 0);

        try {
            containerPoint = ((Component)mouseEvent.getSource()).getLocationOnScreen();
        } catch (Exception e) {
        }

        return new Point(point.x+containerPoint.x,point.y+containerPoint.y);

    }

    public void mouseMoved(MouseEvent e) {
        // Re-fired with this panel as source and screen coordinates in place of component ones, so
        // listeners can compare points taken over different items.
        fireMouseMoved(new MouseEvent(this,e.getID(), e.getWhen(), e.getModifiers(),getScreenPoint(e).x, getScreenPoint(e).y,e.getClickCount(),e.isPopupTrigger()));
    }

    /**
     * The first non-right drag event only starts the timer. Later ones are forwarded only once
     * more than 50 ms have passed, so with a start at 1000 an event at 1030 is dropped and one at
     * 1060 is sent.
     */
    public void mouseDragged(MouseEvent e) {
        if (e.getModifiers()!=4) {
            if (!dragging) {
                dragStartTime=System.currentTimeMillis();
                dragging=true;
            } else {
                if (System.currentTimeMillis()-dragStartTime>50) {
                    fireMouseDragged(new MouseEvent(this,e.getID(), e.getWhen(), e.getModifiers(),getScreenPoint(e).x, getScreenPoint(e).y,e.getClickCount(),e.isPopupTrigger()));
                }
            }
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void setHeaderVisible(boolean headerVisible) {
        this.headerVisible=headerVisible;
    }

    public boolean isHeaderVisible() {
        return this.headerVisible;
    }

    public boolean isSiteEnabled() {
        return siteEnabled;
    }

    public void setSiteEnabled(boolean siteEnabled) {
        this.siteEnabled=siteEnabled;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable=deletable;
    }

    public boolean isRenamable() {
        return renamable;
    }

    public void setRenamable(boolean renamable) {
        this.renamable=renamable;
    }

    public boolean isTransferEnabled() {
        return transferEnabled;
    }

    public void setTransferEnabled(boolean transferEnabled) {
        this.transferEnabled=transferEnabled;
    }

    /**
     * Controls whether a single selected file is offered OPEN in the popup menu.
     */
    public void setOpenable(boolean openable) {
        this.openable=openable;
    }

    public boolean isOpenable() {
        return this.openable;
    }

    public void setDropLocation(Point dropLocation) {
        this.dropLocation=dropLocation;
    }

    public Point getDropLocation() {
        return dropLocation;
    }

    public void setDriveIcon(Image driveIcon) {
        this.driveIcon=driveIcon;
    }

    public void setSpecialIcon(Image specialIcon) {
        this.specialIcon=specialIcon;
    }

    /**
     * Length of the text up to and including the last '|', or 0 when there is none; 'a|b|c.txt'
     * gives 4.
     */
    int getPrefixLength(String value) {
        if (value.indexOf("|")==-1) {
            return 0;
        }

        return value.substring(0,value.lastIndexOf("|")+1).length();
    }

    public boolean isChmodAllowed() {
        return chmodAllowed;
    }

    public void setDropEnabled(boolean dropEnabled) {
        this.dropEnabled=dropEnabled;
    }

    public boolean isDropEnabled() {
        return dropEnabled;
    }

    public void setSortEnabled(boolean sortEnabled) {
        this.sortEnabled=sortEnabled;
    }

    public boolean isSortEnabled() {
        return sortEnabled;
    }

    public void setRootLabel(String rootLabel) {
        this.rootLabel=rootLabel;
    }

    public String getRootLabel() {
        return this.rootLabel;
    }

    public void setProperties(Properties p) {
        this.properties=p;
    }

    public Properties getProperties() {
        return this.properties;
    }

    public void setAlwaysAddItems(boolean alwaysAddItems) {
        this.alwaysAddItems=alwaysAddItems;
    }

    public void setAudioIcon(Image audioIcon) {
        this.audioIcon=audioIcon;
    }

    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled=refreshEnabled;
    }

    public boolean isMakeDirEnabled() {
        return makeDirEnabled;
    }

    public void setMakeDirEnabled(boolean makeDirEnabled) {
        this.makeDirEnabled=makeDirEnabled;
    }

    public boolean isDirInfoEnabled() {
        return dirInfoEnabled;
    }

    public void setDirInfoEnabled(boolean dirInfoEnabled) {
        this.dirInfoEnabled=dirInfoEnabled;
    }

    public boolean isChangeDirEnabled() {
        return changeDirEnabled;
    }

    public void setChangeDirEnabled(boolean changeDirEnabled) {
        this.changeDirEnabled=changeDirEnabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public boolean isDeleteKeyEnabled() {
        return deleteKeyEnabled;
    }

    public boolean isPreviewEnabled() {
        return this.previewEnabled;
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled=previewEnabled;
    }

    public String getCurrentDirectory() {
        return currentDirectory;
    }

    /**
     * populate reads this when building preview paths, so set it before populate.
     */
    public void setCurrentDirectory(String currentDirectory) {
        this.currentDirectory = currentDirectory;
    }

    public int getThumbnailSize() {
        return thumbnailSize;
    }

    public void setThumbnailSize(int thumbnailSize) {
        this.thumbnailSize=thumbnailSize;
    }

    public void setMaxPreviewSize(int maxPreviewSize) {
        this.maxPreviewSize=maxPreviewSize;
    }

    public void setFavoritesEnabled(boolean favoritesEnabled) {
        this.favoritesEnabled=favoritesEnabled;
    }

    public void setSaveAsEnabled(boolean saveAsEnabled) {
        this.saveAsEnabled=saveAsEnabled;
    }

    public void setShowHiddenEnabled(boolean showHiddenEnabled) {
        this.showHiddenEnabled=showHiddenEnabled;
    }




    // indices of the selected entries
    class Selection {
        /**
         * Kept in insertion order and may contain duplicates. Each change builds a new array
         * rather than editing the old one.
         */
        int indices[]=new int[0];

        /**
         * Copies the indices into an array one element longer and stores i last.
         */
        public void addIndex(int i) {
            int newindices[]=new int[indices.length+1];
            System.arraycopy(indices,0,newindices,0,indices.length);

            indices=newindices;
            newindices=null;

            indices[indices.length-1]=i;
        }

        /**
         * Removes only the first occurrence of i, and an absent index leaves the array as it is.
         * For {4,7,9}, removing 7 copies {4} and then {9} into {4,9}.
         */
        public void removeIndex(int i) {
            int p=-1;

            for (int x=0;x<indices.length;x++) {
                if (indices[x]==i) {
                    p=x;

                    break;
                }
            }

            if (p!=-1) {
                int right=indices.length-p-1;

                int newindices[]=new int[indices.length-1];
                System.arraycopy(indices,0,newindices,0,p);
                System.arraycopy(indices,p+1,newindices,p,right);

                indices=newindices;
                newindices=null;
            }
        }

        public int getCount() {
            return indices.length;
        }

        /**
         * Appends values after the existing indices: {1} plus {3,4} gives {1,3,4}.
         */
        public void addIndices(int values[]) {
            int p=indices.length;

            int newindices[]=new int[indices.length+values.length];
            System.arraycopy(indices,0,newindices,0,indices.length);

            indices=newindices;
            newindices=null;

            System.arraycopy(values,0,indices,p,values.length);
        }

        public void clear() {
            indices=new int[0];
        }

        /**
         * Returns the current array itself. Later changes replace the array rather than modify it,
         * so an array already handed out keeps its contents while a caller such as clearSelection
         * walks it.
         */
        public int [] getIndices() {
            return indices;
        }



    }

}
