package de.galbevo.firstspirit.access.editor.fslist;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.forms.IdentifiedFormData;

/**
 * An implementation of the {@link de.galbevo.firstspirit.forms.FormData} that can
 * also be imported into GOM edit mode have to implement this interface.
 *
 */
public interface IdProvidingFormData extends IdentifiedFormData {

  /**
   * Redeclared here so that it can carry its own ApiDoc annotation.
   */
  @Override
  @ApiDoc(
      comment = "Get the current form data identifier.",
      since = "4.2.415"
  )
  Long getId();

  /**
   * May return null when the form data has no template.
   */
  @ApiDoc(
      comment = "Returns the template for this form data instance if any.",
      since = "4.2.415"
  )
  Template getTemplate();
}
