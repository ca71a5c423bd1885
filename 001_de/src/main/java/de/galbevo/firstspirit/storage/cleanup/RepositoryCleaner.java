/*
 * Cleans one project's repository by walking its stored files through the repository manager,
 * which calls nextFile for each file. Consecutive files that share an id are collected into a
 * group. When the id changes, the group goes first to the obsolete-files task and then to each
 * registered cleanup task. The chosen files are optionally written to a tgz archive with an
 * archive database entry, and then deleted. Revisions whose metadata lists no remaining
 * non-internal files are collected and passed to a lazily created RevisionCleaner. Progress is
 * saved as a context variable so an interrupted run can resume, and a JMX MBean exposes live
 * counters while cleanUp runs.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.ElementEntry;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.server.storemanagement.ElementRevisionInfo;
import de.galbevo.firstspirit.server.storemanagement.NearestFileProvider;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.server.storemanagement.StoreUtil;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.DummyRevision;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionMetaDataImpl;
import de.galbevo.firstspirit.storage.RevisionMetaDataPersistence;
import de.galbevo.firstspirit.storage.ServerArchiveManager;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.ElementInfoImpl;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.FileListener;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.management.ManagementFactory;
import java.nio.file.FileStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

/**
 * Cleanup implementation for the repository
 */
public class RepositoryCleaner extends CleanUpTask<RepositoryTaskParameters> implements FileListener {

    /**
     * Used as the logging category for every log call in this class.
     */
    private static final Class<?> LOGGER = RepositoryCleaner.class;
    /**
     * Base JMX object name; cleanUp appends ",name=project_<id>", so project 42 registers under
     * ...,name=project_42 and each project gets its own MBean.
     */
    private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=RepositoryCleaner";

    /**
     * Context variable key holding, as a decimal string, the id of the group last processed;
     * doCleanup resumes one past it and removes it only after an uninterrupted run.
     */
    private static final String LAST_CLEANED_ID = "LastRepositoryCleanerId";

    /**
     * Default for the "repositoryCleaner.maxInternalFiles" server property; that value caps both
     * the pending revision set in checkRevisionMeta and the number of handles collected for one id
     * in checkIdFilesLimits.
     */
    private static final int DEFAULT_MAX_INTERNAL_FILES = 1000000;

    /**
     * Run in insertion order on every id group; cleanUp fills the list before iteration starts.
     */
    private final List<RepositoryCleanUpTask> _tasks = new ArrayList<RepositoryCleanUpTask>();
    /**
     * Runs on each group before the other tasks and receives the pending revision set along with
     * it.
     */
    private final ObsoleteFilesTask _obsoleteFilesTask = new ObsoleteFilesTask(this);
    /**
     * Handles of the files collected for the current id; cleared after every group is processed.
     */
    private final IdFiles _idFiles = new IdFiles();
    /**
     * Revisions that are candidates for complete removal, filled from deleted files and from
     * metadata checks and drained by deleteRevisionMeta.
     */
    private final Set<Long> _deleteRevisions = new HashSet<Long>();

    private ServerRepositoryManager _repositoryManager;
    private ServerArchiveManager _archiveManager;
    private ServerStoreManager _storeManager;

    private long _projectId;
    private long _minRevision;
    private long _maxRevision;
    private int _maxInternalFiles;
    /**
     * Latest revision of the project when cleanUp started; this revision is never handed to the
     * RevisionCleaner.
     */
    private long _latestRevision;

    /**
     * One buffer reused for every archive entry; it is null, like _archiveOut, when no archive is
     * written.
     */
    private FileBufferedOutputStream _buffer;
    private TgzOutputStream _archiveOut;

    private CleanUpContext _context;

    /**
     * Set by a context interrupt, a thread interrupt, the usage limit or an
     * InterruptedIOException; it decides whether the resume checkpoint is kept.
     */
    private boolean _interrupted = false;

    /**
     * Created only on the first batch of revisions to remove, so its MBean is registered only in
     * that case.
     */
    private RevisionCleaner _revisionCleaner = null;

    /**
     * Milliseconds to sleep every 100 files; zero or a negative value disables throttling.
     */
    private long _throttleTime;

    private long _startTime;
    /**
     * Id of the group most recently processed by deleteIdFiles; also the value stored as the
     * resume checkpoint.
     */
    private long _lastId;
    /**
     * Set for every file passed to nextFile, including skipped ones, whereas _lastFile is only the
     * last file added to a group.
     */
    private File _currentFile;
    private File _lastFile;

