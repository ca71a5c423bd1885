package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.IOBuffer;
import de.galbevo.common.PublicManager;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryRunningException;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryStatistic;
import de.galbevo.firstspirit.access.schedule.ScheduleTaskTestResult;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.export.IdContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The main entrypoint to the scheduling functionality in FirstSpirit.
 * <p/>
 * The ScheduleManager is responsible to maintain scheduling.
 */
@PublicManager
public interface ScheduleManager
{
  /** The name of the ScheduleManager. */
  public final static String NAME = "ScheduleManager";

  /** Directory containing all run scheduler data. */
  public static final String SCHEDULE_DIR = "schedule";

  /** Name of the 'Clean up logs' task. */
  public static final String CLEAN_UP_LOGS = "Clean up logs";

  /** Name of the 'Repair references' task. */
  public static final String REPAIR_REFERENCES = "Repair references";

  /** Name of the 'Rebuild search index' task. */
  public static final String REBUILD_SEARCH_INDEX = "Rebuild search index";

  /** Name of the 'Report compaction' task. */
  public static final String REPORT_COMPACTION = "Report compaction";

  /** Name of the 'Server update' task. */
  public static final String SERVER_UPDATE = "Server update";

  /** Name of the 'Maintenance mode' task. */
  public static final String MAINTENANCE_MODE = "Maintenance mode";

  /** The MDC key under which the schedule entry id is stored. */
  public static final String MDC_SCHEDULE_ENTRY_ID = "seID";

  /** The context key to store the current SecurityManager in the execution ThreadContext */
  public static final String CONTEXT_KEY_THREAD_BASED_SECURITY_MANAGER = "#securityManager";

  /**
   * Starts a schedule entry manually. The schedule entry will be executed asynchronously.
   * 
   * @param id the schedule entry id of the schedule entry to start
   * @return the entry controller allowing to query the current state of the execution
   * @throws ScheduleEntryRunningException if the schedule entry is already running
   */
  ScheduleEntryControlDTO start(long id) throws ScheduleEntryRunningException;

  /**
   * Starts the given schedule entry manually. The schedule entry will be executed
   * asynchronously.
   * 
   * @param entry the schedule entry to start
   * @return the entry controller allowing to query the current state of the execution
   * @throws ScheduleEntryRunningException if the schedule entry is already running
   */
  ScheduleEntryControlDTO start(ScheduleEntryDTO entry) throws ScheduleEntryRunningException;

  /**
   * Starts a schedule entry by its id in the given project context.
   * 
   * @param id the schedule entry id of the schedule entry to start
   * @param projectId the id of the project to start this schedule entry for
   * @return the entry controller allowing to query the current state of the execution
   * @throws ScheduleEntryRunningException if the schedule entry is already running
   */
  ScheduleEntryControlDTO start(long id, long projectId) throws ScheduleEntryRunningException;

  /**
   * Starts the given schedule entry manually in the given project context. The schedule entry will
   * be executed asynchronously.
   * 
   * @param scheduleEntry the entry to start manually
   * @param projectId the project id to start this schedule entry for
   * @return the entry controller allowing to query the current state of the execution
   * @throws ScheduleEntryRunningException if the schedule entry is already running
   */
  ScheduleEntryControlDTO start(ScheduleEntryDTO scheduleEntry, long projectId) throws ScheduleEntryRunningException;

  /**
   * Starts the single task in test mode.
   * 
   * @param task the single task to execute
   * @param execId the id of the execution
   * @return a {@link ScheduleTaskTestResult} providing information how the task was executed.
   */
  ScheduleTaskTestResult test(ScheduleTaskDTO task, final long execId);

  /**
   * Stops the execution with the given id.
   * 
   * @param executionId the id of the schedule entry to stop
   */
  void stopExecution(long executionId);

  /**
   * Removes the schedule entry identified by scheduleEntryId.
   * 
   * @param scheduleEntryId the schedule entry to remove
   * @param projectId the id of a project the returned schedules will be in context of
   * @return true, if deletion was successfull
   */
  boolean removeScheduleEntry(long scheduleEntryId, long projectId);

