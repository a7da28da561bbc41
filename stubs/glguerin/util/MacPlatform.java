package glguerin.util;

/**
 * Stand-in for the MacBinary library's glguerin.util.MacPlatform, which cannot be had; only the
 * members this project calls. The caller (FtpClient.initFileForker) asks it which file forker to
 * use, prints the answer and passes it to FileForker.SetFactory. The stand-ins have no Mac forker
 * (no resource forks or Finder flags), so every JVM counts as "not a Mac" and the plain forker is
 * selected.
 */
public class MacPlatform {

    public static String selectFactoryName(String kind) {
        return glguerin.io.FileForker.class.getName();
    }
}
