package de.galbevo.firstspirit.server.taskmanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.BufferedStream;
import de.galbevo.firstspirit.access.search.TaskQuery;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.manager.TaskManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.server.taskmanagement.dto.TaskDTO;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the workflow tasks of the projects in the project repositories: each task revision is an xml file
 * of type {@link Types#WORKFLOW_TASK} (extension: task id), each open task has a marker file of type
 * {@link Types#WORKFLOW_OPEN_TASK} and the last task id is kept in the {@link Types#WORKFLOW_TASK_COUNTER} file.
 */
public class TaskManagerImpl extends AbstractManager implements TaskManager {

  private static final Class<TaskManagerImpl> LOGGER = TaskManagerImpl.class;
  private static final long FILE_ID = 1L;
  private static final long OPEN_TASK_REVISION = 1L;
  private static final String WORKFLOW_FEATURE = "workflow";

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Class<?> getManagerInterface() {
    return TaskManager.class;
  }

  private ServerRepositoryManager getRepositoryManager() {
    return getManager(ServerRepositoryManager.class);
  }

  // --- license: answered by the license manager ---

  @Override
  public boolean isWorkflowsLicensed() {
    return getManager(LicenseManager.class).isFeatureLicensed(WORKFLOW_FEATURE);
  }

  @Override
  public boolean isWorkflowLicensed(final String name) {
    return isWorkflowsLicensed();
  }

  // --- tasks ---

  @Override
  public TaskDTO setTask(final long projectId, final TaskDTO task) throws IOException {
    final ServerRepositoryManager repositoryManager = getRepositoryManager();
    // The task is stored in a revision of its own. It is committed on success and aborted
    // otherwise.
    final RevisionImpl revision = repositoryManager.createRevision(projectId, "TaskManager", "task " + task.getId());
    // This stays false until the commit returns, so any exception or error before that aborts the
    // revision, but a committed revision is never aborted.
    boolean committed = false;
    try {
      final TaskDTO result = setTask(projectId, revision, task);
      repositoryManager.commitRevision(projectId, revision.getId());
      committed = true;
      return result;
    } finally {
      if (!committed) {
        repositoryManager.abortRevision(projectId, revision.getId(), "storing task " + task.getId() + " failed");
      }
    }
  }

  @Override
  public TaskDTO setTask(final long projectId, final RevisionImpl revision, final TaskDTO task) throws IOException {
    // An id of zero or less marks a new task. It gets the next counter value before the file type
    // is built, because the type extension is the task id.
    if (task.getId() <= 0) {
      task.setId(getNextTaskId(projectId));
    }
    final ServerRepositoryManager repositoryManager = getRepositoryManager();
    final File file = repositoryManager.getCreateFile(projectId, revision.getId(), Type.createType(Types.WORKFLOW_TASK, task.getId()), FILE_ID);
    repositoryManager.setContent(projectId, file, XmlSerializer.toXml(task));
    final Type openType = Type.createType(Types.WORKFLOW_OPEN_TASK, task.getId());
    // Open markers are looked up and written at the fixed revision OPEN_TASK_REVISION, not in the
    // given revision.
    final File openMarker = repositoryManager.getFile(projectId, OPEN_TASK_REVISION, openType, FILE_ID);
    // A closed task loses its marker. An open task gets one only if it is missing, so storing a
    // task again keeps a single marker.
    if (task.isClosed()) {
      if (openMarker != null) {
        repositoryManager.deleteFile(projectId, openMarker);
      }
    } else if (openMarker == null) {
      repositoryManager.getCreateFile(projectId, OPEN_TASK_REVISION, openType, FILE_ID);
    }
    return task;
  }

  @Override
  public void closeTask(final long projectId, final long id) throws IOException {
    final TaskDTO task = getTask(projectId, id);
    if (task == null) {
      throw new IOException("task " + id + " not found in project " + projectId);
    }
    // Closing a task that is already closed writes nothing and creates no revision.
    if (!task.isClosed()) {
      task.setClosed(true);
      setTask(projectId, task);
    }
  }

  @Override
  public TaskDTO getTask(final long projectId, final long id) throws IOException {
    final File file = getRepositoryManager().getLatestFile(projectId, Type.createType(Types.WORKFLOW_TASK, id), FILE_ID);
    return file != null ? loadTaskDTO(projectId, id, file) : null;
  }

  /**
   * Reads the task stored in the given repository file.
   */
  TaskDTO loadTaskDTO(final long projectId, final long taskId, final File file) throws IOException {
    final String xml = getRepositoryManager().getContentString(projectId, file.getRevisionId(), file.getType(), file.getId());
    // Empty content is treated like a missing file and gives null.
    if (xml == null || xml.isEmpty()) {
      return null;
    }
    final Object task = XmlSerializer.fromXml(xml);
    // Content of any other type fails with an unchecked IllegalStateException, not an IOException.
    if (!(task instanceof TaskDTO)) {
      throw new IllegalStateException("no task data in file of task " + taskId);
    }
    return (TaskDTO) task;
  }

  /**
   * @return the tasks matching the query as stream of serialized {@link TaskDTO}s ended by null
   */
  @Override
  public InputStream getTasks(final long projectId, final TaskQuery taskQuery) throws IOException {
    final BufferedStream buffer = new BufferedStream();
    // The query sees the latest revision as of this call.
    final RevisionImpl revision = getRepositoryManager().getLatestRevision(projectId);
    final FilteredTaskIterator iterator = new FilteredTaskIterator(this, projectId, revision.getId(), taskQuery, buffer);
    // The iterator is handed to the execution manager and writes the matching tasks into the
    // buffer. The returned stream reads from that buffer.
    getManager(ExecutionManager.class).execute(iterator, "TaskQuery-" + projectId);
    return buffer.getInputStream();
  }

  /**
   * @return the workflow (template store element) of the given id, null if it does not exist
   */
  Workflow getWorkflow(final long projectId, final long workflowModelId) {
    final ServerStoreManager storeManager = (ServerStoreManager) getManager(StoreManager.class);
    final IDProvider element = storeManager.getReadOnlyUserService(projectId).getStore(Store.Type.TEMPLATESTORE, false)
        .getStoreElement(workflowModelId);
    // Elements of any other kind also give null.
    return element instanceof Workflow ? (Workflow) element : null;
  }

  // --- task ids ---

  @Override
  public synchronized long getNextTaskId(final long projectId) throws IOException {
    // These methods synchronize on this manager, so the read and the write of the counter do not
    // interleave with other counter calls here. For example, a counter of 41 returns 42 and stores
    // "42".
    final long next = getTaskIdCounter(projectId) + 1;
    updateTaskIdCounter(projectId, next);
    return next;
  }

  @Override
  public synchronized long getTaskIdCounter(final long projectId) throws IOException {
    final String counter = getRepositoryManager().getLatestContentString(projectId, Types.WORKFLOW_TASK_COUNTER, FILE_ID);
    try {
      // A missing or blank counter counts as 0, so the first id handed out is 1. Surrounding
      // whitespace is ignored.
      return counter == null || counter.trim().isEmpty() ? 0L : Long.parseLong(counter.trim());
    } catch (NumberFormatException e) {
      // Content that is not a number is reported as an IOException, with the parse error as cause.
      throw new IOException("illegal task id counter in project " + projectId + ": " + counter, e);
    }
  }

  @Override
  public synchronized void updateTaskIdCounter(final long projectId, final long i) throws IOException {
    final ServerRepositoryManager repositoryManager = getRepositoryManager();
    // The counter file is created on first use.
    final File file = repositoryManager.getCreateFile(projectId, OPEN_TASK_REVISION, Types.WORKFLOW_TASK_COUNTER, FILE_ID);
    repositoryManager.setContent(projectId, file, Long.toString(i));
  }

  /**
   * Creates the open task markers of a project that has tasks but no open task index yet.
   *
   * @return true if the index was created
   */
  @Override
  public boolean checkCreateTaskIndex(final long projectId) throws IOException {
    final long maxTaskId = getTaskIdCounter(projectId);
    final ServerRepositoryManager repositoryManager = getRepositoryManager();
    boolean created = false;
    // Ids run from 1 to the counter. Any existing marker means the index is already there, and the
    // method returns false.
    for (long id = 1; id <= maxTaskId; id++) {
      final Type openType = Type.createType(Types.WORKFLOW_OPEN_TASK, id);
      if (repositoryManager.getFile(projectId, OPEN_TASK_REVISION, openType, FILE_ID) != null) {
        return false;
      }
      final TaskDTO task = getTask(projectId, id);
      // Ids without a stored task and closed tasks get no marker.
      if (task != null && !task.isClosed()) {
        repositoryManager.getCreateFile(projectId, OPEN_TASK_REVISION, openType, FILE_ID);
        created = true;
      }
    }
    if (created) {
      Logging.logInfo("open task index of project " + projectId + " created", LOGGER);
    }
    return created;
  }
}
