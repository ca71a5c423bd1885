/*
 * Records nothing for schemas on export. On import, adjust only checks placement: a schema with no
 * parent must be imported under a schema folder or the schemes root. Otherwise it throws
 * IllegalArgumentException naming this handler and the parent's class, and the element is not
 * changed.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.SchemaFolder;
import de.galbevo.firstspirit.access.store.templatestore.Schemes;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;

import java.io.IOException;
import java.util.Map;

public class SchemaHandler implements ElementAttributeHandler<SchemaImpl> {
  @Override
  public Class<SchemaImpl> getTargetClass() {
    return SchemaImpl.class;
  }

  @Override
  public void export(final ZipInfoMap infoMap, final SchemaImpl element) {
    // intentional empty
  }

  @Override
  public void adjust(final ImportIdMap idMap, final Map<String, String> infoMap, final SchemaImpl element, final StoreElement parent) throws IOException {
    // A parentless schema placed under a class implementing SchemaFolder or Schemes passes; any
    // other parent type throws, and an element that already has a parent is not checked.
    if (element.getParent() == null && !SchemaFolder.class.isAssignableFrom(parent.getClass()) && !Schemes.class.isAssignableFrom(parent.getClass())) {
      throw new IllegalArgumentException("Export data not compatible: " + getClass().getName() + ", parent: " + parent.getClass().getName());
    }
  }
}
