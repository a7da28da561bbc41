/*
 * Builds a non-modal dialog that shows an icon beside a line of message text, with a centred
 * cancel button when asked for one. The constructor stores its arguments, calls buildLayout (which
 * also calls createMessagePanel), centres the packed dialog and shows it, so the dialog is on
 * screen as soon as it is constructed. Pressing the cancel button goes through actionPerformed to
 * onCancel, which sets the cancelled flag on the supplied callback before the dialog is hidden.
 * setMessage swaps the label text later and repacks, and closing the window only hides the dialog.
 */
package unlimited.browser;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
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

import unlimited.common.control.CancelCallback;

public class MessageDialog extends Dialog implements ActionListener,
        WindowListener
{

    /*~=========================================================================
    Class Constructor Methods
    =========================================================================~*/

    // default constructor
    public MessageDialog(Frame parent, Image image, String title,
            String message)
    {
        // Delegates with a null callback, no cancel button and an empty button label, so this form
        // can never reach onCancel.
        this (null, parent, image, title, message, false, "");
    }

    // constructor with cancel button options
    public MessageDialog(CancelCallback callback, Frame parent, Image image,
            String title, String message, boolean showButton,
            String buttonLabel)
    {
        // The false flag makes the dialog non-modal, so the constructor returns right after
        // setVisible instead of blocking until the dialog closes.
        super (parent, false);

        this.callback = callback;
        this.setTitle(title);

        this.message = message;
        this.parent = parent;
        this.icon = image;

        this.showCancel = showButton;
        this.cancelLabel = buttonLabel;

        // Layout and pack must come before centring, because the centring arithmetic reads
        // getSize, which is only meaningful after pack; e.g. parent at (100, 50) sized 800x600
        // with a 300x100 dialog gives (350, 300).
        this.buildLayout();
        this.addWindowListener(this);

        // center the dialog on its parent, or on the screen if the parent
        // has no position yet

        if (parent.getLocation().x != 0)
            this.setLocation(
                    (parent.getLocation().x
                            + ((parent.getSize().width / 2) - (this.getSize().width / 2))),
                    (parent.getLocation().y
                            + ((parent.getSize().height / 2) - (this.getSize().height / 2))));
        else
        {
            // Taken whenever the parent's x is 0, even if its y is not; e.g. a 1024x768 screen and
            // a 300x100 dialog give (362, 334).
            this.setLocation(
                    (parent.getToolkit().getScreenSize().width / 2)
                            - (this.getSize().width / 2),
                    (parent.getToolkit().getScreenSize().height / 2)
                            - (this.getSize().height / 2));
        }

        // Shown last so the dialog appears already laid out and positioned.
        this.setVisible(true);
    }

    /*~=========================================================================
    Private Locals
    =========================================================================~*/

    private Dimension preferredSize;
    /**
     * Stays null for the four-argument constructor; it is only read in onCancel.
     */
    private CancelCallback callback = null;

    /*~=========================================================================
    Components
    =========================================================================~*/

    Button cancelButton = null;

    /*~=========================================================================
    Component Properties
    =========================================================================~*/

    String message = "";
    Image icon = null;
    Frame parent = null;
    boolean showCancel = false;
    String cancelLabel = "";
    /**
     * Assigned by createMessagePanel during buildLayout; setMessage depends on that having run.
     */
    StatusLabel messageLabel = null;

    /*~=========================================================================
    Public Accessor Methods
    =========================================================================~*/

    public void buildLayout()
    {
        // Gaps are 20 pixels horizontally and 10 vertically between the margin labels and the
        // centre panel.
        Panel outerPanel = new Panel(new BorderLayout(20, 10));
        Panel mainPanel = this.createMessagePanel();

        // empty labels around the panel act as a small margin

        outerPanel.add("North", new Label());

        // Without a cancel button an empty label fills the south edge as margin; otherwise the
        // button sits centred in its own flow panel there.
        if (!this.showCancel)
            outerPanel.add("South", new Label());
        else
        {
            Panel temp = new Panel(new FlowLayout(FlowLayout.CENTER));
            this.cancelButton = new Button(this.cancelLabel);
            // actionPerformed recognises the button by this command string.
            this.cancelButton.setActionCommand("CANCEL");
            this.cancelButton.addActionListener(this);

            temp.add(this.cancelButton);

            outerPanel.add("South", temp);
        }

        outerPanel.add("East", new Label());
        outerPanel.add("West", new Label());

        outerPanel.add("Center", mainPanel);
        this.add("Center", outerPanel);

        // pack sizes the dialog to its components' preferred sizes, which the constructor then
        // uses for centring.
        this.pack();
    }

    public Panel createMessagePanel()
    {
        Panel panel = new Panel(new FlowLayout(FlowLayout.CENTER, 20, 0));

        // The ImageCanvas constructor waits on a MediaTracker and sizes itself to the image, so
        // building the panel blocks until the icon is loaded.
        ImageCanvas messageImage = new ImageCanvas(this.icon);

        this.messageLabel = new StatusLabel(this.message);
        this.messageLabel.setForeground(Color.black);

        panel.add(messageImage);
        panel.add(this.messageLabel);

        return (panel);
    }

    public void setMessage(String messageText)
    {
        this.messageLabel.updateText(messageText);
        try
        {
            // Repacks so the dialog grows or shrinks to the new text; any exception from pack is
            // swallowed and the dialog keeps its old size.
            this.pack();
        }
        catch (Exception e)
        {
            // resizing may fail; the message is still updated
        }
    }

    /*~=========================================================================
    Public Action Event Handlers
    =========================================================================~*/

    public void actionPerformed(ActionEvent e)
    {
        if (e.getActionCommand() == "CANCEL")
        {
            // The callback is told before the dialog is hidden; the dialog is hidden, not
            // disposed.
            this.onCancel();
            this.setVisible(false);
        }
    }

    public void onCancel()
    {
        // this event is only sent when the cancel button is pressed
        callback.setCancelled(true);
    }

    public void windowActivated(WindowEvent e)
    {
        // nothing
    }

    public void windowClosed(WindowEvent e)
    {
        // nothing
    }

    /**
     * Closing only hides the dialog and does not notify the callback, unlike the cancel button.
     */
    public void windowClosing(WindowEvent e)
    {
        // hide dialog
        this.setVisible(false);
    }

    public void windowDeactivated(WindowEvent e)
    {
        // nothing
    }

    public void windowDeiconified(WindowEvent e)
    {
        // nothing
    }

    public void windowIconified(WindowEvent e)
    {
        // nothing
    }

    public void windowOpened(WindowEvent e)
    {
        // nothing
    }
}
