/*
 * Shows transfer progress in four rows: a bytes, speed and time-left row (bytes only when
 * showBytes is false), a drawn bar, a status line and a cancel button. Callers set totalBytes and
 * status, then call updateProgress repeatedly with percent, bytes done and speed in KB/s. It
 * clamps the percent, formats the labels, widens the dialog for long status text and repaints the
 * bar. The bar is drawn by calling paint with the canvas's Graphics. The title shows the percent,
 * or "Transferring" when the percent is negative.
 */
package unlimited.ui;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import unlimited.ftp.ClientContext;

public class ProgressDialog2 extends Dialog{
    /**
     * Negative means unknown, for both the title and the bar; only updateProgress caps it at 100.
     */
    int percent = 0;
    String statusText = "";
    long bytesTransferred = 0l;
    /**
     * Speed in KB/s as text, shown cut to one decimal place.
     */
    String speedText = "0";
    String rateText = "";
    long totalBytes = 0l;
    int fileNumber = 0;
    int fileCount = 0;
    Label timeLabel;
    Label bytesLabel;
    Label speedLabel;
    Label statusLabel;
    Canvas progressBar = new Canvas();
    ClientContext messages = null;
    Button cancelButton = null;

    /**
     * The button's action command is "CANCEL", which lets listeners tell it apart.
     */
    public void addCancelListener(ActionListener aL){
	cancelButton.addActionListener(aL);
    }
    public ProgressDialog2(ClientContext messages, java.awt.Frame f){
	this(messages, f, true);
    }

