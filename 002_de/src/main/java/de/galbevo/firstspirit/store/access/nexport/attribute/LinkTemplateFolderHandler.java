/*
 * Records nothing for link template folders on export. On import, adjust only checks placement: a
 * folder with no parent must be imported under a link templates root. Otherwise it throws
 * IllegalArgumentException naming this handler and the parent's class, and the element is never
 * changed.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplates;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.templatestore.LinkTemplateFolderImpl;

import java.io.IOException;
import java.util.Map;

public class LinkTemplateFolderHandler implements ElementAttributeHandler<LinkTemplateFolderImpl> {
  @Override
  public Class<LinkTemplateFolderImpl> getTargetClass() {
    return LinkTemplateFolderImpl.class;
  }

  /**
   * No info-map entries are written for link template folders.
   */
  @Override
  public void export(final ZipInfoMap infoMap, final LinkTemplateFolderImpl element) {
  }

  @Override
  public void adjust(final ImportIdMap idMap, final Map<String, String> infoMap, final LinkTemplateFolderImpl element, final StoreElement parent) throws IOException {
    // When the element has no parent, parent is dereferenced through getClass(), so it must be
    // non-null in that case.
    if (element.getParent() == null && !LinkTemplates.class.isAssignableFrom(parent.getClass())) {
      throw new IllegalArgumentException("Export data not compatible: " + getClass().getName() + ", parent: " + parent.getClass().getName());
    }
  }
}
