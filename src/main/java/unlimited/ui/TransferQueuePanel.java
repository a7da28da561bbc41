package unlimited.ui;

import java.awt.Container;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

/**
 * Panel that maintains a vector of TransferRow objects and display
 * them in a panel.
 *
 **/
public class TransferQueuePanel extends Panel implements MouseListener{
    private Vector items = null;

    public TransferQueuePanel(){
        super(new VerticalLayout(0));
        addMouseListener(this);
        items = new Vector();
    }

    /**
     * Sets the list of TransferRow objects to be displayed in this panel
     * @param v the list of TransferRow objects to be displayed in this
     *      panel
     **/
    public void setItems(Vector v){
        // The vector is kept as given, so later changes to it appear only after the next call that
        // refreshes.
        items = v;
        refresh();
    }
    /**
     * Clears all items from the list
     **/
    public void clear(){
        items = new Vector();
        refresh();
    }
    public boolean contains(Object o){
        return items.contains(o);
    }
    /**
     * Displays the current list
     **/
    private void refresh(){
        // Rows are collected in one inner vertical panel, which becomes this panel's only child;
        // an empty list shows a label instead.
        Container tmp = new Panel(new VerticalLayout(0));
        int j = 0;
        // Hidden while children are removed and re-added so the half-built state is not shown;
        // shown again after validate.
        setVisible(false);
        removeAll();
        if (!isEmpty()){
            // Every element must be a Panel or the cast throws ClassCastException.
            for (j = 0; j < items.size(); j++)
                tmp.add((Panel)items.elementAt(j));
            if (j != 0)
                add(tmp);
        }
        else
            add(new Label("Transfer Queue is empty"));

        validate();
        setVisible(true);
    }

    public boolean isEmpty(){
        return items.size() == 0;
    }
    public int getItemCount(){
        return items.size();
    }
    /**
     * Returns the text of the row at the given index
     * @param pos the index of the row to retrieve the text for
     **/
    public String getItemName(int pos){
        // A bad pos throws ArrayIndexOutOfBoundsException; an element that is not a TransferRow
        // throws ClassCastException.
        return ((TransferRow)items.elementAt(pos)).toString();
    }
    /**
     * Removes the row at the given index
     * @param pos the index of the row to remove
     **/
    public void remove(int pos){
        items.removeElementAt(pos);
        refresh();
    }
    /**
     * Removes a given TransferRow object
     * @param TQR the row to be removed
     **/
    public void removeItem(Object TQR){
        items.removeElement(TQR);
        refresh();
    }

    public void mouseEntered(MouseEvent evt){
    }

    public void mouseExited(MouseEvent evt){
    }

    public void mousePressed(MouseEvent evt){
    }

    public void mouseClicked(MouseEvent evt){
    }

    public void mouseReleased(MouseEvent evt){
    }
}
