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
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * Test host for UnlimitedFTP: an AppletStub/AppletContext over a parameter map (documents opened
 * are recorded), a Frame holding the applet, the test FTP server logged in as "user"/"pass", and
 * a helper that answers the applet's dialogs from another thread so modal ones never block a test.
 */
class AppletHost implements AppletStub, AppletContext {
  final Map<String, String> params = new HashMap<>();
  final List<String> documents = Collections.synchronizedList(new ArrayList<>());
  final List<String> dialogs = Collections.synchronizedList(new ArrayList<>());
  final TestFtpServer server;
  final File local;
  final String home = System.getProperty("user.home");
  Frame frame;
  UnlimitedFTP applet;

  final File userHome;

  /** local is LOCALDIR; user.home is another temp folder (the applet keeps its data there). */
  AppletHost(String... nameValues) throws Exception {
    server = new TestFtpServer();
    local = Files.createTempDirectory("local").toFile();
    userHome = Files.createTempDirectory("home").toFile();
    System.setProperty("user.home", userHome.getPath());
    params.put("LOCALDIR", local.getPath());
    params.put("SERVER", "127.0.0.1");
    params.put("PORT", "" + server.port);
    params.put("USER", "user");
    params.put("PASS", "pass");
    for (String p : nameValues) params.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
  }

  /** Runs init() and start() in a shown Frame, as a host does; AUTOCONNECT=true connects. */
  UnlimitedFTP start() throws Exception {
    applet = new UnlimitedFTP();
    applet.setStub(this);
    frame = new Frame("host");
    frame.add(applet);
    frame.setSize(900, 700);
    frame.setVisible(true);
    applet.init();
    frame.validate();
    applet.start();
    if ("true".equals(params.get("AUTOCONNECT"))) waitFor("connected", this::connected);
    return applet;
  }

  void stop() {
    if (answerer != null) answerer.interrupt();
    if (applet != null) applet.stop();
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

  static void waitFor(String what, BooleanSupplier cond) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!cond.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(50);
    }
    EventQueue.invokeAndWait(() -> {});
  }

  boolean connected() {
    return applet.client.isConnected() && !applet.client.isDataBusy();
  }

  /** Waits until the client is idle and no transfer dialog shows. */
  void idle() throws Exception {
    Thread.sleep(300);
    waitFor("idle", () -> !applet.client.isDataBusy() && !applet.isDialogShowing());
    Thread.sleep(300);
  }

  String log() {
    return applet.logArea.getText();
  }

  /** Sends an action as a click, double-click (command "") or menu choice would. */
  void act(Object source, String command) {
    applet.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
  }

  void click(Button b) {
    act(b, b.getActionCommand());
  }

  /** A left press on an icon (the queue, up-folder and favorites icons act on press). */
  void press(Component c) {
    applet.mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_MASK, 1, 1, 1, false));
  }

  /** Selects the entry named name in a list, as a click on it does. */
  static void select(Object list, String name) {
    unlimited.filebrowser.FileListPanel p = (unlimited.filebrowser.FileListPanel) list;
    p.clearSelection();
    p.selectByName(name);
  }

  private final java.util.concurrent.BlockingQueue<String[]> answers = new java.util.concurrent.LinkedBlockingQueue<>();
  private final java.util.Set<Window> answered = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
  private Thread answerer;

  /**
   * Answers the next dialog of this applet not answered yet, in order, from another thread: types text into its
   * first text field (when text is not null) and presses the button with the given label. The
   * dialog's title and texts are kept in dialogs.
   */
  synchronized void answer(String text, String button) {
    answers.add(new String[] {text, button});
    if (answerer != null) return;
    answerer = new Thread(() -> {
      try {
        while (true) {
          String[] a = answers.take();
          Dialog d = null;
          Button b = null;
          while (b == null) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
              if (!(w instanceof Dialog) || !w.isShowing() || w.getOwner() != frame || answered.contains(w)) continue;
              List<Component> all = new ArrayList<>();
              collect((Dialog) w, all);
              for (Component c : all) if (c instanceof Button && a[1].equals(((Button) c).getLabel())) b = (Button) c;
              if (b == null) continue;
              d = (Dialog) w;
              answered.add(d);
              dialogs.add(text(d));
              for (Component c : all) {
                if (a[0] != null && c instanceof TextField) {
                  ((TextField) c).setText(a[0]);
                  break;
                }
              }
              break;
            }
          }
          Button pressed = b;
          EventQueue.invokeLater(() -> pressed.dispatchEvent(new ActionEvent(pressed, ActionEvent.ACTION_PERFORMED, pressed.getActionCommand())));
        }
      } catch (InterruptedException e) {
      }
    });
    answerer.setDaemon(true);
    answerer.start();
  }

  /** The title and texts of every dialog of this applet showing now. */
  List<String> showing() {
    List<String> out = new ArrayList<>();
    for (Window w : Window.getWindows()) if (w instanceof Dialog && w.isShowing() && w.getOwner() == frame) out.add(text((Dialog) w));
    return out;
  }

  static String text(Dialog d) {
    List<Component> all = new ArrayList<>();
    collect(d, all);
    StringBuilder seen = new StringBuilder(d.getTitle() + ":");
    for (Component c : all) if (c instanceof Label) seen.append(' ').append(((Label) c).getText());
    for (Component c : all) if (c instanceof unlimited.dialog.TextLabel) seen.append(' ').append(((unlimited.dialog.TextLabel) c).getText());
    return seen.toString();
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
  public URL getCodeBase() {
    try {
      return new URL("http://127.0.0.1:1/");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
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
