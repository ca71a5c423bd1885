/*
 * Converts a repository from one storage backend to another by streaming every stored file into a
 * gzipped tar in the repository directory, wiping the old data, then reopening the directory with
 * the new backend properties and writing each tar entry back. call() drives the whole run: it
 * refuses to start if tar files are left over or the project is still active, then runs openOld,
 * exportFiles, clear, openNew, importFiles and deleteTarFiles in that order, and activates the
 * project only on success. _repository, the tar streams and _buffer hold whatever is open for the
 * current phase, and close() releases them. Counters and _progress are updated as files pass, and
 * another thread can read them through getProgress and the JMX Manager bean.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.action.ServerAction;
import de.galbevo.firstspirit.server.export.io.ExportFileInputStream;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.storage.FileContent;
import de.galbevo.storage.FileListener;
import de.galbevo.storage.Repository;
import de.galbevo.storage.RepositoryProperties;
import de.galbevo.storage.Type;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

/**
 * Internal FirstSpirit server action used to convert repository between different backend storage types.
 * Converts repository by exporting to tar.gz and then importing into converted repository.
 * Requires the project to be deactivated.
 * Activates project and deletes tar.gz after successful conversion.
 * Leaves tar.gz in repository directory if conversion failed.
 * Monitors progress through JMX {@link RepositoryConverter.ManagerMBean MBean}.
 */
public class RepositoryConverter implements ServerAction<RepositoryConversionProgress, Boolean>, Callable<Boolean>, Closeable, FileListener {

    /**
     * Class used as the logging category for every log call here.
     */
    private static final Class<?> LOGGER = RepositoryConverter.class;

    /** Maximum file size for tar part files. */
    private static final long TAR_PART_FILE_LIMIT = 1024 * 1024 * 1024; // 1gb

    /** Maximum size of memory buffer. */
    private static final long MEMORY_BUFFER_LIMIT = 10 * 1024 * 1024; // 10mb

    /**
     * Every entry written during export starts with this prefix, and import skips any entry that
     * does not.
     */
    private static final String TAR_ENTRY_PREFIX = "repository/";

    /**
     * Splitting an entry name on this separator must give exactly three tokens (prefix, type,
     * id_revision), or the entry is ignored on import.
     */
    private static final String TAR_PATH_SEPARATOR = "/";

    /**
     * Tar files are matched by names that start with this, so any file whose name begins with it
     * counts as a leftover tar in call(), clear() and getTarFiles().
     */
    private static final String TAR_FILE_NAME = "repository.tar.gz";

    private final ProjectManager _projectManager;
    private final String _serverBasePath;
    private final String _basePath;
    /**
     * Repository owner ID; it is also compared with project IDs and used in the action name and
     * the JMX object name.
     */
    private final long _handle;
    private final Map<String, String> _serverProperties;
    private final Map<String, String> _oldProperties;
    private final Map<String, String> _newProperties;
    /**
     * Lock that guards _progress, because getProgress swaps that object while the conversion
     * thread updates it.
     */
    private final Object _progressSync;
    /**
     * Holds the old backend during export and the new backend during import; close() sets it to
     * null in between.
     */
    private Repository _repository;
    private TgzOutputStream _tgzOutputStream;
    private ExportFileInputStream _tgzInputStream;
    /**
     * Reused for every file and reset before each copy, so it only ever holds one file's content.
     */
    private FileBufferedOutputStream _buffer;

    private boolean _running;
    private long _startTime;
    private long _finishedTime;
    /**
     * Counts every file visited during export, including files with no content, and serves as the
     * denominator for import progress.
     */
    private long _exportFileCounter;
    private long _exportByteCounter;
    /**
     * Counts every tar entry with the prefix, including entries later ignored as malformed.
     */
    private long _importFileCounter;
    private RepositoryConversionProgress _progress;

    /**
     * Phase flags exposed through the MBean; _exporting stays true until the old repository has
     * been cleared.
     */
    private boolean _exporting;
    private boolean _importing;


