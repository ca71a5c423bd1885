package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Interface for classes that allows get template or templating information
 * for specific objects.
 * 
 * @see Template
 * @see IDProvider
 */
public interface TemplateProvider<T extends Template>
  extends IDProvider
{
  /**
   * Returns the template of this element.
   * @throws ReferenceNotFoundException if the reference to the template could 
   * not be resolved to a valid entry in the store.
   */
  @ApiDoc(comment = "Returns the template of this element.",
    since = "3.0")
  T getTemplate() throws ReferenceNotFoundException;
}
