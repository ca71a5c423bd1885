/*
 * Runs a scheduled maintenance-mode task. It takes the task from the schedule context and creates
 * a maintenance record for the current session through the SessionManager. It fills that record
 * from the task and the current time, then stores it. Afterwards it records a usage-tracking hit
 * with the task's four mode settings, logs the start and estimated end, and marks the context
 * successful. test only checks that a task is present.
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
 * Task implementation for maintenance mode task.
 */
public class MaintenanceModeTaskExecutor implements TaskExecutor {

    @Override
    public void run(final ScheduleContext context) throws Exception {
        // The cast throws ClassCastException if the context holds another task type, while a null
        // task passes the cast and is caught by the check below.
        final MaintenanceModeTask task = (MaintenanceModeTask) context.getTask();

        if (task == null) {
            // The state is set to failed before throwing, so the context records the failure even
            // though the exception then leaves the method.
            context.setStateToFailed();
            throw new IllegalStateException("Expected not null MaintenanceModeTask. Maintenance mode not possible.");
        }

        // The connection must implement both ManagerProvider and ServerConnection, or one of these
        // casts fails.
        final SessionManager mgr = ((ManagerProvider) context.getConnection()).getManager(SessionManager.class);
        final long sessionId = ((ServerConnection) context.getConnection()).getSessionId();

        final MaintenanceInfo maintenance = mgr.createMaintenance(sessionId);
        // The order matters: the record is created, filled from the task with the current time as
        // reference, and only then passed to updateMaintenance.
        maintenance.update(task, System.currentTimeMillis());
        mgr.updateMaintenance(maintenance);

        final Map<String, String> values = new HashMap<>();
        // Each of the four getters must return a non-null enum, or name() throws
        // NullPointerException after the maintenance is already stored and before success is set.
        values.put("mm_scope", task.getMaintenanceScope().name());
        values.put("mm_disconnectMode", task.getDisconnectMode().name());
        values.put("mm_concurrentTaskHandling", task.getConcurrentTaskHandling().name());
        values.put("mm_messageDisplayType", task.getMessageDisplayType().name());
        TrackingUtil.track(context, UsageTrackingPoint.MAINTENANCE_MODE_TASK_STARTED, HitCategory.SRV, values);

        // Uses medium date and time style in the JVM default locale, and only for the log line.
        final DateFormat df = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        Logging.logInfo("Maintenance scheduled, id=" + maintenance.getId()
                + ", startTime=" + df.format(new Date(maintenance.getStartTime()))
                + ", endTime=" + df.format(new Date(maintenance.getEstimatedEndTime())),
                MaintenanceModeTaskExecutor.class
        );
        // Reached only when every step above succeeded, so an earlier exception leaves the state
        // not set to success.
        context.setStateToSuccess();
    }

    @Override
    public void test(final ScheduleContext context) throws Exception {
        final MaintenanceModeTask task = (MaintenanceModeTask) context.getTask();

        if (task == null) {
            context.setStateToFailed();
            throw new IllegalStateException("Expected not null MaintenanceModeTask. Maintenance mode not possible.");
        }

        context.setStateToSuccess();
    }
}
