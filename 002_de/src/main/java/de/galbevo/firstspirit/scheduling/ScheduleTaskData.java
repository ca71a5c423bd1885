package de.galbevo.firstspirit.scheduling;

import java.io.Serializable;

/**
 * Description of custom data for this schedule task application.
 */
public interface ScheduleTaskData extends Serializable, Cloneable {
	/**
	 * Standard clone method.
	 *
	 * @return a copy of this instance
	 */
	ScheduleTaskData clone();
}
