package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.forms.FormData;

/**
 * Interface for providing access to the form data of a template.
 *
 */
public interface FormDataAccepting<D>
{
  /**
   * The type (singleton) for this control aspect.
   */
  static final SessionAspectType<FormDataAccepting> TYPE = SessionAspectType.create( FormDataAccepting.class );

  /**
   * Sets the FormData of the form related to the given dataObject.
   *
   * @param dataObject the data object to set the form data for
   * @param formData the form data to set
   * @throws NullPointerException if formData is <tt>null</tt>
   */
  void setFormData( D dataObject, FormData formData );
}
