/*
 * A runtime exception that carries the maintenance window blocking an action and uses the window's
 * message as its text. It picks the server-wide error code when the window lists no projects, and
 * the project error code otherwise.
 */
package de.galbevo.firstspirit.server.sessionmanagement;

import de.galbevo.firstspirit.access.AccessRuntimeException;

public class MaintenanceModeException extends AccessRuntimeException
{
  private static final long serialVersionUID = 1L;

  private final MaintenanceInfo _info;

  public MaintenanceModeException( MaintenanceInfo info )
  {
    super( info.getMessage() );
    if( info.getProjectIds().isEmpty() )
    {
      setErrorCode( "fs-resource.exception.MaintenanceModeException_Server" );
    }
    else
    {
      setErrorCode( "fs-resource.exception.MaintenanceModeException_Project" );      
    }
    _info = info;
  }
  
  public MaintenanceInfo getInfo()
  {
    return _info;
  }
  
}
