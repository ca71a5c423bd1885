package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.ServerUpdateTask;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

/**
 * Editor of a {@link ServerUpdateTask}.
 */
public class ServerUpdateDialog extends AbstractScheduleTaskDialog<ServerUpdateTask> {

  private static final long serialVersionUID = 1L;

  public ServerUpdateDialog(final Host host, final ServerUpdateTask task) {
    super(host, task, "Server update");
    // The three boxes are independent; no combination is checked or excluded here.
    addEditor("updateModules", "Update modules", CHECK_BOX, task.getUpdateModules());
    addEditor("notifyOnly", "Notify only", CHECK_BOX, task.getNotifyOnly());
    addEditor("updateRelease", "Update release", CHECK_BOX, task.getUpdateRelease());
  }

  @Override
  protected void apply() {
    _task.setUpdateModules(isChecked("updateModules"));
    _task.setNotifyOnly(isChecked("notifyOnly"));
    // All three flags are written back on apply, edited or not.
    _task.setUpdateRelease(isChecked("updateRelease"));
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
