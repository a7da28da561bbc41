package unlimited.ftp;

import java.util.EventObject;

public class FtpEvent extends EventObject {

  /**
   * Event kinds read back through getEventType. EventObject rejects a null source. The engine
   * fires TYPE_REMOTE_CHANGED when the remote list is to be refreshed, TYPE_LOCAL_CHANGED when the
   * local list is and TYPE_DISCONNECTED when the connection was lost.
   */
  public static int TYPE_REMOTE_CHANGED = 0;
  public static int TYPE_DISCONNECTED = 1;
  public static int TYPE_LOCAL_CHANGED = 2;

  private int type;

  public FtpEvent(Object o,int type) {
    super(o);
    this.type = type;
  }

  public int getEventType() {
    return type;
  }

}
