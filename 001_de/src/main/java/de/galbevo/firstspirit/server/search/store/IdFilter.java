/*
 * Filter stage that keeps only search results whose store-element id is in the given set; the set
 * is held by reference, not copied, so later changes by the caller affect filtering.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.SearchResultDTO;

import java.util.Set;

public class IdFilter extends AbstractFilterStage<SearchResultDTO> {

  final Set<Long> _ids;

  IdFilter(final SearchEnvironment env, final Set<Long> ids) {
    super(env);
    _ids = ids;
  }

  @Override
  protected boolean accept(SearchResultDTO dto) {
    return _ids.contains(((StoreElementResultDTO) dto).getId());
  }
}
