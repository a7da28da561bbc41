package unlimited.ui.tree;

import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeNode;

import unlimited.filebrowser.FileBrowser;

/**
 * Swing tree over the same listing rows "name<size<date" as FileListPanel takes. The number of
 * '|' in front of a name is its depth, so the rows of the current path nest down to the entries
 * of the current folder; the rows at depth 0 hang under one root node that shows the title. Each
 * node keeps its row index, which is what getSelectedIndex and getEntryName work with. Double-click
 * fires the action "", opening a folder of an expandable tree fires "EXPLORE", a drop fires "DND"
 * and a drop of files from outside "DNDEXTERNAL".
 */
public class FileTree extends JTree implements FileBrowser, ItemSelectable, ActionListener {

    Vector entries = new Vector();
    String separator = "/";
    String title = "";
    String rootLabel = "";
    Properties strings = new Properties();
    Icon folderIcon, folderOpenIcon, computerIcon, driveIcon, fileIcon, linkIcon, cdupIcon;
    Icon desktopIcon, myDocsIcon, floppyIcon, homeIcon, networkIcon, placeholderIcon;
    JScrollPane scrollPane = null;
    boolean expandable = false;
    boolean dropEnabled = false;
    boolean selectRoot = false;
    boolean autoExpand = false;
    boolean dragSource = false;
    Vector hiddenItems = new Vector();
    Vector specialItems = new Vector();
    Vector fileOptions = new Vector();
    Vector droppedFiles = new Vector();
    transient ActionListener actionListener = null;
    transient ItemListener itemListener = null;

