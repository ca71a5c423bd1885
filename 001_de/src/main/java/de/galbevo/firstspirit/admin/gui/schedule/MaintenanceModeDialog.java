package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.MaintenanceModeTask;
import de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.ConcurrentTaskHandling;
import de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.DisconnectMode;
import de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MaintenanceScope;
import de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MaintenanceStage;
import de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MessageDisplayType;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Editor of a {@link MaintenanceModeTask}: the durations of the stages are given in milliseconds;
 * projects, users (by login) and groups are given as comma separated names.
 */
public class MaintenanceModeDialog extends AbstractScheduleTaskDialog<MaintenanceModeTask> {

  private static final long serialVersionUID = 1L;

  public MaintenanceModeDialog(final Host host, final MaintenanceModeTask task) {
    super(host, task, "Maintenance mode");
    addEditor("maintenanceName", "Maintenance name", TEXT, task.getMaintenanceName());
    addEditor("message", "Message", TEXT, task.getMessage());
    addChoice("messageDisplayType", "Show message", MessageDisplayType.values(), task.getMessageDisplayType());
    // One field per stage, named by the stage's enum name; apply reads them back under the same
    // names.
    for (MaintenanceStage stage : MaintenanceStage.values()) {
      addNumber(stage.name(), "Duration of " + stage.name() + " (ms)", task.getDurationOfStage(stage));
    }
    addChoice("disconnectMode", "Sessions", DisconnectMode.values(), task.getDisconnectMode());
    addChoice("maintenanceScope", "Scope", MaintenanceScope.values(), task.getMaintenanceScope());
    addChoice("concurrentTaskHandling", "Other tasks", ConcurrentTaskHandling.values(), task.getConcurrentTaskHandling());
    // looked up on the host's server: a task of a template has no server of its own
    final List<String> projects = new ArrayList<String>();
    for (Long id : task.getMaintenanceProjectIds()) {
      // Each stored id must resolve to a project on the host's connection, or getName is called on
      // null.
      projects.add(host.getConnection().getProjectById(id).getName());
    }
    addEditor("maintenanceProjects", "Projects", TEXT, String.join(", ", projects));
    final AdminService adminService = host.getConnection().getService(AdminService.class);
    final List<Long> userIds = task.getAllowedUserIds();
    final List<String> users = new ArrayList<String>();
    // The users are looked up by id in one call, and their login names are shown joined with ", ".
    for (User user : adminService.getUserStorage().getUsersByID(userIds.toArray(new Long[userIds.size()]))) {
      users.add(user.getLoginName());
    }
    addEditor("allowedUsers", "Allowed users", TEXT, String.join(", ", users));
    addEditor("allowedGroupNames", "Allowed groups", TEXT, String.join(", ", task.getAllowedGroupNames()));
  }

  @Override
  protected void apply() {
    // names are resolved first, so that an unknown one leaves the task unchanged
    final List<Project> projects = new ArrayList<Project>();
    // Every name must resolve before any setter runs. An IllegalArgumentException here leaves the
    // task untouched, and the message names the first unknown project or user.
    for (String name : getNames("maintenanceProjects")) {
      final Project project = _host.getConnection().getProjectByName(name);
      if (project == null) {
        throw new IllegalArgumentException("Unknown project '" + name + "'");
      }
      projects.add(project);
    }
    final AdminService adminService = _host.getConnection().getService(AdminService.class);
    final List<User> users = new ArrayList<User>();
    for (String login : getNames("allowedUsers")) {
      final User user = adminService.getUserStorage().getUserByLogin(login);
      if (user == null) {
        throw new IllegalArgumentException("Unknown user '" + login + "'");
      }
      users.add(user);
    }
    _task.setMaintenanceName(getText("maintenanceName"));
    _task.setMessage(getText("message"));
    _task.setMessageDisplayType((MessageDisplayType) getValue("messageDisplayType"));
    for (MaintenanceStage stage : MaintenanceStage.values()) {
      // Durations are in milliseconds, one per stage.
      _task.setDurationOfStage(getNumber(stage.name()), stage);
    }
    _task.setDisconnectMode((DisconnectMode) getValue("disconnectMode"));
    _task.setMaintenanceScope((MaintenanceScope) getValue("maintenanceScope"));
    _task.setConcurrentTaskHandling((ConcurrentTaskHandling) getValue("concurrentTaskHandling"));
    _task.setMaintenanceProjects(projects);
    _task.setAllowedUsers(users);
    _task.setAllowedGroupNames(getNames("allowedGroupNames"));
  }

  /**
   * Splits on commas and the blanks around them. "a , b," gives [a, b], because split drops
   * trailing empty strings. An empty field gives [""], which the removal turns into an empty list.
   */
  private List<String> getNames(final String name) {
    final List<String> names = new ArrayList<String>(Arrays.asList(getText(name).split("\\s*,\\s*")));
    names.remove("");
    return names;
  }

  /**
   * Loaded by name from MaintenanceModeTaskFactory.
   */
  public static class MaintenanceModeDialogFactory extends ScheduleTaskDialogFactory {
    public MaintenanceModeDialogFactory(final MaintenanceModeTask task) {
      super(task);
    }

    @Override
    public ScheduleTaskDialog createDialog(final Host host) {
      return new MaintenanceModeDialog(host, (MaintenanceModeTask) getTask());
    }
  }
}