    /**
     * Running totals for files deleted here; the RevisionCleaner's totals are added once iteration
     * ends.
     */
    private long _deletedFiles = 0;
    private long _deletedBytes = 0;

    private long _filesProcessed = 0;
    private long _idsProcessed = 0;

    /**
     * Set only when the disk usage feature flag is enabled; while null, getFileStoreUsage returns
     * -1.
     */
    private java.nio.file.FileStore _fileStore = null;
    /**
     * Fraction (0 to 1) of used disk space at which iteration stops; -1 keeps usageLimitReached
     * false.
     */
    private double _fileStoreLimit = -1.0;

    /**
     * Cleanup task for the repository
     *
     * @param parameters cleanup task parameters
     */
    public RepositoryCleaner(final RepositoryTaskParameters parameters) {
        super(parameters);
    }

    /**
     * Reads parameters and managers into fields, registers tasks, then runs doCleanup with the
     * MBean registered; the MBean and any RevisionCleaner MBean are removed in finally, even when
     * doCleanup throws.
     */
    @Override
    public CleanUpTaskResult cleanUp(final CleanUpContext context) throws IOException {
        _startTime = System.currentTimeMillis();
        _context = context;
        if (_context.getCleanUpParameters().createArchive()) {
            _archiveOut = _context.getArchiveOut();
            _buffer = new FileBufferedOutputStream();
        } else {
            _archiveOut = null;
            _buffer = null;
        }

        _projectId = context.getCleanUpParameters().getProjectId();
        _minRevision = context.getMinRevision().getId();

        final ManagerProvider managerProvider = context.getManagerProvider();
        _repositoryManager = managerProvider.getManager(ServerRepositoryManager.class);
        _archiveManager = managerProvider.getManager(ServerArchiveManager.class);
        _storeManager = managerProvider.getManager(ServerStoreManager.class);

        _throttleTime = _context.getCleanUpParameters().getThrottleTime();

        _maxInternalFiles = managerProvider.getManager(ServerManager.class).getIntProperty("repositoryCleaner.maxInternalFiles", DEFAULT_MAX_INTERNAL_FILES);

        // Its id bounds the files considered: files of any higher revision are skipped in
        // nextFile.
        final Revision maxRevision = context.getCleanUpParameters().getMaxRevision();
        if (maxRevision == null) {
            throw new IllegalStateException("missing max revision");
        }
        _maxRevision = maxRevision.getId();

        _latestRevision = _repositoryManager.getLatestRevision(_projectId).getId();

        if (TsFeatures.TS_203183.isEnabled()) {
            _fileStore = _repositoryManager.getFileStore(_projectId);
            double fileStoreUsage = getFileStoreUsage();
            // Example: with 60% used, the limit is 0.6 + 0.4 / 2 = 0.8, so the run may fill at
            // most half of the space that was free at start.
            _fileStoreLimit = fileStoreUsage + (1.0 - fileStoreUsage) / 2; // 50% of free disk space

            int warnLimit = managerProvider.getManager(ServerManager.class).getIntProperty(ServerManager.PROP_HDD_LIMIT);
            if (warnLimit > 0) { // limit should be at least 0.25% below storage limit
                // Example: a warning limit of 80 gives 0.8 - 0.0025 = 0.7975, which replaces the
                // computed limit whenever it is lower.
                _fileStoreLimit = Math.min(_fileStoreLimit, (double)warnLimit / 100.0 - 0.0025);
            }
        }

        // Order matters: when several tasks return the same handle, the last one decides the
        // ElementEntry.Type used for the archive entry.
        addTask(new CustomPropertiesTask(this));
        if (context.getCleanUpParameters().removeDeletedElements()) {
            addTask(new RemoveDeletedTask(this));
        }
        if (context.getCleanUpParameters().removeOldElements()) {
            addTask(new RemoveRevisionsTask(this));
            addTask(new DeltaReferencesTask(this));
            addTask(new SelfContainedFilesTask(this));
        }
        addTask(new RemoveObsoleteCachedImagesTask(this));
        if (context.getCleanUpParameters().removeInternalFiles()) {
            // check workflow tasks
            addTask(new WorkflowTasksTask(this));
        }

        // Registration failures are only logged; the cleanup runs on without monitoring.
        try {
            final ObjectName name = new ObjectName(JMX_NAME + ",name=project_" + _projectId);
            final Manager mbean = new Manager();
            ManagementFactory.getPlatformMBeanServer().registerMBean(new DocumentedMBean(mbean, ManagerMBean.class), name);
        } catch (InstanceAlreadyExistsException e) {
            Logging.logError("MBean already registerd: " + e.getMessage(), LOGGER);
        } catch (Exception e) {
            Logging.logError("Couldn't register MBean!", e, LOGGER);
        }

        try {
            return doCleanup();
        }
        finally {
            try {
                // Rebuilt from the same project id so that it matches the name registered above.
                final ObjectName name = new ObjectName(JMX_NAME + ",name=project_" + _projectId);
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
            } catch (Exception e) {
                Logging.logError("Couldn't unregister MBean!", e, LOGGER);
            }
            if (_revisionCleaner != null) {
                _revisionCleaner.deregisterMBean();
            }
        }
    }

