package de.galbevo.firstspirit.access.schedule;

/**
 * Interface definition for server data update tasks
 *
 *
 */
public interface ServerUpdateTask extends ScheduleTask {


	/**
	 * getter for auto update modules flag
	 *
	 * @return true if modules should be updated
	 */
	boolean getUpdateModules();


	/**
	 * setter for automatical module update task
	 *
	 * @param _value true if modules should be updated
	 */
	void setUpdateModules(boolean _value);



	/**
	 * direct getter for automatic server update info detection
	 *
	 * @return true if only notification should be made
	 */
	boolean getNotifyOnly();


	/**
	 * direct setter for automatic server update info detection
	 *
	 * @param _value true if only notification should be made
	 */
	void setNotifyOnly(boolean _value);



	/**
	 * getter for update release flag
	 *
	 * @return true if release flag is active
	 */
	boolean getUpdateRelease();


	/**
	 * setter for server update task release flag
	 *
	 * @param _value true if server release should be part of the update process
	 */
	void setUpdateRelease(boolean _value);

}
