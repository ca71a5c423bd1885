package de.galbevo.firstspirit.forms;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;

/**
 * Access to the data that describes a form editor.
 *
 */
public interface Form
{

  /**
   * Provides the form definition.
   *
   * @return The form definition.
   */
  String getDefinition();

  /**
   * Provides the model bound the form this object is based upon.
   *
   * @return the model bound the form this object is based upon
   */
  GomEditorProvider getModel();


  /**
   * Creates fresh form data for this form, carrying no identifier.
   */
  FormData createFormData();

  /**
   * Creates form data for this form tagged with the given identifier.
   */
  IdentifiedFormData createFormData( Long id );


}
