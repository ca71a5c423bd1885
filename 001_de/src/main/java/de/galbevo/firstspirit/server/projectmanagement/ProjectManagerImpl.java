/*
 * Keeps the server's registry of projects in memory, loads it at start from a serialized project
 * list, and writes it back through deferred save tasks. Three concurrent maps (by ID, by name and
 * by UUID) always hold the same DTO instances, so every create, rename, activate, deactivate and
 * delete path updates all three together. Per-project ID counters, the set of projects needing
 * their own project.xml rewritten, and cached usage statistics are kept alongside the maps and
 * flushed by the save tasks. Custom project properties and statistics live in the repository
 * rather than on disk, and session-bind events feed the statistics. startManager must run before
 * any other call, because it creates the save tasks and the projects directory that most methods
 * rely on.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.access.ConcurrentChangeException;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.ClassMapper;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.NoProjectsLeftException;
import de.galbevo.firstspirit.common.PrefixFilenameFilter;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.io.DefaultServerHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.logging.audit.AuditLogger;
import de.galbevo.firstspirit.logging.audit.AuditLogging;
import de.galbevo.firstspirit.logging.audit.ProjectDTOLogger;
import de.galbevo.firstspirit.logging.audit.ProjectGroupsLogger;
import de.galbevo.firstspirit.logging.audit.ProjectUsersLogger;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.manager.TemplateManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.DelayedOperation;
import de.galbevo.firstspirit.server.LockManager;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.PasswordPropertyContext;
import de.galbevo.firstspirit.server.ServerServerManager;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.event.ProjectEventImpl;
import de.galbevo.firstspirit.server.event.SessionEvent;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.logging.LogEntryImport;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.server.templatemanagement.ConversionTableImpl;
import de.galbevo.firstspirit.server.templatemanagement.PresentationChannelImpl;
import de.galbevo.firstspirit.server.templatemanagement.TemplateSetDTO;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.storage.cleanup.DeletedProjectsPropertiesCleaner;
import de.galbevo.firstspirit.storage.cleanup.ProjectPropertyRevisionsCleaner;
import de.galbevo.firstspirit.storage.cleanup.ServerRepositoryCleanerHost;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.FileListener;
import de.galbevo.storage.Type;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Implementation of the project manager interface.
 */
public class ProjectManagerImpl extends AbstractManager implements ProjectManager, EventListener<SessionEvent>, ServerRepositoryCleanerHost {

    /**
     * Logging calls in this class pass the class object as the logger key, not a logger instance.
     */
    private static final Class<ProjectManagerImpl> LOGGER = ProjectManagerImpl.class;

    /**
     * JMX object name for the manager bean; per-project statistics beans reuse it as a prefix and
     * append a project key.
     */
    public static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=ProjectManager";
    public static final String JMX_PROPERTY_PROJECTS_COUNT = "ProjectCount";

    /**
     * Legacy on-disk statistics file that loadOldProjectStatistics migrates into the repository
     * and then deletes.
     */
    private static final String CMS_PROJECTS_STATS_FILE = "projects_stats.xml";
    /**
     * Property name under which each project's statistics map is stored in the repository as a
     * custom project property.
     */
    private static final String STATISTIC_PROPERTY = "statistic";

    /**
     * maximum number of active projects.
     */
    public static volatile int maxProjects;

    /**
     * Primary index of all loaded projects, active or not; the name and UUID maps must map to the
     * same DTO objects as this one.
     */
    private final Map<Long, ProjectDTO> _projectIdMap = new ConcurrentHashMap<>();
    private final Map<String, ProjectDTO> _projectNameMap = new ConcurrentHashMap<>();
    private final Map<UUID, ProjectDTO> _projectUuidMap = new ConcurrentHashMap<>();
    /**
     * Per-project ID counters created lazily from the DTO's stored counter; the factory throws
     * IllegalStateException for an ID not in _projectIdMap, so callers must only pass known
     * project IDs.
     */
    private final CachingFactory<Long, AtomicLong> _projectIdCounters;
    /**
     * IDs whose own project.xml must be rewritten on the next save; saveProjectsXml removes each
     * ID as it writes that file.
     */
    private final ConcurrentHashSet<Long> _unsavedProjects;
    /**
     * Statistics cache keyed by project ID; entries are created on first use and written back only
     * when marked changed.
     */
    private final ConcurrentMap<Long, ProjectStatisticDTO> _statIdMap = new ConcurrentHashMap<>();
    /**
     * When true, no save tasks are created, so saveProjects and saveProjectStatistics do nothing
     * and nothing is written to disk.
     */
    private final boolean _memOnly;

    /**
     * Set in startManager to baseDir/data/projects; null until then, so directory-based methods
     * need the manager to be started.
     */
    private File _projectsDir;
    /**
     * Both tasks are created in startManager (the statistics one only outside memory mode) and set
     * back to null in stopManager after a final flush.
     */
    private DelayedOperation _saveTask, _saveStatistic;

    public ProjectManagerImpl() {
        this(false);
    }

    /**
     * The counter loader reads getProject at call time, so a counter created after
     * saveProjectChanges starts from the DTO then in the map, not from the DTO present at
     * construction.
     */
    public ProjectManagerImpl(boolean inMemoryMode) {
        // PREVENT_DUPLICATE_CREATION keeps two threads asking for the same project from each
        // building an AtomicLong, which would let them hand out the same IDs.
        _projectIdCounters = CachingFactory.create(projectId -> {
            ProjectDTO projectDto = getProject(projectId);
            if (projectDto == null) {
                throw new IllegalStateException("invalid project id " + projectId);
            }

            return new AtomicLong(projectDto.getProjectIdCounter());
        }, CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.HARD);
        _unsavedProjects = new ConcurrentHashSet<>();
        _memOnly = inMemoryMode;
    }

    @Override
    public Class<?> getManagerInterface() {
        return ProjectManager.class;
    }

    /**
     * Startup order matters: the save task must exist before loadProjects, which may request a
     * save, and the maps must be filled before the statistics beans are registered.
     */
    @Override
    public void startManager() {
        // Seconds between a save request and the write; defaults to 60 when the server property is
        // not set.
        final int saveDelay = getManager(ServerManager.class).getIntProperty("cyclicSaveTime", 60);
        Logging.logInfo("project save delay " + saveDelay + " seconds", LOGGER);

        if (!_memOnly) {
            // Created before loadProjects, because loadProjects ends with saveProjects, which only
            // requests a save when _saveTask is non-null.
            _saveTask = new DelayedOperation(new SaveProjects(), getHost(), saveDelay, TimeUnit.SECONDS);
        }

        if (maxProjects > 0) {
            Logging.logInfo("limited to " + maxProjects + " projects", ProjectManager.class);
        }

        // Built the same way as getProjectPath, so getProjectDir and the baseDir-relative paths
        // point at the same directories.
        _projectsDir = new File(getHost().getBaseDir(), "data" + File.separator + "projects");

        // Fills the three maps from projects.xml and may rewrite it if UUIDs were added, user sets
        // repaired or password properties need saving.
        loadProjects();
        // Registers one JMX statistics bean per active project; inactive projects get none until
        // activateProject registers one.
        registerProjectStoresStatisticsBeans();
        Logging.logInfo("found " + getActiveProjectCount() + " active projects", ProjectManager.class);

        //noinspection ResultOfMethodCallIgnored
        getRepositoryManager();

        // The superclass start runs only after the projects are loaded, so the maps are filled
        // before it returns.
        super.startManager();

        // Only session events reach onEvent, which uses them to update per-project access
        // statistics.
        getEventManager().addEventListener(new TypeEventFilter(Event.EventType.SESSION), this);

        if (!_memOnly) {
            //noinspection ResultOfMethodCallIgnored
            getRepositoryManager();

            // The statistics task must exist before loadOldProjectStatistics, which calls
            // _saveStatistic.doNowIfRequested directly and would fail on null.
            _saveStatistic = new DelayedOperation(new SaveProjectStatistics(), getHost(), saveDelay, TimeUnit.SECONDS);

            // One-time migration: if the legacy statistics XML file exists, its values move into
            // the repository-backed statistics and the file is removed.
            loadOldProjectStatistics();
        }

        // The extended bean adds getProjectInfos on top of the project count; which one is
        // registered depends on the feature switch.
        if (TsFeatures.TS_198971.isEnabled()) {
            registerMBean(JMX_NAME, ManagerMBeanExt.class, new ManagerExt());
        } else {
            registerMBean(JMX_NAME, ManagerMBean.class, new Manager());
        }
    }

    /**
     * Pending saves are flushed before the maps are cleared, since the save tasks read
     * _projectIdMap and _statIdMap and would otherwise write empty data.
     */
    @Override
    public void stopManager() {
        super.stopManager();
        unRegisterMBean(JMX_NAME);
        unregisterProjectStoresStatisticsBeans();
        if (!_memOnly) {
            // Runs the save now if one was requested, so changes made within the last save delay
            // are not lost at shutdown.
            _saveTask.doNowIfRequested();
            _saveTask = null;
            _saveStatistic.doNowIfRequested();
            _saveStatistic = null;
        }
        // Clearing all state lets a later startManager reload from disk without stale DTOs or
        // counters.
        _projectIdMap.clear();
        _projectNameMap.clear();
        _projectUuidMap.clear();
        _statIdMap.clear();
        _projectIdCounters.clear();
        _unsavedProjects.clear();
    }

