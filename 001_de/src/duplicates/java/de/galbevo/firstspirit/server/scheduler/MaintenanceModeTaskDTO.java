/*
 * Carries the settings of a maintenance mode task: a name and a message, five time values, four
 * flags, and lists of project ids, user ids and group names. It also names, as a string, the
 * executor class that runs the task. The public constructor fills defaults derived from a
 * five-minute span. The package-private one leaves every field at its Java default.
 */
package de.galbevo.firstspirit.server.scheduler;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The MaintenanceModeTaskDTO is a realization of the MaintenanceModeTask to
 * run the maintenance mode on a specific time.
 */
public class MaintenanceModeTaskDTO extends ScheduleTaskDTO {
    private static final long serialVersionUID = 0x1L;
    private static final boolean SERIALIZE_SUPER_CLASS = true;

    /**
     * Five minutes in milliseconds, 300,000; the default times below are multiples of it.
     */
    private static final long FIVE_MINUTES = TimeUnit.MINUTES.toMillis(5);

    private String _maintenanceName;
    private String _message;

    private long _messageTime;
    private long _sessionWarningTime;
    private long _refuseSessionTime;
    private long _maintenanceStartTime;
    private long _estimatedEndTime;

    private boolean _showMessage;
    private boolean _serverMaintenance;
    private boolean _endSessions;
    private boolean _refuseTasks;

    private List<Long> _maintenanceProjects;
    private List<Long> _allowedUserIds;
    private List<String> _allowedGroupNames;


    /**
     * Passes null to the superclass and sets no defaults: flags false, times 0, and name, message
     * and lists null.
     */
    MaintenanceModeTaskDTO() {
        super(null);
    }

    public MaintenanceModeTaskDTO(String name) {
        super(name, null);

        // Message display and server maintenance start enabled; ending sessions and refusing tasks
        // stay false.
        _showMessage = true;
        _serverMaintenance = true;

        // 6 × 300,000 = 1,800,000 ms, thirty minutes.
        _messageTime = FIVE_MINUTES * 6;
        // 3 × 300,000 = 900,000 ms, fifteen minutes; the estimated end time gets the same value.
        _sessionWarningTime = FIVE_MINUTES * 3;
        // Refuse-session time and maintenance start time are both 300,000 ms, five minutes.
        _refuseSessionTime = FIVE_MINUTES;
        _maintenanceStartTime = FIVE_MINUTES;
        _estimatedEndTime = FIVE_MINUTES * 3;
    }

    @Override
    public String getExecutorClassName() {
        // Must name the executor class; MaintenanceModeTaskFactory creates the executor from the
        // same string.
        return "de.galbevo.firstspirit.server.scheduler.MaintenanceModeTaskExecutor";
    }

    public List<String> getAllowedGroupNames() {
        return _allowedGroupNames;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show here;
     * the other list setters do the same.
     */
    public void setAllowedGroupNames(List<String> allowedGroupNames) {
        _allowedGroupNames = allowedGroupNames;
    }

    public List<Long> getAllowedUserIds() {
        return _allowedUserIds;
    }

    public void setAllowedUserIds(List<Long> allowedUserIds) {
        _allowedUserIds = allowedUserIds;
    }

    public long getEstimatedEndTime() {
        return _estimatedEndTime;
    }

    /**
     * Accepts any long, with no check against the start time.
     */
    public void setEstimatedEndTime(long estimatedEndTime) {
        _estimatedEndTime = estimatedEndTime;
    }

    public String getMaintenanceName() {
        return _maintenanceName;
    }

    public void setMaintenanceName(String maintenanceName) {
        _maintenanceName = maintenanceName;
    }

    public List<Long> getMaintenanceProjects() {
        return _maintenanceProjects;
    }

    public void setMaintenanceProjects(List<Long> maintenanceProjects) {
        _maintenanceProjects = maintenanceProjects;
    }

    public long getMaintenanceStartTime() {
        return _maintenanceStartTime;
    }

    public void setMaintenanceStartTime(long maintenanceStartTime) {
        _maintenanceStartTime = maintenanceStartTime;
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        _message = message;
    }

    public long getMessageTime() {
        return _messageTime;
    }

    public void setMessageTime(long messageTime) {
        _messageTime = messageTime;
    }

    public long getRefuseSessionTime() {
        return _refuseSessionTime;
    }

    public void setRefuseSessionTime(long refuseSessionTime) {
        _refuseSessionTime = refuseSessionTime;
    }

    public boolean isServerMaintenance() {
        return _serverMaintenance;
    }

    public void setServerMaintenance(boolean serverMaintenance) {
        _serverMaintenance = serverMaintenance;
    }

    public long getSessionWarningTime() {
        return _sessionWarningTime;
    }

    public void setSessionWarningTime(long sessionWarningTime) {
        _sessionWarningTime = sessionWarningTime;
    }

    public boolean showMessage() {
        return _showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        _showMessage = showMessage;
    }

    public boolean endSession() {
        return _endSessions;
    }

    public void setEndSessions(boolean endSessions) {
        _endSessions = endSessions;
    }

    public boolean refuseTasks() {
        return _refuseTasks;
    }

    public void setRefuseTasks(boolean refuseTasks) {
        _refuseTasks = refuseTasks;
    }
}
