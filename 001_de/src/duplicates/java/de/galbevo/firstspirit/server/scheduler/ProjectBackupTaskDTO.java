/*
 * Holds backup task settings: two revision limits that start at -1 and three export flags that
 * start true. It also names, as a string, the executor class that runs the task.
 */
package de.galbevo.firstspirit.server.scheduler;

/**
 * Backup task.
 */
public class ProjectBackupTaskDTO extends ScheduleTaskDTO {
	private static final long serialVersionUID = 0L;
	/**
	 * Both revision limits keep -1 until set, and the setters accept any value.
	 */
	private long _maxRevisionCount = -1;
	private long _maxRevisionAge = -1;
	private boolean _exportDeletedElements = true;
	private boolean _exportTableData = true;
	private boolean _exportCachedPictures = true;

	/**
	 * Passes null to the superclass; the field initializers above still apply here.
	 */
	ProjectBackupTaskDTO() {
		super(null);
	}

	public ProjectBackupTaskDTO(String name) {
		super(name, null);
	}

	@Override
	public String getExecutorClassName() {
		return "de.galbevo.firstspirit.server.scheduler.ProjectBackupTaskExecutor";
	}

	/**
	 * Always true for this task type.
	 */
	public boolean isProjectTask() {
		return true;
	}

	public long getMaxRevisionCount() {
		return _maxRevisionCount;
	}

	public void setMaxRevisionCount(long count) {
		_maxRevisionCount = count;
	}

	public long getMaxRevisionAge() {
		return _maxRevisionAge;
	}

	public void setMaxRevisionAge(long age) {
		_maxRevisionAge = age;
	}

	public boolean getExportDeletedElements() {
		return _exportDeletedElements;
	}

	public void setExportDeletedElements(boolean exportDeletedElements) {
		_exportDeletedElements = exportDeletedElements;
	}

	public boolean getExportTableData() {
		return _exportTableData;
	}

	public void setExportTableData(boolean exportTableData) {
		_exportTableData = exportTableData;
	}

	public boolean getExportCachedPictures() {
		return _exportCachedPictures;
	}

	public void setExportCachedPictures(boolean exportCachedPictures) {
		_exportCachedPictures = exportCachedPictures;
	}
}
