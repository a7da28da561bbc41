/*
 * Declares an observable state for subclasses to fill in, reporting progress both for the current
 * file and over the whole run (percent, rate, elapsed time and byte counts), along with cancel and
 * abort flags.
 */
package unlimited.support;

import java.util.Observable;

/**
 * Observers are notified only when a subclass calls setChanged and then notifyObservers.
 */
public abstract class PlaybackState extends Observable {
  public abstract boolean isCancelled();

  public abstract boolean isAborted();

  /**
   * The only setter here; every other member is a query.
   */
  public abstract void setEnabled(boolean state);

  public abstract int getFilePercent();

  public abstract double getFileRate();

  public abstract double getFileElapsed();

  public abstract int getTotalPercent();

  public abstract int getSize();

  public abstract int getFileNumber();

  public abstract String getName();

  public abstract long getTotalBytes();

  public abstract long getTotalDoneBytes();

  public abstract long getFileSize();

  public abstract long getTime();

  public abstract double elapsedSeconds();

  public abstract double getTotalRate();
}