    @Override
    protected ManagerCallHandler _getServerHandler() {
        return new DefaultServerHandler(getHost(), this);
    }

    @Override
    public Class<? extends ManagerCallHandler> getClientHandler() {
        return ProjectManagerProxy.class;
    }

    /**
     * Removes leftover project_<id> directories whose ID is no longer a loaded project, such as
     * those deleteProject failed to remove; does nothing unless the manager is started.
     */
    @Override
    public void deleteObsoleteProjectDirectories() {
        if (isStarted()) {
            Set<File> obsoleteDirs = new HashSet<>();

            // Each entry must be a directory named with the project_ prefix; a plain file of that
            // name is left alone.
            for (File file : _projectsDir.listFiles()) {
                if (file.isDirectory() && file.getName().startsWith("project_")) {
                    try {
                        // For example, project_42 yields 42 and is marked obsolete if 42 is not in
                        // _projectIdMap; project_old throws NumberFormatException and is skipped.
                        Long projectId = new Long(file.getName().substring("project_".length()));
                        if (!_projectIdMap.containsKey(projectId)) {
                            obsoleteDirs.add(file);
                        }
                    } catch (NumberFormatException ignore) { /* Ignore invalid directories */ }
                }
            }

            // Directories are collected first and deleted afterwards, so the deletion does not run
            // during the listing loop.
            for (File dir : obsoleteDirs) {
                Logging.logInfo("Deleting obsolete project directory: " + dir, LOGGER);
                FileUtilities.deleteTree(dir);
            }
        }
    }

