package de.galbevo.firstspirit.forms;

import de.galbevo.firstspirit.access.Language;

/**
 * Additional methods for client access.
 *
 */
public interface RemoteFormData extends FormData
{

  /**
   * Provides a field representation describing the field with the given name for the given language.
   *
   * @param fieldName index part of the name of the field
   * @param language optional parameter to qualify the fieldName
   * @return the field to query for its properties
   * @throws NoSuchFormFieldException if no field with the given name exists
   */
  @Override
  RemoteFormField<?> get( Language language, String fieldName ) throws NoSuchFormFieldException, InaccessibleException;

  /**
   * Declared on the remote accessors as a signal that the data could not be reached.
   */
  public final static class InaccessibleException extends RuntimeException {
    private static final long serialVersionUID = 1L;
  }
}
