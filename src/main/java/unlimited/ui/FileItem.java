/*
 * Draws one clickable row: an optional icon fitted into a WIDTH×HEIGHT box, the last path segment
 * of its text, and an optional second line, all shifted right by the indent. A single press fires
 * an ItemEvent, and a second press within half a second fires an ActionEvent. getPreferredSize and
 * paint find the display name the same way. Each temporarily strips a trailing slash or backslash,
 * takes the text after the last separator, then restores the field. computeIconSize stores its
 * result in the width and height fields, and getPreferredSize can permanently lower HEIGHT.
 * setSelected swaps the background and foreground colours and repaints.
 */
package unlimited.ui;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;

import unlimited.popup.TooltipWindow;

/**
 * Selectable item showing an optional icon, a name and an optional
 * second line of text.
 **/
public class FileItem extends BufferedPanel implements MouseListener, ItemSelectable{
    Image scaledIcon = null;
    String text = "";
    Image image = null;
    /**
     * Sent as the event id of the ItemEvent fired on a single press; set by setIndex.
     */
    int index = 0;
    transient ActionListener actionListener;
    transient ItemListener itemListener;
    boolean newEventsOnly = false;
    boolean selected = false;
    /**
     * clickCount, lastClickTime and doubleClickSeconds together turn presses into single and
     * double clicks; see mousePressed.
     */
    int clickCount = 0;
    long lastClickTime = 0;
    double doubleClickSeconds = .5;
    /**
     * HEIGHT and WIDTH are the icon box, not the component size; the text starts at WIDTH + 2.
     * getPreferredSize may shrink HEIGHT, and that new value stays.
     */
    int HEIGHT = 16;
    int WIDTH = 19;
    /**
     * Last icon size produced by computeIconSize; -1 until it first runs.
     */
    int width = -1;
    public int height = -1;

    static final int ALIGN_LEFT = 0;
    static final int ALIGN_RIGHT = 1;
    /**
     * Only changes text placement for the top line when there is secondary text, or for the single
     * line when there is no image.
     */
    int alignment = ALIGN_LEFT;
    String secondaryText = "";
    private boolean bordered = false;
    /**
     * Each indent level shifts the icon and text right by indentWidth pixels; see getIndentOffset.
     */
    int indentLevel = 0;
    int indentWidth = 10;

    Color background = Color.white;
    Color foreground = Color.black;
    Object owner = null;
    /**
     * toolTipWindow is non-null only between mouseEntered and mouseExited, and only when toolTip
     * is set.
     */
    String toolTip = null;
    TooltipWindow toolTipWindow = null;

    /**
     * Here width and height set the icon box (WIDTH, HEIGHT). Every constructor registers the item
     * as its own mouse listener so presses and hovering reach the handlers below.
     */
    public FileItem(String s, Image img, int width, int height){
        this.WIDTH = width;
        this.HEIGHT = height;
        text = s;
        image = img;
        addMouseListener(this);
    }
    public FileItem(String s, Image img, int width, int height, String text2){
        this.WIDTH = width;
        this.HEIGHT = height;
        text = s;
        image = img;
        secondaryText = text2;
        addMouseListener(this);
    }
    public FileItem(String s, String text2){
        text = s;
        secondaryText = text2;
        image = null;
        addMouseListener(this);
    }

    public FileItem() {
        text = "";
        image = null;
        addMouseListener(this);
    }

    public FileItem(String s){
        text = s;
        image = null;
        addMouseListener(this);
    }
    public FileItem(String s, boolean b){
        bordered = b;
        text = s;
        image = null;
        addMouseListener(this);
    }
    public FileItem(String s, Image img){
        text = s;
        image = img;
        addMouseListener(this);
    }
    public String getText(){
        return text;
    }

