package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.access.BaseContext;

/**
 * Interface whose implementations provide a mechanism to prevent switching nodes based on specific criteria.
 *
 */
public interface DataAccessControlling
{
  /**
   * The type (singleton) for this control aspect.
   */
  static final SessionAspectType<DataAccessControlling> TYPE = SessionAspectType.create( DataAccessControlling.class );

  /**
   * Checks if the current user has access to the data of the corresponding DataAccess element.
   *
   * @throws AccessDeniedException If access is denied.
   */
  void verifyAccess() throws AccessDeniedException;

  /**
   * Displays a dialog requesting the access if necessary and grants it afterwards.
   *
   * @param context the context to access the underlying project (the project to get the data access plugin for)
   * @throws AccessDeniedException If access is denied.
   */
  void requireAccess( BaseContext context ) throws AccessDeniedException;

  /**
   * No access check happens here; it only supplies a label.
   */
  String getAcquireAccessLabel();

  /**
   * This type of {@link Exception} is thrown, when the current user is not allowed to access the underlying data.
   */
  class AccessDeniedException extends Exception
  {
    /**
     * Fixed so the serialized form stays readable as long as the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; a causing exception cannot be attached through this constructor.
     */
    public AccessDeniedException( final String message )
    {
      super( message );
    }
  }
}
