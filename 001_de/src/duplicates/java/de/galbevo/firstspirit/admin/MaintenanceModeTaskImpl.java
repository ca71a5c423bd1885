/*
 * Presents a maintenance-mode DTO through the MaintenanceModeTask interface. Each getter reads a
 * field of the DTO held by the ScheduleTaskImpl base, and each setter writes it back, turning
 * boolean flags into enum values and back again. Stored id lists are resolved into users and
 * projects through the admin service of the owning schedule entry. The five stage durations map to
 * five DTO time fields, and checkParams reports when the start or end time is missing. Setters
 * here write the DTO directly, with no editable check or change notification.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.MaintenanceModeTask;
import de.galbevo.firstspirit.server.scheduler.MaintenanceModeTaskDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of {@link MaintenanceModeTask}.
 *
 */
public class MaintenanceModeTaskImpl extends ScheduleTaskImpl<MaintenanceModeTaskDTO> implements MaintenanceModeTask {

    /**
     * Creates a new MaintenanceModeTask for the specified entry and dto.
     *
     * @param scheduleEntry The corresponding schedule entry.
     * @param dto The corresponding DTO.
     */
    public MaintenanceModeTaskImpl(final ScheduleEntryImpl scheduleEntry, final MaintenanceModeTaskDTO dto) {
        super(scheduleEntry, dto, null);
    }


    @Override
    public List<String> getAllowedGroupNames() {
        // A null list in the DTO comes back as an empty list. Unlike the two id getters, the
        // result is not wrapped as unmodifiable.
        return notNull(getDto().getAllowedGroupNames());
    }

    @Override
    public List<User> getAllowedUsers() {
        // The stored user ids are resolved in a single batch call to the admin service. An empty
        // id list passes an empty array and yields an empty list.
        final AdminImpl adminService = getScheduleEntry().getAdminService();
        final List<Long> userIds = notNull(getDto().getAllowedUserIds());
        final List<User> users = new ArrayList<>(userIds.size());
        users.addAll(adminService.getUsersByID(userIds.toArray(new Long[userIds.size()])));

        return users;
    }

    @Override
    public List<Long> getAllowedUserIds() {
        // Gives a read-only view over the DTO's id list, or over the empty list when the DTO holds
        // null.
        return Collections.unmodifiableList(notNull(getDto().getAllowedUserIds()));
    }

    @Override
    public String getMaintenanceName() {
        return getDto().getMaintenanceName();
    }

    @Override
    public List<Project> getMaintenanceProjects() {
        final List<Long> projectIds = notNull(getDto().getMaintenanceProjects());
        final List<Project> projects = new ArrayList<>(projectIds.size());
        final AdminImpl adminService = getScheduleEntry().getAdminService();
        // Each project is looked up separately. The loop unboxes each Long to long, so a null
        // entry in the id list throws NullPointerException.
        for (final long projectId : projectIds) {
            projects.add(adminService.getProject(projectId));
        }

        return projects;
    }

    @Override
    public List<Long> getMaintenanceProjectIds() {
        return Collections.unmodifiableList(notNull(getDto().getMaintenanceProjects()));
    }

    @Override
    public String getMessage() {
        // A null message is reported as the empty string, so callers never receive null here.
        return NullSafe.nvl(getDto().getMessage(), "");
    }

    @Override
    public MaintenanceScope getMaintenanceScope() {
        // GLOBAL is returned exactly when the DTO's server-maintenance flag is set, and
        // PROJECT_LOCAL otherwise.
        if (getDto().isServerMaintenance()) {
            return MaintenanceScope.GLOBAL;
        }
        else {
            return MaintenanceScope.PROJECT_LOCAL;
        }
    }

    @Override
    public void setMaintenanceScope(final MaintenanceScope maintenanceScope) {
        // A null scope throws NullPointerException before any case is reached. The default branch
        // only catches enum constants that have no case here.
        switch (maintenanceScope) {
            case GLOBAL:
                getDto().setServerMaintenance(true);
                break;
            case PROJECT_LOCAL:
                getDto().setServerMaintenance(false);
                break;
            default:
                throw new IllegalArgumentException("Unknown maintenance scope '" + maintenanceScope + "'.");
        }
    }

    @Override
    public void setMaintenanceName(final String maintenanceName) {
        getDto().setMaintenanceName(maintenanceName);
    }

    @Override
    public void setMessage(final String message) {
        getDto().setMessage(message);
    }

    @Override
    public MessageDisplayType getMessageDisplayType() {
        // A true show-message flag means the message appears on the public homepage as well as in
        // clients.
        if (getDto().showMessage()) {
            return MessageDisplayType.PUBLIC_HOMEPAGE_AND_CLIENTS;
        }
        else {
            return MessageDisplayType.CLIENTS_ONLY;
        }
    }

    @Override
    public void setMessageDisplayType(final MessageDisplayType messageDisplayType) {
        switch (messageDisplayType) {
            case CLIENTS_ONLY:
                getDto().setShowMessage(false);
                break;
            case PUBLIC_HOMEPAGE_AND_CLIENTS:
                getDto().setShowMessage(true);
                break;
            default:
                throw new IllegalArgumentException("Unknown message display type '" + messageDisplayType + "'.");
        }
    }

