/*
 * Holds one integer in an AtomicInteger, so each increment, decrement and read is atomic across
 * threads; nothing bounds the value, so it can go negative.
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
  public void dec(int delta) {
    _value.addAndGet(-delta);
  }

  @Override
  public int get() {
    return _value.get();
  }

  @Override
  public void inc() {
    _value.incrementAndGet();
  }

  @Override
  public void inc(int value) {
    _value.addAndGet(value);
  }
}