    /**
     * Runs the file iteration, folds in the RevisionCleaner totals and builds the result; the
     * checkpoint is cleared only when the run was not interrupted.
     */
    private CleanUpTaskResult doCleanup() throws IOException {
        final Long startId;
        if (_context.getVariable(LAST_CLEANED_ID) != null) {
            // Resumes one past the stored id, e.g. "4711" gives a start id of 4712.
            startId = Long.parseLong((String) _context.getVariable(LAST_CLEANED_ID)) + 1;
            Logging.logInfo("starting with id " + startId, LOGGER);
        }
        else if (!_context.getCleanUpParameters().removeInternalFiles())
        {
            startId = 2L;
        }
        else {
            startId = null;
        }

        try {
            // iterateAllFiles drives nextFile; the trailing deleteIdFiles processes the final
            // group, because no later id change would trigger it.
            _repositoryManager.iterateAllFiles(_projectId, startId, this);
            deleteIdFiles();
        } catch (InterruptedIOException e) {
            // Handled as an interruption: the result reports it and the checkpoint is kept.
            _interrupted = true;
        }

        if (_revisionCleaner != null) {
            _deletedBytes += _revisionCleaner.getDeletedBytes();
            _deletedFiles += _revisionCleaner.getDeletedFiles();
            if (_revisionCleaner.getMissingMetaFiles() > 0) {
                Logging.logInfo(_revisionCleaner.getMissingMetaFiles() + " missing revision metadata files", LOGGER);
            }
        }

        CleanUpTaskResult result = new CleanUpTaskResult();
        result.setEntryCount(_deletedFiles);
        result.setByteCount(_deletedBytes);
        result.setInterruped(_interrupted);

        if (!_interrupted) {
            // An interrupted run leaves the checkpoint in place, so the next run starts after the
            // last processed id.
            _context.removeVariable(LAST_CLEANED_ID);
        }
        return result;
    }

    /**
     *
     * @return lower limit revision for cleanup
     */
    public long getMinRevision() {
        return _minRevision;
    }

    /**
     *
     * @return upper limit revision for cleanup eligibility
     */
    public long getMaxRevision() { return _maxRevision; }
    /**
     *
     * @return manager provider
     */
    public ManagerProvider getManagerProvider() {
        return _context.getManagerProvider();
    }

    /**
     *
     * @return project classloader
     */
    public ClassLoader getClassLoader() {
        return _context.getClassLoader();
    }

    /**
     *
     * @return id of cleanup project
     */
    public long getProjectId() {
        return _projectId;
    }

    /**
     * Adds a cleanup task
     *
     * @param task cleanup task
     */
    public void addTask(final RepositoryCleanUpTask task) {
        _tasks.add(task);
    }

    /**
     *
     * @return number of deleted files
     */
    public long getDeletedFiles() {
        return _deletedFiles;
    }

    /**
     *
     * @return number of deleted bytes
     */
    public long getDeletedBytes() {
        return _deletedBytes;
    }

