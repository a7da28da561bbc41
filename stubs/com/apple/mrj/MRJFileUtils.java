package com.apple.mrj;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the Apple VM's com.apple.mrj.MRJFileUtils, which no current JVM has; only the
 * members this project calls. Compile-level only: the caller (FtpClient.findSpecialFolder) uses it
 * only on the Apple VM. The folder kinds are plain numbers here, and findFolder finds no folder: it
 * throws, which the caller catches and reports as "/" (no folder).
 */
public class MRJFileUtils {
    public static final int kSystemFolderType = 1;
    public static final int kDesktopFolderType = 2;
    public static final int kTemporaryFolderType = 3;
    public static final int kTrashFolderType = 4;

    public static File findFolder(int folderType) throws FileNotFoundException {
        throw new FileNotFoundException("no Mac special folders on this VM");
    }
}
