/*
 * Presents a maintenance-mode task as typed values over a MaintenanceModeTaskDTO. Enum settings
 * are mapped to and from boolean DTO flags. Stage durations are mapped to separate DTO time
 * fields. Users and projects are stored as id lists and resolved through the entry's AdminImpl on
 * every read. Unlike the mail and cleanup tasks, the setters here write straight to the DTO, with
 * no checkChangePermission or setChanged call. checkParams reports which required durations are
 * still unset.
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

public class MaintenanceModeTaskImpl extends ScheduleTaskImpl<MaintenanceModeTaskDTO> implements MaintenanceModeTask {
  public MaintenanceModeTaskImpl(final ScheduleEntryImpl scheduleEntry, final MaintenanceModeTaskDTO dto) {
    super(scheduleEntry, dto);
  }

  @Override
  public List<String> getAllowedGroupNames() {
    return notNull(getDto().getAllowedGroupNames());
  }

  @Override
  public List<User> getAllowedUsers() {
    // All ids go to the admin service in one getUsersByID call. The result is copied into a new
    // ArrayList, so the caller gets its own list, sized to the id count.
    final AdminImpl adminService = getScheduleEntry().getAdminService();
    List<Long> id = notNull(getDto().getAllowedUserIds());
    List<User> users = new ArrayList<>(id.size());
    users.addAll(adminService.getUsersByID(id.toArray(new Long[id.size()])));
    return users;
  }

  @Override
  public List<Long> getAllowedUserIds() {
    // Callers get a read-only view; changing the allowed users goes through setAllowedUsers.
    return Collections.unmodifiableList(notNull(getDto().getAllowedUserIds()));
  }

  @Override
  public String getMaintenanceName() {
    return getDto().getMaintenanceName();
  }

  @Override
  public List<Project> getMaintenanceProjects() {
    List<Long> projectIds = notNull(getDto().getMaintenanceProjects());
    List<Project> projects = new ArrayList<>(projectIds.size());
    AdminImpl adminService = getScheduleEntry().getAdminService();
    // Each id triggers its own getProject lookup. The result keeps the stored id order, including
    // any ids the lookup cannot resolve.
    for (Long projectId : projectIds) {
      projects.add(adminService.getProject(projectId.longValue()));
    }
    return projects;
  }

  @Override
  public List<Long> getMaintenanceProjectIds() {
    return Collections.unmodifiableList(notNull(getDto().getMaintenanceProjects()));
  }

  @Override
  public String getMessage() {
    // A null message is reported as an empty string, so callers never see null.
    return NullSafe.nvl(getDto().getMessage(), "");
  }

  @Override
  public MaintenanceModeTask.MaintenanceScope getMaintenanceScope() {
    // The single serverMaintenance flag stores the scope: true means GLOBAL, false means
    // PROJECT_LOCAL.
    if (getDto().isServerMaintenance()) {
      return MaintenanceScope.GLOBAL;
    } else {
      return MaintenanceScope.PROJECT_LOCAL;
    }
  }

  @Override
  public void setMaintenanceScope(final MaintenanceModeTask.MaintenanceScope maintenanceScope) {
    // A null scope throws NullPointerException at the switch. The default branch is reached only
    // by an enum constant that is not handled here.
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
  public void setMaintenanceName(String maintenanceName) {
    getDto().setMaintenanceName(maintenanceName);
  }

  @Override
  public void setMessage(final String message) {
    getDto().setMessage(message);
  }

  @Override
  public MaintenanceModeTask.MessageDisplayType getMessageDisplayType() {
    // The showMessage flag alone decides the display type: true gives PUBLIC_HOMEPAGE_AND_CLIENTS,
    // false gives CLIENTS_ONLY.
    if (getDto().showMessage()) {
      return MessageDisplayType.PUBLIC_HOMEPAGE_AND_CLIENTS;
    } else {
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
  public long getDurationOfStage(final MaintenanceModeTask.MaintenanceStage stage) {
    // Each stage reads a DTO field whose name does not match the stage: for example, PREPARATION
    // reads messageTime and REJECT_NEW_SESSIONS reads maintenanceStartTime. setDurationOfStage
    // writes the same pairing.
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
  public void setDurationOfStage(final long durationInMilliseconds, final MaintenanceModeTask.MaintenanceStage stage) {
    // Negative durations are rejected before the stage is looked at. Zero is accepted here, but
    // checkParams flags zero for REJECT_NEW_SESSIONS and MAINTENANCE_MODE_ACTIVE.
    if (durationInMilliseconds < 0L) {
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
  public MaintenanceModeTask.DisconnectMode getDisconnectMode() {
    // The endSession flag stores the mode: true disconnects sessions, false keeps them alive.
    if (getDto().endSession()) {
      return DisconnectMode.DISCONNECT_SESSIONS;
    } else {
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
    // Projects are reduced to a set of ids, so duplicates collapse. For example, projects with ids
    // 5, 5 and 7 are stored as two ids. The stored order follows HashSet iteration, not the input
    // order. A null collection throws NullPointerException at size().
    Set<Long> projectIds = new HashSet<>((int) (1.5 * projects.size()));
    for (Project project : projects) {
      projectIds.add(project.getId());
    }
    getDto().setMaintenanceProjects(new ArrayList<>(projectIds));
  }

  @Override
  public void setAllowedUsers(Collection<User> users) {
    // Collects user ids the same way as setMaintenanceProjects: duplicates collapse, and the
    // stored order is HashSet order.
    Set<Long> userIds = new HashSet<>((int) (1.5 * users.size()));
    for (User user : users) {
      userIds.add(user.getId());
    }
    getDto().setAllowedUserIds(new ArrayList<>(userIds));
  }

  @Override
  public void setAllowedGroupNames(final Collection<String> groupNames) {
    // Group names are copied as given, keeping both duplicates and order, unlike users and
    // projects.
    getDto().setAllowedGroupNames(new ArrayList<>(groupNames));
  }

  @Override
  public MaintenanceModeTask.ConcurrentTaskHandling getConcurrentTaskHandling() {
    // The refuseTasks flag stores the handling: true refuses other tasks, false allows them.
    if (getDto().refuseTasks()) {
      return ConcurrentTaskHandling.REFUSE_OTHER_TASKS;
    } else {
      return ConcurrentTaskHandling.ALLOW_OTHER_TASKS;
    }
  }

  @Override
  public void setConcurrentTaskHandling(final MaintenanceModeTask.ConcurrentTaskHandling concurrentTaskHandling) {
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

  @Override
  public List<String> checkParams() {
    List<String> result = new ArrayList<>();

    // Both checks treat zero or less as unset. With both durations at 0, the result holds two
    // messages, each prefixed with getName(). An empty list means the parameters pass.
    if (getDurationOfStage(MaintenanceStage.REJECT_NEW_SESSIONS) <= 0) {
      result.add(getName() + ": Maintenance start time not set");
    }

    if (getDurationOfStage(MaintenanceStage.MAINTENANCE_MODE_ACTIVE) <= 0) {
      result.add(getName() + ": Estimated maintenance end time not set");
    }

    return result;
  }

  /**
   * Turns a null DTO list into an immutable empty list, so the getters never return null.
   */
  private static <T> List<T> notNull(List<T> list) {
    return NullSafe.nvl(list, Collections.<T>emptyList());
  }
}
