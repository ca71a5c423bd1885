package de.galbevo.firstspirit.access.schedule;

import de.galbevo.firstspirit.access.project.Project;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * storage interface for data for scheduled tasks
 *
 *
 */
public interface ScheduleStorage {

	/**
	 * string for generating all variants
	 */
	String GENERATE_FULL = "generate full";


	/**
	 * string for generating a partly subset of all variants
	 */
	String GENERATE_PARTLY = "generate partly";

	/**
	 * creates a new schedule task template for this storage.
	 * 
	 * @return new created task template
	 */
	ScheduleTaskTemplate createScheduleTaskTemplate();


	/**
	 * gets the schedule template for the given identifier or null if the entry does not exist
	 * 
	 * @param _id
	 *            unique identifier of the template
	 * 
	 * @return schedule template for the given key or null, if there's no such entry
	 */
	ScheduleTaskTemplate getScheduleTaskTemplate(long _id);
	

	/**
	 * Returns all schedule task templates of a given project.
	 *
	 * @param project	Project, whose templates should be returned
	 *
	 * @return	List of all schedule task templates matching a given project.
	 */
	List<ScheduleTaskTemplate> getScheduleTaskTemplates(Project project);


	/**
	 * creates a schedule entry, that is not connected to a project (Server schedule entry)
	 *
	 * @param _name name of the new entry
	 * @return new empty entry object without any task or execution schedule
	 */
	ScheduleEntry createScheduleEntry(String _name);

	/**
	 * creates a project schedule entry, that is connected to a project
	 *
	 * @param _name    name of the new entry
	 * @param _project the project the entry is attached to
	 * @return a new schedule entry
	 */
	ScheduleEntry createScheduleEntry(String _name, Project _project);

	/**
	 * Copies a schedule entry to another project, without the tasks.
	 *
	 * @param _scheduleEntry the schedule entry to copy
	 * @param _project       the project to add it to
	 * @return the newly created schedule entry as a copy of the given one
	 */
	ScheduleEntry copyScheduleEntry(ScheduleEntry _scheduleEntry, Project _project);

	/**
	 * this method returns a list of server wide global schedule entries
	 *
	 * @param _all true if all entries even standard entries should be returned
	 * @return a list of entries handled as server scope
	 */
	List<ScheduleEntry> getScheduleEntries(boolean _all);

	/**
	 * this method returns a list of project related schedule entries
	 *
	 * @param _project poject for execution
	 * @return a list of schedule entries for a project
	 */
	List<ScheduleEntry> getScheduleEntries(Project _project);


	/**
	 * returns a single schedule entry by name
	 *
	 * @param _project the project it is attached to
	 * @param _name    a not null name of the entry
	 * @return the matching entry
	 */
	ScheduleEntry getScheduleEntry(Project _project, String _name);


	/**
	 * list of all currently running schedule control objects
	 *
	 * @return control objects for running entries
	 */
	List<ScheduleEntryControl> getRunningEntries();


	/**
	 * list of objects waiting for execution
	 *
	 * @return objects waiting for
	 */
	List<ScheduleEntry> getQueuedEntries();

	/**
	 * getter method for the ScheduleHistory
	 *
	 * @param _from          time range start
	 * @param _to            time range ending
	 * @param _max           max number of returned items or -1 for all log entries
	 * @param _serverResults if true include server schedule entries
	 * @return list of matching log entries in the selected time range
	 */
	List<ScheduleEntryControl> getHistory(Date _from, Date _to, int _max, boolean _serverResults);

	/**
	 * getter method for the ScheduleHistory
	 *
	 * @param _from    time range start
	 * @param _to      time range ending
	 * @param _max     max number of returned items or -1 for all log entries
	 * @param _project a project log history or null if there is no such history
	 * @return list of matching log entries in the selected time range
	 */
	List<ScheduleEntryControl> getHistory(Date _from, Date _to, int _max, Project _project);


	/**
	 * gets the schedule entry for the given identifier or null if the entry does not exist
	 *
	 * @param _id unique identifier of the schedule entry
	 * @return schedule entry for the given key or null, if there's no such entry
	 */
	ScheduleEntry getScheduleEntry(long _id);


	/**
	 * gets system default email text for reporting mails to users
	 *
	 * @return input stream for e-mail template
	 * @throws IOException if file handling fails
	 */
	InputStream getDefaultMailText() throws IOException;

}
