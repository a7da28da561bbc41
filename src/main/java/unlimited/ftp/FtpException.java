/*
 * IOException subtype with a message, constructible only within unlimited.ftp.
 */
package unlimited.ftp;

import java.io.IOException;

public class FtpException extends IOException {

  FtpException(String message) {
    super(message);
  }
}