    /**
     * Counts by a full scan of _projectIdMap each call; inactive projects are not counted, so the
     * maxProjects limit applies to active ones only.
     */
    public int getActiveProjectCount() {
        int count = 0;
        for (ProjectDTO project : _projectIdMap.values()) {
            if (project.isActive()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Rebuilds all three maps from projects.xml; the PasswordPropertyContext set up here wraps
     * deserialization and is always removed in the finally block.
     */
    private void loadProjects() {
        boolean save = false;

        // Must be initialized before XmlSerializer.load so password properties in the project list
        // can be handled during loading.
        PasswordPropertyContext.init(getManager(ServerServerManager.class));
        try {
            //noinspection HardCodedStringLiteral
            _projectIdMap.clear();
            _projectNameMap.clear();
            _projectUuidMap.clear();

            //noinspection HardCodedStringLiteral
            final List<ProjectDTO> projects = (List<ProjectDTO>) XmlSerializer.load(_projectsDir.getAbsolutePath() + File.separator + "projects.xml", true, ClassMapper.getInstance());
            if (projects != null) {
                for (ProjectDTO project : projects) {
                    // An active project whose directory is missing gets the directory recreated
                    // instead of being dropped, so it stays usable.
                    if (project.isActive()) {
                        final File projectDir = new File(getHost().getBaseDir(), getProjectPath(project.getID()));
                        if (!projectDir.exists()) {
                            //noinspection HardCodedStringLiteral
                            Logging.logError("Files or directories for project " + project.getID() + " were missing!", LOGGER);
                            if (!projectDir.mkdirs()) {
                                //noinspection HardCodedStringLiteral
                                Logging.logError("Error creating directory: " + projectDir, LOGGER);
                            }
                        }

                        // Any repair made to the user set, such as adding the admin user or
                        // dropping unknown users, marks the list for saving.
                        final boolean checkUser = checkProjectUsers(project);
                        save |= checkUser;

                    } else {
                        // no need to delete project directory after
                        // deactivating project

                        //noinspection HardCodedStringLiteral
                        final File f = new File(getHost().getBaseDir(), getProjectPath(project.getID()));
                        // An inactive project whose directory is gone is not loaded at all, so it
                        // disappears from projects.xml at the next save.
                        if (!f.exists()) {
                            continue;
                        }
                    }

                    // Projects stored without a UUID get a random one, and the list is marked for
                    // saving so the UUID persists.
                    if (project.getUuid() == null) {
                        project.setUuid(UUID.randomUUID());
                        save = true;
                    }

                    // putUuid with unifyUuid=true gives a project a fresh UUID when an earlier
                    // project in the list already took its UUID, instead of failing the load.
                    _projectNameMap.put(project.getName(), project);
                    _projectIdMap.put(project.getID(), project);
                    putUuid(project, true);

                    //ensure that instantiation is done
                    project.getLanguages();
                    // These getter calls are made only for their side effect of instantiating the
                    // languages and resolutions while loading.
                    project.getResolutions();
                }
            }

        } catch (ClassCastException e) {
            //noinspection HardCodedStringLiteral
            Logging.logError("error loading projects", e, LOGGER);
            // A list of the wrong type is logged and the save flag is set, so the maps loaded so
            // far are written back as the new list.
            save = true;

        } finally {
            // Runs whether or not loading failed, so a needed password re-save or repair is still
            // requested.
            save |= PasswordPropertyContext.needToSave();
            PasswordPropertyContext.remove();

            if (save) {
                saveProjects();
            }
        }
    }

    /**
     * Returns true if the DTO was changed: a null user set becomes empty, an empty set gets the
     * admin user, and IDs the UserManager no longer knows are removed.
     */
    private boolean checkProjectUsers(ProjectDTO dto) {

        boolean changed = false;

        // Ensures the set is non-null before isEmpty is called on it below.
        if (dto.getUserIdSet() == null) {
            dto.setUserIdSet(new HashSet<>());
            changed = true;
        }

        final UserManager userManager = getManager(UserManager.class);

        // A project with no users would be unreachable, so the admin user is added; the removal
        // loop below does not take the admin user out again if the UserManager knows it.
        if (dto.getUserIdSet().isEmpty()) {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("Added Admin-User to Everyone-Group for project " + dto.getID(), LOGGER);
            }
            dto.addUser(userManager.getAdminUser());
            changed = true;
        }

        // delete unknown users
        for (Long userId : dto.getUserIds()) {
            // Example: a project with users 5 and 9 where only 5 still exists ends with user 5 and
            // returns true.
            if (userManager.getUserByID(userId) == null) {
                dto.removeUser(userId);
                changed = true;
            }
        }

        return changed;

    }

    /**
     * Migrates statistics from the legacy XML file into the repository; nothing happens when the
     * file cannot be loaded and load returns null.
     */
    private void loadOldProjectStatistics() {
        // The false argument differs from the projects.xml load; this call passes no ClassMapper.
        final List<ProjectStatisticImpl> list = (List<ProjectStatisticImpl>) XmlSerializer.load(_projectsDir + File.separator + CMS_PROJECTS_STATS_FILE, false);
        if (list == null) {
            return;
        }

        for (ProjectStatisticImpl oldStatistic : list) {
            ProjectStatisticDTO newStatistic = getProjectStatistic(oldStatistic.getProjectID());
            newStatistic.setCreationDate(oldStatistic.getCreationDate());
            newStatistic.setLastModified(oldStatistic.getLastModified());
            newStatistic.setLastAccessed(oldStatistic.getLastAccessed());
            newStatistic.updateMaxSessions(oldStatistic.getMaxSessions());
        }
        // Each old entry is copied into a cached ProjectStatisticDTO, then the save is requested
        // and forced at once, so the data is in the repository before the file is deleted.
        saveProjectStatistics();
        _saveStatistic.doNowIfRequested();
        Logging.logInfo("moved project statistics to repository", LOGGER);

        // If the file cannot be deleted now, it is scheduled for deletion when the JVM exits, so a
        // restart does not migrate it again.
        final File statsFile = new File(_projectsDir + File.separator + CMS_PROJECTS_STATS_FILE);
        if (statsFile.exists() && !statsFile.delete()) {
            statsFile.deleteOnExit();
        }
        Logging.logInfo("deleted old project statistics file", LOGGER);
    }

    /**
     * Called once at start over all loaded projects; activateProject and createProject register
     * beans for projects added later.
     */
    private void registerProjectStoresStatisticsBeans() {
        for (ProjectDTO project : _projectIdMap.values()) {
            if (project.isActive()) {
                registerProjectStoresStatisticBean(project);
            }
        }
    }

    private void unregisterProjectStoresStatisticsBeans() {
        for (ProjectDTO project : _projectIdMap.values()) {
            if (project.isActive()) {
                unregisterProjectStoresStatisticBean(project);
            }
        }
    }

    /**
     * A name clash is logged as an error, and any other failure is logged too, so a bean
     * registration failure never stops the calling operation.
     */
    private void registerProjectStoresStatisticBean(ProjectDTO project) {
        try {
            ProjectStoresStatisticsMBean mbean = new ProjectStoresStatistics(getHost(), project);
            // Example: project 42 named "Shop:Main" gives the key value "42 Shop_Main", appended
            // to JMX_NAME as the project key.
            final ObjectName name = new ObjectName(JMX_NAME + ",project=" + project.getID() + ' ' + cleanupName(project.getName()));
            ManagementFactory.getPlatformMBeanServer().registerMBean(new DocumentedMBean<>(mbean, ProjectStoresStatisticsMBean.class), name);

        } catch (InstanceAlreadyExistsException e) {
            //noinspection HardCodedStringLiteral
            Logging.logError("MBean already registerd: " + e.getMessage(), LOGGER);

        } catch (Exception e) {
            //noinspection HardCodedStringLiteral
            Logging.logError("Could not register MBean!", e, LOGGER);
        }
    }

    /**
     * The colon, comma, equals sign and wildcard characters are special in JMX object names, so
     * they are replaced before a project name is used as a key value.
     */
    private static final char[] CLEANUP_CHARACTERS = {':', '?', '*', '/', ',', '='};

    /**
     * Example: "a=b,c*d" becomes "a_b_c_d"; unregisterProjectStoresStatisticBean uses the same
     * method, so both build the same name.
     */
    private String cleanupName(String name) {
        for (char c : CLEANUP_CHARACTERS) {
            name = name.replace(c, '_');
        }

        return name;
    }

    /**
     * Rebuilds the name from the DTO's current ID and name, so the name must be unchanged since
     * registration for the bean to be found; a missing bean is only logged at debug level.
     */
    private void unregisterProjectStoresStatisticBean(ProjectDTO project) {
        try {
            final ObjectName name = new ObjectName(JMX_NAME + ",project=" + project.getID() + ' ' + cleanupName(project.getName()));
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);

        } catch (InstanceNotFoundException e) {
            //noinspection HardCodedStringLiteral
            Logging.logDebug("No MBean registered for project '" + project.getName() + "'.", LOGGER);

        } catch (Exception e) {
            //noinspection HardCodedStringLiteral
            Logging.logWarning("Could not unregister MBean!", e, LOGGER);
        }
    }

    /**
     * Only requests a deferred save; nothing is written in this call, and in memory mode or before
     * startManager it does nothing.
     */
    @Override
    public void saveProjects() {
        if (!_memOnly && _saveTask != null) {
            _saveTask.request();
        }
    }

    /**
     * Same deferred pattern as saveProjects, but for the statistics task; SaveProjectStatistics
     * writes only entries flagged as changed.
     */
    @Override
    public void saveProjectStatistics() {
        if (!_memOnly && _saveStatistic != null) {
            _saveStatistic.request();
        }
    }

    /**
     * The project ID comes from the server-wide IdManager, the same source as the group and
     * template set IDs in the overload below.
     */
    public ProjectDTO createProject(String name, String description) throws NoProjectsLeftException {
        long projectId = getHost().getManager(IdManager.class).getNextId();

        return createProject(projectId, name, description);
    }

    /**
     * Validates name and project limit, creates the directory and DTO with default groups and
     * template set, enters it in the maps, then sets up repository data, statistics, bean, event
     * and audit log.
     */
    public ProjectDTO createProject(long projectId, String name, String description) throws NoProjectsLeftException {
        // This early check avoids building a DTO for a taken name; the putIfAbsent below is the
        // check that holds under concurrent calls.
        if (_projectNameMap.get(name) != null) {
            throw new IllegalArgumentException("project name '" + name + "' already exists!");
        }

        // Fails before any side effect when the active count is already at the limit; a limit of 0
        // or less means unlimited.
        if (maxProjects > 0 && getActiveProjectCount() >= maxProjects) {
            throw new NoProjectsLeftException(maxProjects);
        }

        List<LanguageDTO> defaultLanguages = new ArrayList<>();
        defaultLanguages.add(getHost().getManager(LanguageManager.class).getDefaultLanguage());

        // A failed mkdirs is only logged; creation continues, and the project stays without a
        // directory.
        final File projectDir = new File(getHost().getBaseDir(), getProjectPath(projectId));
        if (!projectDir.exists()) {
            //noinspection HardCodedStringLiteral
            if (projectDir.mkdirs()) {
                //noinspection HardCodedStringLiteral
                Logging.logInfo("Created directory " + projectDir, LOGGER);
            } else {
                //noinspection HardCodedStringLiteral
                Logging.logError("Could not create directory " + projectDir, LOGGER);
            }
        }

        // New projects start with just the server's default language.
        final ProjectDTO project = new ProjectDTO(projectId, name, description, defaultLanguages);

        final IdManager idManager = getHost().getManager(IdManager.class);

        // default groups and users

        final GroupDTO adminGroup = project.createGroup("Administrators", idManager.getNextId(), 0);

        // The admin user goes into the Administrators group; the Everyone group is created empty,
        // with 0 and 1 as the third argument of the two createGroup calls.
        adminGroup.addUser(getHost().getManager(UserManager.class).getAdminUser());
        project.createGroup("Everyone", idManager.getNextId(), 1);

        // The new DTO's user set is repaired the same way as on load, so the admin user is in the
        // project's user list too.
        checkProjectUsers(project);

        // Atomic claim of the name: if another thread added the same name after the first check,
        // this one fails before touching the ID or UUID maps.
        if (_projectNameMap.putIfAbsent(name, project) != null) {
            throw new IllegalArgumentException("project name '" + name + "' already exists!");
        }

        _projectIdMap.put(projectId, project);
        putUuid(project, true);

        // Re-checked after insertion, because concurrent creations can each pass the first check;
        // the one that pushes the count above the limit removes its own entries and fails.
        if (maxProjects > 0 && getActiveProjectCount() > maxProjects) {
            _projectNameMap.remove(name);
            _projectIdMap.remove(projectId);
            removeUuid(project);

            throw new NoProjectsLeftException(maxProjects);
        }

        // Looks for the first system presentation channel called HTML; the set is named after it
        // in lower case, here "html", and takes over its file extension.
        final TemplateManager templateManager = getHost().getManager(TemplateManager.class);

        // Only the first system presentation channel named "HTML" becomes the initial
        // template set, using the first conversion table if any exist. Without such a channel the
        // project has no template sets.
        find_html_pc:
        for (PresentationChannelImpl channel : templateManager.getPresentationChannels()) {
            if (channel.getMode() == PresentationChannelImpl.SYSTEM_CHANNEL
                && "HTML".equals(channel.getName())) {

                final TemplateSetDTO templateSet = new TemplateSetDTO(idManager.getNextId());
                templateSet.setPresentationChannelId(channel.getId());
                templateSet.setName(channel.getName().toLowerCase(Locale.ENGLISH));
                templateSet.setExtension(channel.getExtension());
                templateSet.setActive(true);
                final List<ConversionTableImpl> convTables = templateManager.getConversionTables();
                if (convTables != null && !convTables.isEmpty()) {
                    templateSet.setConversionTable(convTables.get(0));
                }

                final List<TemplateSetDTO> templateSets = new ArrayList<>();
                templateSets.add(templateSet);
                project.setTemplateSets(templateSets);
                break find_html_pc;
            }
        }

        // Requests revision 1 for the new project ID; an IOException is rethrown as
        // DataAccessException after the project is already in the maps.
        try {
            getRepositoryManager().getRevision(projectId, 1L);
        } catch (IOException e) {
            throw new DataAccessException(e);
        }

        // initial task index
        setProperty(projectId, -1, "TASK_INDEX", 2);

        // Marks the project so the save task writes its own project.xml as well as the shared
        // list.
        _unsavedProjects.add(projectId);
        saveProjects();

        // The first call creates and caches the statistics DTO, loading any stored data from the
        // repository.
        getProjectStatistic(project.getID()); // init statistic data
        if (!_memOnly) {
            registerProjectStoresStatisticBean(project);
        }

        getEventManager().fireEvent(new ProjectEventImpl(project.getID(), ProjectEvent.Operation.PROJECT_CREATED));
        //noinspection HardCodedStringLiteral
        Logging.logInfo("New Project was created, name='" + name + "', id=" + projectId + ", path=" + projectDir.getAbsolutePath(), LOGGER);

        // Audit logging runs only when the server enables it for projects; the logger is closed by
        // try-with-resources.
        if (AuditLogging.PROJECT.isLoggingEnabled(getManager(ServerManager.class))) {
            try (AuditLogger<Object> logger = AuditLogging.PROJECT.logger()) {
                logger.setAuditDescription("created");
                logger.setProjectInformation(ProjectDTOLogger.getProjectInformation(project.getName(), project.getID()));
                logger.log(project);
            }
        }

        return project;
    }

    /**
     * Returns active projects only, capped at maxProjects; each active project beyond the cap is
     * deactivated with an event during this call.
     */
    @Override
    public List<ProjectDTO> getProjects() {
        List<ProjectDTO> result = new ArrayList<>();

        for (ProjectDTO project : _projectIdMap.values()) {
            if (project.isActive()) {
                // Example: with maxProjects 2 and three active projects, the first two found are
                // returned and the third is deactivated; the order is the map's iteration order.
                if ((maxProjects > 0) && (result.size() >= maxProjects)) {
                    // deactivate superfluous project
                    _deactivateProject(project.getID(), true, true);
                } else {
                    result.add(project);
                }
            }
        }

        return result;
    }

    /**
     * Returns every loaded project, but like getProjects it deactivates active projects beyond the
     * limit and lists the deactivated copy in their place.
     */
    @Override
    public List<ProjectDTO> getAllProjects() {
        final List<ProjectDTO> result = new ArrayList<>(_projectIdMap.size());
        int activeProjects = 0;

        for (ProjectDTO project : _projectIdMap.values()) {
            if (project.isActive()) {
                activeProjects++;

                // activeProjects counts before the check, so with limit 2 the third active project
                // seen gives 3 > 2 and is deactivated.
                if (maxProjects > 0 && activeProjects > maxProjects) {
                    // deactivate superfluous project

                    project = _deactivateProject(project.getID(), true, true);
                    // _deactivateProject returns null when the project left the map in the
                    // meantime, in which case it is left out of the result.
                    if (project == null) {
                        continue;
                    }
                }
            }

            result.add(project);
        }

        return result;
    }

    /**
     * Returns the inactive projects; never deactivates anything, unlike the two list methods
     * above.
     */
    @Override
    public List<ProjectDTO> getOldProjects() {
        List<ProjectDTO> result = new ArrayList<>();

        for (ProjectDTO project : _projectIdMap.values()) {
            if (!project.isActive()) {
                result.add(project);
            }
        }

        return result;
    }

    /**
     * The explicit Long cast makes the primitive argument box to the map's key type.
     */
    @Override
    public ProjectDTO getProject(long projectID) {
        return _projectIdMap.get((Long) projectID);
    }

    @Override
    public ProjectDTO getProjectByName(String name) {
        return _projectNameMap.get(name);
    }

    /**
     * Lookup in the UUID index, which putUuid keeps free of duplicates.
     */
    public ProjectDTO getProjectByUuid(UUID uuid) {
        return _projectUuidMap.get(uuid);
    }

    /**
     * Convenience form that also asks for schedule entries to be deactivated.
     */
    @Override
    public ProjectDTO deactivateProject(long projectID, long sessionId) {
        return deactivateProject(projectID, sessionId, true);
    }

    /**
     * A sessionId of -1 skips the lock check, for server-side callers that hold no session lock.
     */
    @Override
    public ProjectDTO deactivateProject(long projectID, long sessionId, boolean deactivateScheduleEntries) {
        // checkLock throws if the project is locked by another session, so no state changes before
        // that check passes.
        if (sessionId != -1) {
            getHost().getManager(LockManager.class).checkLock(projectID, projectID, sessionId);
        }

        return _deactivateProject(projectID, true, deactivateScheduleEntries);
    }

    /**
     * Deactivates the project with the ID {@code projectID}.
     *
     * @param projectID the project ID
     * @return the project DTO, otherwise {@code null} if the project does not exist anymore
     */
    public ProjectDTO deactivateProject(long projectID) {
        // Deactivates without firing an event; the schedule-entry flag is false, but it is only
        // placed on an event, so it has no effect here.
        return _deactivateProject(projectID, false, false);
    }

    /**
     * Replaces the stored DTO with an inactive clone instead of changing it in place, so holders
     * of the old instance keep seeing it as active; returns the clone, or null if the ID is
     * unknown.
     */
    private ProjectDTO _deactivateProject(long projectID, boolean fireEvent, boolean deactivateScheduleEntries) {
        ProjectDTO project = _projectIdMap.get((Long) projectID);
        if (project != null) {
            project = project.clone();
            Logging.logInfo("deactivating project " + project.getName() + ", id = " + projectID, ProjectManager.class);
            project.setActive(false);
            // Example: revision 7 becomes 8, so a client holding revision 7 gets a mismatch in
            // lockProject.
            project.setRevisionId(project.getRevisionId() + 1L);

            unregisterProjectStoresStatisticBean(project);

            // All three maps are re-pointed at the clone; putUuid with true keeps the same UUID
            // because the only holder is this project.
            _projectNameMap.put(project.getName(), project);
            _projectIdMap.put(project.getID(), project);
            putUuid(project, true);

            // When the event is fired, it carries deactivateScheduleEntries as an attribute for
            // listeners to read.
            if (fireEvent) {
                final ProjectEventImpl event = new ProjectEventImpl(project.getID(), ProjectEvent.Operation.PROJECT_DEACTIVATED);
                event.setAttribute("DEACTIVATE_SCHEDULE_ENTRIES", deactivateScheduleEntries);
                getEventManager().fireEvent(event);
            }

            saveProjects();
            unregisterProjectStoresStatisticBean(project);
        }

        return project;
    }

    private ServerRepositoryManager getRepositoryManager() {
        return getManager(ServerRepositoryManager.class);
    }

    /**
     * Reads the newest stored content of the named custom property; both null and empty content
     * come back as null, which is how removeProperty's empty legacy revision reads.
     */
    @Override
    public Object getProperty(final long projectId, final String name) {
        try {
            final RepositoryManager repositoryManager = getRepositoryManager();

            final String content = repositoryManager.getLatestContentString(0, Type.createType(Types.PROJECT_CUSTOM_PROPERTIES, name), projectId);

            // The stored text is XML produced by XmlSerializer.toXml in setProperty and is turned
            // back into the original object.
            return content == null || content.isEmpty() ? null : XmlSerializer.fromXml(content);

        } catch (IOException e) {
            throw new DataAccessException(e);
        }
    }

    /**
     * Deletes the property's revision-1 file and, when a later revision exists, writes an empty
     * revision over it and cleans up revisions in the background.
     */
    @Override
    public void removeProperty(final long projectId, final long userId, final String name) {
        // This property name is refused by both removeProperty and setProperty.
        if ("RepositoryViewerChange".equals(name)) {
            throw new IllegalArgumentException("remove of property '" + name + "' is not allowed");
        }

        try {
            final RepositoryManager repositoryManager = getRepositoryManager();

            // Properties are kept in the repository under revision 1; the 0 passed first to
            // repository calls here is the same in all property and statistics access.
            final Revision revision = repositoryManager.getRevision(0, 1L);

            final Type type = Type.createType(Types.PROJECT_CUSTOM_PROPERTIES, name);
            final de.galbevo.storage.File file = repositoryManager.getFile(0, revision.getId(), type, projectId);
            if (file != null) {
                repositoryManager.deleteFile(0, file);
            }

            // A file whose latest revision is above 1 counts as legacy storage; writing an empty
            // revision makes getProperty return null for it.
            final de.galbevo.storage.File legacyFile = getLegacyPropertyFile(repositoryManager, type, projectId);
            if (legacyFile != null) {
                // Revision cleanup runs on the ExecutionManager's default queue, so it may still
                // be running after this method returns.
                repositoryManager.setContent(0, legacyFile, new byte[0]); // create empty revision
                cleanProjectPropertyRevisions(type, projectId);
            }

        } catch (IOException e) {
            throw new DataAccessException(e);
        }
    }

    /**
     * Serializes value to XML, writes it into the revision-1 file and, if later revisions exist,
     * also writes it into the latest one so reads of the newest content agree.
     */
    @Override
    public void setProperty(final long projectId, final long userId, final String name, final Object value) {
        if ("RepositoryViewerChange".equals(name)) {
            throw new IllegalArgumentException("setting of property '" + name + "' is not allowed");
        }

        try {
            final RepositoryManager repositoryManager = getRepositoryManager();

            final Revision revision = repositoryManager.getRevision(0, 1L);

            final Type type = Type.createType(Types.PROJECT_CUSTOM_PROPERTIES, name);
            // getCreateFile creates the property file on first use, so setting a new name needs no
            // separate create step.
            final de.galbevo.storage.File file = repositoryManager.getCreateFile(0, revision.getId(), type, projectId);

            final String xml = XmlSerializer.toXml(value);
            repositoryManager.setContent(0, file, xml);

            // Without this overwrite, getProperty would still return an older value from the
            // legacy revision.
            final de.galbevo.storage.File legacyFile = getLegacyPropertyFile(repositoryManager, type, projectId);
            if (legacyFile != null) {
                repositoryManager.setContent(0, legacyFile, xml); // overwrite legacy revision
                cleanProjectPropertyRevisions(type, projectId);
            }

        } catch (IOException e) {
            throw new DataAccessException(e);
        }
    }

    private EventManager getEventManager() {
        return getHost().getManager(EventManager.class);
    }

    /**
     * Deletes an inactive project for good: removes it from the maps and statistics cache, unlocks
     * it, saves the list, fires the event, then deletes its preview, staging and project
     * directories.
     */
    public void deleteProject(long projectID, long sessionId) {
        getHost().getManager(LockManager.class).checkLock(projectID, projectID, sessionId);

        ProjectDTO project = _projectIdMap.get((Long) projectID);
        if (project == null) {
            return;
        }

        getHost().getManager(LockManager.class).checkLock(projectID, projectID, sessionId);

        // Active projects must be deactivated first; the lock check above has already run when
        // this aborts.
        if (project.isActive()) {
            //noinspection HardCodedStringLiteral
            throw new IllegalStateException("project '" + project.getName() + "' is still active - delete aborted");
        }

        //noinspection HardCodedStringLiteral
        Logging.logInfo("deleting project '" + project.getName() + "' (" + project.getID() + "), session=" + sessionId + " ...", LOGGER);

        final WebServerManager webServerManager = getHost().getManager(WebServerManager.class);

        // Paths are worked out while the DTO is still fully set up, before the project is removed
        // from the maps.
        final File previewDir = new File(AccessImplUtil.getPreviewPath(webServerManager, project));
        final File generationDir = new File(AccessImplUtil.getStagingPath(webServerManager, project));

        // Removed from all indexes before the files go, so lookups fail for this ID while the
        // directories are being deleted.
        _projectNameMap.remove(project.getName());
        _projectIdMap.remove(project.getID());
        _statIdMap.remove(project.getID());
        removeUuid(project);

        // The project lock is released even though the project no longer exists in the maps.
        getHost().getManager(LockManager.class).unlock(projectID, projectID, sessionId);

        unregisterProjectStoresStatisticBean(project);
        saveProjects();

        getEventManager().fireEvent(new ProjectEventImpl(project.getID(), ProjectEvent.Operation.PROJECT_DELETED));

        // wipe preview and staging directories
        FileUtilities.deleteTree(previewDir);
        FileUtilities.deleteTree(generationDir);

        File projectDir = new File(getHost().getBaseDir(), getProjectPath(project.getID()));
        // If deletion fails, the directory is left behind; since the ID is no longer loaded,
        // deleteObsoleteProjectDirectories removes it later.
        if (!FileUtilities.deleteTree(projectDir)) {
            Logging.logWarning("Unable to delete project directory '" + projectDir + "', obsolete directory will be deleted on next server start", LOGGER);
        }

        Logging.logInfo("project '" + project.getName() + "' (" + project.getID() + ") deleted. - Session=" + sessionId, LOGGER);

        if (AuditLogging.PROJECT.isLoggingEnabled(getManager(ServerManager.class))) {
            try (AuditLogger<Object> logger = AuditLogging.PROJECT.logger()) {
                logger.setAuditDescription("deleted");
                logger.setProjectInformation(ProjectDTOLogger.getProjectInformation(project.getName(), project.getID()));
                logger.log(project);
            }
        }

        // Schedules removal of the deleted project's custom properties on the serial execution
        // queue, so such cleanups run one after another.
        cleanDeletedProjectsProperties();
    }

    /**
     * Unlike deactivation, this changes the stored DTO in place; returns null for an unknown ID
     * and throws NoProjectsLeftException when the active count is at the limit.
     */
    @Override
    public ProjectDTO activateProject(long projectID) throws NoProjectsLeftException {
        ProjectDTO project = _projectIdMap.get((Long) projectID);

        if (project == null) {
            return null;
        }

        // The limit check also runs for a project that is already active, so calling this on an
        // active project at the limit fails too.
        if ((maxProjects > 0) && (getActiveProjectCount() >= maxProjects)) {
            throw new NoProjectsLeftException(maxProjects);
        }

        final File projectDir = new File(getHost().getBaseDir(), getProjectPath(project.getID()));
        // Activation needs the project directory; without it the project is dropped from the maps
        // instead.
        if (projectDir.isDirectory()) {
            Logging.logInfo("activating project " + project.getName() + ", id = " + project.getID(), ProjectManager.class);
            // Setting active and bumping the revision together makes clients with the old revision
            // see a mismatch when locking.
            project.setActive(true);
            project.setRevisionId(project.getRevisionId() + 1L);

            saveProjects();
            registerProjectStoresStatisticBean(project);

            getEventManager().fireEvent(new ProjectEventImpl(projectID, ProjectEvent.Operation.PROJECT_ACTIVATED));

            return project;

        } else {
            final String s = "Cannot activate project '" + project.getName() + "' / '" + project.getDescription()
                + "', id = " + project.getID() + ":\ndirectory " + projectDir.getAbsolutePath() + " does not exist!";

            Logging.logError(s, LOGGER);

            // A project whose directory is gone is dropped from memory, and the save removes it
            // from projects.xml, before AccessRuntimeException is thrown.
            _projectNameMap.remove(project.getName());
            _projectIdMap.remove(project.getID());
            removeUuid(project);

            saveProjects();
            throw new AccessRuntimeException(s);
        }
    }

    /**
     * Replaces a project with a client-edited copy after checking that the ID exists and that the
     * name and UUID are not used by another project; returns the stored copy.
     */
    @Override
    public ProjectDTO saveProjectChanges(ProjectDTO changedProject) {
        // Cloned so later edits the caller makes to its own object do not reach the stored DTO.
        changedProject = changedProject.clone();

        final ProjectDTO unchangedProject = _projectIdMap.get(changedProject.getID());
        if (unchangedProject == null) {
            throw new IllegalArgumentException("Project " + changedProject.getID() + " does not exists on server!");
        }

        // Fetched before the new DTO is stored, so the counter is loaded from the old DTO if it
        // was not cached yet.
        final AtomicLong projectIdCounter = _projectIdCounters.get(changedProject.getID());

        final String changedProjectName = changedProject.getName();
        ProjectDTO projectDTO = _projectNameMap.get(changedProjectName);

        // Keeping the same name or taking a name only this project holds passes; a name used by
        // another project ID is rejected.
        if (projectDTO != null && projectDTO.getID() != unchangedProject.getID()) {
            throw new IllegalArgumentException("A project with name '" + changedProjectName + "' already exists!");
        }

        // A UUID used by another project is rejected here, before any map is changed.
        final ProjectDTO uuidOwner = changedProject.getUuid() == null ? null : _projectUuidMap.get(changedProject.getUuid());
        if (uuidOwner != null && uuidOwner.getID() != changedProject.getID()) {
            throw new IllegalArgumentException("UUID " + changedProject.getUuid() + " is already used by project '" + uuidOwner.getName() + "' (ID=" + uuidOwner.getID() + ")!");
        }

        // The revision comes from the server copy, not the client copy: stored revision 4 gives 5
        // whatever the client sent.
        changedProject.setRevisionId(unchangedProject.getRevisionId() + 1L);
        checkProjectUsers(changedProject);
        // The live counter value replaces whatever counter the client's copy holds, so IDs already
        // handed out by getNextProjectID are not reused.
        changedProject.setProjectIdCounter(projectIdCounter.get());

        // The old name is removed first, so a rename leaves no entry under the previous name.
        _projectNameMap.remove(unchangedProject.getName());
        _projectNameMap.put(changedProjectName, changedProject);

        _projectIdMap.put(changedProject.getID(), changedProject);
        removeUuid(unchangedProject);
        // With unifyUuid false, a clash throws instead of picking a new UUID, matching the check
        // above.
        putUuid(changedProject, false);

        // Marked so the save task rewrites this project's own project.xml along with projects.xml.
        _unsavedProjects.add(changedProject.getID());
        saveProjects();

        getEventManager().fireEvent(new ProjectEventImpl(changedProject.getID(), ProjectEvent.Operation.PROJECT_CHANGED));

        if (AuditLogging.PROJECT_PROPERTIES.isLoggingEnabled(getManager(ServerManager.class))) {
            try (AuditLogger<ProjectDTO> logger = AuditLogging.PROJECT_PROPERTIES.logger()) {
                logger.setAddedRemovedUsersInformation(ProjectUsersLogger.getAddedRemovedUsersInformation(getManager(UserManager.class), unchangedProject, changedProject));
                logger.setAddedRemovedGroupsInformation(ProjectGroupsLogger.getAddedRemovedGroupsInformation(unchangedProject, changedProject));
                logger.log(new ProjectDTO[]{unchangedProject, changedProject});
            }
        }

        return changedProject;
    }

    /**
     * Absolute form under _projectsDir; gives the same directory as baseDir plus getProjectPath,
     * but needs startManager to have set _projectsDir.
     */
    @Override
    public File getProjectDir(long projectId) {
        return new File(_projectsDir, "project_" + projectId);
    }

    /**
     * Relative to the server base directory; callers join it with getHost().getBaseDir().
     */
    @Override
    public String getProjectPath(long projectId) {
        //noinspection HardCodedStringLiteral
        return "data" + File.separator + "projects" + File.separator + "project_" + projectId;
    }

    /**
     * Only checks that import.log exists in the project directory.
     */
    @Override
    public boolean hasImportLog(long projectId) {
        File importLog = new File(getHost().getBaseDir(), getProjectPath(projectId) + File.separatorChar + "import.log");
        return importLog.exists();
    }

    /**
     * Splits import.log into entries: a line beginning with a dd.dd.dddd digit pattern starts an
     * entry, and other lines belong to the entry before them.
     */
    @Override
    public List<LogEntryImport> getImportLog(long projectId) throws IOException {
        File importLog = new File(getHost().getBaseDir(), getProjectPath(projectId) + File.separatorChar + "import.log");

        BufferedReader reader = null;
        List<String> tmpList = new ArrayList<>();

        try {
            reader = new BufferedReader(new FileReader(importLog));

            // The reader is closed in the finally block even when reading fails, and the
            // IOException still reaches the caller.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Example: lines A (matches), B (does not), C (matches) give two entries, "A\nB"
                // and "C".
                if (line.matches("^\\d{2}\\.\\d{2}\\.\\d{4}.*$")) {
                    tmpList.add(line);
                } else {
                    // Lines before the first matching line have no entry to join and are dropped,
                    // because lastIndex is -1 then.
                    final int lastIndex = tmpList.size() - 1;
                    if (lastIndex > -1) {
                        final String lastString = tmpList.get(lastIndex);
                        tmpList.set(lastIndex, lastString + '\n' + line);
                    }
                }
            }

        } finally {
            IoUtil.safeClose(reader);
        }

        List<LogEntryImport> logLineList = new ArrayList<>();

        for (final String entryMessage : tmpList) {
            logLineList.add(new LogEntryImport(entryMessage));
        }

        return logLineList;
    }

