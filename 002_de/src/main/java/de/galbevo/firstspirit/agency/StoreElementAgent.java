package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.store.access.AccessDeniedException;

/**
 * loadStoreElement signals denied access with AccessDeniedException. loadReference returns null
 * for an unknown or unsupported reference prefix and for a missing element.
 */
public interface StoreElementAgent
{
  /**
   * Type information for {@link SpecialistsBroker#requestSpecialist(SpecialistType)}.
   */
  SpecialistType<StoreElementAgent> TYPE = new SpecialistType<StoreElementAgent>() {
  };
  
  /**
   * Retrieves the store element with the given UID from the specified store.
   */
  IDProvider loadStoreElement(final String uid, final IDProvider.UidType uidType, final boolean release)
      throws AccessDeniedException;
  
  /**
   * Loads a reference with respect to its prefix.
   */
  Referenceable loadReference(final String reference, final boolean release);

}
