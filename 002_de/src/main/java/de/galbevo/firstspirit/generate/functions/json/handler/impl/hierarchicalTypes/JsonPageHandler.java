/*
 * Applies the shared page JSON layout to Page elements by naming Page as the supported type.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl.hierarchicalTypes;

import de.galbevo.firstspirit.access.store.pagestore.Page;

public class JsonPageHandler extends AbstractJsonPageHandler<Page> {

  @Override
  public Class<Page> getSupportedClass() {
    return Page.class;
  }
}
