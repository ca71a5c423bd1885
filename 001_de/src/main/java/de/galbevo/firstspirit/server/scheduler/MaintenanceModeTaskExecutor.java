/*
 * Puts a maintenance mode into effect from a scheduled task. A maintenance is created for the
 * connection's session, filled from the task and the current time, and handed back to the session
 * manager. The task's four mode settings are then reported as a usage event, the start and
 * estimated end are logged, and the run is marked successful. test only checks that a task is
 * present.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.MaintenanceModeTask;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.sessionmanagement.MaintenanceInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The MaintenanceModeTaskExecutor is a realization of the MaintenanceModeTask to
 * run the maintenance mode on a specific time.
 */
public class MaintenanceModeTaskExecutor implements TaskExecutor {

    @Override
    public void run(final ScheduleContext context) throws Exception {
        final MaintenanceModeTask task = (MaintenanceModeTask) context.getTask();
        // A missing task marks the run failed before throwing, so the state is set even though the
        // run aborts.
        if (task == null) {
            context.setStateToFailed();
            throw new IllegalStateException("Expected not null MaintenanceModeTask. Maintenance mode not possible.");
        }

        SessionManager sessionManager = ((ManagerProvider) context.getConnection()).getManager(SessionManager.class);
        // The id of the session behind this schedule connection; the maintenance is created for
        // it.
        long sessionId = ((ServerConnection) context.getConnection()).getSessionId();

        MaintenanceInfo maintenance = sessionManager.createMaintenance(sessionId);
        // Fills the maintenance from the task settings relative to the current time; this must
        // precede updateMaintenance so the stored maintenance holds these values.
        maintenance.update(task, System.currentTimeMillis());
        sessionManager.updateMaintenance(maintenance);

        Map<String, String> values = new HashMap<>();
        // Each enum is sent by its constant name under an mm_ key.
        values.put("mm_scope", task.getMaintenanceScope().name());
        values.put("mm_disconnectMode", task.getDisconnectMode().name());
        values.put("mm_concurrentTaskHandling", task.getConcurrentTaskHandling().name());
        values.put("mm_messageDisplayType", task.getMessageDisplayType().name());

        TrackingUtil.track(context, UsageTrackingPoint.MAINTENANCE_MODE_TASK_STARTED, HitCategory.SRV, values);

        // Medium date and medium time in the default locale.
        DateFormat df = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        Logging.logInfo("Maintenance scheduled, id=" + maintenance.getId() + ", startTime="
                        + df.format(new Date(maintenance.getStartTime())) + ", endTime="
                        + df.format(new Date(maintenance.getEstimatedEndTime())),
                MaintenanceModeTaskExecutor.class);
        context.setStateToSuccess();
    }

    @Override
    public void test(ScheduleContext context) throws Exception {
        final MaintenanceModeTask task = (MaintenanceModeTask) context.getTask();
        // Same check as in run, without touching any maintenance.
        if (task == null) {
            context.setStateToFailed();
            throw new IllegalStateException("Expected not null MaintenanceModeTask. Maintenance mode not possible.");
        }
        context.setStateToSuccess();
    }
}
