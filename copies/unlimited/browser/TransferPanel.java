/*
 * Lays out one row describing a single file transfer: source icon, name and status icon in the
 * left half, and target icon, name and optional skip and retry canvases in the right half. The
 * panel listens for the mouse on those two canvases, switching its cursor on hover and forwarding
 * presses to the FTP client as skip or cancel requests for this transfer. toString renders the row
 * as source, arrow and target, and equals compares those strings, so two panels with the same
 * labels and direction are equal.
 */
package unlimited.browser;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import unlimited.ftp.UnlimitedFTP;

public class TransferPanel extends Panel implements MouseListener
{

    /*~=========================================================================
    Private Locals
    =========================================================================~*/

    private Label sourceLabel;
    private Label targetLabel;

    // file icons

    private ImageCanvas sourceIcon;
    private ImageCanvas skipCanvas;
    private ImageCanvas retryCanvas;
    private ImageCanvas targetIcon;

    // transfer status icon

    private ImageCanvas statusIcon;

    private UnlimitedFTP ftpClient;

    /*~=========================================================================
    Transfer Panel Local Values
    =========================================================================~*/

    private boolean upload;

    /*~=========================================================================
    Public Accessor Methods
    =========================================================================~*/

    public TransferPanel()
    { /* nothing */
    }

    /**
     * The caller creates and owns every component passed in; skipCanvas and retryCanvas may be
     * null, and buildLayout then leaves them out.
     */
    public TransferPanel(ImageCanvas sourceIcon, Label sourceLabel,
            ImageCanvas statusIcon, ImageCanvas targetIcon,
            Label targetLabel, ImageCanvas skipCanvas,
            ImageCanvas retryCanvas, UnlimitedFTP ftpClient,
            boolean upload)
    {
        // A 1x1 grid makes the single main panel added by buildLayout fill this panel.
        super(new GridLayout(1, 1));

        this.sourceIcon = sourceIcon;
        this.sourceLabel = sourceLabel;

        this.statusIcon = statusIcon;

        this.targetLabel = targetLabel;
        this.skipCanvas = skipCanvas;
        this.retryCanvas = retryCanvas;

        this.targetIcon = targetIcon;

        this.ftpClient = ftpClient;
        this.upload = upload;

        this.buildLayout();
    }

    private void buildLayout()
    {
        Panel progressPanel = new Panel(new BorderLayout(10, 0));
        Panel localPanel = new Panel(new BorderLayout(10, 0));

        Panel sourcePanel = new Panel(new FlowLayout(FlowLayout.LEFT, 0, 0));

        sourcePanel.add(this.sourceIcon);
        sourcePanel.add(this.sourceLabel);

        Panel centerPanel =
                new Panel(new FlowLayout(FlowLayout.RIGHT, 0, 0));

        centerPanel.add(this.statusIcon);

        // The source sits at the left edge while the right-aligned status icon fills the rest of
        // the left half, putting it next to the middle of the row.
        progressPanel.add(sourcePanel, "West");
        progressPanel.add(centerPanel, "Center");

        Panel rightOuterPanel =
                new Panel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        Panel rightInnerPanel =
                new Panel(new FlowLayout(FlowLayout.LEFT, 0, 0));

        rightInnerPanel.add(this.targetIcon);
        rightInnerPanel.add(this.targetLabel);

        // add the skip and retry buttons if they're not null

        if (this.skipCanvas != null)
        {
            // The panel registers itself so hover and press events on the canvas are handled here.
            this.skipCanvas.addMouseListener(this);
            rightOuterPanel.add(this.skipCanvas);
        }

        if (this.retryCanvas != null)
        {
            this.retryCanvas.addMouseListener(this);
            rightOuterPanel.add(this.retryCanvas);
        }

        localPanel.add(rightInnerPanel, "Center");
        localPanel.add(rightOuterPanel, "East");

        // construct main panel
        Panel mainPanel = new Panel(new GridLayout(1, 2, 10, 0));

        // The 1x2 grid gives the source half and the target half equal widths with a 10-pixel gap.
        mainPanel.add(progressPanel);
        Panel rightPanel = new Panel(new BorderLayout(10, 0));
        rightPanel.add(localPanel, "Center");
        mainPanel.add(rightPanel);

        // build final layout
        this.add(mainPanel);
    }

    public void mouseEntered(MouseEvent event)
    {
        // The cursor is set on the panel itself, and only for the skip and retry canvases.
        if (event.getSource() == this.skipCanvas)
            this.setCursor(new Cursor(Cursor.HAND_CURSOR));
        else if (event.getSource() == this.retryCanvas)
            this.setCursor(new Cursor(Cursor.HAND_CURSOR));
    }

    public boolean equals(Object other)
    {
        // Equality goes through toString; e.g. labels "a.txt" and "b.txt" on an upload compare as
        // "a.txt --> b.txt".
        return (this.toString().equals(other.toString()));
    }

    public String toString()
    {
        // The arrow shows the direction: "-->" for an upload, "<--" otherwise.
        String direction = (this.upload ? "-->" : "<--");

        return (this.sourceLabel.getText() + " " + direction + " "
                + this.targetLabel.getText());
    }

    public void mouseClicked(MouseEvent event)
    { /* nothing */
    }

    public void mouseReleased(MouseEvent event)
    { /* nothing */
    }

    public void mouseExited(MouseEvent event)
    {
        if (event.getSource() == this.skipCanvas)
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        else if (event.getSource() == this.retryCanvas)
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    public void mousePressed(MouseEvent event)
    {
        // Acts on press rather than click; a press on the retry canvas calls cancel.
        if (event.getSource() == this.skipCanvas)
            this.skip();
        else if (event.getSource() == this.retryCanvas)
            this.cancel();
    }

    public void skip()
    {
        // The client gets both label texts, the direction and this panel for the transfer to skip.
        this.ftpClient.skipTransfer(
                this.sourceLabel.getText(), this.targetLabel.getText(),
                this.upload, this);
    }

    public void cancel()
    {
        // Only this panel is passed; the client has to identify the transfer from it.
        this.ftpClient.cancelTransfer(this);
    }
}
