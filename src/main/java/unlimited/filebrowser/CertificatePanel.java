package unlimited.filebrowser;

import unlimited.dialog.TextLabel;

/**
 * Shows the connection's security information, word-wrapped to the dialog it is placed in.
 */
public class CertificatePanel extends TextLabel {

  public CertificatePanel(String info) {
    super(info);
  }
}
