package de.galbevo.firstspirit.access.schedule;

/**
 * Interface definition for project backup tasks
 *
 */
public interface ProjectBackupTask extends ScheduleTask {

	/**
	 * returns the number of revisions defined to be kept for a project backup task
	 *
	 * @return -1 for full backup otherwise the number of revisions to be stored
	 */
	long getMaxRevisionCount();


	/**
	 * sets the number of revisions which have to be available for a project backup task
	 *
	 * @param _value -1 for full backup otherwise the number of revisions to be stored
	 */
	void setMaxRevisionCount(long _value);



	/**
	 * returns the maximum age of revisions that are available for a project backup task.
	 * If a revision is older than the given age, it will not be included in the project backup
	 *
	 * @return -1 for full backup otherwise the number of hours as maximum revision age
	 */
	long getMaxRevisionAge();


	/**
	 * sets the maximum age of revisions for a project backup. If the this value is not -1, any
	 * revision older than the set max age will not be included in the project backup.
	 *
	 * @param _value -1 for full backup otherwise the number of hours as maximum revision age
	 */
	void setMaxRevisionAge(long _value);



	/**
	 * Define behaviour, if deleted data elements should be included in the backup. This is only
	 * possible, if MaxRevisionCount is set to -1 (full backup)
	 *
	 * @return true if deleted data elements should be included in the backup
	 *
	 * @see #setMaxRevisionCount(long _value)
	 */
	boolean getExportDeletedElements();


	/**
	 * sets the behaviour if deleted data elements should be included in the backup. This is only
	 * possible, if MaxRevisionCount is set to -1 (full backup)
	 *
	 * @param _value true if deleted data elements should be included in the backup
	 *
	 * @see #setMaxRevisionCount(long _value)
	 */
	void setExportDeletedElements(boolean _value);


	/**
	 * Define behavior, if table data should be included in the backup.
	 *
	 * @return true if table data should be included in the backup
	 */
	boolean getExportTableData();


	/**
	 * sets the behaviour if table data should be included in the backup.
	 *
	 * @param _value true if table data should be included in the backup
	 */
	void setExportTableData(boolean _value);


	/**
	 * Define behavior, if cached pictures should be backed-up.
	 *
	 * @return true if they should be backed-up
	 */
	boolean getExportCachedPictures();


	/**
	 * sets the behaviour if cached pictures should be backed-up.
	 *
	 * @param _value true if they should be backed-up
	 */
	void setExportCachedPictures(boolean _value);

}
