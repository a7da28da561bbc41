package unlimited.ui;

import java.awt.Component;
import java.awt.ScrollPane;

/**
 * Scroll pane that allows a component to be added directly
 *
 **/

public class ScrollContainer extends ScrollPane{

    public ScrollContainer() {
	super(SCROLLBARS_AS_NEEDED);
    }

    public ScrollContainer(int i) {
	super(i);
    }

    public void addComponent(Component c){
	// ScrollPane's addImpl keeps a single child, so this replaces any earlier one.
	addImpl(c, null, 0);
    }
}
