/*
 * Shows a progress dialog for a file transfer: a row with bytes done of total, speed and estimated
 * time left, a drawn progress bar, a status message and a cancel button. Callers set the message
 * and total first, then call updateProgress with the percent, the bytes done and the speed in
 * KB/s. That method formats every label, puts the percent in the window title, widens the dialog
 * to fit long messages and repaints the bar. A negative percent means the amount is unknown and
 * shows as Transferring in the title. Subclasses hook the cancel button through addCancelListener.
 */
package unlimited.dialog;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import unlimited.ftp.FtpAppletBase;

public class TransferDialog extends Dialog
{


    /**
     * Percent shown in the title and bar; a negative value means unknown, and only exactly 100
     * counts as complete.
     */
    int percent = 0;
    String message = "";
    long bytesDone = 0;
    /**
     * Kept as text so the labels can cut it after one decimal digit.
     */
    String speed = "0";
    String status = "";
    long totalBytes = 0;
    int fileIndex = 0;
    int fileCount = 0;

    Label etaLabel, bytesLabel, speedLabel, messageLabel;

    Canvas progressCanvas = new Canvas();

    FtpAppletBase resources = null;

    Button cancelButton = null;

    /**
     * The listener receives the action command CANCEL, which the constructor sets on the button.
     */
    public void addCancelListener(ActionListener al)
    {
        cancelButton.addActionListener(al);
    }

    public TransferDialog(FtpAppletBase r, Frame f)
    {
        this(r, f, true);
    }

    /**
     * Adding messageLabel and buttonPanel to the dialog later moves them out of left, since an AWT
     * component has one parent. The dialog's four grid rows end up as the info row, the bar, the
     * message and the button.
     */
    public TransferDialog(FtpAppletBase r, Frame f, boolean showSize)
    {
        super(f);

        resources = r;

        this.setLayout(new GridLayout(4,1));
        this.setBackground(Color.lightGray);
        this.setResizable(false);
        this.setTitle("0%");

        // The button text comes from the DIALOG.CANCEL property in the applet's resources.
        cancelButton = new Button(r.getProperties().getProperty("DIALOG.CANCEL"));
        cancelButton.setActionCommand("CANCEL");

        bytesLabel = new Label("" + bytesDone, Label.CENTER);
        speedLabel = new Label(speed + ".0 KB/s", Label.CENTER);
        messageLabel = new Label("", Label.CENTER);
        etaLabel = new Label("", Label.CENTER);

        Panel left = new Panel(new GridLayout(2,1));

        left.add(messageLabel);

        Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(cancelButton);

        left.add(buttonPanel);

        Panel right = null;

        if(showSize)
        {
            right = new Panel(new GridLayout(1,3));

	    right.add(bytesLabel);
	    right.add(speedLabel);
	    right.add(etaLabel);
        }
        else
        {
             right = new Panel(new GridLayout(1,1));

	    right.add(bytesLabel);
        }

        // Sized to hold the 203 by 16 bar image that paint draws at offset 5,5.
        progressCanvas.setSize(215,25);
        Panel canvasPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        canvasPanel.add(progressCanvas);

        this.add(right);
        this.add(canvasPanel);
        this.add(messageLabel);
        this.add(buttonPanel);
        pack();
        // Width is fixed at 350 and the packed height is kept; updateProgress may widen the dialog
        // for long messages.
        this.setSize(350,getSize().height);

        // A frame at x 0 is treated as not placed, so the dialog is centred on the screen;
        // otherwise it is centred over the frame.
        if(f.getLocation().x == 0)
        {
            this.setLocation((f.getToolkit().getScreenSize().width / 2) - this.getSize().width / 2,
                             f.getToolkit().getScreenSize().height / 2 - this.getSize().height / 2);
        }
        else
        {
            this.setLocation(f.getLocation().x + ((f.getSize().width / 2) - this.getSize().width / 2),
                             f.getLocation().y + ((f.getSize().height / 2) - this.getSize().height / 2));
        }
        setResizable(false);
    }

