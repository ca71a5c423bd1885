/*
 * Handles attributes shared by every store element. On export, an ID provider that FeatureUtil
 * reports as hierarchic gets a "HierarchicElement" flag in the info map. On import, adjust sets a
 * fixed list of lock, colour, task and release attributes to null on the element, and does the
 * same for "pp" on package pool items. getTargetClass ties the handler to AbstractStoreElement.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;

import java.util.Map;

public class AbstractElementHandler implements ElementAttributeHandler<AbstractStoreElement> {
  /**
   * Names cleared by adjust on every element this handler receives, so a name added here is
   * cleared for all of them.
   */
  private static final String[] REMOVE_ATTRIBUTES = new String[]{"writeLock", "color", "tasks", "releaseRevision", "releasedby", "release"};

  @Override
  public Class<AbstractStoreElement> getTargetClass() {
    return AbstractStoreElement.class;
  }

  @Override
  public void export(final ZipInfoMap infoMap, final AbstractStoreElement element) {
    if (element instanceof IDProvider) {
      final IDProvider idProvider = (IDProvider) element;

      if (FeatureUtil.isHierarchic(idProvider)) {
        // Stored as the string "true"; non-hierarchic elements and non-ID providers get no key at
        // all, so the key's absence means not hierarchic.
        infoMap.put("HierarchicElement", String.valueOf(true));
      }
    }
  }

  @Override
  public void adjust(final ImportIdMap idMap, final Map<String, String> infoMap, final AbstractStoreElement element, final StoreElement parent) {
    for (final String attribute : REMOVE_ATTRIBUTES) {
      element.setAttributePublic(attribute, null);
    }

    // Package pool items also lose their "pp" attribute, after the shared list has been cleared.
    if (element instanceof PackagePoolItem) {
      element.setAttributePublic("pp", null);
    }
  }
}
