/*
 * Carries the settings of a remote backup task: backup type, tag name, backup and table-data
 * flags, and mail notification flags with their address. The scheduler finds its executor through
 * the class name returned below, and the task is classed as a BACKUP remote task. Until a setter
 * is called, the object fields are null and the flags false.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.schedule.RemoteTaskType;

/**
 * DTO used for converting project export tasks to remote tasks.
 */
public class ProjectBackupTask2DTO extends ScheduleTaskDTO {
    
    private static final long serialVersionUID = 0L;

    private BackupType _backupType;
    private String _tagName;
    private boolean _isBackup;
    private boolean _backupTableData;
    private boolean _sendBackupMail;
    private boolean _sendBackupMailOnError;
    private String _backupEmail;
    
    /**
     * Calls the superclass no-argument constructor instead of passing a task name.
     */
    ProjectBackupTask2DTO() {
        //do nothing
    }

    public ProjectBackupTask2DTO(final String name) {
        super(name);
    }

    @Override
    public String getExecutorClassName() {
        // The executor is resolved from this string, which must match the fully qualified executor
        // class name in the backup package.
        return "de.galbevo.firstspirit.server.scheduler.backup.ProjectBackupTask2Executor";
    }

    public BackupType getBackupType() {
        return _backupType;
    }

    public void setBackupType(final BackupType backupType) {
        _backupType = backupType;
    }

    public String getTagName() {
        return _tagName;
    }

    public void setTagName(final String tagName) {
        _tagName = tagName;
    }

    public boolean getIsBackup() {
        return _isBackup;
    }

    public void setIsBackup(final boolean backup) {
        _isBackup = backup;
    }

    public boolean getBackupTableData() {
        return _backupTableData;
    }

    public void setBackupTableData(final boolean backupTableData) {
        _backupTableData = backupTableData;
    }

    public boolean getSendBackupMail() {
        return _sendBackupMail;
    }

    public void setSendBackupMail(final boolean sendBackupMail) {
        _sendBackupMail = sendBackupMail;
    }

    public boolean getSendBackupMailOnError() {
        return _sendBackupMailOnError;
    }

    public void setSendBackupMailOnError(final boolean sendBackupMailOnError) {
        _sendBackupMailOnError = sendBackupMailOnError;
    }

    public String getBackupEmail() {
        return _backupEmail;
    }

    public void setBackupEmail(final String backupEmail) {
        _backupEmail = backupEmail;
    }

	@Override
	public RemoteTaskType getRemoteTaskType() {
		// The same for every instance, since no field affects the remote task type.
		return RemoteTaskType.BACKUP;
	}

}
