/*
 * Manages server modules packaged as .fsm archives, from install through activation to removal. On
 * start it wipes and recreates a temporary directory and restores the project-to-component usage
 * records from usages.xml, or rebuilds them by scanning project directories. It then loads the
 * built-in system module and each archive in the modules directory, and activates them in
 * dependency order. Activation extracts resources into a per-module temp subdirectory, packs
 * non-jar resources into legacy jars, and rebuilds a shared root class loader plus lazily created
 * per-module loaders whose parent is that root. Install, update and uninstall run synchronized and
 * persist usage and trust state as they change.
 */
package de.galbevo.firstspirit.server.module;

import com.google.common.collect.Maps;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.LogLevel;
import de.galbevo.common.NotAuthorized;
import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.Crc32InputStream;
import de.galbevo.common.io.EmptyOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.io.DefaultServerHandler;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.logging.LogListener;
import de.galbevo.firstspirit.logging.ServerLogging;
import de.galbevo.firstspirit.logging.audit.AuditLogger;
import de.galbevo.firstspirit.logging.audit.AuditLogging;
import de.galbevo.firstspirit.logging.audit.ModuleConfigurationLogger;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ModuleManager.DirType;
import de.galbevo.firstspirit.manager.ProjectAppManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.WebAppManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.ClassScanner;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.Module;
import de.galbevo.firstspirit.module.ResourceVersionInfo;
import de.galbevo.firstspirit.module.ServerEnvironmentImpl;
import de.galbevo.firstspirit.module.WebEnvironment.WebScope;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor.ResourceDescriptor;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.PublicClassDescriptor;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.ServerManagerImpl;
import de.galbevo.firstspirit.server.ServerServerManager;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ModuleEvent;
import de.galbevo.firstspirit.server.event.ModuleEventImpl;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.event.ProjectEventFilter;
import de.galbevo.firstspirit.server.io.ServerConnectionImpl;
import de.galbevo.firstspirit.server.module.security.PolicyParser;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Module manager implementation.
 */
public class ModuleManagerImpl extends AbstractManager implements ServerModuleManager, EventListener<ProjectEvent> {

    // -------------------------------------------------------------------------
    // constants
    // -------------------------------------------------------------------------

    private static final Class<?> LOGGER = ModuleManagerImpl.class;

    /**
     * A usages file without a readable version marker counts as this value. Any version below
     * USAGES_VERSION_WEBEDIT5 makes loadUsages rewrite scope values before deserializing.
     */
    private static final int USAGES_VERSION_UNKNOWN = 0;
    private static final int USAGES_VERSION_WEBEDIT5 = 2; // replaced the text 'WEBEDIT' with 'GLOBAL' and 'WEBEDIT5' with 'WEBEDIT'

    /**
     * The version that saveUsages writes into usages.xml. loadUsages compares a file's version
     * against USAGES_VERSION_WEBEDIT5 to decide whether migration is needed.
     */
    private static final int USAGES_VERSION = USAGES_VERSION_WEBEDIT5;
    /**
     * saveUsages splices the prefix, the number and this suffix in front of the first "<CLASSES>"
     * tag, giving "<!-- VERSION: 2 // DO NOT REMOVE! -->" plus a newline. getUsagesVersion finds
     * the prefix and parses the two characters after it.
     */
    private static final String USAGES_VERSION_PRE = "<!-- VERSION: ";
    private static final String USAGES_VERSION_POST = " // DO NOT REMOVE! -->\n";
    /**
     * The file lives in the modules directory next to the installed .fsm archives, so loadUsages
     * and saveUsages both resolve it through getModulesDir.
     */
    public static final String USAGES_FILE_NAME = "usages.xml";
    /**
     * Used as a folder name under a project directory for the per-scope web app folders, and
     * inside the log tree for web app log folders.
     */
    static final String WEBAPPS_DIR = "webapps";
    /**
     * The Manager MBean is registered under this name at the end of start and removed under the
     * same name during stop.
     */
    private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=ModuleManager";
    /**
     * Used only when no directory was preset through setTempDir: start creates it below the server
     * work dir, and cleanUp deletes that default location before each start.
     */
    private static final String TEMP_DIR_NAME = "ModuleManager";

    // -------------------------------------------------------------------------
    // instance data
    // -------------------------------------------------------------------------
    private File _tempDir;
    /**
     * This object stays the same for the whole manager life; resetClassLoaders and stopManager
     * only replace its delegate. Each module class loader is built with this wrapper as parent, so
     * module code also sees the server-scope resources of all loaded modules.
     */
    private final MutableClassLoader _rootClassLoader;       // @GuardedBy("this")
    /**
     * Maps a module name to its class loader, built on first request from the module's
     * MODULE-scope resources. resetClassLoaders swaps the delegates of existing entries instead of
     * replacing them, so loaders already handed out keep working.
     */
    private final CachingFactory<String, MutableClassLoader> _moduleClassLoaders;

    // contains all loaded modules
    private final ConcurrentMap<String, ModuleInfo> _loadedModules = new ConcurrentHashMap<String, ModuleInfo>(); // MODULE_NAME -> ModuleInfo

    // Maps Module Name to Temp directory
    private final ConcurrentMap<String, String> _modulename2tempdir = new ConcurrentHashMap<String, String>();
    /**
     * Supplies the hex suffix of temp directory names. The start value comes from the clock,
     * masked with 0x7FFFFFFF to keep it non-negative, so names tend to differ between server runs,
     * and each new name takes the next value.
     */
    private final AtomicInteger _installCounter = new AtomicInteger((int) System.currentTimeMillis() & 0x7FFFFFFF);
    /**
     * Looks classes up across the loaders of all loaded modules. resetClassLoaders rebuilds its
     * list, and stopManager empties it.
     */
    private final UnifyingClassLoader _unifiedClassLoader;
    // contains all project module usages
    private final Set<ModuleDependency> _moduleUsages;
    // caches component descriptors by class name
    private final AtomicReference<ConcurrentHashMap<String, Collection<ComponentDescriptor>>> _descriptorCache;
    /**
     * Connection of a dummy session opened at start. Module hooks, usage tracking and project
     * refreshes run through it, and stopManager disconnects it.
     */
    private ServerConnectionImpl _serverConnection;
    /**
     * Maps a module name to its permission entries; isModuleTrusted only checks whether a key
     * exists. loadModuleTrustInfo replaces the whole map at start, and saveModuleTrustInfo writes
     * it back as the "codesourcePermissions" server property.
     */
    private Map<String, List<PolicyParser.PermissionEntry>> _codesourcePermissions;

    // -------------------------------------------------------------------------
    // constructors
    // -------------------------------------------------------------------------
    public ModuleManagerImpl() {
        // The root starts without URLs. Real content arrives once modules are activated and
        // resetClassLoaders installs a new delegate.
        _rootClassLoader = MutableClassLoader.createMutableClassLoader(ExtendedUrlClassLoader.createExtendedUrlClassLoader(new URL[0]));
        // The factory calls createClassLoader only on a cache miss. That path goes through
        // getModuleInfo, so asking for the loader of a module that is not loaded fails with
        // ModuleException.
        _moduleClassLoaders = CachingFactory.create(moduleName -> MutableClassLoader.createMutableClassLoader(createClassLoader(moduleName)));
        _unifiedClassLoader = UnifyingClassLoader.createUnifyingClassLoader();
        // An empty map until start replaces it, so before start no module counts as trusted.
        _codesourcePermissions = new HashMap<String, List<PolicyParser.PermissionEntry>>();
        _moduleUsages = ConcurrentHashMap.newKeySet();
        _descriptorCache = new AtomicReference<ConcurrentHashMap<String, Collection<ComponentDescriptor>>>();
        // Installs the first cache map. Without it the AtomicReference would hold null and the
        // first getComponents call would fail.
        resetDescriptorCache();
    }

    /**
     * Presets the temp directory before start. When it is set, start neither creates it under the
     * work dir nor marks it deleteOnExit, and cleanUp wipes and recreates it. stopManager resets
     * it to null afterwards.
     */
    void setTempDir(final File tempDir) {
        _tempDir = tempDir;
    }

    // -------------------------------------------------------------------------
    // ServerManager
    // -------------------------------------------------------------------------
    @Override
    public String getName() {
        return "ModuleManager";
    }

    @Override
    public Class<?> getManagerInterface() {
        return ModuleManager.class;
    }

    /**
     * Synchronized like stopManager, install and uninstall, so these never overlap. The checked
     * ModuleException from start is rethrown as IllegalStateException because the overridden
     * method declares none.
     */
    @Override
    public synchronized void startManager() {
        try {
            start();
        } catch (final ModuleException e) {
            throw new IllegalStateException("module manager start failed - " + e.getMessage(), e);
        }
    }

    /**
     * The order of steps matters. Usages are loaded and pruned before the project listener is
     * registered. Trust info is read before any ResourceFileInfo is built. The system module goes
     * into the map before the archives of the modules directory. Activation runs only after every
     * archive is loaded, so dependencies between archives can be resolved. The base manager is
     * marked started last, and only if nothing above threw.
     */
    private void start() throws ModuleException {
        if (isStarted()) {
            throw new IllegalStateException("manager already started");
        }

        // Removes leftovers of an earlier run: either the preset temp dir, which is recreated
        // empty, or the default one under the work dir.
        cleanUp();

        // create temporary directory
        if (_tempDir == null) {
            // The default location is the work dir plus TEMP_DIR_NAME, the same path cleanUp
            // deleted just before.
            _tempDir = new File(getManager(ServerManager.class).getWorkDir(), TEMP_DIR_NAME);
            if (!_tempDir.exists() && !_tempDir.mkdirs()) {
                throw new ModuleException("startup: failed creating temp directory '" + _tempDir + "'!");
            }
            // Only a directory created here is registered for deletion at JVM exit; a preset
            // directory is left to the caller.
            _tempDir.deleteOnExit();
        }
        // _tempDir is always set by this point, so only a failing isDirectory check reaches the
        // else branch.
        if (_tempDir != null && _tempDir.isDirectory()) {

            // create modules directory
            final File modulesDir = getModulesDir();
            if (!modulesDir.exists() && !modulesDir.mkdirs()) {
                throw new ModuleException("startup: failed creating modules directory '" + modulesDir + "'!");
            }

            // Catches a modules path that already exists as a regular file, where the exists check
            // above skipped mkdirs.
            if (!getModulesDir().isDirectory()) {
                throw new ModuleException("startup: modules directory '" + modulesDir + "' is not a directory!");
            }
            // Clears the class scanner cache and installs an empty component cache before any
            // module is loaded.
            resetDescriptorCache();

            // The dummy session is created through the SessionManager, which must already be
            // running when this manager starts.
            _serverConnection = new ServerModuleConnection(getHost(), getHost().getManager(SessionManager.class).getDummySession(null, "ModuleManager"), true);

            // load usages, check them and then scan for more (upon inconsistencies)
            loadUsages();

            // Runs after loadUsages, so usages restored from the file for projects that have since
            // vanished are dropped before the event listener starts reacting to deletions.
            checkUsages();

            // register listener
            getManager(EventManager.class).addEventListener(new ProjectEventFilter(), this);

            // load and activate modules
            loadModuleTrustInfo();
            // A missing or unreadable system module aborts start through ModuleException, unlike
            // the other archives, whose failures loadAll only logs.
            loadSystemModule();

            // Each archive is loaded but not activated. A failure is logged per file, and the
            // remaining files are still loaded.
            loadAll();

            // Activation at start passes notify=false, so no installed or updated hooks run and no
            // module events are fired.
            activateAll();

            // MBean
            registerMBean();
        } else {
            throw new ModuleException("startup: temp directory '" + _tempDir + "' is not a directory!");
        }

        // Reached only when every step above completed without throwing.
        super.startManager();
    }

    /**
     * Tears down state roughly in reverse of start. A second call without an intervening start
     * throws IllegalStateException.
     */
    @Override
    public synchronized void stopManager() {
        if (!isStarted()) {
            throw new IllegalStateException("manager already stopped");
        }

        // The base manager is marked stopped first, so the teardown below runs while the manager
        // already reports itself as not started.
        super.stopManager();

        // Dropping the cached per-module loaders makes the next start build fresh ones from the
        // new temp layout. The unified loader is emptied so it no longer reaches them.
        _moduleClassLoaders.clear();
        _unifiedClassLoader.setClassLoaders(Collections.<ClassLoader>emptySet());

        // save usages and clear them
        saveUsages();

        // The usages are saved before clearing, so the next start restores the state at shutdown
        // from usages.xml.
        _moduleUsages.clear();

        // reset descriptor cache and deactivate/unload modules
        resetDescriptorCache();

        // deactivateAll passes notify=false and reset=false: no deactivation events, no
        // uninstalling hooks and no class loader rebuild per module.
        deactivateAll();

        // unload refuses active modules, which deactivateAll has just switched off.
        unloadAll();

        // MBean
        unregisterMBean();

        // unregister listener
        getManager(EventManager.class).removeEventListener(this);
        _serverConnection.disconnect();

        // cleanup temp directory
        FileUtilities.deleteTree(_tempDir);

        // Clearing the field makes the next start create the default temp dir again, unless
        // setTempDir is called first.
        _tempDir = null;
        // The root wrapper is kept but pointed at an empty loader, so callers still holding it can
        // no longer reach classes of stopped modules.
        _rootClassLoader.setDelegate(ExtendedUrlClassLoader.createExtendedUrlClassLoader(new URL[0]));

        // Forgetting the temp directory names makes the next activation assign new suffixed names.
        _modulename2tempdir.clear();
    }

