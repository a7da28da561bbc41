/*
 * Lays out one line of a transfer list: source icon, source name and status icon on the left half,
 * type icon, target name and optional start and stop icons on the right half. The row listens to
 * the start and stop icons, showing a hand cursor over them and, on press, asking the UnlimitedFTP
 * object to run or remove this transfer. Rows compare equal when their text form of source, arrow
 * and target matches.
 */
package unlimited.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import unlimited.ftp.UnlimitedFTP;

public class TransferRow extends Panel implements MouseListener {
	private Label sourceLabel;
	private Label targetLabel;
	private ImageCanvas sourceIcon;
	private ImageCanvas startIcon;
	private ImageCanvas stopIcon;
	private ImageCanvas typeIcon;
	private ImageCanvas statusIcon;
	private UnlimitedFTP ftp;
	private boolean upload;

	/**
	 * Adds no children and leaves every field unset.
	 */
	public TransferRow() {
	}

	public TransferRow(ImageCanvas sourceIcon,
					   Label sourceLabel,
					   ImageCanvas statusIcon,
					   ImageCanvas typeIcon,
					   Label targetLabel,
					   ImageCanvas startIcon,
					   ImageCanvas stopIcon,
					   UnlimitedFTP ftp,
					   boolean upload) {
		// A 1 by 1 grid makes the single child panel fill the whole row.
		super(new GridLayout(1, 1));
		this.sourceIcon = sourceIcon;
		this.sourceLabel = sourceLabel;
		this.statusIcon = statusIcon;
		this.targetLabel = targetLabel;
		this.startIcon = startIcon;
		this.stopIcon = stopIcon;
		this.typeIcon = typeIcon;
		this.ftp = ftp;
		this.upload = upload;

		layoutRow();

	}

	private void layoutRow() {
	    Container uploadPane = new Panel(new BorderLayout(10, 0));
	    Container downloadPane = new Panel(new BorderLayout(10, 0));
		Container leftPane = new Panel(new FlowLayout(FlowLayout.LEFT, 00, 0));

		leftPane.add(sourceIcon);
		leftPane.add(sourceLabel);

		Container middlePane = new Panel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		middlePane.add(statusIcon);

		// West keeps the source icon and name at their preferred width, while the status icon is
		// pushed to the right edge of the remaining centre area.
		uploadPane.add(leftPane, "West");
		uploadPane.add(middlePane, "Center");

		Container operationPane = new Panel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		Container rightPane = new Panel(new FlowLayout(FlowLayout.LEFT, 00, 0));

		rightPane.add(typeIcon);
		rightPane.add(targetLabel);

		// Start and stop icons are optional; only those given get this row as a mouse listener and
		// a place in the right-aligned operation panel.
		if (startIcon != null) {
			startIcon.addMouseListener(this);
			operationPane.add(startIcon);
		}
		if (stopIcon != null) {
			stopIcon.addMouseListener(this);
			operationPane.add(stopIcon);
		}

	  downloadPane.add(rightPane, "Center");
		downloadPane.add(operationPane, "East");

		// Two equal grid cells split the row in half with a 10-pixel gap between them.
		Container c = new Panel(new GridLayout(1,2, 10, 0));

		c.add(uploadPane);
        final Container centerRightPane = new Panel(new BorderLayout(10, 0));
        centerRightPane.add(downloadPane, "Center");
        c.add(centerRightPane);
		add(c);
	}

	public void mouseClicked(MouseEvent e) {

	}
	
	public void mouseEntered(MouseEvent e) {
		if (e.getSource() == startIcon) {
			setCursor(new Cursor(Cursor.HAND_CURSOR));
		}
		else if (e.getSource() == stopIcon) {
			setCursor(new Cursor(Cursor.HAND_CURSOR));
		}
	}
	
	/**
	 * Equality rests on the text form alone, so rows with the same names and direction match even
	 * with different icons or FTP objects.
	 */
	public boolean equals(Object obj) {
	    return toString().equals(obj.toString());
	}
	
    /**
     * E.g. an upload from a.txt to b.txt gives "a.txt --> b.txt", and a download gives "a.txt <--
     * b.txt".
     */
    public String toString() {
	    String direction = (upload ? "-->" : "<--");
	    return new StringBuffer()
	        .append(sourceLabel.getText() + " ")
	        .append(direction + " ")
	        .append(targetLabel.getText())
	        .toString()
            ;
    }

	public void mouseExited(MouseEvent e) {
		if (e.getSource() == startIcon) {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		else if (e.getSource() == stopIcon) {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	public void mousePressed(MouseEvent e) {
		// Transfers start or stop on press rather than click, and presses from any other source
		// are ignored.
		if (e.getSource() == startIcon) {
			startTransfer();
		}
		else if (e.getSource() == stopIcon) {
			stopTransfer();
		}
	}

	/**
	 * Method to stop the transfer associated with this row.
	 */
	public void stopTransfer() {
		// The row itself, not its text, is passed to the queue removal.
		ftp.removeQueueItem(this);
	}

	/**
	 * Method to start the transfer associated with this row.
	 */
	public void startTransfer() {
		// The labels' current text is used as source and target, together with the direction and
		// this row.
		ftp.runQueueItem(sourceLabel.getText(),
						   targetLabel.getText(),
						   upload, this);
	}

	public void mouseReleased(MouseEvent e) {
	}
}
