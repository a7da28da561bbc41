package unlimited.ftp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.UIManager;

import unlimited.filebrowser.MessageBox;
import unlimited.browser.FileListPanel;
import unlimited.ui.tree.FileTree;

public class UnlimitedFTPPlugin extends UnlimitedFTP {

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
    public void createFilePanels() {

        // Both trees share the same treeModel. The local tree is not expandable and shows its
        // root, while the remote tree is expandable and hides its root.
        localListPanel = new FileTree();
        ((FileTree) localListPanel).setFolderIcon(loadImage("/images/folder.gif"));
        ((FileTree) localListPanel).setFolderOpenIcon(loadImage("/images/folderopen.gif"));

        if (client.isMacOS()) {
            ((FileTree) localListPanel).setComputerIcon(loadImage("/images/finder.gif")); // icon for finder
        } else {
            ((FileTree) localListPanel).setComputerIcon(loadImage("/images/computer.gif"));
        }

        ((FileTree) localListPanel).setDriveIcon(loadImage("/images/volume.gif"));
        ((FileTree) localListPanel).setFileIcon(loadImage("/images/file.gif"));
        ((FileTree) localListPanel).setLinkIcon(loadImage("/images/link.gif"));
        ((FileTree) localListPanel).setCdupIcon(loadImage("/images/cdup.gif").getScaledInstance(18, 15,
                Image.SCALE_FAST));

        ((FileTree) localListPanel).setDesktopIcon(loadImage("/images/desktop.gif"));
        ((FileTree) localListPanel).setMyDocsIcon(loadImage("/images/mydocs.gif"));
        ((FileTree) localListPanel).setFloppyIcon(loadImage("/images/floppy.gif"));
        ((FileTree) localListPanel).setHomeIcon(loadImage("/images/home.gif"));
        ((FileTree) localListPanel).setNetworkIcon(loadImage("/images/network.gif"));

        // This scroll pane is later added to localPanel, so the tree must be set as its view
        // before the panels are built.
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBackground(Color.white);
        scrollPane.getViewport().setView((FileTree) localListPanel);
        ((FileTree) localListPanel).setScrollPane(scrollPane);

        ((FileTree) localListPanel).setRootLabel(rootLabel);
        ((FileTree) localListPanel).setPlaceholderIcon(placeholderIcon);
        ((FileTree) localListPanel).setExpandable(false);
        ((FileTree) localListPanel).setRootVisible(true);
        ((FileTree) localListPanel).setModel(treeModel);
        ((FileTree) localListPanel).setDropEnabled(isConnected());
        ((FileTree) localListPanel).setProperties(properties);

        // if translucent windows enabled, remove background color
        if (isTranslucencySupported() && isTranslucencyEnabled()) {
            ((FileTree) localListPanel).setOpaque(false);
        }

        if (client.isMacOS()) {
            localListPanel.setTitle(properties.getProperty("LABEL.FINDER")); // Finder
        } else {
            localListPanel.setTitle(properties.getProperty("LABEL.MYCOMPUTER")); // My Computer
        }

        for (int i = 0; i < localFileOptions.size(); i++) {
            String option = (String) localFileOptions.elementAt(i);
            // nextToken("|") returns the text before the first '|', skipping leading '|'
            // characters. For example, "temp|x" gives "temp". An empty entry, or one made only of
            // '|', throws NoSuchElementException.
            StringTokenizer st = new StringTokenizer(option);
            ((FileListPanel) localListPanel).addFileOption(st.nextToken("|"));
        }

        for (int i = 0; i < localHiddenItems.size(); i++) {
            String option = (String) localHiddenItems.elementAt(i);
            StringTokenizer st = new StringTokenizer(option);
            ((FileTree) localListPanel).addHiddenItem(st.nextToken("|"));
        }

        // The remote tree gets no drive, desktop, documents, floppy, home or network icons.
        remoteListPanel = new FileTree();
        ((FileTree) remoteListPanel).setFolderIcon(loadImage("/images/folder.gif"));
        ((FileTree) remoteListPanel).setFolderOpenIcon(loadImage("/images/folderopen.gif"));
        ((FileTree) remoteListPanel).setFileIcon(loadImage("/images/file.gif"));
        ((FileTree) remoteListPanel).setComputerIcon(loadImage("/images/computer.gif"));
        ((FileTree) remoteListPanel).setLinkIcon(loadImage("/images/link.gif"));
        ((FileTree) remoteListPanel).setCdupIcon(loadImage("/images/cdup.gif").getScaledInstance(18, 15,
                Image.SCALE_FAST));

        ((FileTree) remoteListPanel).setRootLabel(rootLabel);
        ((FileTree) remoteListPanel).setPlaceholderIcon(placeholderIcon);

        ((FileTree) remoteListPanel).setDropEnabled(isConnected());


        // if translucent windows enabled, remove background color
        if (isTranslucencySupported() && isTranslucencyEnabled()) {
            ((FileTree) remoteListPanel).setOpaque(false);
        }

        JScrollPane scrollPane2 = new JScrollPane();
        scrollPane2.getViewport().setView((FileTree) remoteListPanel);
        ((FileTree) remoteListPanel).setScrollPane(scrollPane2);

        ((FileTree) remoteListPanel).setExpandable(true);
        ((FileTree) remoteListPanel).setRootVisible(false);
        ((FileTree) remoteListPanel).setModel(treeModel);
        ((FileTree) remoteListPanel).setProperties(properties);

        // with a Windows-style local separator, allow selecting the root in both trees
        if (client.getLocalSeparator().equals("\\")) {
            ((FileTree) localListPanel).setSelectRoot(true);
            ((FileTree) remoteListPanel).setSelectRoot(true);
        }

        for (int i = 0; i < remoteSpecialItems.size(); i++) {
            String option = (String) remoteSpecialItems.elementAt(i);
            StringTokenizer st = new StringTokenizer(option);
            ((FileTree) remoteListPanel).addSpecialItem(st.nextToken("|"));
        }
        for (int i = 0; i < remoteHiddenItems.size(); i++) {
            String option = (String) remoteHiddenItems.elementAt(i);
            StringTokenizer st = new StringTokenizer(option);
            ((FileTree) remoteListPanel).addHiddenItem(st.nextToken("|"));
        }

        // setting the panel properties
        localPanel = new Panel(new BorderLayout());
        // With BorderLayout and no constraint, the scroll pane goes in CENTER and fills the panel.
        localPanel.add(scrollPane);
        remotePanel = new Panel(new BorderLayout());
        remotePanel.add(scrollPane2);

        // setting the separator, based on local filesystem type
        localListPanel.setSeparator(client.getLocalSeparator());
        // This class handles action, item and key events for both trees.
        localListPanel.addActionListener(this);
        localListPanel.addItemListener(this);
        localListPanel.addKeyListener(this);

        // setting the separator, based on remote filesystem type
        remoteListPanel.setSeparator(client.getRemoteSeparator());
        remoteListPanel.addActionListener(this);
        remoteListPanel.addItemListener(this);
        remoteListPanel.addKeyListener(this);

    }

