package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.access.search.TaskQuery;
import de.galbevo.firstspirit.server.taskmanagement.dto.TaskDTO;
import de.galbevo.firstspirit.storage.RevisionImpl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Server access to workflow tasks, task id counters and the per-project task index.
 */
@PublicManager
public interface TaskManager {

  /**
   * Name under which this manager is looked up and called remotely.
   */
  String NAME = "TaskManager";
    /**
     * property name for the storage of the TASK_INDEX
     */
  String TASK_INDEX_PROPERTY = "TASK_INDEX";
  /**
   * Version number of the TASK_INDEX format
   */
  int TASK_INDEX_VERSION = 2;

  /**
   * Gets a enabled flag if worklows are licensed
   *
   * @return workflows are licensed or not
   */
  boolean isWorkflowsLicensed();

  /**
   * Gets a enabled flag if the given worklow is licensed
   *
   * @param name the name of the workflow
   * @return true if licensed
   */
  boolean isWorkflowLicensed(String name);

  /**
   * Sets a task into the project.
   *
   * @param projectId the project id
   * @param t the task to be stored in the storage
   * @return the stored object (with computed properties!)
   * @throws IOException in case of an underlying I/O Exception
   */
  TaskDTO setTask(long projectId, TaskDTO t) throws IOException;

  /**
   * Sets a task into the project with the given revision as context for the creator of the task
   *
   * @param projectId the project id
   * @param revision the revision
   * @param t the task to be stored in the storage
   * @return the stored object (with computed properties!)
   * @throws IOException in case of an underlying I/O Exception
   */
  TaskDTO setTask(long projectId, RevisionImpl revision, TaskDTO t) throws IOException;

  /**
   * Closes the task with the given id
   *
   * @param projectId the project id
   * @param id the id of the task
   * @throws IOException in case of an underlying I/O Exception
   */
  void closeTask(long projectId, long id) throws IOException;

  /**
   * Gets the task with the given id.
   *
   * @param projectId the project id
   * @param id        of the task to get
   * @return the stored object
   * @throws IOException in case of an underlying I/O Exception
   */
  TaskDTO getTask(long projectId, long id) throws IOException;

  /**
   * Returns a stream with the TASKs that match the given query.
   *
   * @param projectId the project id
   * @param taskQuery TaskQuery containing the dateIn, Assignee, Task and & or status (filled with values of this objects).
   * @return a stream with the queried tasks
   * @throws IOException in case of an error while trying to get the tasks
   */
  InputStream getTasks(long projectId, TaskQuery taskQuery) throws IOException;

  /**
   * Gets the next available taskId.
   *
   * @param projectId the project id
   * @return the next id
   * @throws IOException in case of an underlying I/O Exception
   */
  long getNextTaskId(long projectId) throws IOException;

  /**
   * Gets the last (!) available taskId.
   *
   * @param projectId the project id
   * @return the task id counter
   * @throws IOException in case of an underlying I/O Exception
   */
  long getTaskIdCounter(long projectId) throws IOException;

  /**
   * Updates the TaskIdCounter to the given value
   * @param projectId the project id
   * @param i the value of the new counter
   * @throws IOException in case of an underlying IO Exception
   */
  void updateTaskIdCounter(long projectId, long i) throws IOException;

    /**
     * If the task index of this object does not exist, it is created. Returns true if the index was created (rebuilt)
     * @param projectId the id of the project
     * @return true if the index was rebuilt
     * @throws IOException in case of an underlying IO Execption
     */
    boolean checkCreateTaskIndex(long projectId) throws IOException;


}
