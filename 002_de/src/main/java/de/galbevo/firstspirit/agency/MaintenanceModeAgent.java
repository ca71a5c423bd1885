package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.server.MaintenanceModeInfo;

import java.util.Collection;

/**
 * Specialist to manage FirstSpirit Server maintenance modes.
 */
public interface MaintenanceModeAgent {
    
    /**
     * Type identifier for this Specialist.
     */
    SpecialistType<MaintenanceModeAgent> TYPE = new SpecialistType<MaintenanceModeAgent>() {};
    
    /**
     * Retrieve all active maintenance modes. For each maintenance mode that has been requested
     * at any point in time but which is no longer active, its information will <b>not</b> be included
     * in the returned collection.<br/>
     * A maintenance mode is regarded as active if the current time lies between its initial time
     * and its estimated end time.
     * 
     * @return A non-null collection of all active maintenance modes.
     */
    Collection<MaintenanceModeInfo> getActiveMaintenanceModes();

    /**
     * End the given maintenance mode as soon as possible.
     *
     * @param maintenance The maintenance mode that will be ended soon.
     */
    void stopMaintenanceMode(MaintenanceModeInfo maintenance);
    
}
