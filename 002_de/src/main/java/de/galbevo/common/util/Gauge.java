package de.galbevo.common.util;

/**
 * A gauge represents a rising and falling quantity (like rising and falling bars in a row) whereas a {@link Counter}
 * represents a rising quantity only which gets reset on some condition (like an odometer).
 */
public interface Gauge extends Counter {
  /**
   * Decrements the gauge value.
   */
  void dec();

  /**
   * Decrements the gauge value.
   *
   * @param delta The delta to subtract.
   */
  void dec(int delta);
}
