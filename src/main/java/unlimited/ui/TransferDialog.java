/*
 * A progress dialog that observes a PlaybackState and, on each notification, copies its name,
 * sizes, percent and rate into the inherited display. Brief mode uses per-file values; detailed
 * mode uses totals and adds "(n of m)" when there are several files. The cancel button and the
 * window close box both end the same way after confirmation: mark cancelled, stop observing, call
 * setEnabled(true) on the transfer, hide and dispose.
 */
package unlimited.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Observable;
import java.util.Observer;
import unlimited.filebrowser.MessageBox;
import unlimited.ftp.ClientContext;
import unlimited.support.PlaybackState;

public class TransferDialog extends ProgressDialog2 implements Observer, ActionListener, WindowListener {
    /**
     * Monitors the progress of a transfer and provides feedback on the
     * current operations
     *
     **/

    private PlaybackState transfer = null;
   /**
    * True selects totals across all files in update; false shows per-file values.
    */
   private boolean detailed = false;
    private boolean cancelled = false;
    /**
     * Only the cancel button checks this; closing the window always asks.
     */
    private boolean confirmOnCancel = true;

 

    /**
     * Every constructor registers this dialog as observer of ts, as cancel listener and as window
     * listener; this one uses brief mode.
     */
    public TransferDialog(PlaybackState ts, ClientContext messages, java.awt.Frame f){
	super(messages, f);
	transfer = ts;
	transfer.addObserver(this);
	addCancelListener(this);
	addWindowListener(this);
    }

    public TransferDialog(PlaybackState ts, ClientContext messages, java.awt.Frame f, boolean d){
	super(messages, f);
	transfer = ts;
	transfer.addObserver(this);
	detailed = d;
	addCancelListener(this);
	addWindowListener(this);
    }

    public TransferDialog(PlaybackState ts, ClientContext messages, java.awt.Frame f, boolean d, boolean showBytes){
	super(messages, f, showBytes);
	transfer = ts;
	transfer.addObserver(this);
	detailed = d;
	addCancelListener(this);
	addWindowListener(this);
    }




    /**
     * Only swaps the reference. The dialog is not registered as observer of ts here, and update
     * ignores notifications from any other source.
     */
    public void setTransfer(PlaybackState ts){
	transfer = ts;
    }
    public void cancelTransfer(){
	transfer.setEnabled(true);
    }
    public void update(Observable o, Object obj){
	if (o == transfer ){
	    // In brief mode getFilePercent is the percent, getTime the bytes done and getFileRate the speed
	    // passed to updateProgress.
	    if (!detailed){
	    setStatus(transfer.getName());
	    setTotalBytes(transfer.getFileSize());
	    updateProgress(transfer.getFilePercent(), transfer.getTime(), transfer.getFileRate());
	    }else{
		// "(n of m)" is added only when the transfer covers more than one file.
		if (transfer.getSize() > 1)
		    setStatus(transfer.getName() + " (" + transfer.getFileNumber() + " of " + transfer.getSize() + ")");
		else
		    setStatus(transfer.getName());
		setTotalBytes(transfer.getTotalBytes());
		updateProgress(transfer.getTotalPercent(), transfer.getTotalDoneBytes(), transfer.getTotalRate());
	    }

	}
    }
    public void actionPerformed(ActionEvent evt){
	// The == test matches because both sides are the same interned literal "CANCEL"; a command
	// string built at runtime would not match.
	if (evt.getActionCommand() == "CANCEL"){
	    if (!confirmOnCancel ||
		MessageBox.confirm(messages.findFrame(), "Confirm?", "Are you sure you want to cancel this transfer?", true)){ 
		cancelled = true;
		// Observing stops before the dialog is disposed, so later notifications no longer reach
		// it.
		transfer.deleteObserver(this);
		this.cancelTransfer();
		setVisible(false);
		this.hide();
		dispose();
	    }
	}
    }

    public void windowActivated(WindowEvent evt){
    }

    public void windowClosed(WindowEvent evt){
    }

    /**
     * Asks every time, whatever setConfirmOnCancel set, then shuts down like the cancel button.
     */
    public void windowClosing(WindowEvent evt){
	if (MessageBox.confirm(messages.findFrame(), "Confirm?", "Are you sure you want to cancel this transfer?", true)){
	    cancelled = true;
	    transfer.deleteObserver(this);
	    this.cancelTransfer();
	    setVisible(false);
	    this.hide();
	    dispose();
	}

    }

    public void windowDeactivated(WindowEvent evt){
    }

    public void windowDeiconified(WindowEvent evt){
    }

    public void windowIconified(WindowEvent evt){
    }

    public void windowOpened(WindowEvent evt){
    }
    public boolean isConfirmOnCancel(){
	return confirmOnCancel;
    }
    public void setConfirmOnCancel(boolean b){
	confirmOnCancel = b;
    }
    public boolean isCancelled(){
	return cancelled;
    }
}
