/*
 * Lists and ends server maintenance modes through the connection's SessionManager, obtained by
 * casting the connection to ManagerProvider. Listing keeps the manager's maintenance infos that
 * are active at the current time and converts them with the registered MaintenanceModeInfoFactory.
 * Both methods record an API usage tracking hit.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.MaintenanceModeInfo;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.sessionmanagement.MaintenanceInfo;
import de.galbevo.firstspirit.server.sessionmanagement.MaintenanceModeInfoFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of the maintenance mode specialist.
 */
class MaintenanceModeAgentImpl implements MaintenanceModeAgent {

  private final SpecialistsBroker _broker;
  private final Connection _connection;

  MaintenanceModeAgentImpl(final SpecialistsBroker broker, final Connection connection) {
    _broker = broker;
    _connection = connection;
  }
  
  @Override
  public Collection<MaintenanceModeInfo> getActiveMaintenanceModes() {
    // The time is taken once, so every entry is judged against the same instant.
    final long now = System.currentTimeMillis();
    final SessionManager sessionManager = ((ManagerProvider) _connection).getManager(SessionManager.class);
    final List<MaintenanceInfo> maintenanceInfoList = sessionManager.getMaintenanceInfos();
    final Collection<MaintenanceModeInfo> result = new LinkedList<>();
    final MaintenanceModeInfoFactory factory = FactoryRegistry.getFactory(MaintenanceModeInfoFactory.class);
    for (MaintenanceInfo maintenanceInfo : maintenanceInfoList) {
      // Both bounds are inclusive: with an initial time of 1000 and an estimated end of 2000, now
      // values of 1000 and 2000 count as active, but 2001 does not.
      if (now >= maintenanceInfo.getInitialTime() 
          && now <= maintenanceInfo.getEstimatedEndTime()) {
        result.add(factory.createMaintenanceModeInfo(maintenanceInfo));
      }
    }
    final Map<String, String> values = new HashMap<>();
    // The tracked value is the number of active modes returned, for example "0" when none is
    // active.
    values.put("mm_infoCount", String.valueOf(result.size()));
    TrackingUtil.track(_broker, UsageTrackingPoint.MAINTENANCE_MODE_ACTIVE_INFO_REQUESTED_API, HitCategory.API, values);
    return result;
  }

  @Override
  public void stopMaintenanceMode(final MaintenanceModeInfo maintenance) {
    // The hit is tracked before the stop call, so it is recorded even if stopping fails.
    TrackingUtil.track(_broker, UsageTrackingPoint.MAINTENANCE_MODE_STOPPED_API, HitCategory.API);
    final SessionManager sessionManager = ((ManagerProvider) _connection).getManager(SessionManager.class);
    // The session manager is given only the mode's id.
    sessionManager.stopMaintenance(maintenance.getId());
  }
}
