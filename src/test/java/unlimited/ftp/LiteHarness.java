package unlimited.ftp;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import unlimited.dialog.TextLabel;

/**
 * Test host for the Lite applet: an AppletStub/AppletContext over a parameter map that records
 * the documents it is asked to show, a Frame holding the applet, a TestFtpServer, and a helper
 * that answers the applet's modal dialogs from another thread.
 */
class LiteHarness implements AppletStub, AppletContext {
  final Map<String, String> params = new HashMap<>();
  final List<String> documents = Collections.synchronizedList(new ArrayList<>());
  final List<String> dialogs = Collections.synchronizedList(new ArrayList<>());
  final TestFtpServer server;
  final File local;
  final String home = System.getProperty("user.home");
  Frame frame;
  UnlimitedFTPLite applet;
  /** Makes the applet that start() runs (the plugin's test starts UnlimitedFTPPlugin). */
  java.util.function.Supplier<UnlimitedFTPLite> make = UnlimitedFTPLite::new;
  /** A closed port: what the applet would fetch from its code base fails at once. */
  URL codeBase = new URL("http://127.0.0.1:1/");

  LiteHarness(File root, String... moreUsers) throws Exception {
    server = new TestFtpServer(moreUsers);
    local = new File(root, "local");
    local.mkdirs();
    new File(root, "home").mkdirs();
    // The applet keeps its temp and resume files under user.home.
    System.setProperty("user.home", new File(root, "home").getPath());
    params.put("LOCALDIR", local.getPath());
    params.put("SERVER", "127.0.0.1");
    params.put("PORT", "" + server.port);
    params.put("USER", "user");
    params.put("PASS", "pass");
    params.put("AUTOCONNECT", "true");
  }

  /** Builds the applet in a Frame as a host does, then runs init() and start(). */
  UnlimitedFTPLite start() throws Exception {
    applet = make.get();
    applet.setStub(this);
    frame = new Frame("harness");
    frame.add(applet);
    frame.setSize(900, 700);
    frame.setVisible(true);
    applet.init();
    frame.validate();
    applet.start();
    return applet;
  }

  /** Starts the applet and waits for the auto-connect to finish. */
  UnlimitedFTPLite connected() throws Exception {
    start();
    waitFor("connected", this::isConnected);
    return applet;
  }

  /**
   * The connect task has ended (after listing the remote folder) with a connection, and its thread
   * has told the applet: it sets finished before it notifies the observers.
   */
  boolean isConnected() {
    return applet.connectionHandle != null && applet.connectionHandle.isFinished() && applet.client.isConnected()
        && Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
            .noneMatch(f -> f.getClassName().equals(FtpClient.ConnectTask.class.getName()));
  }

  void stop() {
    for (Window w : Window.getWindows()) w.dispose();
    server.stop();
    System.setProperty("user.home", home);
  }

  static void write(File f, String text) throws Exception {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes());
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()));
  }

  /** Waits (20 s at most) for the condition and for the event queue to drain. */
  static void waitFor(String what, BooleanSupplier cond) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!cond.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(50);
    }
    EventQueue.invokeAndWait(() -> {});
  }

  String log() {
    return applet.logArea.getText();
  }

  /** Sends an action event from a button, a list or a path field, as a click or Enter does. */
  void act(Object source, String command) throws Exception {
    waitFor("client idle", () -> !applet.client.isDataBusy());
    applet.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
  }

  void click(Button b) throws Exception {
    act(b, b.getActionCommand());
  }

  /** Types into a path field and presses Enter. */
  void enter(TextField field, String text) throws Exception {
    field.setText(text);
    act(field, text);
  }

  /**
   * Answers the next modal dialogs in turn from another thread. Each answer is a button label,
   * optionally preceded by "text|" to type into the dialog's password field, else its first text
   * field. Each dialog's
   * title and texts are kept in dialogs.
   */
  void answer(String... answers) {
    Thread t = new Thread(() -> {
      List<Dialog> done = new ArrayList<>();
      for (String a : answers) {
        String text = a.indexOf('|') < 0 ? null : a.substring(0, a.indexOf('|'));
        String button = a.substring(a.indexOf('|') + 1);
        Dialog d = null;
        while (d == null) {
          for (Window w : Window.getWindows())
            if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal() && !done.contains(w)) d = (Dialog) w;
          sleep();
        }
        done.add(d);
        List<Component> all = new ArrayList<>();
        collect(d, all);
        StringBuilder seen = new StringBuilder(d.getTitle() + ":");
        for (Component c : all) {
          if (c instanceof Label) seen.append(' ').append(((Label) c).getText());
          if (c instanceof TextLabel) seen.append(' ').append(((TextLabel) c).getText());
        }
        dialogs.add(seen.toString());
        TextField field = null;
        for (Component c : all)
          if (c instanceof TextField && (field == null || ((TextField) c).echoCharIsSet())) field = (TextField) c;
        if (text != null) field.setText(text);
        for (Component c : all) {
          if (c instanceof Button && button.equals(((Button) c).getLabel())) {
            Button b = (Button) c;
            EventQueue.invokeLater(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand())));
          }
        }
        while (d.isShowing()) sleep();
      }
    });
    t.setDaemon(true);
    t.start();
  }

  static void sleep() {
    try {
      Thread.sleep(50);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  static void collect(Container c, List<Component> out) {
    for (Component k : c.getComponents()) {
      out.add(k);
      if (k instanceof Container) collect((Container) k, out);
    }
  }

  // AppletStub
  public boolean isActive() { return true; }
  public URL getDocumentBase() { return getCodeBase(); }
  public URL getCodeBase() { return codeBase; }
  public String getParameter(String name) { return params.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) {}

  // AppletContext
  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return new Vector<Applet>().elements(); }
  public void showDocument(URL url) { documents.add(url.toString()); }
  public void showDocument(URL url, String target) { documents.add(url + " " + target); }
  public void showStatus(String status) {}
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
