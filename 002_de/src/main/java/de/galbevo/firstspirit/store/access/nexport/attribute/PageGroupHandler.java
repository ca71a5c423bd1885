/*
 * Records nothing for page groups on export. On import, adjust has the page group remap its
 * attributes through the id map only.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.sitestore.PageGroupImpl;

import java.io.IOException;
import java.util.Map;

public class PageGroupHandler implements ElementAttributeHandler<PageGroupImpl> {
  @Override
  public Class<PageGroupImpl> getTargetClass() {
    return PageGroupImpl.class;
  }

  @Override
  public void export(final ZipInfoMap infoMap, final PageGroupImpl element) {
    // intentional empty
  }

  @Override
  public void adjust(final ImportIdMap idMap, final Map<String, String> infoMap, final PageGroupImpl element, final StoreElement parent) throws IOException {
    // The info map and the parent are not used for page groups, and no placement check is made.
    element.adjustAttributes(idMap);
  }
}
