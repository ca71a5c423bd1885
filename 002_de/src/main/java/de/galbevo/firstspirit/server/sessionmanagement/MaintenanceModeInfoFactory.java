/*
 * Abstracts how a MaintenanceInfo gets wrapped as a MaintenanceModeInfo.
 */
package de.galbevo.firstspirit.server.sessionmanagement;

import de.galbevo.firstspirit.server.MaintenanceModeInfo;

public interface MaintenanceModeInfoFactory
{
  MaintenanceModeInfo createMaintenanceModeInfo( MaintenanceInfo maintenanceInfo );
}
