/*
 * Keeps an integer gauge in an AtomicInteger, so threads can raise, lower and read it without
 * locks.
 */
package de.galbevo.common.util;

import java.util.concurrent.atomic.AtomicInteger;

public class GaugeImpl implements Gauge {

  private final AtomicInteger _value = new AtomicInteger();

  @Override
  public void dec() {
    _value.decrementAndGet();
  }

  @Override
  public void dec(int val) {
    // The amount is negated, so dec(3) on a value of 5 leaves 2.
    _value.addAndGet(-val);
  }

  @Override
  public int get() {
    return _value.get();
  }

  @Override
  public void inc() {
    _value.incrementAndGet();
  }

  public void inc(int val) {
    _value.addAndGet(val);
  }
}
