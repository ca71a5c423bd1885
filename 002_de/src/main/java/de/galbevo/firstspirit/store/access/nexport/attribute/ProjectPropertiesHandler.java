/*
 * Records nothing for project properties on export. On import, adjust lets the properties element
 * remap its attributes through the id map, ignoring the info map and the parent.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.globalstore.ProjectPropertiesImpl;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;

import java.io.IOException;
import java.util.Map;

public class ProjectPropertiesHandler implements ElementAttributeHandler<ProjectPropertiesImpl> {
  @Override
  public Class<ProjectPropertiesImpl> getTargetClass() {
    return ProjectPropertiesImpl.class;
  }

  @Override
  public void export(final ZipInfoMap infoMap, final ProjectPropertiesImpl element) {
    // intentional empty
  }

  @Override
  public void adjust(final ImportIdMap idMap, final Map<String, String> infoMap, final ProjectPropertiesImpl element, final StoreElement parent) throws IOException {
    // No placement check is made, so the element is adjusted under whatever parent it is imported
    // to.
    element.adjustAttributes(idMap);
  }
}
