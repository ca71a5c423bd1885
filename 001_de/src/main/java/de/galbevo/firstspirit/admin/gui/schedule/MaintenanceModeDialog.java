package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.AdminService;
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
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Editor of a {@link MaintenanceModeTask}: the durations of the stages are given in milliseconds;
 * the projects and users to choose from are those of the server.
 */
public class MaintenanceModeDialog extends AbstractScheduleTaskDialog<MaintenanceModeTask> {

  private final JTextField _maintenanceName;
  private final JTextArea _message;
  private final JComboBox<MessageDisplayType> _messageDisplayType;
  private final Map<MaintenanceStage, JSpinner> _durations = new EnumMap<MaintenanceStage, JSpinner>(MaintenanceStage.class);
  private final JComboBox<DisconnectMode> _disconnectMode;
  private final JComboBox<MaintenanceScope> _maintenanceScope;
  private final JComboBox<ConcurrentTaskHandling> _concurrentTaskHandling;
  private final List<Project> _projects;
  private final JList<String> _maintenanceProjects;
  private final JList<User> _allowedUsers;
  private final JTextField _allowedGroupNames;

  public MaintenanceModeDialog(final Host host, final MaintenanceModeTask task) {
    super(host, task, "Maintenance mode");
    final AdminService adminService = host.getConnection().getService(AdminService.class);
    _maintenanceName = addField("maintenanceName", "Maintenance name", new JTextField(task.getMaintenanceName()));
    _message = addField("message", "Message", textArea(task.getMessage()));
    _messageDisplayType = addField("messageDisplayType", "Show message", comboBox(MessageDisplayType.values(), task.getMessageDisplayType()));
    for (MaintenanceStage stage : MaintenanceStage.values()) {
      _durations.put(stage, addField(stage.name(), "Duration of " + stage.name() + " (ms)", spinner(task.getDurationOfStage(stage))));
    }
    _disconnectMode = addField("disconnectMode", "Sessions", comboBox(DisconnectMode.values(), task.getDisconnectMode()));
    _maintenanceScope = addField("maintenanceScope", "Scope", comboBox(MaintenanceScope.values(), task.getMaintenanceScope()));
    _concurrentTaskHandling = addField("concurrentTaskHandling", "Other tasks", comboBox(ConcurrentTaskHandling.values(), task.getConcurrentTaskHandling()));

    _projects = Arrays.asList(adminService.getProjectStorage().getProjects());
    final String[] projectNames = new String[_projects.size()];
    final List<Integer> selectedProjects = new ArrayList<Integer>();
    for (int i = 0; i < projectNames.length; i++) {
      projectNames[i] = _projects.get(i).getName();
      if (task.getMaintenanceProjectIds().contains(_projects.get(i).getId())) {
        selectedProjects.add(i);
      }
    }
    _maintenanceProjects = addField("maintenanceProjects", "Projects", new JList<String>(projectNames));
    _maintenanceProjects.setSelectedIndices(toArray(selectedProjects));

    final List<User> users = adminService.getUserStorage().getUsers();
    final List<Integer> selectedUsers = new ArrayList<Integer>();
    for (int i = 0; i < users.size(); i++) {
      if (task.getAllowedUserIds().contains(users.get(i).getId())) {
        selectedUsers.add(i);
      }
    }
    _allowedUsers = addField("allowedUsers", "Allowed users", new JList<User>(users.toArray(new User[users.size()])));
    _allowedUsers.setSelectedIndices(toArray(selectedUsers));
    _allowedGroupNames = addField("allowedGroupNames", "Allowed groups (comma separated)", new JTextField(String.join(", ", task.getAllowedGroupNames())));
  }

  private static int[] toArray(final List<Integer> indices) {
    final int[] result = new int[indices.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = indices.get(i);
    }
    return result;
  }

  @Override
  protected void apply() {
    _task.setMaintenanceName(_maintenanceName.getText().trim());
    _task.setMessage(_message.getText());
    _task.setMessageDisplayType(selected(_messageDisplayType));
    for (Map.Entry<MaintenanceStage, JSpinner> duration : _durations.entrySet()) {
      _task.setDurationOfStage(longValue(duration.getValue()), duration.getKey());
    }
    _task.setDisconnectMode(selected(_disconnectMode));
    _task.setMaintenanceScope(selected(_maintenanceScope));
    _task.setConcurrentTaskHandling(selected(_concurrentTaskHandling));
    final List<Project> projects = new ArrayList<Project>();
    for (int index : _maintenanceProjects.getSelectedIndices()) {
      projects.add(_projects.get(index));
    }
    _task.setMaintenanceProjects(projects);
    _task.setAllowedUsers(_allowedUsers.getSelectedValuesList());
    final List<String> groupNames = new ArrayList<String>();
    for (String groupName : _allowedGroupNames.getText().split(",")) {
      if (groupName.trim().length() > 0) {
        groupNames.add(groupName.trim());
      }
    }
    _task.setAllowedGroupNames(groupNames);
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