    public void updateProgress(int p, long db, double kbs)
    {
        percent = p;

        // Only the upper end is clamped; negative values pass through as the unknown marker.
        if(percent > 100) percent = 100;

        messageLabel.setText(message);

        if(percent < 0)
        {
            this.setTitle("Transferring");
        }
        else
        {
            this.setTitle(percent + "%");
        }

        bytesLabel.setText(formatSize(db) + " of " + formatSize(totalBytes));

        // For example, kbs 12.345 prints as 12.3 KB/s. Infinity and NaN contain no dot, so they
        // fall through and show as unknown.
        speed = "" + kbs;

        if(speed.indexOf(".") > -1)
        {
            speedLabel.setText(speed.substring(0, speed.indexOf(".") + 2) + " KB/s");
        }
        else
        { if(kbs == 0 || speed.equals("Infinity") || speed.equals("NaN"))
                speedLabel.setText("unknown");
            else
                speedLabel.setText(speed + " KB/s");
        }

        // Remaining bytes divided by KB/s gives seconds, which are then split into hours, minutes
        // and seconds. For example, a total of 2,097,152 with 1,048,576 done at 64 KB/s gives 1024
        // / 64 = 16, shown as 0 min 16 sec.
        int seconds = ((int)((totalBytes - db) / 1024d / kbs));
        int minutes = seconds / 60;
        seconds = seconds % 60;
        int hours = minutes / 60;
        minutes = minutes % 60;

        // A zero, infinite or undefined speed, or a total that is not positive, makes the split
        // values meaningless, so they are not shown.
        if(speed.equals("Infinity") || speed.equals("0.0") || totalBytes <= 0 || speed.equals("NaN"))
        {
            etaLabel.setText("unknown");
        }
        else
        {
            if(hours > 0)
                etaLabel.setText(hours + " hour " + minutes + " min");
            else if(hours == 0 && minutes == 0 && seconds < 1)
                etaLabel.setText(" < 1 sec");
            else
                etaLabel.setText(minutes + " min " + seconds + " sec");
        } // end else display ttc

        // A message wider than 350 pixels stretches the dialog to its width plus 20, and a shorter
        // one returns it to 350. The size checks keep the dialog from resizing and revalidating on
        // every call.
        int stringLength = messageLabel.getFontMetrics(messageLabel.getFont()).stringWidth(message);

        if(stringLength > 350 && this.getSize().width != stringLength + 20)
        {
            setSize(stringLength + 20, getSize().height);
            validate();
        }
        else if(stringLength <= 350 && this.getSize().width != 350)
        {
            setSize(350, getSize().height);    
            validate();
        }
        // getGraphics returns null while the canvas is not displayable. Any failure while painting
        // is ignored, and the context is still released.
        Graphics canvasGraphics = null;
        try
        {
            canvasGraphics = progressCanvas.getGraphics();
            paint(canvasGraphics);
        }
        catch(Exception e)
        {
        }
        finally
        {
            if(canvasGraphics != null) canvasGraphics.dispose();
        }

    }

    /**
     * Works like updateProgress, except it shows the raw bytesDone field rather than formatted
     * sizes, has no time estimate and no upper clamp, and paints through the dialog's own
     * graphics.
     */
    public void updateSpeed(int p, double kbs)
    {
        percent = p;
        messageLabel.setText(message);

        if(percent < 0)
        {
            this.setTitle("Transferring");
        }
        else
        {
            this.setTitle(percent + "%");
        }

        bytesLabel.setText("" + bytesDone);

        speed = "" + kbs;
        if(speed.indexOf(".") > -1)
        {
            speedLabel.setText(speed.substring(0, speed.indexOf(".") + 2) + " KB/s");
        }
        else
        { speedLabel.setText(speed + " KB/s");}


        Graphics dialogGraphics = this.getGraphics();
        paint(dialogGraphics);
        dialogGraphics.dispose();
    }

