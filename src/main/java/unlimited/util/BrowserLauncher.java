package unlimited.util;

import java.applet.AppletContext;
import java.awt.Desktop;
import java.io.File;
import java.net.URL;

/**
 * Opens a local file in the program the desktop has for it, or shows a file or URL in the
 * browser of the applet's host.
 */
public class BrowserLauncher {

    public static boolean openLocalFile(String path) {
        try {
            Desktop.getDesktop().open(new File(path));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Without an applet context the desktop's browser shows it; os is not needed for that.
     */
    public static boolean openUrl(String location, AppletContext context, String os) {
        try {
            URL url = location.indexOf("://") != -1 ? new URL(location) : new File(location).toURI().toURL();
            if (context != null) {
                context.showDocument(url, "_blank");
            } else {
                Desktop.getDesktop().browse(url.toURI());
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
