package de.galbevo.firstspirit.access.schedule;

/**
 * Interface definition for project cleanup tasks.
 *
 */
public interface ProjectCleanupTask extends ScheduleTask {

	/**
	 * mode of operation for a cleanup operation
	 *
	 */
	public static enum Mode {
		/**
		 * calculates only the amount of data to be removed
		 */
		NO_CLEANUP,

		/**
		 * removes expired old revisions of major data elements
		 */
		PARTIAL_CLEANUP,

		/**
		 * removes all elements that are older than the cleanup age
		 */
		FULL_CLEANUP;

	}

	/**
	 * returns the maxim cleanup age of data entries in days
	 *
	 * @return age in days
	 */
	int getCleanupAge();


	/**
	 * Sets the maximum age in days for element and revisions to be older than this age
	 *
	 * @param _value age in days that should not be exceeded
	 */
	void setCleanupAge(int _value);



	/**
	 * returns if the cleanup task is allowed to remove deleted elements
	 *
	 * @return if deleted elements are cleaned up from the database
	 */
	boolean getRemoveDeletedElements();


	/**
	 * determine if deleted data elements should be deleted from the database
	 *
	 * @param _value true if deleted elements should be removed
	 */
	void setRemoveDeletedElements(boolean _value);


	/**
	 * returns if the cleanup task is allowed to remove old data elements/revisions
	 *
	 * @return if old elements/revisions should be removed
	 */
	boolean getRemoveOldElements();


	/**
	 * determine if old data elements/revisions should be deleted from the database
	 *
	 * @param _value true if old elements should be removed
	 */
	void setRemoveOldElements(boolean _value);



	/**
	 * returns if the template store is ignored by the cleanup task
	 *
	 * @return true if the template store is ignored
	 */
	boolean getIgnoreTemplateStore();


	/**
	 * determine if the template store should be ignored by the cleanup task
	 *
	 * @param _value true if the template store should be ignored
	 */
	void setIgnoreTemplateStore(boolean _value);



	/**
	 * returns if the internal file store should be removed as well
	 *
	 * @return true if internal files will be removed
	 */
	boolean getRemoveInternalFiles();


	/**
	 * determine if the internal file store should be removed as well
	 *
	 * @param _value true if internal files will be removed
	 */
	void setRemoveInternalFiles(boolean _value);



	/**
	 * returns the behavior mode for the cleanup task
	 *
	 * @return current behavior mode
	 */
	Mode getMode();


	/**
	 * sets the behavior mode for the cleanup task
	 *
	 * @param _value new behavior mode
	 */
	void setMode(Mode _value);



	/**
	 * returns the property to ignore content and media
	 *
	 * @return true if these objects should be ignored
	 */
	boolean getIgnoreContentAndMedia();


	/**
	 * determine if the data for content and media should be ignored during cleanup
	 *
	 * @param _value true if these objects should be ignored
	 */
	void setIgnoreContentAndMedia(boolean _value);



	/**
	 * returns if the cleanup duration is limited
	 *
	 * @return true if limited
	 */
	boolean getLimitDuration();


	/**
	 * determines if the cleanup duration should be limited
	 *
	 * @param _value true if an upper bound should be defined
	 */
	void setLimitDuration(boolean _value);



	/**
	 * returns the max. duration for a cleanup run
	 *
	 * @return number of minutes for a cleanup run
	 */
	int getMaxDuration();


	/**
	 * sets the max. duration for a cleanup run
	 *
	 * @param _value number of minutes for a cleanup run
	 */
	void setMaxDuration(int _value);



	/**
	 * returns the property if throttling is active for a CleanupTask
	 *
	 * @return true if throttling is active
	 */
	boolean getUseThrottling();


	/**
	 * determines if throttling should be used for a CleanupTask
	 *
	 * @param _value true if throttling should be used
	 */
	void setUseThrottling(boolean _value);



	/**
	 * returns the duration to sleep between two task processing steps
	 *
	 * @return sleep time in milliseconds
	 */
	long getThrottleTime();


	/**
	 * sets the duration of the sleep time between two processing steps in the
	 * CleanupTask
	 *
	 * @param _value the new sleep time
	 */
	void setThrottleTime(long _value);

}
