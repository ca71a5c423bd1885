package de.galbevo.firstspirit.forms;

import de.galbevo.common.HideJavaDoc;

/**
 * This exception signals that someone tried to access a {@link FormField} which does not exist in
 * form-data.
 *
 */
public class NoSuchFormFieldException extends RuntimeException
{
  private static final long serialVersionUID = 2L;

  @HideJavaDoc
  public NoSuchFormFieldException( String fieldName )
  {
    // The field name is stored as the message, and getFieldName reads it back from there.
    super( fieldName );
  }


  public String getFieldName()
  {
    return getMessage();
  }
}
