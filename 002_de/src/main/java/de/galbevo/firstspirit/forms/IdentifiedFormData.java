package de.galbevo.firstspirit.forms;

import de.galbevo.common.ApiDoc;

/**
 * FormData with support for an identifier
 *
 */

public interface IdentifiedFormData extends FormData {

  /**
   * Get the form data's identification.
   *
   * @return the form data's id.
   */
  @ApiDoc(
      comment = "Get the form data's identification.",
      since = "5.0.100"
  )
  Long getId();

}
