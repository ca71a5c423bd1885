/*
 * Deletes project custom properties files whose project no longer exists, as a server repository
 * cleaner job. run reads an object stream of file handles from iterateAllFiles, filtered to the
 * custom properties base type. It treats each handle's id as a project id and asks the host
 * whether that project exists. registerMBean and touchStartTime run first, and the finally block
 * always closes the stream and deregisters the MBean.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.BaseTypeFileFilter;
import de.galbevo.storage.FileIterationParameters;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Removes project custom properties files of projects that no longer exist.
 */
public class DeletedProjectsPropertiesCleaner extends AbstractServerRepositoryCleaner {

  /**
   * The logger to use for this class.
   */
  private static final Class<?> LOGGER = DeletedProjectsPropertiesCleaner.class;

  public DeletedProjectsPropertiesCleaner(final ServerRepositoryCleanerHost host) {
    super(host);
  }

  @Override
  Class<?> getLogger() {
    return LOGGER;
  }

  @Override
  public void run() {
    registerMBean();
    touchStartTime();
    ObjectInputStream fileStream = null;
    try {
      // The stream carries FileHandle objects, IOException objects for errors, and null as the end
      // marker.
      fileStream = new ObjectInputStream(getRepositoryManager().iterateAllFiles(
          0L, FileIterationParameters.create().fileFilter(new BaseTypeFileFilter(Types.PROJECT_CUSTOM_PROPERTIES))));

      // An interrupt ends the loop like the end marker, so cleanUpRevisions still runs.
      while (!Thread.currentThread().isInterrupted()) {
        final Object obj = fileStream.readObject();
        if (obj == null) {
          break;
        }

        if (obj instanceof FileHandle) {
          final FileHandle file = (FileHandle) obj;
          incrementProcessedFiles();
          // Id 1 is never deleted; every other id without an existing project is.
          if (file.getId() != 1L && !getHost().projectExists(file.getId())) {
            // project no longer exists
            deleteFile(file);
          }
        } else if (obj instanceof IOException) {
          // Rethrown so that it reaches the catch below, which logs it and skips cleanUpRevisions.
          throw (IOException) obj;
        } else {
          throw new IllegalStateException("Error: Unknown object received - " + obj);
        }
      }

      cleanUpRevisions();
    } catch (IOException e) {
      Logging.logError("Error iterating project custom properties - " + e, e, getLogger());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e.toString(), e);
    } finally {
      IoUtil.safeClose(fileStream);
      deregisterMBean();
    }

  }
}
