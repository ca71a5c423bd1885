/*
 * Records nothing for scripts on export. On import, adjust only checks placement: a script with no
 * parent must be imported under a script folder or the scripts root. Otherwise it throws
 * IllegalArgumentException naming this handler and the parent's class, and the element is not
 * changed.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.ScriptFolder;
import de.galbevo.firstspirit.access.store.templatestore.Scripts;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.templatestore.ScriptImpl;

import java.io.IOException;
import java.util.Map;

public class ScriptHandler implements ElementAttributeHandler<ScriptImpl> {
  @Override
  public Class<ScriptImpl> getTargetClass() {
    return ScriptImpl.class;
  }

  @Override
  public void export(final ZipInfoMap infoMap, final ScriptImpl element) {
    // intentional empty
  }

  @Override
  public void adjust(final ImportIdMap idMap, final Map<String, String> infoMap, final ScriptImpl element, final StoreElement parent) throws IOException {
    // A parentless script placed under a class implementing ScriptFolder or Scripts passes; any
    // other parent type throws, and an element that already has a parent is not checked.
    if (element.getParent() == null && !ScriptFolder.class.isAssignableFrom(parent.getClass()) && !Scripts.class.isAssignableFrom(parent.getClass())) {
      throw new IllegalArgumentException("Export data not compatible: " + getClass().getName() + ", parent: " + parent.getClass().getName());
    }
  }
}
