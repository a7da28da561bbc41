/*
 * Button action that hides the container two levels up, logging failures.
 */
package unlimited.ftp;

import unlimited.ui.ActionButton;

class UnlimitedFTP$4 extends ActionButton {

  private final unlimited.ftp.UnlimitedFTP this$0;

  UnlimitedFTP$4(UnlimitedFTP ftp,java.lang.String string) {
    super(string);
    this.this$0 = ftp;
  }

  public void execute() {
    try {
      // A missing parent throws NullPointerException, caught and appended below.
      getParent().getParent().setVisible(false);
    } catch (Exception e) {
      this.this$0.logArea.append(e.toString());
    }
  }

}
