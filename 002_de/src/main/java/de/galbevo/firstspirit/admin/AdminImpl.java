/*
 * Acts as an administration facade that passes server, language, database layer, project, user,
 * export, backup and configuration calls to manager objects taken from the connection. Most
 * changing calls first ask the security manager for permission. Projects sit in a Cache keyed by
 * id and are refreshed when the server reports a newer revision. Users sit in a concurrent map
 * that also remembers unknown ids, and a user event listener empties it per user. Configuration
 * getters read a local override map that setters fill; save pushes the overrides to the server and
 * fires a change event, and refresh discards them. Server info values are cached per name and
 * operation for a number of seconds read from a property.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.Pair;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.DuplicateUserException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.SecurityManager;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.ServerConfiguration;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.admin.JavaClientQuickstart;
import de.galbevo.firstspirit.access.admin.ProjectStorage;
import de.galbevo.firstspirit.access.admin.Quickstart;
import de.galbevo.firstspirit.access.admin.ScriptEngineRegistry;
import de.galbevo.firstspirit.access.admin.UserStorage;
import de.galbevo.firstspirit.access.admin.WebstartConfiguration;
import de.galbevo.firstspirit.access.backup.ServerBackupProgress;
import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.firstspirit.access.export.BackupParameters;
import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.access.export.ExportParameters;
import de.galbevo.firstspirit.access.export.ExportProgress;
import de.galbevo.firstspirit.access.export.ImportParameters;
import de.galbevo.firstspirit.access.export.ImportProgress;
import de.galbevo.firstspirit.access.export.ProjectInfo;
import de.galbevo.firstspirit.access.project.ConversionTable;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryRunningException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.admin.database.LayerDTO;
import de.galbevo.firstspirit.admin.database.LayerImpl;
import de.galbevo.firstspirit.admin.gui.WebstartConfigurationImpl;
import de.galbevo.firstspirit.agency.ConnectionDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.io.ConnectionImpl;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.NoProjectsLeftException;
import de.galbevo.firstspirit.common.TimeoutException;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.BackupManager;
import de.galbevo.firstspirit.manager.BuildInfo;
import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ExportManager;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.MessageManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ScriptEngineManager;
import de.galbevo.firstspirit.manager.SearchManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ServerEvent;
import de.galbevo.firstspirit.server.event.ServerEventImpl;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.event.UserEvent;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.projectmanagement.LanguageDTO;
import de.galbevo.firstspirit.server.projectmanagement.LanguageImpl;
import de.galbevo.firstspirit.server.projectmanagement.LanguageManager;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.sessionmanagement.MaintenanceInfo;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;
import de.galbevo.or.ConnectionConfiguration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implementation of {@link AdminService}.
 * <p/>
 */
public class AdminImpl extends PublicAccess implements AdminService, ProjectStorage, UserStorage, ServerConfiguration {
    /**
     * Logging category passed to most Logging calls; the debug calls in getUserByID pass
     * AdminImpl.class directly, which is the same class.
     */
    private static final Class<?> LOGGER = AdminImpl.class;
    /**
     * Sentinel cached for ids the server reported as unknown. It is compared by identity (==), so
     * later lookups of that id return null without another server call.
     */
    private static final UserImpl NULL = new UserImpl(null, null);
    /**
     * Created with CacheType.SOFT. getProject treats a missing entry as normal and rebuilds it
     * from a server DTO, so no code here relies on an entry staying present.
     */
    private final Cache<Long, ProjectImpl> _projectCache;
    /**
     * Users by id, including NULL markers for unknown ids. Entries are dropped by
     * UserEventListener, setUser on failure and removeUser, and all at once by refreshUsers.
     */
    private final ConcurrentMap<Long, UserImpl> _userCache;
    /**
     * Each value is wrapped in a ServerInfoReference with its own expiry time. Writes happen only
     * inside a lock on this map; reads may also happen without it.
     */
    private final Map<Pair<String, String>, ServerInfoReference> _infoCache;
    private final ConnectionDelegatingSpecialistsBroker _specialistsBroker;
    /**
     * Created lazily by getScheduleStorage. It stays null while construction throws, so each call
     * retries.
     */
    private ScheduleStorageImpl _scheduleStorage;
    /**
     * Created lazily by getFontStorage, with the same retry-on-failure behaviour as
     * _scheduleStorage.
     */
    private FontStorageImpl _fontStorage;
    private static final String PROP_QUICKSTART_PROJECT = "project";
    private static final String PROP_QUICKSTART_TYPE = "type";
    /**
     * Pending configuration overrides by property name. Each value must have the boxed type that
     * the matching getter casts to (String, Long, Integer or Boolean), or that getter throws
     * ClassCastException. A key present with a null value hides the server's value.
     */
    private final Map<String, Object> _config = new HashMap<>();

    public AdminImpl(ServerConnection connection) {
        _projectCache = Cache.Factory.create(CacheType.SOFT);
        _userCache = new ConcurrentHashMap<>();
        _infoCache = new ConcurrentHashMap<>();
        _specialistsBroker = ConnectionDelegatingSpecialistsBroker.from(connection);
        // Stores the connection that getConnection and getManagerProvider use afterwards. The
        // listener registered next receives the same _userCache map, so user events evict entries
        // that this instance's lookups see.
        setConnection(connection);
        // listen to user events
        connection.getManager(EventManager.class).addCollectableEventListener(new TypeEventFilter<>(Event.EventType.USER), new UserEventListener(_userCache), this);
    }

    /**
     * This one object also serves as project storage, user storage and server configuration. All
     * three views share the same caches and the same pending overrides.
     */
    @Override
    public AdminImpl getProjectStorage() {
        return this;
    }

    @Override
    public AdminImpl getUserStorage() {
        return this;
    }

    @Override
    public AdminImpl getServerConfiguration() {
        return this;
    }

    @Override
    public ScheduleStorageImpl getScheduleStorage() {
        // A RuntimeException from the constructor is logged and null is returned. Because the
        // field stays null, the next call tries again.
        if (_scheduleStorage == null) {
            ScheduleStorageImpl scheduleStorage = null;
            try {
                scheduleStorage = new ScheduleStorageImpl(getConnection(), this);
            } catch (RuntimeException e) {
                Logging.logError("cannot initialize schedule storage - " + e, LOGGER);
            }
            _scheduleStorage = scheduleStorage;
        }
        return _scheduleStorage;
    }

    @Override
    public FontStorageImpl getFontStorage() {
        // Same lazy pattern as getScheduleStorage: a failed construction is logged, null is
        // returned and the next call retries.
        if (_fontStorage == null) {
            FontStorageImpl fontStorage = null;
            try {
                fontStorage = new FontStorageImpl(getConnection());
            } catch (RuntimeException e) {
                Logging.logError("cannot initialize font storage - " + e, LOGGER);
            }
            _fontStorage = fontStorage;
        }
        return _fontStorage;
    }

    @Override
    public ScriptEngineRegistry getScriptEngineRegistry() {
        // Returned live from the connection's managers each call; nothing is cached here.
        return getConnection().getManager(ScriptEngineManager.class);
    }