    public ProgressDialog2(ClientContext messages, java.awt.Frame f, boolean showBytes) {

	super(f);

	this.messages = messages;
	setLayout(new GridLayout(4, 1));
	setBackground(Color.lightGray);
	setResizable(false);
	setTitle("0" + "%");

	// The button label comes from the DIALOG.CANCEL entry of the context's messages.
	cancelButton = new Button(messages.getMessages().getProperty("DIALOG.CANCEL"));
	cancelButton.setActionCommand("CANCEL");

	bytesLabel = new Label("" + bytesTransferred, Label.CENTER);
	speedLabel = new Label(speedText + ".0" + " KB/s", Label.CENTER);

	statusLabel = new Label("", Label.CENTER);
	timeLabel = new Label("", Label.CENTER);

	Panel statusPanel;
	statusPanel = new Panel(new GridLayout(2, 1));
	statusPanel.add(statusLabel);

	Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
	buttonPanel.add(cancelButton);

	statusPanel.add(buttonPanel);



	Panel labelPanel = null;

	// Without byte details only the bytes label is shown, in a single-cell row.
	if (showBytes){
	    labelPanel = new Panel(new GridLayout(1, 3));
	labelPanel.add(bytesLabel);
	labelPanel.add(speedLabel);
	labelPanel.add(timeLabel);
	}else{
	    labelPanel = new Panel(new GridLayout(1, 1));
	    labelPanel.add(bytesLabel);
	}
	progressBar.setSize(215, 25);

	Panel progressPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 10, 0));
	progressPanel.add(progressBar);

	add(labelPanel);
	add(progressPanel);
	add(statusLabel);
	add(buttonPanel);

	//Pack the layout manager
	pack();
	//Define the size of the frame
	setSize(350, getSize().height);


	// 175 is half the 350-pixel width; a frame at x 0 is centred on the screen instead.
	if (f.getLocation().x != 0)
	    setLocation(f.getLocation().x + (f.getSize().width / 2 - 175), f.getLocation().y + (f.getSize().height / 2 - getSize().height / 2));
	else
	    setLocation(f.getToolkit().getScreenSize().width / 2 - 175, f.getToolkit().getScreenSize().height / 2 - getSize().height / 2);
	setResizable(false);
    }

    /**
     * Worked example: time 512000, totalBytes 2097152 and speed 100 show "500KB of 2MB" and "100.0
     * KB/s". Time left is (2097152 - 512000) / 1024 / 100 = 15.48 s, shown as "0 min 15 sec".
     */
    public void updateProgress(int i, long time, double speed){
	percent = i;
	if (percent > 100)
	    percent = 100;

	statusLabel.setText(statusText);

	if (percent < 0)
	    setTitle("Transferring");
	else
	    setTitle(percent + "%");

	bytesLabel.setText(formatSize((long)time) + " of " + formatSize(totalBytes));
	speedText = "" + speed;
	// A double always prints with a dot except "Infinity" and "NaN", which fall through to
	// "unknown". 12.3456 becomes "12.3 KB/s".
	if (speedText.indexOf(".") > -1)
	    speedLabel.setText(speedText.substring(0, speedText.indexOf(".") + 2) + " KB/s");
	else if (speed != 0.00 && !speedText.equals("Infinity") && !speedText.equals("NaN"))
	    speedLabel.setText(speedText + " KB/s");
	else
	    speedLabel.setText("unknown");
	double tmpSpeed = speed;
	// The quotient is whole seconds remaining. A zero speed gives Infinity here, but the check
	// below then shows "unknown".
	int kb = (int)((totalBytes - time) / 1024.0 / tmpSpeed);
	int min = kb / 60;
	int seconds = kb % 60;
	int hours = min / 60;
	min = min % 60;
	if (!speedText.equals("Infinity") && !speedText.equals("0.0") && totalBytes > 0 && !speedText.equals("NaN")){
	    if (hours > 0)
		timeLabel.setText(hours + " hour " + min + " min");
	    else if (hours == 0 && min == 0 && seconds < 1)
		timeLabel.setText(" < 1 sec");
	    else
		timeLabel.setText(min + " min " + seconds + " sec");
	}else
	    timeLabel.setText("unknown");

	FontMetrics fm = statusLabel.getFontMetrics(statusLabel.getFont());

	int length = fm.stringWidth(statusText);

	// Status text wider than 350 px widens the dialog to text width + 20; otherwise the width goes
	// back to 350.
	if (length > 350 && getSize().width != length + 20){
	    setSize(length + 20, getSize().height);
	    validate();
	    }else if (length <= 350 && getSize().width != 350){
		setSize(350, getSize().height);
		validate();
	    }
	// Before the canvas can be shown getGraphics can return null, and the exception that follows
	// is swallowed.
	try{
	    Graphics bg = progressBar.getGraphics();
	    paint(bg);
	    bg.dispose();
	}catch(Exception e2){
	}
    }

    /**
     * Shows the raw bytesTransferred count and does not cap the percent, then paints using the
     * dialog's own Graphics.
     */
    public void  updateProgressBrief(int i, double speed){
	percent = i;
	statusLabel.setText(statusText);
	if (percent < 0)
	    setTitle("Transferring");
	else
	    setTitle(percent + "%");

	bytesLabel.setText("" + bytesTransferred);
	speedText = "" + speed;
	if (speedText.indexOf(".") > -1)
	    speedLabel.setText(speedText.substring(0, speedText.indexOf(".") + 2) + " KB/s");
	else
	    speedLabel.setText(speedText + " KB/s");
	paint(getGraphics());
    }
    /**
     * Reuses the speedText stored by setSpeed rather than taking a new speed.
     */
    public void updatePercent(int i){
	percent = i;
	statusLabel.setText(statusText);

	if (percent < 0)
	    setTitle("Transferring");
	else
	    setTitle(percent + "%");

	bytesLabel.setText("" + bytesTransferred);

	if (speedText.indexOf(".") > -1)
	    speedLabel.setText(speedText.substring(0, speedText.indexOf(".") + 2) + " KB/s");
	else
	    speedLabel.setText(speedText + " KB/s");

	Graphics bg = progressBar.getGraphics();
	paint(bg);
	bg.dispose();
    }
    public void setBytesTransferred(long l){
	bytesTransferred = l;
    }
    public void setSpeed(double d){
	speedText = "" + d;
    }
    public void setTotalBytes(long l){
	totalBytes = l;
    }
    public boolean isComplete(){
	// Only exactly 100 counts as complete.
	if (percent == 100)
	    return true;
	return false;
    }
    /**
     * Clears all counters and shows "unknown" bytes. The title becomes "0%" because percent was
     * just set to 0.
     */
    public void reset(){
	percent = 0;
	if (percent < 0)
	    setTitle("Transferring");
	else
	    setTitle(percent + "%");
	setBytesTransferred(0l);
	setSpeed(0);
	setTotalBytes(0l);
	statusLabel.setText("");
	bytesLabel.setText("unknown");
	try{
	    Graphics bg = progressBar.getGraphics();
	    paint(bg);
	    bg.dispose();
	}catch (NullPointerException npe){
	}

    }
    public void setStatus(String s){
	statusText = s;
	statusLabel.setText(s);
    }
    /**
     * Draws into an offscreen 203×16 image: a sunken white box with the percent text, then a blue
     * XOR fill percent × 2 px wide, so the text under the fill shows inverted. 100% fills 200 px.
     * The image is copied to (5, 5) of whichever Graphics is passed.
     */
    public void paint(Graphics g){
	Image image = this.createImage(203, 16);
	Graphics g2 = image.getGraphics();
	g2.setColor(Color.white);
	g2.fill3DRect(0, 0, 204, 16, false);
	g2.setColor(Color.black);
	g2.setFont(new Font(g2.getFont().getName(), Font.PLAIN, 14));
	if (percent < 0)
	    g2.drawString("unknown", 96, 12);
	else
	    g2.drawString(percent + "%", 96, 12);
	g2.setXORMode(Color.white);
	g2.setColor(Color.blue);
	g2.fillRect(2, 1, percent * 2, 14);
	g.drawImage(image, 5, 5, this);
	g2.dispose();
    }
    public int getFileNumber(){
	return fileNumber;
    }
    public void setFileNumber(int i){
	fileNumber = i;
    }
    public int getFileCount(){
	return fileCount;
    }
    public void setFileCount(int i){
	fileCount = i;
    }
    /**
     * Anything under 1024 bytes shows as "1KB". Megabytes come from whole kilobytes: 2097152 bytes
     * is 2048 KB, which is "2MB" under "#.#".
     */
    public String formatSize(long l){
	//l is bytes;
	String returnValue = "";
	long kilobytes = l / 1024;
	if (kilobytes == 0)
	    kilobytes = 1;
	double megabytes = (double)kilobytes / (double)1024;
	if (megabytes < 1.0)
	    returnValue = new DecimalFormat().format(kilobytes) + "KB";
	else
	    returnValue = new DecimalFormat("#.#").format(megabytes) + "MB";
	return returnValue;
    }
}
