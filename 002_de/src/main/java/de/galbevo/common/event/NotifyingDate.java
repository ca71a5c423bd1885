/*
 * Extends Date so that changes to its time reach ValueChangeListeners. setTime is the one place
 * that notifies: each deprecated field setter computes the new time on a separate Date copy and
 * hands it to setTime, which passes the old and new milliseconds as Longs with a null feature.
 */
package de.galbevo.common.event;

import java.util.Date;

/**
 * Class representing a {@link Date} that supports value change notifications. 
 *
 */
public class NotifyingDate extends Date implements ValueChangeNotifier {
  private static final long serialVersionUID = 4441997315344787849L;

  /**
   * Transient and rebuilt on first use by getNotifier, so listeners do not survive serialization.
   */
  private transient SimpleValueChangeNotifier _notifier;
  
  public NotifyingDate(final long milliseconds) {
    super(milliseconds);
  }

  public NotifyingDate() {
    super();
  }

  @Override
  public void setTime(long time) {
    // The old time is read before the super call; listeners get an event only when the new time
    // differs, since the notifier drops equal values.
    long oldValue = getTime();
    super.setTime(time);

    notifyListeners(oldValue);
  }

  /**
   * Deprecated.
   */
  @Deprecated
  @Override
  public void setDate(int date) {
    // Working on a copy lets Date's own field arithmetic, such as a day past the month's end
    // rolling into the next month, decide the new time while this object changes only through
    // setTime.
    Date aDate = new Date(getTime());
    //noinspection deprecation
    aDate.setDate(date);
    setTime(aDate.getTime());
  }

  /**
   * Deprecated.
   */
  @Deprecated
  @Override
  public void setHours(int hours) {
    Date aDate = new Date(getTime());
    //noinspection deprecation
    aDate.setHours(hours);
    setTime(aDate.getTime());
  }

  /**
   * Deprecated.
   */
  @Deprecated
  @Override
  public void setMinutes(int minutes) {
    Date aDate = new Date(getTime());
    //noinspection deprecation
    aDate.setMinutes(minutes);
    setTime(aDate.getTime());
  }

  /**
   * Deprecated.
   */
  @Deprecated
  @Override
  public void setMonth(int month) {
    Date aDate = new Date(getTime());
    //noinspection deprecation
    aDate.setMonth(month);
    setTime(aDate.getTime());
  }

  /**
   * Deprecated.
   */
  @Deprecated
  @Override
  public void setSeconds(int seconds) {
    Date aDate = new Date(getTime());
    //noinspection deprecation
    aDate.setSeconds(seconds);
    setTime(aDate.getTime());
  }

  /**
   * Deprecated.
   */
  @Deprecated
  @Override
  public void setYear(int year) {
    Date aDate = new Date(getTime());
    //noinspection deprecation
    aDate.setYear(year);
    setTime(aDate.getTime());
  }

  public SimpleValueChangeNotifier getNotifier() {
    if (_notifier == null) {
      _notifier = new SimpleValueChangeNotifier(this);
    }

    return _notifier;
  }

  @Override
  public void addChangeListener(ValueChangeListener listener) {
    getNotifier().addChangeListener(listener);
  }

  @Override
  public void removeChangeListener(ValueChangeListener listener) {
    getNotifier().removeChangeListener(listener);
  }

  protected void notifyListeners(long oldValue) {
    getNotifier().notifyListeners(null, oldValue, getTime());
  }
}