    /**
     * Handles the drag-and-drop action events of the local and remote lists.
     */
    public void handleActionEvent(ActionEvent e) {

        // If we are disconnected, ignore events.
        if (!isConnected()) {
            // Returning here also skips the setAutoExpand(false) reset at the end.
            return;
        }

        if (e.getSource() == remoteListPanel) {
            if ((e.getActionCommand()).equals("DND")) {

                // Upload only when the drag started in the local tree. A drop that comes from
                // within the remote tree does nothing here.
                if (((FileTree) localListPanel).hasDragSource()) {
                    // drag-n-drop is triggered when a file is dragged from the local to remote list
                    if (uploadAllowed) {
                        upload();
                    }
                }

            } else if ((e.getActionCommand()).equals("DNDEXTERNAL")) {

                if (uploadAllowed) {
                    // drag-n-drop is triggered when a file is dropped from an external list into the remote list
                    System.out.println(e.getSource().toString()+": drop into remote list from external list");
                    dropExternalFiles();
                }

            }
        }

        // This is a separate check rather than an else-branch. A DND on the local tree downloads
        // only when the drag started in the remote tree.
        if ((e.getSource() == localListPanel) && (e.getActionCommand()).equals("DND")) {
            if (((FileTree) remoteListPanel).hasDragSource()) {
                if (downloadAllowed) {
                    download();
                }
            }
        }
        ((FileTree) remoteListPanel).setAutoExpand(false);
        ((FileTree) localListPanel).setAutoExpand(false);
    }

    /**
     * This method will get the selected remote files and store it into a vector for later use.
     * If no files are selected, the vector will be empty (vector of size zero).
     */
    public Vector getSelectedRemoteFiles() {
        // This is an empty Vector when nothing is selected.
        Vector fileList = ((FileTree) remoteListPanel).getSelectedItems();

        // A non-empty result makes the client change into that directory and refresh the remote
        // list. The list returned is still the one read before that refresh.
        String dirName = findDirectory(fileList);
        if (!dirName.equals("")) {
            client.changeDirectory(dirName);
            refreshRemoteList();
        }
        return fileList;
    }

    public void dropExternalFiles() {

        // When the client is busy, not ready or disconnected, the call does nothing and gives no
        // feedback.
        if (!client.isBusy() && client.isReady() && isConnected()) {
            Vector remoteFileList = getSelectedRemoteFiles();
            // An empty selection shows an error dialog instead of exporting.
            if (remoteFileList.size() == 0) {
                MessageBox.show(findFrame(), properties.getProperty("DIALOG.ERROR.TITLE"),
                        properties.getProperty("DIALOG.ERROR.SELECT"), true);
                return;
            }
            try {
                client.exportFiles(remoteFileList);
            } catch (Exception e) {
                // A failed export is only printed. The user sees no dialog.
                e.printStackTrace();
                return;
            }
        }
    }
}
