/*
 * Accepts a result when its own id, its store's long id, or the long id of the element or any
 * ancestor is in the id set. Listing a folder or a store therefore also selects everything below
 * it.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.SearchResultDTO;

import java.util.Set;

public class RecursiveIdFilter extends IdFilter
{
  RecursiveIdFilter(final SearchEnvironment env, final Set<Long> ids)
  {
    super(env, ids);
  }


  @Override
  protected boolean accept(final SearchResultDTO dto)
  {
    final StoreElementResultDTO storeElementResultDTO = (StoreElementResultDTO) dto;
    if (_ids.contains(storeElementResultDTO.getId()))
      return true;

    final Long storeId = getUserService().getStore(storeElementResultDTO.getStoreType(), false).getLongID();
    if (_ids.contains(storeId))
      return true;

    // Starts at the element itself and follows getParent until null; an element that does not
    // resolve skips this loop.
    for (IDProvider element = getStoreElement(storeElementResultDTO); element != null; element = element.getParent())
    {
      if (_ids.contains(element.getLongID()))
        return true;
    }
    return false;
  }
}
