package de.galbevo.common;

/**
 * Cloneable interface of an object.
 * @param <T> Type of the concrete class to override.
 */
public interface Cloneable<T> extends java.lang.Cloneable {

  /**
   * Clones/copies the implementing object.
   *
   * @return Object of type {@code T} the clone object.
   */
  T clone();

}
