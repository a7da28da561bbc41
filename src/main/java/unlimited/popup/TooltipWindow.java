/*
 * Builds a pop-up window owned by a frame, holding a FileItem with the given text on a pale yellow
 * background. The constructor sizes and places the window but leaves it hidden, and showDelayed
 * shows it from a separate thread after half a second.
 */
package unlimited.popup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;

import unlimited.ui.FileItem;

public class TooltipWindow extends Window {
  int offsetX = 10;
  int offsetY = 5;

  public TooltipWindow(Frame parent, MouseEvent e, String text) {
    super(parent);

    Point containingRowLocation = ((Component) e.getSource()).getLocationOnScreen();

    Point temp = e.getPoint();
    // Event points are relative to the source component, so adding its screen position gives
    // screen coordinates; e.g. a point (4, 3) on a row at (200, 100) places the window at (214,
    // 108).
    Point screenLocation = new Point(temp.x + containingRowLocation.x + offsetX, temp.y + containingRowLocation.y + offsetY);

    Component filenamePanel = new FileItem(text, true);
    filenamePanel.setBackground(new Color(255, 255, 220));

    add(filenamePanel);
    pack();
    setLocation(screenLocation);
  }

  public void showDelayed() {
    new Thread() {
      public void run() {
        // show after delay
        try {
          Thread.sleep(500);
        } catch (Exception e) {}

        TooltipWindow.this.setVisible(true);
      }
    }
    .start();
  }
}