    /**
     * Returns the cached statistics DTO, loading it from the repository on first access; when two
     * threads load at once, putIfAbsent keeps the first one stored and both return it.
     */
    @Override
    public ProjectStatisticDTO getProjectStatistic(long projectId) {
        ProjectStatisticDTO ps = _statIdMap.get(projectId);
        if (ps == null) {

            Map<String, Object> statistic = loadProjectStatistic(projectId);

            ps = new ProjectStatisticDTO(projectId, statistic);

            // The DTO built by the losing thread is discarded, so every caller updates the same
            // object.
            final ProjectStatisticDTO previousCached = _statIdMap.putIfAbsent(projectId, ps);
            if (previousCached != null) {
                return previousCached;
            }
        }

        return ps;
    }

    /**
     * Reads site store variables: names starting with cms.projectroot. give project names, and
     * cms.projectname. variables give aliases that replace those names.
     */
    public List<String> getRelatedProjectList(Long projectID) {
        final List<String> names = new ArrayList<>();
        final Map<String, String> aliases = new HashMap<>();

        final ServerStoreManager storeManager = (ServerStoreManager) getHost().getManager(StoreManager.class);
        final SiteStoreRoot siteStore = (SiteStoreRoot) storeManager.getAccessStore(projectID, Store.Type.SITESTORE.getName(), false);
        final Data data = siteStore.getData();

        for (String varname : data.getVariableNames()) {

            // Both prefixes are 16 characters long, so substring(16) yields the part after the
            // prefix, e.g. "cms.projectroot.shop" gives "shop".
            if (varname.startsWith("cms.projectroot.")) {
                // save project name
                String pname = varname.substring(16);
                names.add(pname);
                continue;
            }

            // An alias is kept only when both the name part and the editor value are non-empty.
            if (varname.startsWith("cms.projectname.")) {
                // alias for project name
                String pname = varname.substring(16);
                // The value is taken from the variable's editor and converted with toString.
                String pvalue = data.get(varname).getEditor().getValue().toString();
                if ((pname != null) && (pname.length() > 0)
                    && (pvalue != null) && (pvalue.length() > 0)) {
                    aliases.put(pname, pvalue);
                }
            }
        }

        // rename alias
        for (Map.Entry<String, String> entry : aliases.entrySet()) {
            // Example: names [shop, blog] with alias shop to "Shop Main" give [blog, Shop Main]; a
            // replaced name moves to the end of the list.
            if (names.contains(entry.getKey())) {
                names.remove(entry.getKey());
                names.add(entry.getValue());
            }
        }

        return names;
    }

