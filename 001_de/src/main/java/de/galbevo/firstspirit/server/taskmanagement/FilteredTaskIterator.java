package de.galbevo.firstspirit.server.taskmanagement;

import de.galbevo.common.io.BufferedStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.search.TaskQuery;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.server.taskmanagement.dto.TaskDTO;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * An iterator to get a subset of tasks from the repository and write them to a stream.
 */
public class FilteredTaskIterator extends TaskIterator {

  /**
   * Stream the matching tasks are written to; a null object marks the end of the list.
   */
  private final ObjectOutputStream _oout;


  /**
   * Creates a new task iterator that writes the tasks matching the query to the given buffer.
   */
  FilteredTaskIterator(final TaskManagerImpl taskManager, final long projectId, final long revisionId,
                       final TaskQuery query, final BufferedStream buffer) throws IOException {
    super(taskManager, projectId, revisionId, query.maxTaskId(), new TaskQueryFilter(taskManager, projectId, query),
            query.resultCount(), !query.includeClosed(), query.startCreationDate());
    // Creating the ObjectOutputStream writes the stream header at once, so the reader can open its
    // side before any task arrives.
    _oout = new ObjectOutputStream(buffer.getOutputStream());
  }


  @Override
  public void nextTask(final TaskDTO task) {
    try {
      _oout.writeObject(task);
    } catch (final IOException e) {
      // Rethrown unchecked because nextTask is called from the repository callback and cannot
      // throw IOException.
      throw new IOError("Error writing task - " + e, e);
    }
  }


  @Override
  public void finish() {
    try {
      // The nested finally blocks make sure the null terminator is written and the stream closed
      // even if the superclass finish fails, so a reader never waits for an end that never comes.
      super.finish();
    } catch (final IOException e) {
      throw new IOError("Error reading tasks from repository - " + e, e);
    } finally {
      try {
        // Readers stop at the first null object, so this must stay the last thing written.
        _oout.writeObject(null);  // write terminator
      } catch (final IOException e) {
        throw new IOError("Error closing task output stream - " + e, e);
      } finally {
        IoUtil.safeClose(_oout);
      }
    }
  }

}
