/*
 * Idle watchdog thread that checks the owner once a second while owner.idleTimerStarted is true.
 * Time spent busy counts as activity and moves the shared lastActivityTime forward. It shows one
 * warning per idle stretch before the limit. After the full idleTimeoutSeconds it calls stopTimers
 * and disconnect, unless a transfer is running.
 */
package unlimited.ftp;

import unlimited.ui.Dialogs;

class UnlimitedFTP$5 extends Thread {
    private final UnlimitedFTP owner;

    UnlimitedFTP$5(UnlimitedFTP owner) {
        this.owner = owner;
    }

    public void run() {
        boolean timedOut = false;
        long warnedActivityTime = -1L;
        while (owner.idleTimerStarted) {
            try {
                sleep(1000L);
            } catch (Exception e) {
            }
            if (owner.isBusy()) {
                owner.lastActivityTime = System.currentTimeMillis();
            } else {
                long idleMillis = System.currentTimeMillis() - owner.lastActivityTime;
                // The warning fires only in a two-second window just past warnIdleSeconds, and
                // only once per lastActivityTime value, so the one-second loop shows it once per
                // idle stretch.
                if ((idleMillis > owner.warnIdleSeconds * 1000) && (idleMillis < (owner.warnIdleSeconds + 2) * 1000) && (timedOut == false) && (owner.idleTimerStarted) && (warnedActivityTime != owner.lastActivityTime)) {
                    warnedActivityTime = owner.lastActivityTime;
                    String m = "";
                    // Whole minutes left once the warning shows, rounded down: with
                    // idleTimeoutSeconds 900 and warnIdleSeconds 780, tl is 120 / 60 = 2.
                    int tl = (owner.idleTimeoutSeconds - owner.warnIdleSeconds) / 60;
                    if (tl == 0) {
                        m = "Your session will timeout in less than one minute.";
                    }
                    else if (tl == 1) {
                        m = "Your session will timeout in " + tl + " minute.";
                    }
                    else {
                        m = "Your session will timeout in " + tl + " minutes.";
                    }
                    Dialogs.showMessage(owner.getFrame(), "Session Timeout Warning", m, false);
                }
                if ((idleMillis > owner.idleTimeoutSeconds * 1000) && (owner.idleTimerStarted == true)) {
                    if (!owner.isTransferring()) {
                        owner.idleTimerStarted = false;
                        timedOut = true;
                        owner.stopTimers();
                        owner.disconnect();
                        Dialogs.showMessage(owner.getFrame(), "Session Timeout", "Your session has timed out, and you have been disconnected", false);
                    }
                }
            }
        }
    }
}
