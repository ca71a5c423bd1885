package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.ProjectBackupTask;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

/**
 * Editor of a {@link ProjectBackupTask}.
 */
public class ProjectBackupTaskDialog extends AbstractScheduleTaskDialog<ProjectBackupTask> {

  private static final long serialVersionUID = 1L;

  public ProjectBackupTaskDialog(final Host host, final ProjectBackupTask task) {
    super(host, task, "Project backup");
    addNumber("maxRevisionCount", "Maximum number of revisions", task.getMaxRevisionCount());
    // The label tells the user this value is taken in milliseconds.
    addNumber("maxRevisionAge", "Maximum revision age (ms)", task.getMaxRevisionAge());
    // The field names here are the keys apply() reads back and must match there.
    addEditor("exportDeletedElements", "Export deleted elements", CHECK_BOX, task.getExportDeletedElements());
    addEditor("exportTableData", "Export table data", CHECK_BOX, task.getExportTableData());
    addEditor("exportCachedPictures", "Export cached pictures", CHECK_BOX, task.getExportCachedPictures());
  }

  @Override
  protected void apply() {
    // Both numbers are written back unchanged; the dialog applies no lower or upper bound.
    _task.setMaxRevisionCount(getNumber("maxRevisionCount"));
    _task.setMaxRevisionAge(getNumber("maxRevisionAge"));
    _task.setExportDeletedElements(isChecked("exportDeletedElements"));
    _task.setExportTableData(isChecked("exportTableData"));
    _task.setExportCachedPictures(isChecked("exportCachedPictures"));
  }

  /**
   * Loaded by name from ProjectBackupTaskFactoryImpl.
   */
  public static class ProjectBackupTaskDialogFactory extends ScheduleTaskDialogFactory {
    public ProjectBackupTaskDialogFactory(final ProjectBackupTask task) {
      super(task);
    }

    @Override
    public ScheduleTaskDialog createDialog(final Host host) {
      return new ProjectBackupTaskDialog(host, (ProjectBackupTask) getTask());
    }
  }
}
