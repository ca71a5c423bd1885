package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.schedule.RemoteTaskType;

/**
 * Settings for a project backup task; the remote task type is always BACKUP.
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
	 * For deserialization only; name and flags stay at their defaults.
	 */
	ProjectBackupTask2DTO() {
		super(null);
	}

	/**
	 * All flags start false and the backup type, tag and email start null until set.
	 */
	public ProjectBackupTask2DTO(String name) {
		super(name, null);
	}

	@Override
	public String getExecutorClassName() {
		// Loaded by name, so this string must match the executor's package and class.
		return "de.galbevo.firstspirit.server.scheduler.backup.ProjectBackupTask2Executor";
	}

	/**
	 * Getter for backup type
	 * @return the type
	 */
	public BackupType getBackupType() {
		return _backupType;
	}

	/**
	 * Setter for backup type
	 * @param backupType the type to set
	 */
	public void setBackupType(BackupType backupType) {
		_backupType = backupType;
	}

	/**
	 * Getter for tag name
	 * @return tagname
	 */
	public String getTagName() {
		return _tagName;
	}

	/**
	 * Setter for tag name
	 * @param name name to set
	 */
	public void setTagName(String name) {
		_tagName = name;
	}


	/**
	 * Getter for 'Complete Backup'
	 * @return 'Complete Backup' option
	 */
	public boolean getIsBackup() {
		return _isBackup;
	}

	/**
	 * Setter for 'Complete Backup'
	 * @param backup true or false
	 */
	public void setIsBackup(boolean backup) {
		_isBackup = backup;
	}

	/**
	 * Getter for 'Include Table Data'
	 * @return 'Include Table Data' option
	 */
	public boolean getBackupTableData() {
		return _backupTableData;
	}

	/**
	 * Setter for 'Include Table Data'
	 * @param backupTableData true or false
	 */
	public void setBackupTableData(boolean backupTableData) {
		_backupTableData = backupTableData;
	}

	/**
	 * Getter for send mail after backup option
	 * @return 'Send Mail' option
	 */
	public boolean getSendBackupMail() {
		return _sendBackupMail;
	}

	/**
	 * Setter for send mail after backup option
	 * @param sendBackupMail true or false
	 */
	public void setSendBackupMail(boolean sendBackupMail) {
		_sendBackupMail = sendBackupMail;
	}

	public boolean getSendBackupMailOnError() {
		// A mail on error is a separate switch from the mail after a backup.
		return _sendBackupMailOnError;
	}

	public void setSendBackupMailOnError(boolean sendBackupMailOnError) {
		_sendBackupMailOnError = sendBackupMailOnError;
	}

	public String getBackupEmail() {
		return _backupEmail;
	}

	public void setBackupEmail(String backupEmail) {
		_backupEmail = backupEmail;
	}

	public RemoteTaskType getRemoteTaskType() {
		return RemoteTaskType.BACKUP;
	}
}
