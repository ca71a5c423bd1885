package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.schedule.ProjectBackupTask2;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Editor of a {@link ProjectBackupTask2}.
 */
public class ProjectBackupTask2Dialog extends AbstractScheduleTaskDialog<ProjectBackupTask2> {

  private final JComboBox<BackupType> _backupType;
  private final JTextField _tagName;
  private final JCheckBox _isBackup;
  private final JCheckBox _backupTableData;
  private final JCheckBox _sendBackupMail;
  private final JCheckBox _sendBackupMailOnError;
  private final JTextField _backupEmail;

  public ProjectBackupTask2Dialog(final Host host, final ProjectBackupTask2 task) {
    super(host, task, "Project backup");
    _backupType = addField("backupType", "Backup type", comboBox(BackupType.values(), task.getBackupType()));
    _tagName = addField("tagName", "Tag name", new JTextField(task.getTagName()));
    _isBackup = addField("isBackup", "Backup", checkBox(task.getIsBackup()));
    _backupTableData = addField("backupTableData", "Back up table data", checkBox(task.getBackupTableData()));
    _sendBackupMail = addField("sendBackupMail", "Send mail", checkBox(task.getSendBackupMail()));
    _sendBackupMailOnError = addField("sendBackupMailOnError", "Send mail on error", checkBox(task.getSendBackupMailOnError()));
    _backupEmail = addField("backupEmail", "Email", new JTextField(task.getBackupEmail()));
  }

  @Override
  protected void apply() {
    _task.setBackupType(selected(_backupType));
    _task.setTagName(_tagName.getText().trim());
    _task.setIsBackup(_isBackup.isSelected());
    _task.setBackupTableData(_backupTableData.isSelected());
    _task.setSendBackupMail(_sendBackupMail.isSelected());
    _task.setSendBackupMailOnError(_sendBackupMailOnError.isSelected());
    _task.setBackupEmail(_backupEmail.getText().trim());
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