    /**
     * The limit is static and shared by all manager instances; 0 or less means unlimited.
     */
    public int getMaxProjects() {
        return maxProjects;
    }

    /**
     * Same result as projectExists; true for inactive projects too.
     */
    public boolean exists(long projectID) {
        return _projectIdMap.get(projectID) != null;
    }

    /**
     * Changes the stored DTO in place and bumps its revision; only projects.xml is rewritten,
     * because the project is not marked in _unsavedProjects.
     */
    @Override
    public void updateVersionInfo(long projectID) {
        ProjectDTO project = _projectIdMap.get(projectID);

        if (project != null) {
            project.updateVersion();
            project.setRevisionId(project.getRevisionId() + 1L);

            getEventManager().fireEvent(new ProjectEventImpl(project.getID(), ProjectEvent.Operation.PROJECT_CHANGED));
            saveProjects();
        }
    }

    /**
     * Returns null for an unknown project; otherwise the result of the project check.
     */
    public String checkProject(long projectID) throws CMSException {

        ProjectDTO project = _projectIdMap.get(projectID);

        String result = null;

        if (project != null) {
            result = ProjectChecker.checkProject(getHost(), project);
        }

        return result;
    }

    /**
     * Hands out the next per-project ID; the new counter value is written to disk only by the next
     * save, via _unsavedProjects.
     */
    @Override
    public long getNextProjectID(long projectId) {
        AtomicLong counter = _projectIdCounters.get(projectId);
        // Example: a counter at 10 returns 11 and stays at 11; the increment is atomic, so
        // concurrent callers get distinct values.
        long nextId = counter.incrementAndGet();
        _unsavedProjects.add(projectId);
        saveProjects();

        return nextId;
    }

