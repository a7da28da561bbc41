package unlimited.ftp;

class UnlimitedFTP$2 extends Thread {

  private final unlimited.ftp.UnlimitedFTP this$0;

  UnlimitedFTP$2(UnlimitedFTP ftp) {
    this.this$0 = ftp;
  }

  /**
   * Looks for new drives every two seconds until running turns false. An interrupted sleep is
   * ignored.
   */
  public void run() {
    while (this.this$0.running) {
      this.this$0.enableDragDropNow();
      try {
        Thread.sleep(2000);
      } catch (Exception e) {
      }
    }
  }

}
