package unlimited.ftp;

class UnlimitedFTP$5 extends Thread {

  private final unlimited.ftp.UnlimitedFTP applet;



  UnlimitedFTP$5(UnlimitedFTP ftp) {
    this.applet = ftp;
  }

  /**
   * Ticks once a second. While busy, the inactivity clock resets; once idle, a warning comes
   * first, then a disconnect after idleTimeout seconds and the idle URL.
   */
  public void run() {
    boolean showWarning = false;
    while (this.applet.idleWarned) {
      try {
        Thread.sleep(1000);
      } catch (Exception e) {
      }
      if (this.applet.client.isDataBusy())
        this.applet.lastActivityTime = System.currentTimeMillis();
      else {
        long inactivePeriod = System.currentTimeMillis() - this.applet.lastActivityTime;
        if (inactivePeriod <= this.applet.warnIdleTimeout * 1000)
          showWarning = false;
        // The warning window is two seconds wide, so a one-second tick still lands inside it even
        // if a sleep runs long.
        if (inactivePeriod > this.applet.warnIdleTimeout * 1000 && inactivePeriod < (
            this.applet.warnIdleTimeout + 2) * 1000 && !showWarning && this.applet.idleWarned) {
          showWarning = true;
          // Whole minutes remain, rounded down: idleTimeout 900 with a warning at 780 gives 2.
          // Less than 60 seconds gives 0.
          int timeLeft = (this.applet.idleTimeout - this.applet.warnIdleTimeout) / 60;
          String minutes = "";
          String warningMessage = "";
          if (timeLeft == 0)
            warningMessage = "Your session will timeout in less than one minute.";
          else if (timeLeft == 1)
            warningMessage = "Your session will timeout in " + timeLeft +
                " minute.";
          else
            warningMessage = "Your session will timeout in " + timeLeft +
                " minutes.";
          unlimited.filebrowser.MessageBox.show(this.applet.findFrame(),"Session Timeout Warning",
                              warningMessage,false);
        }
        // A suppressed timeout is checked again on every tick; a showing transfer dialog suppresses
        // it. Clearing the run flag first ends the loop, and transfers stop before the disconnect.
        if (inactivePeriod > this.applet.idleTimeout * 1000 && this.applet.idleWarned) {
          if (!this.applet.isDialogShowing()) {
            this.applet.idleWarned = false;
            showWarning = true;
            this.applet.stopTransfers();
            this.applet.disconnect();
            this.applet.openIdleTimeoutUrl();
            unlimited.filebrowser.MessageBox.show(this.applet.findFrame(),"Session Timeout",
                                "Your session has timed out, and you have been disconnected",false);
          }
        }
      }
    }
  }

}
