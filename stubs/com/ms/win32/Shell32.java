package com.ms.win32;

/**
 * Stand-in for the Microsoft VM's com.ms.win32.Shell32, which no current JVM has; only the members
 * this project calls. Compile-level only: the caller (FtpClient.shellDelete) is reached only on
 * the Microsoft VM. Nothing is done here, so the result is non-zero, which the caller takes as a
 * failed operation rather than as files deleted.
 */
public class Shell32 {

    public static int SHFileOperation(SHFILEOPSTRUCT info) {
        return 1;
    }
}
