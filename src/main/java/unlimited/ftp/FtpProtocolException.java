/*
 * FtpException subtype whose constructor only unlimited.ftp classes can call.
 */
package unlimited.ftp;

public class FtpProtocolException extends FtpException {

  FtpProtocolException(String message) {
    super(message);
  }

}
