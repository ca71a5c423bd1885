/*
 * Records nothing for sections on export. On import, adjust has the section remap its attributes
 * through the id map only.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.pagestore.Content2SectionImpl;

import java.io.IOException;
import java.util.Map;

public class Content2SectionHandler implements ElementAttributeHandler<Content2SectionImpl> {
  @Override
  public Class<Content2SectionImpl> getTargetClass() {
    return Content2SectionImpl.class;
  }

  /**
   * No info-map entries are written for sections.
   */
  @Override
  public void export(final ZipInfoMap infoMap, final Content2SectionImpl element) {
  }

  @Override
  public void adjust(final ImportIdMap idMap, final Map<String, String> infoMap, final Content2SectionImpl element, final StoreElement targetRootParent) throws IOException {
    // Only the id map is passed; the info map and the target parent are not used here.
    element.adjustAttributes(idMap);
  }
}