    public FileTree() {
        super(new DefaultTreeModel(null));
        setCellRenderer(new Renderer());
        // A double-click opens the entry through the listener instead of folding the node.
        setToggleClickCount(0);
        setDragEnabled(true);
        setDropMode(DropMode.ON);
        setTransferHandler(new DropHandler());
        addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                if (itemListener != null) {
                    itemListener.itemStateChanged(new ItemEvent(FileTree.this, ItemEvent.ITEM_STATE_CHANGED, FileTree.this, ItemEvent.SELECTED));
                }
            }
        });
        addTreeWillExpandListener(new TreeWillExpandListener() {
            public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {
                // A folder is opened by listing it: the listener changes into it and the new
                // listing rebuilds the tree with the folder's entries under it.
                if (((TreeNode) e.getPath().getLastPathComponent()).getChildCount() == 0) {
                    setSelectionPath(e.getPath());
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            fireAction("EXPLORE");
                        }
                    });
                    throw new ExpandVetoException(e);
                }
            }

            public void treeWillCollapse(TreeExpansionEvent e) {
            }
        });
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && getSelectedIndex() != -1) {
                    fireAction("");
                }
            }

            public void mousePressed(MouseEvent e) {
                showFileOptions(e);
            }

            public void mouseReleased(MouseEvent e) {
                showFileOptions(e);
            }
        });
    }

    static Icon icon(Image image) {
        return image == null ? null : new ImageIcon(image);
    }

    public void setFolderIcon(Image image) { folderIcon = icon(image); }
    public void setFolderOpenIcon(Image image) { folderOpenIcon = icon(image); }
    public void setComputerIcon(Image image) { computerIcon = icon(image); }
    public void setDriveIcon(Image image) { driveIcon = icon(image); }
    public void setFileIcon(Image image) { fileIcon = icon(image); }
    public void setLinkIcon(Image image) { linkIcon = icon(image); }
    public void setCdupIcon(Image image) { cdupIcon = icon(image); }
    public void setDesktopIcon(Image image) { desktopIcon = icon(image); }
    public void setMyDocsIcon(Image image) { myDocsIcon = icon(image); }
    public void setFloppyIcon(Image image) { floppyIcon = icon(image); }
    public void setHomeIcon(Image image) { homeIcon = icon(image); }
    public void setNetworkIcon(Image image) { networkIcon = icon(image); }

    /**
     * Shown for rows whose kind has no icon set; without it such rows keep the look and feel's icon.
     */
    public void setPlaceholderIcon(Image image) { placeholderIcon = icon(image); }

    /**
     * Text of the row that names the bare root folder (the row "/" has no name of its own).
     */
    public void setRootLabel(String label) { rootLabel = label; }

    public void setScrollPane(JScrollPane scrollPane) { this.scrollPane = scrollPane; }

    /**
     * An expandable tree shows folders as closed nodes; opening one fires "EXPLORE".
     */
    public void setExpandable(boolean expandable) { this.expandable = expandable; }

    public void setDropEnabled(boolean dropEnabled) { this.dropEnabled = dropEnabled; }

    /**
     * Without it, row 0 (the top row of the listing) is left out of the selected names and items.
     */
    public void setSelectRoot(boolean selectRoot) { this.selectRoot = selectRoot; }

    /**
     * Kept for the caller, which clears it after every drop; nothing in this class reads it.
     */
    public void setAutoExpand(boolean autoExpand) { this.autoExpand = autoExpand; }

    /**
     * True while a drag that started in this tree is under way.
     */
    public boolean hasDragSource() { return dragSource; }

    /**
     * Entries of this name (without a trailing separator) are left out of the tree.
     */
    public void addHiddenItem(String name) { hiddenItems.addElement(name); }

    /**
     * Entries of this name get the computer icon.
     */
    public void addSpecialItem(String name) { specialItems.addElement(name); }

    /**
     * Offered on a right-click; choosing one fires "CUSTOMLF|" plus the label.
     */
    public void addFileOption(String label) { fileOptions.addElement(label); }

    public void setLabel(String title) { this.title = title; }
    public void setStrings(Properties strings) { this.strings = strings; }
    public void setSeparator(String separator) { this.separator = separator; }

    // The list's menu permissions: the tree offers no such menu.
    public void setSiteAllowed(boolean b) {}
    public void setOpenAllowed(boolean b) {}
    public void setDeleteAllowed(boolean b) {}
    public void setRenameAllowed(boolean b) {}
    public void setUploadAllowed(boolean b) {}
    public void setChangeDirAllowed(boolean b) {}
    public void setMakeDirAllowed(boolean b) {}
    public void setLocked(boolean b) {}
    public void setSortAllowed(boolean b) {}
    public Point getDropPoint() { return null; }
    public void onPoint(Point p) {}

    public void setEntries(Vector items) {
        entries = items;
        DefaultMutableTreeNode top = new DefaultMutableTreeNode(new Row(-1, ""));
        // last.elementAt(d) is the node placed last at depth d.
        Vector last = new Vector();
        for (int i = 0; i < items.size(); i++) {
            String name = new StringTokenizer((String) items.elementAt(i), "<").nextToken();
            if (!name.startsWith("?") && hiddenItems.contains(plainName(name))) {
                continue;
            }
            while (name.startsWith("?")) {
                name = name.substring(1);
            }
            int depth = 0;
            while (depth < name.length() && name.charAt(depth) == '|') {
                depth++;
            }
            depth = Math.min(depth, last.size());
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Row(i, (String) items.elementAt(i)));
            node.setAllowsChildren(getEntryName(i).endsWith(separator));
            DefaultMutableTreeNode parent = depth == 0 ? top : (DefaultMutableTreeNode) last.elementAt(depth - 1);
            parent.setAllowsChildren(true);
            parent.add(node);
            last.setSize(depth);
            last.addElement(node);
        }
        setModel(new DefaultTreeModel(top, expandable));
        // Only the rows of the current path have children; they are shown open.
        for (int r = 0; r < getRowCount(); r++) {
            if (((TreeNode) getPathForRow(r).getLastPathComponent()).getChildCount() > 0) {
                expandRow(r);
            }
        }
        if (scrollPane != null) {
            scrollPane.getViewport().setViewPosition(new Point(0, 0));
        }
    }

    /**
     * A node's row: its index in the entries and the entry itself, so that a node always shows
     * its own row, whichever listing is current when it is painted.
     */
    static class Row {
        int index;
        String entry;

        Row(int index, String entry) {
            this.index = index;
            this.entry = entry;
        }
    }

    static int indexOf(Object node) {
        return node == null ? -1 : ((Row) ((DefaultMutableTreeNode) node).getUserObject()).index;
    }

    public String getEntryName(int i) {
        return entryName((String) entries.elementAt(i));
    }

    /**
     * As in FileListPanel: the name before the first '<', after the last '|', without leading '?'.
     */
    static String entryName(String entry) {
        String name = new StringTokenizer(entry, "<").nextToken();
        name = name.substring(name.lastIndexOf("|") + 1);
        while (name.startsWith("?")) {
            name = name.substring(1);
        }
        return name;
    }

    /**
     * The entry name without a trailing separator, '*' (link) or '%'.
     */
    String plainName(String entry) {
        String name = entryName(entry);
        if (name.endsWith(separator) || name.endsWith("*") || name.endsWith("%")) {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }

    public int getSelectedIndex() {
        TreePath path = getLeadSelectionPath();
        return path == null ? -1 : indexOf(path.getLastPathComponent());
    }

    public void selectByName(String name) {
        clearSelection();
        for (int r = 0; r < getRowCount(); r++) {
            int i = indexOf(getPathForRow(r).getLastPathComponent());
            if (i != -1 && getEntryName(i).equals(name)) {
                setSelectionRow(r);
                scrollRowToVisible(r);
                break;
            }
        }
    }

    /**
     * Selects every shown entry except the marked rows ('?': special folders, drives, the path).
     */
    public void selectToEnd() {
        clearSelection();
        for (int r = 0; r < getRowCount(); r++) {
            int i = indexOf(getPathForRow(r).getLastPathComponent());
            if (i != -1 && !entries.elementAt(i).toString().startsWith("?")) {
                addSelectionRow(r);
            }
        }
    }

    public Vector getSelectedNames() {
        return selected(false);
    }

    /**
     * The selected entries as paths: a name below a folder row gets that row's path in front.
     */
    /**
     * The paths of the selected rows; while the action of a drop from outside runs, the dropped
     * files instead.
     */
    public Vector getSelectedItems() {
        return droppedFiles.size() > 0 ? droppedFiles : selected(true);
    }

    Vector selected(boolean paths) {
        Vector names = new Vector();
        TreePath[] selection = getSelectionPaths();
        for (int s = 0; selection != null && s < selection.length; s++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) selection[s].getLastPathComponent();
            int i = indexOf(node);
            if (i == -1 || (i == 0 && !selectRoot)) {
                continue;
            }
            String name = getEntryName(i);
            int parent = indexOf(node.getParent());
            if (paths && parent != -1 && !name.startsWith(separator)) {
                String dir = getEntryName(parent);
                name = (dir.endsWith(separator) ? dir : dir + separator) + name;
            }
            names.addElement(name);
        }
        return names;
    }

    public Object[] getSelectedObjects() {
        return getSelectedNames().toArray();
    }

    public synchronized void addActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.add(actionListener, l);
    }

    public synchronized void addItemListener(ItemListener l) {
        itemListener = AWTEventMulticaster.add(itemListener, l);
    }

    public synchronized void removeItemListener(ItemListener l) {
        itemListener = AWTEventMulticaster.remove(itemListener, l);
    }

    void fireAction(String command) {
        if (actionListener != null) {
            actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
        }
    }

    /**
     * The file option menu items pass their command on as this tree's action.
     */
    public void actionPerformed(ActionEvent e) {
        fireAction(e.getActionCommand());
    }

    void showFileOptions(MouseEvent e) {
        if (!e.isPopupTrigger() || fileOptions.size() == 0) {
            return;
        }
        int row = getRowForLocation(e.getX(), e.getY());
        if (row != -1) {
            setSelectionRow(row);
        }
        JPopupMenu menu = new JPopupMenu();
        for (int i = 0; i < fileOptions.size(); i++) {
            JMenuItem item = new JMenuItem(fileOptions.elementAt(i).toString());
            item.setActionCommand("CUSTOMLF|" + fileOptions.elementAt(i));
            item.addActionListener(this);
            menu.add(item);
        }
        menu.show(this, e.getX(), e.getY());
    }

    /**
     * Takes files dropped from outside the applet: their paths are the selected items and
     * getDroppedFiles while the "DNDEXTERNAL" action it fires runs.
     */
    public void dropFiles(List files) {
        droppedFiles = new Vector();
        for (int i = 0; i < files.size(); i++) {
            droppedFiles.addElement(((File) files.get(i)).getPath());
        }
        fireAction("DNDEXTERNAL");
        droppedFiles = new Vector();
    }

    public Vector getDroppedFiles() {
        return droppedFiles;
    }

    /**
     * Drags out the selected names as text and takes drops while drop is enabled. The node under
     * the drop point becomes the selection before the action fires.
     */
    class DropHandler extends TransferHandler {
        public int getSourceActions(JComponent c) {
            return COPY;
        }

        protected Transferable createTransferable(JComponent c) {
            dragSource = true;
            return new StringSelection(getSelectedNames().toString());
        }

        protected void exportDone(JComponent c, Transferable t, int action) {
            dragSource = false;
        }

        public boolean canImport(TransferSupport support) {
            return dropEnabled && (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                    || support.isDataFlavorSupported(DataFlavor.stringFlavor));
        }

        public boolean importData(TransferSupport support) {
            if (!canImport(support)) {
                return false;
            }
            if (support.isDrop() && ((JTree.DropLocation) support.getDropLocation()).getPath() != null) {
                setSelectionPath(((JTree.DropLocation) support.getDropLocation()).getPath());
            }
            try {
                if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    dropFiles((List) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor));
                } else {
                    fireAction("DND");
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }
    }

    /**
     * Text and icon of each row, as FileListPanel shows them: the special folders by their labels,
     * drives ("??") and folders by their last path element, the top row ("?") by the title.
     */
    class Renderer extends DefaultTreeCellRenderer {
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            Row r = (Row) ((DefaultMutableTreeNode) value).getUserObject();
            String text = title;
            Icon icon = computerIcon;
            if (r.index != -1) {
                String name = new StringTokenizer(r.entry, "<").nextToken();
                String entryName = entryName(r.entry);
                String last = "";
                StringTokenizer st = new StringTokenizer(entryName, separator);
                while (st.hasMoreTokens()) {
                    last = st.nextToken();
                }
                boolean folder = entryName.endsWith(separator);
                if (name.startsWith("?DESKTOP")) {
                    text = strings.getProperty("LABEL.DESKTOP");
                    icon = desktopIcon;
                } else if (name.startsWith("?MYDOCS")) {
                    text = strings.getProperty("LABEL.MYDOCS");
                    icon = myDocsIcon;
                } else if (name.startsWith("?HOME")) {
                    text = strings.getProperty("LABEL.HOME");
                    icon = homeIcon;
                } else if (name.startsWith("?NETHOOD")) {
                    text = strings.getProperty("LABEL.NETHOOD");
                    icon = networkIcon;
                } else if (name.startsWith("??") && !(name.startsWith("???") && folder)) {
                    text = last;
                    icon = last.toLowerCase().equals("a:") ? floppyIcon : driveIcon;
                } else if (name.startsWith("?") && !name.startsWith("???")) {
                    text = title;
                } else if (folder) {
                    text = last.equals("") ? rootLabel : last;
                    icon = entryName.equals(".." + separator) ? cdupIcon : expanded ? folderOpenIcon : folderIcon;
                } else {
                    text = plainName(r.entry);
                    icon = specialItems.contains(text) ? computerIcon : text.equals(entryName) ? fileIcon : linkIcon;
                }
            }
            setText(text);
            if (icon == null) {
                icon = placeholderIcon;
            }
            if (icon != null) {
                setIcon(icon);
            }
            return this;
        }
    }
}
