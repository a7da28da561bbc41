package glguerin.io;

import java.io.File;
import java.nio.file.Path;

/**
 * Stand-in for the MacBinary library's glguerin.io.Pathname, which cannot be had; only the members
 * this project calls. It holds the parts of a file's absolute path (its root and the names below
 * it) for FileForker.usePathname and FileForker.moveTo.
 */
public class Pathname {
    private final String root;
    private final String[] parts;

    public Pathname(File file) {
        Path path = file.getAbsoluteFile().toPath();
        root = path.getRoot() == null ? "" : path.getRoot().toString();
        parts = new String[path.getNameCount()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = path.getName(i).toString();
        }
    }

    File toFile() {
        File file = new File(root);
        for (int i = 0; i < parts.length; i++) {
            file = new File(file, parts[i]);
        }
        return file;
    }
}
