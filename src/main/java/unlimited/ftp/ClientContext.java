package unlimited.ftp;

import java.awt.Frame;
import java.util.Properties;

/**
 * What the progress dialogs need from the applet: its language texts and the frame that owns its
 * dialogs. AppletBase declares both under these names.
 */
public interface ClientContext {

  public Properties getMessages();

  public Frame findFrame();
}