  /**
   * Stores the schedule entry that defined by the given DTO.
   * 
   * @param scheduleEntryDTO the objects to store
   */
  String saveScheduleEntry(final ScheduleEntryDTO scheduleEntryDTO);

  /**
   * Removes the template identified by the given template id.
   * 
   * @param templateId the template id to remove
   * @param projectId the id of a project the returned schedules will be in context of
   * @return true, if deletion was successfull
   */
  boolean removeScheduleTaskTemplate(long templateId, long projectId);

  /**
   * Stores the template that defined by the given DTO.
   * 
   * @param scheduleTaskTemplateDTO the objects to store
   */
  void saveScheduleTaskTemplate(final ScheduleTaskTemplateDTO scheduleTaskTemplateDTO);

  /**
   * Returns all schedule entries that are related to the project with the given id.
   * 
   * @param projectId the id of the project to get the schedule entries for
   * @return all schedule entries related to the given project
   */
  List<ScheduleEntryDTO> getScheduleForProject(long projectId);

  /**
   * Returns the schedule entry corresponding to the given name.
   * 
   * @param projectId the id of the project the schedule entry refers to
   * @param name the name to find the schedule entry for
   * @return schedule entry or null if not found
   */
  ScheduleEntryDTO getScheduleEntryForProject(long projectId, String name);

  /**
   * Returns a snapshot of all currently running schedule entries.
   * 
   * @return running entries
   */
  List<ScheduleEntryControlDTO> getRunningEntries();

  /**
   * Returns all running entries in the given project context.
   * 
   * @param projectId the project id
   * @return running entries
   */
  List<ScheduleEntryControlDTO> getRunningEntries(long projectId);

  /**
   * Returns the list of scheduleEntries queued for execution.
   * 
   * @return the list of queued schedule entries
   */
  List<ScheduleEntryDTO> getQueuedEntries();

  /**
   * Returns all the scheduleEntries that have been executed between the given times.
   * 
   * @param startTime a min start time for all repturned execution controls
   * @param endTime a max end time for all returned execution controls
   * @param count the maximum count of entries to return.
   *        <ul>
   *        <li><u>positive values</u> to get the <u>latest</u> entries, e.g. 10 the latest 10 entries
   *        <li><u>negative values</u> to get the <u>oldest</u> entries, e.g. -10 the oldest 10 entries
   *        <li><u>zero</u> to get <u>no</u> entries
   *        <li><u>any value whose magnitude is not smaller than</u> the number of entries will simply <u>return ALL entries</u>
   *        </ul>
   * @param projectId id of a project this schedule belongs to
   * @param includeProjectEntries if set to true all project entries will also be returned when
   *        projectId is -1
   * @return the history of scheduleentries that have been executed
   */
  @ServerCallCompression(result = ServerCallCompression.Compression.DEFLATE_SPEED)
  List<ScheduleEntryControlDTO> getHistory(long startTime, long endTime, int count, long projectId, boolean includeProjectEntries);

  /**
   * Returns whether the given schedule entry id is currently running.
   * 
   * @param id the id of the schedule entry to check
   * @return true, if the schedule entry is currently running, false otherwise.
   */
  boolean isScheduleEntryRunning(final long id);

  /**
   * Waits for the given schedule entry id and returns when the entry is not running any longer or
   * has not started before the timeout expires.
   * 
   * @param scheduleEntryId the id of the schedule entry, the method waits for
   * @param timeout the timeout in milliseconds to stop waiting. 0 value will wait for ever.
   * @return false in case of an occurred timeout, true otherwise
   * @throws InterruptedException a concurrent error, e.g. thread interrupted
   */
  boolean waitForScheduleEntry(final long scheduleEntryId, final long timeout) throws InterruptedException;

  /**
   * @param includeProjectEntries if set to true all project entries will also be returned
   * @return a list of all available ScheduleEntries.
   */
  List<ScheduleEntryDTO> getSchedule(boolean includeProjectEntries);

  /**
   * @param projectId the project the schedule task templates will be in context of
   * @return the schedule task templates
   */
  List<ScheduleTaskTemplateDTO> getScheduleTaskTemplates(long projectId);

