/*
 * Holds the settings of a maintenance-mode task: the message and its timings, which projects,
 * users and groups are covered or allowed, and whether sessions are ended and tasks refused. It
 * names MaintenanceModeTaskExecutor as the class that runs it.
 */
package de.galbevo.firstspirit.server.scheduler;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * @see de.galbevo.firstspirit.access.schedule.MaintenanceModeTask
 */
public class MaintenanceModeTaskDTO extends ScheduleTaskDTO {
    private static final long serialVersionUID = 1L;
    private static final boolean SERIALIZE_SUPER_CLASS = true;
    /**
     * 300000 milliseconds; the named constructor derives every default time from it.
     */
    private static final long FIVE_MINUTES = TimeUnit.MINUTES.toMillis(5);

    private String _maintenanceName;
    private String _message;
    /**
     * The times are milliseconds, as the defaults built from FIVE_MINUTES show.
     */
    private long _messageTime;
    private long _sessionWarningTime;
    private long _refuseSessionTime;
    private long _maintenanceStartTime;
    private long _estimatedEndTime;
    private boolean _showMessage;
    private boolean _serverMaintenance;
    private boolean _endSessions;
    private boolean _refuseTasks;

    /**
     * Lists are stored and returned as passed and stay null until set; no copy is made here.
     */
    private List<Long> _maintenanceProjects;
    private List<Long> _allowedUserIds;
    private List<String> _allowedGroupNames;

    /* package */ MaintenanceModeTaskDTO() {
        // Leaves every time at 0, every flag false and every list null.
        super();
    }

    public MaintenanceModeTaskDTO(final String name) {
        super(name);
        _showMessage = true;
        _serverMaintenance = true;
        // Defaults: message 30 minutes, session warning 15 minutes, refused sessions and
        // maintenance start 5 minutes, estimated end 15 minutes. Ending sessions and refusing
        // tasks stay off.
        _messageTime = FIVE_MINUTES * 6;
        _sessionWarningTime = FIVE_MINUTES * 3;
        _refuseSessionTime = FIVE_MINUTES;
        _maintenanceStartTime = FIVE_MINUTES;
        _estimatedEndTime = FIVE_MINUTES * 3;
    }

    @Override
    public String getExecutorClassName() {
        return "de.galbevo.firstspirit.server.scheduler.MaintenanceModeTaskExecutor";
    }

    public List<String> getAllowedGroupNames() {
        return _allowedGroupNames;
    }

    public void setAllowedGroupNames(final List<String> allowedGroupNames) {
        _allowedGroupNames = allowedGroupNames;
    }

    public List<Long> getAllowedUserIds() {
        return _allowedUserIds;
    }

    public void setAllowedUserIds(final List<Long> allowedUserIds) {
        _allowedUserIds = allowedUserIds;
    }

    public long getEstimatedEndTime() {
        return _estimatedEndTime;
    }

    public void setEstimatedEndTime(final long estimatedEndTime) {
        this._estimatedEndTime = estimatedEndTime;
    }

    public String getMaintenanceName() {
        return _maintenanceName;
    }

    public void setMaintenanceName(final String maintenanceName) {
        this._maintenanceName = maintenanceName;
    }

    public List<Long> getMaintenanceProjects() {
        return _maintenanceProjects;
    }

    public void setMaintenanceProjects(final List<Long> maintenanceProjects) {
        this._maintenanceProjects = maintenanceProjects;
    }

    public long getMaintenanceStartTime() {
        return _maintenanceStartTime;
    }

    public void setMaintenanceStartTime(final long maintenanceStartTime) {
        this._maintenanceStartTime = maintenanceStartTime;
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(final String message) {
        this._message = message;
    }

    public long getMessageTime() {
        return _messageTime;
    }

    public void setMessageTime(final long messageTime) {
        this._messageTime = messageTime;
    }

    public long getRefuseSessionTime() {
        return _refuseSessionTime;
    }

    public void setRefuseSessionTime(final long refuseSessionTime) {
        this._refuseSessionTime = refuseSessionTime;
    }

    public boolean isServerMaintenance() {
        return _serverMaintenance;
    }

    public void setServerMaintenance(final boolean serverMaintenance) {
        this._serverMaintenance = serverMaintenance;
    }

    public long getSessionWarningTime() {
        return _sessionWarningTime;
    }

    public void setSessionWarningTime(final long sessionWarningTime) {
        this._sessionWarningTime = sessionWarningTime;
    }

    /**
     * Reads the flag without a get or is prefix, as endSession and refuseTasks below also do.
     */
    public boolean showMessage() {
        return _showMessage;
    }

    public void setShowMessage(final boolean showMessage) {
        this._showMessage = showMessage;
    }

    /**
     * The singular name reads the plural _endSessions flag that setEndSessions writes.
     */
    public boolean endSession() {
        return _endSessions;
    }

    public void setEndSessions(final boolean endSessions) {
        this._endSessions = endSessions;
    }

    public boolean refuseTasks() {
        return _refuseTasks;
    }

    public void setRefuseTasks(final boolean refuseTasks) {
        this._refuseTasks = refuseTasks;
    }
}