    @Override
    public String[] getUsedLayers(final ZipFile exportFile) throws IOException {
        // Reads the archive without any access check. The result is an empty array when the
        // archive has no template store descriptor or that descriptor has no SCHEMA elements.
        final List<String> layers = new ArrayList<>();
        final Enumeration<? extends ZipEntry> entries = exportFile.entries();
        while (entries.hasMoreElements()) {
            final ZipEntry entry = entries.nextElement();
            // Backslashes become slashes so that entries written with backslash separators still
            // match the descriptor path.
            final String name = entry.getName().replace('\\', '/');

            // Only this descriptor is parsed. The layer attribute of each SCHEMA element is
            // collected in document order, with duplicates kept.
            if (name.equals("templatestore/templatestore.xml")) {
                try {
                    final Element templateStore = XmlUtilities.parse(exportFile.getInputStream(entry)).getDocumentElement();
                    // iterate trough all schema elements
                    final NodeList nl = templateStore.getElementsByTagName("SCHEMA");
                    // Loops until item returns null, which a DOM NodeList does for any index at or
                    // past its length.
                    for (int i = 0; ; i++) {
                        Node node = nl.item(i);
                        if (node == null)
                            break;
                        layers.add(((Element)node).getAttribute("layer"));
                    }
                    // Stops scanning the remaining entries once the descriptor has been read.
                    break;  // only one templatestore.xml file possible
                } catch (SAXException e) {
                    // Parse errors become unchecked and keep the cause. An IOException from
                    // reading the entry still propagates as declared.
                    throw new RuntimeException("Error parsing templatestore: " + e.getMessage(), e);
                }
            }
        }

        return layers.toArray(new String[0]);
    }

    @Override
    public Language createLanguage(String abbreviation, String name) {
        // Checks access here and again in the three-argument overload, which receives a null
        // locale.
        checkAccess(true);
        return createLanguage(abbreviation, name, null);
    }

    @Override
    public Language createLanguage(String abbreviation, String name, Locale locale) {
        checkAccess(true);
        // After adding, the language is read back from the manager by abbreviation, so the
        // returned object wraps whatever getLanguage reports rather than the arguments.
        getManagerProvider().getManager(LanguageManager.class).addNewLanguage(abbreviation, name, locale);
        return new LanguageImpl(getManagerProvider().getManager(LanguageManager.class).getLanguage(abbreviation), getConnection());
    }

    @Override
    public void setLanguage(Language language) {
        checkAccess(true);
        // Only LanguageImpl instances work here; any other Language implementation fails the cast
        // with ClassCastException.
        getManagerProvider().getManager(LanguageManager.class).saveLanguageChanges(((LanguageImpl)language).getDTO());
    }

    @Override
    public void deleteLanguage(Language language) {
        checkAccess(true);
        // Deletion is by abbreviation alone; other fields of the passed Language are ignored.
        getManagerProvider().getManager(LanguageManager.class).deleteLanguage(language.getAbbreviation());
    }

    @Override
    public Language getLanguage(String abbreviation) {
        LanguageDTO dto = getManagerProvider().getManager(LanguageManager.class).getLanguage(abbreviation);
        // An unknown abbreviation gives null rather than an exception. Each call builds a new
        // wrapper.
        return dto != null ? new LanguageImpl(dto, getConnection()) : null;
    }

    @Override
    public List<Language> getLanguages() {
        // Builds fresh wrappers each call, in the order the manager returns them.
        List<LanguageDTO> langs = getManagerProvider().getManager(LanguageManager.class).getLanguages();
        List<Language> result = new ArrayList<>();
        for (LanguageDTO lang : langs) {
            result.add(new LanguageImpl(lang, getConnection()));
        }
        return result;
    }

    @Override
    public Layer getDatabaseLayer(String name) {
        LayerDTO layerDTO = getManagerProvider().getManager(ContentManager.class).getLayer(name);
        // An unknown layer name is logged as an error and yields null, so callers must check the
        // result.
        if (layerDTO != null) {
            return new LayerImpl(layerDTO);
        } else {
            Logging.logError("LayerDTO for layer '" + name + "' not found!", LOGGER);
            return null;
        }
    }

    @Override
    public Layer[] getDatabaseLayers() {
        LayerDTO[] layerDTOs = getManagerProvider().getManager(ContentManager.class).getLayers();

        // The result has the same length and order as the manager's array.
        Layer[] result = new Layer[layerDTOs.length];
        for (int i = 0; i < layerDTOs.length; i++) {
            result[i] = new LayerImpl(layerDTOs[i]);
        }
        return result;
    }

    @Override
    public Layer createDatabaseLayer(String name) {
        // Returns the local wrapper around the new DTO; it is not read back from the server after
        // adding.
        LayerImpl layer = new LayerImpl(new LayerDTO(name));
        createDatabaseLayer(layer);
        return layer;
    }

    @Override
    public void createDatabaseLayer(Layer layer) {
        checkAccess(true);
        // The cast requires a LayerImpl, because its DTO is what gets sent.
        getManagerProvider().getManager(ContentManager.class).addLayer(((LayerImpl)layer).getDTO());
    }

    @Override
    public void testDatabaseLayer(ConnectionConfiguration config) throws SQLException {
        // No access check. SQLException from testing the connection settings propagates to the
        // caller.
        getManagerProvider().getManager(ContentManager.class).testLayerProperties(config);
    }

    @Override
    public void removeDatabaseLayer(String name) {
        checkAccess(true);
        getManagerProvider().getManager(ContentManager.class).deleteLayer(name);
    }

    @Override
    public void removeDatabaseLayer(Layer layer) {
        checkAccess(true);
        // Checks access, then delegates by name, and the name overload checks again.
        removeDatabaseLayer(layer.getName());
    }

    @Override
    public void setDatabaseLayer(Layer layer) {
        checkAccess(true);
        // Sends the wrapper's DTO; the cast requires a LayerImpl.
        getManagerProvider().getManager(ContentManager.class).setLayer(((LayerImpl)layer).getDTO());
    }

    @Override
    public void stopServer() {
        checkAccess(true);
        // checkAccess(true) always enforces CHANGE_SERVER_SETTING before stopping; restartServer
        // does the same.
        getServerManager().stopServer();
    }

    @Override
    public void restartServer() {
        checkAccess(true);
        getServerManager().restartServer();
    }

    public void sendMessage(String message) {
        checkAccess(false);
        // Posted with this session's id. checkAccess(false) enforces the permission only while the
        // feature switch is on.
        getManagerProvider().getManager(MessageManager.class).postMessage(message, getSessionId());
    }

    public String getServerVersion() {
        // Read from the server on every call; not cached.
        return getServerManager().getServerVersionString();
    }

    public ConnectionDelegatingSpecialistsBroker getSpecialistsBroker() {
        return _specialistsBroker;
    }

    private void checkAccess(final boolean overrideFeatureSwitch) {
        // Server-wide form: the permission is checked with no specific project.
        checkAccess(null, overrideFeatureSwitch);
    }

    private void checkAccess(final Project project, final boolean overrideFeatureSwitch) {
        // true forces the CHANGE_SERVER_SETTING check. false makes it depend on the TsFeatures
        // switch, so callers passing false skip the check entirely while that switch is off.
        if (overrideFeatureSwitch || TsFeatures.TS_213209.isEnabled()) {
            getSecurityManager().checkAction(SecurityManager.Action.CHANGE_SERVER_SETTING, this.getUser(), project);
        }
    }

