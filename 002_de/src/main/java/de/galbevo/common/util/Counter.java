package de.galbevo.common.util;

/**
 * A counter.
 */
public interface Counter {

  /**
   * The actual counter value.
   */
  int get();

  /**
   * Increment the counter value.
   */
  void inc();

  /**
   * Increment the counter by the given value.
   */
  void inc(int i);
}