    /**
     * AWTEventMulticaster chains the listeners, so fireActionEvent reaches all of them with one
     * call.
     */
    public synchronized void addActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.add(actionListener, l);
        newEventsOnly = true;
    }
    protected void fireActionEvent(ActionEvent e) {
        if (actionListener != null)
            actionListener.actionPerformed(e);
    }
    public synchronized void addItemListener(ItemListener l) {
        itemListener = AWTEventMulticaster.add(itemListener, l);
        newEventsOnly = true;
    }
    public synchronized void removeItemListener(ItemListener l) {
        itemListener = AWTEventMulticaster.remove(itemListener, l);
    }
    /**
     * Worked example with an image: for text "a/b/", the trailing "/" is set aside, index becomes
     * 2, and "b/" is measured. Width is WIDTH + max(name width, secondary width) + 4 + indent.
     * Height is 2×font height + 6 with secondary text, otherwise font height + 2, but never less
     * than HEIGHT. Without an image the full text is measured, plus 6. Without a font the minimum
     * size is returned.
     */
    public Dimension getPreferredSize(){
        FontMetrics fm;
        Font f;
        Dimension d;
        int width = 19;
        int height = HEIGHT;

        f = getFont();
        if (image != null && f != null){
            d = computeIconSize();
            // An unloaded image reports -1, which skips this step. Otherwise a short icon pulls
            // HEIGHT down to icon height + 10, for example a 16 px icon with HEIGHT 40 gives 26,
            // and paint and later calls use that value.
            if (d.height >= 0 && d.height < HEIGHT - 10) {
                HEIGHT = d.height + 10;
            }

            fm = getFontMetrics(getFont());
            width = 0;
            if (!secondaryText.equals(""))
                height = fm.getHeight() * 2 + 6;
            else
                height = fm.getHeight() + 2;

            height = Math.max(HEIGHT, height);
            /* Width used when the name cannot be measured */
            width = 50;
            try {
                String isPath = "";
                /* Adding one to index so we don't have an extra slash*/
                int index;
                if (text.endsWith("/") || text.endsWith("\\")){
                    isPath = text.substring(text.length() - 1, text.length());
                    text = text.substring(0, text.length() - 1);
                }
                index = text.lastIndexOf("\\") + 1;
                if (index == 0) index = text.lastIndexOf("/") + 1;
                if (index == -1) index = 0;
                // Restores the trailing separator so the text field ends unchanged; the measured
                // name keeps it.
                text = text + isPath;
                width = Math.max(fm.stringWidth(text.substring(index, text.length())), fm.stringWidth(secondaryText));
                width = WIDTH + width + 4;
            }
            catch (Exception e){
            }
            return new Dimension(width + this.getIndentOffset(), height);
        }else{
            if (image == null && f != null){
                fm = getFontMetrics(getFont());
                width = 0;
                if (!secondaryText.equals(""))
                    height = fm.getHeight() * 2 + 6;
                else
                    height = fm.getHeight() + 2;

                height = Math.max(HEIGHT, height);

                // Measures the whole text, not only the last segment that paint draws.
                width = fm.stringWidth(text) + 6;
                return new Dimension(width + this.getIndentOffset(), height);
            }else{
                return getMinimumSize();
            }

        }
    }

    public Dimension getMinimumSize(){
        return new Dimension(18, 15);
    }
    /**
     * Always returns an empty array, whatever the selected state.
     */
    public Object[] getSelectedObjects(){
        return new Object[0];
    }
    protected void fireItemEvent(ItemEvent e) {
        if (itemListener != null)
            itemListener.itemStateChanged(e);
    }
    public void setIndex(int i){
        index = i;
    }
    public int getIndex(){
        return index;
    }
    public void setText(String s){
        text = s;
        repaint();
    }
    public Image getImage(){
        return image;
    }
    public void setImage(Image i){
        image = i;
    }
    public void setStyle(int i){
        alignment = i;
    }
    public void mouseClicked(MouseEvent evt){
    }
    /**
     * Example: a press at 0 s makes the count 1 and fires an item event. A press at 0.3 s makes it
     * 2, fires an action event and resets the count. If the second press comes at 0.7 s, the gap
     * is over 0.5 s, so the count drops to 0 first and a new single click fires.
     */
    public void mousePressed(MouseEvent evt){
        if (clickCount > 0 && ((double)new java.util.Date().getTime() - (double)lastClickTime) / 1000 > doubleClickSeconds)
            clickCount = 0;
        lastClickTime = new java.util.Date().getTime();
        // Only a press whose modifiers equal exactly BUTTON3_MASK is left out of the count, yet it
        // still updated lastClickTime above.
        if (evt.getModifiers() != evt.BUTTON3_MASK) clickCount++;
        if (clickCount == 1 && evt.getModifiers() != evt.BUTTON3_MASK)
            fireItemEvent(new ItemEvent(this, index, this, ItemEvent.SELECTED));
        else if (clickCount >= 2 && evt.getModifiers() != evt.BUTTON3_MASK){
            // The reset makes a third quick press start over as a single click.
            clickCount = 0;
            fireActionEvent(new ActionEvent(this, 0, ""));
        }
    }
    public void mouseReleased(MouseEvent evt){

    }
    public void mouseEntered(MouseEvent evt){
        // The tip window is owned by the frame around this item, found by walking up the parents.
        java.awt.Component c = getParent();
        while (c != null && !(c instanceof java.awt.Frame))
            c = c.getParent();
        // c may be null when no Frame encloses the item; it is passed on as it is.
        if (toolTip != null && toolTipWindow == null){
            toolTipWindow = new TooltipWindow((java.awt.Frame)c, evt, toolTip);
            toolTipWindow.setVisible(true);
        }
    }
    public void mouseExited(MouseEvent evt){
        if (toolTipWindow != null){
            toolTipWindow.dispose();
            // Clearing the reference lets the next mouseEntered open a fresh window.
            toolTipWindow = null;
        }
    }
    public void setToolTip(String s){
        toolTip = s;
    }
    public void setOwner(Object o){
        owner = o;
    }
    public boolean isSelected(){
        return selected;
    }
    public void setSelected(boolean b){
        selected = b;
        if (b){
            // Selected rows use a dark blue background with white text.
            background = new Color(0, 0, 100);
            foreground = Color.white;
        }
        else{
            background = Color.white;
            foreground = Color.black;
        }
        repaint();
    }
    public void invalidate(){
        super.invalidate();
        scaledIcon = null;
    }
    /**
     * For example, indent level 3 with the default width gives 30 px.
     */
    int getIndentOffset(){
        return indentLevel * indentWidth;
    }
    public void paint(Graphics g){
        g.setColor(background);
        FontMetrics fm = getFontMetrics(g.getFont());
        // Calling getPreferredSize here can lower HEIGHT before computeIconSize uses it below.
        int height = getPreferredSize().height;
        g.fillRect(0, 0, getSize().width, getSize().height);
        if (image != null){
            Dimension prefSize = computeIconSize();
            // The icon is centred in the WIDTH column and aligned to the bottom edge. For example,
            // WIDTH 19 and a 16 px icon give x = 9 - 8 + indent = 1 + indent.
            g.drawImage(image, WIDTH / 2 - prefSize.width / 2 + getIndentOffset(), getSize().height - prefSize.height, prefSize.width, prefSize.height, this);
        }
        g.setColor(foreground);
        String isPath = "";
        // length drops the trailing separator, so substring(index, length) draws "b" for "a/b/",
        // while getPreferredSize measured "b/".
        int length = text.length();
        /* Adding one to index so we don't have an extra slash*/
        int index = -1;
        if (text.endsWith("/") || text.endsWith("\\")){
            isPath = text.substring(text.length() - 1, text.length());
            text = text.substring(0, text.length() - 1);
            length--;
        }
        // A backslash takes precedence over a slash when picking the last segment.
        if (text.lastIndexOf("\\") != -1)
            index = text.lastIndexOf("\\") + 1;
        else
            if (text.lastIndexOf("/") != -1)
                index = text.lastIndexOf("/") + 1;
            else
                index = 0;
        text = text + isPath;
        // With secondary text, the name sits above the vertical centre and the secondary text
        // below it, both after the icon column.
        if (!secondaryText.equals("")){
            if (alignment == this.ALIGN_LEFT)
                g.drawString(text.substring(index, length), WIDTH + 2 + getIndentOffset(), getSize().height / 2 - fm.getHeight() / 2 - 1);
            else
            if (alignment == this.ALIGN_RIGHT)
                g.drawString(text.substring(index, length), getIndentOffset() + getSize().width - getPreferredSize().width, getSize().height / 2 - fm.getHeight() / 2 - 1);
            g.drawString(secondaryText, WIDTH + 2 + getIndentOffset(), getSize().height / 2 + fm.getHeight());
        }else{
            // Single-line layout: after the icon column when there is an image, otherwise 3 px
            // from the indent or right-aligned.
            if (image != null)
                g.drawString(text.substring(index, length), getIndentOffset() + WIDTH + 2, getSize().height / 2 + fm.getHeight() / 2 - 2);
            else
            if (alignment == this.ALIGN_LEFT)
                g.drawString(text.substring(index, length), getIndentOffset() + 3, getSize().height / 2 + fm.getHeight() / 2 - 2);
            else
            if (alignment == this.ALIGN_RIGHT)
                g.drawString(text.substring(index, length), getIndentOffset() + getSize().width - getPreferredSize().width, getSize().height / 2 + fm.getHeight() / 2 - 2);
        }
        if (bordered){
            g.setColor(Color.black);
            g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
        }

    }
    /**
     * Goes straight to paint, which fills the whole area itself.
     */
    public void update(Graphics g){
        paint(g);
    }

    /**
     * An image that fits WIDTH×HEIGHT keeps its own size. Otherwise its longer side is scaled to
     * the box and its aspect ratio kept. For example, 40×20 with WIDTH 19 gives 19×9, and 20×40
     * with HEIGHT 16 gives 8×16. A square image takes the width branch. Unknown sizes (-1) count
     * as fitting and come back as -1.
     */
    private Dimension computeIconSize(){
        if (image.getWidth(this) <= WIDTH && image.getHeight(this) <= HEIGHT){
            width = image.getWidth(this);
            height = image.getHeight(this);
            return new Dimension(width, height);
        }
        if (Math.max(image.getWidth(this), image.getHeight(this)) == image.getWidth(this)){
            width = WIDTH;
            height = (int)((double)WIDTH / (double)image.getWidth(this) * image.getHeight(this));
        }else{
            height = HEIGHT;
            width = (int)((double)HEIGHT / (double)image.getHeight(this) * image.getWidth(this));
        }
        return new Dimension(width, height);
    }
    public void setBordered(boolean b){
        bordered = b;
    }
    public boolean isBordered(){
        return bordered;
    }
    public int getIndentLevel(){
        return indentLevel;
    }
    /**
     * Takes a level, not pixels; the offset is level × indentWidth.
     */
    public void setIndent(int i){
        indentLevel = i;
    }
    public String getSecondaryText(){
        return secondaryText;
    }
    public void setSecondaryText(String s){
        secondaryText = s;
    }
    public int getIconWidth(){
        return WIDTH;
    }
    public void setIconWidth(int i){
        WIDTH = i;
    }
    public int getIconHeight(){
        return HEIGHT;
    }
    public void setIconHeight(int i){
        HEIGHT = i;
    }
}
