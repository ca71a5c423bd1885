package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.forms.FormData;

/**
 * Interface whose implementations provide formData objects for a given data object.
 *
 */
public interface FormDataProviding<D>
{
  /**
   * The type (singleton) for this control aspect.
   */
  static final SessionAspectType<FormDataProviding> TYPE = SessionAspectType.create( FormDataProviding.class );

  /**
   * Returns the FormData related to the given data object.
   *
   * @param dataObject the data object to get the form data of
   * @return returns the form data of this object, never returns null
   */
  FormData getFormData( D dataObject );
}
