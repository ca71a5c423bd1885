package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.ProjectBackupTask;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

import javax.swing.JCheckBox;
import javax.swing.JSpinner;

/**
 * Editor of a {@link ProjectBackupTask}.
 */
public class ProjectBackupTaskDialog extends AbstractScheduleTaskDialog<ProjectBackupTask> {

  private final JSpinner _maxRevisionCount;
  private final JSpinner _maxRevisionAge;
  private final JCheckBox _exportDeletedElements;
  private final JCheckBox _exportTableData;
  private final JCheckBox _exportCachedPictures;

  public ProjectBackupTaskDialog(final Host host, final ProjectBackupTask task) {
    super(host, task, "Project backup");
    _maxRevisionCount = addField("maxRevisionCount", "Maximum number of revisions", spinner(task.getMaxRevisionCount()));
    _maxRevisionAge = addField("maxRevisionAge", "Maximum revision age (ms)", spinner(task.getMaxRevisionAge()));
    _exportDeletedElements = addField("exportDeletedElements", "Export deleted elements", checkBox(task.getExportDeletedElements()));
    _exportTableData = addField("exportTableData", "Export table data", checkBox(task.getExportTableData()));
    _exportCachedPictures = addField("exportCachedPictures", "Export cached pictures", checkBox(task.getExportCachedPictures()));
  }

  @Override
  protected void apply() {
    _task.setMaxRevisionCount(longValue(_maxRevisionCount));
    _task.setMaxRevisionAge(longValue(_maxRevisionAge));
    _task.setExportDeletedElements(_exportDeletedElements.isSelected());
    _task.setExportTableData(_exportTableData.isSelected());
    _task.setExportCachedPictures(_exportCachedPictures.isSelected());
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
