package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;

import java.io.IOException;
import java.util.Map;

/**
 * Additional strategy for handling attributes (key-value-pairs) of store elements during
 * export and import.
 */
public interface ElementAttributeHandler<T extends StoreElement> {

  /**
   * Return the store element class handled by this attribute handler.
   * 
   * @return Element class handled by this handler
   */
  Class<T> getTargetClass();

  /**
   * Export element attributes.
   * 
   * @param zipInfo
   *          Target Zip-Info Entry
   * @param element
   *          Source element
   */
  void export(ZipInfoMap zipInfo, T element);

  /**
   * Process imported element attributes.
   * 
   * @param importIds
   *          map containing import ids mapped to store elements.
   * @param map
   *          Parsed attributes
   * @param importElement
   *          Import element
   * @param importedElement
   *          Imported element
   * @throws IOException
   *           if reading resources fails.
   */
  void adjust(ImportIdMap importIds, Map<String, String> map, T importElement, StoreElement importedElement)
      throws IOException;
}
