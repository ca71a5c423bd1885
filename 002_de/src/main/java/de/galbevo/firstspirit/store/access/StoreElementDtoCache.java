/*
 * Defines the DTO-level operations that StoreElementCacheImpl delegates to, whose returned DTOs
 * the cache uses to clear its negative marks.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.WriteLockedException;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.Revision;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface StoreElementDtoCache
{
  /**
   * Retrieves the DTOs for the given IDs.
   */
  List<StoreElementDTO> loadElements(DefaultStoreRoot root, List<Long> ids);

  /**
   * Retrieves the DTOs for given element ids and source revisions (may be -1).
   */
  List<StoreElementDTO> loadElements(DefaultStoreRoot root, Map<Long, Long> id2revision);

  StoreElementDTO loadElement(DefaultStoreRoot root, long id) throws ElementNotFoundException, IOException;

  StoreElementDTO saveElement(DefaultStoreRoot root, Revision revision, StoreElementDTO dto) throws ElementNotFoundException, IOException;

  StoreElementDTO insertElement(DefaultStoreRoot root, Revision revision, long parentId, StoreElementDTO elementDTO, long nextSiblingId, boolean unifyRefNames) throws ElementNotFoundException, LockedException, WriteLockedException;

  StoreElementDTO cloneElement(DefaultStoreRoot root, Revision revision, StoreElementDTO parent, long elementId, Revision oldRevision) throws ElementNotFoundException, IOException;

  /**
   * Called by StoreElementCacheImpl.removeStoreElements after it evicts the same IDs from its own
   * caches.
   */
  void removeStoreElements(final List<Long> ids);

  /**
   * Called for every DTO passed to StoreElementCacheImpl.refresh, including when dtoCacheOnly is
   * set.
   */
  void storeElementUpdated(StoreElementDTO dto);
}
