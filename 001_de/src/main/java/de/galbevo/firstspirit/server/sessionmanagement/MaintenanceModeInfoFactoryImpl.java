/*
 * Creates MaintenanceModeInfo objects by wrapping the given MaintenanceInfo in a new
 * MaintenanceModeInfoImpl on each call.
 */
package de.galbevo.firstspirit.server.sessionmanagement;

import de.galbevo.firstspirit.server.MaintenanceModeInfo;

public class MaintenanceModeInfoFactoryImpl implements MaintenanceModeInfoFactory {

    @Override
    public MaintenanceModeInfo createMaintenanceModeInfo(final MaintenanceInfo maintenanceInfo) {
        return new MaintenanceModeInfoImpl(maintenanceInfo);
    }
}
