/*
 * Maps each backup-task property one-to-one onto a ProjectBackupTask2DTO field. Every getter
 * returns the DTO value unchanged, and every setter writes its argument directly into the DTO.
 * None of the setters calls checkChangePermission or setChanged on the schedule entry, so these
 * changes are neither permission-checked nor reported to the entry here.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.schedule.ProjectBackupTask2;
import de.galbevo.firstspirit.server.scheduler.ProjectBackupTask2DTO;

/**
 * Implementation of {@link ProjectBackupTask2}.
 */
public class ProjectBackupTask2Impl extends ScheduleTaskImpl<ProjectBackupTask2DTO> implements ProjectBackupTask2 {

  /**
   * Create a new ProjectBackupTask2Impl instance.
   *
   * @param scheduleEntry The originating schedule entry.
   * @param dto The DTO representing the data of this task instance.
   */
  public ProjectBackupTask2Impl(final ScheduleEntryImpl scheduleEntry, final ProjectBackupTask2DTO dto) {
    super(scheduleEntry, dto);
  }

  @Override
  public BackupType getBackupType() {
    return getDto().getBackupType();
  }

  @Override
  public void setBackupType(final BackupType backupType) {
    // The value is stored as given, including null, with no equality check. Repeating the same
    // value rewrites the field.
    getDto().setBackupType(backupType);
  }

  @Override
  public String getTagName() {
    return getDto().getTagName();
  }

  @Override
  public void setTagName(final String tagName) {
    getDto().setTagName(tagName);
  }

  @Override
  public boolean getIsBackup() {
    // Only the flag stored in the DTO is returned; this class derives nothing from the backup type
    // or the tag name.
    return getDto().getIsBackup();
  }

  @Override
  public void setIsBackup(final boolean backup) {
    getDto().setIsBackup(backup);
  }

  @Override
  public boolean getBackupTableData() {
    return getDto().getBackupTableData();
  }

  @Override
  public void setBackupTableData(final boolean backupTableData) {
    getDto().setBackupTableData(backupTableData);
  }

  @Override
  public boolean getSendBackupMail() {
    return getDto().getSendBackupMail();
  }

  @Override
  public void setSendBackupMail(final boolean sendBackupMail) {
    getDto().setSendBackupMail(sendBackupMail);
  }

  @Override
  public boolean getSendBackupMailOnError() {
    return getDto().getSendBackupMailOnError();
  }

  @Override
  public void setSendBackupMailOnError(final boolean sendBackupMailOnError) {
    getDto().setSendBackupMailOnError(sendBackupMailOnError);
  }

  @Override
  public String getBackupEmail() {
    return getDto().getBackupEmail();
  }

  @Override
  public void setBackupEmail(final String backupEmail) {
    // The address is stored as given, with no format or null check. getBackupEmail returns exactly
    // this value.
    getDto().setBackupEmail(backupEmail);
  }
}
