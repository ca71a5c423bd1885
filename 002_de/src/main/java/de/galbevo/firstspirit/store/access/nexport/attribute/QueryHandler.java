/*
 * Records nothing for queries on export. On import, adjust only checks placement: a query with no
 * parent must be imported under a schema. Otherwise it throws IllegalArgumentException naming this
 * handler and the parent's class. A query that passes is left unchanged.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.templatestore.QueryImpl;

import java.io.IOException;
import java.util.Map;

public class QueryHandler implements ElementAttributeHandler<QueryImpl> {
  @Override
  public Class<QueryImpl> getTargetClass() {
    return QueryImpl.class;
  }

  @Override
  public void export(final ZipInfoMap infoMap, final QueryImpl element) {
    // intentional empty
  }

  @Override
  public void adjust(final ImportIdMap idMap, final Map<String, String> infoMap, final QueryImpl element, final StoreElement parent) throws IOException {
    // A query that already has a parent passes without looking at parent; isAssignableFrom also
    // accepts subclasses of Schema.
    if (element.getParent() == null && !Schema.class.isAssignableFrom(parent.getClass())) {
      throw new IllegalArgumentException("Export data not compatible: " + getClass().getName() + ", parent: " + parent.getClass().getName());
    }
  }
}
