package unlimited.support;

import java.util.Observable;

/**
 * Observers hear changes only after a subclass calls setChanged and notifyObservers.
 */
public abstract class OptionState extends Observable {
  public abstract void reset();
  public abstract void setActive(boolean active);
  public abstract boolean isBusy();
  public abstract boolean isLocked();
  public abstract boolean isVisible();
  public abstract boolean isEnabled();
}
