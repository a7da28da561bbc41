/*
 * Background thread that calls owner.refreshDriveList and then sleeps two seconds, repeating while
 * owner.running is true.
 */
package unlimited.ftp;

class UnlimitedFTP$2 extends Thread {
    private final UnlimitedFTP owner;

    UnlimitedFTP$2(UnlimitedFTP owner) {
        this.owner = owner;
    }

    public void run() {
        while (owner.running) {
            owner.refreshDriveList();
            try {
                sleep(2000L);
            } catch (Exception e) {
            }
        }
    }
}