    /**
     * Creates instance of converter action.
     * @param projectManager project manager instance
     * @param serverBasePath base path for repository server
     * @param basePath base path of repository
     * @param handle repository owner ID
     * @param defaultBackendClass default repository backend class
     * @param serverProperties server repository properties
     * @param oldProperties old backend properties
     * @param newProperties new backend properties
     */
    RepositoryConverter(final ProjectManager projectManager, final String serverBasePath, final String basePath, final long handle,
                        final String defaultBackendClass, final Map<String, String> serverProperties,
                        final Map<String, String> oldProperties, final Map<String, String> newProperties) {

        _projectManager = projectManager;
        _serverBasePath = serverBasePath;
        _basePath = basePath;
        _handle = handle;
        _serverProperties = serverProperties;
        _oldProperties = oldProperties;

        // remove repository version property
        newProperties.remove(RepositoryProperties.REPOSITORY_VERSION.getKey());

        // initialize missing backend properties with defaults
        RepositoryUtil.initBackendProperties(newProperties, defaultBackendClass);
        // The caller's map is changed in place: the version key is removed and missing backend
        // defaults are added before it is stored.
        _newProperties = newProperties;

        _progressSync = new Object();
        _running = false;
        _startTime = -1;
        _finishedTime = -1;
        _exportFileCounter = 0;
        _exportByteCounter = 0;
        // Progress starts at -1 and stays there until the first import entry sets a percentage.
        _progress = new RepositoryConversionProgress(null, false, _basePath, _handle);
        _progress.setProgress(-1);
    }


    @Override
    public void cleanUp() {
        // Releases any open repository, tar stream and buffer.
        close();
    }


    @Override
    public String getActionName() {
        // Unique per repository; for example, handle 42 gives "RepositoryConversion42".
        return "RepositoryConversion" + _handle;
    }


    @Override
    public Callable<Boolean> getCallable() {
        return this;
    }


    @Override
    public RepositoryConversionProgress getProgress() {
        // Returns the current progress object and installs a new one built from it, so later
        // status and counter updates go to the new object rather than to the one handed out.
        final RepositoryConversionProgress result;

        synchronized (_progressSync) {
            result = _progress;
            _progress = new RepositoryConversionProgress(result);
        }

        return result;
    }


    @Override
    public boolean isRunning() {
        return _running;
    }


    public long getStartTime() {
        return _startTime;
    }


    @Override
    public long getFinishedTime() {
        return _finishedTime;
    }


    private void logInfo(final String message) {
        // Each log helper also writes the message into the progress status, so pollers see the
        // latest step.
        Logging.logInfo(message, LOGGER);
        synchronized (_progressSync) {
            _progress.setStatus(message);
        }
    }


    private void logWarning(final String message) {
        Logging.logWarning(message, LOGGER);
        synchronized (_progressSync) {
            _progress.setStatus("Warning: " + message);
        }
    }


    private void logWarning(final String message, final Throwable throwable) {
        Logging.logWarning(message, throwable, LOGGER);
        synchronized (_progressSync) {
            _progress.setStatus("Warning: " + message);
        }
    }


    void logError(final String message, final Throwable throwable) {
        // Package-visible, unlike the other helpers; the status gets an "Error: " prefix.
        Logging.logError(message, throwable, LOGGER);
        synchronized (_progressSync) {
            _progress.setStatus("Error: " + message);
        }
    }


    private void incrementExportFileCounter() {
        // The counter itself is changed outside the lock; only its copy into the progress object
        // is synchronized.
        _exportFileCounter++;
        synchronized (_progressSync) {
            _progress.setFileCounter(_exportFileCounter);
        }
    }


    private void incrementExportByteCounter(final long bytes) {
        _exportByteCounter += bytes;
        synchronized (_progressSync) {
            _progress.setByteCounter(_exportByteCounter);
        }
    }


    private void incrementImportFileCounter() {
        _importFileCounter++;
        synchronized (_progressSync) {
            // Float division gives a percentage; for example, 250 imported out of 1000 exported
            // gives 25. Files exported without content create no entry, so the value can finish
            // below 100.
            _progress.setProgress(Math.round((float) _importFileCounter / (float) _exportFileCounter * 100f));
        }
    }


    private void setFinished() {
        // Runs from call()'s finally block, so _running becomes false after both success and
        // failure.
        _finishedTime = System.currentTimeMillis();
        _running = false;
        synchronized (_progressSync) {
            _progress.setFinished(true);
        }
    }


    private void openOld() {
        // The IOException is wrapped in IllegalStateException, which call() rethrows unchanged
        // without logging it through logError.
        try {
            _repository = new Repository(_serverBasePath, _basePath, _handle, false, _serverProperties, _oldProperties);
        } catch (final IOException e) {
            throw new IllegalStateException("Unable to open repository: " + e, e);
        }
    }


