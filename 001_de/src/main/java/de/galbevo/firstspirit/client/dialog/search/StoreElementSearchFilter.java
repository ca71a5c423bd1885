package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.access.store.Store;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * Filter to restrict the set of elements by a set of element ids per store type.
 */
public class StoreElementSearchFilter extends AbstractSearchFilter<Map<Store.Type, Set<Long>>>
{
  /**
   * Starts with an empty map keyed by store type, each value holding element ids.
   */
  public StoreElementSearchFilter(final String name)
  {
    super(name);

    set(new EnumMap<Store.Type, Set<Long>>(Store.Type.class));
  }

  @Override
  public void visit(final SearchFilterVisitor visitor)
  {
    visitor.visit(this);
  }
}
