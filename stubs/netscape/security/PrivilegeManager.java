package netscape.security;

/**
 * Stand-in for the old Netscape browser VM's netscape.security.PrivilegeManager, which no current
 * JVM has; only the members this project calls. The project asks for privileges such as
 * "UniversalFileAccess" or "UniversalConnect" before file and network work. On a current JVM
 * there is no such privilege system, so asking does nothing and never fails.
 */
public class PrivilegeManager {

    public static void enablePrivilege(String target) {
    }
}
