package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.Store;

/**
 * Specialist providing access to the stores.
 */
public interface StoreAgent
{
  /**
   * Type information for {@link SpecialistsBroker#requestSpecialist(SpecialistType)}.
   */
  SpecialistType<StoreAgent> TYPE = new SpecialistType<StoreAgent>() {
  };

  /**
   * Returns the store of the given type.
   *
   * @param type The type of the store to be returned.
   */
  Store getStore(Store.Type type);


  /**
   * Returns the store of the given type.
   *
   * @param type    The type of the store to be returned.
   * @param release Set {@code true} to get the release version of the store.
   */
  Store getStore(Store.Type type, boolean release);
}
