package de.galbevo.common.util;

/**
 * Wraps a value that is not supported directly.
 *
 */
public interface UnsupportedValue {

  /**
   * Returns the wrapped value as is.
   */
  public Object getUnsupportedValue();

}
