package de.galbevo.common;

/**
 * An interface which defines a concrete delegate.
 *
 */
public interface Delegating {
  /**
   * @return Interface/Class of the delegable object.
   */
  Class<?> getDelegateType();
}
