package unlimited.filebrowser;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * About box showing the product name and version; it shows itself when built and the given OK
 * button closes it. The applet context is not used.
 */
public class AboutDialog extends Dialog {

  public AboutDialog(Frame owner, String title, String product, String version, Button okButton, AppletContext context) {
    super(owner, title, true);
    setLayout(new BorderLayout(10, 10));
    add(new Label(product + " " + version, Label.CENTER), BorderLayout.CENTER);
    Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
    buttons.add(okButton);
    add(buttons, BorderLayout.SOUTH);
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        dispose();
      }
    });
    pack();
    setLocationRelativeTo(owner);
    setVisible(true);
  }
}
