/*
 * Runtime exception naming a missing table template. The name is both the message and the value of
 * getName, and a fixed error code is attached.
 */
package de.galbevo.firstspirit.access.database;

import de.galbevo.firstspirit.access.AccessRuntimeException;

public class SchemaNotFoundException extends AccessRuntimeException
{
  private static final long serialVersionUID = 1L;

  private final String _tableTemplateName;

  public SchemaNotFoundException(String tableTemplateName)
  {
    super(tableTemplateName);
    setErrorCode("fs-resource.exception.SchemaNotFoundException");
    _tableTemplateName = tableTemplateName;
  }

  public String getName()
  {
    return _tableTemplateName;
  }

}
