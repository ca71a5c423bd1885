package de.galbevo.firstspirit.forms;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;

/**
 * Access to the data describing a form editor.
 *
 */
public interface FormData
{
  /**
   * Provides the form definition.
   *
   * @return The form definition.
   */
  @ApiDoc(
      comment = "Provides the form definition.",
      since = "4.2.404"
  )
  GomEditorProvider getForm();



  /**
   * <p>Provides a property container describing the field with the given name. The
   * property container must consist of an optional <em>value</em> and a <em>default</em>
   * property.</p>
   *
   * @param language     a language the value is set for
   * @param fieldName identifying the field the property will describe
   *
   * @return The form field describing the value and default value for the field with the given
   * name and language.
   */
  @ApiDoc(
      comment = "Provides a property container describing the field with the given name.",
      since = "4.2.404"
  )
  FormField<?> get( Language language, String fieldName ) throws NoSuchFormFieldException;



}
