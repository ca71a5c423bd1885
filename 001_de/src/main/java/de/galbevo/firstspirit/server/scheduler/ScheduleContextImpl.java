package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.acl.db.AccessControlDb;
import de.galbevo.firstspirit.admin.AdminImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.admin.ScheduleTaskImpl;
import de.galbevo.firstspirit.agency.ConnectionDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.NullOutputStream;
import de.galbevo.firstspirit.generate.AclFileHandleFactory;
import de.galbevo.firstspirit.impl.access.ScriptContextImpl;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.logging.CountingFileLogger;
import de.galbevo.firstspirit.manager.CacheSizeManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SharedCacheManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.scheduling.agency.GenerationAgent;
import de.galbevo.firstspirit.storage.BerkeleyFactory;
import de.galbevo.firstspirit.storage.Revision;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implementation of {@link de.galbevo.firstspirit.access.schedule.ScheduleContext}.
 */
public final class ScheduleContextImpl extends ScriptContextImpl
    implements ScheduleContext, Closeable, LegacyAccessControlDbProvider {
    private static final Class<?> LOGGER = ScheduleContextImpl.class;
    private static final String PROPERTY_PATH = "path";

    /**
     * The {@link ScheduleEntry} that is available for this {@link ScheduleContext}.
     */
    final ScheduleEntryDTO _entryDTO;

    /** Those will be cleaned up after the context has been closed. */
    private final List<Closeable> _closeables;

    /**
     * The schedule entry instance.
     */
    private ScheduleEntryImpl _entry;

    /**
     * The index of the currently executed Task inside the entry.
     */
    private int _taskIndex = -1;

    /**
     * The storage map holding the variables of this context.
     */
    private final Map<String, Object> _storage;

    /**
     * Creates a new instance using the passed {@link de.galbevo.firstspirit.access.Connection} and {@code ScheduleEntryDTO}.
     *
     * @param connection    the Connection instance
     * @param scheduleEntry the current {@code ScheduleEntryDTO}
     * @param userServiceRef An AtomicReference holding an already created UserService for the {@link Project} assigned to the entry
     */
    public ScheduleContextImpl(Connection connection,
                               ScheduleEntryDTO scheduleEntry,
                               Map<String, Object> storage,
                               Map<String, Object> environment,
                               Date startTime,
                               AtomicReference<UserService> userServiceRef) {
        // The storage map is kept by reference, so variables written here are visible to whoever
        // passed it in.
        super(connection, environment);
        _entryDTO = scheduleEntry;
        _storage = storage;
        _closeables = new ArrayList<>();
        // The reference is shared with the caller; a user service cached here or replaced by
        // setStartTime is seen by every holder.
        _userService = userServiceRef;

        // With a user service bound to a revision, the start time is that revision's commit or
        // creation time rather than the passed time.
        final UserService userService = userServiceRef.get();
        if (userService != null) {
            final Revision revision = userService.getRevision();
            if (revision != null) {
                this._startTime = new Date(revision.getCommitOrCreationTime());
            } else {
                // Cloned because Date is mutable and the caller may still change its instance.
                this._startTime = (Date) startTime.clone();
            }
        } else {
            this._startTime = (Date) startTime.clone();
        }
        _broker = ConnectionDelegatingSpecialistsBroker.from(connection);
        // Marks the context as running without a user interface.
        setEnv(new BaseContext.Env[]{BaseContext.Env.HEADLESS});
    }

    private CountingFileLogger _logger;

    /**
     * Set the counting logger instance.
     */
    public void setLogger(CountingFileLogger logger) {
        _logger = logger;
    }

    /**
     * Returns the associated {@link de.galbevo.firstspirit.access.schedule.ScheduleEntry}.
     * The entry is created one time and cached for all further calls.
     *
     * @return the {@link de.galbevo.firstspirit.access.schedule.ScheduleEntry}.
     */
    private ScheduleEntryImpl getScheduleEntry() {
        // Created lazily on first use and cached; the entry is a detached instance built from the
        // DTO.
        if (_entry == null) {
            _entry = ((AdminImpl) getConnection().getService(AdminService.class)).getScheduleStorage()
                .createDetachedInstance(_entryDTO);
        }
        return _entry;
    }

    private File _dir;

    public void setConfigDir(File value) {
        this._dir = value;
    }

    public File getConfigDir() {
        // Creates the directory on demand; returns null when no config directory has been set.
        if (_dir != null && !_dir.exists()) {
            _dir.mkdirs();
        }
        return _dir;
    }

    /**
     * Returns the associated {@link de.galbevo.firstspirit.access.schedule.ScheduleTask}.
     *
     * @return the {@link de.galbevo.firstspirit.access.schedule.ScheduleTask} instance
     */
    @Override
    public ScheduleTaskImpl getTask() {
        // -1 means no task is currently running, so null is returned instead of indexing the list.
        if (_taskIndex == -1) {
            return null;
        }
        return (ScheduleTaskImpl) getScheduleEntry().getTasks().get(_taskIndex);
    }

    /**
     * Returns the index of the current TaskDTO in the schedule's entrie's TaskDTO list.
     *
     * @return the index
     */
    @Override
    public int getTaskIndex() {
        return _taskIndex;
    }

    public void setTaksIndex(int value) {
        _taskIndex = value;
    }

    /**
     * Returns a list of all ScheduleTasks defined for this context.
     *
     * @return the list of the {@link de.galbevo.firstspirit.access.schedule.ScheduleTask} instances.
     */
    @Override
    public List<ScheduleTask> getTasks() {
        return getScheduleEntry().getTasks();
    }

    /**
     * Gets the {@link Project} this job was assigned to
     *
     * @return the {@link Project} instance
     */
    @Override
    public Project getProject() {
        return getScheduleEntry().getProject();
    }

    /**
     * Uses the cached UserService if already available for this job or retrieve the underlying users's privilege set.
     *
     * @return the userService this schedule entry belongs to.
     */
    private final AtomicReference<UserService> _userService;

    /**
     * Caches the project's user service on first call; compareAndSet keeps a value another thread
     * stored first.
     */
    @Override
    public UserService getUserService() {
        // try to create and cache an UserService for the entry's project
        if (_userService.get() == null) {
            final Project project = this.getProject();
            // Entries without a project cannot provide a user service, so this throws instead of
            // returning null.
            if (project != null) {
                // get the cached version
                _userService.compareAndSet(null, project.getUserService());
            } else {
                // schedule entry is not assigned to a project
                throw new IllegalStateException("schedule entry has no project assigned");
            }
        }
        return _userService.get();
    }

    /**
     * Return an instance of the de.galbevo.firstspirit.acl.db.AccessControlDb object
     * if the database is already running or can be created using the implicit local
     * configuration. Returns the access-control db if running or
     * creates a new one stored in configdir/acl otherwise.
     * <p>
     * <strong>Note:</strong> This method exists only for downward compatibility.
     * For server side rights management please
     * see {@link de.galbevo.firstspirit.access.UserService}.
     *
     * @return the access-control-db instance.
     */
    @Override
    public AccessControlDb getAccessControlDb() {
        // Records each use of the legacy access control db API for usage tracking.
        TrackingUtil.track(this, UsageTrackingPoint.LEGACY_ACCESS_CONTROL_DB_REQUESTED, HitCategory.API);
        return getAccessControlDb(true);
    }

    /**
     * Returns the access-control-db.
     * Returns the access-control db if running or creates a new one stored in configdir/acl otherwise.
     * <p>
     * <strong>Note:</strong> This method exists only for downward compatibility. For server side rights
     * management please see {@link de.galbevo.firstspirit.access.UserService}.
     *
     * @param createIfNotExisting if {@code true}, an empty access-control-db will be created if none exists.
     * @return the access-control-db instance or {@code null}.
     */
    @Override
    public AccessControlDb getAccessControlDb(final boolean createIfNotExisting) {
        // Prefers an open db from the file system property; a closed one is ignored and a new one
        // is created instead.
        final Object o = this.getProperty("#fileSystem");
        // AclFileHandle with AccessControlDb
        if (o instanceof AclFileHandleFactory) {
            final AclFileHandleFactory afhf = ((AclFileHandleFactory) o);
            final AccessControlDb acl = afhf.getAclFileSystem().getAccessControlDb();
            if (acl.isOpen()) {
                return acl;
            }
        }

        return createIfNotExisting ? createAccessControlDb() : null;
    }

    /**
     * Creates and opens an access-control-db stored in configdir/acl and registers it for closing.
     *
     * @return the opened access-control-db
     */
    private AccessControlDb createAccessControlDb() {
        final File aclDir = new File(getConfigDir(), "acl");
        if (!aclDir.exists()) {
            aclDir.mkdirs();
        }

        final ServerConnection conn = (ServerConnection) getConnection();
        final ServerManager serverManager = conn.getManager(ServerManager.class);

        final BerkeleyFactory factory = FactoryRegistry.getFactory(BerkeleyFactory.class);

        // Lock timeouts come from server properties; the db lives under the config dir in "acl".
        final AccessControlDb acl = factory.createAccessControlDb(
            aclDir,
            false,
            serverManager.getIntProperty("accessControlDb.readLockTimeout"),
            serverManager.getIntProperty("accessControlDb.writeLockTimeout"),
            (SharedCacheManager) conn.getManager(CacheSizeManager.class)
        );
        acl.open();

        // Registered so that close() releases the db created here.
        addCloseable(acl);
        return acl;
    }

    /**
     * Closes the access-control-db of the file system property if it is open.
     */
    public void closeAccessControlDb() {
        // Only the db reached through the file system property is closed; one made by
        // createAccessControlDb is closed by close().
        final Object o = getProperty("#fileSystem");
        // AclFileHandle with AccessControlDb
        if (o instanceof AclFileHandleFactory) {
            final AclFileHandleFactory afhf = ((AclFileHandleFactory) o);
            final AccessControlDb acl = afhf.getAclFileSystem().getAccessControlDb();
            if (acl.isOpen()) {
                acl.close();
            }
        }
    }

    /**
     * Returns the 'current' path inside the project's store structure.
     * Utilities will take this into account and set unspecified (set to null)
     * path parameters to the returned path.<br>
     * Simply don't call setPath() on the utility.
     * <p><strong>Note:</strong> The path is defined by the first task with the property set to
     * something different than null. Depending on the order of tasks, the returned path may not
     * be what you expected. However, only ONE task should define a setting for path.<p>
     *
     * @return path to use by default
     */
    @Override
    public String getPath() {
        return (String) this.getProperty(PROPERTY_PATH);
    }

    /**
     * Sets the current 'path'.
     * Sets the default path for project data (templates, formdata), resources
     * and files. The path is either a template or a folder path.<br>
     * Backslashes are replaced by slashes and a trailing slash is appended if missing.
     *
     * @param value Path.
     */
    public void setPath(String value) {
        if (value != null) {
            // Normalised, e.g. "a\\b" becomes "a/b/"; null is stored as is and clears the path.
            value = value.replace('\\', '/');
            if (!value.endsWith("/")) {
                value += '/';
            }
        }
        this.setProperty(PROPERTY_PATH, value);
    }

    Map<String, Object> getStorage() {
        return _storage;
    }

    /**
     * <p>Returns the names of the variablens stored in this context.
     * <p>Variables can be used to transport information from one script
     * to another.
     * <p>Every element of the returned set denotes a variable.
     *
     * @return a Set containing the names of the variables.
     * @see de.galbevo.firstspirit.access.schedule.ScriptContext#getVariable(String)
     * @see de.galbevo.firstspirit.access.schedule.ScriptContext#setVariable(String, java.io.Serializable)
     * @see de.galbevo.firstspirit.access.schedule.ScriptContext#removeVariable(java.lang.String)
     */
    @Override
    public Set<String> getVariableNames() {
        // Returns the live key set of the storage map, not a copy.
        return _storage.keySet();
    }

    /**
     * Retrieves the value of the variable with the name {@code name} from the
     * context.
     * <p>Variables can be used to transport information from one script
     * to another.
     *
     * @param name the name of the variable.
     * @return an object containing the variables value or {@code null}.
     * @see de.galbevo.firstspirit.access.schedule.ScheduleContext#getVariableNames()
     * @see de.galbevo.firstspirit.access.schedule.ScheduleContext#setVariable(String, java.io.Serializable)
     * @see de.galbevo.firstspirit.access.schedule.ScheduleContext#removeVariable(java.lang.String)
     */
    @Override
    public Object getVariable(final String name) {
        return _storage.get(name);
    }

    /**
     * Sets a value for a variable for this context with the name {@code name}.
     * A {@code null} value removes the variable.
     *
     * <p>
     * <strong>Note:</strong> Values other than strings must be serializable,
     * otherwise an {@link IllegalArgumentException} is thrown.
     *
     * @param name  the name of the variable.
     * @param value the variables value.
     * @see de.galbevo.firstspirit.access.schedule.ScheduleContext#getVariable(String)
     * @see de.galbevo.firstspirit.access.schedule.ScheduleContext#removeVariable(String)
     * @see de.galbevo.firstspirit.access.schedule.ScheduleContext#getVariableNames()
     */
    @Override
    public void setVariable(final String name, final Serializable value) {
        if (value == null) {
            _storage.remove(name);
            return;
        }

        // Non-string values are test-serialized to a discarding stream so unserializable values
        // fail here rather than later.
        if (!(value instanceof String)) {
            try {
                final ObjectOutputStream oos = new ObjectOutputStream(NullOutputStream.INSTANCE);
                oos.writeObject(value);
                oos.close();
            } catch (IOException e) {
                Logging.logDebug(e.toString(), e, LOGGER);
                // The IOException cause is only logged at debug level; callers get just its
                // message.
                throw new IllegalArgumentException(e.getMessage());
            }
        }
        _storage.put(name, value);
    }

    /**
     * Removes a variable from this context.
     *
     * @param name the key of the variable to be removed.
     * @see de.galbevo.firstspirit.access.schedule.ScheduleContext#getVariableNames()
     * @see de.galbevo.firstspirit.access.schedule.ScheduleContext#getVariable(String)
     * @see de.galbevo.firstspirit.access.schedule.ScheduleContext#setVariable(String, Serializable)
     * @see java.util.Map#remove(Object)
     */
    @Override
    public void removeVariable(final String name) {
        _storage.remove(name);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public int getFatalErrorCount() {
        // The counters require setLogger to have been called first; otherwise these throw
        // NullPointerException.
        return _logger.getFatal();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public int getErrorCount() {
        return _logger.getError();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public int getWarningCount() {
        return _logger.getWarn();
    }

    private String _comment;

    /**
     * Sets a custom message for this execution.
     *
     * @param value of the comment.
     */
    @Override
    public void setComment(String value) {
        _comment = value;
    }

    /**
     * Returns a custom message for this execution.
     *
     * @return the comment for this execution.
     */
    @Override
    public String getComment() {
        return _comment;
    }

    private RunState _state;

    /**
     * Sets the taskrun's state to ERROR.
     */
    @Override
    public void setStateToFailed() {
        this._state = RunState.ERROR;
    }

    /**
     * Sets the taskrun's state to SUCCESS.
     */
    @Override
    public void setStateToSuccess() {
        this._state = RunState.SUCCESS;
    }

    /**
     * Queries, if the taskrun's state is ERROR.
     *
     * @return true, if the run state is ERROR.
     */
    @Override
    public boolean isStateFailed() {
        return _state == RunState.ERROR;
    }

    /**
     * Queries, if the taskrun's state is SUCCESS.
     *
     * @return true, if the run state is SUCCESS.
     */
    @Override
    public boolean isStateSuccess() {
        return _state == RunState.SUCCESS;
    }

    public RunState getState() {
        return _state;
    }

    private TaskResultDTO _taskResultDTO;

    public void setTaskResultDTO(final TaskResultDTO taskResultDTO) {
        _taskResultDTO = taskResultDTO;
    }

    public TaskResultDTO getTaskResultDTO() {
        return _taskResultDTO;
    }

    private Date _startTime;

    @Override
    public Date getStartTime() {
        // Returns a copy so callers cannot change the stored start time.
        return (Date) _startTime.clone();
    }

    /**
     * Sets the {@link Revision} this job is executed with.
     */
    @Override
    public void setStartTime(final Date value) {
        // A future time only produces a warning; it is still applied.
        if (value.getTime() > System.currentTimeMillis()) {
            Logging.logWarning("setting start time to future time: " + StringUtil.getDateString(value.getTime()), LOGGER);
        }
        final Project project = this.getProject();
        if (project != null) {
            // With a project, the user service is switched to the state at the given time, and the
            // start time becomes that revision's time, which may differ from the passed value.
            final UserService newUserService = project.getUserService(value);
            final Revision revision = newUserService.getRevision();
            assert revision != null;
            // Replaces the shared user service, affecting every holder of the same reference.
            _userService.set(newUserService);
            _startTime = new Date(revision.getCommitOrCreationTime());
        } else {
            _startTime = (Date) value.clone();
        }
    }

    /**
     * Regist a new Closeable associated with this ScheduleContext.
     */
    @Override
    public void addCloseable(final Closeable closeable) {
        _closeables.add(closeable);
    }

    /**
     * Close all registered objectes.
     *
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        IOException firstIoException = null;
        // Closes all registered objects even if some fail; only the first IOException is rethrown,
        // the rest are logged.
        for (final Closeable closeable : _closeables) {
            try {
                closeable.close();
            } catch (IOException e) {
                if (firstIoException == null) {
                    firstIoException = e;
                }
                Logging.logWarning("cannot close " + closeable + " - " + e, LOGGER);
            }
        }
        if (firstIoException != null) {
            throw firstIoException;
        }
    }

    private final SpecialistsBroker _broker;
    private GenerationAgent _generationAgent;

    @Override
    public <S> S requestSpecialist(SpecialistType<S> type) {
        // The generation agent is created lazily per context; all other specialists come from the
        // connection's broker.
        if (GenerationAgent.TYPE.equals(type)) {
            if (_generationAgent == null) {
                _generationAgent = new GenerationAgentImpl(this);
            }
            return type.cast(_generationAgent);
        }
        return _broker.requestSpecialist(type);
    }
}
