/*
 * Holds a value until a deadline fixed at construction, after which get returns null for good. The
 * deadline is an absolute System.nanoTime value; for example, 500 ms means now plus 500,000,000
 * ns.
 */
package de.galbevo.common.util;

import java.util.concurrent.TimeUnit;

/**
 * A reference that is cleared once its timeout has elapsed.
 *
 */
public class TimedReference<T> {

  public static <T,E extends T> TimedReference<T> create(E referent, long timeout_in_millis) {
    return new TimedReference<T>(referent, timeout_in_millis, TimeUnit.MILLISECONDS);
  }

  public static <T,E extends T> TimedReference<T> create(E referent, long timeout, TimeUnit timeUnit) {
    return new TimedReference<T>(referent, timeout, timeUnit);
  }

  private final long _nanoTimeout;
  private T _referent;

  protected TimedReference(T referent, long timeout_in_millis) { this(referent, timeout_in_millis, TimeUnit.MILLISECONDS); }
  protected TimedReference(T referent, long timeout, TimeUnit timeUnit) {
    _nanoTimeout = timeUnit.toNanos(timeout) + System.nanoTime();
    _referent    = referent;
  }

  public T get() {
    // Because of the strict comparison, the value is still returned at exactly the deadline; once
    // cleared, it stays null.
    if (_referent != null && System.nanoTime() > _nanoTimeout) {
      _referent = null;
    }

    return _referent;
  }

}
