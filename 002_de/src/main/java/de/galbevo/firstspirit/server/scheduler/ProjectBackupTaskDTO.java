package de.galbevo.firstspirit.server.scheduler;

/**
 * DTO used for converting project export tasks.
 */
public class ProjectBackupTaskDTO extends ScheduleTaskDTO {

	private static final long serialVersionUID = 0L;

	/**
	 * -1 is the default for both revision limits and is passed to the export parameters unchanged
	 * by the executor.
	 */
	private long _maxRevisionCount = -1;
	private long _maxRevisionAge = -1;
	/**
	 * The three content flags default to true, so a new task exports deleted elements, table data
	 * and cached pictures unless turned off.
	 */
	private boolean _exportDeletedElements = true;
	private boolean _exportTableData = true;
	private boolean _exportCachedPictures = true;

	ProjectBackupTaskDTO() {
		//do nothing
	}

	public ProjectBackupTaskDTO(final String name) {
		super(name);
	}

	@Override
	public String getExecutorClassName() {
		// The executor is resolved from this class name; renaming ProjectBackupTaskExecutor
		// requires changing this string.
		return "de.galbevo.firstspirit.server.scheduler.ProjectBackupTaskExecutor";
	}

	@Override
	public boolean isProjectTask() {
		return true;
	}

	/**
	 * @return the maximum number of revisions exported
	 */
	public long getMaxRevisionCount() {
		return _maxRevisionCount;
	}

	/**
	 * @param count
	 *          the maximum number of revisions exported
	 */
	public void setMaxRevisionCount(final long count) {
		_maxRevisionCount = count;
	}

	/**
	 * @return the oldest date of exported revisions
	 */
	public long getMaxRevisionAge() {
		return _maxRevisionAge;
	}

	/**
	 * @param age set exported revisions not to be older as maximum revisions age
	 */
	public void setMaxRevisionAge(final long age) {
		_maxRevisionAge = age;
	}

	/**
	 * @return true, if deleted elements will be exported too
	 */
	public boolean getExportDeletedElements() {
		return _exportDeletedElements;
	}

	/**
	 * @param exportDeletedElements true, to export deleted elements too
	 */
	public void setExportDeletedElements(final boolean exportDeletedElements) {
		_exportDeletedElements = exportDeletedElements;
	}

	/**
	 * @return true, if connector table will be exported
	 */
	public boolean getExportTableData() {
		return _exportTableData;
	}

	/**
	 * @param exportTableData true, to export connector table
	 */
	public void setExportTableData(final boolean exportTableData) {
		_exportTableData = exportTableData;
	}

	/**
	 * @return true, if pictures will be exported
	 */
	public boolean getExportCachedPictures() {
		return _exportCachedPictures;
	}

	/**
	 * @param exportCachedPictures true, to export cached pictures too
	 */
	public void setExportCachedPictures(final boolean exportCachedPictures) {
		_exportCachedPictures = exportCachedPictures;
	}


}
