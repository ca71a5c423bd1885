package de.galbevo.firstspirit.service.profile;

import de.galbevo.firstspirit.access.store.Store;

/**
 * Service to profile operations on the repository.
 */
public interface ProfilingService
{
  /**
   * Iterates over all store elements of the given parent with the given type for a fixed amount of time.
   * 
   * @param id The id of the parent element whose children should be iterated.
   * @param type The type of elements to iterate.
   * @param millis The length of the time to iterate in milliseconds.
   * @return The number of iterated elements.
   */
  public long iterateStoreElements ( long id, Store.Type type, long millis );
}
