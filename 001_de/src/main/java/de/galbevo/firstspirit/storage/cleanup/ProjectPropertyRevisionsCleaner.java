/*
 * Deletes every stored revision above 1 for one file id and type, then finishes with the inherited
 * revision cleanup. run() registers an MBean and records the start time. It starts a repository
 * iteration at the id, with this object as the file filter, and reads objects from the stream
 * until it gets null, an interruption or an error object. The finally block always closes the
 * stream and deregisters the MBean. Because accept uses the id and type fixed in the constructor,
 * one instance covers exactly one id and type pair.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.storage.File;
import de.galbevo.storage.FileFilter;
import de.galbevo.storage.FileIterationParameters;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * This cleaner is used to clean up old repository revisions of a certain project, type and file id.
 */
public class ProjectPropertyRevisionsCleaner extends AbstractServerRepositoryCleaner implements FileFilter {

    /**
     * Class used as the logging category, handed out through getLogger so the inherited code logs
     * under this cleaner.
     */
    private static final Class<?> LOGGER = ProjectPropertyRevisionsCleaner.class;

    private final Type _type;
    private final long _id;

    public ProjectPropertyRevisionsCleaner(final ServerRepositoryCleanerHost host, final Type type, final long id) {
        super(host);
        _type = type;
        _id = id;
    }

    // file filter for the repository iteration in run()
    @Override
    public boolean accept(final File file) throws IOException {
        // Both conditions must hold, so other types stored under the same id are filtered out of
        // the iteration.
        return file.getId() == _id && file.getType().equals(_type);
    }

    @Override
    Class<?> getLogger() {
        return LOGGER;
    }

    @Override
    String getJmxName() {
        // Suffixes keep the JMX names of cleaners for different ids and types apart; for id 42 the
        // name becomes the base name plus "-42", and a type with extensions adds a further dash
        // and its extension string.
        final String name = super.getJmxName() + '-' + _id;
        if (_type.hasExtensions()) {
            return name + '-' + _type.getStringExtension();
        }
        return name;
    }

    @Override
    public void run() {
        registerMBean();
        touchStartTime();

        ObjectInputStream fileStream = null;
        try {
            FileIterationParameters parameters = FileIterationParameters.create()
                    .startId(_id)
                    .breakOnIdChange(true)
                    .fileFilter(this);
            fileStream = new ObjectInputStream(getRepositoryManager().iterateAllFiles(0, parameters));
            // An interrupt ends the loop like the null marker, so cleanUpRevisions still runs on
            // the files handled so far.
            while (!Thread.currentThread().isInterrupted()) {
                Object obj = fileStream.readObject();

                // the end of the iteration is signalled by null
                if (obj == null) {
                    break;
                } else if (obj instanceof FileHandle) {
                    final FileHandle file = (FileHandle) obj;
                    incrementProcessedFiles();
                    // Revision 1 and lower are always kept; only later revisions are passed to
                    // deleteFile.
                    if (file.getRevisionId() > 1) {
                        deleteFile(file);
                    }
                } else if (obj instanceof IOException) {
                    // Error objects in the stream are rethrown, caught below and logged, so
                    // cleanUpRevisions is skipped for that run.
                    throw (IOException) obj;
                } else {
                    throw new IllegalStateException("Error: Unknown object received - " + obj);
                }
            }
            cleanUpRevisions();
        } catch (IOException e) {
            Logging.logError("Error iterating project custom properties - " + e, e, getLogger());
        } catch (ClassNotFoundException e) {
            // A class missing during readObject becomes an unchecked failure, but the finally
            // block still closes the stream and deregisters.
            throw new IllegalStateException(e.toString(), e);
        } finally {
            IoUtil.safeClose(fileStream);
            deregisterMBean();
        }
    }
}