    /**
     * Files listener method
     * @param file file found in repository
     * @return false to stop the iteration
     * @throws IOException io errors
     */
    @Override
    public boolean nextFile(final File file) throws IOException {
        // Called once per file by the repository iteration; returning false stops it. Because
        // _filesProcessed starts at 0, the sleep also happens before the very first file, then
        // before files 101, 201 and so on.
        if (_throttleTime > 0 && _filesProcessed % 100 == 0) {
            try {
                Thread.sleep(_throttleTime);
            } catch (InterruptedException e) {
                // Restoring the flag makes the check just below stop the iteration on this same
                // call.
                Thread.currentThread().interrupt();
            }
        }

        if (_context.checkInterrupted() || Thread.currentThread().isInterrupted()) {
            Logging.logInfo("repository iteration interrupted - lastId=" + _lastId, LOGGER);
            _interrupted = true;
            return false;
        }

        if (usageLimitReached()) {
            Logging.logInfo("repository iteration interrupted, file system usage limit reached - lastId=" + _lastId, LOGGER);
            _interrupted = true;
            return false;
        }

        _currentFile = file;
        ++_filesProcessed;

        // Revision metadata is examined before the skip below, and only when internal files are to
        // be removed.
        if (Types.REVISION_META.equals(file.getType()) && _context.getCleanUpParameters().removeInternalFiles()) {
            checkRevisionMeta(file);
        }

        if (Types.isInternal(file.getType()) || file.getRevisionId() > _maxRevision) {
            // ignore internal files and files in higher revision than max revision
            return true;
        }

        // Files are grouped only while they arrive one after another with the same id. Example:
        // ids 7, 7, 9 means that the first file with id 9 processes both id-7 files, and "7" is
        // stored as the checkpoint.
        if (!isSameId(file)) {
            deleteIdFiles();
            _context.setVariable(LAST_CLEANED_ID, String.valueOf(_lastId));
            ++_idsProcessed;
        }
        add(file);
        _lastFile = file;
        // After adding, a group that has grown too large for one id may be processed early.
        checkIdFilesLimits(file);

        return true;
    }