    /**
     * Reads without incrementing; for a project not yet cached, this creates the counter from the
     * stored DTO value.
     */
    @Override
    public long getCurrentProjectID(long projectId) {
        AtomicLong counter = _projectIdCounters.get(projectId);
        return counter.get();
    }

    /**
     * Locks the project for a session only if the client's revision matches the server's;
     * otherwise it throws, as set out below.
     */
    public void lockProject(long projectID, long sessionID, long revisionId, boolean changed) throws LockedException, ProjectRevisionMismatchException {
        final ProjectDTO project = getProject(projectID);
        if (project == null) {
            throw new IllegalArgumentException("invalid project Id:'" + projectID + '\'');
        }

        // A client whose copy is out of date either gets ConcurrentChangeException with no lock
        // taken (it has edits) or gets the lock plus ProjectRevisionMismatchException carrying the
        // current DTO.
        if (project.getRevisionId() != revisionId) {
            if (changed) {
                throw new ConcurrentChangeException("project id=" + projectID + " was changed on the server");
            } else {
                // In the mismatch case the lock is taken before throwing, so the session holds the
                // lock although the call ends in an exception, and no PROJECT_LOCKED event is
                // fired.
                getHost().getManager(LockManager.class).lock(projectID, projectID, LockManager.LockType.PROJECT, sessionID);
                throw new ProjectRevisionMismatchException(project);
            }
        } else {
            getHost().getManager(LockManager.class).lock(projectID, projectID, LockManager.LockType.PROJECT, sessionID);
            getEventManager().fireEvent(new ProjectEventImpl(projectID, ProjectEvent.Operation.PROJECT_LOCKED));
        }
    }

    /**
     * Releases the session's project lock and always fires PROJECT_UNLOCKED afterwards.
     */
    public void unlockProject(long projectID, long sessionID) {
        getHost().getManager(LockManager.class).unlock(projectID, projectID, sessionID);
        getEventManager().fireEvent(new ProjectEventImpl(projectID, ProjectEvent.Operation.PROJECT_UNLOCKED));
    }

    /**
     * Opens the first logo.* file in the project directory; returns null when there is none or it
     * is empty, and throws if the directory is missing.
     */
    @Override
    public InputStream getProjectLogo(final long projectID) throws IOException {

        final File projectDir = new File(getHost().getBaseDir(), getProjectPath(projectID));

        if (projectDir.isDirectory()) {
            // File.listFiles gives no fixed order, so if several logo files exist, which one is
            // used is not defined.
            final File[] files = projectDir.listFiles(new PrefixFilenameFilter("logo.", true));

            // An empty file counts as no logo, which matches removeProjectLogo truncating files it
            // cannot delete.
            if (files.length > 0 && files[0].length() > 0) {
                return new FileInputStream(files[0]);
            } else {
                return null;
            }
        }

        throw new IllegalArgumentException("project directory not found!");
    }

    public boolean hasProjectLogo(final long projectID) {

        final File projectDir = new File(getHost().getBaseDir(), getProjectPath(projectID));

        if (projectDir.isDirectory()) {
            File[] files = projectDir.listFiles(new PrefixFilenameFilter("logo.", true));

            if (files.length > 0 && files[0].length() > 0) {
                return true;
            } else {
                return false;
            }
        }

        throw new IllegalArgumentException("project directory not found!");
    }

    /**
     * Returns the extension with its leading dot, "" for a logo name with no dot, null when no
     * logo file exists, and throws if the project directory is missing.
     */
    @Override
    public String getProjectLogoExtension(final long projectId) throws IOException {

        final File projectDir = new File(getHost().getBaseDir(), getProjectPath(projectId));

        if (projectDir.isDirectory()) {
            final File[] files = projectDir.listFiles(new PrefixFilenameFilter("logo.", true));

            if (files.length > 0) {
                final String name = files[0].getName();
                final int i = name.lastIndexOf('.');

                // Example: "logo.png" gives ".png"; the prefix filter means the name always has a
                // dot, so "" is not reached for a name matching the filter.
                return i == -1 ? "" : name.substring(i);
            } else {
                return null; // no logo
            }
        }

        throw new IllegalArgumentException("project directory for project " + projectId + " not found!");
    }

    /**
     * Removes any existing logo first, then writes the stream to logo.<extension>; a leading dot
     * in the extension is dropped, so ".png" and "png" both give logo.png.
     */
    @Override
    public void setProjectLogo(final long projectId, final InputStream data, final String extension) throws IOException {
        removeProjectLogo(projectId); // delete logo

        // set new logo
        final File projectDir = new File(getHost().getBaseDir(), getProjectPath(projectId));

        if (projectDir.isDirectory()) {
            // A null extension would throw NullPointerException here.
            final File logoFile = new File(projectDir, "logo." + (extension.startsWith(".") ? extension.substring(1) : extension));
            // The canonical parent must be the project directory itself, so an extension with path
            // segments that would place the file elsewhere is refused.
            final File logoParent = logoFile.getCanonicalFile().getParentFile();
            if (logoParent == null || !logoParent.equals(projectDir.getCanonicalFile())) {
                throw new IllegalArgumentException("invalid logo extension '" + extension + "' for project " + projectId);
            }
            FileUtilities.copyStream(data, new FileOutputStream(logoFile), true);
        } else {
            throw new IllegalArgumentException("project " + projectId + " not found!");
        }
    }

    /**
     * Returns true if at least one logo.* file was found; throws IllegalArgumentException if the
     * project directory does not exist.
     */
    @Override
    public boolean removeProjectLogo(long projectId) {
        final File projectDir = new File(getHost().getBaseDir(), getProjectPath(projectId));

        if (projectDir.isDirectory()) {
            boolean result = false;
            final File[] files = projectDir.listFiles(new PrefixFilenameFilter("logo.", true));

            for (final File file : files) {
                // A file that cannot be deleted is opened for writing with append false, which
                // truncates it to zero length, so the logo readers treat it as absent.
                if (!file.delete()) { // delete current image
                    FileOutputStream fout = null;

                    try {
                        // If even opening fails, the error is ignored and the file stays as it
                        // was.
                        fout = new FileOutputStream(file, /* append = */ false);
                    } catch (FileNotFoundException ignored) {
                    } finally {
                        IoUtil.saveClose(fout);
                    }
                }

                // Set for each found file, whether or not deletion or truncation worked.
                result = true;
            }

            return result;
        }

        throw new IllegalArgumentException("project " + projectId + " not found!");
    }

