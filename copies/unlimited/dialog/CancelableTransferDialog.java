/*
 * Shows the progress of one TransferItem in a TransferDialog and lets the user cancel it. The
 * dialog registers as an Observer of the item, and each notification copies the item's message,
 * total and progress into the inherited labels and bar. It uses per-file figures, or overall
 * figures in multi-file mode. The cancel button and the window close box lead to the same
 * shutdown: detach from the item, mark the item cancelled, then hide and dispose the dialog.
 * isCancelled lets the caller learn afterwards whether the user stopped the transfer.
 */
package unlimited.dialog;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Observable;
import java.util.Observer;
import unlimited.core.transfer.TransferItem;
import unlimited.ftp.FtpAppletBase;

public class CancelableTransferDialog extends TransferDialog implements Observer, ActionListener, WindowListener
{
    /**
     * Observed item; the dialog reads progress from it and sets its cancel flag through it.
     */
    private TransferItem model = null;
    /**
     * When true, update shows overall figures across all files instead of the current file's
     * figures.
     */
    private boolean multiFile = false;
    private boolean cancelled = false;
    /**
     * Only the cancel button honours this flag; closing the window asks for confirmation whatever
     * it holds.
     */
    private boolean confirmOnCancel = true;

    /**
     * Single-file mode with the size, speed and time row shown, because the two-argument parent
     * constructor passes showSize as true.
     */
    public CancelableTransferDialog(TransferItem t, FtpAppletBase r, Frame f)
    {
        super(r, f);

        model = t;
        model.addObserver(this);

        addCancelListener(this);
        addWindowListener(this);
    }

    public CancelableTransferDialog(TransferItem t, FtpAppletBase r, Frame f, boolean mf)
    {
        super(r, f);

        model = t;
        model.addObserver(this);
        multiFile = mf;
        addCancelListener(this);
        addWindowListener(this);
    }

    /**
     * Passing showSize false leaves only the bytes label in the dialog's top row.
     */
    public CancelableTransferDialog(TransferItem t, FtpAppletBase r, Frame f, boolean mf, boolean showSize)
    {
        super(r, f, showSize);

        model = t;
        model.addObserver(this);
        multiFile = mf;
        addCancelListener(this);
        addWindowListener(this);
    }

    /**
     * Moves the observer registration from the old item to the new one; null is accepted and
     * leaves the dialog observing nothing.
     */
    public void setModel(TransferItem t)
    {
        if (model != null) model.deleteObserver(this);
        model = t;
        if (model != null) model.addObserver(this);
    }

    public void cancelTransfer()
    {
        model.setCancelled(true);
    }

    /**
     * Notifications from any other Observable are ignored. For example, a multi-file item on file
     * 2 of 5 with the message Downloading shows Downloading (2 of 5), and the bar follows the
     * overall percent.
     */
    public void update(Observable o, Object arg)
    {

        if (o == model)
        {
            if (!multiFile)
            {
                setMessage(model.getMessage());
                setTotalBytes(model.getTotalBytes());
                updateProgress(model.getPercent(), model.getBytesDone(), model.getSpeed());
            }
            else
            {
                // show the file index when more than one file is transferred
                if(model.getFileCount() > 1) setMessage(model.getMessage() + " (" + model.getFileIndex() + " of " + model.getFileCount() + ")");
                else setMessage(model.getMessage());
                setTotalBytes(model.getOverallTotalBytes());
                updateProgress(model.getOverallPercent(), model.getOverallBytesDone(), model.getOverallSpeed());
            }// end if not multifile

        }// end update from model

    }




    public void actionPerformed(ActionEvent ae)
    {

        if(ae.getActionCommand() == "CANCEL")
        {
            // Both branches run the same shutdown and differ only in whether the user is asked
            // first. Detaching before marking the item cancelled keeps any later notification from
            // reaching a dialog that is being disposed.
            if(confirmOnCancel)
            {
                if(DialogHelper.confirm(resources.getParentFrame(), "Confirm?", "Are you sure you want " + "to cancel this transfer?", true))
                {
                    cancelled = true;
                    model.deleteObserver(this);
                    cancelTransfer();
                    setVisible(false);
                    this.hide();
                    this.dispose();
                }
            }
            else
            {
                cancelled = true;
                model.deleteObserver(this);
                cancelTransfer();
                setVisible(false);
                this.hide();
                this.dispose();
            }


        }

    }

    public void windowActivated(WindowEvent e)
    {

    }

    public void windowClosed(WindowEvent e)
    {

    }

    /**
     * The shutdown runs only if the user confirms; otherwise the dialog stays open and keeps
     * observing the item.
     */
    public void windowClosing(WindowEvent e)
    {
        if(DialogHelper.confirm(resources.getParentFrame(), "Confirm?", "Are you sure you want to cancel this transfer?", true))
        {
            cancelled = true;
            model.deleteObserver(this);
            cancelTransfer();
            setVisible(false);
            this.hide();
            this.dispose();
        }
    }

    public void windowDeactivated(WindowEvent e)
    {

    }

    public void windowDeiconified(WindowEvent e)
    {

    }

    public void windowIconified(WindowEvent e)
    {

    }

    public void windowOpened(WindowEvent e)
    {

    }

    /** Getter for property confirmOnCancel.
     * @return Value of property confirmOnCancel.
     */
    public boolean getConfirmOnCancel()
    {
        return confirmOnCancel;
    }

    /** Setter for property confirmOnCancel.
     * @param confirmOnCancel New value of property confirmOnCancel.
     */
    public void setConfirmOnCancel(boolean confirmOnCancel)
    {
        this.confirmOnCancel = confirmOnCancel;
    }

    /** Getter for property cancelled.
     * @return Value of property cancelled.
     */
    public boolean isCancelled()
    {
        // Set only by the cancel button or the close box; nothing in this class resets it.
        return cancelled;
    }

} // end class CancelableTransferDialog
