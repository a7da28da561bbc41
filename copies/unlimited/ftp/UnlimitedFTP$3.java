/*
 * Button action that hides its grandparent container and logs any failure.
 */
package unlimited.ftp;

import unlimited.ui.ActionButton;

class UnlimitedFTP$3 extends ActionButton {

  private final unlimited.ftp.UnlimitedFTP this$0;

  UnlimitedFTP$3(UnlimitedFTP ftp,java.lang.String string) {
    super(string);
    this.this$0 = ftp;
  }

  public void execute() {
    try {
      // With no grandparent this throws NullPointerException, which gets logged.
      getParent().getParent().setVisible(false);
    } catch (Exception e) {
      this.this$0.logArea.append(e.toString());
    }
  }

}
