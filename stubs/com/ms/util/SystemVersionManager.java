package com.ms.util;

import java.util.Properties;

/**
 * Stand-in for the Microsoft VM's com.ms.util.SystemVersionManager, which no current JVM has;
 * only the members this project calls. Compile-level only: this is not the Microsoft VM, so there
 * is no VM version to report.
 *
 * The caller (AppletBase.getMsVmBuild) loads this class by name to find out whether it runs on the
 * Microsoft VM and treats any Throwable as "not that VM" (build "0"). Because the stand-in is on
 * the class path, the load succeeds, so getVMVersion throws instead; the caller then answers "0"
 * just as when the class is missing. (An empty Properties would make the caller return null,
 * which AppletBase.openInNewWindowIfOldVm cannot parse.)
 */
public class SystemVersionManager {

    public static Properties getVMVersion() {
        throw new UnsupportedOperationException("not the Microsoft VM");
    }
}
