/*
 * Exposes the settings of a ProjectBackupTask2DTO through the ProjectBackupTask2 interface. Every
 * accessor passes straight through to the matching DTO field, with no validation, no editable
 * check and no change notification. So the DTO held by the ScheduleTaskImpl base is the only
 * state, and a value read back is exactly the value last written.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.schedule.ProjectBackupTask2;
import de.galbevo.firstspirit.server.scheduler.ProjectBackupTask2DTO;

/**
 * Implementation of the {@link ProjectBackupTask2} interface.
 *
 */
public class ProjectBackupTask2Impl extends ScheduleTaskImpl<ProjectBackupTask2DTO> implements ProjectBackupTask2 {

	/**
	 * Creates a new ProjectBackupTask2 for the specified entry and dto.
	 * 
	 * @param scheduleEntry
	 *            The corresponding schedule entry.
	 * @param dto
	 *            The corresponding DTO.
	 */
	public ProjectBackupTask2Impl(ScheduleEntryImpl scheduleEntry,
			ProjectBackupTask2DTO dto) {
		// Like the other tasks in this package, it hands the entry and the DTO to the base and
		// passes null as the base's third argument.
		super(scheduleEntry, dto, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BackupType getBackupType() {
		return getDto().getBackupType();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setBackupType(BackupType backupType) {
		getDto().setBackupType(backupType);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTagName() {
		return getDto().getTagName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTagName(String tagName) {
		getDto().setTagName(tagName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getIsBackup() {
		return getDto().getIsBackup();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setIsBackup(boolean backup) {
		getDto().setIsBackup(backup);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getBackupTableData() {
		return getDto().getBackupTableData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setBackupTableData(boolean backupTableData) {
		getDto().setBackupTableData(backupTableData);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getSendBackupMail() {
		// The mail-on-success and mail-on-error flags are separate DTO fields, and neither setter
		// changes the other.
		return getDto().getSendBackupMail();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSendBackupMail(boolean sendBackupMail) {
		getDto().setSendBackupMail(sendBackupMail);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getSendBackupMailOnError() {
		return getDto().getSendBackupMailOnError();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSendBackupMailOnError(boolean sendBackupMailOnError) {
		getDto().setSendBackupMailOnError(sendBackupMailOnError);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getBackupEmail() {
		return getDto().getBackupEmail();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setBackupEmail(String backupEmail) {
		// The address is stored as given: it is neither checked nor trimmed, and null passes
		// through.
		getDto().setBackupEmail(backupEmail);
	}

}
