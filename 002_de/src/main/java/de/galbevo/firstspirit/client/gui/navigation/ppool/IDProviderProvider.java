package de.galbevo.firstspirit.client.gui.navigation.ppool;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Provides an IDProvider
 */
public interface IDProviderProvider {
  /**
   * Returns the represented element
   *
   * @return the element
   */
  IDProvider getElement();

}
