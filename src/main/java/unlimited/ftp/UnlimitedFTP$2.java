package unlimited.ftp;

class UnlimitedFTP$2 extends Thread {

  private final unlimited.ftp.UnlimitedFTP applet;

  UnlimitedFTP$2(UnlimitedFTP ftp) {
    this.applet = ftp;
  }

  /**
   * Looks for new drives every two seconds until running turns false. An interrupted sleep is
   * ignored.
   */
  public void run() {
    while (this.applet.running) {
      this.applet.enableDragDropNow();
      try {
        Thread.sleep(2000);
      } catch (Exception e) {
      }
    }
  }

}
