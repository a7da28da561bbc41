package glguerin.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;

/**
 * Stand-in for the MacBinary library's glguerin.io.FileForker, which cannot be had; only the
 * members this project calls. There is one plain forker, working on ordinary files with java.io
 * and java.nio: no resource forks and no Finder flags. A symbolic link counts as an alias and the
 * file system's own hidden test is used.
 *
 * FtpClient's constructor calls SetFactory and MakeOne every time, so neither may fail. The other
 * members act on the file given by usePathname; FtpClient catches their exceptions.
 */
public class FileForker {
    private File target;

    // Only the plain forker exists, so the chosen name does not change what MakeOne returns.
    public static void SetFactory(String factoryName) {
    }

    public static FileForker MakeOne() {
        return new FileForker();
    }

    public void usePathname(Pathname path) {
        target = path.toFile();
    }

    public boolean isAlias() throws IOException {
        return Files.isSymbolicLink(existingTarget().toPath());
    }

    public boolean isDirectory() throws IOException {
        return existingTarget().isDirectory();
    }

    public boolean isHidden() throws IOException {
        return existingTarget().isHidden();
    }

    public String getLeafName() {
        return target.getName();
    }

    // Renames the target within its folder; the forker then refers to the renamed file.
    public void renameLeaf(String newName) throws IOException {
        File renamed = new File(target.getParentFile(), newName);
        Files.move(existingTarget().toPath(), renamed.toPath());
        target = renamed;
    }

    // Moves the target into the given folder, keeping its name.
    public void moveTo(Pathname folder) throws IOException {
        File moved = new File(folder.toFile(), target.getName());
        Files.move(existingTarget().toPath(), moved.toPath());
        target = moved;
    }

    private File existingTarget() throws FileNotFoundException {
        if (!Files.exists(target.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new FileNotFoundException(target.getPath());
        }
        return target;
    }
}
