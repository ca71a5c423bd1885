/*
 * Runs a repository scan over workflow task entries of one project and hands each loaded task that
 * passes the filter to a subclass through nextTask, then calls finish once at the end. The
 * constructor fixes the limits, and run starts the scan with this object as the FileListener. The
 * repository then calls nextFile for each entry, and nextFile loads the task through addFile. The
 * boolean returned by nextFile tells the scan whether to continue. It stops once enough tasks have
 * matched or a task older than the minimum date is reached.
 */
package de.galbevo.firstspirit.server.taskmanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoError;
import de.galbevo.firstspirit.server.taskmanagement.dto.TaskDTO;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.FileListener;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.Date;

/**
 * An iterator to read a subset of tasks from the repository.
 */
public abstract class TaskIterator implements Runnable, FileListener {

  private final static Class<?> LOGGER = TaskIterator.class;
  private final TaskManagerImpl _taskManager;
  private final ServerRepositoryManager _repositoryManager;
  private final long _projectId;
  private final long _revisionId;
  private final long _maxTaskId;
  private final TaskQueryFilter _filter;
  private final int _maxResultCount;
  private final boolean _iterateOpenOnly;
  private final Date _minDate;
  /**
   * Number of tasks passed to nextTask so far, compared against _maxResultCount after each match.
   */
  private int _counter;
  /**
   * Id of the last regular task entry seen by nextFile, starting at -1 so the first entry never
   * matches it.
   */
  private long _taskId;


  /**
   * Creates a new instance.
   */
  TaskIterator(final TaskManagerImpl taskManager, final long projectId, final long revisionId, final long maxTaskId,
               final TaskQueryFilter filter, final int resultCount, final boolean openOnly, final Date minDate) {
    super();
    _taskManager = taskManager;
    _repositoryManager = taskManager.getHost().getManager(ServerRepositoryManager.class);
    _projectId = projectId;
    _revisionId = revisionId;
    // A non-positive maxTaskId means no upper bound was given, so the project's current task id
    // counter is used instead.
    final long maxId;
    try {
      if (maxTaskId > 0) {
        maxId = maxTaskId;
      } else {
        maxId = taskManager.getTaskIdCounter(projectId);
      }
    } catch (final IOException e) {
      throw new IoError(e);
    }
    _maxTaskId = maxId;
    _filter = filter;
    // A non-positive result count means unlimited, so Integer.MAX_VALUE is used and the counter
    // never reaches it in practice.
    if (resultCount > 0) {
      _maxResultCount = resultCount;
    } else {
      _maxResultCount = Integer.MAX_VALUE;
    }
    _iterateOpenOnly = openOnly;
    _minDate = minDate;
    _counter = 0;
    _taskId = -1;
  }


  @Override
  public void run() {
    try {
      try {
        // The open-tasks scan uses revision 1 rather than _revisionId; nextFile then resolves each
        // open-task entry to its task at _revisionId.
        if (_iterateOpenOnly) {
          _repositoryManager.iterateFiles(_projectId, 1L,
                  Type.createType(Types.WORKFLOW_OPEN_TASK, _maxTaskId), 1L, true, false, this);
        } else {
          _repositoryManager.iterateFiles(_projectId, 1L,
                  Type.createType(Types.WORKFLOW_TASK, _maxTaskId), _revisionId, true, false, this);
        }
      } finally {
        // finish runs even if the scan throws, so a subclass can always close its output. An
        // IOException from either the scan or finish is only logged and not rethrown.
        finish();
      }

    } catch (final IOException e) {
      Logging.logError("Error iterating tasks: [maxTaskId=" + _maxTaskId + ", project=" + _projectId + ", revision=" +
              _revisionId + "] - " + e, e, LOGGER);
    }
  }


  /**
   * Returns whether the scan should continue. A task that fails to load, whether it comes back
   * null or throws IllegalStateException, is logged and skipped with true, so one broken entry
   * does not end the scan.
   */
  boolean addFile(final long taskId, final de.galbevo.storage.File file) throws IOException {
    try {
      final TaskDTO task = _taskManager.loadTaskDTO(_projectId, taskId, file);
      if (task != null) {
        if (_filter == null || _filter.accept(task)) {
          nextTask(task);
          _counter++;
        }
        // This date check runs for every loaded task, matched or not, so the first task opened
        // before _minDate stops the scan.
        if (_minDate != null && task.getOpeningTime() < _minDate.getTime()) {
          return false;
        }
        // For example, with a limit of 10, the tenth match makes this false and the scan ends.
        return _counter < _maxResultCount;
      } else {
        Logging.logError("Error loading task from: [type=" + file.getType().toDebugString() + ", id=" + file.getId() +
                ", revision=" + file.getRevisionId() + ']', LOGGER);
      }
    } catch (final IllegalStateException ise) {
      Logging.logError("Error loading task from: [type=" + file.getType().toDebugString() + ", id=" + file.getId() +
              ", revision=" + file.getRevisionId() + "] - " + ise, ise, LOGGER);
    }
    return true;
  }


  @Override
  public boolean nextFile(final File file) throws IOException {
    // The task id is the first extension of the entry's type, matching how run builds the type
    // from _maxTaskId.
    final long id = file.getType().getExtensions()[0];
    boolean readMore = true;
    if (Types.WORKFLOW_OPEN_TASK.equals(file.getType().getBaseType())) {
      final File lastFile = _repositoryManager.getNearestFile(_projectId, _revisionId,
              Type.createType(Types.WORKFLOW_TASK, id), 1L);
      if (lastFile != null) {
        readMore = addFile(id, lastFile);
      } else {
        Logging.logError("Error loading task: [taskId=" + id + ", project=" + _projectId + ", revision=" +
                _revisionId + ']', LOGGER);
      }
    } else if (file.getRevisionId() <= _revisionId) {
      if (id != _taskId) {
        readMore = addFile(id, file);
      }
      _taskId = id;
    }
    return readMore;
  }


  /**
   * Is called for every task that matches the query. Subclasses have to override this method.
   */
  public abstract void nextTask(TaskDTO task);


  /**
   * Is called after iteration. Subclasses override this method to finalize the iteration.
   */
  public void finish() throws IOException {
  }

}