    private void openNew() {
        try {
            // Opens the new backend in the same base path after clear() has removed the old files.
            _repository = new Repository(_serverBasePath, _basePath, _handle, false, _serverProperties, _newProperties);

            // save backend properties before import
            RepositoryUtil.saveBackendProperties(Paths.get(_basePath).resolve("repository.ini"), _newProperties);
        } catch (final IOException e) {
            throw new IllegalStateException("Unable to open repository: " + e, e);
        }
    }


    private void clear() {
        // Clears the stored data through the backend first, then closes it so its files are
        // released before they are deleted from disk.
        if (_repository != null) {
            try {
                _repository.clear();
            } catch (final IOException e) {
                logWarning("Error clearing repository: " + _basePath + " - " + e, e);
            }
        }

        close();

        final File[] files = new File(_basePath).listFiles();
        if (files != null) {
            for (final File file : files) {
                // Tar files are kept because they now hold the only copy of the data, which
                // importFiles reads next.
                if (!file.getName().startsWith(TAR_FILE_NAME)) {
                    if (!IoUtil.deleteTree(file)) {
                        logWarning("Unable to delete old repository: " + file);
                    }
                }
            }
        }
    }


    private List<File> getTarFiles() {
        final List<File> result = new ArrayList<>();
        final File[] files = new File(_basePath).listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.getName().startsWith(TAR_FILE_NAME)) {
                    result.add(file);
                }
            }
        }

        // Sorting by path puts the bare base name ahead of any longer name that begins with it,
        // and importFiles opens element 0.
        Collections.sort(result);

        return result;
    }


    private void deleteTarFiles() {
        // Called only after a successful import; any tar file left behind makes the next call()
        // refuse to run.
        for (final File file : getTarFiles()) {
            if (!IoUtil.deleteTree(file)) {
                logWarning("Unable to delete tar file: " + file);
            }
        }
    }


    @Override
    public void close() {
        // Each resource field is set to null after closing, so repeated calls do nothing and
        // failures are only logged.
        if (_repository != null) {
            try {
                _repository.close();
            } catch (final IOException e) {
                logWarning("Error closing repository: " + _basePath + " - " + e, e);
            }
            _repository = null;
        }

        if (_tgzOutputStream != null) {
            IoUtil.safeClose(_tgzOutputStream);
            _tgzOutputStream = null;
        }

        if (_tgzInputStream != null) {
            IoUtil.safeClose(_tgzInputStream);
            _tgzInputStream = null;
        }

        if (_buffer != null) {
            IoUtil.safeClose(_buffer);
            _buffer = null;
        }
    }


    @Override
    public Boolean call() throws Exception {
        _running = true;
        _startTime = System.currentTimeMillis();

        boolean success = false;

        // Registration failures are only logged, and the conversion goes on without JMX
        // monitoring.
        registerMBean();

        try {
            // check existing tar files
            final List<File> tarFiles = getTarFiles();
            // Leftover tar files mean an earlier run may already have wiped the old repository, so
            // starting again is refused.
            if (!tarFiles.isEmpty()) {
                final String message = "Incomplete repository conversion detected: " + tarFiles.get(0);
                Logging.logError(message, LOGGER);
                throw new IllegalStateException(message);
            }

            // check project state
            boolean projectActive = true;
            // A project counts as deactivated only when its ID appears in the list returned by
            // getOldProjects.
            for (final ProjectDTO p : _projectManager.getOldProjects()) {
                if (p.getID() == _handle) {
                    projectActive = false;
                    break;
                }
            }
            if (projectActive) {
                throw new IllegalStateException("Project is not deactivated: " + _handle);
            }

            logInfo("Starting repository conversion: " + _basePath);

            // export files to tar.gz
            _exporting = true;
            openOld();
            exportFiles();

            // clear old repository
            clear();
            _exporting = false;

            // import files from tar.gz
            logInfo("Importing " + _exportFileCounter + " repository files ("
                    + de.galbevo.firstspirit.common.StringUtil.getHumanReadableSize(_exportByteCounter, StringUtil.SizeUnit.DYNAMIC, true) + "): " + _basePath);
            _importing = true;
            openNew();
            importFiles();
            // The repository is closed before the tar files are deleted.
            close();

            // delete old tar files
            deleteTarFiles();
            _importing = false;

            success = true;
            logInfo("Repository conversion completed: " + _basePath);
        } catch (final IllegalStateException e) {
            // rethrow illegal state exceptions unchanged
            throw e;
        } catch (final Throwable t) {
            logError("Error converting repository - " + t, t);
            throw new IllegalStateException("Unable to convert repository: " + t, t);
        } finally {
            // Activation depends on success, but unregistering, closing and marking finished
            // always run, even when an exception is propagating.
            if (success) {
                logInfo("Activating project " + _handle);
                _projectManager.activateProject(_handle);
            }
            unregisterMBean();
            close();
            setFinished();
        }

        // Only reached on success, so it always returns true; failures leave by throwing.
        return success;
    }


    private void exportFiles() throws IOException {
        try {
            // Contents up to 10 MB stay in memory, and the isInMemory check in import shows that
            // larger ones are held elsewhere.
            _buffer = new FileBufferedOutputStream(MEMORY_BUFFER_LIMIT);
            // Output is split into parts of at most 1 GB.
            _tgzOutputStream = new TgzOutputStream(new File(_basePath, TAR_FILE_NAME), TAR_PART_FILE_LIMIT);
            assert _repository != null;
            // The backend calls nextFile(File) on this listener once for each stored file.
            _repository.iterateAllFiles(null, this);
        } finally {
            // Closing and nulling here keeps close() from closing the same streams a second time.
            IoUtil.safeClose(_tgzOutputStream);
            IoUtil.safeClose(_buffer);
            _tgzOutputStream = null;
            _buffer = null;
        }
    }


    private void importFiles() throws IOException {
        try {
            _buffer = new FileBufferedOutputStream(MEMORY_BUFFER_LIMIT);
            // Reads from the first of the sorted tar files.
            _tgzInputStream = new ExportFileInputStream(getTarFiles().get(0), ExportFile.ExportType.TGZ);

            String entry;
            while ((entry = _tgzInputStream.getNextEntry()) != null) {
                // Entries without the prefix are skipped and not counted.
                if (entry.startsWith(TAR_ENTRY_PREFIX)) {
                    nextFile(entry);
                }
            }
        } finally {
            IoUtil.safeClose(_tgzInputStream);
            IoUtil.safeClose(_buffer);
            _tgzInputStream = null;
            _buffer = null;
        }
    }


    @Override
    public boolean nextFile(final de.galbevo.storage.File file) throws IOException {
        // Counted before the content lookup, so a file without content raises the count but writes
        // no tar entry.
        incrementExportFileCounter();

        assert _repository != null;
        final FileContent content = _repository.getFileContent(file.getRevisionId(), file.getType(), file.getId());
        if (content != null) {
            incrementExportByteCounter(content.getLength());
            InputStream in = null;
            try {
                in = content.getInputStream();
                writeTarEntry(file, in);
            } finally {
                IoUtil.safeClose(in);
            }
        }

        return true;
    }


    private void nextFile(final String tarEntry) throws IOException {
        incrementImportFileCounter();

        final String[] tokens = de.galbevo.firstspirit.common.StringUtil.splitStringToArray(tarEntry, TAR_PATH_SEPARATOR);
        // For example, "repository/a$b/17_4" splits into "repository", "a$b" and "17_4", giving
        // type "a/b", id 17 and revision 4.
        if (tokens.length == 3) {
            final Type type = Type.createType(tokens[1].replace('$', '/'));

            // Splits at the first underscore; a non-numeric part throws NumberFormatException,
            // which call() logs and wraps.
            final int i = tokens[2].indexOf('_');
            if (i != -1) {
                final long id = Long.parseLong(tokens[2].substring(0, i));
                final long revision = Long.parseLong(tokens[2].substring(i + 1));

                // create file entry
                assert _repository != null;
                // Gets or creates the file entry for this revision, type and id in the new
                // backend.
                final de.galbevo.storage.File file = _repository.getCreateFile(revision, type, id).getKey();

                // copy from tar to repository file
                assert _buffer != null;
                // Reset before copying so the buffer holds only the current entry's bytes.
                _buffer.reset();
                assert _tgzInputStream != null;
                final long length = IoUtil.copyStream(_tgzInputStream, _buffer, false);

                // write into repository
                if (_buffer.isInMemory()) {
                    _repository.setFileContent(file, _buffer.getBytes());
                } else {
                    _repository.setFileContent(file, length, _buffer.getInputStream());
                }
            } else {
                logWarning("Ignoring tar entry: " + tarEntry);
            }
        } else {
            logWarning("Ignoring tar entry: " + tarEntry);
        }
    }


    private long writeTarEntry(final de.galbevo.storage.File file, final InputStream in) throws IOException {
        // copy input stream to buffer
        assert _buffer != null;
        // Content is fully buffered first because the entry's size must be known before
        // putNextEntry writes the header.
        _buffer.reset();
        final long length = IoUtil.copyStream(in, _buffer, true);

        // create tar entry
        final String entryName = TAR_ENTRY_PREFIX
                + file.getType().toString().replace('/', '$')
                + TAR_PATH_SEPARATOR
                + file.getId() + '_' + file.getRevisionId();

        // copy to tar file
        assert _tgzOutputStream != null;
        _tgzOutputStream.putNextEntry(entryName, _buffer.getLength());
        _buffer.writeBack(_tgzOutputStream);
        _tgzOutputStream.closeEntry();

        return length;
    }


    private void registerMBean() {
        try {
            // Wraps a Manager in DocumentedMBean under a name unique to this handle.
            ManagementFactory.getPlatformMBeanServer().
                    registerMBean(new DocumentedMBean(new Manager(), ManagerMBean.class), new ObjectName(getJmxName()));
        } catch (final InstanceAlreadyExistsException e) {
            // An existing registration under the same name is tolerated, and the conversion
            // continues.
            Logging.logWarning("MBean already registered: " + e.getMessage(), LOGGER);
        } catch (final Exception e) {
            Logging.logWarning("Couldn't register MBean - " + e, LOGGER);
        }
    }


    private void unregisterMBean() {
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(getJmxName()));
        } catch (final Exception e) {
            Logging.logWarning("Couldn't unregister MBean - " + e, LOGGER);
        }
    }


    private String getJmxName() {
        // For example, handle 42 gives
        // "de.galbevo.firstspirit.manager:type=RepositoryConverter-42".
        return "de.galbevo.firstspirit.manager:type=" + LOGGER.getSimpleName() + '-' + _handle;
    }


    /**
     * Repository converter JMX MBean interface.
     */
    public interface ManagerMBean {

        /**
         * Gets the number of exported files.
         *
         * @return The number of exported files.
         */
        @ApiDoc(comment = "The number of exported files", since = "5.1.2")
        long getExportedFiles();


        /**
         * Gets the number of exported bytes.
         *
         * @return The number of exported bytes.
         */
        @ApiDoc(comment = "Number of exported bytes", since = "5.1.2")
        long getExportedBytes();


        /**
         * Gets the import progress in percent.
         *
         * @return The import progress in percent.
         */
        @ApiDoc(comment = "Import progress in percent", since = "5.1.2")
        int getImportProgress();


        /**
         * Returns if export step of conversion is running
         *
         * @return <code>true</code> if conversion is exporting.
         */
        @ApiDoc(comment = "Export step of conversion running", since = "5.1.2")
        boolean isExporting();


        /**
         * Returns if import step of conversion is running
         *
         * @return <code>true</code> if conversion is importing.
         */
        @ApiDoc(comment = "Import step of conversion running", since = "5.1.2")
        boolean isImporting();
    }


    /**
     * Repository converter JMX MBean implementation.
     */
    public class Manager implements ManagerMBean {

        @Override
        public long getExportedFiles() {
            // The counters are read without taking the progress lock.
            return _exportFileCounter;
        }


        @Override
        public long getExportedBytes() {
            return _exportByteCounter;
        }


        @Override
        public int getImportProgress() {
            // Computed live with the same formula as the progress update; before anything is
            // exported, 0/0 is NaN in float and Math.round returns 0.
            return Math.round((float) _importFileCounter / (float) _exportFileCounter * 100f);
        }


        @Override
        public boolean isExporting() {
            // True from the start of export until the old repository has been cleared.
            return _exporting;
        }


        @Override
        public boolean isImporting() {
            // True from opening the new backend until the tar files are deleted; it stays true if
            // the import fails.
            return _importing;
        }
    }
}