    @Override
    public Object getServerInfo(String name, String operation, boolean noCache) {
        // Bypasses the cache without updating it, so a fresh value read here does not replace a
        // stale cached one.
        if (noCache) {
            return getServerManager().getServerInfo(name, operation);
        }
        final Pair<String, String> key = Pair.create(name, operation);
        // Unlocked fast path. An expired reference reads as null, just like a missing one.
        ServerInfoReference reference = _infoCache.get(key);
        Object value = (reference != null) ? reference.get() : null;
        if (value == null) {
            // Double-checked under the map lock, so concurrent misses for the same key reach the
            // server once. A server value of null is stored but still reads as null, so such keys
            // are fetched again on every call.
            synchronized (_infoCache) {
                reference = _infoCache.get(key);
                value = (reference != null) ? reference.get() : null;
                if (value == null) {
                    value = getServerManager().getServerInfo(name, operation);
                    // The expiry is fixed when the reference is built, from the current time plus
                    // getServerInfoCacheTimeout.
                    reference = new ServerInfoReference(value);
                    _infoCache.put(key, reference);
                }
            }
        }
        return value;
    }

    @Override
    public boolean isMBeanInstanceOf(String name, String classString) {
        return getServerManager().isMBeanInstanceOf(name, classString);
    }

    public void clearUpdateDir() throws IOException {
        // The update-related methods below all use checkAccess(false), so their permission check
        // depends on the feature switch.
        checkAccess(false);
        getServerManager().clearUpdateDir();
    }

    public void uploadUpdateFile(InputStream inputStream, String serverPath) throws IOException {
        checkAccess(false);
        getServerManager().uploadUpdateFile(inputStream, serverPath);
    }

    public void updateServer() {
        checkAccess(false);
        getServerManager().updateServer();
    }

    public void updateServer(long time) {
        checkAccess(false);
        getServerManager().updateServer(time);
    }

    public SortedSet<BuildInfo> getUpdateBuilds() throws IOException {
        // No access check for reading the available or current builds.
        return getServerManager().getUpdateBuilds();
    }

    public BuildInfo getServerBuild() {
        return getServerManager().getServerBuild();
    }

    public void updateServer(BuildInfo build, boolean updateModules) throws IOException {
        checkAccess(false);
        getServerManager().updateServer(build, updateModules, false);
    }

    @Override
    public void serverBackupPrepare(long prepareTimeout, long backupTimeout) throws TimeoutException {
        checkAccess(false);
        // Both timeouts go to the backup manager unchanged; a TimeoutException from it propagates.
        getManagerProvider().getManager(BackupManager.class).serverBackupPrepare(prepareTimeout, backupTimeout);
    }

    @Override
    public void serverBackupDone() {
        checkAccess(false);
        getManagerProvider().getManager(BackupManager.class).serverBackupDone();
    }

    @Override
    public boolean stopMaintenance(long scheduleEntryId) {
        checkAccess(false);
        // Stops every maintenance whose schedule entry id matches. |= keeps calling
        // stopMaintenance after a success, so all matches are tried. The result is true if at
        // least one stop succeeded, and false when nothing matches.
        SessionManager sessionManager = getManagerProvider().getManager(SessionManager.class);
        List<MaintenanceInfo> infos = sessionManager.getMaintenanceInfos();
        boolean success = false;
        for (MaintenanceInfo info : infos) {
            if (info.getScheduleEntryId() == scheduleEntryId) {
                success |= sessionManager.stopMaintenance(info.getId());
            }
        }
        return success;
    }

    public void startServerBackup(long prepareTimeout, long backupTimeout) throws TimeoutException {
        checkAccess(false);
        // Same permission rule as serverBackupPrepare. Progress is read separately through
        // getServerBackupProgress.
        getManagerProvider().getManager(BackupManager.class).startServerBackup(prepareTimeout, backupTimeout);
    }

    public ServerBackupProgress getServerBackupProgress() {
        return getManagerProvider().getManager(BackupManager.class).getServerBackupProgress();
    }

    public List<Pair<Long, String>> getRestoreProjects() throws IOException {
        return getManagerProvider().getManager(BackupManager.class).getRestoreProjects();
    }

    long getServerInfoCacheTimeout() {
        // The property is in seconds and becomes milliseconds: 30 becomes 30000. A pending
        // override is read first and must be a Long, so an unsaved change affects references
        // created after it.
        return (getLongProperty("serverInfoCacheTimeout") * 1000);
    }

    /**
     * Non-static because its constructor reads the outer instance's timeout. The expiry is
     * computed once at creation and never extended.
     */
    private class ServerInfoReference {
        private final long _timeOfDeath;
        private final Object _referent;

        private ServerInfoReference(Object referent) {
            // Example: created at t with serverInfoCacheTimeout 60, it expires at t + 60000 ms.
            _timeOfDeath = System.currentTimeMillis() + getServerInfoCacheTimeout();
            _referent = referent;
        }

        public Object get() {
            // Returns null once expired, which getServerInfo treats as a cache miss.
            if (isDead()) {
                return null;
            }
            return _referent;
        }

        public boolean isDead() {
            // Because the test is >=, a timeout of 0 makes each reference expire at once, so every
            // call goes to the server.
            return (System.currentTimeMillis() >= _timeOfDeath);
        }
    }

