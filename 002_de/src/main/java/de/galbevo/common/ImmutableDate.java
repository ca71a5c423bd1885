package de.galbevo.common;

import java.util.Date;

/**
 * Implements the functions of an immutable date type based on {@link Date}.
 */
public class ImmutableDate extends Date {

  /** Serial Version UID. */
  private static final long serialVersionUID = 1L;

  /**
   * Delegates to {@link Date#Date()}.
   */
  public ImmutableDate() {
    // Captures the current time once. The value never advances afterwards.
    super();
  }

  /**
   * @param date Delegates to {@link Date#Date(long)}.
   */
  public ImmutableDate(final long date) {
    // Milliseconds since the Unix epoch.
    super(date);
  }

  /**
   * @param year Delegates to {@link Date#Date(int, int, int)}.
   * @param month Delegates to {@link Date#Date(int, int, int)}.
   * @param date Delegates to {@link Date#Date(int, int, int)}.
   */
  public ImmutableDate(final int year, final int month, final int date) {
    // Deprecated Date constructor: the year counts from 1900, the month runs from 0 to 11, and
    // both are read in the default time zone.
    super(year, month, date);
  }

  /**
   * @param year Delegates to {@link Date#Date(int, int, int, int, int)}.
   * @param month Delegates to {@link Date#Date(int, int, int, int, int)}.
   * @param date Delegates to {@link Date#Date(int, int, int, int, int)}.
   * @param hrs Delegates to {@link Date#Date(int, int, int, int, int)}.
   * @param min Delegates to {@link Date#Date(int, int, int, int, int)}.
   */
  public ImmutableDate(final int year, final int month, final int date, final int hrs, final int min) {
    super(year, month, date, hrs, min);
  }

  /**
   * @param year Delegates to {@link Date#Date(int, int, int, int, int, int)}.
   * @param month Delegates to {@link Date#Date(int, int, int, int, int, int)}.
   * @param date Delegates to {@link Date#Date(int, int, int, int, int, int)}.
   * @param hrs Delegates to {@link Date#Date(int, int, int, int, int, int)}.
   * @param min Delegates to {@link Date#Date(int, int, int, int, int, int)}.
   * @param sec Delegates to {@link Date#Date(int, int, int, int, int, int)}.
   */
  public ImmutableDate(final int year, final int month, final int date, final int hrs, final int min, final int sec) {
    super(year, month, date, hrs, min, sec);
  }

  /**
   * @param s Delegates to {@link Date#Date(String)}.
   */
  public ImmutableDate(final String s) {
    // Parses with the deprecated Date.parse rules and throws IllegalArgumentException for text it
    // cannot read.
    super(s);
  }

  /**
   * Not supported, the date is immutable.
   */
  @Override
  public void setTime(final long time) {
    // Every public setter of Date is overridden to throw here, so the value can only change
    // through _setTime.
    throw new UnsupportedOperationException("setTime(long) not supported - immutable date class");
  }

  /**
   * Sets the time internally, bypassing the immutability.
   */
  final void _setTime(final long time) {
    // Package-private way around the throwing override that calls Date's own setter. Code in this
    // package can still change an instance, so the value is fixed only for callers outside it.
    super.setTime(time);
  }

  /**
   * Not supported, the date is immutable.
   */
  @Override
  public void setYear(final int year) {
    throw new UnsupportedOperationException("setYear(int) not supported - immutable date class");
  }

  /**
   * Not supported, the date is immutable.
   */
  @Override
  public void setMonth(final int month) {
    throw new UnsupportedOperationException("setMonth(int) not supported - immutable date class");
  }

  /**
   * Not supported, the date is immutable.
   */
  @Override
  public void setDate(final int date) {
    throw new UnsupportedOperationException("setDate(date) not supported - immutable date class");
  }

  /**
   * Not supported, the date is immutable.
   */
  @Override
  public void setHours(final int hours) {
    throw new UnsupportedOperationException("setHours(int) not supported - immutable date class");
  }

  /**
   * Not supported, the date is immutable.
   */
  @Override
  public void setMinutes(final int minutes) {
    throw new UnsupportedOperationException("setMinutes(int) not supported - immutable date class");
  }

  /**
   * Not supported, the date is immutable.
   */
  @Override
  public void setSeconds(final int seconds) {
    throw new UnsupportedOperationException("setSeconds(int) not supported - immutable date class");
  }
}
