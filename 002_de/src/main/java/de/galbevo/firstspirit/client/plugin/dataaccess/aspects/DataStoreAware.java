package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.access.store.Store;

/**
 * Public interface for signaling the type of store objects.
 *
 */
public interface DataStoreAware<D>
{
  /**
   * The session aspect type indicating whether the data object is meant to be contained to the preview or release store.
   */
  static final SessionAspectType<DataStoreAware> TYPE = SessionAspectType.create( DataStoreAware.class );

  /**
   * Returns the store this data object is meant to be contained to.
   *
   * @param data data object to get store for
   * @return the store this data object is meant to be contained to
   */
  Store.Type getStoreType( D data );
}
