package de.galbevo.firstspirit.access.database;

import de.galbevo.firstspirit.access.AccessRuntimeException;

/**
 * This exception is thrown when an access to an {@link de.galbevo.or.schema.EntityType} fails.
 */
public class EntityTypeNotFoundException extends AccessRuntimeException
{
  /**
   * Keeps the missing name separately, since the message text has the name wrapped in quotes and a
   * prefix.
   */
  private static final long serialVersionUID = 1L;

  private final String _entityTypeName;


  /**
   * Constructor
   *
   * @param entityTypeName name of the entity type that was not found
   */
  public EntityTypeNotFoundException(String entityTypeName)
  {
    super("entity type not found: '" + entityTypeName + '\'');
    // The error code is set after super, so the code is present before the exception is thrown.
    setErrorCode("fs-resource.exception.EntityTypeNotFoundException");
    _entityTypeName = entityTypeName;
  }

  /**
   * Returns the entity type name exactly as passed, possibly null.
   */
  public String getName()
  {
    return _entityTypeName;
  }
}
