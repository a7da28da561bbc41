/*
 * Builds a non-modal dialog showing an icon and a message, optionally with a cancel button,
 * centres it and shows it at the end of the constructor. Empty labels pad an icon-and-message row,
 * and the cancel button, when present, sits at the bottom. Pressing it marks the OptionState
 * active and hides the dialog; setMessage swaps the text and repacks so the dialog fits it.
 */
package unlimited.ui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import unlimited.dialog.TextLabel;
import unlimited.support.OptionState;

public class ProgressDialog extends Dialog implements ActionListener, WindowListener {
	private OptionState cancelListener = null;
	Button cancelButton = null;
	String message = "";
	Image icon = null;
	Frame parent = null;
	boolean cancellable = false;
	String cancelLabel = "";
	TextLabel messageLabel = null;
	private Dimension minimumSize;

	public ProgressDialog(Frame parent, Image icon, String title,
						  String message) {
		// This form has no cancel button and no cancel listener.
		this(null,parent, icon, title, message, false, "");
	}

	public ProgressDialog(OptionState cancelListener, Frame parent, Image icon, String title,
						  String message, boolean cancellable,
						  String cancelLabel) {
		// false makes the dialog non-modal, so setVisible at the end returns at once and the
		// caller can go on updating the message.
		super(parent, false);
		this.cancelListener = cancelListener;
		setTitle(title);
		this.message = message;
		this.parent = parent;
		this.icon = icon;
		this.cancellable = cancellable;
		this.cancelLabel = cancelLabel;

		// buildLayout ends with pack, so the dialog size used for centring below is already known.
		buildLayout();
		addWindowListener(this);

		// A parent at screen x 0 is treated as unplaced, and the dialog is centred on the screen
		// instead; e.g. a 300-wide dialog on a 1280-wide screen gets x = 640 - 150 = 490.
		if (parent.getLocation().x != 0) {
			setLocation(parent.getLocation().x +
						(parent.getSize().width / 2 -
						 this.getSize().width / 2),
						parent.getLocation().y +
						(parent.getSize().height / 2 -
						 getSize().height / 2));
		}
		else {
			setLocation(parent.getToolkit().getScreenSize().width / 2 -
						this.getSize().width / 2,
						parent.getToolkit().getScreenSize().height / 2 -
						getSize().height / 2);
		}

		setVisible(true);
	}

	public void buildLayout() {
		Container editPanel = new Panel(new BorderLayout(20, 10)),
			panel = createMessagePanel();
		// The empty labels in North, South, East and West only pad the centre panel.
		editPanel.add("North", new Label());

		if (!cancellable) {
			editPanel.add("South", new Label());
		}
		else {
			Container p = new Panel(new FlowLayout(FlowLayout.CENTER));
			cancelButton = new Button(cancelLabel);
			cancelButton.setActionCommand("CANCEL");
			cancelButton.addActionListener(this);
			p.add(cancelButton);
			editPanel.add("South", p);
		}

		editPanel.add("East", new Label());
		editPanel.add("West", new Label());
		editPanel.add("Center", panel);

		add("Center", editPanel);

		pack();
	}

	/**
	 * Creates the panel with the icon and message to display.
	 *
	 * @return the panel
	 */
	public Panel createMessagePanel() {
		Panel p = new Panel(new FlowLayout(FlowLayout.CENTER, 20, 0));
		// ImageCanvas waits for the icon to load before sizing itself, so pack sees its real size.
		ImageCanvas canvas = new ImageCanvas(icon);
		messageLabel = new TextLabel(message);
		messageLabel.setForeground(Color.black);
		p.add(canvas);
		p.add(messageLabel);
		return p;
	}

	/**
	 * Changes the message to display and repacks the dialog to fit it.
	 *
	 * @param message text of the new message to display.
	 */
	public void setMessage(String message) {
		messageLabel.setText(message);
		try {
			// Any exception from pack is swallowed, so the new text is kept even if resizing
			// fails.
			pack();
		}
		catch (Exception e) {
		}
		;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand() == "CANCEL") {
			cancel();
			setVisible(false);
		}
	}

	public void cancel() {
		// Only sets the shared OptionState flag; stopping the work is left to whoever reads it.
		cancelListener.setActive(true);
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
		// Closing the window just hides the dialog without calling cancel.
		setVisible(false);
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}
}