    @Override
    public long getDurationOfStage(final MaintenanceStage stage) {
        // Each stage reads a DTO field with a different name: PREPARATION reads messageTime, and
        // MAINTENANCE_MODE_ACTIVE reads estimatedEndTime. setDurationOfStage uses the same
        // mapping, so a value set for a stage reads back from that stage.
        switch (stage) {
            case PREPARATION:
                return getDto().getMessageTime();
            case DISPLAY_MESSAGE:
                return getDto().getSessionWarningTime();
            case DISPLAY_SESSION_WARNING:
                return getDto().getRefuseSessionTime();
            case REJECT_NEW_SESSIONS:
                return getDto().getMaintenanceStartTime();
            case MAINTENANCE_MODE_ACTIVE:
                return getDto().getEstimatedEndTime();
            default:
                throw new IllegalArgumentException("Unknown maintanence mode stage: " + stage.name());
        }
    }

    @Override
    public void setDurationOfStage(final long durationInMilliseconds, final MaintenanceStage stage) {
        // Only negative values are rejected, so zero is accepted here. checkParams, however,
        // treats zero as "not set" for the last two stages.
        if (durationInMilliseconds < 0) {
            throw new IllegalArgumentException("Invalid duration for stage '" + stage.name() + ": " + durationInMilliseconds);
        }

        switch (stage) {
            case PREPARATION:
                getDto().setMessageTime(durationInMilliseconds);
                break;
            case DISPLAY_MESSAGE:
                getDto().setSessionWarningTime(durationInMilliseconds);
                break;
            case DISPLAY_SESSION_WARNING:
                getDto().setRefuseSessionTime(durationInMilliseconds);
                break;
            case REJECT_NEW_SESSIONS:
                getDto().setMaintenanceStartTime(durationInMilliseconds);
                break;
            case MAINTENANCE_MODE_ACTIVE:
                getDto().setEstimatedEndTime(durationInMilliseconds);
                break;
            default:
                throw new IllegalArgumentException("Unknown maintanence mode stage: " + stage.name());
        }
    }

    @Override
    public DisconnectMode getDisconnectMode() {
        if (getDto().endSession()) {
            return DisconnectMode.DISCONNECT_SESSIONS;
        }
        else {
            return DisconnectMode.KEEP_SESSIONS_ALIVE;
        }
    }

    @Override
    public void setDisconnectMode(final DisconnectMode disconnectMode) {
        switch (disconnectMode) {
            case DISCONNECT_SESSIONS:
                getDto().setEndSessions(true);
                break;
            case KEEP_SESSIONS_ALIVE:
                getDto().setEndSessions(false);
                break;
            default:
                throw new IllegalArgumentException("Unknown disconnect mode '" + disconnectMode + "'.");
        }
    }

    @Override
    public void setMaintenanceProjects(final Collection<Project> projects) {
        // The capacity is 1.5 times the input size, so the set holds every id without rehashing at
        // the default load factor of 0.75. For example, 4 projects give capacity 6, which HashSet
        // rounds up to 8 with a threshold of 6.
        final Set<Long> projectIds = new HashSet<>((int) (1.5 * projects.size()));
        for (final Project project : projects) {
            projectIds.add(project.getId());
        }

        // Duplicate projects have collapsed to one id. The stored list follows HashSet iteration
        // order, not the order of the input collection.
        getDto().setMaintenanceProjects(new ArrayList<>(projectIds));
    }

    @Override
    public void setAllowedUsers(final Collection<User> users) {
        // This follows the same sizing and de-duplication as setMaintenanceProjects, so the stored
        // user ids are unique but not in input order.
        final Set<Long> userIds = new HashSet<>((int) (1.5 * users.size()));
        for (final User user : users) {
            userIds.add(user.getId());
        }

        getDto().setAllowedUserIds(new ArrayList<>(userIds));
    }

    @Override
    public void setAllowedGroupNames(final Collection<String> groupNames) {
        // Group names are copied as given, keeping both their order and any duplicates, unlike the
        // id setters.
        getDto().setAllowedGroupNames(new ArrayList<>(groupNames));
    }

    @Override
    public ConcurrentTaskHandling getConcurrentTaskHandling() {
        // A set refuse-tasks flag in the DTO means other tasks are refused while this task runs.
        if (getDto().refuseTasks()) {
            return ConcurrentTaskHandling.REFUSE_OTHER_TASKS;
        }
        else {
            return ConcurrentTaskHandling.ALLOW_OTHER_TASKS;
        }
    }

    @Override
    public void setConcurrentTaskHandling(final ConcurrentTaskHandling concurrentTaskHandling) {
        switch (concurrentTaskHandling) {
            case ALLOW_OTHER_TASKS:
                getDto().setRefuseTasks(false);
                break;
            case REFUSE_OTHER_TASKS:
                getDto().setRefuseTasks(true);
                break;
            default:
                throw new IllegalArgumentException("Unknown concurrent tasks handling '" + concurrentTaskHandling + "'.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> checkParams() {
        final List<String> result = new ArrayList<>();

        // An empty result means the parameters are valid, and each message is prefixed with the
        // task name. For example, a start time of 0 with an end time of 3600000 produces one
        // message about the start time.
        if (getDurationOfStage(MaintenanceStage.REJECT_NEW_SESSIONS) <= 0) {
            result.add(getName() + ": Maintenance start time not set");
        }
        if (getDurationOfStage(MaintenanceStage.MAINTENANCE_MODE_ACTIVE) <= 0) {
            result.add(getName() + ": Estimated maintenance end time not set");
        }

        return result;
    }

    /**
     * The shared null guard for DTO lists. It supplies a typed empty list when the DTO holds null.
     */
    private static <T> List<T> notNull(final List<T> list) {
        return NullSafe.nvl(list, Collections.<T>emptyList());
    }

}
