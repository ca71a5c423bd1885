package de.galbevo.firstspirit.access.schedule;

/**
 * interface for task rebuilding the search index
 *
 *
 */
public interface RebuildIndexTask extends ScheduleTask {

	/**
	 * Fixed task name; it is stored as a plain string, so renaming it changes the name tasks
	 * carry.
	 */
	String SCHEDULE_TASK_NAME = "Rebuild search index";
}
