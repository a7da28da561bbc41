/*
 * FtpException subtype that only unlimited.ftp code can construct.
 */
package unlimited.ftp;

public class FtpCommandException extends FtpException {

  FtpCommandException(String message) {
    super(message);
  }
}
