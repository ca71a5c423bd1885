/*
 * Lets a search result pass only when its store element is accepted by every typed filter in the
 * list. A null or empty list passes everything without loading the element, and a result whose
 * element cannot be resolved is dropped.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.SearchResultDTO;

import java.util.List;

/**
 * <p>TypedFilterStage class.</p>
 */
public class TypedFilterStage extends AbstractFilterStage<SearchResultDTO> {

  private final List<Filter.TypedFilter<IDProvider>> _filter;

  /**
   * <p>Constructor for TypedFilterStage.</p>
   *
   * @param environment a {@link SearchEnvironment} object.
   * @param filter a list of {@link de.galbevo.common.util.Filter} objects.
   */
  public TypedFilterStage(final SearchEnvironment environment, final List<Filter.TypedFilter<IDProvider>> filter) {
    super(environment);
    _filter = filter;
  }

  /** {@inheritDoc} */
  @Override
  protected boolean accept(final SearchResultDTO obj) {
    if (_filter == null || _filter.isEmpty()) return true;
    final IDProvider element = getStoreElement((StoreElementResultDTO)obj);
    if (element != null) {
      for (final Filter.TypedFilter<IDProvider> filter : _filter) {
        // The first filter that rejects the element ends the check.
        if (!filter.accept(element)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }
}