    /**
     * Serializes a copy of the usage set, splices the version marker in front of the first
     * "<CLASSES>" occurrence and writes usages.xml. An IOException is only logged, so callers
     * continue with the in-memory state even if the file was not written.
     */
    private void saveUsages() {
        try {
            final String usagesXml = XmlSerializer.toXml(new HashSet<ModuleDependency>(_moduleUsages));
            int pos = usagesXml.indexOf("<CLASSES>");
            FileUtilities.stringToFile(new File(getModulesDir(), USAGES_FILE_NAME), usagesXml.substring(0, pos) + USAGES_VERSION_PRE + USAGES_VERSION + USAGES_VERSION_POST + usagesXml.substring(pos));
        } catch (IOException e) {
            Logging.logError(e.toString(), e, LOGGER);
        }
    }

    /**
     * Restores the usage set from usages.xml and migrates older files. When the file is missing,
     * fails to read or parse, or deserializes to null, the set is rebuilt by scanning every
     * project instead. After a rebuild the file is always written; after a successful read it is
     * rewritten only if a migration happened.
     */
    @SuppressWarnings("unchecked")
    private void loadUsages() {
        final File usagesFile = new File(getModulesDir(), USAGES_FILE_NAME);

        try {
            String usagesXml = FileUtilities.fileToString(usagesFile, true);

            // A file written by saveUsages with version 2 yields 2 and skips the migration. A file
            // without the marker yields USAGES_VERSION_UNKNOWN (0) and gets migrated.
            int usagesVersion = getUsagesVersion(usagesXml);
            // unknown usages version up TO wep edit 5 meant web edit 5 so this mapping is necessary
            // if usagesVersion is 0 (not set) or 1 (webedit 5 pre whatsoever this must be updated to version 2 (WEBEDIT5)
            boolean changed = false;
            // The order of the two replacements below matters. Run the other way round, former
            // value="WEBEDIT5" entries would first become "WEBEDIT" and then "GLOBAL" along with
            // the genuine WEBEDIT ones.
            if (usagesVersion < USAGES_VERSION_WEBEDIT5) {
                // WebEdit -> Global
                usagesXml = usagesXml.replaceAll("value=\"WEBEDIT\"", "value=\"GLOBAL\"");
                // WebEdit5 -> WebEdit ("WebEdit 5 IS NOW WebEdit")
                usagesXml = usagesXml.replaceAll("value=\"WEBEDIT5\"", "value=\"WEBEDIT\"");
                changed = true;
            }

            // Deserialized with this class's own class loader, so only types visible to it can
            // appear in the file. The unchecked cast expects the serialized root to be a Set.
            final Collection<ModuleDependency> usages = (Set<ModuleDependency>) XmlSerializer.fromXml(new StringReader(usagesXml), getClass().getClassLoader());
            if (usages != null) {
                if (usagesVersion < USAGES_VERSION_WEBEDIT5) {
                    // must remove all GLOBAL usages because those don't exist here
                    final Iterator<ModuleDependency> usagesIt = usages.iterator();
                    // getInfo is compared by identity with the enum constant. Because of the
                    // replacement above, former WEBEDIT entries come back as GLOBAL and are
                    // removed here.
                    while (usagesIt.hasNext()) {
                        final ModuleDependency usage = usagesIt.next();
                        if (WebScope.GLOBAL == usage.getInfo()) {
                            usagesIt.remove();
                        }
                    }
                }
                // The field is final and shared, so its contents are replaced in place.
                _moduleUsages.clear();
                _moduleUsages.addAll(usages);
                if (changed) {
                    // Writes the migrated content with the current version marker, so the next
                    // start finds version 2 and does not migrate again.
                    saveUsages();
                }
                // The return skips the project scan below, which runs only when no usable file
                // content was found.
                return;
            }
        } catch (RuntimeException e) {
            // Parse or cast failures end up here, are logged and fall through to the rebuild.
            Logging.logError(e.toString(), e, LOGGER);
        } catch (IOException e) {
            Logging.logError("couldn't read usages file, backup not found: " + usagesFile, LOGGER);
        }

        // compile usages by scanning all projects
        final ProjectManager projectManager = getManager(ProjectManager.class);
        // During the rebuild each project's "modules" and per-scope web app folders are scanned,
        // and every usage found replaces any equal entry already present.
        for (final ProjectDTO project : projectManager.getProjects()) {
            scanForDependencies(project.getID());
        }
        saveUsages();
    }

    /**
     * Reads the number that follows USAGES_VERSION_PRE. With the marker "<!-- VERSION: 2 // ..."
     * the two characters are "2 ", which trims to 2. A non-numeric value returns
     * USAGES_VERSION_UNKNOWN, as does a missing marker.
     */
    private int getUsagesVersion(final String usagesXml) {
        final int pos = usagesXml.indexOf(USAGES_VERSION_PRE);
        if (pos >= 0) {
            try {
                return Integer.parseInt(usagesXml.substring(pos + USAGES_VERSION_PRE.length(), pos + USAGES_VERSION_PRE.length() + 2).trim());
            } catch (final NumberFormatException e) {
                return USAGES_VERSION_UNKNOWN;
            }
        } else {
            return USAGES_VERSION_UNKNOWN;
        }
    }

    /**
     * Drops usages whose project no longer exists and writes the file only if something was
     * removed. Entries with project id -1 are never looked up, so they are always kept.
     */
    private void checkUsages() {
        boolean changed = false;

        final ProjectManager projectManager = getManager(ProjectManager.class);
        final Iterator<ModuleDependency> usageIt = _moduleUsages.iterator();
        while (usageIt.hasNext()) {
            final ModuleDependency dependency = usageIt.next();
            if (dependency.getProjectId() != -1 && projectManager.getProject(dependency.getProjectId()) == null) {
                Logging.logInfo("usage of component " + dependency.getComponentName() + " (" + dependency.getModuleName() + ") removed from project " + dependency.getProjectId(), LOGGER);
                changed = true;
                usageIt.remove();
            }
        }

        if (changed) {
            saveUsages();
        }
    }

    /**
     * Records usages for one project by reading the version files of its installed project apps
     * and web apps. loadUsages calls it for every project when it rebuilds the usage set.
     */
    @Override
    public void scanForDependencies(final long projectId) {
        scanForInstalledProjectApps(projectId);
        scanForInstalledProjectWebApps(projectId);
    }

    /**
     * Project apps live in the project's "modules" folder, the same place getProjectAppDir uses
     * for CONF and DATA. Their usages carry null as info.
     */
    private void scanForInstalledProjectApps(final long projectId) {
        final ProjectManager projectManager = getManager(ProjectManager.class);
        final File dir = new File(projectManager.getProjectDir(projectId), "modules");
        scanForInstalledApps(projectId, dir, null);
    }

    /**
     * Each child folder of the project's webapps directory stands for one web scope, and its name
     * is matched against the WebScope constants.
     */
    private void scanForInstalledProjectWebApps(final long projectId) {
        final ProjectManager projectManager = getManager(ProjectManager.class);
        final File dir = new File(projectManager.getProjectDir(projectId), WEBAPPS_DIR);
        if (dir.exists()) {
            // nvl turns a null listing into an empty array, so an unreadable directory just yields
            // no usages.
            for (final File file : Objects.nvl(dir.listFiles(), new File[0])) {
                scanForInstalledProjectWebApps(projectId, file, toWebScope(file));
            }
        }
    }

    /**
     * Matches a folder name against each WebScope's toString, ignoring case. getWebAppsDir creates
     * these folders from the lowercase scope name, so they map back here. A name matching no
     * constant returns null and the folder is skipped.
     */
    private WebScope toWebScope(final File dir) {
        final String name = dir.getName();
        for (final WebScope webScope : WebScope.values()) {
            if (name.equalsIgnoreCase(webScope.toString())) {
                return webScope;
            }
        }
        return null;
    }

    /**
     * A folder that toWebScope could not map arrives here with a null scope and is skipped;
     * otherwise the scope becomes the info of every usage found inside.
     */
    private void scanForInstalledProjectWebApps(final long projectId, final File dir, final WebScope scope) {
        // check if scope is valid
        if (scope == null) {
            return;
        }

        scanForInstalledApps(projectId, dir, scope);
    }

    /**
     * Each child directory named "<module>.<component>" with a non-empty version.txt becomes one
     * ModuleDependency. Non-directories, names without exactly one dot, and empty version files
     * are skipped silently. A matching name without version.txt is skipped with a warning.
     */
    private void scanForInstalledApps(final long projectId, final File dir, final Serializable info) {
        if (!dir.isDirectory()) {
            return;
        }

        // iterate over all installed apps
        for (final File subDir : Objects.nvl(dir.listFiles(), new File[0])) {
            if (subDir.isDirectory()) {
                // check for pattern 'name.version'
                final String[] parts = subDir.getName().split("\\.");
                // A folder "news.teaser" gives module "news" and component "teaser". A folder
                // "a.b.c" splits into three parts and is ignored.
                if (parts.length == 2) {
                    final File versionFile = new File(subDir, "version.txt");
                    if (versionFile.isFile()) {
                        // The version file is read as UTF-8, and its whole content becomes the
                        // usage version.
                        final String version = FileUtilities.fileToString(versionFile, "UTF-8");
                        if (!StringUtil.isEmpty(version)) {
                            final ModuleDependency dependency = new ModuleDependency(parts[0], parts[1], projectId, version, info);
                            // Removing first ensures the newly scanned instance, with its current
                            // version, replaces an equal entry already in the set; add alone would
                            // keep the old instance.
                            _moduleUsages.remove(dependency);
                            _moduleUsages.add(dependency);
                            if (Logging.isDebugEnabled(LOGGER)) {
                                Logging.logDebug("module dependency found: project " + projectId + " -> " + dependency.getModuleName() + '.' + dependency.getComponentName() + " v" + version, LOGGER);
                            }
                        }
                    } else {
                        Logging.logWarning("ignore incomplete component directory without version information (project " + projectId + "): " + subDir, LOGGER);
                    }
                }
            }
        }
    }

    /**
     * Registers the Manager MBean under JMX_NAME. Any failure is only logged, so start still
     * completes without the MBean.
     */
    private void registerMBean() {
        try {
            registerMBean(JMX_NAME, ManagerMBean.class, new Manager());
        } catch (Exception e) {
            Logging.logError("couldn't register mbean: " + e, LOGGER);
        }
    }

    /**
     * Failures are only logged, so stopManager continues with its remaining teardown.
     */
    private void unregisterMBean() {
        try {
            unRegisterMBean(JMX_NAME);
        } catch (Exception e) {
            Logging.logError("couldn't unregister mbean: " + e, LOGGER);
        }
    }

    /**
     * Calls arriving from clients are dispatched to this manager through a DefaultServerHandler
     * bound to the host.
     */
    @Override
    public ManagerCallHandler _getServerHandler() {
        return new DefaultServerHandler(getHost(), this);
    }

    /**
     * Names the proxy class that clients use to call this manager.
     */
    @Override
    public Class<? extends ManagerCallHandler> getClientHandler() {
        return ModuleManagerProxy.class;
    }

    // -------------------------------------------------------------------------
    // ServerModuleManager
    // -------------------------------------------------------------------------
    // called by install only
    private void loadActivate(final ModuleInfo moduleInfo, final String oldVersion) {
        // Used only by install. It loads the archive just moved into the modules directory, checks
        // its license, then activates it with notification so the installed or updated hook runs.
        // An activation failure is only logged: the module then stays loaded but inactive, and
        // install skips the audit entry because getModule ignores inactive modules.
        final ModuleInfo loadedModule = load(moduleInfo);

        // validate license
        validateLicense(loadedModule);

        // activate
        try {
            // No activation stack yet; activate creates one on the first dependency it must pull
            // in.
            activate(loadedModule, null, true, oldVersion);
        } catch (ModuleException e) {
            Logging.logWarning("couldn't activate module '" + loadedModule.getDescriptor().getModuleName() + "': " + e, LOGGER);
        }
    }

