package unlimited.ftp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import unlimited.filebrowser.MessageBox;
import unlimited.ui.tree.FileTree;

public class UnlimitedFTPPlugin extends UnlimitedFTP {

    /**
     * The empty model both trees start with, the text of the row naming the bare root folder, and
     * the icon of rows whose kind has none (none: the look and feel's icon).
     */
    TreeModel treeModel = new DefaultTreeModel(null);
    String rootLabel = "/";
    Image placeholderIcon = null;

    /**
     * Names ("name|...", only the text before the first '|' is used) left out of the local and the
     * remote tree, and names the remote tree shows with the computer icon. No parameter fills them.
     */
    Vector localHiddenItems = new Vector();
    Vector remoteHiddenItems = new Vector();
    Vector remoteSpecialItems = new Vector();

    /**
     * Set the Look-And-Feel to the system's LAF
     */
    public void init() {

        try {
            // Apply the system look and feel before super.init() so that components created
            // afterwards pick it up. If it cannot be set, the exception is ignored and the default
            // look and feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }

        // This must stay after the look-and-feel call, or anything built here is styled with the
        // default look and feel.
        super.init();
    }

    /**
     * This method creates the tree components that display the local and remote filenames
     * and wraps each of them in a scroll pane inside its own panel.
     */
    public void createBrowsers() {

        // Both trees start with the same empty treeModel; each listing gives a tree a model of its
        // own. The local tree is not expandable and shows its root, while the remote tree is
        // expandable and hides its root.
        localBrowser = new FileTree();
        ((FileTree) localBrowser).setFolderIcon(loadImage("/images/folder.gif"));
        ((FileTree) localBrowser).setFolderOpenIcon(loadImage("/images/folderopen.gif"));

        if (client.isMacOSX()) {
            ((FileTree) localBrowser).setComputerIcon(loadImage("/images/finder.gif")); // icon for finder
        } else {
            ((FileTree) localBrowser).setComputerIcon(loadImage("/images/computer.gif"));
        }

        ((FileTree) localBrowser).setDriveIcon(loadImage("/images/volume.gif"));
        ((FileTree) localBrowser).setFileIcon(loadImage("/images/file.gif"));
        ((FileTree) localBrowser).setLinkIcon(loadImage("/images/link.gif"));
        ((FileTree) localBrowser).setCdupIcon(loadImage("/images/cdup.gif").getScaledInstance(18, 15,
                Image.SCALE_FAST));

        ((FileTree) localBrowser).setDesktopIcon(loadImage("/images/desktop.gif"));
        ((FileTree) localBrowser).setMyDocsIcon(loadImage("/images/mydocs.gif"));
        ((FileTree) localBrowser).setFloppyIcon(loadImage("/images/floppy.gif"));
        ((FileTree) localBrowser).setHomeIcon(loadImage("/images/home.gif"));
        ((FileTree) localBrowser).setNetworkIcon(loadImage("/images/network.gif"));

        // This scroll pane is later added to localListPanel, so the tree must be set as its view
        // before the panels are built.
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBackground(Color.white);
        scrollPane.getViewport().setView((FileTree) localBrowser);
        ((FileTree) localBrowser).setScrollPane(scrollPane);

        ((FileTree) localBrowser).setRootLabel(rootLabel);
        ((FileTree) localBrowser).setPlaceholderIcon(placeholderIcon);
        ((FileTree) localBrowser).setExpandable(false);
        ((FileTree) localBrowser).setRootVisible(true);
        ((FileTree) localBrowser).setModel(treeModel);
        // Drops are taken where drag and drop is on; handleAction ignores them while disconnected
        // (the connection state at this point, before any connect, would turn drops off for good).
        ((FileTree) localBrowser).setDropEnabled(canDragDrop());
        ((FileTree) localBrowser).setStrings(messages);

        // if translucent windows enabled, remove background color
        if (isTranslucencySupported() && isTranslucencyEnabled()) {
            ((FileTree) localBrowser).setOpaque(false);
        }

        if (client.isMacOSX()) {
            localBrowser.setLabel(messages.getProperty("LABEL.FINDER")); // Finder
        } else {
            localBrowser.setLabel(messages.getProperty("LABEL.MYCOMPUTER")); // My Computer
        }

        for (int i = 0; i < localFileOptions.size(); i++) {
            String option = (String) localFileOptions.elementAt(i);
            // nextToken("|") returns the text before the first '|', skipping leading '|'
            // characters. For example, "temp|x" gives "temp". An empty entry, or one made only of
            // '|', throws NoSuchElementException.
            StringTokenizer st = new StringTokenizer(option);
            ((FileTree) localBrowser).addFileOption(st.nextToken("|"));
        }

        for (int i = 0; i < localHiddenItems.size(); i++) {
            String option = (String) localHiddenItems.elementAt(i);
            StringTokenizer st = new StringTokenizer(option);
            ((FileTree) localBrowser).addHiddenItem(st.nextToken("|"));
        }

        // The remote tree gets no drive, desktop, documents, floppy, home or network icons.
        remoteBrowser = new FileTree();
        ((FileTree) remoteBrowser).setFolderIcon(loadImage("/images/folder.gif"));
        ((FileTree) remoteBrowser).setFolderOpenIcon(loadImage("/images/folderopen.gif"));
        ((FileTree) remoteBrowser).setFileIcon(loadImage("/images/file.gif"));
        ((FileTree) remoteBrowser).setComputerIcon(loadImage("/images/computer.gif"));
        ((FileTree) remoteBrowser).setLinkIcon(loadImage("/images/link.gif"));
        ((FileTree) remoteBrowser).setCdupIcon(loadImage("/images/cdup.gif").getScaledInstance(18, 15,
                Image.SCALE_FAST));

        ((FileTree) remoteBrowser).setRootLabel(rootLabel);
        ((FileTree) remoteBrowser).setPlaceholderIcon(placeholderIcon);

        ((FileTree) remoteBrowser).setDropEnabled(canDragDrop());


        // if translucent windows enabled, remove background color
        if (isTranslucencySupported() && isTranslucencyEnabled()) {
            ((FileTree) remoteBrowser).setOpaque(false);
        }

        JScrollPane scrollPane2 = new JScrollPane();
        scrollPane2.getViewport().setView((FileTree) remoteBrowser);
        ((FileTree) remoteBrowser).setScrollPane(scrollPane2);

        ((FileTree) remoteBrowser).setExpandable(true);
        ((FileTree) remoteBrowser).setRootVisible(false);
        ((FileTree) remoteBrowser).setModel(treeModel);
        ((FileTree) remoteBrowser).setStrings(messages);

        // with a Windows-style local separator, allow selecting the root in both trees
        if (client.getPathSeparator().equals("\\")) {
            ((FileTree) localBrowser).setSelectRoot(true);
            ((FileTree) remoteBrowser).setSelectRoot(true);
        }

        for (int i = 0; i < remoteSpecialItems.size(); i++) {
            String option = (String) remoteSpecialItems.elementAt(i);
            StringTokenizer st = new StringTokenizer(option);
            ((FileTree) remoteBrowser).addSpecialItem(st.nextToken("|"));
        }
        for (int i = 0; i < remoteHiddenItems.size(); i++) {
            String option = (String) remoteHiddenItems.elementAt(i);
            StringTokenizer st = new StringTokenizer(option);
            ((FileTree) remoteBrowser).addHiddenItem(st.nextToken("|"));
        }

        // setting the panel properties
        localListPanel = new Panel(new BorderLayout());
        // With BorderLayout and no constraint, the scroll pane goes in CENTER and fills the panel.
        localListPanel.add(scrollPane);
        remoteListPanel = new Panel(new BorderLayout());
        remoteListPanel.add(scrollPane2);

        // setting the separator, based on local filesystem type
        localBrowser.setSeparator(client.getPathSeparator());
        // This class handles action, item and key events for both trees.
        localBrowser.addActionListener(this);
        localBrowser.addItemListener(this);
        localBrowser.addKeyListener(this);

        // setting the separator, based on remote filesystem type
        remoteBrowser.setSeparator(client.getRemoteSeparator());
        remoteBrowser.addActionListener(this);
        remoteBrowser.addItemListener(this);
        remoteBrowser.addKeyListener(this);

    }

    boolean isTranslucencySupported() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT);
    }

    /**
     * The applet makes no translucent window.
     */
    boolean isTranslucencyEnabled() {
        return false;
    }

    /**
     * Handles the drag-and-drop action events of the local and remote lists.
     */
    public void handleAction(ActionEvent e) {

        // If we are disconnected, ignore events.
        if (!client.isConnected()) {
            // Returning here also skips the setAutoExpand(false) reset at the end.
            return;
        }

        // localUploadAllowed is the Put flag and downloadAllowed the Get flag.
        if (e.getSource() == remoteBrowser) {
            if ((e.getActionCommand()).equals("DND")) {

                // Upload only when the drag started in the local tree. A drop that comes from
                // within the remote tree does nothing here.
                if (((FileTree) localBrowser).hasDragSource()) {
                    // drag-n-drop is triggered when a file is dragged from the local to remote list
                    if (localUploadAllowed) {
                        uploadSelected();
                    }
                }

            } else if ((e.getActionCommand()).equals("DNDEXTERNAL")) {

                if (localUploadAllowed) {
                    // drag-n-drop is triggered when a file is dropped from an external list into the remote list
                    System.out.println(e.getSource().toString()+": drop into remote list from external list");
                    dropExternalFiles();
                }

            }
        }

        // This is a separate check rather than an else-branch. A DND on the local tree downloads
        // only when the drag started in the remote tree.
        if ((e.getSource() == localBrowser) && (e.getActionCommand()).equals("DND")) {
            if (((FileTree) remoteBrowser).hasDragSource()) {
                if (downloadAllowed) {
                    downloadSelected();
                }
            }
        }
        ((FileTree) remoteBrowser).setAutoExpand(false);
        ((FileTree) localBrowser).setAutoExpand(false);
    }

    /**
     * This method will get the selected remote files and store it into a vector for later use.
     * If no files are selected, the vector will be empty (vector of size zero).
     */
    public Vector getSelectedRemoteFiles() {
        // This is an empty Vector when nothing is selected.
        Vector fileList = ((FileTree) remoteBrowser).getSelectedItems();

        // A non-empty result makes the client change into that directory and refresh the remote
        // list. The list returned is still the one read before that refresh.
        String dirName = findDirectory(fileList);
        if (!dirName.equals("")) {
            client.changeDirectory(dirName);
            refreshRemoteList();
        }
        return fileList;
    }

    /**
     * The folder that holds the first selected item (a path from getSelectedItems), or "" when
     * that is the current remote folder or the items are files dropped from outside.
     */
    String findDirectory(Vector fileList) {
        if (fileList.size() == 0 || fileList == ((FileTree) remoteBrowser).getDroppedFiles()) {
            return "";
        }
        String path = fileList.elementAt(0).toString();
        String separator = client.getRemoteSeparator();
        String dir = path.substring(0, path.lastIndexOf(separator, path.length() - 2) + 1);
        String current = client.getCurrentRemoteDir(false);
        if (dir.equals("") || dir.equals(current) || dir.equals(current + separator)) {
            return "";
        }
        return dir;
    }

    public void dropExternalFiles() {

        // When the client is busy, not ready or disconnected, the call does nothing and gives no
        // feedback.
        if (!client.isDataBusy() && client.connected && client.isConnected()) {
            Vector remoteFileList = getSelectedRemoteFiles();
            // An empty selection shows an error dialog instead of exporting.
            if (remoteFileList.size() == 0) {
                MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
                        messages.getProperty("DIALOG.ERROR.SELECT"), true);
                return;
            }
            try {
                client.exportFiles(remoteFileList);
            } catch (Exception e) {
                // A failed export is printed and shown to the user in an error dialog.
                e.printStackTrace();
                MessageBox.show(findFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
                        e.toString(), true);
                return;
            }
        }
    }
}
