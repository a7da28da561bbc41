package com.ms.win32;

/**
 * Stand-in for the Microsoft VM's com.ms.win32.SHFILEOPSTRUCT, which no current JVM has; only the
 * members this project calls. Compile-level only: the caller (FtpClient.shellDelete) fills in the
 * list of paths, the operation and its flags, and hands it to Shell32.SHFileOperation, which is
 * reached only on the Microsoft VM.
 */
public class SHFILEOPSTRUCT {
    public int pFrom;   // pointer to the list of paths
    public int wFunc;   // operation; the caller sets 3 for delete
    public int fFlags;  // option flags

    public SHFILEOPSTRUCT() {
    }
}