    /**
     * Size of the whole project directory tree as reported by FileUtilities.getDirSize.
     */
    @Override
    public long getProjectHDDSize(long projectId) {
        return FileUtilities.getDirSize(new File(getHost().getBaseDir(), getProjectPath(projectId)));
    }

    @Override
    public String getName() {
        //noinspection HardCodedStringLiteral
        return "ProjectManager";
    }

    /**
     * Updates statistics only when a session is bound to a project; sessions whose user ID is 0
     * are not counted.
     */
    @Override
    public void onEvent(SessionEvent event) {
        if (event.getOperation() == SessionEvent.Operation.SESSION_BIND) {
            final ProjectStatisticDTO statistic = getProjectStatistic(event.getProjectId());
            final SessionManager sessionManager = getHost().getManager(SessionManager.class);
            final Session session = sessionManager.getSession(event.getSessionId());
            if (session != null) {
                long userId = session.getUser().getId();
                // For a real user, the last-access date is set, the user is added and the peak
                // session count is updated.
                if (userId != 0) {
                    statistic.setLastAccessed(new Date());
                    statistic.addUser(userId);
                    int sessionCount = 0;
                    // Counts live sessions bound to this project with a non-zero user; e.g. three
                    // bound sessions, one of them with user 0, give 2.
                    for (Session s : sessionManager.getSessions()) {
                        if (s != null && s.isBoundToProject() && s.getProjectId() == event.getProjectId() && s.getUser().getId() != 0) {
                            sessionCount++;
                        }
                    }
                    // The statistics DTO decides whether the new count is a new maximum; saving is
                    // then requested.
                    statistic.updateMaxSessions(sessionCount);
                    saveProjectStatistics();
                }
            }
        }
    }

    @Override
    public boolean projectExists(Long projectId) {
        return _projectIdMap.containsKey(projectId);
    }

    /**
     * Every getManager call here goes through the host.
     */
    @Override
    public <T> T getManager(Class<T> managerClass) {
        return getHost().getManager(managerClass);
    }

    /**
     * Uses the serial queue, so cleanups of deleted projects' properties do not overlap.
     */
    private void cleanDeletedProjectsProperties() {
        getManager(ExecutionManager.class).execute(new DeletedProjectsPropertiesCleaner(this),
                                                   "ProjectManager-" + DeletedProjectsPropertiesCleaner.class.getSimpleName(), ExecutionManager.Queue.SERIAL);
    }

    /**
     * Uses the default queue; the cleaner gets this manager as host along with the property type
     * and project ID.
     */
    private void cleanProjectPropertyRevisions(Type type, long id) {
        getManager(ExecutionManager.class).execute(new ProjectPropertyRevisionsCleaner(this, type, id),
                                                   "ProjectManager-" + ProjectPropertyRevisionsCleaner.class.getSimpleName(), ExecutionManager.Queue.DEFAULT);
    }

    /**
     * Returns the newest property file only if its revision is above 1, i.e. stored outside the
     * revision-1 scheme; otherwise null.
     */
    private de.galbevo.storage.File getLegacyPropertyFile(RepositoryManager repositoryManager, Type type, long id) throws IOException {
        final de.galbevo.storage.File file = repositoryManager.getLatestFile(0, type, id);

        // Example: a file whose latest revision is 1 yields null, one at revision 3 is returned.
        if (file != null && file.getRevisionId() > 1L) {
            return file;
        }

        return null;
    }

    /**
     * Returns the stored statistics map, or null if none is stored or the content is empty; the
     * DTO constructor receives that null for new projects.
     */
    private Map<String, Object> loadProjectStatistic(long projectId) {
        try {
            ServerRepositoryManager repositoryManager = getRepositoryManager();
            de.galbevo.storage.File file = repositoryManager.getLatestFile(0, Type.createType(Types.PROJECT_CUSTOM_PROPERTIES, STATISTIC_PROPERTY), projectId);
            if (file == null) {
                return null;
            }

            // Statistics stored in a later revision are first copied into revision 1 and the extra
            // revisions are removed in the background, so from then on only revision 1 is used.
            if (file.getRevisionId() > 1L) {
                final String content = repositoryManager.getContentString(0, file.getRevisionId(), file.getType(), projectId);

                // getCreateFile makes the revision-1 file if it does not exist yet, and setContent
                // then overwrites it.
                de.galbevo.storage.File file2 = repositoryManager.getCreateFile(0, 1L,
                                                                                Type.createType(Types.PROJECT_CUSTOM_PROPERTIES, STATISTIC_PROPERTY),
                                                                                projectId);

                repositoryManager.setContent(0, file2, content); // create or overwrite initial revision

                // The cleaner runs on a separate task, so later revisions may still exist while
                // the content below is read.
                getManager(ExecutionManager.class).execute(new ProjectStatisticCleaner(repositoryManager, projectId), "ProjectManager");
            }

            // Always reads revision 1, which after the copy above holds the newest values.
            final String content = repositoryManager.getContentString(0, 1L, file.getType(), projectId);

            //noinspection unchecked
            return content == null || content.length() <= 0 ? null : (Map<String, Object>) XmlSerializer.fromXml(content);

        } catch (IOException e) {
            throw new DataAccessException(e);
        }
    }

    /**
     * Writes the map as XML into the revision-1 statistics file; called only from
     * SaveProjectStatistics.
     */
    private void saveProjectStatistic(long projectId, Map<String, Object> statistic) {
        final RepositoryManager repositoryManager = getRepositoryManager();
        final String xml = XmlSerializer.toXml(statistic);

        try {
            // Writing always targets revision 1, matching how loadProjectStatistic reads, so no
            // new revisions build up.
            final de.galbevo.storage.File file = repositoryManager.getCreateFile(0, 1L, Type.createType(Types.PROJECT_CUSTOM_PROPERTIES, STATISTIC_PROPERTY),
                                                                                 projectId);
            repositoryManager.setContent(0, file, xml); // create or overwrite initial revision

        } catch (IOException e) {
            throw new DataAccessException(e);
        }
    }

    /**
     * Writes project.xml for each project marked unsaved, then the full list to projects.xml; an
     * IOException is logged as fatal and not rethrown.
     */
    void saveProjectsXml() {
        try {
            final List<ProjectDTO> projects = new ArrayList<>(_projectIdMap.values());

            // save unsaved projects
            for (ProjectDTO project : projects) {
                // remove returns true only if the ID was marked, so each project is written once
                // per mark even if it is marked again during this run.
                if (_unsavedProjects.remove(project.getID())) {
                    // getIfSet does not create a counter, so projects whose counter was never used
                    // keep the value already in the DTO.
                    AtomicLong counter = _projectIdCounters.getIfSet(project.getID());
                    if (counter != null) {
                        project.setProjectIdCounter(counter.get());
                    }
                    saveOwnProjectXml(project);
                }
            }

            // Password properties need this context while the list is serialized; it is removed in
            // the finally block even if saving fails.
            PasswordPropertyContext.init(getManager(ServerServerManager.class));
            try {
                XmlSerializer.save(projects, _projectsDir.getAbsolutePath() + File.separator + "projects.xml", true);
            } finally {
                PasswordPropertyContext.remove();
            }
        } catch (IOException e) {
            //noinspection HardCodedStringLiteral
            Logging.logFatal("save projects failed - " + e, e, LOGGER);
        }
    }

    /**
     * Saves {@code project} into the project dir.
     * Fails if the project directory does not exist.
     *
     * @param project the project DTO to be saved
     */
    void saveOwnProjectXml(ProjectDTO project) {
        // Set up per call, so this can run on its own, not only from saveProjectsXml.
        PasswordPropertyContext.init(getManager(ServerServerManager.class));
        try {
            final File file = new File(getHost().getBaseDir(), getProjectPath(project.getID()) + File.separatorChar + "project.xml");
            XmlSerializer.save(project, file.getAbsolutePath(), false);
        } catch (IOException e) {
            //noinspection HardCodedStringLiteral
            Logging.logError("save project copy failed for project id=" + project.getID() + " - " + e, e, LOGGER);
        } finally {
            PasswordPropertyContext.remove();
        }
    }

    /**
     * Removes the map entry by UUID without checking which project owns it; callers pair this with
     * putUuid so the index stays in step.
     */
    private void removeUuid(ProjectDTO project) {
        final UUID uuid = project.getUuid();
        if (uuid != null) {
            _projectUuidMap.remove(uuid);
        }
    }

