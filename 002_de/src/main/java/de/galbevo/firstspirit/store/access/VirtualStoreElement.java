package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Interface for VirtualElements. <p>Provides a method to obtain the owner element.</p>
 */
public interface VirtualStoreElement {
  /**
   * Get owner element of virtual element.
   * @return associated {@link IDProvider}
   */
  IDProvider getOwnerElement();
}
