package com.ms.dll;

/**
 * Stand-in for the Microsoft VM's com.ms.dll.DllLib, which no current JVM has; only the members
 * this project calls. Compile-level only: the caller (FtpClient.shellDelete) is reached only on
 * the Microsoft VM, so nothing is allocated here; pointers are 0.
 */
public class DllLib {

    public static int stringToCoTaskMem(String s) {
        return 0;
    }

    public static void freeCoTaskMem(int pointer) {
    }
}