    /**
     * Reuses the speed text already stored by setSpeed or by an earlier update.
     */
    public void setPercent(int p)
    {
        percent = p;
        messageLabel.setText(message);

        if(percent < 0)
        {
            this.setTitle("Transferring");
        }
        else
        {
            this.setTitle(percent + "%");
        }

        bytesLabel.setText("" + bytesDone);

        if(speed.indexOf(".") > -1)
        {
            speedLabel.setText(speed.substring(0, speed.indexOf(".") + 2) + " KB/s");
        }
        else
        { speedLabel.setText(speed + " KB/s");}

        Graphics canvasGraphics = progressCanvas.getGraphics();
        paint(canvasGraphics);
        canvasGraphics.dispose();
    }

    /**
     * These setters only store values; nothing shows until an update, setPercent or reset call.
     */
    public void setBytesDone(long l)
    {
        bytesDone = l;
    }

    public void setSpeed(double s)
    {
        speed = "" + s;
    }

    public void setTotalBytes(long b)
    {
        totalBytes = b;
    }

    public boolean isComplete()
    {
        if(percent == 100)
            return true;
        else
            return false;
    }

    /**
     * Returns the dialog to its starting state so it can be reused; percent was just set to 0, so
     * the title becomes 0%. The caught NullPointerException covers a canvas that has no graphics
     * yet.
     */
    public void reset()
    {
        percent = 0;

        if(percent < 0)
        {
            this.setTitle("Transferring");
        }
        else
        {
            this.setTitle(percent + "%");
        }

        setBytesDone(0);
        setSpeed(0);
        setTotalBytes(0);

        messageLabel.setText("");
        bytesLabel.setText("unknown");

        try
        {
            Graphics canvasGraphics = progressCanvas.getGraphics();
            paint(canvasGraphics);
            canvasGraphics.dispose();
        }
        catch(NullPointerException npe)
        {
        }
    }

    public void setMessage(String s)
    {
        message = s;
        messageLabel.setText(message);
    }

    /**
     * Draws into a 203 by 16 off-screen image and copies it in one step so the bar does not
     * flicker. The percent text is drawn first, then the blue bar is filled over it in XOR mode so
     * covered text stays visible. The bar is percent times 2 pixels wide, which is 200 at 100%.
     */
    public void paint(Graphics g)
    {
        Image offScreenImage = createImage(203, 16);
        // get an offscreen graphics context
        Graphics offScreenGraphics;
	offScreenGraphics = offScreenImage.getGraphics();
	offScreenGraphics.setColor(Color.white);
	offScreenGraphics.fill3DRect(0, 0, 204, 16, false);
	offScreenGraphics.setColor(Color.black);
	offScreenGraphics.setFont(new Font(offScreenGraphics.getFont().getName(), Font.PLAIN, 14));
	if(percent < 0)
	{
	    offScreenGraphics.drawString("unknown", 96, 12);
	}
	else
	{
	    offScreenGraphics.drawString(percent + "%", 96, 12);
	}

	offScreenGraphics.setXORMode(Color.white);
	offScreenGraphics.setColor(Color.blue);
	offScreenGraphics.fillRect(2, 1, percent * 2, 14);
	g.drawImage(offScreenImage, 5, 5, this);
	offScreenGraphics.dispose();

    }

    public int getFileIndex()
    {
        return fileIndex;
    }

    public void setFileIndex(int fi)
    {
        fileIndex = fi;
    }

    public int getFileCount()
    {
        return fileCount;
    }

    public void setFileCount(int fc)
    {
        fileCount = fc;
    }

    /**
     * Rounds down to whole KB with a floor of 1, then picks the unit. For example, 500 bytes gives
     * 1KB, 512,000 gives 500KB, and 1,572,864 gives 1536 KB, shown as 1.5MB.
     */
    public String formatSize(long i)
    {

        String str = "";
        long sizekb = 0;

        sizekb = i / 1024;

        if(sizekb == 0) sizekb = 1;

        double sizemb2 = (double)sizekb / (double)1024;

        if(sizemb2 < 1)
        {
            DecimalFormat format1 = new DecimalFormat();
            str = format1.format(sizekb) + "KB";
        }
        else
        {
            DecimalFormat format1 = new DecimalFormat("#.#");

            str = format1.format(sizemb2) + "MB";

        }

        return str;
    }

} // end TransferDialog class