    /**
     * Processes the collected group for _lastFile's id: runs all tasks, archives and deletes the
     * files they return, then flushes pending revisions and clears the group.
     */
    private void deleteIdFiles() throws IOException {
        // With no group, only pending revisions are flushed, and _lastId keeps its previous value.
        if (_lastFile == null || _idFiles.isEmpty()) {
            _idFiles.clear();
            deleteRevisionMeta();
            return;
        }
        _lastId = _lastFile.getId();
        Deque<FileHandle> xmlFiles = null;
        // At most one XML node base type may appear for an id; if two appear, the group is dropped
        // without deleting anything, and pending revisions stay queued.
        for (Type type : StoreUtil.XML_NODE_TYPES) {
            final Deque<FileHandle> files = _idFiles.getBaseTypeFiles(type);
            if (!files.isEmpty()) {
                if (xmlFiles == null) {
                    xmlFiles = files;
                } else {
                    Logging.logError("Ambiguous store type for id " + _lastId + ": " +
                        xmlFiles.getFirst().getType().toDebugString() + ", " + type.toDebugString(), LOGGER);
                    _idFiles.clear();
                    return;
                }
            }
        }

        final TypeRevisionInfo revisions;
        if (xmlFiles != null) {
            // The first handle of that deque is the one compared with the minimum revision below.
            final FileHandle xmlFile = xmlFiles.getFirst();

            // skip files newer than min revision
            if (xmlFile.getRevisionId() > _minRevision) {
                _idFiles.clear();
                return;
            }

            final Store.Type storeType = StoreUtil.getStoreType(xmlFile.getType());
            if (Store.Type.TEMPLATESTORE == storeType && getTaskParameters().ignoreTemplateStore()) {
                _idFiles.clear();
                return;
            }
            // Null when the element is not found; the tasks then receive null as the revision
            // info.
            revisions = getTypeRevisions(storeType, _lastId);
        }
        else {
            // Groups without any XML node file get revision info carrying only the minimum
            // revision.
            revisions = new TypeRevisionInfo(_minRevision, null);
        }

        // remove obsolete files
        _obsoleteFilesTask.removeObsoleteFiles(_idFiles, _deleteRevisions);

        // Keyed by handle, so a file returned by several tasks is archived and deleted only once.
        final Map<FileHandle, ElementEntry.Type> toDelete = new HashMap<FileHandle, ElementEntry.Type>();
        for (RepositoryCleanUpTask task : _tasks) {
            final Collection<FileHandle> files = task.clean(_lastId, revisions, _idFiles);
            if (files != null) {
                for (FileHandle file : files) {
                    toDelete.put(file, task.getEntryType());
                }
            }
        }

        if (_context.getCleanUpParameters().createArchive()) {
            FileHandle latestXmlFile = null;
            List<Long> elementRevisions = null;
            ElementEntry.Type xmlEntryType = null;
            // archive files and create archive database entry
            for (Map.Entry<FileHandle, ElementEntry.Type> entry : toDelete.entrySet()) {
                final FileHandle handle = entry.getKey();
                final Type type = handle.getType();
                // The XML node revisions of the element are collected and the newest one is kept.
                // Example: revisions 3, 8 and 5 give latestXmlFile at revision 8, with all three
                // ids passed to the archive entry.
                if (StoreUtil.XML_NODE_TYPES.contains(type)) {
                    if (elementRevisions == null) {
                        elementRevisions = new LinkedList<Long>();
                    }
                    elementRevisions.add(handle.getRevisionId());
                    if (latestXmlFile == null || latestXmlFile.getRevisionId() < handle.getRevisionId()) {
                        latestXmlFile = handle;
                        xmlEntryType = entry.getValue();
                    }
                }
                // Every file about to be deleted, XML or not, is written to the archive first.
                archive(handle, type);
            }
            if (latestXmlFile != null && xmlEntryType != null && elementRevisions != null && !elementRevisions.isEmpty()) {
                final Type type = latestXmlFile.getType();
                final Store.Type storeType = StoreUtil.getStoreType(type);
                if (storeType != null) {
                    try {
                        // A revision object at the newest deleted revision lets the store manager
                        // load the element info as of that revision.
                        final Revision revision = new DummyRevision(latestXmlFile.getRevisionId(), "RepositoryCleaner",
                                "RepositoryCleaner element " + latestXmlFile.getId() + '/' + storeType + " cleanup");
                        final ElementInfoImpl elementInfo = _storeManager.getElementInfo(revision, _projectId, storeType.getName(), latestXmlFile.getId());

                        final long[] revisionIds = new long[elementRevisions.size()];
                        int i = 0;
                        for (Long id : elementRevisions) {
                            revisionIds[i] = id;
                            i++;
                        }
                        _archiveManager.createElementEntry(_projectId, _context.getArchiveId(), elementInfo, xmlEntryType, revisionIds);
                    } catch (ElementNotFoundException e) {
                        Logging.logError("Element with id " + latestXmlFile.getId() + " not found in " +
                            storeType.getName() + " for revision " + latestXmlFile.getRevisionId() + '!', LOGGER);
                    } catch (Throwable t) {
                        Logging.logError("Error creating archive db entry for id " + latestXmlFile.getId() +
                            ", store=" + storeType.getName() + ", revision=" + latestXmlFile.getRevisionId() + " - " + t, t, LOGGER);
                    }
                } else {
                    Logging.logError("No store type for storage type: " + type.toDebugString(), LOGGER);
                }
            }
        }

        // actually delete files
        for (Map.Entry<FileHandle, ElementEntry.Type> entry : toDelete.entrySet()) {
            final FileHandle handle = entry.getKey();
            // Looked up again by handle; a file that no longer exists is skipped and not counted.
            File file = _repositoryManager.getFile(_projectId, handle.getRevisionId(), handle.getType(), handle.getId());
            if (file != null) {
                _repositoryManager.deleteFile(_projectId, file);
                // Each revision that lost a file becomes a candidate for complete revision
                // removal.
                _deleteRevisions.add(file.getRevisionId());
                ++_deletedFiles;
                // Bytes are taken from the handle, whose size was read when the file was added to
                // the group.
                _deletedBytes += handle.getSize();

                if (_deletedFiles % 10 == 0) {
                    Logging.logInfo("cleanup repository file " + _deletedFiles + " [type=" + file.getType().toDebugString()
                        + ", id=" + file.getId() + ", revision=" + file.getRevisionId() + ']', LOGGER);
                }
            }
        }
        // Pending revisions are flushed after every group, not only at the end of the run.
        deleteRevisionMeta();
        _idFiles.clear();
    }

    /**
     * Marks the revision described by a metadata file for removal when none of the files it lists
     * still exists as a non-internal file.
     */
    private void checkRevisionMeta(File metaFile) throws IOException {
        // Flushes the pending set first once it exceeds the cap, so the set stays bounded during
        // long runs.
        if (_deleteRevisions.size() > _maxInternalFiles) {
            deleteRevisionMeta();
        }

        InputStream metaStream = null;
        try {
            metaStream = _repositoryManager.getContentStream(_projectId, metaFile.getRevisionId(), Types.REVISION_META, 1);
            if (metaStream != null) {
                final RevisionMetaDataImpl metaData = RevisionMetaDataPersistence.loadMetaData(metaStream, metaFile.getRevision());
                if (metaData != null) {
                    // Stops at the first listed file that still exists and is not internal; the
                    // revision is then kept.
                    for (File file : metaData.getFiles()) {
                        File f = _repositoryManager.getFile(_projectId, file.getRevisionId(), file.getType(), file.getId());
                        if (f != null) {
                            if (!RevisionCleaner.isInternalFile(file)) {
                                // revision still has existing non-internal files
                                return;
                            }
                        }
                    }
                    // The set ignores duplicates, so a revision seen again is queued once.
                    _deleteRevisions.add(metaData.getRevisionId());
                }
            }
        }
        catch (IllegalArgumentException e) {
            // Unreadable metadata is logged and the revision is left alone.
            Logging.logError("Error loading revision " + metaFile.getRevisionId() + " - " + e.getMessage(), e, LOGGER);
        }
        catch (IOException e) {
            Logging.logError("Error loading revision " + metaFile.getRevisionId() + " metadata - " + e, e, LOGGER);
        }
        finally {
            IoUtil.safeClose(metaStream);
        }
    }