  /**
   * Returns the ScheduleEntry with the given id.
   * 
   * @param id the id of the ScheduleEntry to retrieve
   * @return the ScheduleEntry with the given id
   */
  ScheduleEntryDTO getScheduleEntry(long id);

  /**
   * Returns the schedule task template with the given id.
   * 
   * @param templateId the id of the {@code ScheduleTaskTemplateDTO} to retrieve
   * @return the {@code ScheduleTaskTemplateDTO} with the given id
   */
  ScheduleTaskTemplateDTO getScheduleTaskTemplate(final long templateId);

  /**
   * Returs all schedules that use the template with the given id.
   * 
   * @param templateId the id of the {@code ScheduleTaskTemplateDTO} to retrieve the used schedules for
   * @return the schedules that use the {@code ScheduleTaskTemplateDTO} with the given id
   */
  List<ScheduleEntryDTO> getUsages(final long templateId);

  /**
   * Returns how often a template is used.
   * 
   * @param templateId the id of the {@code ScheduleTaskTemplateDTO} to retrieve the used count for
   * @return how often the {@code ScheduleTaskTemplateDTO} with the given id is used
   */
  int getUsageCount(final long templateId);

  enum LockType
  {
    /**
     * Passed to lockScheduleEntry to say whether the entry is unchanged, changed or new.
     */
    UNCHANGED, CHANGED, NEW
  }

  /**
   * Retrieve the the latest version of specified {@link de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO}
   * and acquire a lock on this element. If successful, the parameters of the returned
   * DTO may be temporarily changed. The (new) DTO must be committed with the
   * following call to {@link #saveScheduleEntry(ScheduleEntryDTO)}, which also releases the element.
   * <p/>
   * Elements must be released once read-access is no longer needed. Otherwise the
   * lock will persist until the timeout expires.
   * <p/>
   * The lock is acquired in the context of the user (session) requesting it.
   * There is only one lock on any element per session. Acquiring multiple locks
   * on the same elements per session does not increment the lock count on that element.
   * <p/>
   * There is an exception: Sessions with parent sessions, i.e. INTERACTIVE_SUBSESSION.
   * These sessions acquire a lock in the context of their creator's session.
   * Multiple locks in the same subsession are not more specific and therefore ignored.
   * But once a subsession was created by the same parent twice a lock will be possible to
   * be acquired by both instances of a subsession. In contrast, each creator can still
   * acquire a lock only once.
   * <p/>
   * A lock blocks any other lock-request by other users for the durtion of the
   * specified timeout. Once the timeout expires, locks can be requested again.
   * Other users than the lock-holder, however, are only get read-only access.
   * <p/>
   * If, on requesting the read-only access the lock is outdated, i.e. the
   * {@link de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO StorageService-Version}
   * was changed since the last lock was acquired (by any user in any transaction), the requested
   * lock-operation is rejected.
   * 
   * @param id the ID of the ScheduleEntry to lock
   * @param timeout the timeout for the lock request (in milliseconds)
   * @param version the version of the element
   * @param lockType the lock type
   * @return The locked
   *         {@link de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO}. The version of
   *         the retrieved element is be stored in the LockedEntity as well.
   * @throws LockedException If the (requesting) user has no lock (i.e. readonly) this exception is
   *           thrown when that users has not the latest version of the corresponding entity.
   */
  ScheduleEntryDTO lockScheduleEntry(final long id, final long timeout, final int version, final LockType lockType) throws LockedException;

  /**
   * Releases the lock on the specified entity for the (requesting) user. Once all locks
   * on the element are released, the ScheduleEntry is unlocked, i.e. anyone can request
   * a lock on that element and its access is no longer restricted to read-only.
   * 
   * @param id the ID of the {@link de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO} to unlock
   */
  void unlockScheduleEntry(final long id, final long timeout);

