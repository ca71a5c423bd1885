package de.galbevo.common;

import java.lang.ref.Reference;

/**
 * Interface for creation of soft or weak references for caches.
 * 
 */
public interface ReferenceFactory<T>
{
  /**
   * Creates a weak or soft reference depending on the implementation for the supplied object.
   * 
   * @param t
   *          The element that should be referenced.
   * @return The appropriate reference.
   */
  public Reference<T> create(T t);
}