    /**
     * Hands the pending revisions to the RevisionCleaner when internal-file removal is enabled;
     * the set is cleared in either case, so it never grows when that option is off.
     */
    private void deleteRevisionMeta() throws IOException {
        if (_context.getCleanUpParameters().removeInternalFiles() && !_deleteRevisions.isEmpty()) {
            if (_revisionCleaner == null) {
                _revisionCleaner = new RevisionCleaner(_context);
                _revisionCleaner.registerMBean();
            }

            for (final Long revision : _deleteRevisions) {
                // Example: with latest revision 100, revisions 2 to 99 are cleaned, while revision
                // 1 and revision 100 are always left.
                if (revision != 1 && revision < _latestRevision) {
                    _revisionCleaner.cleanUpRevision(revision);
                }
            }
        }
        _deleteRevisions.clear();
    }

    /**
     * Splits a group that has grown beyond the cap for one fixed id, so memory stays bounded for
     * ids with very many files.
     */
    private void checkIdFilesLimits(final File file) throws IOException {
        if (!_idFiles.isEmpty() && _idFiles.isFixedId() && _idFiles.getSize() > _maxInternalFiles) {
            final FileHandle fileHandle;
            try {
                fileHandle = toFileHandle(file);
            } catch (IOException e) {
                Logging.logError("Error accessing file - " + e, e, LOGGER);
                return;
            }
            // remove latest handle from list and delete the rest
            final Deque<FileHandle> revisions = _idFiles.removeLastFileRevisions(fileHandle);
            deleteIdFiles();
            // reset var to last files found
            for (FileHandle handle : revisions) {
                _idFiles.add(handle);
            }
        }
    }

    /**
     * Writes one repository file as a tar entry; does nothing when no archive is being created.
     */
    private void archive(final FileHandle file, final Type type) throws IOException {
        if (_archiveOut == null) {
            return;
        }
        // Content is fully buffered because the entry length must be passed to putNextEntry before
        // any data is written.
        _buffer.reset();
        final InputStream in = _repositoryManager.getContentStream(_projectId, file.getRevisionId(), type, file.getId());
        if (in != null) {
            FileUtilities.copyStream(in, _buffer, true);
        }
        // Example: type "a/b", id 12 and revision 5 give "repository/a$b/12_5"; replacing '/'
        // keeps each type at a single directory level.
        String entryName = "repository/" + type.toString().replace('/','$') + '/' + file.getId() + '_' + file.getRevisionId();
        _archiveOut.putNextEntry(entryName, _buffer.getLength());
        // The entry uses the buffered length; a mismatch with the recorded size only produces a
        // warning.
        if (file.getSize() != _buffer.getLength()) {
            Logging.logWarning("Size mismatch for file "+entryName+", "+file.getSize()+" != "+_buffer.getLength(), LOGGER);
        }
        _buffer.writeBack(_archiveOut);
        _archiveOut.closeEntry();
    }

    /**
     * A file whose length cannot be read is logged and left out of the group, so no task sees it.
     */
    private void add(final File file) {
        try {
            _idFiles.add(toFileHandle(file));
        } catch (IOException e) {
            Logging.logError("Error accessing file - " + e, e, LOGGER);
        }
    }

    private FileHandle toFileHandle(final File file) throws IOException {
        // This length is the size later used for deleted-byte totals and archive size checks.
        return new FileHandle(file, _repositoryManager.getLength(_projectId, file));
    }

    private boolean isSameId(final File file) {
        return _lastFile != null && file.getId() == _lastFile.getId();
    }

