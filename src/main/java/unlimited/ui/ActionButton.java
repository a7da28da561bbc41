package unlimited.ui;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
  An abstract button that forces direct integration with the actionPerformed event
  
**/

public abstract class ActionButton extends Button implements ActionListener{

    public ActionButton(String name) {
	super(name);
	// Registers itself so every click runs execute; subclasses implement only execute.
	addActionListener(this);
    }	
    public void actionPerformed(ActionEvent e) {
	execute();
    }
    public abstract void execute();
}
