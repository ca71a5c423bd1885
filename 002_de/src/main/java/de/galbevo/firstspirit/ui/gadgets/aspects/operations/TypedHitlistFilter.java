package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Takes a selection and hitlist filter and filters a hit-list in by applying the navigation and selection rules.
 * @see SelectionFilter
 */
public class TypedHitlistFilter extends de.galbevo.common.TypedFilter<IDProvider>{

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = 6860653627943861282L;

  private final Filter.TypedFilter<IDProvider> _selectionFilter;
  private final Filter<IDProvider> _hitlistFilter;

  public TypedHitlistFilter(final Filter.TypedFilter<IDProvider> selectionFilter, final Filter<IDProvider> hitlistFilter) {
    super(IDProvider.class);
    _selectionFilter = selectionFilter;
    _hitlistFilter = hitlistFilter;
  }

  public boolean accept(final IDProvider element) {
    // The hitlist filter runs first; a null filter on either side counts as accepting.
    if(_hitlistFilter != null && !_hitlistFilter.accept(element)) return false;
    return _selectionFilter == null || _selectionFilter.accept(element);
  }
}
