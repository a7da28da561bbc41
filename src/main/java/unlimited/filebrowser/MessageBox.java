package unlimited.filebrowser;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import unlimited.dialog.TextLabel;

/**
 * Static message, question and input dialogs. The boolean after the message makes the dialog
 * modal: the call then waits until a button is pressed, which the questions and inputs need to
 * return an answer (their callers pass true).
 */
public class MessageBox {

  public static void show(Frame owner, String title, String message, boolean modal) {
    ask(owner, title, message, new String[] {"OK"}, null, modal);
  }

  /**
   * True for Yes; No or closing the window give false.
   */
  public static boolean confirm(Frame owner, String title, String message, boolean modal) {
    return ask(owner, title, message, new String[] {"Yes", "No"}, null, modal) == 0;
  }

  /**
   * The resume question: 0 yes, 1 no, 2 yes to all, 3 no to all.
   */
  public static int askOption(Frame owner, String title, String message, boolean modal) {
    return askChoice(owner, title, message, modal);
  }

  /**
   * The overwrite question: 0 yes, 1 no, 2 yes to all, 3 no to all; closing the window answers no.
   */
  public static int askChoice(Frame owner, String title, String message, boolean modal) {
    int answer = ask(owner, title, message, new String[] {"Yes", "No", "Yes to All", "No to All"}, null, modal);
    return answer == -1 ? 1 : answer;
  }

  public static String input(Frame owner, String title, String message, boolean masked, boolean modal) {
    return input(owner, title, message, "", masked, modal);
  }

  /**
   * Returns the text typed, or null when cancelled or closed. masked hides the characters (the
   * password prompt).
   */
  public static String input(Frame owner, String title, String message, String value, boolean masked, boolean modal) {
    TextField field = new TextField(value, 30);
    if (masked)
      field.setEchoChar('*');
    if (ask(owner, title, message, new String[] {"OK", "Cancel"}, field, modal) != 0)
      return null;
    return field.getText();
  }

  /**
   * Shows the dialog centred on its owner (or the screen) and returns the index of the button
   * pressed, -1 when the window was closed or the dialog is not modal. Enter in the field presses
   * the first button.
   */
  static int ask(Frame owner, String title, String message, String[] labels, TextField field, boolean modal) {
    final Dialog dialog = new Dialog(owner, title, modal);
    final int[] answer = {-1};
    Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
    for (int i = 0; i < labels.length; i++) {
      final int index = i;
      ActionListener press = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          answer[0] = index;
          dialog.dispose();
        }
      };
      Button button = new Button(labels[i]);
      button.addActionListener(press);
      buttons.add(button);
      if (i == 0 && field != null)
        field.addActionListener(press);
    }
    dialog.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        dialog.dispose();
      }
    });
    dialog.setLayout(new BorderLayout(10, 5));
    dialog.add(new TextLabel(message), BorderLayout.NORTH);
    if (field != null)
      dialog.add(field, BorderLayout.CENTER);
    dialog.add(buttons, BorderLayout.SOUTH);
    dialog.pack();
    dialog.setLocationRelativeTo(owner);
    dialog.setVisible(true);
    return answer[0];
  }
}