    /**
     * Indexes the project under its UUID; a project without a UUID is left out of the index.
     */
    private void putUuid(ProjectDTO project, boolean unifyUuid) {
        final UUID uuid = project.getUuid();
        if (uuid != null) {
            final ProjectDTO existing = _projectUuidMap.get(uuid);
            if (existing != null && existing.getID() != project.getID()) {
                final String message = "UUID " + uuid + " is already used by project '" + existing.getName() + "' (ID=" + existing.getID() + ")!";

                // With unifyUuid false, used when saving client changes, a clash with another
                // project is an error.
                if (!unifyUuid) {
                    throw new IllegalArgumentException(message);
                }
                // Otherwise, used at load, create and deactivate, the project gets a new random
                // UUID, which changes the DTO passed in.
                final UUID newUuid = UUID.randomUUID();
                Logging.logWarning(message + " Creating new random UUID " + newUuid + " for project '" + project.getName() + "' (ID=" + project.getID() + ").", LOGGER);
                project.setUuid(newUuid);
                _projectUuidMap.put(newUuid, project);
            } else {
                _projectUuidMap.put(uuid, project);
            }
        }
    }

    /**
     * Writes the project list and unsaved project copies to disk.
     */
    private class SaveProjects implements Runnable {

        /**
         * Synchronized on the task object, so two runs of the same task never write the files at
         * the same time.
         */
        @Override
        public synchronized void run() {
            saveProjectsXml();
        }
    }

    /**
     * Stores changed project statistics in the repository.
     */
    private class SaveProjectStatistics implements Runnable {

        /**
         * Synchronized so overlapping runs do not write the same statistics twice at once.
         */
        @Override
        public synchronized void run() {
            // Iterates the concurrent map, so statistics added during the run may or may not be
            // included.
            for (Map.Entry<Long, ProjectStatisticDTO> statisticEntry : _statIdMap.entrySet()) {
                final Long projectId = statisticEntry.getKey();
                final ProjectStatisticDTO statistic = statisticEntry.getValue();
                // only save changed statistics
                if (statistic.hasChanged()) {
                    // set changed flag false before saving to avoid loosing modifications between operations
                    statistic.setChanged(false);
                    saveProjectStatistic(projectId, statistic.getMap());
                }
            }
        }
    }

    /**
     * Deletes the statistic property revisions of a project above the initial revision.
     */
    private static class ProjectStatisticCleaner implements Runnable, FileListener {

        /**
         * The type is fixed to the statistics property, so only those files are deleted.
         */
        private final ServerRepositoryManager _repositoryManager;
        private final long _projectId;
        private final Type _type;

        /**
         * Holds only the repository manager and project ID, so it needs no reference to the
         * project manager.
         */
        ProjectStatisticCleaner(ServerRepositoryManager repositoryManager, long projectId) {
            _repositoryManager = repositoryManager;
            _projectId = projectId;
            _type = Type.createType(Types.PROJECT_CUSTOM_PROPERTIES, STATISTIC_PROPERTY);
        }

        @Override
        public void run() {
            try {
                _repositoryManager.iterateFiles(0, _projectId, _type, this);
            } catch (IOException e) {
                //noinspection HardCodedStringLiteral
                Logging.logError("Error iterating project statistic properties - " + e, e, LOGGER);
            }
        }

        /**
         * Returns true to keep iterating; files of other types or at revision 1 are kept.
         */
        @Override
        public boolean nextFile(final de.galbevo.storage.File file) throws IOException {
            // delete orphaned revision
            if (file.getType().equals(_type) && file.getRevisionId() > 1L) {
                _repositoryManager.deleteFile(0, file);
            }

            return true;
        }
    }

    /**
     * Basic JMX interface, registered when the feature switch is off.
     */
    public interface ManagerMBean {

        @ApiDoc(comment = "Count of activated projects", since = "5.2.406")
        int getProjectCount();
    }

    /**
     * Inner class so the bean reads the live active count of this manager.
     */
    public class Manager implements ManagerMBean {

        @Override
        public int getProjectCount() {
            return getActiveProjectCount();
        }
    }

    /**
     * Extended JMX interface, registered instead of the basic one when the feature switch is on.
     */
    public interface ManagerMBeanExt {

        @ApiDoc(comment = "Count of activated projects", since = "5.2.406")
        int getProjectCount();

        @ApiDoc(comment = "Get a collection of existing project infos on this FirstSpirit server", since = "5.2.801")
        CompositeData[] getProjectInfos();
    }

    /**
     * Inner class bound to this manager instance.
     */
    public class ManagerExt implements ManagerMBeanExt {

        @Override
        public int getProjectCount() {
            return getActiveProjectCount();
        }

        /**
         * Builds one CompositeData per loaded project from getAllProjects.
         */
        @Override
        public CompositeData[] getProjectInfos() {

            // getAllProjects can deactivate projects beyond the limit, so reading this bean
            // attribute can deactivate projects.
            final List<ProjectDTO> projectDTOS = getAllProjects();

            return CompositeDataFactory.from(projectDTOS).toArray(new CompositeData[projectDTOS.size()]);
        }
    }

    /**
     * Builds JMX composite data for project rows by collecting item names and values in pairs and
     * handing them to CompositeDataSupport.
     */
    public static class CompositeDataFactory {

        private static final String PROJECT_NAME = "Project Name";
        private static final String PROJECT_ID = "Project ID";
        private static final String PROJECT_ACTIVE = "Project Active";
        private static final String QUOTA_HDD = "Quota HDD";
        private static final String QUOTA_PAGES = "Quota Pages";
        private static final String LANGUAGES = "Languages";
        private static final String GROUPS_COUNT = "Group Count";
        private static final String USERS_COUNT = "User Count";

        /**
         * Shared open type describing all eight items; the names here must match those passed to
         * addValue, and each value must match its declared open type.
         */
        private static final CompositeType COMPOSITE_TYPE;

        /**
         * Each factory holds one row; from() creates a new one per project, so rows never share
         * items.
         */
        private final CompositeType _compositeType;
        private final ArrayList<String> _itemNames = new ArrayList<>();
        private final ArrayList<Object> _itemValues = new ArrayList<>();

        static {
            try {
                // An OpenDataException while building the type is turned into
                // IllegalStateException, which fails class initialization.
                COMPOSITE_TYPE = new CompositeType("ProjectsInfoType",
                        "Information about the existing projects",

                        new String[]{PROJECT_NAME, PROJECT_ID, PROJECT_ACTIVE, QUOTA_HDD, QUOTA_PAGES, LANGUAGES, GROUPS_COUNT, USERS_COUNT},
                        new String[]{"Project Name", "Project ID", "Project Active", "Project HDD Quota", "Project Pages Quota", "Project Languages", "Project Group Count", "Project Users Count"},
                        new OpenType[]{SimpleType.STRING, SimpleType.LONG, SimpleType.BOOLEAN, SimpleType.DOUBLE, SimpleType.DOUBLE, SimpleType.STRING, SimpleType.INTEGER, SimpleType.INTEGER});

            } catch (final OpenDataException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Private so rows are built only through from().
         */
        private CompositeDataFactory(CompositeType compositeType) {
            _compositeType = compositeType;
        }

        /**
         * Converts DTOs in order; an OpenDataException for any project, such as a value of the
         * wrong type, aborts the whole conversion with IllegalStateException.
         */
        static List<CompositeData> from(List<ProjectDTO> projectDTOS) {
            final List<CompositeData> compositeDatas = new ArrayList<>();

            for (ProjectDTO projectDTO : projectDTOS) {
                try {
                    // The group and user counts are boxed Integers and go through the Object
                    // overload, matching the INTEGER items of the type.
                    compositeDatas.add(new CompositeDataFactory(COMPOSITE_TYPE)
                            .addValue(PROJECT_NAME, projectDTO.getName())
                            .addValue(PROJECT_ID, Long.valueOf(projectDTO.getID()))
                            .addValue(PROJECT_ACTIVE, Boolean.valueOf(projectDTO.isActive()))
                            .addValue(QUOTA_HDD, projectDTO.getQuotaHDD())
                            .addValue(QUOTA_PAGES, projectDTO.getQuotaPages())
                            .addValue(LANGUAGES, Arrays.toString(projectDTO.getLanguages().toArray()))
                            .addValue(GROUPS_COUNT, Integer.valueOf(projectDTO.getGroups().size()))
                            .addValue(USERS_COUNT, Integer.valueOf(projectDTO.getUserIds().size()))
                            .createCompositeData());

                } catch (OpenDataException e) {
                    throw new IllegalStateException(e);
                }
            }

            return compositeDatas;
        }

        CompositeDataFactory addValue(String itemName, String itemValue) {
            _itemNames.add(itemName);
            _itemValues.add(itemValue);
            return this;
        }

        CompositeDataFactory addValue(String itemName, Long itemValue) {
            _itemNames.add(itemName);
            _itemValues.add(itemValue);
            return this;
        }

        /**
         * Catch-all overload used for values whose static type matches neither String nor Long;
         * the value is stored unchanged.
         */
        CompositeDataFactory addValue(String itemName, Object itemValue) {
            _itemNames.add(itemName);
            _itemValues.add(itemValue);
            return this;
        }

        /**
         * A primitive double is boxed to Double when added, matching the DOUBLE items of the type.
         */
        CompositeDataFactory addValue(String itemName, double itemValue) {
            _itemNames.add(itemName);
            _itemValues.add(itemValue);
            return this;
        }

        /**
         * CompositeDataSupport checks the collected names and values against the type, so a
         * missing item or wrong value type raises OpenDataException.
         */
        CompositeData createCompositeData() throws OpenDataException {
            return new CompositeDataSupport(_compositeType, _itemNames.toArray(new String[_itemNames.size()]), _itemValues.toArray());
        }

        /**
         * Empties the collected items so the factory could build another row with the same type.
         */
        public void clear() {
            _itemNames.clear();
            _itemValues.clear();
        }
    }
}
