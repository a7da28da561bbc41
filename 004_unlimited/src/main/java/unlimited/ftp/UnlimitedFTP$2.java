package unlimited.ftp;

class UnlimitedFTP$2 extends Thread {

  private final unlimited.ftp.UnlimitedFTP this$0;

  UnlimitedFTP$2(UnlimitedFTP ftp) {
    this.this$0 = ftp;
  }

  /**
   * Refreshes status every two seconds until statusPolling turns false. An interrupted sleep is
   * ignored.
   */
  public void run() {
    while (this.this$0.statusPolling) {
      this.this$0.updateStatus();
      try {
        Thread.sleep(2000);
      } catch (Exception e) {
      }
    }
  }

}