    @Override
    public Project createProject(String name, String description) {
        // A NoProjectsLeftException from the manager is rethrown unchecked as
        // AccessRuntimeException, keeping the message and cause.
        checkAccess(true);
        try {
            ProjectDTO projectDTO = getManagerProvider().getManager(ProjectManager.class).createProject(name, description);
            return createProject(projectDTO);
        } catch (NoProjectsLeftException e) {
            throw new AccessRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Shared path that turns a DTO into the cached ProjectImpl for its id. The value setIfAbsent
     * returns is used, and it is refreshed only when the DTO has a higher revision and the project
     * isn't locked. Example: cached revision 5, DTO revision 7, unlocked means refreshed; if
     * locked, it stays at 5.
     */
    private ProjectImpl createProject(ProjectDTO projectDTO) {
        ProjectImpl projectImpl = new ProjectImpl(projectDTO, getConnection());
        projectImpl = _projectCache.setIfAbsent(projectDTO.getID(), projectImpl);
        if (projectImpl.getRevisionId() < projectDTO.getRevisionId() && !projectImpl.isLocked()) {
            projectImpl.refresh(projectDTO);
        }
        return projectImpl;
    }

    @Override
    public ProjectImpl getProject(final String name) {
        // Looks up by name on the server, then reuses the id path with the DTO already in hand, so
        // no second fetch is made.
        final ProjectDTO dto = getManagerProvider().getManager(ProjectManager.class).getProjectByName(name);
        return (dto != null) ? getProject(dto.getID(), dto) : null;
    }

    @Override
    public int getMaxProjects() {
        return getManagerProvider().getManager(ProjectManager.class).getMaxProjects();
    }

    @Override
    public ProjectImpl getProject(final long projectId) {
        // Passing null makes the private overload fetch the DTO by id.
        return getProject(projectId, null);
    }

    /**
     * Both public lookups end here. Without a DTO, the server is asked by id. If the server no
     * longer knows the project, the cache entry is removed only if it still maps to this exact
     * instance, and null is returned.
     */
    private ProjectImpl getProject(final long projectId, ProjectDTO dto) {
        ProjectImpl project = _projectCache.get(projectId);
        if (dto == null) {
            dto = getManagerProvider().getManager(ProjectManager.class).getProject(projectId);
            if (dto == null) {
                _projectCache.remove(projectId, project);
                return null;
            }
        }
        // Not cached yet: createProject builds the project and also inserts it into the cache.
        if (project == null) {
            project = createProject(dto);
        }
        // A cached instance is brought up to a newer server revision unless it is locked.
        if (project.getRevisionId() < dto.getRevisionId() && !project.isLocked()) {
            project.refresh(dto);
        }
        // A user who is neither admin nor member gets null, but the project remains in the cache.
        if (!canSee(getUser(), project)) {
            return null;
        }
        return project;
    }

    @Override
    public ProjectImpl[] getProjects() {
        // Projects the user can't see drop out because getProject returns null for them.
        final List<ProjectDTO> projects = getManagerProvider().getManager(ProjectManager.class).getAllProjects();
        final List<ProjectImpl> result = new ArrayList<>(projects.size());
        for (final ProjectDTO dto : projects) {
            final ProjectImpl project = getProject(dto.getID(), dto);
            if (project != null) {
                result.add(project);
            }
        }
        return result.toArray(new ProjectImpl[0]);
    }

    private boolean canSee(final User user, final ProjectImpl project) {
        return user.isAdmin() || project.isMember(user);
    }

    @Override
    public void refreshProjects() {
        // Does not touch _projectCache itself; it only asks the event manager to sync.
        getManagerProvider().getManager(EventManager.class).sync();
    }

    @Override
    public ProjectImpl[] getProjects(boolean active) {
        final List<ProjectDTO> projects;
        // The server list is chosen by the flag. Each project is then filtered again on its own
        // isActive after any refresh, so an instance whose state disagrees with the flag is left
        // out.
        if (active) {
            projects = getManagerProvider().getManager(ProjectManager.class).getProjects();
        } else {
            projects = getManagerProvider().getManager(ProjectManager.class).getOldProjects();
        }
        final List<ProjectImpl> result = new ArrayList<>(projects.size());
        for (final ProjectDTO dto : projects) {
            final ProjectImpl project = getProject(dto.getID(), dto);
            if (project != null && project.isActive() == active) {
                result.add(project);
            }
        }
        return result.toArray(new ProjectImpl[0]);
    }

    @Override
    public void removeProject(Project project) {
        // Checks against this project, then deletes on the server before evicting from the cache.
        // If the delete throws, the cache entry stays.
        checkAccess(project, true);
        getManagerProvider().getManager(ProjectManager.class).deleteProject(project.getId(), getSessionId());
        _projectCache.remove(project.getId());
    }

    @Override
    public String checkProject(Project project) {
        try {
            // A CMSException is logged and the method returns null instead of propagating it.
            return getManagerProvider().getManager(ProjectManager.class).checkProject(project.getId());
        } catch (CMSException e) {
            Logging.logError("check project failure -" + e, e, LOGGER);
        }
        return null;
    }

    @Override
    public void activateProject(Project project) throws AccessRuntimeException {
        try {
            // The permission check sits inside the try, but only NoProjectsLeftException is
            // converted. The project is refreshed in place with the DTO the server returns.
            checkAccess(project, true);
            ((ProjectImpl)project).refresh(getManagerProvider().getManager(ProjectManager.class).activateProject(project.getId()));
        } catch (NoProjectsLeftException e) {
            throw new AccessRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void deactivateProject(Project project) {
        // After refreshing with the deactivated DTO, a ConnectionImpl also closes its connection
        // for that project; other connection types skip that step.
        checkAccess(project, true);
        ((ProjectImpl)project).refresh(getManagerProvider().getManager(ProjectManager.class).deactivateProject(project.getId(), getSessionId()));
        if (getConnection() instanceof ConnectionImpl) {
            ((ConnectionImpl)getConnection()).closeProjectConnection(project.getId());
        }
    }

    @Override
    public void updateVersionInfo(Project project) {
        // Passes only the id to the manager; there is no permission check here.
        getManagerProvider().getManager(ProjectManager.class).updateVersionInfo(project.getId());
    }

    @Override
    public void rebuildReferences(Project project) {
        // CHANGE_PROJECT is checked for this project only while the feature switch is on.
        if (TsFeatures.TS_213209.isEnabled()) {
            getSecurityManager().checkAction(SecurityManager.Action.CHANGE_PROJECT, this.getUser(), project);
        }
        // The work runs as the project's schedule entry named 'Repair references'. A missing entry
        // raises IllegalStateException with the project name and id; an entry already running is
        // only logged.
        final ScheduleEntry scheduleEntry = getScheduleStorage().getScheduleEntry(project, "Repair references");
        if (scheduleEntry == null) {
            throw new IllegalStateException("task 'Repair references' not found in project '" + project.getName() + "' (" + project.getId() + ')');
        }
        try {
            scheduleEntry.execute();
        } catch (final ScheduleEntryRunningException e) {
            Logging.logInfo("schedule entry 'Repair references' for project '" + project.getName() + "' (id=" + project.getId() + ") already running", LOGGER);
        }
    }

    @Override
    public void rebuildSearchIndex(Project project) {
        if (TsFeatures.TS_213209.isEnabled()) {
            getSecurityManager().checkAction(SecurityManager.Action.CHANGE_PROJECT, this.getUser(), project);
        }
        try {
            // requireNonNull turns a missing 'Rebuild search index' entry into a
            // NullPointerException, which the catch below does not handle. Only an already running
            // entry is logged.
            final ScheduleEntry scheduleEntry = Objects.requireNonNull(getScheduleStorage().getScheduleEntry(project, "Rebuild search index"));
            scheduleEntry.execute();
        } catch (final ScheduleEntryRunningException e) {
            Logging.logInfo("schedule entry 'Rebuild search index' for project '" + project.getName() + "' (id=" + project.getId() + ") already running", LOGGER);
        }
    }

    @Override
    public void rebuildSearchIndex(IDProvider element) {
        // Reindexes a single element right away, with no permission check here.
        getManagerProvider().getManager(SearchManager.class).reindexNow(element);
    }

    @Override
    public User createUser(String loginName, String password) throws DuplicateUserException {
        // If an instance for the new id is already cached, putIfAbsent keeps it and that instance
        // is returned instead of the new one.
        checkAccess(true);
        final UserDTO userDTO = getUserManager().createUser(loginName, password);
        UserImpl user = new UserImpl(userDTO, getConnection());
        UserImpl cachedUser = _userCache.putIfAbsent(user.getId(), user);
        return cachedUser != null ? cachedUser : user;
    }

    /**
     * Three cases. The NULL sentinel returns null without a server call. An absent id is fetched,
     * cached and answered with whichever instance won putIfAbsent. A present entry is returned as
     * is.
     */
    @Override
    public User getUserByID(long id) {
        UserImpl result = _userCache.get(id);
        if (result == NULL) {
            return null;
        }
        if (result == null) {
            final UserDTO userDTO = getUserManager().getUserByID(id);
            if (userDTO != null) {
                result = new UserImpl(userDTO, getConnection());
                final User cachedUser = _userCache.putIfAbsent(id, result);
                return (cachedUser != null) ? cachedUser : result;
            }
            // Builds the debug message only when debug logging is on.
            if (Logging.isDebugEnabled(AdminImpl.class)) {
                Logging.logDebug("user id \"" + id + " not found!", AdminImpl.class);
            }
            // Remembers the unknown id so repeated lookups don't hit the server until the entry is
            // evicted.
            _userCache.putIfAbsent(id, NULL);
            return null;
        }
        return result;
    }

    @Override
    public List<User> getUsersByID(final Long[] ids) {
        // Only ids with no entry at all go to the server, in one batched getUsers call. Ids cached
        // as NULL are not asked again.
        final List<Long> missingIds = new ArrayList<>();
        for (final Long id : ids) {
            if (!_userCache.containsKey(id)) {
                missingIds.add(id);
            }
        }
        if (!missingIds.isEmpty()) {
            final Long[] mIds = missingIds.toArray(new Long[0]);
            final UserDTO[] userDTOs = getUserManager().getUsers(mIds);
            for (int i = 0; i < userDTOs.length; i++) {
                // Results are paired with requested ids by position, so the manager's array must
                // follow the order of mIds. Null slots become NULL markers. Ids beyond a shorter
                // result array are fetched one by one in the loop below.
                _userCache.putIfAbsent(mIds[i], (userDTOs[i] != null) ? new UserImpl(userDTOs[i], getConnection()) : NULL);
            }
        }
        final List<User> result = new ArrayList<>(ids.length);
        // The result follows the order of ids, skips unknown ones and keeps duplicates. Example:
        // ids {3, 3, 9} with 9 unknown gives two entries for user 3.
        for (final Long id : ids) {
            final User user = getUserByID(id);
            if (user != null) {
                result.add(user);
            }
        }
        return result;
    }

    @Override
    public User getUserByLogin(String login) {
        // Resolves the login to an id on the server every time, then goes through the id cache so
        // the shared instance is returned.
        final UserDTO userDTO = getUserManager().getUserByLoginName(login);
        return (userDTO != null) ? getUserByID(userDTO.getId()) : null;
    }

    @Override
    public void refreshUsers() {
        // Drops every cached user and NULL marker; later lookups reload from the server.
        _userCache.clear();
    }

    @Override
    public List<User> getUsers() {
        // Only the id list is fetched from the manager here. It is handed to LazyUserList with the
        // connection, and the list returned is read-only.
        return Collections.unmodifiableList(new LazyUserList(getConnection(), getUserManager().getUserIds()));
    }

    @Override
    public List<User> getUsers(UserStorage.Order orderBy, boolean ascending) {
        // Same as getUsers, with the id order chosen by the manager from orderBy and ascending.
        return Collections.unmodifiableList(new LazyUserList(getConnection(),
            getUserManager().getUserIds(orderBy, ascending)));
    }

    @Override
    public List<User> getDeactivatedUsers() {
        // Deactivated users, wrapped the same read-only way.
        return Collections.unmodifiableList(new LazyUserList(getConnection(), getUserManager().getDeactivatedUserIds()));
    }

    @Override
    public List<User> getDeactivatedUsers(UserStorage.Order orderBy, boolean ascending) {
        return Collections.unmodifiableList(new LazyUserList(getConnection(),
            getUserManager().getDeactivatedUserIds(orderBy, ascending)));
    }

    @Override
    public List<User> findUsers(String pattern) {
        // The pattern goes to the manager unchanged; the ids it returns are wrapped as in
        // getUsers.
        return Collections.unmodifiableList(new LazyUserList(getConnection(), getUserManager().findUsers(pattern)));
    }

    @Override
    public List<User> findUsers(String pattern, UserStorage.Order orderBy, boolean ascending) {
        return Collections.unmodifiableList(new LazyUserList(getConnection(),
            getUserManager().findUsers(pattern, orderBy, ascending)));
    }

    @Override
    public void setUser(User user) {
        checkAccess(true);
        try {
            // The cast requires a UserImpl. On success, the passed instance becomes the cached one
            // for its id.
            getUserManager().updateUserData(((UserImpl)user).getDTO());
            _userCache.put(user.getId(), (UserImpl)user);
        } catch (CMSException e) {
            // On either failure the id is evicted so the next read reloads server state. A
            // duplicate login becomes an IllegalArgumentException naming the login.
            _userCache.remove(user.getId());
            throw new AccessRuntimeException(e.getMessage(), e);
        } catch (DuplicateUserException e) {
            _userCache.remove(user.getId());
            throw new IllegalArgumentException("Duplicate login: " + e.getLoginName(), e);
        }
    }

    @Override
    public boolean removeUser(User user) {
        checkAccess(true);
        // Evicted before the server delete, so the next lookup goes to the server even if the
        // delete returns false or throws.
        _userCache.remove(user.getId());
        return getUserManager().deleteUser(user.getId());
    }

    private String getProperty(String key) {
        // The pending override wins whenever the key is present, even with a null value; otherwise
        // the server's stored value is read.
        return _config.containsKey(key) ? (String)_config.get(key)
                                        : getServerManager().getProperty(key);
    }

    private long getLongProperty(String key) {
        // Casts to Long; a long passed to setProperty, as in setStatisticStart, boxes to one.
        return _config.containsKey(key) ? ((Long)_config.get(key)).longValue()
                                        : getServerManager().getLongProperty(key);
    }

    private int getIntProperty(String key) {
        // Casts to Integer; setters that pass an int store one through autoboxing.
        return _config.containsKey(key) ? ((Integer)_config.get(key)).intValue()
                                        : getServerManager().getIntProperty(key);
    }

    private boolean getBooleanProperty(String key) {
        // Casts to Boolean; setters passing a boolean store one.
        return _config.containsKey(key) ? ((Boolean)_config.get(key)).booleanValue()
                                        : getServerManager().getBooleanProperty(key);
    }

    void removeProperty(String key) {
        // Drops only the pending override. The server value is untouched and is read again through
        // the getters, and save sends nothing for this key.
        checkAccess(false);
        _config.remove(key);
    }

    void setProperty(String key, Object value) {
        // Stored locally only; save writes it to the server. The permission check runs only while
        // the feature switch is on.
        checkAccess(false);
        _config.put(key, value);
    }

    @Override
    public int getWebmonAjaxSyncTimeout() {
        return getIntProperty(ServerManager.PROP_AJAX_DATA_SYNC_TIMEOUT);
    }

    @Override
    public int getWebmonAjaxImageTimeout() {
        return getIntProperty(ServerManager.PROP_AJAX_IMAGE_RELOAD_TIMEOUT);
    }

    @Override
    public String getAdminMail() {
        return getProperty(ServerManager.PROP_ADMIN_MAIL);
    }

    @Override
    public int getHddWarnLimit() {
        return getIntProperty(ServerManager.PROP_HDD_LIMIT);
    }

    @Override
    public boolean isHddWarnLimitActive() {
        // Active only if the flag is set and the limit is positive: a flag of true with a limit of
        // 0 gives false.
        return getBooleanProperty(ServerManager.PROP_HDD_LIMIT_ACTIVE) && getHddWarnLimit() > 0;
    }

    @Override
    public int getHddShutdownLimit() {
        return getIntProperty(ServerManager.PROP_HDD_SHUTDOWN);
    }

    @Override
    public boolean isHddShutdownLimitActive() {
        // Same rule as isHddWarnLimitActive: the flag must be true and the shutdown limit above 0.
        return getBooleanProperty(ServerManager.PROP_HDD_SHUTDOWN_ACTIVE) && getHddShutdownLimit() > 0;
    }

    @Override
    public String getHddDirectories() {
        return getProperty(ServerManager.PROP_HDD_DIRECTORIES);
    }

    @Override
    public long getMemoryMax() {
        // Read live from the server, not from the overrides.
        return getServerManager().getMaxMemory();
    }

    @Override
    public String getMemoryLimit() {
        return getProperty(ServerManager.PROP_MEMORY_LIMIT);
    }

    @Override
    public String getMotD(String language, boolean checkActive) {
        // With checkActive set and the message hidden, null is returned without asking the server.
        // With checkActive false, the text is read regardless of visibility.
        return checkActive && !isMotDVisible() ? null : getServerManager().getMotD(language);
    }

    @Override
    public String getMotD(final String language) { return getMotD(language, true); }

    @Override
    public List<Quickstart> getQuickstart() {
        // Rebuilds quickstarts from indexed keys quickstart.<i>.*, where i runs from 0 to
        // quickstart.count - 1. A count that fails to parse gives an empty list.
        List<Quickstart> result = new ArrayList<>();
        int count;
        try {
            count = getIntProperty("quickstart.count");
        } catch (NumberFormatException e) {
            count = 0;
        }
        // The stored type is an ordinal into Quickstart.Type, as setQuickstart writes it.
        Quickstart.Type[] types = Quickstart.Type.values();
        for (int i = 0; i < count; i++) {
            String prefix = "quickstart." + i + '.';
            try {
                // A bad project id is caught by the outer NumberFormatException handler and
                // logged. A project that doesn't exist or isn't visible is skipped silently.
                long projectId = getLongProperty(prefix + PROP_QUICKSTART_PROJECT);
                ProjectImpl project = getProject(projectId);
                if (project != null) {
                    try {
                        // NumberFormatException extends IllegalArgumentException, so any parse
                        // failure from here on is swallowed by the inner handler, and the entry is
                        // skipped without a log.
                        Quickstart.Type type = types[getIntProperty(prefix + PROP_QUICKSTART_TYPE)];
                        if (type == Quickstart.Type.JAVA_CLIENT) {
                            WebstartConfigurationImpl config = new WebstartConfigurationImpl();
                            config.setConnectionMode(getProperty(prefix + "connection"));
                            config.setHost(getProperty(prefix + "server"));
                            config.setPort(getIntProperty(prefix + "port"));
                            config.setMemory(getIntProperty(prefix + "memory"));
                            config.setCompression(getIntProperty(prefix + "compression"));
                            config.setEncryption(getIntProperty(prefix + "encryption"));
                            config.setServletZone(getProperty(prefix + "servletZone"));
                            try {
                                // An unparsable usehttps value leaves the config's own default in
                                // place and keeps the entry.
                                config.setUseHttps(getBooleanProperty(prefix + "usehttps"));
                            } catch (IllegalArgumentException ignored) {
                            }
                            config.setParameters(getProperty(prefix + "parameters"));

                            result.add(new JavaClientQuickstartImpl(project, config));
                        } else if (type == Quickstart.Type.WEBEDIT) {
                            result.add(new WebEditQuickstartImpl(project));
                        } else {
                            // Types other than JAVA_CLIENT and WEBEDIT are logged and skipped.
                            Logging.logWarning("quickstart has invalid type: " + type, LOGGER);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            } catch (NumberFormatException e) {
                // Reads the raw string again only to show it in the warning.
                Logging.logWarning("quickstart contains invalid project id: '" + getProperty(prefix + PROP_QUICKSTART_PROJECT) + '\'', LOGGER);
            }
        }
        return result;
    }

    @Override
    public String getSocketPort() {
        return getProperty(ServerManager.PROP_SOCKET_PORT);
    }

    @Override
    public String getWebappRoot() {
        return getProperty(ServerManager.PROP_WEBAPP_ROOT_URL);
    }

    @Override
    public String getUrl() {
        return getProperty(ServerManager.PROP_URL);
    }

    @Override
    public String getClusterFirstSpiritPath() {
        return getProperty(ServerManager.PROP_CLUSTER_PATH);
    }

    @Override
    public String getClusterSlaveName() {
        return getProperty(ServerManager.PROP_CLUSTER_NAME);
    }

    public String getClusterType() {
        // MASTER when the CLUSTERING feature is licensed, otherwise STANDALONE; no property is
        // consulted.
        if (getManagerProvider().getManager(LicenseManager.class).isFeatureLicensed("CLUSTERING")) {
            return ManagerHost.ServerType.MASTER.toString();
        }
        return ManagerHost.ServerType.STANDALONE.toString();
    }

    @Override
    public void setClusterFirstSpiritPath(String firstSpiritPath) {
        setProperty(ServerManager.PROP_CLUSTER_PATH, firstSpiritPath);
    }

    @Override
    public void setClusterMasterPort(int port) {
        setProperty(ServerManager.PROP_CLUSTER_MASTER_PORT, port);
    }

    @Override
    public String getClusterMasterHost() {
        return getProperty(ServerManager.PROP_CLUSTER_MASTER_HOST);
    }

    @Override
    public int getClusterMasterPort() {
        return getIntProperty(ServerManager.PROP_CLUSTER_MASTER_PORT);
    }

    @Override
    public void setClusterMasterHost(String host) {
        setProperty(ServerManager.PROP_CLUSTER_MASTER_HOST, host);
    }

    @Override
    public void setClusterSlaveName(String slaveName) {
        setProperty(ServerManager.PROP_CLUSTER_NAME, slaveName);
    }

    @Override
    public WebstartConfiguration getWebstartConfiguration(String name) {
        // Only the admin and client configurations exist; any other name throws
        // IllegalArgumentException.
        if (!name.equals("admin") && !name.equals("client")) {
            throw new IllegalArgumentException();
        }
        WebstartConfigurationImpl config = new WebstartConfigurationImpl();
        String prefix = "webstart." + name + '.';
        String mode = getProperty(prefix + "connection");
        // The comparison is case-sensitive, so anything but exactly SOCKET, such as 'socket', is
        // set as HTTP.
        config.setConnectionMode(mode.equals("SOCKET") ? "SOCKET" : "HTTP");
        config.setHost(getProperty(prefix + "server"));
        config.setPort(getIntProperty(prefix + "port"));
        config.setMemory(getIntProperty(prefix + "memory"));
        config.setCompression(getIntProperty(prefix + "compression"));
        config.setEncryption(getIntProperty(prefix + "encryption"));
        config.setServletZone(getProperty(prefix + "servletZone"));
        // Unlike getQuickstart, an unparsable usehttps value propagates here.
        config.setUseHttps(getBooleanProperty(prefix + "usehttps"));
        config.setParameters(getProperty(prefix + "parameters"));

        return config;
    }

    @Override
    public long getStatisticStart() {
        return getLongProperty(ServerManager.PROP_STATISTIC_START);
    }

    @Override
    public boolean isMemoryWarnActive() {
        return getBooleanProperty(ServerManager.PROP_MEMORY_WARN);
    }

    @Override
    public boolean isMotDVisible() {
        return getBooleanProperty(ServerManager.PROP_MOTD_VISIBLE);
    }

    @Override
    public boolean isOutOfMemoryWarnActive() {
        return getBooleanProperty(ServerManager.PROP_OUT_OF_MEMORY_WARN);
    }

    @Override
    public void setAdminMail(String mail) {
        setProperty(ServerManager.PROP_ADMIN_MAIL, mail);
    }

    @Override
    public void setHddWarnLimit(int limit) {
        setProperty(ServerManager.PROP_HDD_LIMIT, limit);
    }

    @Override
    public void setHddWarnLimitActive(boolean active) {
        setProperty(ServerManager.PROP_HDD_LIMIT_ACTIVE, active);
    }

    @Override
    public void setHddShutdownLimit(int limit) {
        setProperty(ServerManager.PROP_HDD_SHUTDOWN, limit);
    }

    @Override
    public void setHddShutdownLimitActive(boolean active) {
        setProperty(ServerManager.PROP_HDD_SHUTDOWN_ACTIVE, active);
    }

    @Override
    public void setHddDirectories(String directories) {
        setProperty(ServerManager.PROP_HDD_DIRECTORIES, directories);
    }

    @Override
    public void setMemoryLimit(String limit) {
        setProperty(ServerManager.PROP_MEMORY_LIMIT, limit);
    }

    @Override
    public void setMemoryWarnActive(boolean active) {
        setProperty(ServerManager.PROP_MEMORY_WARN, active);
    }

    @Override
    public void setMotD(String language, String text) {
        // Written to the server at once rather than through the overrides, so save and refresh
        // don't affect it.
        getServerManager().setMotD(language, text);
    }

    @Override
    public void setMotDVisible(boolean show) {
        setProperty(ServerManager.PROP_MOTD_VISIBLE, show);
    }

    @Override
    public void setOutOfMemoryWarnActive(boolean active) {
        setProperty(ServerManager.PROP_OUT_OF_MEMORY_WARN, active);
    }

    @Override
    public void setQuickstart(final List<Quickstart> quickstarts) {
        // The old count is read before it is overwritten, so leftover indexes can be cleared.
        int oldQuickstartCount = getIntProperty("quickstart.count");
        setProperty("quickstart.count", quickstarts.size());
        // Runs to the larger of the old and new counts. Example: old 3, new 1 means index 0 is
        // written and indexes 1 and 2 have their keys removed.
        for (int i = 0; i < (quickstarts.size() > oldQuickstartCount ? quickstarts.size() : oldQuickstartCount); i++) {
            String prefix = "quickstart." + i + '.';
            if (i < quickstarts.size()) {
                Quickstart quickstart = quickstarts.get(i);
                setProperty(prefix + PROP_QUICKSTART_PROJECT, quickstart.getProject().getId());
                // Stored as an ordinal, so reordering Quickstart.Type would change what saved
                // values mean.
                setProperty(prefix + PROP_QUICKSTART_TYPE, quickstart.getType().ordinal());
                if (quickstart.getType() == Quickstart.Type.JAVA_CLIENT) {
                    // JAVA_CLIENT entries must be JavaClientQuickstart instances, or the cast
                    // fails.
                    WebstartConfiguration config = ((JavaClientQuickstart)quickstart).getWebstartConfiguration();
                    setProperty(prefix + "connection", config.getConnectionMode());
                    setProperty(prefix + "server", config.getHost());
                    setProperty(prefix + "port", config.getPort());
                    setProperty(prefix + "memory", config.getMemory());
                    setProperty(prefix + "compression", config.getCompression());
                    setProperty(prefix + "encryption", config.getEncryption());
                    setProperty(prefix + "servletZone", config.getServletZone());
                    setProperty(prefix + "usehttps", config.getUseHttps());
                    setProperty(prefix + "parameters", config.getParameters());
                }
            } else {
                // These removals affect only pending overrides (see removeProperty).
                removeProperty(prefix + PROP_QUICKSTART_PROJECT);
                removeProperty(prefix + PROP_QUICKSTART_TYPE);
                removeProperty(prefix + "connection");
                removeProperty(prefix + "server");
                removeProperty(prefix + "port");
                removeProperty(prefix + "memory");
                removeProperty(prefix + "compression");
                removeProperty(prefix + "encryption");
                removeProperty(prefix + "servletZone");
                removeProperty(prefix + "usehttps");
                removeProperty(prefix + "parameters");
            }

            // clean up web access properties
            removeProperty(prefix + "hasJavaClientLink");
            // Runs for every index in the loop, used or not.
            removeProperty(prefix + "hasWebEditLink");
        }
    }

    @Override
    public void setWebstartConfiguration(String name, final WebstartConfiguration config) {
        // Same name rule as getWebstartConfiguration; values are stored with their natural boxed
        // types.
        if (!name.equals("admin") && !name.equals("client")) {
            throw new IllegalArgumentException();
        }
        String prefix = "webstart." + name + '.';
        setProperty(prefix + "connection", config.getConnectionMode());
        setProperty(prefix + "server", config.getHost());
        setProperty(prefix + "port", config.getPort());
        setProperty(prefix + "memory", config.getMemory());
        setProperty(prefix + "compression", config.getCompression());
        setProperty(prefix + "encryption", config.getEncryption());
        setProperty(prefix + "servletZone", config.getServletZone());
        setProperty(prefix + "usehttps", config.getUseHttps());
        setProperty(prefix + "parameters", config.getParameters());
    }

    @Override
    public void setActiveWebserverConfiguration(String webAppName, String selectedWebserver) {
        // The key comes from the web app's type, so the property used depends on WebAppType.fromId
        // resolving webAppName.
        setProperty(getWebAppType(webAppName).getActiveWebServerPropertyKey(), selectedWebserver);
    }

    @Override
    public String getActiveWebserverConfiguration(String webAppName) {
        String activeWebserver;
        // An IllegalArgumentException from resolving the type or reading the key falls back to the
        // fixed default name and is logged at info level.
        try {
            activeWebserver = getProperty(getWebAppType(webAppName).getActiveWebServerPropertyKey());
        } catch (IllegalArgumentException ignored) {
            // Fall back to default
            Logging.logInfo("Using default active webServerConfig=InternalJetty for webApp=" + webAppName, LOGGER);
            activeWebserver = "InternalJetty";
        }
        return activeWebserver;
    }

    @Override
    public void setSelectedWebserverConfiguration(String webAppName, String selectedWebserver) {
        //Intentionally empty
    }

    @Override
    public String getSelectedWebserverConfiguration(String webAppName) {
        // Mirrors the active setting. Because setSelectedWebserverConfiguration does nothing,
        // selected always equals active.
        return getActiveWebserverConfiguration(webAppName);
    }

    @Override
    public void setPluggabilityFeaturesConfiguration(ServerConfiguration.PluggabilityFeaturesConfiguration pluggabilityFeaturesConfiguration) {
        // Any value other than ENABLED, including null, stores false.
        boolean enabled = pluggabilityFeaturesConfiguration == ServerConfiguration.PluggabilityFeaturesConfiguration.ENABLED;

        setProperty("WEBAPP_ENABLE_PLUGGABILITY_FEATURES_DEFAULT", enabled);
    }

    @Override
    public ServerConfiguration.PluggabilityFeaturesConfiguration getPluggabilityFeaturesConfiguration() {
        // Read back as a boolean; false maps to DISABLED.
        boolean pluggabilityFeaturesEnabled = getBooleanProperty("WEBAPP_ENABLE_PLUGGABILITY_FEATURES_DEFAULT");

        return pluggabilityFeaturesEnabled ? ServerConfiguration.PluggabilityFeaturesConfiguration.ENABLED : PluggabilityFeaturesConfiguration.DISABLED;
    }

    private WebAppType getWebAppType(String webAppName) {
        return WebAppType.fromId(webAppName);
    }

    @Override
    public void setStatisticStart(long hour) {
        // The long boxes to Long, which matches the cast in getLongProperty.
        setProperty(ServerManager.PROP_STATISTIC_START, hour);
    }

    @Override
    public Map<String, String> getLDAPSections() {
        return getServerManager().getLDAPSections();
    }

    @Override
    public void refresh() {
        // Discards every pending override without contacting the server; later reads return server
        // values again.
        _config.clear();
    }

    @Override
    public void save() {
        // Sends each override one by one. The map is not cleared afterwards, so overrides keep
        // shadowing server values until refresh. The change event fires once after all writes,
        // even when nothing was pending.
        for (Map.Entry<String, Object> oe : _config.entrySet()) {
            getServerManager().setProperty(oe.getKey(), oe.getValue());
        }
        getManagerProvider().getManager(EventManager.class).fireEvent(new ServerEventImpl(ServerEvent.Operation.CONFIGURATION_CHANGED));
    }

    @Override
    public void uploadExportFilePart(String name, InputStream fileData) throws IOException {
        checkAccess(false);
        // Uploads one part of a file; uploadExportFile below sends a whole file and returns its
        // ExportFile.
        getExportManager().uploadExportFilePart(name, fileData);
    }

    @Override
    public ExportFile uploadExportFile(String name, InputStream fileData) throws IOException {
        checkAccess(false);
        return getExportManager().uploadExportFile(name, fileData);
    }

    @Override
    public List<ExportFile> listExportFiles() throws IOException {
        return getExportManager().listExportFiles();
    }

    @Override
    public void deleteExportFile(ExportFile exportFile) throws FileNotFoundException {
        if (TsFeatures.TS_213209.isEnabled()) {
            // With the feature switch on, the project is found by the file's project name through
            // getProject, which returns null when the name is unknown or hidden from this user.
            getSecurityManager().checkAction(SecurityManager.Action.CHANGE_PROJECT, this.getUser(), getProject(exportFile.getProjectName()));
        }
        getExportManager().deleteExportFile(exportFile);
    }

    @Override
    public ProjectInfo getProjectInfo(ExportFile exportFile) throws IOException {
        return getExportManager().getProjectInfo(exportFile);
    }

    @Override
    public ServerActionHandle<ImportProgress, Boolean> startImport(ImportParameters importParameters) throws IOException {
        // Import always enforces CHANGE_SERVER_SETTING, independent of the feature switch.
        checkAccess(true);
        return getExportManager().startImport(importParameters);
    }

    @Override
    public InputStream downloadExportFile(ExportFile exportFile) throws IOException {
        if (TsFeatures.TS_213209.isEnabled()) {
            getSecurityManager().checkAction(SecurityManager.Action.CHANGE_PROJECT, this.getUser(), getProject(exportFile.getProjectName()));
        }
        return getExportManager().downloadExportFile(exportFile);
    }

    @Override
    public ServerActionHandle<ExportProgress, Boolean> startExport(ExportParameters exportParameters) {
        // Always checked, not only with the feature switch: CHANGE_PROJECT on the project named by
        // the parameters.
        getSecurityManager().checkAction(SecurityManager.Action.CHANGE_PROJECT, this.getUser(), getProject(exportParameters.getProjectId()));
        return getExportManager().startExport(exportParameters);
    }

    @Override
    public ServerActionHandle<ExportProgress, Boolean> startSnapshotExport(final BackupParameters backupParameters) {
        getSecurityManager().checkAction(SecurityManager.Action.CHANGE_PROJECT, this.getUser(), getProject(backupParameters.getProjectId()));
        // Same check as startExport, then a SNAPSHOT backup.
        return getExportManager().startBackup(BackupType.SNAPSHOT, backupParameters);
    }

    @Override
    public List<ExportFile> listBackupFiles() throws IOException {
        return getExportManager().listBackupFiles();
    }

    @Override
    public ServerActionHandle<ExportProgress, Boolean> startIncrementalBackup(final BackupParameters backupParameters)
            throws IllegalStateException {
        getSecurityManager().checkAction(SecurityManager.Action.CHANGE_PROJECT, this.getUser(), getProject(backupParameters.getProjectId()));
        // INCREMENTAL variant of the same check-then-start pattern.
        return getExportManager().startBackup(BackupType.INCREMENTAL, backupParameters);
    }

    @Override
    public ServerActionHandle<ExportProgress, Boolean> startDifferentialBackup(final BackupParameters backupParameters)
            throws IllegalStateException {
        getSecurityManager().checkAction(SecurityManager.Action.CHANGE_PROJECT, this.getUser(), getProject(backupParameters.getProjectId()));
        // DIFFERENTIAL variant of the same check-then-start pattern.
        return getExportManager().startBackup(BackupType.DIFFERENTIAL, backupParameters);
    }

    @Override
    public ServerActionHandle<ImportProgress, Boolean> startPartialInstall(long projectId, Map<String, String> layerMappings, List<ExportFile> backups)
            throws IOException {
        getSecurityManager().checkAction(SecurityManager.Action.CHANGE_PROJECT, this.getUser(), getProject(projectId));
        // The layer mappings and backup list go to the export manager unchanged after the project
        // check.
        return getExportManager().startPartialInstall(projectId, layerMappings, backups);
    }

    @Override
    public ServerActionHandle<ImportProgress, Boolean> startProjectRevert(long projectId, String snapshotFileName) throws IOException {
        getSecurityManager().checkAction(SecurityManager.Action.CHANGE_PROJECT, this.getUser(), getProject(projectId));
        // Reverts the project to the named snapshot file after the same CHANGE_PROJECT check.
        return getExportManager().revertProject(projectId, snapshotFileName);
    }

    @Override
    public List<Properties> getUnmappedLayers(long projectId, String snapshotFileName, List<ExportFile> backups) throws IOException {
        // No permission check; only queries which layers the given files leave unmapped.
        return getExportManager().getUnmappedLayers(projectId, snapshotFileName, backups);
    }

    @Override
    public List<String> getInstalledExportFiles(long projectId) throws IOException {
        return getExportManager().getInstalledExportFiles(projectId);
    }

    @Override
    public List<Project> getFontUsages(String fontName) {
        ArrayList<Project> result = new ArrayList<>();
        // Locks the cache while iterating its values. Only projects present in _projectCache at
        // this moment are examined, matched on a key of their 'Fonts' custom properties.
        synchronized (_projectCache) {
            for (Iterator<ProjectImpl> iterator = _projectCache.values(); iterator.hasNext(); ) {
                ProjectImpl project = iterator.next();
                Map<String, String> projectFonts = project.getCustomProperties("Fonts");
                if (projectFonts != null && projectFonts.containsKey(fontName)) {
                    result.add(project);
                }
            }
        }
        // The read-only view keeps callers from changing the collected list.
        return Collections.unmodifiableList(result);
    }

    @Override
    public String getBackupEmail() {
        return getProperty(ServerManager.PROP_BACKUP_MAIL);
    }

    @Override
    public ConversionTable getUidConversionTable() {
        return getServerManager().getUIDConversionTable();
    }

    @Override
    public void setUidConversionTable(ConversionTable table) {
        // Passed to the server directly, with no permission check and no override.
        getServerManager().setUIDConversionTable(table);
    }

    public void ping() {
        // Refreshes this session on the server; nothing else is done.
        getManagerProvider().getManager(SessionManager.class).refreshSession(getSessionId());
    }

    long createId() {
        // Each call asks the IdManager for its next id.
        return getManagerProvider().getManager(IdManager.class).getNextId();
    }

    /**
     * The manager helpers look the manager up on every call rather than keeping a reference.
     */
    private ServerManager getServerManager() {
        return getManagerProvider().getManager(ServerManager.class);
    }

    UserManager getUserManager() {
        return getManagerProvider().getManager(UserManager.class);
    }

    ExportManager getExportManager() {
        return getManagerProvider().getManager(ExportManager.class);
    }

    /**
     * Static, so it holds only the cache map and not the AdminImpl. Any USER event removes that
     * user's entry, including a NULL marker, which forces a reload on the next lookup.
     */
    private static class UserEventListener implements EventListener<UserEvent> {
        private final ConcurrentMap<Long, UserImpl> _userCache;

        UserEventListener(final ConcurrentMap<Long, UserImpl> userCache) {
            _userCache = userCache;
        }

        @Override
        public void onEvent(final UserEvent event) {
            _userCache.remove(event.getUserId());
        }
    }
}
