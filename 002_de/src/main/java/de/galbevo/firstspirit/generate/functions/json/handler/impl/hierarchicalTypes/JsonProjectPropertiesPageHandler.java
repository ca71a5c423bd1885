/*
 * Renders project properties with the shared page layout, including their meta form data and any
 * Body children.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl.hierarchicalTypes;

import de.galbevo.firstspirit.store.access.globalstore.ProjectPropertiesImpl;

public class JsonProjectPropertiesPageHandler extends AbstractJsonPageHandler<ProjectPropertiesImpl> {
  @Override
  public Class<ProjectPropertiesImpl> getSupportedClass() {
    return ProjectPropertiesImpl.class;
  }
}
