/*
 * Abstract Observable for an option's state: subclasses answer running, done, failed and cancelled
 * queries, set activity and implement fireChanged.
 */
package unlimited.support;

import java.util.Observable;

public abstract class OptionState extends Observable {
  public abstract void fireChanged();
  public abstract void setActive(boolean active);
  public abstract boolean isDone();
  public abstract boolean isFailed();
  public abstract boolean isRunning();
  public abstract boolean isCancelled();
}
