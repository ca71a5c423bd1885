package de.galbevo.firstspirit.common;

/**
 * Lets callers check whether an object is set and valid before using it.
 */
public interface SetAware {

  /**
   * Returns whether the this-Pointer is set and valid.
   * @return true if set and valid.
   */
  public boolean isSet();
}
