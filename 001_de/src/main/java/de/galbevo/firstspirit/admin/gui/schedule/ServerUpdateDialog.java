package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.ServerUpdateTask;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

import javax.swing.JCheckBox;

/**
 * Editor of a {@link ServerUpdateTask}.
 */
public class ServerUpdateDialog extends AbstractScheduleTaskDialog<ServerUpdateTask> {

  private final JCheckBox _updateModules;
  private final JCheckBox _notifyOnly;
  private final JCheckBox _updateRelease;

  public ServerUpdateDialog(final Host host, final ServerUpdateTask task) {
    super(host, task, "Server update");
    _updateModules = addField("updateModules", "Update modules", checkBox(task.getUpdateModules()));
    _notifyOnly = addField("notifyOnly", "Notify only", checkBox(task.getNotifyOnly()));
    _updateRelease = addField("updateRelease", "Update release", checkBox(task.getUpdateRelease()));
  }

  @Override
  protected void apply() {
    _task.setUpdateModules(_updateModules.isSelected());
    _task.setNotifyOnly(_notifyOnly.isSelected());
    _task.setUpdateRelease(_updateRelease.isSelected());
  }

  /**
   * Loaded by name from ServerUpdateTaskFactory.
   */
  public static class ServerUpdateDialogFactory extends ScheduleTaskDialogFactory {
    public ServerUpdateDialogFactory(final ServerUpdateTask task) {
      super(task);
    }

    @Override
    public ScheduleTaskDialog createDialog(final Host host) {
      return new ServerUpdateDialog(host, (ServerUpdateTask) getTask());
    }
  }
}
