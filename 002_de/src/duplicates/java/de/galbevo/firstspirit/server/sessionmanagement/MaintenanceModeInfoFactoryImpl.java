/*
 * Supplies MaintenanceModeInfo objects by wrapping the given MaintenanceInfo in a new
 * MaintenanceModeInfoImpl on every call.
 */
package de.galbevo.firstspirit.server.sessionmanagement;

import de.galbevo.firstspirit.server.MaintenanceModeInfo;

public class MaintenanceModeInfoFactoryImpl implements MaintenanceModeInfoFactory
{
  @Override
  public MaintenanceModeInfo createMaintenanceModeInfo( MaintenanceInfo maintenanceInfo )
  {
    return new MaintenanceModeInfoImpl( maintenanceInfo );
  }
}