    /**
     * Returns false when an active module with the same name has a version that compareVersion
     * rates 1 or 0 against the candidate, meaning not older. For example, installed 2.0 against a
     * candidate 2.0 gives 0, so the candidate is rejected. Inactive modules are ignored because
     * getModule skips them.
     */
    public boolean checkModuleVersion(final ModuleDescriptor moduleDescriptor) {
        final ModuleDescriptor oldModule = getModule(moduleDescriptor.getName());
        if (oldModule != null) {
            // check old version:
            final String oldModuleVersion = oldModule.getVersion();

            // only install if the version is newer than the installed one
            final int compareResult = AbstractDescriptor.compareVersion(oldModuleVersion, moduleDescriptor.getVersion());
            if (compareResult == 1 || compareResult == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the archive just long enough to read its descriptor. A path that is not a regular file
     * throws IOException instead of returning a result.
     */
    @Override
    public boolean checkModuleVersion(final File moduleFsmFile) throws IOException {
        if (moduleFsmFile.isFile()) {
            ModuleInfo moduleInfo = null;
            try {
                moduleInfo = new ModuleInfo(moduleFsmFile);
                return checkModuleVersion(moduleInfo.getDescriptor());
            } finally {
                IoUtil.safeClose(moduleInfo);
            }
        }

        throw new IOException("module file does not exist");
    }

    /**
     * Installs or updates a module from a stream and returns its name together with the log lines
     * captured while doing so. The stream is stored in a temp file and validated before any
     * existing module is touched. An existing active module of the same name is then uninstalled
     * in update mode, and the new archive is moved into the modules directory, loaded and
     * activated.
     */
    @Override
    public synchronized Pair<String, String> install(final InputStream in) throws IOException {
        // StringBuffer is synchronized, so appends from the log listener need no extra locking.
        final StringBuffer logs = new StringBuffer();

        final LogListener logListener = (logLevel, source, message, stackTrace) -> {
            // Only levels that INFO includes are kept. Each line reads "<level> <date> (<source>):
            // <message>", followed by a tab-indented first stack frame when one is present.
            if (LogLevel.INFO.includes(logLevel)) {
                String line = logLevel.getLogName() + ' ' + StringUtil.getDateString() + " (" + source + "): " + message + '\n';
                if (stackTrace != null && stackTrace.length > 0) {
                    line = line + '\t' + stackTrace[0] + '\n';
                }
                logs.append(line);
            }
        };

        // The listener is removed in the finally block below, so it never outlives this call, even
        // when install throws.
        ServerLogging.addLogListener(logListener);
        try {

            // at first copy inputstream to a temporary file
            final File tmpFile = FileUtilities.createTempFile(getManager(ServerManager.class), "module-install.fsm");
            // The stream goes to a file first, so the descriptor can be read and validated before
            // the installed module is touched. The FileOutputStream opened here is closed before
            // the file is read.
            try (FileOutputStream out = new FileOutputStream(tmpFile)) {
                IoUtil.copyStream(in, out);
            }

            // load module and check validity
            final ModuleInfo tmpModule = new ModuleInfo(tmpFile);
            // Name and version are read before the temp archive is closed, since later steps only
            // need these values.
            final String moduleName;
            final String newVersion;
            try {
                // A forbidden name, a component name already owned by another module, or a
                // resource conflict throws here, before any installed module is changed.
                checkValidity(tmpModule.getDescriptor());
                moduleName = tmpModule.getDescriptor().getModuleName();
                newVersion = tmpModule.getDescriptor().getVersion();
            } finally {
                tmpModule.close();
            }

            // getModule sees only active modules. An inactive module of the same name stays in
            // place here; load later replaces it if the new version is newer, and rejects the new
            // archive otherwise.
            final ModuleDescriptor existingModule = getModule(moduleName);
            final String oldVersion = existingModule != null ? existingModule.getVersion() : null;
            if (existingModule != null) {
                Logging.logInfo("updating module '" + moduleName + ", old version='" + oldVersion + "', new version='" + newVersion + "' ...", LOGGER);
                // Update mode keeps the server-scope directories of the old version, skips its
                // uninstall audit entry and its uninstalling hook.
                uninstallModule(moduleName, true);
            } else {
                Logging.logInfo("installing module '" + moduleName + ", version='" + newVersion + "' ...", LOGGER);
            }

            // move temporary file in the modules directory and load and activate it
            try {
                // The archive is stored under a name built from module name and version, for
                // example "news-1.2.fsm" before cleaning.
                final File fsmFile = new File(getModulesDir(), createModuleFilename(tmpModule));
                FileUtilities.moveFile(tmpFile, fsmFile);
                // A non-null oldVersion makes activation call the module's updated hook and fire
                // MODULE_UPDATED; null leads to installed and MODULE_INSTALLED.
                loadActivate(new ModuleInfo(fsmFile), oldVersion);
            } catch (IOException e) {
                Logging.logWarning("activation of module " + moduleName + " failed (version=" + newVersion + ')', e, LOGGER);
                // The temp file is deleted only on this failure path; after a successful move it
                // no longer exists under its old name.
                if (!tmpFile.delete()) {
                    Logging.logWarning("cannot delete temporary file '" + tmpFile + '\'', LOGGER);
                }
            }

            // The audit entry is written only if the module ended up active, as "updated" when an
            // active predecessor existed and "installed" otherwise.
            final ModuleDescriptor currentModule = getModule(moduleName);
            if (currentModule != null) {
                performAuditLogging(existingModule, currentModule, existingModule != null ? "updated" : "installed");
            }
            // The first value is the module name, the second the log text collected by the
            // listener.
            return Pair.create(moduleName, logs.toString());
        } finally {
            ServerLogging.removeLogListener(logListener);
        }
    }

    /**
     * Writes an audit record only when module audit logging is enabled for the server.
     * oldDescriptor is null for installs and uninstalls.
     */
    private void performAuditLogging(final ModuleDescriptor oldDescriptor, final ModuleDescriptor descriptor, final String type) {
        if (AuditLogging.MODULE.isLoggingEnabled(getManager(ServerManager.class))) {
            try (final AuditLogger<Object> logger = AuditLogging.MODULE.logger()) {
                logger.setModuleInformation(ModuleConfigurationLogger.getModuleInformation(descriptor.getModuleName(), descriptor.getVersion()));
                logger.setAuditDescription(type);
                logger.log(oldDescriptor, descriptor);
            }
        }
    }

    /**
     * Rejects a new module whose name is "System", whose components share a name with a component
     * of another installed module, or whose own resources conflict with each other.
     */
    private void checkValidity(final ModuleDescriptor moduleDescriptor) throws IllegalArgumentException {
        // The name is reserved for the built-in module that loadSystemModule provides.
        if ("System".equals(moduleDescriptor.getModuleName())) {
            throw new IllegalArgumentException("Forbidden module name: " + moduleDescriptor.getName());
        }
        // check if a component with the same name has already been installed
        // that has a different module name
        for (final ComponentDescriptor component : moduleDescriptor.getComponents()) {
            // getComponentByName searches every loaded module, active or not, so a name held by an
            // inactive module also blocks the install.
            final ComponentDescriptor existing = getComponentByName(component.getName());
            if (existing != null && !existing.getModuleName().equals(moduleDescriptor.getName())) {
                // module-name mismatch, this is forbidden!
                throw new IllegalArgumentException("component '" + component.getName() + "' already exists in installed module '" + existing.getModuleName() + "'!");
            }
        }

        // check for resource conflicts
        final ResourceInfo<ModuleDescriptor> resourceInfo = new ResourceInfo<ModuleDescriptor>();
        // This ResourceInfo starts empty and is fed only this descriptor's resources, so only
        // conflicts inside the new module are detected here; conflicts with other modules are
        // handled by createRootClassLoader.
        for (final ResourceDescriptor resource : moduleDescriptor.getResources()) {
            try {
                resourceInfo.addResource(moduleDescriptor, resource);
            } catch (ResourceConflictException e) {
                throw new ModuleException("Internal resource conflict detected in module '" + moduleDescriptor + "'.", e);
            }
        }
    }

    /**
     * Returns the first component with this name across all loaded modules. The map's iteration
     * order decides which one wins when several match.
     */
    private ComponentDescriptor getComponentByName(final String name) {
        for (final ModuleInfo moduleInfo : _loadedModules.values()) {
            for (final ComponentDescriptor component : moduleInfo.getDescriptor().getComponents()) {
                if (name.equals(component.getName())) {
                    return component;
                }
            }
        }
        return null;
    }

    /**
     * For module "news" at version "1.2" the raw name is "news-1.2.fsm", which FilenameCleaner
     * then turns into a valid file name while keeping case.
     */
    private String createModuleFilename(final ModuleInfo moduleInfo) {
        final String moduleName = moduleInfo.getDescriptor().getModuleName();
        final String version = moduleInfo.getDescriptor().getVersion();
        return FilenameCleaner.makeCleanWithoutCaseChange(moduleName + '-' + version + ".fsm");
    }

    /**
     * Removes a module for good. Synchronized with install, so an uninstall never interleaves with
     * an update of the same module.
     */
    @Override
    public synchronized void uninstall(final String moduleName) {
        Logging.logInfo("uninstalling module '" + moduleName + "' ...", LOGGER);

        uninstallModule(moduleName, false);
    }

    /**
     * Deactivates, unloads and closes the module and forgets its temp directory name. With
     * update=false it also deletes the global directories of its server components and writes an
     * uninstall audit entry.
     */
    private void uninstallModule(final String moduleName, final boolean update) {
        // Throws ModuleException for an unknown name before anything is changed.
        final ModuleInfo moduleInfo = getModuleInfo(moduleName);

        // deactivate and unload module
        deactivate(moduleName, null, TsFeatures.CORE_12473.isEnabled() || !update, !update);
        // The deactivate call above uses reset=!update. A plain uninstall therefore calls
        // uninstalling hooks and rebuilds class loaders, while an update does neither. unload then
        // removes the now inactive module from the map.
        unload(moduleName);

        // release temporary elements of the module
        moduleInfo.close();

        if (!update) {
            // delete server directories only if the module has not been replaced by a newer version
            for (final ComponentDescriptor comp : moduleInfo.getDescriptor().getComponents()) {
                // Only SERVER-scope components own global directories; directories of project apps
                // and web apps are left alone.
                if (comp.getScope() == ComponentDescriptor.Scope.SERVER) {
                    for (final DirType dirType : DirType.values()) {
                        final File globalDir = getGlobalDir(moduleName, comp.getName(), dirType);
                        if (globalDir.isDirectory()) {
                            if (Logging.isDebugEnabled(LOGGER)) {
                                Logging.logDebug("delete " + dirType + " directory of " + moduleName + '/' + comp.getName() + "...", LOGGER);
                            }
                            FileUtilities.deleteTree(globalDir, Logger.LogLevel.INFO);
                        }
                    }
                }
            }
            // The uninstall entry has no old descriptor; the removed module's descriptor is the
            // subject.
            performAuditLogging(null, moduleInfo.getDescriptor(), "uninstalled");
        }
        // Forgetting the name makes a later activation of the same module, including the new
        // version during an update, extract into a freshly suffixed directory.
        resetTemporaryDirectoryName(moduleInfo);
        de.galbevo.common.Logging.releaseAll();
    }

    /**
     * Returns null for unknown modules and for loaded but inactive ones.
     */
    @Override
    public ModuleDescriptor getModule(final String moduleName) {
        return getModule(moduleName, false);
    }

    /**
     * With allowInactive=true a loaded but inactive module is returned too; only unknown names
     * yield null.
     */
    @Override
    public ModuleDescriptor getModule(final String moduleName, final boolean allowInactive) {
        final ModuleInfo moduleInfo = _loadedModules.get(moduleName);
        if (!allowInactive) {
            return moduleInfo != null && moduleInfo.isActive() ? moduleInfo.getDescriptor() : null;
        }
        return moduleInfo != null ? moduleInfo.getDescriptor() : null;
    }

    /**
     * Unlike getModule, this throws IllegalArgumentException for a null or unknown name instead of
     * answering false.
     */
    @NotAuthorized
    @Override
    public boolean isModuleActive(final String moduleName) throws IllegalArgumentException {
        if (moduleName == null) {
            throw new IllegalArgumentException("Modulename must not be null.");
        }
        final ModuleInfo moduleInfo = _loadedModules.get(moduleName);
        if (moduleInfo == null) {
            throw new IllegalArgumentException("Module '" + moduleName + "' not found.");
        }
        return moduleInfo.isActive();
    }

    /**
     * True for every loaded module, active or not.
     */
    private boolean isModuleInstalled(final String moduleName) {
        return _loadedModules.containsKey(moduleName);
    }

    /**
     * False for unknown names instead of throwing.
     */
    @Override
    public boolean isSystemModule(final String moduleName) {
        final ModuleInfo moduleInfo = _loadedModules.get(moduleName);
        return moduleInfo != null && moduleInfo.isSystemModule();
    }

    @Override
    public boolean isConfigurable(final String moduleName, final String componentName, final boolean checkHasGui) {
        return ModuleManager.Util.isConfigurable(this, moduleName, componentName, checkHasGui);
    }

    /**
     * Returns a copy of all loaded module names, including inactive modules and the system module,
     * so callers can change it freely.
     */
    @NotAuthorized
    @Override
    public Set<String> getModuleNames() {
        return new HashSet<String>(_loadedModules.keySet());
    }

    /**
     * Maps each active module's descriptor to its trust flag; inactive modules are left out.
     */
    public Map<ModuleDescriptor, Boolean> getTrustStateForActiveModules() {
        Map<ModuleDescriptor, Boolean> trustStates = Maps.newHashMap();
        for (final String moduleName : getModuleNames()) {
            if (isModuleActive(moduleName)) {
                trustStates.put(getModule(moduleName), isModuleTrusted(moduleName));
            }
        }
        return trustStates;
    }

    public boolean isModuleLicensed(final String moduleName) {
        return ModuleLicenseUtil.isModuleLicensed(moduleName);
    }

    @NotAuthorized
    @Override
    public boolean isModuleTrusted(final String name) {
        // a module is trusted if it has an entry in the code-source permissions
        return _codesourcePermissions.containsKey(name);
    }

    /**
     * Trusting replaces any earlier entries with a single AllPermission entry whose target is an
     * empty string; revoking removes the key. Both persist the map at once. Class loaders are not
     * rebuilt; the flag appears in ResourceFileInfo objects created after the change.
     */
    @Override
    public boolean setModuleTrusted(final String name, final boolean trust) {
        boolean result;
        if (trust) {
            final List<PolicyParser.PermissionEntry> perm = new LinkedList<PolicyParser.PermissionEntry>();
            final PolicyParser.PermissionEntry entry = new PolicyParser.PermissionEntry("java.security.AllPermission");
            entry.addTargetEntry(new PolicyParser.TargetEntry(""));
            perm.add(entry);
            _codesourcePermissions.put(name, perm);
            result = false;
        } else {
            _codesourcePermissions.remove(name);
            result = true;
        }
        saveModuleTrustInfo();
        return result;
    }

    /**
     * Replaces the whole permission map with the parsed "codesourcePermissions" server property;
     * an empty property is handed to the parser as an empty string.
     */
    private void loadModuleTrustInfo() {
        final String s = getHost().getManager(ServerManager.class).getProperty("codesourcePermissions", "");
        final PolicyParser parser = new PolicyParser();
        _codesourcePermissions = parser.parsePolicy(s);
    }

    /**
     * Serializes the permission map back into the "codesourcePermissions" server property, the
     * counterpart of loadModuleTrustInfo.
     */
    private void saveModuleTrustInfo() {

        String value;

        if (_codesourcePermissions.isEmpty()) {
            value = "";
        } else {
            // Format for each trusted module:
            // name (java.security.AllPermission[""],other.Permission[target, actions]);
            // next module is separated with ";"

            final StringBuilder sb = new StringBuilder(_codesourcePermissions.size() * 32);

            for (final Map.Entry<String, List<PolicyParser.PermissionEntry>> nameEntry : _codesourcePermissions.entrySet()) {

                final List<PolicyParser.PermissionEntry> permissionEntries = nameEntry.getValue();
                sb.append(nameEntry.getKey());
                sb.append(" (");

                // vsize counts the entries written so far. With two entries it is 1 after the
                // first and 2 after the second, so only the first gets a ',' separator.
                int vsize = 1;
                for (final PolicyParser.PermissionEntry valueEntry : permissionEntries) {
                    sb.append(valueEntry.getPermissionClassname());
                    sb.append('[');
                    sb.append(valueEntry.getTarget().getTargetString());
                    if (!valueEntry.getTarget().getActionEntries().isEmpty()) {
                        sb.append(", ");
                        sb.append(valueEntry.getTarget().actionsToString());
                    }
                    sb.append(']');
                    if (vsize++ < permissionEntries.size()) {
                        sb.append(',');
                    } else {
                        sb.append("");
                    }
                }
                sb.append(')');
                if (permissionEntries.isEmpty()) {
                    sb.append(',');
                }
                sb.append(';');
            }
            value = sb.toString();
        }
        // An empty map is stored as an empty string, which loadModuleTrustInfo reads back at the
        // next start.
        getHost().getManager(ServerManager.class).setProperty("codesourcePermissions", value);
    }

    /**
     * Removing first replaces an equal entry with the new instance. The file is written on every
     * call.
     */
    @Override
    public void addUsageDependency(final ModuleDependency dependency) {
        _moduleUsages.remove(dependency);
        _moduleUsages.add(dependency);
        saveUsages();
    }

    /**
     * The file is written only if the dependency was present.
     */
    @Override
    public void removeUsageDependency(final ModuleDependency dependency) {
        if (_moduleUsages.remove(dependency)) {
            saveUsages();
        }
    }

    /**
     * @param moduleName    name of the module or null
     * @param componentName name of the component or null
     * @return module usages (all are returned if moduleName AND componentName are null)
     */
    public Collection<ModuleDependency> getUsages(final String moduleName, final String componentName) {
        if (moduleName == null && componentName == null) {
            // if moduleName AND componentName are null, return all usages.
            return new ArrayList<ModuleDependency>(_moduleUsages);
        }
        // A null argument acts as a wildcard: moduleName "news" with componentName null returns
        // every usage of any component of "news".
        final Collection<ModuleDependency> result = new ArrayList<ModuleDependency>();
        for (final ModuleDependency md : _moduleUsages) {
            if ((moduleName == null || moduleName.equals(md.getModuleName())) && (componentName == null || componentName.equals(md.getComponentName()))) {
                result.add(md);
            }
        }

        return result;
    }

    /**
     * Linear scan over all usages; true as soon as any project uses a component of the module.
     */
    @Override
    public boolean isModuleInUse(final String moduleName) {
        for (ModuleDependency usage : _moduleUsages) {
            if (moduleName.equals(usage.getModuleName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isComponentInUse(final String moduleName, final String componentName) {
        for (ModuleDependency usage : _moduleUsages) {
            if (moduleName.equals(usage.getModuleName()) && componentName.equals(usage.getComponentName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the distinct ids of projects that use the module, sorted ascending. Usages for ids
     * 7, 3 and 7 give [3, 7].
     */
    public List<Long> getModuleUsages(final String moduleName) {
        final Set<Long> ids = new HashSet<Long>();
        for (final ModuleDependency usage : _moduleUsages) {
            if (moduleName.equals(usage.getModuleName())) {
                ids.add(usage.getProjectId());
            }
        }
        final List<Long> list = new ArrayList<Long>(ids);
        Collections.sort(list);
        return list;
    }

    /**
     * The returned view cannot be changed, but it reflects later additions and removals made by
     * this manager.
     */
    @Override
    public Collection<ModuleDependency> getModuleDependencies() {
        return Collections.unmodifiableSet(_moduleUsages);
    }

    /**
     * Server components report the version of the loaded module, inactive ones included. Project
     * and web components report the version recorded in their first matching usage, falling back
     * to the module's version when that usage has none. Without a component name, or without a
     * matching usage, the result is null.
     */
    @Override
    public String getInstalledVersion(final EnvironmentDescriptor descriptor) {
        final String moduleName = descriptor.getModuleName();
        final String componentName = descriptor.getComponentName();
        if (descriptor.getScope() == ComponentDescriptor.Scope.SERVER) {
            return getInstalledVersion(moduleName, componentName);
        } else if (componentName == null) {
            return null;
        } else {
            for (final ModuleDependency usage : _moduleUsages) {
                if (matches(descriptor, usage)) {
                    if (usage.getVersion() != null) {
                        return usage.getVersion();
                    } else {
                        return getInstalledVersion(moduleName, componentName);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Project, module and component must match. For a global web app the web app id must equal the
     * usage info when that info is a String; for any other web app the WebScope must equal the
     * info when it is a WebScope. Without a web app type the first three checks suffice.
     */
    private static boolean matches(final EnvironmentDescriptor descriptor, final ModuleDependency usage) {
        if (descriptor.getProjectId() == usage.getProjectId()
                && usage.getModuleName().equals(descriptor.getModuleName())
                && usage.getComponentName().equals(descriptor.getComponentName())) {
            final WebAppType webAppType = descriptor.getWebAppType();
            if (webAppType != null) {
                final Object info = usage.getInfo();
                if (webAppType.isGlobal()) {
                    return Objects.equal(webAppType.getId(), info instanceof String ? (String) info : null);
                } else {
                    return Objects.equal(webAppType.getWebScope(), info instanceof WebScope ? (WebScope) info : null);
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the component's version and falls back to the module version when the module has no
     * component of that name. An unknown module gives null.
     */
    private String getInstalledVersion(final String moduleName, final String componentName) {
        final ModuleDescriptor module = getModule(moduleName, true);
        if (module == null) {
            return null;
        } else {
            final ComponentDescriptor component = module.getComponentByName(componentName);
            if (component == null) {
                return module.getVersion();
            } else {
                return component.getVersion();
            }
        }
    }

    /**
     * Deletes every existing directory of each DirType for the component, which also covers CONF
     * and DATA when both resolve to the same folder.
     */
    @Override
    public void cleanupEnvironment(final EnvironmentDescriptor descriptor) {
        for (final DirType dirType : DirType.values()) {
            final File dir = getComponentDir(descriptor, dirType);
            if (dir.exists()) {
                FileUtilities.deleteTree(dir);
            }
        }
    }

    /**
     * Creates the directory on demand and wraps it as a FileFileSystem. Failing to create the
     * folder or to open it throws ModuleException.
     */
    @Override
    public FileFileSystem getFileSystem(final EnvironmentDescriptor descriptor, final DirType dirType) {
        final File dir = getComponentDir(descriptor, dirType);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new ModuleException("couldn't create folder " + dir + " for file-system use");
        }

        try {
            return new FileFileSystem(dir);
        } catch (IOException e) {
            throw new ModuleException("couldn't get file-system of " + dir);
        }
    }

    /**
     * WEB and PROJECT resolve per web app or project. SERVER and any other scope fall through to
     * the global directory under the server base dir.
     */
    private File getComponentDir(final EnvironmentDescriptor descriptor, final DirType type) {
        final String moduleName = descriptor.getModuleName();
        final String componentName = descriptor.getComponentName();
        switch (descriptor.getScope()) {
            case WEB:
                return getWebAppDir(moduleName, componentName, descriptor.getWebAppType(), type);
            case PROJECT:
                return getProjectAppDir(moduleName, componentName, descriptor.getProjectId(), type);
            case SERVER:
            default:
                return getGlobalDir(moduleName, componentName, type);
        }
    }

    /**
     * Resolves to the base dir, then the per-DirType sub base from ModuleUtil, then the component
     * id. uninstallModule deletes these folders for server components.
     */
    private File getGlobalDir(final String moduleName, final String componentName, final DirType dirType) {
        return new File(getHost().getBaseDir(), ModuleUtil.getSubBase(dirType) + '/' + WebAppUtil.getComponentId(moduleName, componentName));
    }

    /**
     * CONF and DATA share one folder, the project's "modules/<componentId>", which is also where
     * scanForInstalledProjectApps looks for version.txt. LOG goes into the project's log folder,
     * and any other type throws IllegalArgumentException.
     */
    private File getProjectAppDir(final String moduleName, final String componentName, final long projectId, final DirType dirType) {
        final String componentId = WebAppUtil.getComponentId(moduleName, componentName);
        if (dirType == DirType.CONF || dirType == DirType.DATA) {
            return new File(new File(getProjectDir(projectId), "modules"), componentId);
        } else if (dirType == DirType.LOG) {
            return new File(getProjectLogDir(projectId), "modules" + File.separatorChar + componentId);
        } else {
            throw new IllegalArgumentException("directory type not supported: " + dirType);
        }
    }

    /**
     * CONF and DATA share the folder returned by getWebAppsDir plus the component id, which
     * scanForInstalledProjectWebApps reads. Logs of global web apps go under the server-wide log
     * folder; logs of project web apps go under the project log folder. Other types throw
     * IllegalArgumentException.
     */
    private File getWebAppDir(final String moduleName, final String componentName, final WebAppType webAppType, final DirType dirType) {
        final String componentId = WebAppUtil.getComponentId(moduleName, componentName);
        if (dirType == DirType.CONF || dirType == DirType.DATA) {
            return new File(getWebAppsDir(webAppType), componentId);
        } else if (dirType == DirType.LOG) {
            if (webAppType.isGlobal()) {
                // For web app id "x" the path is "<base>/log/webapps/x/<componentId>".
                return new File(getHost().getBaseDir(), "log" + File.separatorChar + WEBAPPS_DIR + File.separatorChar + webAppType.getId() + File.separatorChar + componentId);
            } else {
                return new File(getProjectLogDir(webAppType.getProjectId()), WEBAPPS_DIR + File.separatorChar + webAppType.getWebScope().toString().toLowerCase(Locale.ENGLISH) + File.separatorChar + componentId);
            }
        } else {
            throw new IllegalArgumentException("directory type not supported: " + dirType);
        }
    }

    /**
     * Each project's logs live in a folder named after its numeric id below PROJECTS_LOG_DIR.
     * onEvent deletes that folder when the project is deleted.
     */
    private File getProjectLogDir(final long projectId) {
        return new File(getHost().getBaseDir(), PROJECTS_LOG_DIR + File.separatorChar + projectId);
    }

    /**
     * Global web apps use "<base>/data/webapps/<id>". Project web apps use
     * "<projectDir>/webapps/<scope in lowercase>", where the English locale keeps the lowercase
     * conversion independent of the server's default locale.
     */
    @Override
    public File getWebAppsDir(final WebAppType webAppType) {
        return webAppType.isGlobal() ? new File(getHost().getBaseDir(), "data/webapps/" + webAppType.getId()) : new File(getManager(ProjectManager.class).getProjectDir(webAppType.getProjectId()), WEBAPPS_DIR + File.separatorChar + webAppType.getWebScope().toString().toLowerCase(Locale.ENGLISH));
    }

    /**
     * Builds the path from the project path relative to the base dir, while the scan methods ask
     * ProjectManager for the directory directly.
     */
    private File getProjectDir(final long projectId) {
        return new File(getHost().getBaseDir(), getManager(ProjectManager.class).getProjectPath(projectId));
    }


    /**
     * Wraps "<base>/export"; a failure to open it becomes IllegalStateException.
     */
    public FileSystem<?> getExportDir() {
        final File file = new File(getHost().getBaseDir(), "export");
        try {
            return new FileFileSystem(file);
        } catch (final IOException e) {
            throw new IllegalStateException("cannot instantiate FileSystem for export directory");
        }
    }

    /**
     * The server scope has no module name, which getClassLoader maps to the root loader.
     */
    @Override
    public MutableClassLoader getServerClassLoader() {
        return getClassLoader(null);
    }

    /**
     * Passes both the name and the class, so descriptor classes assignable to the type are matched
     * directly without class scanning.
     */
    @Override
    public Collection<ComponentDescriptor> getComponents(final Class<?> type) {
        return getComponents(type.getName(), type);
    }

    /**
     * Without a class object, matching relies on ClassScanner for both the descriptor class and
     * the component class.
     */
    public Collection<ComponentDescriptor> getComponents(final String className) {
        return getComponents(className, null);
    }

    /**
     * Collects the components of active modules whose descriptor class or component class
     * implements or extends the requested type. The result is unmodifiable and cached under the
     * class name until the next resetDescriptorCache. Two threads missing at once may both compute
     * it; the later put wins. A component whose check throws is logged and skipped.
     */
    private Collection<ComponentDescriptor> getComponents(final String className, final Class<?> classObject) {
        // The map reference is read once, so a result computed across a concurrent reset ends up
        // in the discarded map and is computed again on the next call.
        final ConcurrentMap<String, Collection<ComponentDescriptor>> cache = _descriptorCache.get();
        Collection<ComponentDescriptor> result = cache.get(className);

        if (result == null) {
            result = new ArrayList<ComponentDescriptor>();
            for (final ModuleInfo info : _loadedModules.values()) {
                if (info.isActive()) {
                    ClassLoader classLoader = null;
                    for (final ComponentDescriptor component : info.getDescriptor().getComponents()) {
                        final String compClassName = component.getComponentClass();
                        final String moduleName = info.getDescriptor().getModuleName();
                        // The module class loader is fetched only once per module, and only if the
                        // module has at least one component.
                        if (classLoader == null) {
                            classLoader = getClassLoader(moduleName);
                        }
                        try {
                            final Class<? extends ComponentDescriptor> componentClass = component.getClass();
                            // Note: do not swap the two cases below, otherwise local descriptors
                            // (like webapp and projectapp) will not be found since they contain
                            // empty componentclasses
                            if (classObject != null && classObject.isAssignableFrom(componentClass)) {
                                result.add(component);
                            } else if (classObject == null && ClassScanner.implementsOrExtendsClass(classLoader, componentClass.getName(), className)) {
                                result.add(component);
                            } else if (compClassName != null && ClassScanner.implementsOrExtendsClass(classLoader, compClassName, className)) {
                                result.add(component);
                            }
                        } catch (RuntimeException e) {
                            Logging.logError("Checking descriptor '" + component.getName() + "' of module '" + moduleName + "' failed!", e, LOGGER);
                        }
                    }
                }
            }
            result = Collections.unmodifiableCollection(result);
            cache.put(className, result);
        }

        return result;
    }

    /**
     * Each call opens a new ZipFile on the module's archive; the caller must close it.
     */
    @Override
    public ZipFile getModuleZip(final String moduleName) throws IOException {
        return new ZipFile(getModuleInfo(moduleName).getFile().toFile(), ZipFile.OPEN_READ);
    }

    /**
     * A null name selects the root loader. Any other name goes through the caching factory, which
     * throws ModuleException for modules that are not loaded.
     */
    @Override
    public MutableClassLoader getClassLoader(final String moduleName) {
        if (moduleName == null) {
            return _rootClassLoader;
        } else {
            return _moduleClassLoaders.get(moduleName);
        }
    }

    @Override
    public ClassLoader getUnifiedClassLoader() {
        return _unifiedClassLoader;
    }

    /**
     * Builds a loader over the module's MODULE-scope resources, resolved below the temp dir. Its
     * parent is the root wrapper, so module code also sees server-scope resources.
     */
    private ExtendedUrlClassLoader createClassLoader(final String moduleName) {
        final List<Pair<ResourceDescriptor, ResourceFileInfo>> resourceFileInfos = getResources(moduleName, ModuleInfo.Scope.MODULE);
        final ClassLoader rootClassLoader = _rootClassLoader;
        final URL[] urls = new URL[resourceFileInfos.size()];
        for (int i = 0; i < resourceFileInfos.size(); ++i) {
            // The relative path has the form "<tempDirName>/<resource>", for example
            // "news_2f/lib/news.jar".
            final File file = new File(_tempDir, resourceFileInfos.get(i).getValue().getPath());
            try {
                urls[i] = file.toURI().toURL();
            } catch (MalformedURLException e) {
                Logging.logError(e.toString(), e, LOGGER);
            }
        }
        return ExtendedUrlClassLoader.createExtendedUrlClassLoader(urls, rootClassLoader);
    }

    /**
     * Synchronized because it runs from activate and deactivate and rebuilds shared loader state.
     * The new root is installed without switching first so per-module delegates can be swapped
     * against it; the descriptor cache is cleared before and after the module loaders change, and
     * the final switch runs only after all of them are in place.
     */
    private synchronized void resetClassLoaders() {
        // create root classloader
        final ExtendedUrlClassLoader newRootClassLoader = createRootClassLoader();
        // update root classloader (but do not switch) for proper call to reset
        _rootClassLoader.setDelegate(newRootClassLoader, false);

        // reset descriptor cache because context class-loader might have changed
        resetDescriptorCache();

        // update module classloader
        for (final Iterator<String> it = _moduleClassLoaders.keys(); it.hasNext(); ) {
            // A module unloaded since its loader was cached makes getResources throw
            // ModuleException, and its stale loader is dropped from the factory.
            final String moduleName = it.next();
            try {
                final ExtendedUrlClassLoader moduleClassLoader = createClassLoader(moduleName);
                _moduleClassLoaders.get(moduleName).setDelegate(moduleClassLoader);
            } catch (ModuleException e) {
                _moduleClassLoaders.remove(moduleName);
            }
        }

        // update unified classloader
        final List<ClassLoader> classLoaders = new ArrayList<ClassLoader>();
        // Calling get here also creates loaders for loaded modules that had none yet, so the
        // unified loader covers every loaded module, active or not.
        for (final String moduleName : _loadedModules.keySet()) {
            classLoaders.add(_moduleClassLoaders.get(moduleName));
        }
        _unifiedClassLoader.setClassLoaders(classLoaders);

        // reset descriptor cache again because descriptors might have changed
        resetDescriptorCache();

        // switch root classloader back and update information in its MutableClassLoaders
        _rootClassLoader.setDelegate(newRootClassLoader, true);
    }

    /**
     * Clears ClassScanner's cache and swaps in a new map at once, so readers holding the old map
     * are unaffected.
     */
    private void resetDescriptorCache() {
        ClassScanner.clearCache();
        _descriptorCache.set(new ConcurrentHashMap<String, Collection<ComponentDescriptor>>());
    }

    /**
     * Builds the root loader from the SERVER-scope resources of all loaded modules. Packed legacy
     * jars are always included. Real jar resources go through a conflict check across modules, and
     * a jar that conflicts with one already registered is logged and left out. The URL set removes
     * duplicates.
     */
    private ExtendedUrlClassLoader createRootClassLoader() {
        final Set<URL> urls = new HashSet<URL>();
        final Map<ResourceDescriptor, URL> jars = new HashMap<ResourceDescriptor, URL>();
        final ResourceInfo<ModuleInfo> resourceInfo = new ResourceInfo<ModuleInfo>();

        // add jar-resources and store non-jar resources in our set,
        // we construct the module.jar later for the non-jar resources
        for (final Map.Entry<String, ModuleInfo> loadedModule : _loadedModules.entrySet()) {
            final List<Pair<ResourceDescriptor, ResourceFileInfo>> resourcePairs = getResources(loadedModule.getKey(), ModuleInfo.Scope.SERVER);
            for (final Pair<ResourceDescriptor, ResourceFileInfo> info : resourcePairs) {
                URL url = null;
                try {
                    url = new File(_tempDir, info.getValue().getPath()).toURI().toURL();
                } catch (MalformedURLException e) {
                    Logging.logError(e.toString(), e, LOGGER);
                }
                // A null key marks the packed legacy jar that getResources appends; only real jar
                // resources get the conflict check.
                if (info.getKey() != null && info.getKey().isJar()) {
                    try {
                        // we have to check for conflicts
                        resourceInfo.addResource(loadedModule.getValue(), info.getKey());
                        jars.put(info.getKey(), url);
                    } catch (ResourceConflictException e) {
                        Logging.logError("module " + loadedModule.getKey() + ": conflict detected, resource will be ignored (" + info.getKey().getResource() + "): " + e, LOGGER);
                    }
                } else {
                    urls.add(url);
                }
            }
        }

        // Only jars that ResourceInfo accepted reach the URL set.
        for (final Pair<ModuleInfo, ResourceDescriptor> descriptor : resourceInfo.getResources()) {
            urls.add(jars.get(descriptor.getValue()));
        }

        return ExtendedUrlClassLoader.createExtendedUrlClassLoader(urls.toArray(new URL[urls.size()]));
    }

    /**
     * Resolves a public class by descriptor name or class name, optionally qualified by module.
     * "news/Teaser" restricts the search to module "news", "/Teaser" to "System", and a bare
     * "Teaser" to none. A name ending in '/' returns null. Only the first '/' is used as the
     * separator.
     */
    @Override
    public <T> Class<? extends T> getPublicClass(String name, final Class<T> intf) {

        // Check if the name is in the format <module>/<descriptor>
        final int separator = name.indexOf('/');

        // Ignore trailing separators
        if (separator == name.length() - 1) {
            return null;
        }

        // a leading separator denotes the system module
        String module = null;

        if (separator != -1) {
            module = (separator == 0) ? "System" : name.substring(0, separator);
            name = name.substring(separator + 1);
        }

        // getComponents considers active modules only, so public classes of inactive modules are
        // never found.
        for (final ComponentDescriptor descriptor : getComponents(intf)) {
            if (module != null && !module.equals(descriptor.getModuleName())) {
                continue;
            }
            // A match on either the descriptor name or the implementing class name is accepted.
            if (descriptor instanceof PublicClassDescriptor && (name.equals(descriptor.getName()) || name.equals(descriptor.getComponentClass()))) {
                try {
                    final MutableClassLoader classLoader = getClassLoader(descriptor.getModuleName());
                    final String className = descriptor.getComponentClass();
                    return classLoader.loadClass(className).asSubclass(intf);
                } catch (ClassNotFoundException e) {
                    // A descriptor that matched but whose class cannot be loaded throws, while
                    // getPublicClasses below only logs such failures.
                    throw new IllegalStateException("loading of public type '" + name + "' failed, type " + intf.getName(), e);
                }
            }
        }
        return null;
    }

    /**
     * Loads every public class implementing the interface from active modules. Classes that fail
     * to load or link are logged at info level and skipped.
     */
    @Override
    public <T> Collection<Class<? extends T>> getPublicClasses(final Class<T> intf) {
        final List<Class<? extends T>> result = new ArrayList<Class<? extends T>>();
        for (final ComponentDescriptor descriptor : getComponents(intf)) {
            if (descriptor instanceof PublicClassDescriptor) {
                final MutableClassLoader classLoader = getClassLoader(descriptor.getModuleName());
                try {
                    final String className = descriptor.getComponentClass();
                    result.add(classLoader.loadClass(className).asSubclass(intf));
                } catch (ClassNotFoundException | LinkageError e) {
                    Logging.logInfo(e.toString(), LOGGER);
                }
            }
        }
        return result;
    }

    /**
     * Delegates to LicenseReport, which receives this manager to read module data.
     */
    public Map<String, Collection<ModuleDependencyInfo>> getLicenseReport() throws IOException {
        return LicenseReport.create(this);
    }

    /**
     * Returns a copy of the core module names known to CoreModuleUtil.
     */
    public Set<String> getCoreModuleNames() {
        return new HashSet<>(CoreModuleUtil.getCoreModules().keySet());
    }

    @Override
    public boolean isCoreModule(final String moduleName) {
        return CoreModuleUtil.isCoreModule(moduleName);
    }

    /**
     * With a module name only that module's MODULE-scope resources are searched. With null the
     * search covers the SERVER-scope resources of all loaded modules.
     */
    @NotAuthorized
    public ResourceFileInfo getResourceFileInfo(final String resourceName, final String moduleName) {
        if (moduleName != null) {
            return getResourceFileInfo(resourceName, moduleName, ModuleInfo.Scope.MODULE);
        } else {
            return getGlobalResourceFileInfo(resourceName);
        }
    }

    @Override
    public ServerConnection getServerConnection() {
        return _serverConnection;
    }

    /**
     * Returns the first match in the map's iteration order, so if several modules ship the same
     * resource the winner is not fixed. Modules that fail are logged at debug level and skipped.
     */
    private ResourceFileInfo getGlobalResourceFileInfo(final String resourceName) {
        for (final String moduleName : _loadedModules.keySet()) {
            try {
                final ResourceFileInfo info = getResourceFileInfo(resourceName, moduleName, ModuleInfo.Scope.SERVER);
                if (info != null) {
                    return info;
                }
            } catch (ModuleException e) {
                Logging.logDebug(e.toString(), LOGGER);
            }
        }
        return null;
    }

    /**
     * Returns info for the first resource file of the module and scope that contains the entry,
     * with its relative path, CRC and the module's trust flag. IO errors are logged and give null.
     */
    private ResourceFileInfo getResourceFileInfo(final String resourceName, final String moduleName, final ModuleInfo.Scope scope) {
        try {
            for (final Pair<ResourceDescriptor, ResourceFileInfo> info : getResources(moduleName, scope)) {
                final File file = new File(_tempDir, info.getValue().getPath());
                if (containsResource(file, resourceName)) {
                    return new ResourceFileInfo(getRelativePath(file), getCrc(file), isModuleTrusted(moduleName));
                }
            }
        } catch (IOException e) {
            Logging.logError(e.toString(), e, LOGGER);
        }
        return null;
    }

    /**
     * Strips the temp dir plus one separator and normalizes to '/'. With temp dir
     * "/w/ModuleManager" the file "/w/ModuleManager/news_2f/lib.jar" gives "news_2f/lib.jar".
     */
    private String getRelativePath(final File file) {
        final String path = file.getPath();
        final String tempPath = _tempDir.getPath();
        final String relativePath = path.substring(tempPath.length() + 1);
        //in a windows system we have to deal with '\\' and '/'
        if (File.separatorChar == '\\') {
            return relativePath.replace('\\', '/');
        }

        return relativePath;
    }

    /**
     * Missing files contain nothing. Archives ending in zip or jar, in any case, are searched for
     * the entry name. For any other file the leading temp-directory segment is dropped and the
     * rest must equal the entry name, so "news_2f/conf/a.txt" matches "conf/a.txt".
     */
    private boolean containsResource(final File file, final String entryName) throws IOException {
        if (!file.exists()) {
            return false;
        }

        final String resourceName = getRelativePath(file);
        // The extension is what follows the last dot; "lib.JAR" yields "JAR", which the
        // case-insensitive comparison accepts.
        final String extension = resourceName.substring(resourceName.lastIndexOf('.') + 1);
        if ("zip".equalsIgnoreCase(extension) || "jar".equalsIgnoreCase(extension)) {
            try (ZipFile zipFile = new ZipFile(file, ZipFile.OPEN_READ)) {
                return zipFile.getEntry(entryName) != null;
            }
        } else {
            // resourceName will always start with the path used for its storage in the server (see getTemporaryDirectoryName)
            return resourceName.substring(resourceName.indexOf('/') + 1).equals(entryName);
        }
    }

    /**
     * Like getResourceFileInfo, but collects every matching file instead of stopping at the first.
     * A HashSet removes equal results.
     */
    public Collection<ResourceFileInfo> getResourceFileInfos(final String resourceName, final String moduleName) {
        if (moduleName == null) {
            return getGlobalResourceFileInfos(resourceName);
        }

        final Collection<ResourceFileInfo> result = new HashSet<ResourceFileInfo>();
        collectResourceFileInfos(result, resourceName, moduleName, ModuleInfo.Scope.MODULE);
        return result;
    }

    /**
     * Modules whose resources cannot be resolved are logged at debug level and skipped, so the
     * result covers the rest.
     */
    private Collection<ResourceFileInfo> getGlobalResourceFileInfos(final String resourceName) {
        final Collection<ResourceFileInfo> result = new HashSet<ResourceFileInfo>();

        for (final String moduleName : _loadedModules.keySet()) {
            try {
                collectResourceFileInfos(result, resourceName, moduleName, ModuleInfo.Scope.SERVER);
            } catch (ModuleException e) {
                Logging.logDebug(e.toString(), LOGGER);
            }
        }

        return result;
    }

    /**
     * Unlike the single-result variant, an IOException on one file is logged and the remaining
     * files are still checked.
     */
    private void collectResourceFileInfos(final Collection<ResourceFileInfo> result, final String resourceName, final String moduleName, final ModuleInfo.Scope scope) {
        for (final Pair<ResourceDescriptor, ResourceFileInfo> info : getResources(moduleName, scope)) {
            final File file = new File(_tempDir, info.getValue().getPath());
            try {
                if (containsResource(file, resourceName)) {
                    result.add(new ResourceFileInfo(getRelativePath(file), getCrc(file), isModuleTrusted(moduleName)));
                }
            } catch (IOException e) {
                Logging.logDebug(e.toString(), e, LOGGER);
            }
        }
    }

    /**
     * Reads the whole file through a CRC-32 stream into a discarding output stream and returns the
     * checksum.
     */
    private long getCrc(final File file) {
        try (Crc32InputStream crc = new Crc32InputStream(new BufferedInputStream(new FileInputStream(file)))) {
            IoUtil.copyStream(crc, EmptyOutputStream.INSTANCE);
            return crc.getCrc32();
        } catch (IOException e) {
            // ignore, then unknown CRC
        }
        // 0 stands for an unknown CRC, so it cannot be told apart from real content whose CRC is
        // 0.
        return 0L;
    }

    /**
     * The client-supplied path is checked by validatePath before it is resolved below the temp
     * dir. The caller owns and must close the returned stream.
     */
    @NotAuthorized
    public InputStream getResourceFileContent(final ResourceFileInfo resourceFileInfo) throws FileNotFoundException {
        ServerManagerImpl.validatePath(resourceFileInfo.getPath());
        final File file = new File(_tempDir, resourceFileInfo.getPath());
        return new BufferedInputStream(new FileInputStream(file));
    }

    /**
     * Reads a resource visible to this class's own class loader into a byte array, or returns null
     * if it does not exist.
     */
    @NotAuthorized
    public byte[] getSystemResource(final String resourceName) {
        final InputStream stream = getClass().getClassLoader().getResourceAsStream(resourceName);
        if (stream == null) {
            return null;
        }
        return FileUtilities.inputStreamToByteArray(stream);
    }

    /**
     * Always returns an empty array.
     */
    @NotAuthorized
    public byte[] getSystemResources() {
        return new byte[0];
    }

    // -------------------------------------------------------------------------
    // private logic
    // -------------------------------------------------------------------------
    private void loadSystemModule() throws ModuleException {
        // Builds the descriptor of the built-in module and loads it without activating it. Both
        // the not-found case and IO errors become ModuleException, which aborts start.
        try {
            final ModuleDescriptor descriptor = SystemModule.loadDescriptor();
            load(new ModuleInfo(descriptor));
        } catch (SystemModule.SystemModuleNotFoundException e) {
            throw new ModuleException(e.getMessage());
        } catch (IOException e) {
            throw new ModuleException("error loading system module!", e);
        }
    }

    /**
     * Loads each ".fsm" file in the modules directory without activating it. A license failure is
     * logged briefly, any other failure with its stack trace, and the remaining files are still
     * loaded.
     */
    private void loadAll() {
        final File[] fsmFiles = getModulesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                return name.endsWith(".fsm");
            }
        });
        // With "news-1.0.fsm" and "news-2.0.fsm" present, the outcome depends on listing order. If
        // 1.0 comes first, 2.0 replaces it and the 1.0 info is closed; if 2.0 comes first, loading
        // 1.0 fails and is logged.
        for (final File file : fsmFiles) {
            try {
                load(new ModuleInfo(file));
            } catch (LicenseModuleException e) {
                Logging.logError("loading module '" + file + "' failed - invalid license!", LOGGER);
            } catch (Exception e) {
                Logging.logError("loading module '" + file + "' failed!", e, LOGGER);
            }
        }
    }

    /**
     * Deploys the project apps and web apps of updated modules and core modules, then updates web
     * apps. When feature TS_201109 is disabled, running web apps related to the updated modules
     * are updated, if there is anything to update. When it is enabled, missing web apps are
     * installed on the internal web server, outdated ones are redeployed everywhere, and related
     * running web apps are updated.
     */
    @Override
    public void batchUpdate(final List<String> updatedModules, final List<WebAppType> updatedMainWebApps, final List<String> updatedCoreModules) {
        // deploy project apps and web apps of updated modules
        final List<String> moduleNames = updatedModules;
        // Core modules are passed to the same batch updates in a second round, but not to the web
        // app update steps below.
        if (!moduleNames.isEmpty()) {
            getManager(ProjectAppManager.class).batchUpdate(moduleNames);
            getManager(WebAppManager.class).batchUpdate(moduleNames);
        }
        if (!updatedCoreModules.isEmpty()) {
            getManager(ProjectAppManager.class).batchUpdate(updatedCoreModules);
            getManager(WebAppManager.class).batchUpdate(updatedCoreModules);
        }

        final WebServerManager webServerManager = getManager(WebServerManager.class);

        // update already running webapps of updated modules
        if (TsFeatures.TS_201109.isDisabled() && (!moduleNames.isEmpty() || !updatedMainWebApps.isEmpty())) {
            webServerManager.updateRelatedWebApps(moduleNames, updatedMainWebApps, Collections.<WebAppType>emptyList());
        } else if (TsFeatures.TS_201109.isEnabled()) {
            // Here:
            // 1. install modules onto internal web-server
            webServerManager.installMissingWebAppsOnInternalWebserver();

            // 2. deploy updated webapps to all running web-servers
            final Collection<WebAppType> outdatedWebApps = webServerManager.findOutdatedWebApps();
            // Outdated web apps are removed from the started list before they are redeployed.
            getManager(ServerServerManager.class).removeStartedWebApps(outdatedWebApps);
            webServerManager.deployWebApps(outdatedWebApps);

            // 3. update already running webapps of updated modules on all running web-servers
            webServerManager.updateRelatedWebApps(moduleNames, updatedMainWebApps, outdatedWebApps);
        }
    }

    /**
     * Names of loaded modules that have a permission entry; trusted names with no loaded module
     * are left out.
     */
    @NotAuthorized
    public Set<String> getTrustedModules() {
        final Set<String> result = new HashSet<String>();
        for (final String moduleName : getModuleNames()) {
            if (isModuleTrusted(moduleName)) {
                result.add(moduleName);
            }
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // loading / activating
    // -------------------------------------------------------------------------
    protected ModuleInfo load(final ModuleInfo fsmInfo) throws LicenseModuleException, ModuleException {
        // Puts the module into the loaded map without activating it. A new name is simply added.
        // If an active module of the same name exists, the new info is closed and ModuleException
        // thrown. If an inactive one exists, the new info replaces it only when compareVersion
        // rates the loaded version as older; otherwise the new info is closed and rejected.
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("loading module '" + fsmInfo.getDescriptor().getModuleName() + "' ...", LOGGER);
        }

        final String moduleName = fsmInfo.getDescriptor().getModuleName();
        // putIfAbsent makes the insertion atomic, so a non-null result means the name was already
        // taken and nothing was inserted.
        final ModuleInfo loadedModule = _loadedModules.putIfAbsent(moduleName, fsmInfo);
        if (loadedModule != null) {
            // module already loaded: if active, don't load but throw exception. If inactive, replace
            // the old module only if the new version is newer (otherwise don't load)
            if (loadedModule.isActive()) {
                fsmInfo.close();
                throw new ModuleException("module '" + moduleName + "' already loaded (" + loadedModule.debugString() + ") and active!");
            }
            // module already loaded and not active.
            final String loadedVersion = loadedModule.getDescriptor().getVersion();
            final String newVersion = fsmInfo.getDescriptor().getVersion();
            // Loaded 2.0 against new 1.5 rates at least 0 and is rejected, as is loaded 2.0
            // against new 2.0; loaded 1.5 against new 2.0 passes.
            if (AbstractDescriptor.compareVersion(loadedVersion, newVersion) >= 0) {
                fsmInfo.close();
                throw new ModuleException("module '" + moduleName + "' already loaded (" + loadedModule.debugString() + ") in a newer version (" + loadedVersion + " >= " + newVersion + ") !");
            }
            // The replaced info is closed before the new one takes its place in the map.
            loadedModule.close();
            _loadedModules.put(moduleName, fsmInfo);
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("loading module '" + moduleName + "' successful, module updated (" + loadedVersion + " < " + newVersion + "), " + fsmInfo.getDescriptor().getComponents().length + " component(s) found.", LOGGER);
            }
        } else {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("loading module '" + moduleName + "' successful, " + fsmInfo.getDescriptor().getComponents().length + " component(s) found.", LOGGER);
            }
        }

        return fsmInfo;
    }

    /**
     * Removes the module from the loaded map and closes its info. An unknown name throws through
     * getModuleInfo, and an active module throws without any change.
     */
    private void unload(final String moduleName) throws ModuleException {
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("unloading module '" + moduleName + "' ...", LOGGER);
        }

        final ModuleInfo moduleFile = getModuleInfo(moduleName);
        if (moduleFile.isActive()) {
            throw new ModuleException("unloading module '" + moduleName + "' failed, module must be deactivated first!");
        }

        _loadedModules.remove(moduleName);
        moduleFile.close();

        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("unloading module '" + moduleName + "' successful.", LOGGER);
        }
    }

    /**
     * ConcurrentHashMap's key set tolerates removal during iteration, so unloading inside the loop
     * does not break it. A failure for one module is logged and the rest are still unloaded.
     */
    private void unloadAll() {
        for (final String moduleName : _loadedModules.keySet()) {
            try {
                unload(moduleName);
            } catch (Exception e) {
                Logging.logError("unloading module '" + moduleName + "' failed!", e, LOGGER);
            }
        }
    }

    /**
     * A module may already have been activated as a dependency of an earlier one, hence the
     * isActive check. Activation here passes notify=false.
     */
    private void activateAll() {
        for (final ModuleInfo moduleFile : _loadedModules.values()) {
            if (!moduleFile.isActive()) {
                try {
                    activate(moduleFile, null, false, null);
                } catch (Exception e) {
                    Logging.logError("activating module '" + moduleFile.getDescriptor().getModuleName() + "' failed!", e, LOGGER);
                }
            }
        }
    }

    /**
     * Activates dependencies first, then extracts resources, marks the module active and rebuilds
     * class loaders. With notify it runs the hook and fires an event, and then it activates
     * modules that depend on this one. With A depending on B, activating A pulls in B first with
     * stack [A]. On a ModuleException the module is deactivated and the exception rethrown; an
     * IOException is only logged after deactivation.
     */
    private void activate(final ModuleInfo moduleInfo, LinkedList<String> activationStack, final boolean notify, final String oldVersion) throws CircularDependencyException {
        final String moduleName = moduleInfo.getDescriptor().getModuleName();
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("activating module '" + moduleName + "' ...", LOGGER);
        }

        // activate dependent modules at first
        try {
            for (final String depModuleName : moduleInfo.getDescriptor().getDependencies()) {
                // An unknown dependency makes getModuleInfo throw ModuleException, which rolls
                // this module back below.
                final ModuleInfo depModuleInfo = getModuleInfo(depModuleName);
                if (!depModuleInfo.isActive()) {
                    // The stack holds the modules waiting for their dependencies. With A needing B
                    // and B needing A, activating A pushes A, B then finds A on the stack and a
                    // CircularDependencyException is thrown.
                    if (activationStack == null || !activationStack.contains(depModuleName)) {
                        if (activationStack == null) {
                            activationStack = new LinkedList<String>();
                        }
                        activationStack.add(moduleName);
                        activate(depModuleInfo, activationStack, notify, oldVersion);
                        // Popping after the recursive call restores the stack, so sibling
                        // dependencies see only the path down to this module.
                        activationStack.removeLast();
                    } else {
                        throw new CircularDependencyException("circular module dependency detected: " + activationStack + " -> " + depModuleName);
                    }
                }
            }

            // copy resources, activate and notify module
            copyResources(moduleInfo);

            // The module is marked active before the class loaders and the descriptor cache are
            // rebuilt, so component lookups after the rebuild include it.
            moduleInfo.setActive(true);

            // reset class-loader
            resetClassLoaders();

            // initialize and notify module for update or first install
            if (notify) {
                // The hook runs after the class loaders were rebuilt, so the module class can be
                // loaded from the freshly extracted resources.
                callModuleHook(moduleInfo, true, oldVersion);
                fireEvent(oldVersion != null ? ModuleEvent.Operation.MODULE_UPDATED : ModuleEvent.Operation.MODULE_INSTALLED, moduleName, moduleInfo.getDescriptor().getVersion(), oldVersion);
            }

            // activate depending modules
            for (final ModuleInfo depModule : getDependingModules(moduleName)) {
                // Each depending module starts with a fresh stack and receives the same notify
                // flag and oldVersion as this module.
                if (!depModule.isActive()) {
                    activate(depModule, null, notify, oldVersion);
                }
            }

            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("activating module '" + moduleName + "' successful.", LOGGER);
            }

        } catch (ModuleException e) {
            // The rollback reuses notify for both notification and reset, so during an install the
            // uninstalling hooks run and the class loaders are rebuilt again.
            deactivate(moduleName, null, notify, notify);
            throw e;
        } catch (IOException e) {
            Logging.logWarning("activation of module '" + moduleName + "' failed: " + e, LOGGER);
            deactivate(moduleName, null, notify, notify);
        }
    }


    /**
     * When the descriptor has no valid license, the module info is closed before
     * LicenseModuleException is thrown.
     */
    private void validateLicense(final ModuleInfo moduleFile) throws LicenseModuleException {
        final ModuleDescriptor descriptor = moduleFile.getDescriptor();
        if (!ModuleLicenseUtil.hasValidLicense(descriptor)) {
            moduleFile.close();
            throw new LicenseModuleException(descriptor.getName());
        }
    }

    /**
     * Instantiates the descriptor's module class through the module class loader, initializes it
     * with a server environment, and calls updated, installed or uninstalling as the arguments
     * select. Any Throwable from the hook is logged and not rethrown. The usage tracking at the
     * end runs even without a module class and after a failed hook.
     */
    private void callModuleHook(final ModuleInfo info, final boolean isAdded, final String oldVersion) {
        final ModuleDescriptor descriptor = info.getDescriptor();

        // get hook class
        final String modName = descriptor.getModuleName();
        final MutableClassLoader moduleClassLoader = getClassLoader(modName);
        final String moduleClass = descriptor.getModuleClass();
        final ServerEnvironmentImpl environment = new ServerEnvironmentImpl(_serverConnection, EnvironmentDescriptor.create(descriptor), descriptor.getVersion());
        if (moduleClass != null) {
            Module module;
            try {
                // newInstance needs an accessible no-argument constructor; anything else fails and
                // ends in the logging catch below.
                module = (Module) moduleClassLoader.loadClass(moduleClass).newInstance();
                module.init(descriptor, environment);
                if (isAdded) {
                    if (oldVersion != null) {
                        if (Logging.isDebugEnabled(LOGGER)) {
                            Logging.logDebug("call update hook of module '" + modName + "' ... " + oldVersion + " -> " + info.getDescriptor().getVersion(), LOGGER);
                        }
                        module.updated(oldVersion);
                    } else {
                        if (Logging.isDebugEnabled(LOGGER)) {
                            Logging.logDebug("call installed hook of module '" + modName + "' ...", LOGGER);
                        }
                        module.installed();
                    }
                } else {
                    if (Logging.isDebugEnabled(LOGGER)) {
                        Logging.logDebug("call uninstalling hook of module '" + modName + "' ...", LOGGER);
                    }
                    module.uninstalling();
                }
            } catch (Throwable t) {
                Logging.logError("error occurred during hook of module '" + modName + "'! - " + t, t, ModuleManagerImpl.this.getClass());
            }
        }
        if (isAdded) {
            if (oldVersion != null) {
                track(UsageTrackingPoint.MODULE_UPDATED, descriptor);
            } else {
                track(UsageTrackingPoint.MODULE_INSTALLED, descriptor);
            }
        } else {
            track(UsageTrackingPoint.MODULE_UNINSTALLED, descriptor);
        }
    }

    /**
     * Reports the event under the SRV hit category, keyed by module name, through the
     * dummy-session connection.
     */
    private void track(final UsageTrackingPoint trackingPoint, final ModuleDescriptor descriptor) {
        TrackingUtil.track(_serverConnection, trackingPoint, HitCategory.SRV, descriptor.getModuleName());
    }

    /**
     * Returns only direct dependents, the loaded modules whose dependency list names this module.
     * Indirect ones are reached through the recursion in activate and deactivate.
     */
    private Iterable<ModuleInfo> getDependingModules(final String moduleName) {
        final Deque<ModuleInfo> result = new LinkedList<ModuleInfo>();
        for (final ModuleInfo info : _loadedModules.values()) {
            if (Arrays.asList(info.getDescriptor().getDependencies()).contains(moduleName)) {
                result.add(info);
            }
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // copying resources
    // -------------------------------------------------------------------------
    private void copyResources(final ModuleInfo moduleInfo) throws IOException {
        // Extracts the module-level resources, then each component's resources, into the module's
        // temp subdirectory. It then packs the legacy folders of both scopes into jars. A missing
        // zip entry throws FileNotFoundException, which makes activate deactivate the module.
        final ResourceDescriptor[] modRes = moduleInfo.getDescriptor().getResources();
        if (modRes.length > 0) {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("copy module resources of '" + moduleInfo.getDescriptor().getModuleName() + "' ...", LOGGER);
            }
            for (final ResourceDescriptor res : modRes) {
                copyResource(moduleInfo, res);
            }
        }

        for (final ComponentDescriptor component : moduleInfo.getDescriptor().getComponents()) {
            final ResourceDescriptor[] compRes = component.getResources();
            if (compRes.length > 0) {
                if (Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug("copy component resources of '" + component.getName() + "' ...", LOGGER);
                }
                for (final ResourceDescriptor res : compRes) {
                    copyResource(moduleInfo, res);
                }
            }
        }

        // create module resources
        createModuleResourceJar(moduleInfo, ModuleInfo.Scope.SERVER);
        createModuleResourceJar(moduleInfo, ModuleInfo.Scope.MODULE);
    }

    // creates a jar file out of local resources for a provided scope
    private void createModuleResourceJar(final ModuleInfo moduleInfo, final ModuleInfo.Scope scope) throws IOException {
        // For a module with temp name "news_2f", SERVER scope packs "news_2f/.GLOBAL.LEGACY" into
        // "news_2f/.GLOBAL.LEGACY.jar" and stores the jar's CRC on the module info. If the folder
        // does not exist, nothing is packed.
        final File moduleDir = new File(_tempDir, getTemporaryDirectoryName(moduleInfo));

        final String name = scope == ModuleInfo.Scope.SERVER ? ".GLOBAL.LEGACY" : ".LOCAL.LEGACY";

        final File targetDir = new File(moduleDir, name);
        if (targetDir.isDirectory()) {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("pack " + (scope == ModuleInfo.Scope.SERVER ? "global" : "local") + " resources...", LOGGER);
            }
            final File targetFile = new File(moduleDir, name + ".jar");
            final long crc = FileUtilities.zipDirectory(targetDir, targetFile.getPath());
            moduleInfo.setModuleFilesCrc(crc, scope, ModuleInfo.Mode.LEGACY);
        }
    }

    /**
     * Returns the module's temp subdirectory name, assigning "<cleaned name>_<hex counter>" on
     * first use. With counter value 47, module "news" gets "news_2f". The name stays fixed until
     * resetTemporaryDirectoryName removes it.
     */
    private String getTemporaryDirectoryName(final ModuleInfo moduleInfo) {
        final String moduleName = moduleInfo.getDescriptor().getModuleName();
        String dir = _modulename2tempdir.get(moduleName);
        if (dir == null) {
            dir = FilenameCleaner.makeCleanWithoutCaseChange(moduleName)
                    + '_' + Integer.toHexString(_installCounter.getAndIncrement());
            _modulename2tempdir.put(moduleName, dir);
        }
        return dir;
    }

    // called during uninstall (also when update is performed)
    private void resetTemporaryDirectoryName(final ModuleInfo moduleInfo) {
        // Runs on each uninstall, update included, so the next extraction of the module uses a new
        // folder name.
        _modulename2tempdir.remove(moduleInfo.getDescriptor().getModuleName());
    }

    // called during copying
    private void copyResource(final ModuleInfo moduleInfo, final ResourceDescriptor res) throws IOException {
        // Jar resources are extracted directly under the module folder. Other global resources go
        // below ".GLOBAL.LEGACY/", local ones below ".LOCAL.LEGACY/", where
        // createModuleResourceJar later packs them. For "news_2f", a local "conf/a.txt" lands in
        // "news_2f/.LOCAL.LEGACY/conf/a.txt". Directory entries are extracted with their content.
        final ZipFile zipFile = moduleInfo.getZipFile();
        final ZipEntry zipEntry = zipFile.getEntry(res.getResource());
        if (zipEntry == null) {
            throw new FileNotFoundException("zip-entry '" + res.getResource() + "' couldn't be found!");
        }

        final String pathInfix;
        // Check for presence of a jar, as this introduces the additional level of
        // temporary subdirectories containing all legacy resource directories
        if (res.isJar()) {
            pathInfix = "";
        } else if (res.isGlobal()) {
            pathInfix = ".GLOBAL.LEGACY/";
        } else {
            pathInfix = ".LOCAL.LEGACY/";
        }
        final File target = new File(_tempDir, getTemporaryDirectoryName(moduleInfo) + '/' + pathInfix + res.getResource());
        if (zipEntry.isDirectory()) {
            FileUtilities.unzipDirectory(zipFile, zipEntry, target);
        } else {
            FileUtilities.unzipFile(zipFile, zipEntry, target);
        }
    }

    /**
     * Returns one pair per jar resource of the given scope. If the scope has any non-jar resource,
     * one more pair follows whose key is null and whose value points to the packed legacy jar. A
     * module with jar "lib/a.jar" and file "conf/b.txt" therefore yields "news_2f/lib/a.jar" and
     * the packed jar's path.
     */
    private List<Pair<ResourceDescriptor, ResourceFileInfo>> getResources(final String moduleName, final ModuleInfo.Scope scope) {
        final ModuleInfo info = getModuleInfo(moduleName);
        final Collection<ResourceDescriptor> resources = info.getResources();
        final List<Pair<ResourceDescriptor, ResourceFileInfo>> result = new ArrayList<Pair<ResourceDescriptor, ResourceFileInfo>>(resources.size() + 1);
        final String cleanedModuleName = getTemporaryDirectoryName(info);
        boolean addModuleJar = false;

        for (final ResourceDescriptor resource : resources) {
            if (resource.getScope() == scope) {
                if (resource.isJar()) {
                    result.add(Pair.create(resource, new ResourceFileInfo(cleanedModuleName + '/' + resource.getResource(), info.getCrc(resource), isModuleTrusted(moduleName))));
                } else {
                    addModuleJar = true;
                }
            }
        }

        if (addModuleJar) {
            final ResourceDescriptor resource = info.getFilesResourceDescriptor(scope, ModuleInfo.Mode.LEGACY);
            result.add(Pair.<ResourceDescriptor, ResourceFileInfo>create(null, new ResourceFileInfo(cleanedModuleName + '/' + resource.getResource(), info.getCrc(resource), isModuleTrusted(moduleName))));
        }

        return result;
    }

    /**
     * Like getResources for SERVER scope, but across all loaded modules and selected by isGlobal.
     * Each module adds its global jars plus, if it has global non-jar resources, its packed legacy
     * jar.
     */
    @NotAuthorized
    public List<ResourceFileInfo> getGlobalJars() {
        final List<ResourceFileInfo> result = new ArrayList<ResourceFileInfo>();
        for (final Map.Entry<String, ModuleInfo> entry : _loadedModules.entrySet()) {
            final ModuleInfo info = entry.getValue();
            final String moduleName = entry.getKey();
            boolean addFilesResource = false;

            for (final ResourceDescriptor resource : info.getResources()) {
                if (resource.isGlobal()) {
                    if (resource.isJar()) {
                        result.add(new ResourceFileInfo(getTemporaryDirectoryName(info) + '/' + resource.getResource(), info.getCrc(resource), isModuleTrusted(moduleName)));
                    } else {
                        addFilesResource = true;
                    }
                }
            }

            if (addFilesResource) {
                final ResourceDescriptor filesResourceDescriptor = info.getFilesResourceDescriptor(ModuleInfo.Scope.SERVER, ModuleInfo.Mode.LEGACY);
                result.add(new ResourceFileInfo(getTemporaryDirectoryName(info) + '/' + filesResourceDescriptor.getResource(), info.getCrc(filesResourceDescriptor), isModuleTrusted(moduleName)));
            }
        }
        return result;
    }

    /**
     * Not supported by this manager; always throws UnsupportedOperationException.
     */
    @Override
    public long getResourcesStamp() {
        throw new UnsupportedOperationException("This method is only used in isolation mode.");
    }

    @Override
    public Map<String, Set<String>> getAvailableGlobalResources() {
        throw new UnsupportedOperationException("This method is only used in isolation mode.");
    }

    @Override
    public Map<String, SortedSet<ResourceVersionInfo>> getAvailableGlobalResourceEntries(final ModuleInfo.Mode mode) {
        throw new UnsupportedOperationException("This method is only used in isolation mode.");
    }

    public Map<ResourceDescriptor, Set<String>> getResourceContents() {
        throw new UnsupportedOperationException("This method is only used in isolation mode.");
    }

    // -------------------------------------------------------------------------
    // query methods
    // -------------------------------------------------------------------------
    @Override
    public ModuleInfo getModuleInfo(final String moduleName) throws ModuleException {
        // Unlike getModule, an unknown name throws ModuleException instead of returning null.
        final ModuleInfo info = _loadedModules.get(moduleName);
        if (info == null) {
            throw new ModuleException("unknown module: " + moduleName);
        }
        return info;
    }

    // -------------------------------------------------------------------------
    // deactivating
    // -------------------------------------------------------------------------
    private void deactivate(final String moduleName, LinkedList<String> deactivationStack, final boolean notify, final boolean reset) {
        // Deactivates modules that depend on this one first. With notify it fires
        // MODULE_DEACTIVATING, and with reset it also calls the uninstalling hook. Then the module
        // is marked inactive, and with reset the class loaders are rebuilt. With B depending on A,
        // deactivating A switches off B first. An already inactive module is left untouched.
        final ModuleInfo info = getModuleInfo(moduleName);

        if (info.isActive()) {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("deactivating module '" + moduleName + "' ...", LOGGER);
            }

            for (final ModuleInfo depModule : getDependingModules(moduleName)) {
                final String depModuleName = depModule.getDescriptor().getModuleName();
                // The stack holds the modules already being deactivated on this path, so a
                // dependency cycle stops instead of recursing forever.
                if (deactivationStack == null || !deactivationStack.contains(depModuleName)) {

                    if (deactivationStack == null) {
                        deactivationStack = new LinkedList<String>();
                    }
                    deactivationStack.add(depModuleName);
                    deactivate(depModuleName, deactivationStack, notify, reset);
                    deactivationStack.removeLast();
                }
            }

            // The event and the hook run while the module is still marked active and its classes
            // are still reachable.
            if (notify) {
                fireEvent(ModuleEvent.Operation.MODULE_DEACTIVATING, moduleName, info.getDescriptor().getVersion(), null);
                // call uninstalling hook only if reset
                if (reset) {
                    callModuleHook(info, false, null);
                }
            }

            info.setActive(false);

            if (reset) {
                resetClassLoaders();
            }

            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("deactivating module '" + moduleName + "' successful.", LOGGER);
            }
        }
    }

    /**
     * Passes notify=false and reset=false, so no events, hooks or class loader rebuilds happen. A
     * failure for one module is logged and the rest continue.
     */
    private void deactivateAll() {
        for (final ModuleInfo module : _loadedModules.values()) {
            if (module.isActive()) {
                try {
                    deactivate(module.getDescriptor().getModuleName(), null, false, false);
                } catch (Exception e) {
                    Logging.logError("deactivating module '" + module.getDescriptor().getModuleName() + "' failed!", e, LOGGER);
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // utility methods
    // -------------------------------------------------------------------------
    private void fireEvent(final ModuleEvent.Operation operation, final String moduleName, final String version, final String oldVersion) {
        // Wraps the values in a ModuleEventImpl; oldVersion is null except for updates.
        getManager(EventManager.class).fireEvent(new ModuleEventImpl(operation, moduleName, version, oldVersion));
    }

    /**
     * Resolves to "<base>/data/modules", where installed archives and usages.xml live.
     */
    File getModulesDir() {
        return new File(getHost().getBaseDir(), "data" + File.separatorChar + "modules");
    }

    /**
     * Resolves to the "update" subfolder of the modules directory.
     */
    private File getBatchUpdateDir() {
        return new File(getHost().getBaseDir(), "data" + File.separatorChar + "modules" + File.separatorChar + "update");
    }

    /**
     * Cleans up the temporary directory.
     */
    private void cleanUp() {
        // With a preset temp dir the tree is deleted and recreated empty, and failing to recreate
        // throws. Otherwise only the default folder under the work dir is deleted, and start
        // creates it again.
        if (_tempDir != null) {
            FileUtilities.deleteTree(_tempDir);
            if (!_tempDir.exists() && !_tempDir.mkdirs()) {
                throw new ModuleException("cleanUp: failed creating temp directory '" + _tempDir + "'!");
            }
        } else {
            FileUtilities.deleteTree(new File(getManager(ServerManager.class).getWorkDir(), TEMP_DIR_NAME));
        }
    }

    /**
     * A deleted project loses all its usages, written to usages.xml only if any were removed, and
     * its log folder. A changed project is refreshed through the admin service, if it is still
     * found. Other operations are ignored.
     */
    @Override
    public void onEvent(final ProjectEvent event) {
        switch (event.getOperation()) {
            case PROJECT_DELETED:
                // remove all module dependencies
                boolean changed = false;

                final Iterator<ModuleDependency> usageIt = _moduleUsages.iterator();
                while (usageIt.hasNext()) {
                    final ModuleDependency dependency = usageIt.next();
                    if (event.getProjectId() == dependency.getProjectId()) {
                        if (Logging.isDebugEnabled(LOGGER)) {
                            Logging.logDebug("usage of component " + dependency.getComponentName() + " (" + dependency.getModuleName() + ") removed from project " + dependency.getProjectId(), LOGGER);
                        }
                        usageIt.remove();
                        changed = true;
                    }
                }

                if (changed) {
                    saveUsages();
                }

                final File logDir = getProjectLogDir(event.getProjectId());
                if (logDir.exists()) {
                    FileUtilities.deleteTree(logDir);
                }
                break;
            case PROJECT_CHANGED:
                // The project is fetched through the dummy-session connection created at start.
                final Project project = _serverConnection.getService(AdminService.class).getProjectStorage().getProject(event.getProjectId());
                if (project != null) {
                    project.refresh();
                }
                break;
            default:
                break;
        }
    }

    // -------------------------------------------------------------------------
    // manager mbean
    // -------------------------------------------------------------------------

    /**
     * MBean which contains all installed modules also the system module
     */
    public class Manager implements ManagerMBean {
        /**
         * Exposes the names of all loaded modules, inactive ones and the system module included,
         * as a fresh copy on each call.
         */
        @Override
        public Set<String> getModules() {
            return getModuleNames();
        }
    }

    /**
     * Module manager mbean
     */
    public static interface ManagerMBean {
        /**
         * The only attribute the MBean exposes; Manager implements it.
         */
        @ApiDoc(comment = "List of all modules.", since = "4.2.4")
        Set<String> getModules();
    }
}
