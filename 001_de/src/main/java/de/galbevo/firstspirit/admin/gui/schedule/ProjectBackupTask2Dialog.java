package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.schedule.ProjectBackupTask2;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

/**
 * Editor of a {@link ProjectBackupTask2}.
 */
public class ProjectBackupTask2Dialog extends AbstractScheduleTaskDialog<ProjectBackupTask2> {

  private static final long serialVersionUID = 1L;

  public ProjectBackupTask2Dialog(final Host host, final ProjectBackupTask2 task) {
    super(host, task, "Project backup");
    // The choices come from BackupType.values(), so a constant added to that enum shows up here
    // without a change to this dialog.
    addChoice("backupType", "Backup type", BackupType.values(), task.getBackupType());
    // Each field name given here is the key that apply() reads back, so a renamed key must change
    // in both places.
    addEditor("tagName", "Tag name", TEXT, task.getTagName());
    addEditor("isBackup", "Backup", CHECK_BOX, task.getIsBackup());
    addEditor("backupTableData", "Back up table data", CHECK_BOX, task.getBackupTableData());
    addEditor("sendBackupMail", "Send mail", CHECK_BOX, task.getSendBackupMail());
    addEditor("sendBackupMailOnError", "Send mail on error", CHECK_BOX, task.getSendBackupMailOnError());
    addEditor("backupEmail", "Email", TEXT, task.getBackupEmail());
  }

  @Override
  protected void apply() {
    // The cast relies on the "backupType" choice being built from BackupType values in the
    // constructor.
    _task.setBackupType((BackupType) getValue("backupType"));
    _task.setTagName(getText("tagName"));
    _task.setIsBackup(isChecked("isBackup"));
    _task.setBackupTableData(isChecked("backupTableData"));
    _task.setSendBackupMail(isChecked("sendBackupMail"));
    _task.setSendBackupMailOnError(isChecked("sendBackupMailOnError"));
    // Every field is written back on apply, whether or not it was edited, so the task ends up
    // holding exactly what the dialog shows.
    _task.setBackupEmail(getText("backupEmail"));
  }

  /**
   * Loaded by name from ProjectBackupTask2FactoryImpl.
   */
  public static class ProjectBackupTask2DialogFactory extends ScheduleTaskDialogFactory {
    public ProjectBackupTask2DialogFactory(final ProjectBackupTask2 task) {
      super(task);
    }

    @Override
    public ScheduleTaskDialog createDialog(final Host host) {
      return new ProjectBackupTask2Dialog(host, (ProjectBackupTask2) getTask());
    }
  }
}
