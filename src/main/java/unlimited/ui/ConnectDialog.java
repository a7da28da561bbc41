/*
 * Modal AWT dialog that gathers host, port, username, password and a passive-mode flag for a
 * connection. The caller fills fields through the setters, then calls setVisible(true), which
 * blocks until actionPerformed or windowClosing hides the dialog. Afterwards the caller reads
 * isConfirmed and the getters. Connect, or Enter in any text field, confirms; Cancel or closing
 * the window does not.
 */
package unlimited.ui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Class ConnectDialog
 * UI to establishing FTP connections
  */

public class ConnectDialog extends Dialog implements ActionListener,
	ItemListener,WindowListener,FocusListener
{

  /**
   * The numbers are column counts, which set each field's preferred width.
   */
  private TextField host     = new TextField(15);
  private TextField port     = new TextField(3);
  private TextField username = new TextField(10);
  private TextField password = new TextField(10);
  /**
   * Has no listener; its state is only read back through isPassive.
   */
  private Checkbox passive   = new Checkbox("Passive",false);
  private Checkbox anonymous = new Checkbox("Anonymous",false);


  Label hostLabel     = new Label("Host");
  Label usernameLabel = new Label("Username");
  Label passwordLabel = new Label("Password");

  Button connectButton = new Button("Connect");
  Button cancelButton  = new Button("Cancel");

  private String  defaultHost;
  private String  defaultUsername;
  private int     retries;
  private boolean verbose;
  private String  notes;

  /**
   * Starts false, so a dialog dismissed without any action reports not confirmed.
   */
  private boolean confirmed = false;

  public ConnectDialog()

  {
    // Dialog needs an owner, so a new Frame is supplied so the dialog can be built on its own, as
    // main does.
    super(new Frame(),true);
    buildLayout();
  }

  public ConnectDialog(Frame parent)
  {
    super(parent,true);
    buildLayout();
  }

  public boolean isConfirmed()
  {
    return confirmed;
  }
  private void buildLayout()
  {
    this.setTitle("Connect");
    Panel mainPanel = new Panel();
    Panel hostPanel = new Panel();

    password.setEchoChar('*');
    // Listening for actions on the text fields makes Enter in any of them act like Connect.
    password.addActionListener(this);
    // Focus listeners on the four text fields select their text on entry, so typing replaces it.
    password.addFocusListener(this);

    username.addActionListener(this);
    username.addFocusListener(this);
    host.addActionListener(this);
    host.addFocusListener(this);
    port.addActionListener(this);
    port.addFocusListener(this);
    anonymous.addItemListener(this);

    hostPanel.add(hostLabel);
    hostPanel.add(host);

    Panel userPanel = new Panel();

    userPanel.add(usernameLabel);
    userPanel.add(username);


    Panel passPanel = new Panel();
    passPanel.add(passwordLabel);
    passPanel.add(password);

    Panel actionsPanel = new Panel();
    actionsPanel.add(connectButton);
    connectButton.addActionListener(this);
    actionsPanel.add(cancelButton);
    cancelButton.addActionListener(this);


    // Four rows (host, username, password, buttons), each separated by a 2-pixel vertical gap.
    mainPanel.setLayout(new GridLayout(4,1,5,2));
    mainPanel.add(hostPanel);
    mainPanel.add(userPanel);
    mainPanel.add(passPanel);
    mainPanel.add(actionsPanel);


    // Uses the same four-row grid so the port field and checkboxes line up with the rows of
    // mainPanel.
    Panel portPanel = new Panel(new GridLayout(4,1,5,2));
    Panel portInner = new Panel();
    portInner.add(port);
    portPanel.add(portInner);
    portPanel.add(anonymous);
    portPanel.add(passive);
    // An empty label fills the fourth row, keeping the side column aligned with the button row.
    portPanel.add(new Label());

    this.add(mainPanel,BorderLayout.CENTER);
    this.add(portPanel,BorderLayout.EAST);

    // Must run before getSize is read, so the widening and centering below work on the laid-out
    // size.
    pack();

    // Widens the dialog a little and centers it on screen
    this.setSize(((int)this.getSize().width+10),this.getSize().height);
    int x = 0;
    int y = 0;

    // Centers the dialog; on a 1024-pixel-wide screen, a 300-pixel dialog gets x = 512 - 150 =
    // 362.
    this.setLocation((Toolkit.getDefaultToolkit().getScreenSize().width / 2 - this.getSize().width / 2),
      (Toolkit.getDefaultToolkit().getScreenSize().height / 2 - this.getSize().height / 2));

    addWindowListener(this);

  }

  public void setUsername(String s)
  {
    username.setText(s);

  }

  public String getUsername()
  {
    return username.getText();
  }

  public void setPassword(String s)
  {
    password.setText(s);

  }

  public String getPassword()
  {
    return password.getText();
  }

  public void setPort(int s)
  {
    port.setText(""+s);

  }

  public int getPort()
  {
    try
    {
      // Empty or non-numeric text gives 0 instead of an exception; "21" gives 21, "abc" gives 0.
      return Integer.parseInt(port.getText());
    }
    catch (Exception e)
    {
      return 0;
    }
  }
  public void setPassive(boolean s)
  {
    passive.setState(s);
  }

  public boolean isPassive()
  {
    return passive.getState();
  }

  public void setHost(String h)
  {
    host.setText(h);

  }

  public String getHost()
  {
    return host.getText();
  }

  public void actionPerformed(ActionEvent e)
  {

    // Any other source, whether Connect or Enter in a field, counts as confirmation.
    if (e.getSource() == cancelButton)
    {
      confirmed = false;
      setVisible(false);

    }
    else
    {
      confirmed = true;
      setVisible(false);
    }
  }
  public void itemStateChanged(ItemEvent event)
  {
    // Fires on both checking and unchecking, and either way overwrites username and password with
    // fixed anonymous credentials.
    if (event.getSource()==anonymous)
    {
      username.setText("anonymous");
      password.setText("guest@mail.example");
    }
  }

  public void windowActivated(WindowEvent e)
  {

  }

  public void windowClosed(WindowEvent e)
  {

  }

  public void windowClosing(WindowEvent e)
  {
    // Closing the window counts as a cancel.
    confirmed = false;
    setVisible(false);
  }

  public void windowDeactivated(WindowEvent e)
  {

  }

  public void windowDeiconified(WindowEvent e)
  {

  }

  public void windowIconified(WindowEvent e)
  {

  }

  public void windowOpened(WindowEvent e)
  {

  }

  /**
   * Only the four text fields register this listener, so the source is always a TextField.
   */
  public void focusGained(FocusEvent e)
  {
    ((TextField)e.getSource()).selectAll();
  }

  /**
   * Clears the selection so the field no longer shows highlighted text once focus leaves.
   */
  public void focusLost(FocusEvent e)
  {
    ((TextField)e.getSource()).select(0,0);
  }

  public static void main(String [] args)
  {
    // Because the dialog is modal, setVisible blocks and the println only runs once it is
    // dismissed.
    ConnectDialog cd = new ConnectDialog();
    cd.setVisible(true);
    System.out.println(cd.isConfirmed());
  }


}
