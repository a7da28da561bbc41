/*
 * Builds a clickable file list from entry strings of the form name<size<date, where the name may
 * carry "?" prefixes marking special rows and "|" before the part shown, with the text up to the
 * last "|" giving the row's indent. setEntries rebuilds every row component, and in detailed view
 * adds size and date cells parallel to each name cell. Selection is kept twice, as each FileItem's
 * selected flag and as the Selection index array; select, deselect, selectRange and clearSelection
 * update both, and selectedIndex marks the current row. Row key, mouse and item events come back
 * here, set the modifier flags and the selection, and are re-fired with the panel as source to one
 * stored listener of each kind, while popup choices, header clicks and drops leave as action
 * commands. setScrollArea must precede setEntries, and setStrings must precede showPopupMenu and
 * any setEntries that builds headers or labelled special rows.
 */
package unlimited.filebrowser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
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

import unlimited.support.ImageLoader;
import unlimited.ui.FileItem;
import unlimited.ui.ScrollContainer;
import unlimited.ui.VerticalLayout;

public class FileListPanel extends Panel implements
    ItemListener,
    KeyListener,
    ActionListener,
    MouseListener,
    MouseMotionListener,
    ItemSelectable,
    FileBrowser {

  /**
   * Shown rows per column container; setEntries starts a new container after this many, so 1200
   * shown entries fill containers of 512, 512 and 176 rows.
   */
  int rowsPerColumn = 512;
  /**
   * Raw "name<size<date" strings; a position in this vector is the index stored in each row, in
   * the selection and in item event IDs.
   */
  Vector entries = null;
  /**
   * Name cells in build order; its positions line up with entries only when every entry gets a
   * row, because setEntries skips plain files while alwaysShow is false.
   */
  Vector items = null;
  /**
   * Filled only in detailed view, in step with items, so select and deselect can flag the size and
   * date cells of the same row.
   */
  Vector sizeItems = null;
  Vector dateItems = null;

  Image unknownIcon;

  Image driveIcon = null;
  Image floppyIcon = null;
  Image specialIcon = null;
  Image folderIcon = null;
  Image networkIcon = null;
  Image selectedIcon = null;
  Image defaultIcon = null;
  Image archiveIcon = null;
  Image jpegIcon = null;
  Image gifIcon = null;
  Image bmpIcon = null;
  Image audioIcon = null;
  Image tooBigIcon = null;
  Image desktopIcon = null;
  Image myDocsIcon = null;
  Image homeIcon = null;
  Image netHoodIcon = null;

  /**
   * Set by Shift or Left, and by a Shift mouse press, and read by itemStateChanged to extend the
   * selection from selectedIndex to the clicked row.
   */
  boolean rangeSelect;
  /**
   * Set by Ctrl, Alt or Right, and by a Ctrl mouse press; itemStateChanged then flips the clicked
   * row instead of replacing the selection.
   */
  boolean toggleSelect;

  /**
   * Current row, or -1 when none; it is the anchor for range selection, the row the arrow keys
   * move from, and the row the popup menu acts on.
   */
  int selectedIndex = -1;
  /**
   * Used to spot network entries, to split drive and network names, in isRootRow, in the popup's
   * parent-entry and folder tests, and to join cacheDir with a preview file name.
   */
  String separator = "\\";

  transient ItemListener itemListener;
  transient KeyListener keyListener = null;
  transient ActionListener actionListener = null;
  transient MouseListener mouseListener = null;
  transient MouseMotionListener mouseMotionListener = null;
  boolean newEventsOnly = false;
  boolean selectionEnabled = true;
  ScrollContainer scrollArea = null;
  boolean popupEnabled = false;
  boolean deleteKeyEnabled = false;
  boolean localAccess = false;
  boolean chmodEnabled = false;
  boolean localList = false;
  boolean detailedView = false;
  /**
   * Each allow flag gates its entries in showPopupMenu; deleteAllowed also gates the Delete key in
   * keyReleased, and sortAllowed also decides whether the detailed headers take mouse clicks.
   */
  boolean deleteAllowed = true;
  boolean renameAllowed = true;
  boolean siteAllowed = true;
  boolean uploadAllowed = true;
  boolean makeDirAllowed = true;
  boolean changeDirAllowed = true;
  boolean refreshAllowed = true;
  boolean sortAllowed = true;
  boolean dirInfoAllowed = true;
  boolean favoritesAllowed = false;
  boolean uploadAsAllowed = true;
  /**
   * Offers the SHOWHIDDEN popup entry, and only for remote lists.
   */
  boolean showHidden = true;
  /**
   * Read per row in setEntries, so a change shows after the next rebuild.
   */
  boolean rootVisible = true;


  Label nameHeader = null;
  Label sizeHeader = null;
  Label dateHeader = null;
  private boolean openAllowed;
  private boolean dragging;
  private long lastDragTime = 0;
  private Point dropPoint;
  private boolean dropAccepted = true; //the target can process a drop;
  private PopupMenu popupMenu = null;

  Selection selection = new Selection();
  /**
   * Labels for extra popup commands; showPopupMenu sends them as "CUSTOMLF|label" or
   * "CUSTOMRF|label" for files and "CUSTOMLD|label" or "CUSTOMRD|label" for folders.
   */
  Vector customFileOptions = new Vector();
  Vector customDirOptions = new Vector();
  /**
   * Text shown on the row of a "?" entry without a named tag, set through setLabel.
   */
  String infoText = "";
  /**
   * Localised texts looked up by keys such as HEADER.SIZE, LABEL.HOME and POPUP.DELETE.
   */
  Properties strings;
  /**
   * When false, setEntries builds rows only for folders and special entries, so plain files and
   * archives get none.
   */
  private boolean alwaysShow = true;
  ImageLoader imageLoader = null;
  String cacheDir = "";
  /**
   * With previews on, JPEG, GIF and BMP rows show a previewSize square thumbnail loaded from
   * cacheDir; only JPEGs check previewMaxBytes, here 5 * 1024 * 1024 = 5,242,880 bytes.
   */
  boolean localPreview = true;
  int previewSize = 80;
  int previewMaxBytes = 5 * 1024 * 1024;


  public FileListPanel() {
	setBackground(Color.white);
	// Because addKeyListener is overridden below, this only stores the panel in keyListener;
	// keyPressed tests for that before forwarding, so key events are not sent back to the panel
	// itself.
	addKeyListener(this);
	setLayout(new VerticalLayout(1));
	imageLoader = new ImageLoader();
  }

  public FileListPanel(Vector entries) {
	this();
	// Entries are only stored; no rows exist until setEntries runs.
	this.entries = entries;
  }

  public void addCustomFileOption(String label) {
	customFileOptions.addElement(label);
  }

  public void addCustomDirOption(String label) {
	customDirOptions.addElement(label);
  }


  public void setScrollArea(ScrollContainer scrollArea) {
	this.scrollArea = scrollArea;
	// Registers with the container itself, so keys pressed while the scroll area has focus also
	// reach keyPressed.
	scrollArea.addKeyListener(this);
  }

  public void setPopupEnabled(boolean popupEnabled) {
	this.popupEnabled = popupEnabled;
  }

  public void setDeleteKeyEnabled(boolean deleteKeyEnabled) {
	this.deleteKeyEnabled = deleteKeyEnabled;
  }

  public void setLocalAccess(boolean localAccess) {
	this.localAccess = localAccess;
  }

  public void setLocalList(boolean localList) {
	this.localList = localList;
  }

  public void setChmodEnabled(boolean chmodEnabled) {
	this.chmodEnabled = chmodEnabled;
  }

  public void setSeparator(String separator) {
	this.separator = separator;
  }

  public void setSelectionEnabled(boolean selectable) {
	this.selectionEnabled = selectable;
  }

  public void setFolderIcon(Image hoverImage) {
	this.folderIcon = hoverImage;
  }

  public void setNetworkIcon(Image image) {
	this.networkIcon = image;
  }

  public void setSelectedIcon(Image image) {
	this.selectedIcon = image;
  }

  public void setDefaultIcon(Image image) {
	this.defaultIcon = image;
  }

  public void setArchiveIcon(Image image) {
	this.archiveIcon = image;
  }

  public void setJpegIcon(Image image) {
	this.jpegIcon = image;
  }

  public void setGifIcon(Image image) {
	this.gifIcon = image;
  }

  public void setBmpIcon(Image image) {
	this.bmpIcon = image;
  }

  public void setDesktopIcon(Image image) {
	this.desktopIcon = image;
  }

  public void setMyDocsIcon(Image image) {
	this.myDocsIcon = image;
  }

  public void setNetHoodIcon(Image image) {
	this.netHoodIcon = image;
  }

  public void setFloppyIcon(Image image) {
	this.floppyIcon = image;
  }

  public void setHomeIcon(Image image) {
	this.homeIcon = image;
  }

  public void setTooBigIcon(Image image) {
	this.tooBigIcon = image;
  }

  public int getSelectionCount() {
	return selection.size();
  }

  public void setEntries(Vector entries) {

	// Each entry needs three "<"-separated tokens or nextToken throws; StringTokenizer skips empty
	// tokens, so "x<<d" counts as missing its date.
	this.entries = entries;
	items = new Vector();
	sizeItems = new Vector();
	dateItems = new Vector();
	// Hidden while components are rebuilt; the panel is validated and shown again at the end.
	setVisible(false);
	removeAll();
	// Old rows are removed above, so old selected indices would point at nothing.
	selection.clear();
	selectedIndex = -1;

	int entryIndex = 0;

	if (detailedView) {
	  nameHeader = new Label(strings.getProperty("HEADER.FILENAME"), Label.CENTER);
	  nameHeader.setBackground(new Color(230, 230, 230));
	  // Headers take clicks only when sorting is allowed; mousePressed turns those clicks into
	  // NAME, SIZE and DATE actions.
	  if (sortAllowed)
		nameHeader.addMouseListener(this);
	  sizeHeader = new Label(strings.getProperty("HEADER.SIZE"), Label.CENTER);
	  sizeHeader.setBackground(new Color(230, 230, 230));
	  if (sortAllowed)
		sizeHeader.addMouseListener(this);
	  dateHeader = new Label(strings.getProperty("HEADER.DATE"), Label.CENTER);
	  dateHeader.setBackground(new Color(230, 230, 230));
	  if (sortAllowed)
		dateHeader.addMouseListener(this);
	}

	// Each pass makes one container holding a name column, plus size and date columns in detailed
	// view, and fills it with up to rowsPerColumn shown entries.
	while (entryIndex < entries.size()) {

	  Container fileColumn = new Panel(new VerticalLayout(1));
	  Container sizeColumn = new Panel(new VerticalLayout(1));
	  Container dateColumn = new Panel(new VerticalLayout(1));


	  Container row = null;

	  if (detailedView) {
		// Detailed columns sit side by side under a left FlowLayout with no gaps; the plain view
		// stacks a single column.
		row = new Panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		row.add(fileColumn);
		row.add(sizeColumn);
		row.add(dateColumn);
		// Only the first container gets the headers, since entryIndex is 0 only before any entry
		// is used.
		if (entryIndex == 0) {
		  fileColumn.add(nameHeader);
		  sizeColumn.add(sizeHeader);
		  dateColumn.add(dateHeader);
		}
	  } //end detailed


	  else {
		row = new Panel(new VerticalLayout(1));
		row.add(fileColumn);
	  }
	  add(row);

	  // n counts shown rows only; entries skipped by alwaysShow still advance entryIndex.
	  int n = 0;
	  //add entries until the column is full
	  while (n < rowsPerColumn && entryIndex < entries.size()) {

		String entry = (String) entries.elementAt(entryIndex);
		// For example "lib|util.jar<40 KB<D" gives name "lib|util.jar", size "40 KB" and date "D".
		StringTokenizer st = new StringTokenizer(entry, "<");
		String name = st.nextToken();
		String size = st.nextToken();
		String date = st.nextToken();

		FileItem item = null;
		boolean folder = false;

		// Both slash kinds mark a folder, whatever separator is set.
		if (name.endsWith("/") || name.endsWith("\\"))
		  folder = true;


		boolean software = false;
		boolean homeFolder = false;
		boolean driveItem = false;
		boolean networkItem = false;
		boolean myDocsItem = false;
		boolean desktopItem = false;
		boolean netHoodItem = false;
		// Prefixes are tested longest first; "???" counts as network only when the name also ends
		// in separator, so "???x" falls to the "??" branch as a drive named "?x".
		if (name.startsWith("???") && name.endsWith(separator)) {
		  networkItem = true;
		  name = name.substring(3, name.length()); //remove leading ???
		} else if (name.startsWith("??")) {
		  driveItem = true;
		  name = name.substring(2, name.length()); //remove leading ??
		}
		else if (name.startsWith("?DESKTOP")) {
		  desktopItem = true;
		  name = name.substring(1, name.length()); //remove leading ?
		}
		else if (name.startsWith("?HOME")) {
		  homeFolder = true;
		  name = name.substring(1, name.length()); //remove leading ?
		}
		else if (name.startsWith("?MYDOCS")) {
		  myDocsItem = true;
		  name = name.substring(1, name.length()); //remove leading ?
		}
		else if (name.startsWith("?NETHOOD")) {
		  netHoodItem = true;
		  name = name.substring(1, name.length()); //remove leading ?
		}
		else if (name.startsWith("?")) {
		  software = true;
		  name = name.substring(1, name.length()); //remove leading ?
		}


		// Named special rows show a localised label; their own name only supplies the indent.
		if (desktopItem) {
		  item = new FileItem(strings.getProperty("LABEL.DESKTOP"), desktopIcon);
		  item.setIndent(getPathOffset(name));
		}
		else if (myDocsItem) {
		  item = new FileItem(strings.getProperty("LABEL.MYDOCS"), myDocsIcon);
		  item.setIndent(getPathOffset(name));
		}
		else if (homeFolder) {
		  item = new FileItem(strings.getProperty("LABEL.HOME"), homeIcon);
		  item.setIndent(getPathOffset(name));

		}
		else if (netHoodItem) {
		  item = new FileItem(strings.getProperty("LABEL.NETHOOD"), netHoodIcon);
		  item.setIndent(getPathOffset(name));
		}

		else if (software) {
		  item = new FileItem(infoText, specialIcon);
		  item.setIndent(getPathOffset(name));

		}

		else if (driveItem) {
		  // The indent comes from the full name, the label from the last separator token after its
		  // last "|": with separator "\", "root|C:\" gives "C:" and driveIcon, while "a:" in any
		  // case gets floppyIcon.
		  int pathOffset = getPathOffset(name);
		  StringTokenizer tokenizer = new StringTokenizer(name, separator);
		  while (tokenizer.hasMoreTokens()) {
			name = tokenizer.nextToken();
		  }
		  name = name.substring(name.lastIndexOf("|") + 1, name.length());
		  if (name.toLowerCase().equals("a:")) {
			item = new FileItem(name, floppyIcon);
		  } else {
			item = new FileItem(name, driveIcon);
		  }
		  item.setIndent(pathOffset);
		}

		else if (networkItem) {
		  // The label is the last separator-delimited token; here any "|" prefix is left in that
		  // token.
		  int pathOffset = getPathOffset(name);
		  StringTokenizer tokenizer = new StringTokenizer(name, separator);
		  while (tokenizer.hasMoreTokens())
			name = tokenizer.nextToken();
		  item = new FileItem(name, networkIcon);
		  item.setIndent(pathOffset);
		} else {
		  if (folder) {
			// The parent path before the last "|" and the trailing slash are dropped, so
			// "lib|src/" shows as "src"; a trailing "*" or "%" marks an archive and is dropped the
			// same way.
			item = new FileItem(name.substring(name.lastIndexOf("|") + 1, name.length() - 1), this.folderIcon);
		  } else if (name.endsWith("*")) {
			item = new FileItem(name.substring(name.lastIndexOf("|") + 1, name.length() - 1), archiveIcon);
		  } else if (name.endsWith("%")) {
			item = new FileItem(name.substring(name.lastIndexOf("|") + 1, name.length() - 1), archiveIcon);
		  } else if (jpegIcon != null && (name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg"))) {
			if (localPreview) {
			  // The thumbnail path is cacheDir, separator and the name after its last "|", e.g.
			  // "cache" + "\" + "pic.jpg".
			  String filename = cacheDir + separator + name.substring(name.lastIndexOf("|") + 1);
			  // File.length() returns 0 for a missing file, so a JPEG not in the cache passes this
			  // test and goes to loadImage.
			  if (new File(filename).length() < previewMaxBytes) {
				item = new FileItem(name.substring(name.lastIndexOf("|") + 1, name.length()),
				    imageLoader.loadImage(filename, previewSize, previewSize), previewSize, previewSize);
			  } else {
				item = new FileItem(name.substring(name.lastIndexOf("|") + 1, name.length()), tooBigIcon, previewSize, previewSize);
				item.setToolTip(strings.getProperty("LABEL.TOOBIGFORPREVIEW"));
			  }
			} else //no preview, use generic JPG icon
			  item = new FileItem(name.substring(name.lastIndexOf("|") + 1, name.length()), jpegIcon);

		  } else if (gifIcon != null && name.toLowerCase().endsWith(".gif")) {
			// GIF and BMP previews skip the byte limit.
			if (localPreview) {
			  String filename = cacheDir + separator + name.substring(name.lastIndexOf("|") + 1);
			  item = new FileItem(name.substring(name.lastIndexOf("|") + 1, name.length()),
				  imageLoader.loadImage(filename, previewSize, previewSize), previewSize, previewSize);
			} else //generic GIF icon
			  item = new FileItem(name.substring(name.lastIndexOf("|") + 1, name.length()), gifIcon);

		  } else if (bmpIcon != null && name.toLowerCase().endsWith(".bmp")) {
			if (localPreview) {
			  String filename = cacheDir + separator + name.substring(name.lastIndexOf("|") + 1);
			  item = new FileItem(name.substring(name.lastIndexOf("|") + 1, name.length()),
				  imageLoader.loadImage(filename, previewSize, previewSize), previewSize, previewSize);
			} else
			  item = new FileItem(name.substring(name.lastIndexOf("|") + 1, name.length()), bmpIcon);

		  } else if (audioIcon != null && (name.toLowerCase().endsWith(".mp3") || name.toLowerCase().endsWith(".wav"))) {
			item = new FileItem(name.substring(name.lastIndexOf("|") + 1, name.length()), audioIcon);
		  } else {
			item = new FileItem(name.substring(name.lastIndexOf("|") + 1, name.length()), this.defaultIcon);
		  }
		  // The indent is the length of the parent path up to and including the last "|".
		  item.setIndent(getPathOffset(name));
		}

		// The alwaysShow term lets plain files and archives through; special rows and folders
		// always get a row.
		if (folder || networkItem || driveItem || homeFolder
		    || software || myDocsItem
		    || desktopItem || netHoodItem || (alwaysShow)) {

		  // mousePressed passes this index as the ItemEvent ID, and itemStateChanged takes that ID
		  // as the row.
		  item.setIndex(entryIndex);
		  // The root folder's row shows only while rootVisible is set; hidden, it keeps its index.
		  item.setVisible(rootVisible || !isRootRow(entry));
		  item.addItemListener(this);
		  item.addActionListener(this);
		  item.setOwner(this);
		  item.addKeyListener(this);
		  item.addMouseListener(this);
		  item.addMouseMotionListener(this);

		  // If adding fails, the entry and row counters are printed and the item is still recorded
		  // in items.
		  try {
			fileColumn.add(item);
		  } catch (Exception e) {
			System.out.println(entryIndex + " " + n);
		  }

		  items.addElement(item);

		  if (detailedView) {
			FileItem sizeItem = null;
			// Folders get a blank size cell; files pad the size with three spaces on each side.
			if (folder == false)
			  sizeItem = new FileItem("   " + size + "   ");
			else
			  sizeItem = new FileItem("   ");

			// Size and date cells share the row's index and visibility and report to the same item
			// listener, so clicking them selects the row; they get no action or motion listener,
			// so drags start only from name cells.
			sizeItem.setIndex(entryIndex);
			sizeItem.setVisible(item.isVisible());
			sizeItem.addItemListener(this);
			sizeItem.setOwner(this);
			sizeItem.addKeyListener(this);
			sizeItem.addMouseListener(this);
			sizeItem.setStyle(Label.CENTER);
			sizeColumn.add(sizeItem);
			sizeItems.addElement(sizeItem);
			FileItem dateItem = new FileItem(date);
			dateItem.setIndex(entryIndex);
			dateItem.setVisible(item.isVisible());
			dateItem.addItemListener(this);
			dateItem.setOwner(this);
			dateItem.addKeyListener(this);
			dateItem.addMouseListener(this);
			dateItem.setStyle(Label.CENTER);
			dateColumn.add(dateItem);
			dateItems.addElement(dateItem);
		  }
		  n++;
		}
		entryIndex++;
	  }
	}

	if (entries.size() > 0)
	  scrollArea.getVAdjustable().setUnitIncrement(getItem(0).getPreferredSize().height + 1);
	scrollArea.setScrollPosition(0, 0);

	// Runs after every row exists, as it flags rows and fires SELECTED to the item listener.
	selectInitialItem();
	//recalculate layout
	scrollArea.validate();
	repaint();
	setVisible(true);
	// Resets a hand cursor left from hovering a header that has just been replaced.
	this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Indexes items, so callers pass a row position, not an entry position.
   */
  public FileItem getItem(int i) {
	return (FileItem) items.elementAt(i);
  }

  public int getSelectedIndex() {
	return selectedIndex;
  }

  /**
   * Takes a screen point, such as a drag position, and walks panel, row container, column and item
   * with the same panel-relative coordinates; a folder under the pointer other than a ".." entry
   * becomes the only selection, and anything else, including a miss or a non-row component, clears
   * the selection.
   */
  public void onPoint(Point point) {
	try {
	  Point origin = getLocationOnScreen();
	  int relX = point.x - origin.x;
	  int relY = point.y - origin.y;
	  FileItem target = (FileItem) getComponentAt(relX, relY).getComponentAt(relX, relY).getComponentAt(relX, relY);
	  int index = target.getIndex();
	  String entry = getEntryName(index);
	  if ((entry.endsWith("/") || entry.endsWith("\\")) && !entry.startsWith("..")) {
		// A folder that is already selected is left as it is, so repeated calls over one folder do
		// not rebuild the selection.
		if (!target.isSelected()) {
		  clearSelection();
		  selectedIndex = index;
		  scrollToItem(index);
		  select(index);
		}
	  } else { //no folder
		scrollToItem(index);
		clearSelection();
		selectedIndex = -1;
	  }
	} catch (Exception e) {
	  clearSelection();
	  selectedIndex = -1;
	}

  }

  /**
   * Compares against getEntryName, which strips the parent path and "?" marks; only the first
   * match is selected, and no item event is fired.
   */
  public void selectByName(String name) {
	clearSelection();
	for (int i = 0; i < entries.size(); i++) {
	  if (getEntryName(i).equals(name)) {
		select(i);
		scrollToItem(i);
		break;
	  }
	}
  }

  /**
   * Selection.add does not check for duplicates, so selecting an already selected row records its
   * index twice.
   */
  public void select(int i) {
	selectedIndex = i;
	getItem(i).setSelected(true);
	if (detailedView) {
	  ((FileItem) sizeItems.elementAt(i)).setSelected(true);
	  ((FileItem) dateItems.elementAt(i)).setSelected(true);
	}
	selection.add(i);
  }

  /**
   * A row below the view is scrolled up near the top: a 20 px row at y 400 in a 300 px view at
   * scroll 0 gives scroll 381, or 380 for the last entry; a row above the view is aligned to the
   * top.
   */
  public void scrollToItem(int i) {
	FileItem item = getItem(i);
	int scrollX = scrollArea.getScrollPosition().x;
	int scrollY = scrollArea.getScrollPosition().y;
	int itemY = item.getLocation().y;
	//scroll area bottom < item bottom?
	if (itemY + item.height > scrollY + scrollArea.getSize().height) {
	  if (i == entries.size() - 1) //scroll last element one more pixel up
		scrollArea.setScrollPosition(scrollX, itemY - item.getSize().height);
	  else
		scrollArea.setScrollPosition(scrollX, itemY - item.getSize().height + 1);
	} else if (itemY < scrollY)
	  scrollArea.setScrollPosition(scrollX, itemY);
  }

  /**
   * Picks the first entry with no "?" and no slash of either kind, adds it to the current
   * selection without clearing it, scrolls to it and fires SELECTED; lists of zero or one entry
   * are left unchanged.
   */
  public void selectDefault() {
	if (entries.size() == 0) //List empty
	  return;
	if (entries.size() == 1) //parent .. directory only
	  return;
	int i = 0;
	//search for first file
	while (i < entries.size() &&
	    (entries.elementAt(i).toString().startsWith("?")
	    || entries.elementAt(i).toString().indexOf("/") != -1
	    || entries.elementAt(i).toString().indexOf("\\") != -1)) {
	  i++;
	} //now points to first element that's not a special entry or folder
	// With no plain file, the last entry is used, or entry 0 when the local list with local access and the
	// last entry is a drive.
	if (i == entries.size()) {
	  if (localList && localAccess && (entries.elementAt(entries.size() - 1).toString().startsWith("??"))) {
		i = 0;
	  } else
		i--;
	}
	this.select(i);
	scrollToItem(i);
	fireItemEvent(new ItemEvent(this, i, this, ItemEvent.SELECTED));
  }


  /**
   * Selection.remove drops only the first occurrence of the index.
   */
  public void deselect(int i) {
	getItem(i).setSelected(false);
	if (detailedView) {
	  ((FileItem) sizeItems.elementAt(i)).setSelected(false);
	  ((FileItem) dateItems.elementAt(i)).setSelected(false);
	}
	selection.remove(i);
  }

  /**
   * Like selectDefault but folders count and nothing is scrolled: entries "?DESKTOP…", "?HOME…",
   * "..\<…" give index 2; the result is clamped to the last row when items is shorter than
   * entries.
   */
  public void selectInitialItem() {
	if (entries.size() == 0) //List empty
	  return;
	if (entries.size() == 1) //parent .. directory only
	  return;
	int i = 0;
	//search for first file or folder
	while (i < entries.size() &&
	    entries.elementAt(i).toString().startsWith("?")) {
	  i++;
	} //now points to first element that's not a special entry
	if (i == entries.size()) {
	  if (localList && localAccess && (entries.elementAt(entries.size() - 1).toString().startsWith("??"))) {
		i = 0;
	  } else
		i--;
	}

	if (i >= items.size())
	  i = items.size() - 1;
	this.select(i);
	fireItemEvent(new ItemEvent(this, i, this, ItemEvent.SELECTED));


  }

  /**
   * Clears the selection, then selects from the first entry that is neither special nor the root
   * row through the last row.
   */
  public void selectToEnd() {
	clearSelection();
	if (entries.size() == 0) //List empty
	  return;
	if (entries.size() == 1) //parent .. directory only
	  return;
	int i = 0;
	//search for first file or folder; the root row has no "?" but is skipped too
	while (i < entries.size() &&
	    (entries.elementAt(i).toString().startsWith("?") || isRootRow(entries.elementAt(i).toString()))) {
	  i++;
	} //now points to first element that's not a special entry
	selectRange(i, items.size() - 1);
  }

  /**
   * Flags every row from start to end inclusive, makes end the current row and appends the
   * indices: 3 to 6 adds 3, 4, 5 and 6 with selectedIndex 6; callers pass start no greater than
   * end.
   */
  public void selectRange(int start, int end) {
	int[] newIndices = new int[end - start + 1];
	selectedIndex = end;
	for (int i = start; i <= end; i++) {
	  getItem(i).setSelected(true);
	  if (detailedView) {
		((FileItem) sizeItems.elementAt(i)).setSelected(true);
		((FileItem) dateItems.elementAt(i)).setSelected(true);
	  }
	  newIndices[i - start] = i;
	}
	selection.addAll(newIndices);
  }

  /**
   * Keeps the part after the last "|" and strips every leading "?": "?DESKTOP" gives "DESKTOP" and
   * "root|C:\" gives "C:\"; folder names keep their trailing slash, which onPoint and
   * showPopupMenu test.
   */
  public String getEntryName(int i) {
	StringTokenizer st = new StringTokenizer((String) entries.elementAt(i), "<");
	String name = st.nextToken();
	if (name.indexOf("|") != -1)
	  name = name.substring(name.lastIndexOf("|") + 1, name.length());
	if (name.startsWith("?")) {
	  while (name.startsWith("?")) {
		name = name.substring(1);
	  }
	  return name;
	}
	return name;
  }

  /**
   * Names come in selection order; index 0 is never returned, nor the special names DESKTOP,
   * MYDOCS, HOME, NETHOOD or a bare backslash, and an index recorded twice yields its name twice.
   */
  public Vector getSelectedNames() {
	Vector names = new Vector();
	int[] selected = selection.toArray();
	for (int i = 0; i < selected.length; i++) {
	  if (selected[i] != 0) {
		String name = getEntryName(selected[i]);
		if (name.equals("DESKTOP") || name.equals("\\") || name.equals("MYDOCS") ||
		    name.equals("HOME") || name.equals("NETHOOD"))
		  ;//do nothing
		else
		  names.addElement(name);
	  }
	}
	return names;
  }

  /**
   * Every entry without a leading "?" counts, folders and ".." entries included.
   */
  public Vector getFileNames() {
	Vector names = new Vector();
	for (int i = 0; i < entries.size(); i++) {
	  if (!entries.elementAt(i).toString().startsWith("?")) {
		names.addElement(getEntryName(i));
	  }
	}
	return names;
  }

  public void clearSelection() {
	// Rows recorded twice are simply unflagged twice.
	int[] selected = selection.toArray();
	for (int i = 0; i < selected.length; i++) {
	  getItem(selected[i]).setSelected(false);
	  if (detailedView) {
		((FileItem) sizeItems.elementAt(selected[i])).setSelected(false);
		((FileItem) dateItems.elementAt(selected[i])).setSelected(false);
	  }
	}

	selection.clear();
  }

  public void actionPerformed(ActionEvent evt) {
	// The command is kept and the panel becomes the source, so the listener sees commands such as
	// "PUT" or "CUSTOMRF|label".
	fireAction( new ActionEvent( this, 0, evt.getActionCommand()));
  }

  /**
   * These listener setters keep one listener per kind; a second call replaces the first.
   */
  public synchronized void addActionListener( final ActionListener l) {
	actionListener = l;
	newEventsOnly = true;
  }

  public synchronized void addMouseListener( final MouseListener l) {
	mouseListener = l;
	// The listener is also registered on each existing row; rows built by a later setEntries get
	// only the panel as mouse listener, and entries must already be set.
	for (int i=0; i<entries.size(); i++) {
	  getItem(i).addMouseListener(l);
	}
  }

  public synchronized void addMouseMotionListener( final MouseMotionListener l) {
	mouseMotionListener = l;
	newEventsOnly = true;
  }

  public synchronized void addItemListener( final ItemListener l) {
	itemListener = l;
	newEventsOnly = true;
  }

  public synchronized void addKeyListener( final KeyListener l) {
	keyListener = l;
	newEventsOnly = true;
  }

  public synchronized void removeItemListener( final ItemListener l) {
	// Clears the item listener whatever listener is passed.
	itemListener = null;
  }

  public Object[] getSelectedObjects() {
	// Always empty; getSelectedNames and getSelectedIndex report the selection.
	return new Object[0];
  }

  protected void fireAction( ActionEvent evt) {

	if (actionListener != null) {
	  actionListener.actionPerformed( evt);
	}
  }

  protected void fireMouseDragged( MouseEvent evt) {
	if (mouseMotionListener != null) {
	  mouseMotionListener.mouseDragged(evt);
	}

  }

  protected void fireMouseMoved( MouseEvent evt) {
	if (mouseMotionListener != null) {
	  mouseMotionListener.mouseMoved(evt);
	}

  }

  /**
   * Every key event passed here reaches keyListener as keyPressed, whatever its ID.
   */
  protected void processKeyEvent(KeyEvent event) {
	if (keyListener != null) {
	  keyListener.keyPressed(event);
	}
  }

  protected void fireItemEvent( ItemEvent evt) {
	if (itemListener != null) {
	  itemListener.itemStateChanged(evt);
	}
  }

  public void itemStateChanged(final ItemEvent evt) {

	FileItem item = (FileItem) evt.getSource();

	// Shift-click from anchor 5 to 8 selects 5 to 8 with row 8 current; to 2 it selects 2 to 5 and
	// row 5 stays current; with neither flag the clicked row replaces the selection.
	if (this.rangeSelect && this.selectionEnabled) {
	  int start = selectedIndex;
	  int end = evt.getID();
	  clearSelection();
	  if (end >= selectedIndex)
		selectRange(start, end);
	  else
		selectRange(end, start);
	} else if (this.toggleSelect && this.selectionEnabled) {
	  // The clicked row becomes current even when it is being deselected.
	  selectedIndex = evt.getID();
	  if (!item.isSelected())
		select(selectedIndex);
	  else
		deselect(selectedIndex);
	} else {

	  clearSelection();
	  selectedIndex = evt.getID();
	  select(selectedIndex);

	}
	// SELECTED is fired in every mode, even after a toggle-off, with the current row as ID.
	fireItemEvent(new ItemEvent(this, selectedIndex, this, ItemEvent.SELECTED));
  }

  public void keyPressed(KeyEvent event) {
	// The rows hold the focus, so their keys reach the stored listener from here, with the panel as
	// the source. Delete and Backspace are left to keyReleased, which fires DELETE.
	if (keyListener != this && event.getKeyCode() != KeyEvent.VK_DELETE && event.getKeyCode() != KeyEvent.VK_BACK_SPACE)
	  processKeyEvent(new KeyEvent(this, event.getID(), event.getWhen(), event.getModifiers(), event.getKeyCode(), event.getKeyChar()));
	// Null while no item is current; the arrow keys then move the selection without scrolling.
	Component item = (selectedIndex != -1) ? getItem(this.selectedIndex) : null;

	// Left acts like Shift and Right like Ctrl or Alt; the flags stay set until keyReleased sees
	// the same key.
	if (event.getKeyCode() == KeyEvent.VK_SHIFT ||
	    event.getKeyCode() == KeyEvent.VK_LEFT) {
	  rangeSelect = true;
	} else if (event.getKeyCode() == KeyEvent.VK_ALT ||
	    event.getKeyCode() == KeyEvent.VK_CONTROL ||
	    event.getKeyCode() == KeyEvent.VK_RIGHT
	    ) {
	  toggleSelect = true;
	}
	else if (event.getKeyCode() == KeyEvent.VK_ENTER) {
	  // Enter fires an action with an empty command.
	  fireAction(new ActionEvent(this, 0, ""));
	}
	else if (event.getKeyCode() == KeyEvent.VK_DOWN) {

	  //check if item below bottom, if so, scroll down
	  if (scrollArea != null && item != null) {
		// The view scrolls one row height plus one pixel, or exactly one height on the last entry,
		// before the current row moves down; it stops at the last entry.
		if (selectedIndex == entries.size() - 1)
		  scrollArea.setScrollPosition(scrollArea.getScrollPosition().x, scrollArea.getScrollPosition().y + item.getSize().height); //1 pixel up for scroller
		else
		  scrollArea.setScrollPosition(scrollArea.getScrollPosition().x, scrollArea.getScrollPosition().y + item.getSize().height + 1); //1 pixel up for scroller
	  }
	  try {
		clearSelection();
		if (selectedIndex < entries.size() - 1) {
		  (selectedIndex)++;
		}
		select(selectedIndex);
	  } catch (Exception ee) {
		;
	  }
	  fireItemEvent(new ItemEvent(this, selectedIndex, this, ItemEvent.SELECTED));
	}
	else if (event.getKeyCode() == KeyEvent.VK_UP) {
	  if (item != null)
		scrollArea.setScrollPosition(scrollArea.getScrollPosition().x, scrollArea.getScrollPosition().y - item.getSize().height - 1);
	  // The current row moves up and stops at 0; the view moves one row height plus one pixel.
	  try {
		clearSelection();
		if (selectedIndex > 0) {
		  (selectedIndex)--;
		}
		select(selectedIndex);
	  } catch (Exception e) {
		;
	  }
	  fireItemEvent(new ItemEvent(this, selectedIndex, this, ItemEvent.SELECTED));
	}

	//check if letter pressed
	else if (event.getKeyCode() >= 65 && event.getKeyCode() <= 122) {
	  char[] ch = new char[1];
	  ch[0] = event.getKeyChar();
	  String keyChar = new String(ch);
	  // The search starts after the current row and wraps to index 0: with row 4 current in ten
	  // entries it checks 5 to 9, then 0 to 5; names are lowercased but the typed character is
	  // used as given.
	  int start = selectedIndex + 1;
	  int i = start;
	  int i2 = 0;
	  boolean found = false;
	  while (i < entries.size()) {
		if (getEntryName(i).toLowerCase().startsWith(keyChar)) {
		  clearSelection();
		  scrollToItem(i);
		  select(i);
		  found = true;
		  break;
		}
		i++;
	  }
	  if (!found) {
		//wrap around to the start of the list
		while (i2 <= start && i2 < entries.size()) {
		  if (getEntryName(i2).toLowerCase().startsWith(keyChar)) {
			clearSelection();
			scrollToItem(i2);
			select(i2);
			break;
		  }
		  i2++;
		}
	  }
	}
  }

  public void keyReleased(KeyEvent event) {
	if (event.getKeyCode() == KeyEvent.VK_SHIFT ||
	    event.getKeyCode() == KeyEvent.VK_LEFT) {
	  // Release clears each flag only for the key that set it, so the modifiers work
	  // independently.
	  rangeSelect = false;
	}
	if (event.getKeyCode() == KeyEvent.VK_ALT ||
	    event.getKeyCode() == KeyEvent.VK_CONTROL ||
	    event.getKeyCode() == KeyEvent.VK_RIGHT) {
	  toggleSelect = false;
	}
	// DELETE fires on key release, and only when both deleteKeyEnabled and deleteAllowed are set.
	if ((event.getKeyCode() == KeyEvent.VK_DELETE ||
	    event.getKeyCode() == KeyEvent.VK_BACK_SPACE)
	    && deleteKeyEnabled && deleteAllowed) {
	  fireAction(new ActionEvent(this, 0, "DELETE"));
	}
  }

  public void keyTyped(KeyEvent event) {
  }

  /**
   * Builds a fresh menu on the clicked row for the current row; it returns without a menu when no
   * row is current, or in a local list with local access when row 0, 1 or 2 is current, and it
   * runs on the thread mousePressed starts.
   */
  public void showPopupMenu(MouseEvent evt) {

	FileItem item = (FileItem) evt.getSource();

	int x = evt.getX();
	int y = evt.getY();
	// Counts through getSelectedNames, so row 0 and special rows do not make a multi-selection.
	boolean multi = (getSelectedNames().size() > 1);
	boolean folderSelected = false;

	if (!multi && selectedIndex != -1) {
	  folderSelected = getEntryName(selectedIndex).endsWith("/") || getEntryName(selectedIndex).endsWith("\\");
	}
	if (selectedIndex == -1 ||
	    (localAccess && localList &&
	    (selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 2)
	    )) {
	  return; //no item selected or special folder under local access
	}

	// Only the latest menu is tracked; removing it from its old row keeps rows from collecting
	// menus.
	if (popupMenu != null && popupMenu.getParent() != null)
	  popupMenu.getParent().remove(popupMenu);
	PopupMenu menu = new PopupMenu(strings.getProperty("POPUP.OPTIONS"));
	popupMenu = menu;
	item.add(menu);

	// The raw first token, with markers and parent path, is used for the suffix tests below; with
	// separator "\" a name ending in "..\" gets no transfer or file actions.
	String file = entries.elementAt(selectedIndex).toString();
	file = new StringTokenizer(file,"<").nextToken();
	
	if (!file.endsWith(".." + separator)) {
	  // localList decides whether the entry is offered for upload or download; uploadAllowed gates
	  // both.
	  if (localList && uploadAllowed) {

		MenuItem upload;
		upload = new MenuItem(strings.getProperty("POPUP.UPLOAD"));
		upload.setActionCommand("PUT");
		upload.addActionListener(this);
		menu.add(upload);
		if (!file.endsWith(separator) && !multi && uploadAsAllowed) {
		  upload = new MenuItem(strings.getProperty("POPUP.UPLOADAS"));
		  upload.setActionCommand("PUTAS");
		  upload.addActionListener(this);
		  menu.add(upload);
		}
	  }
	  else if (uploadAllowed) {
		MenuItem upload;
		upload = new MenuItem(strings.getProperty("POPUP.DOWNLOAD"));
		upload.setActionCommand("GET");
		upload.addActionListener(this);
		menu.add(upload);
		if (!file.endsWith(separator) && !multi && uploadAsAllowed) {
		  upload = new MenuItem(strings.getProperty("POPUP.DOWNLOADAS"));
		  upload.setActionCommand("GETAS");
		  upload.addActionListener(this);
		  menu.add(upload);
		}
	  }
	}

	if (!multi) {
	  MenuItem openItem;
	  // Files get OPEN, plus OPENWITH under local access, only when openAllowed is set; folders
	  // always get EXPLORE.
	  if (!file.endsWith(separator)) {
		if (openAllowed) {
		  openItem = new MenuItem(strings.getProperty("POPUP.OPEN"));
		  openItem.setActionCommand("OPEN");
		  openItem.addActionListener(this);
		  menu.add(openItem);
		  if (localAccess) {
			openItem = new MenuItem(strings.getProperty("POPUP.OPENWITH"));
			openItem.setActionCommand("OPENWITH");
			openItem.addActionListener(this);
			menu.add(openItem);
		  }
		}
	  }
	  else {
		openItem = new MenuItem(strings.getProperty("POPUP.EXPLORE"));
		openItem.setActionCommand("EXPLORE");
		openItem.addActionListener(this);
		menu.add(openItem);
		if (localList && localAccess) {
		  openItem = new MenuItem(strings.getProperty("POPUP.WINDOWSEXPLORER"));
		  openItem.setActionCommand("WINDOWSEXPLORE");
		  openItem.addActionListener(this);
		  menu.add(openItem);
		  openItem = new MenuItem(strings.getProperty("POPUP.COMMANDPROMPT"));
		  openItem.setActionCommand("COMMANDPROMPT");
		  openItem.addActionListener(this);
		  menu.add(openItem);
		}
	  }
	}

	if (!file.endsWith(".." + separator)) {
	  MenuItem action;
	  if (chmodEnabled && siteAllowed) {
		action = new MenuItem(strings.getProperty("POPUP.CHMOD"));
		action.setActionCommand("CHMOD");
		action.addActionListener(this);
		menu.add(action);
	  }
	  if (deleteAllowed) {
		action = new MenuItem(strings.getProperty("POPUP.DELETE"));
		action.setActionCommand("DELETE");
		action.addActionListener(this);
		menu.add(action);
	  }

	  if (!multi && folderSelected && favoritesAllowed) {
		action = new MenuItem(strings.getProperty("POPUP.ADDTOFAVORITES"));
		action.setActionCommand("ADDTOFAV");
		action.addActionListener(this);
		menu.add(action);
	  }
	  if (!multi && renameAllowed) {
		action = new MenuItem(strings.getProperty("POPUP.RENAME"));
		action.setActionCommand("RENAME");
		action.addActionListener(this);
		menu.add(action);
	  }
	  if (!multi) {
		action = new MenuItem(strings.getProperty("POPUP.PROPERTIES"));
		action.setActionCommand("PROPERTIES");
		action.addActionListener(this);
		menu.add(action);
	  }
	}

	// For a remote list and a file, option "Checksum" sends "CUSTOMRF|Checksum"; the submenu is
	// added only when the list for the row's kind has entries.
	if (customFileOptions.size() != 0 || customDirOptions.size() != 0) {
	  //add custom option
	  Menu menu2 = new Menu("Custom Options");
	  MenuItem option;
	  String cmdRemote = "CUSTOMLD";

	  if (localList)
		cmdRemote = "CUSTOMLD";
	  else
		cmdRemote = "CUSTOMRD";

	  String cmdRemoteFile = "CUSTOMLF";
	  if (localList) {
		cmdRemoteFile = "CUSTOMLF";
	  } else {
		cmdRemoteFile = "CUSTOMRF";
	  }

	  if (!file.endsWith(separator)) {

		for (int i = 0; i < customFileOptions.size(); i++) {
		  option = new MenuItem(customFileOptions.elementAt(i).toString());
		  option.setActionCommand(cmdRemoteFile + "|" + customFileOptions.elementAt(i).toString());
		  option.addActionListener(this);
		  menu2.add(option);
		}
	  } else {
		for (int i = 0; i < customDirOptions.size(); i++) {
		  option = new MenuItem(customDirOptions.elementAt(i).toString());
		  option.setActionCommand(cmdRemote + "|" + customDirOptions.elementAt(i).toString());
		  option.addActionListener(this);
		  menu2.add(option);
		}
	  }
	  if (menu2.getItemCount() != 0)
		menu.add(menu2);
	}

	// AWT draws a menu item labelled "-" as a separator.
	menu.add(new MenuItem("-"));

	MenuItem item2 = new MenuItem(strings.getProperty("POPUP.SELECTALL"));
	item2.setActionCommand("SELECTALL");
	item2.addActionListener(this);
	menu.add(item2);

	if (refreshAllowed) {
	  MenuItem softRefreshItem = new MenuItem(strings.getProperty("POPUP.REFRESH"));
	  softRefreshItem.setActionCommand("REFRESH");
	  softRefreshItem.addActionListener(this);
	  menu.add(softRefreshItem);
	}
	if (dirInfoAllowed) {
	  MenuItem dirInfo = new MenuItem(strings.getProperty("POPUP.DIRINFO"));
	  dirInfo.setActionCommand("DIRINFO");
	  dirInfo.addActionListener(this);
	  menu.add(dirInfo);
	}

	if (makeDirAllowed) {
	  MenuItem mkDirItem = new MenuItem(strings.getProperty("POPUP.MAKEDIR"));
	  mkDirItem.setActionCommand("MAKEDIR");
	  mkDirItem.addActionListener(this);
	  menu.add(mkDirItem);
	}
	if (changeDirAllowed) {
	  MenuItem changeDirItem = new MenuItem(strings.getProperty("POPUP.CHANGEDIR"));
	  changeDirItem.setActionCommand("CHANGEDIR");
	  changeDirItem.addActionListener(this);
	  menu.add(changeDirItem);
	}
	// NAME, SIZE and DATE match the commands sent by header clicks in mousePressed.
	if (sortAllowed) {
	  Menu sortMenu = new Menu(strings.getProperty("POPUP.SORTBY"));
	  item2 = new MenuItem(strings.getProperty("POPUP.SORTNAME"));
	  item2.setActionCommand("NAME");
	  item2.addActionListener(this);
	  sortMenu.add(item2);
	  item2 = new MenuItem(strings.getProperty("POPUP.SORTSIZE"));
	  item2.setActionCommand("SIZE");
	  item2.addActionListener(this);
	  sortMenu.add(item2);
	  item2 = new MenuItem(strings.getProperty("POPUP.SORTDATE"));
	  item2.setActionCommand("DATE");
	  item2.addActionListener(this);
	  sortMenu.add(item2);
	  item2 = new MenuItem(strings.getProperty("POPUP.SORTEXTENSION"));
	  item2.setActionCommand("SORTEXTENSION");
	  item2.addActionListener(this);
	  sortMenu.add(item2);
	  menu.add(sortMenu);
	}
	if (!localList && showHidden){
	  MenuItem showHidden = new MenuItem(strings.getProperty("POPUP.SHOWHIDDEN"));
	  showHidden.setActionCommand("SHOWHIDDEN");
	  showHidden.addActionListener(this);
	  menu.add(showHidden);
	}
	if (!localList && siteAllowed) {
	  MenuItem siteItem = new MenuItem(strings.getProperty("POPUP.SITE"));
	  siteItem.setActionCommand("SITE");
	  siteItem.addActionListener(this);
	  menu.add(siteItem);
	}

	// Shown at the press position relative to the row that received it.
	menu.show(item, x, y);
  }

  /**
   * Headers turn blue under a hand cursor while hovered; mouseExited restores black and the
   * default cursor.
   */
  public void mouseEntered(MouseEvent evt) {
	if (evt.getSource() == nameHeader) {
	  setCursor(new Cursor(Cursor.HAND_CURSOR));
	  nameHeader.setForeground(Color.blue);
	}
	if (evt.getSource() == sizeHeader) {
	  setCursor(new Cursor(Cursor.HAND_CURSOR));
	  sizeHeader.setForeground(Color.blue);
	}
	if (evt.getSource() == dateHeader) {
	  setCursor(new Cursor(Cursor.HAND_CURSOR));
	  dateHeader.setForeground(Color.blue);
	}
  }

  public void mouseExited(MouseEvent evt) {

	if (evt.getSource() == nameHeader) {
	  setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	  nameHeader.setForeground(Color.black);
	}
	if (evt.getSource() == sizeHeader) {
	  setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	  sizeHeader.setForeground(Color.black);
	}
	if (evt.getSource() == dateHeader) {
	  setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	  dateHeader.setForeground(Color.black);
	}
  }

  public void mousePressed(MouseEvent evt) {

	if (evt.getSource() == nameHeader) {
	  fireAction(new ActionEvent(this, evt.getID(), "NAME"));
	}
	else if (evt.getSource() == sizeHeader) {
	  fireAction(new ActionEvent(this, evt.getID(), "SIZE"));
	}
	else if (evt.getSource() == dateHeader) {
	  fireAction(new ActionEvent(this, evt.getID(), "DATE"));
	}
	else if (popupEnabled && evt.getModifiers() == InputEvent.BUTTON3_MASK) {
	  FileItem item = (FileItem) evt.getSource();
	  final MouseEvent fEvent = evt;
	  // An unselected row is selected first so the menu acts on it, while a right press on a
	  // selected row keeps a multi-selection.
	  if (!item.isSelected()) {
		itemStateChanged(new ItemEvent(item, item.getIndex(), item, ItemEvent.SELECTED));
	  }
	  // The menu is built on a new thread, so mousePressed returns before showPopupMenu reads
	  // selectedIndex.
	  Thread t =
	      new Thread() {
		public void run() {
		  showPopupMenu(fEvent);
		}
	  };
	  t.start();
	}
	// Exact modifier keys, mouse buttons aside; the flags they set stay on until a key release or a
	// drop clears them.
	int keys = evt.getModifiersEx() & ~(InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK);
	if (keys == InputEvent.CTRL_DOWN_MASK) {
	  toggleSelect = true;
	}
	if (keys == InputEvent.SHIFT_DOWN_MASK) {
	  rangeSelect = true;
	}
  }

  public void mouseReleased(MouseEvent evt) {
	// A left release after a drag records the screen drop point, clears the modifier flags and
	// fires "DROP"; a right release leaves the drag state untouched.
	if (dragging && dropAccepted && evt.getModifiers() != InputEvent.BUTTON3_MASK) {
	  setDropPoint(toScreenPoint(evt));
	  dragging = false;
	  rangeSelect = false;
	  toggleSelect = false;
	  fireAction(new ActionEvent(this, evt.getID(), "DROP"));
	} else if (evt.getModifiers() != InputEvent.BUTTON3_MASK) {
	  dragging = false;
	}
  }

  /**
   * Adds the source's screen origin to the event point: (10, 5) on a row at screen (200, 300)
   * gives (210, 305); if the source is not on screen the origin stays (0, 0).
   */
  Point toScreenPoint(MouseEvent evt) {
	Point p = evt.getPoint();
	Point origin = new Point(0, 0);
	try {
	  Component comp = (Component) evt.getSource();
	  origin = comp.getLocationOnScreen();
	} catch (Exception e) {
	  ;
	}

	return new Point(p.x + origin.x,
	                 p.y + origin.y);

  }

  public void mouseMoved(MouseEvent evt) {
	// The re-fired event carries screen coordinates and the panel as source, not coordinates local
	// to the panel.
	fireMouseMoved(new MouseEvent(this, evt.getID(), evt.getWhen(), evt.getModifiers(),
	    toScreenPoint(evt).x, toScreenPoint(evt).y,
	    //convert point to screen coords
	    evt.getClickCount(),
	    evt.isPopupTrigger()));
  }

  public void mouseDragged(MouseEvent evt) {

	//don't drag on right mouse button
	if (evt.getModifiers() == InputEvent.BUTTON3_MASK) {
	  return;
	}
	// The first drag event only starts the drag; later ones are forwarded once 50 ms have passed
	// since that start, so events at 0, 20 and 60 ms give one forwarded event, at 60.
	if (!this.dragging) {
	  this.lastDragTime = System.currentTimeMillis();
	  this.dragging = true;
	} else if (System.currentTimeMillis() - this.lastDragTime > 50) {
	  fireMouseDragged(new MouseEvent(this, evt.getID(), evt.getWhen(), evt.getModifiers(),
	      toScreenPoint(evt).x, toScreenPoint(evt).y,
	      evt.getClickCount(),
	      evt.isPopupTrigger()));

	}
  }

  public void mouseClicked(MouseEvent evt) {
  }

  public void setDetailed(boolean detailed) {

	this.detailedView = detailed;
  }

  public boolean isDetailed() {

	return detailedView;
  }

  public boolean isSiteAllowed() {
	return siteAllowed;
  }

  public void setSiteAllowed(boolean siteAllowed) {
	this.siteAllowed = siteAllowed;
  }

  public boolean isDeleteAllowed() {

	return deleteAllowed;
  }

  public void setDeleteAllowed(boolean allow) {
	this.deleteAllowed = allow;
  }

  public boolean isRenameAllowed() {
	return renameAllowed;
  }

  public void setRenameAllowed(boolean renameAllowed) {
	this.renameAllowed = renameAllowed;
  }

  public boolean isUploadAllowed() {
	return uploadAllowed;
  }

  public void setUploadAllowed(boolean uploadAllowed) {
	this.uploadAllowed = uploadAllowed;
  }

  public void setOpenAllowed(boolean open) {
	this.openAllowed = open;
  }

  public boolean isOpenAllowed() {
	return openAllowed;
  }


  public void setDropPoint(Point p) {
	dropPoint = p;
  }

  public Point getDropPoint() {
	return dropPoint;
  }

  public void setDriveIcon(Image icon) {
	this.driveIcon = icon;
  }

  public void setSpecialIcon(Image icon) {
	this.specialIcon = icon;
  }

  /**
   * Counts characters up to and including the last "|": "a|bc|f.txt" gives 5, and a name without
   * "|" gives 0.
   */
  int getPathOffset(String path) {
	if (path.indexOf("|") == -1) //no parent path
	  return 0;
	return path.substring(0, path.lastIndexOf("|") + 1).length();

  }

  public boolean isChmodEnabled() {
	return chmodEnabled;
  }

  public void setDropAccepted(boolean accepted) {
	dropAccepted = accepted;
  }

  public boolean isDropAccepted() {
	return dropAccepted;
  }

  public void setSortAllowed(boolean allowed) {
	sortAllowed = allowed;
  }

  /**
   * No setting of this list means locked, so, as in FileList, the flag changes nothing.
   */
  public void setLocked(boolean locked) {
  }

  public boolean isSortAllowed() {
	return sortAllowed;
  }

  public void setLabel(String s) {
	// Shown by "?" rows built by the next setEntries.
	infoText = s;
  }

  public String getInfoText() {
	return infoText;
  }

  public void setStrings(Properties strings) {
	this.strings = strings;
  }

  public Properties getStrings() {
	return this.strings;
  }

  /**
   * The root folder's row, "/<0<-" on Unix: the one folder row whose name is the bare separator
   * without a "?".
   */
  boolean isRootRow(String entry) {
	return entry.startsWith(separator + "<");
  }

  public void setRootVisible(boolean rootVisible) {
	this.rootVisible = rootVisible;
  }

  public void setAlwaysShow(boolean b) {
	// Read by setEntries, so the change shows after the next rebuild.
	alwaysShow = b;
  }

  public void setAudioIcon(Image image) {
	this.audioIcon = image;
  }

  public boolean isRefreshAllowed() {
	return refreshAllowed;
  }

  public void setRefreshAllowed(boolean refreshAllowed) {
	this.refreshAllowed = refreshAllowed;
  }

  public boolean isMakeDirAllowed() {
	return makeDirAllowed;
  }

  public void setMakeDirAllowed(final boolean makeDirAllowed) {
	this.makeDirAllowed = makeDirAllowed;
  }

  public boolean isDirInfoAllowed() {
	return dirInfoAllowed;
  }

  public void setDirInfoAllowed(final boolean dirInfoAllowed) {
	this.dirInfoAllowed = dirInfoAllowed;
  }

  public boolean isChangeDirAllowed() {
	return changeDirAllowed;
  }

  public void setChangeDirAllowed(final boolean changeDirAllowed) {
	this.changeDirAllowed = changeDirAllowed;
  }

  public boolean isDeleteKeyEnabled() {
	return deleteKeyEnabled;
  }

  public boolean isPopupEnabled() {
	return popupEnabled;
  }

  public boolean isLocalPreview() {
	return localPreview;
  }

  public void setLocalPreview(boolean localPreview) {
	this.localPreview = localPreview;
  }

  public String getCacheDir() {
	return cacheDir;
  }

  public void setCacheDir(String cacheDir) {
	this.cacheDir = cacheDir;
  }

  public int getPreviewSize() {
	return previewSize;
  }

  public void setPreviewSize(int previewSize) {
	this.previewSize = previewSize;
  }

  public void setPreviewMaxBytes(int maxBytes) {
	this.previewMaxBytes = maxBytes;
  }

  public void setFavoritesAllowed(boolean favoritesAllowed) {
	this.favoritesAllowed = favoritesAllowed;
  }

  public void setUploadAsAllowed(boolean uploadAsAllowed) {

	this.uploadAsAllowed = uploadAsAllowed;
  }

  public void setShowHidden(boolean showHidden) {
	this.showHidden = showHidden;
  }

  /**
   * Entry indices in selection order; every add copies into an array one longer, and duplicates
   * are kept.
   */
  class Selection {
	int[] indices = new int[0];

	public void add(int i) {
	  int[] indices2 = new int[indices.length + 1];
	  System.arraycopy(indices, 0, indices2, 0, indices.length);
	  indices = indices2;
	  indices2 = null;
	  indices[indices.length - 1] = i;
	}

	/**
	 * Removes only the first match and does nothing when absent: [3, 5, 7] without 5 becomes [3,
	 * 7].
	 */
	public void remove(int i) {
	  int deleteIndex = -1;
	  for (int k = 0; k < indices.length; k++) {
		if (indices[k] == i) {
		  deleteIndex = k;
		  break;
		}
	  }
	  if (deleteIndex != -1) {
		int length = this.indices.length - deleteIndex - 1;
		int[] indices2 = new int[indices.length - 1];
		System.arraycopy(indices, 0, indices2, 0, deleteIndex);
		System.arraycopy(indices, deleteIndex + 1, indices2, deleteIndex, length);
		indices = indices2;
		indices2 = null;
	  }
	}

	public int size() {
	  return indices.length;
	}

	/**
	 * Appends the new indices after the existing ones without checking for duplicates.
	 */
	public void addAll(final int[] newIndices) {
	  final int originalLength = indices.length;
	  int[] indices2 = new int[indices.length + newIndices.length];
	  System.arraycopy(indices, 0, indices2, 0, indices.length);
	  indices = indices2;
	  indices2 = null;
	  System.arraycopy(newIndices, 0, indices, originalLength, newIndices.length);
	}

	public void clear() {
	  indices = new int[0];
	}

	/**
	 * Returns the backing array, not a copy; add, remove and clear replace it with a new array
	 * instead of writing into it, so an array already obtained stays unchanged.
	 */
	public int[] toArray() {
	  return indices;
	}
  }
}
