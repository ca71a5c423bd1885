package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * General interface that allows pulse to examine the internal model references of the
 * knowledge base but without quantity in any way.
 *
 */
public interface ModelReferencesJournal
{
  /**
   * Registers an element to the list of tracked elements.
   *
   * @param element element to register
   */
  void addModelElement( final IDProvider element );
}