  /**
   * Retrieve the the latest version of specified {@link ScheduleTaskTemplateDTO} and
   * acquire a lock on this element. If successful, the parameters of the returned
   * DTO may be temporarily changed. The (new) DTO must be committed with the
   * following call to {@link #saveScheduleTaskTemplate(ScheduleTaskTemplateDTO)}, which also
   * releases the element.
   * <p/>
   * Elements must be released once read-access is no longer needed. Otherwise the
   * lock will persist until the timeout expires.
   * <p/>
   * The lock is acquired in the context of the user (session) requesting it.
   * There is only one lock on any element per session. Acquiring multiple locks
   * on the same elements per session does not increment the lock count on that element.
   * <p/>
   * There is an exception: Sessions with parent sessions, i.e. INTERACTIVE_SUBSESSION.
   * These sessions acquire a lock in the context of their creator's session.
   * Multiple locks in the same subsession are not more specific and therefore ignored.
   * But once a subsession was created by the same parent twice a lock will be possible to
   * be acquired by both instances of a subsession. In contrast, each creator can still
   * acquire a lock only once.
   * <p/>
   * A lock blocks any other lock-request by other users for the durtion of the
   * specified timeout. Once the timeout expires, locks can be requested again.
   * Other users than the lock-holder, however, are only get read-only access.
   * <p/>
   * If, on requesting the read-only access the lock is outdated, i.e. the
   * {@link ScheduleTaskTemplateDTO STorageService-Version}
   * was changed since the last lock was acquired (by any user in any transction), the
   * requested lock-operation is rejected.
   * 
   * @param id the ID of the {@code ScheduleTaskTemplate} to lock
   * @param timeout the timeout for the lock request (in milliseconds)
   * @param version the version of the element
   * @return The locked {@link ScheduleTaskTemplateDTO}. The
   *         version of the retrieved element is be stored in the LockedEntity as well.
   * @throws LockedException If the (requesting) user has no lock (i.e. readonly) this exception is
   *           thrown when that users has not the latest version of the corresponding entity.
   */
  ScheduleTaskTemplateDTO lockScheduleTaskTemplate(final long id, final long timeout, final int version, boolean cancelAttachedScheduleEntryLocks) throws LockedException;

  /**
   * Releases the lock on the specified entity for the (requesting) user. Once all locks
   * on the element are released, the ScheduleTaskTemplate is unlocked, i.e. anyone can request
   * a lock on that element and its access is no longer restricted to read-only.
   * 
   * @param id the ID of the {@link ScheduleTaskTemplateDTO} to unlock
   */
  void unlockScheduleTaskTemplate(final long id, final long timeout);

  /**
   * Waits for the given task to complete and returns the control.
   * 
   * @param executionId the id of the execution to join.
   * @return the task
   */
  ScheduleEntryControlDTO awaitTermination(final long executionId);

  /**
   * Returns the ScheduleEntryControlDTO for the given execution id.
   * 
   * @param executeId the execution id of the entry to get the control for
   * @return the fully initialized {@code ScheduleEntryControlDTO} or null if no control for
   *         executeId found.
   */
  ScheduleEntryControlDTO getScheduleEntryControl(final long executeId);

  /**
   * Returns statistic for a given schedule entry.
   * 
   * @param scheduleEntryId the id of the schedule entry to retrieve the statistics for
   * @return the {@link ScheduleEntryStatistic} for the given {@code scheduleEntry}
   */
  ScheduleEntryStatistic getStatistic(long scheduleEntryId);

  /**
   * Deletes all statistic entries of a given schedule entry.
   * 
   * @param scheduleEntryId the id of the entry to clear the statistics for
   */
  void resetStatistic(long scheduleEntryId);

