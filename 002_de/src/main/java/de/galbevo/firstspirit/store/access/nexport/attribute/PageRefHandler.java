/*
 * Records nothing for page references on export. On import, adjust has the reference remap its
 * attributes from the id map, the info map and its target parent.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.sitestore.PageRefImpl;

import java.io.IOException;
import java.util.Map;

public class PageRefHandler implements ElementAttributeHandler<PageRefImpl> {
  @Override
  public Class<PageRefImpl> getTargetClass() {
    return PageRefImpl.class;
  }

  @Override
  public void export(final ZipInfoMap infoMap, final PageRefImpl element) {
    // intentional empty
  }

  @Override
  public void adjust(final ImportIdMap idMap, final Map<String, String> infoMap, final PageRefImpl element, final StoreElement parent) throws IOException {
    // No placement check is made; the parent is passed straight to the element.
    element.adjustAttributes(idMap, infoMap, parent);
  }
}