    /**
     * Computes element revision info against the in-memory group through IdMapNearestFileProvider
     * rather than the full repository; returns null when the element is not found.
     */
    private TypeRevisionInfo getTypeRevisions(final Store.Type storeType, final long id) throws IOException {
        final NearestFileProvider repository = new IdMapNearestFileProvider();
        final Revision minRevision = _repositoryManager.getRevision(_projectId, _minRevision);
        try {
            final ElementRevisionInfo info = _storeManager.getElementRevisonInfo(_projectId, storeType, repository, minRevision, id);
            return new TypeRevisionInfo(_minRevision, info);
        } catch (ElementNotFoundException e) {
            Logging.logError("Element not found - " + e, e, LOGGER);
            return null;
        }
    }

    /**
     * Fraction of space used, e.g. 25 GB usable of 100 GB total gives 0.75; -1 when no file store
     * is set.
     */
    double getFileStoreUsage() throws IOException {
        if (_fileStore != null) {
            return 1.0 - (double)_fileStore.getUsableSpace() / (double)_fileStore.getTotalSpace();
        }
        return -1.0;
    }

    /**
     *
     * @return true if file system usage limit has been reached (was calculated during cleanup start)
     * @throws IOException problems accessing filesystem
     */
    boolean usageLimitReached() throws IOException {
        // Always false unless cleanUp set a positive limit from the feature-flag branch.
        return _fileStoreLimit > 0.0 && getFileStoreUsage() > _fileStoreLimit;
    }

    /**
     * Answers nearest-file lookups from the collected group; only the current project and the id
     * of _lastFile are accepted, and any other value throws.
     */
    private class IdMapNearestFileProvider implements NearestFileProvider {
        @Override
        public File getNearestFile(final long handle, final long revisionId, final Type type, final long id) throws IOException {
            if (handle != _projectId) {
                throw new IllegalArgumentException("Illegal handle " +
                    handle + ", only project id " + _projectId + " is supported");
            }
            if (id != _lastFile.getId()) {
                throw new IllegalArgumentException("Illegal id " +
                    id + ", only id " + _lastFile.getId() + " is supported");
            }

            FileHandle last = null;
            final Deque<FileHandle> files = _idFiles.getBaseTypeFiles(type.getBaseType());
            // Relies on handles of a type being in ascending revision order: it keeps the last one
            // at or below the requested revision, e.g. revisions 2, 5 and 9 with request 6 give 5.
            if (!files.isEmpty()) {
                for (FileHandle file : files) {
                    if (file.getType().equals(type)) {
                        if (file.getRevisionId() > revisionId) {
                            break;
                        }
                        last = file;
                    }
                }
            }
            if (last != null) {
                // Resolved again through the repository manager so that the caller receives a File
                // rather than a handle.
                return _repositoryManager.getFile(_projectId, last.getRevisionId(), type, id);
            }

            return null;
        }
    }

    /**
     * Management interface that cleanUp registers through DocumentedMBean for the duration of the
     * run.
     */
    public static interface ManagerMBean {

        @ApiDoc(comment="The id of the current project", since = "4.1")
        public long getProjectId();

        @ApiDoc(comment="The minimum revision of files not removed from the repository", since = "4.1")
        public long getMinRevision();

        @ApiDoc(comment="The latest revision being considered for cleanup calculation", since = "4.1")
        public long getMaxRevision();

        @ApiDoc(comment="Number of deleted files", since = "4.1")
        public long getDeletedFiles();

        @ApiDoc(comment="Number of deleted bytes", since = "4.1")
        public long getDeletedBytes();

        @ApiDoc(comment="Clean up age parameter", since = "4.1")
        public String getCleanUpAge();

        @ApiDoc(comment="Should deleted elements be removed", since = "4.1")
        public boolean getRemoveDeletedElements();

        @ApiDoc(comment="Should old revisions of elements be removed", since = "4.1")
        public boolean getRemoveOldElements();

        @ApiDoc(comment="Should a archive file be created", since = "4.1")
        public boolean getCreateArchive();

        @ApiDoc(comment="The current file to be processed", since = "5.2.515")
        public String getCurrentFile();

        @ApiDoc(comment="The last file processed", since = "4.1")
        public String getLastFile();

        @ApiDoc(comment="Number of files checked during cleanup process", since = "4.1")
        public long getProcessedFiles();

        @ApiDoc(comment="The last id processed", since = "4.1")
        public long getLastId();

        @ApiDoc(comment="The cleanup start time", since = "4.1")
        public String getStartTime();

        @ApiDoc(comment="Number of ids checked during cleanup process", since = "4.1")
        public long getProcessedIds();

        @ApiDoc(comment="Average time spend checking a id", since = "4.1")
        public String getAverageTimePerId();