  /**
   * Opens a stream for the given execution control.
   * 
   * @param control the execution control to open a log stream for
   * @return the stream for streaming log bytes remotely
   * @throws java.io.FileNotFoundException in case of non existing log file.
   * @see #getLogfileSize(ScheduleEntryControlDTO)
   */
  @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.DEFLATE_SPEED)
  @IOBuffer(size = 768 * 1024)
  InputStream getLogfile(ScheduleEntryControlDTO control) throws FileNotFoundException;

  /**
   * Opens a stream for the given execution control.
   * 
   * @param control the execution control to open a log stream for
   * @param index the index of the log file (&gt;= 0); 0 is the default value
   * @return the stream for streaming log bytes remotely
   * @throws java.io.FileNotFoundException in case of non existing log file.
   * @see #getLogfileSize(ScheduleEntryControlDTO)
   */
  @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.DEFLATE_SPEED)
  @IOBuffer(size = 768 * 1024)
  InputStream getLogfile(ScheduleEntryControlDTO control, int index) throws FileNotFoundException;

  /**
   * Returns the size of the logfile to the given execution control.
   * 
   * @param control the control to retrieve the log size for
   * @return the size of the logfile
   */
  long getLogfileSize(ScheduleEntryControlDTO control);

  /**
   * Returns the size of the logfile to the given execution control.
   * 
   * @param control the control to retrieve the log size for
   * @param index the index of the log file (&gt;= 0); 0 is the default value
   * @return the size of the logfile
   */
  long getLogfileSize(ScheduleEntryControlDTO control, int index);

  /**
   * Returns a path to the logfile of the given scheduleEntryId and execution.
   *
   * @param scheduleEntryId the id of the schedule entry the execution belongs to
   * @param execution the execution to return the logfile path for
   * @return the path the schedule log resides, or null if no log file is available.
   */
  String getLogfilePath(long scheduleEntryId, long execution);

  /**
   * Returns a path to the logfile of the given scheduleEntryId and execution.
   *
   * @param scheduleEntryId the id of the schedule entry the execution belongs to
   * @param execution the execution to return the logfile path for
   * @param index the index of the log file (&gt;= 0); 0 is the default value
   * @return the path the schedule log resides, or null if no log file is available.
   */
  String getLogfilePath(long scheduleEntryId, long execution, int index);

  /**
   * Returns a stream that provides access to the default mail text.
   *
   * @return a valid inputStream
   */
  InputStream getDefaultMailText() throws IOException;

  /**
   * Updates the default mail text with a passed inputStream.
   *
   * @param inputStream the text as a stream
   * @throws IOException thrown IO problems occur
   */
  void setDefaultMailText(InputStream inputStream) throws IOException;

  /**
   * Deletes unused staging directories on the server.
   */
  void cleanStagingDirectories();

  /**
   * Returns a list of maintenance entries which are actually schedule entries which are configured to
   * avoid parallel execution of the server while running.
   * Those schedule entries store the background schedule entries which are not allowed to run while an admin
   * is in maintenance mode. These entries are identified by the fact that they contain tasks which are disabled
   * while the server is in maintenance mode.
   *
   * @return a list of all maintenance schedule entries. An empty list if there are no such entries.
   */
  List<ScheduleEntryDTO> getMaintenanceEntries();

  /**
   * Imports and, if needed, recodes the given {@link ScheduleEntryControlDTO} based on the given {@link IdContext}.
   *
   * @param control the {@link ScheduleEntryControlDTO} to import
   * @param context the IdContext to use for recoding
   */
  void importHistory(final ScheduleEntryControlDTO control, final IdContext context);

  /**
   * Imports and, if needed, recodes the given {@link Statistic.Entry} based on the given {@link IdContext} and
   * stores the entry for the given id.
   *
   * @param oldScheduleEntryId the id of the old schedule entry
   * @param fsxEntry the statistic entry to import
   * @param context the IdContext to use for recoding
   */
  void importStatistic(final long oldScheduleEntryId, final Statistic.Entry fsxEntry, final IdContext context);

  /**
   * Exports the complete storage of the scheduler.
   *
   * @param projectId a project id to export for or {@code -1} if the schedule entries for the complete server should be exported
   * @return the stream containing the exported contents
   * @throws IOException in case of any IO error
   */
  InputStream exportScheduleStorage(final long projectId) throws IOException;

  /**
   * Imports the specified storage of the scheduler.
   *
   * @param projectId a project id to import for or {@code -1} if the schedule entries for the complete server should be imported
   * @param stream the stream to import
   * @param context the id context to recode ids.
   * @throws IOException in case of any IO error
   */
  void importScheduleStorage(final long projectId, final InputStream stream, IdContext context) throws IOException;
}
