package unlimited.ftp;

import java.util.EventObject;

public class FtpEvent extends EventObject {

  /**
   * Event kinds read back through getEventType. EventObject rejects a null source. The engine
   * fires TYPE_CONNECTED when the remote list is to be refreshed, TYPE_ERROR when the local list is
   * and TYPE_DISCONNECTED when the connection was lost.
   */
  public static int TYPE_CONNECTED = 0;
  public static int TYPE_DISCONNECTED = 1;
  public static int TYPE_ERROR = 2;

  private int type;

  public FtpEvent(Object o,int type) {
    super(o);
    this.type = type;
  }

  public int getEventType() {
    return type;
  }

}
