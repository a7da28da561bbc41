package unlimited.ftp;

import java.util.EventObject;

public class FtpEvent extends EventObject {

  /**
   * Event kinds read back through getEventType. EventObject rejects a null source.
   */
  public static int REFRESH = 0;
  public static int CONNECTION_LOST = 1;
  public static int DIR_CHANGED = 2;

  private int type;

  public FtpEvent(Object o,int type) {
    super(o);
    this.type = type;
  }

  public int getEventType() {
    return type;
  }

}