        @ApiDoc(comment="Information about the file system where the repository resides", since = "5.2.1503")
        public String getFileSystemInfo();

        @ApiDoc(comment="Usage of the file system in percent where the repository resides", since = "5.2.1503")
        public double getFileSystemUsage();

        @ApiDoc(comment="Usage limit of the file system in percent to interrupt cleanup", since = "5.2.1503")
        public double getFileSystemLimit();
    }

    /**
     * Reads the outer cleaner's fields directly, so every value reflects the progress of the
     * running cleanup.
     */
    public class Manager implements ManagerMBean {

        @Override
        public long getProjectId() {
            return _projectId;
        }

        @Override
        public long getMinRevision() {
            return _minRevision;
        }

        @Override
        public long getMaxRevision() {
            return _maxRevision;
        }

        @Override
        public long getDeletedFiles() {
            return _deletedFiles;
        }

        @Override
        public long getDeletedBytes() {
            return _deletedBytes;
        }

        @Override
        public String getCleanUpAge() {
            // Seconds are converted to milliseconds for the duration string; a negative age is
            // reported as "-1".
            long cleanUpAgeSeconds = _context.getCleanUpParameters().getCleanUpAgeSeconds();
            if (cleanUpAgeSeconds > -1) {
                return StringUtil.getDurationString(_context.getCleanUpParameters().getCleanUpAgeSeconds() * 1000L);
            }
            else {
                return "-1";
            }
        }

        @Override
        public boolean getRemoveDeletedElements() {
            return _context.getCleanUpParameters().removeDeletedElements();
        }

        @Override
        public boolean getRemoveOldElements() {
            return _context.getCleanUpParameters().removeOldElements();
        }

        @Override
        public boolean getCreateArchive() {
            return _context.getCleanUpParameters().createArchive();
        }

        @Override
        public String getCurrentFile() {
            if (_currentFile != null) {
                return "id=" + _currentFile.getId() + ", type=" + _currentFile.getType().toDebugString() + ", revision=" + _currentFile.getRevisionId();
            }
            return null;
        }

        @Override
        public String getLastFile() {
            if (_lastFile != null) {
                return "id=" + _lastFile.getId() + ", type=" + _lastFile.getType().toDebugString() + ", revision=" + _lastFile.getRevisionId();
            }
            return null;
        }

        @Override
        public long getProcessedFiles() {
            return _filesProcessed;
        }

        @Override
        public long getLastId() {
            return _lastId;
        }

        @Override
        public String getStartTime() {
            return new Date(_startTime).toString();
        }

        @Override
        public long getProcessedIds() {
            return _idsProcessed;
        }

        @Override
        public String getAverageTimePerId() {
            // Example: 120000 ms after start with 200 ids gives 600, shown as "600 ms"; values of
            // 1000 ms or more use the duration format.
            long time = (System.currentTimeMillis() - _startTime) / _idsProcessed;
            if (time < 1000) {
                return time + " ms";
            }
            return StringUtil.getDurationString(time);
        }

        @Override
        public String getFileSystemInfo() {
            if (_fileStore != null) {
                try {
                    // "used" is total minus unallocated space, while "free" is the space usable by
                    // this JVM, so the two need not add up to the total.
                    return _fileStore.name() + ", type=" + _fileStore.type() + ", used=" +
                        StringUtil.getHumanReadableSize(_fileStore.getTotalSpace() - _fileStore.getUnallocatedSpace(),
                            StringUtil.SizeUnit.DYNAMIC, true) +
                        ", free=" + StringUtil.getHumanReadableSize(_fileStore.getUsableSpace(),
                            StringUtil.SizeUnit.DYNAMIC, true);
                } catch (IOException e) {
                    return e.toString();
                }
            } else {
                return "unknown";
            }
        }

        @Override
        public double getFileSystemUsage() {
            final double usage;
            try {
                usage = getFileStoreUsage();
                // Converted to percent, e.g. 0.75 becomes 75.0; -1 is returned unchanged and is
                // also returned on I/O errors.
                if (usage == -1.0) {
                    return -1.0;
                }
            } catch (IOException e) {
                return -1.0;
            }
            return usage * 100;
        }

        @Override
        public double getFileSystemLimit() {
            // Reported in percent, e.g. a limit of 0.8 gives 80.0; -1 means that no limit is
            // active.
            if (_fileStoreLimit != -1.0) {
                return _fileStoreLimit * 100;
            }
            return -1.0;
        }
    }
}
