/*
 * Exposes a ProjectBackupTaskDTO through the ProjectBackupTask interface. The revision limits and
 * the export flags are read from and written to the DTO held by the ScheduleTaskImpl base. No
 * setter validates its value, checks editability or notifies the schedule entry.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.ProjectBackupTask;
import de.galbevo.firstspirit.server.scheduler.ProjectBackupTaskDTO;

/**
 * Implementation of the {@link ProjectBackupTask} interface.
 * 
 */
public class ProjectBackupTaskImpl extends ScheduleTaskImpl<ProjectBackupTaskDTO> implements ProjectBackupTask {

	/**
	 * Creates a new ProjectBackupTask for the specified entry and dto.
	 * 
	 * @param scheduleEntry
	 *            The corresponding schedule entry.
	 * @param dto
	 *            The corresponding DTO.
	 */
	public ProjectBackupTaskImpl(ScheduleEntryImpl scheduleEntry, ProjectBackupTaskDTO dto) {
		super(scheduleEntry, dto, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getMaxRevisionCount() {
		return getDto().getMaxRevisionCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMaxRevisionCount(long maxRevisionCount) {
		// No range check is made here, so zero or a negative count is stored unchanged in the DTO.
		getDto().setMaxRevisionCount(maxRevisionCount);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getMaxRevisionAge() {
		return getDto().getMaxRevisionAge();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMaxRevisionAge(long maxRevisionAge) {
		// The age is stored as given. Any unit or meaning of the value comes from the DTO and its
		// consumers, not from this class.
		getDto().setMaxRevisionAge(maxRevisionAge);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getExportDeletedElements() {
		return getDto().getExportDeletedElements();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setExportDeletedElements(boolean exportDeletedElements) {
		getDto().setExportDeletedElements(exportDeletedElements);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getExportTableData() {
		return getDto().getExportTableData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setExportTableData(boolean exportTableData) {
		getDto().setExportTableData(exportTableData);
	}

    @Override
    public boolean getExportCachedPictures() {
        // The cached-pictures flag follows the same direct pass-through as the other export flags.
        return getDto().getExportCachedPictures();
    }

    @Override
    public void setExportCachedPictures(boolean exportCachedPictures) {
        getDto().setExportCachedPictures(exportCachedPictures);
    }
}
