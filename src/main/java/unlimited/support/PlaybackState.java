package unlimited.support;

import java.util.Observable;

/**
 * Observers are notified only when a subclass calls setChanged and then notifyObservers.
 */
public abstract class PlaybackState extends Observable {
  public abstract boolean isCancelled();

  public abstract boolean isAborted();

  public abstract void setEnabled(boolean state);

  public abstract int getIndex();

  public abstract double getRate();

  public abstract double getCurrentElapsed();

  public abstract int getCount();

  public abstract int getSize();

  public abstract int getLimit();

  public abstract String getName();

  public abstract long getStart();

  public abstract long getEnd();

  public abstract long getPosition();

  public abstract long getTime();

  public abstract double elapsedSeconds();

  public abstract double getScale();
}
