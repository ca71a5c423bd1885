/*
 * Imports one version of a package from the package pool into a subscribing project. `startImport`
 * drives the run. `initEntries` checks package dependencies, seeds the import id maps and groups
 * the export zip's start entries by store, leaving out excluded source ids. One import process
 * list is built per entry, all collected nodes are locked, and the entries are processed, calling
 * back into methods here such as `importNonExistingNodes`, `update`, `initConflictNode` and
 * `updateSiblings`. Afterwards the locked nodes are saved, optionally released and unlocked.
 * Target nodes that no longer arrive from the package are then unbound, and the subscription is
 * saved with its new version or an error flag.
 */
package de.galbevo.firstspirit.service.ppool;

import de.galbevo.common.TypedFilter;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.packagepool.ContentPackage;
import de.galbevo.firstspirit.access.packagepool.DependentPackageNotUpToDateException;
import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.packagepool.PackageVersion;
import de.galbevo.firstspirit.access.packagepool.Subscription;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreElement;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.FileFileHandle;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.WriteLockedException;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.service.ppool.handler.DataProviderImportHandler;
import de.galbevo.firstspirit.service.ppool.handler.IdProviderImportHandler;
import de.galbevo.firstspirit.service.ppool.handler.LangSpecHandler;
import de.galbevo.firstspirit.service.ppool.handler.LanguageInfoImportHandler;
import de.galbevo.firstspirit.service.ppool.handler.SectionImportHandler;
import de.galbevo.firstspirit.service.ppool.util.LockSaveHelper;
import de.galbevo.firstspirit.service.ppool.util.LockSaveType;
import de.galbevo.firstspirit.service.ppool.util.PPoolImportUtil;
import de.galbevo.firstspirit.service.ppool.util.PPoolUtil;
import de.galbevo.firstspirit.service.ppool.util.SiblingProvider;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.StoreElementFactory;
import de.galbevo.firstspirit.store.access.io.ZipExportFile;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.access.pagestore.PageChildElement;
import de.galbevo.firstspirit.store.access.templatestore.FormatTemplatesImpl;
import de.galbevo.firstspirit.store.access.templatestore.LinkTemplatesImpl;
import de.galbevo.firstspirit.store.access.templatestore.PageTemplatesImpl;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;
import de.galbevo.firstspirit.store.access.templatestore.SchemesImpl;
import de.galbevo.firstspirit.store.access.templatestore.ScriptsImpl;
import de.galbevo.firstspirit.store.access.templatestore.SectionTemplatesImpl;
import de.galbevo.firstspirit.store.access.templatestore.TemplateStoreRootImpl;
import de.galbevo.firstspirit.store.access.templatestore.WorkflowsImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipFile;

/**
 * The fields collect state over one `startImport` run and only the lock map and the logger are
 * cleared afterwards, so a reused instance would still hold the previous run's id sets, sibling
 * data and latest revision.
 */
public final class PackageImporter {
    /**
     * `initEntries` fetches these store types, and `unbindNode` searches them in this order,
     * stopping at the first store that contains the id.
     */
    private static final Store.Type[] STORES = new Store.Type[] {
            Store.Type.PAGESTORE,
            Store.Type.MEDIASTORE,
            Store.Type.SITESTORE,
            Store.Type.TEMPLATESTORE
    };
    /**
     * Used only as the logging category when the per-import log file cannot be created in
     * `getLogger`.
     */
    private static final Class<PackageImporter> LOGGER = PackageImporter.class;
    /**
     * `update` calls `beforeUpdate` on each handler, and later `afterUpdate`, in the order they
     * are added below.
     */
    private static final List<PPoolImportHandler> POOL_IMPORT_HANDLERS;

    static {
        final List<PPoolImportHandler> poolImportHandlers = new ArrayList<>();
        poolImportHandlers.add(new LanguageInfoImportHandler());
        poolImportHandlers.add(new LangSpecHandler());
        poolImportHandlers.add(new SectionImportHandler());
        poolImportHandlers.add(new IdProviderImportHandler());
        poolImportHandlers.add(new DataProviderImportHandler());

        POOL_IMPORT_HANDLERS = poolImportHandlers;
    }

    private final PPoolImportContext _context;
    private final UserService _userService;
    private final Project _targetProject;
    private final SubscriptionImpl _subscription;
    private final Package _package;
    private final PackageVersion _version;
    private final ZipExportFile _zipExport;
    /**
     * Filled by `initEntries` with the zip entries whose `StoreElementID` is not excluded, keyed
     * by the entry's `Store` info value.
     */
    private final Map<Store.Type, Set<ZipExportFileEntry>> _storeName2zipExportFileEntries;
    private final ServerPackageManager _packageManager;
    /**
     * True only for content packages. It decides whether `initEntries` checks the template package
     * or loads the template id map, and whether `importNonExistingNodes` drops a stale template id
     * mapping.
     */
    private final boolean _contentImport;

    private final ImportIdMapping _idMapping;
    private final ImportInfoImpl _importInfo;
    private final ImportTasks _tasks;

    /**
     * Sibling data keyed by source element id and filled by `updateSiblings`. The same map object
     * is passed to the context before processing, so entries added later are visible there as
     * well.
     */
    private final Map<Long, SiblingProvider> _id2Siblings;
    /**
     * Target ids that may be unbound at the end. `startImport` seeds it with every mapped target
     * id. `update`, `importElement`, `markNotDeleted` and `removeSubtreeFromDeletedNodes` remove
     * ids that are still delivered. Whatever remains goes to `unbindDeletedNodes`.
     */
    private final Set<Long> _deletedNodes;
    /**
     * Nodes to lock, each mapped to a helper whose `needLock` and `needSave` decide locking,
     * saving and recursion. `insert` adds newly inserted locked nodes, and `unlockNodes` empties
     * the map.
     */
    private final Map<IDProvider, LockSaveHelper> _lockedNodes;

    private PPoolLogger _logger;
    /**
     * Set by `initEntries`. `isExcluded` throws a `NullPointerException` if it is called before
     * that.
     */
    private Collection<Long> _exclusionNodeIdList;
    /**
     * Created lazily by `handleCopy`. It maps a conflicting source id to the parent of its target
     * node, which `importNonExistingNodes` then uses as the place to insert the copy.
     */
    private Map<Long, DefaultStoreElement> _nodesToCopy;
    /**
     * Section id to page id. Together with `_id2Revision` it is created lazily by
     * `initSectionToPageRevisionMapping` and read by `getRevision`.
     */
    private Map<Long, Long> _section2Page;
    private Map<Long, String> _id2Revision;

    private String _revisionComment;
    /**
     * The revision with the highest id seen by `updateLatestCreatedRevision` during the run, or
     * null if none was recorded.
     */
    private Revision _latestCreatedRevision;

    /**
     * Takes a ready `ZipExportFile` and does no zip I/O. The context receives this object before
     * the id mapping and the tasks are built, because both are constructed from that context.
     */
    PackageImporter(final UserService userService, final ServerPackageManager manager, final SubscriptionImpl subscription, final Package pck, final PackageVersion version, final ZipExportFile zipExportFile) {
        _userService = userService;
        _targetProject = userService.getProject();
        _packageManager = manager;
        _subscription = subscription;
        _package = pck;
        _zipExport = zipExportFile;
        _version = version;
        _contentImport = (_package.getType() == Package.CONTENT_PACKAGE);

        _lockedNodes = new HashMap<>();
        _deletedNodes = new HashSet<>();
        _storeName2zipExportFileEntries = new EnumMap<>(Store.Type.class);
        _id2Siblings = new HashMap<>();
        _importInfo = new ImportInfoImpl(_userService);

        _context = new PPoolImportContext(this);
        _idMapping = new ImportIdMapping(_context);
        _tasks = new ImportTasks(_context);
    }

    /**
     * Opens the stored zip of the package version and reads its entries. The handle is cast to
     * `FileFileHandle`, so a handle of another kind fails with a `ClassCastException` that is not
     * caught here.
     */
    public PackageImporter(final UserService userService, final ServerPackageManager manager, final SubscriptionImpl subscription, final Package pck, final PackageVersion version) {
        this(userService, manager, subscription, pck, version, new ZipExportFile(userService.getProject()));

        try {
            final FileFileHandle zipFileHandle = (FileFileHandle)_packageManager.getPackageVersionZipFileHandle(pck.getId(), _version.getVersion());
            final ZipFile zipFile = new ZipFile(zipFileHandle.getFile());
            _zipExport.initEntries(zipFile);
        } catch (final IOException e) {
            // On an `IOException` the subscription is flagged and saved, the error workflow is
            // started and an error mail is sent. The log is closed before the exception is thrown,
            // because `startImport` will not run to close it.
            final IllegalStateException illegalStateException = new IllegalStateException("cannot init zip entries for package version '" + pck.getName() + " version=" + _version.getVersion() + '\'', e);
            _subscription.setImportError(true);
            _packageManager.save(_subscription);
            getLogger().logError(illegalStateException.getMessage(), e);
            _tasks.startErrorWorkflow(e.toString());
            _tasks.sendMail(true);
            getLogger().close();
            throw illegalStateException;
        }
    }

    /**
     * Must run before any entry is processed. It validates package dependencies, fills the import
     * id maps with mappings from earlier imports and fills `_storeName2zipExportFileEntries`.
     */
    private void initEntries() throws IOException {
        for (final Store.Type type : STORES) {
            _userService.getStore(type, true, false);
        }

        // init source templates
        if (_contentImport) {
            // A content package needs its template package to be subscribed by the target project
            // and up to date, otherwise `DependentPackageNotUpToDateException` aborts the import.
            // A missing template package is only logged.
            final Package templatePck = ((ContentPackage)_package).getTemplatePackage();
            if (templatePck == null) {
                getLogger().logInfo("no template package defined");
            } else {
                final SubscriptionImpl templateSubscription = (SubscriptionImpl)_packageManager.getSubscription(templatePck.getId(), _targetProject.getId());
                if (templateSubscription == null) {
                    final String msg = "Could not import subscription" + "'" + _subscription + '\'' + " - " +
                            "The package depends on template package '" + PPoolUtil.getPackageLogString(templatePck) + '\'' +
                            " , which the target project '" + _targetProject.getName() + "' does not subscribe to.";
                    getLogger().logError(msg);
                    throw new DependentPackageNotUpToDateException(msg, templatePck);
                }

                // The template subscription is given this subscription's package manager before
                // its up-to-date state is read.
                templateSubscription.init(_subscription.getPackageManager());
                if (!templateSubscription.isUptoDate()) {
                    final String msg = "Could not import subscription" + "'" + _subscription + '\'' + " - " +
                            "The package depends on template package '" + PPoolUtil.getPackageLogString(templatePck) + '\'' +
                            " , which is not up to date.";
                    getLogger().logError(msg);
                    throw new DependentPackageNotUpToDateException(msg, templatePck);
                }
            }
        } else {
            // For template packages, the project id pairs kept in the subscription's template id
            // map, source id as key and target id as value, are fed into the zip's import id map.
            final Map<Long, Long> templateIdMap = _subscription.getTemplateIdMap();
            for (final Map.Entry<Long, Long> entry : templateIdMap.entrySet()) {
                _zipExport.getImportIdMap().addProjectId(entry.getKey(), entry.getValue());
            }
        }

        // init source dependent packages
        for (final Package depPackage : _version.getDependentPackages()) {
            // Adds the id maps of each package this version depends on.
            _idMapping.addDependentIdMap(depPackage);
        }

        // init id map
        final Map<Long, Long> idMap = _subscription.getIdMap();
        for (final Map.Entry<Long, Long> entry : idMap.entrySet()) {
            _zipExport.getImportIdMap().addId(entry.getKey(), entry.getValue());
        }
        _exclusionNodeIdList = _subscription.getExclusionNodeIdList();

        // init zip files to import
        final Collection<Long> excludeIDs = _subscription.getExclusionNodeIdList();
        final ZipExportFileEntry[] entries = _zipExport.getEntries();
        for (final ZipExportFileEntry entry : entries) {
            // Both info entries are required. A missing `Store` or `StoreElementID` fails here
            // with a `NullPointerException`.
            final Store.Type storeType = Store.Type.forName(Objects.requireNonNull(entry.getInfoEntry("Store")));

            final String idString = Objects.requireNonNull(entry.getInfoEntry("StoreElementID"));

            try {
                // A value such as "4711" becomes 4711L and is checked against the exclusions. A
                // non-numeric value aborts with a `RuntimeException` naming the entry's base
                // directory.
                final Long id = Long.valueOf(idString);
                if (excludeIDs.contains(id)) {
                    continue;
                }
            } catch (final NumberFormatException e) {
                throw new RuntimeException("illegal value in attribute 'StoreElementID': '" + idString + "' in entry " + entry.getEntryBaseDir());
            }

            // Entries are grouped in a `HashSet` per store, so within one store they are processed
            // in no fixed order.
            Set<ZipExportFileEntry> nodes = _storeName2zipExportFileEntries.computeIfAbsent(storeType, k -> new HashSet<>());
            nodes.add(entry);
        }
    }

    Project getTargetProject() {
        return _targetProject;
    }

    SubscriptionImpl getSubscription() {
        return _subscription;
    }

    Package getPackage() {
        return _package;
    }

    ZipExportFile getZipExport() {
        return _zipExport;
    }

    ServerPackageManager getPackageManager() {
        return _packageManager;
    }

    ImportInfoImpl getImportInfo() {
        return _importInfo;
    }

    UserService getUserService() {
        return _userService;
    }

    ImportIdMapping getIdMapping() {
        return _idMapping;
    }

    /**
     * Throws a `NullPointerException` if it is called before `initEntries` has set the exclusion
     * list.
     */
    boolean isExcluded(final long nodeId) {
        return Objects.requireNonNull(_exclusionNodeIdList).contains(nodeId);
    }

    /**
     * Keeps a target id out of the unbind step at the end of the import.
     */
    void markNotDeleted(final long nodeId) {
        _deletedNodes.remove(nodeId);
    }

    public void startImport() {
        // Every currently mapped target id starts out as a deletion candidate. For example, with
        // the id map {5→105, 6→106}, if only source 5 is delivered and processed, 106 is left and
        // gets unbound.
        _deletedNodes.addAll(_subscription.getIdMap().values());

        // Stays true unless every step through saving the subscription succeeds, so the `finally`
        // block flags the error even for exceptions that are swallowed below.
        boolean errorOccurredDuringImport = true;
        try {
            getLogger().logInfo("creation date:" + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new GregorianCalendar().getTime()));
            getLogger().logInfo("starting import of subscription for package '" + _package.getName() + " (id=" + _package.getId() + ")" + "', version: '" + _version + "' to project '" + Objects.requireNonNull(_subscription.getSubscriber()).getName() + " ID(" + _subscription.getSubscriberId() + ")'");
            _importInfo.setPackageName(_package.getName());
            _importInfo.setSubscriber(_targetProject);
            _importInfo.setImportVersion(_version);

            try {
                // One map shared by all process lists of this run, across all stores.
                final HashMap<Long, Collection<Long>> mappedIds = new HashMap<>();
                this.initEntries();

                List<ImportProcessList> processLists = new ArrayList<>();
                // `EnumMap` iterates in the declaration order of `Store.Type`, so the stores are
                // handled in a fixed order.
                for (Store.Type storeType : _storeName2zipExportFileEntries.keySet()) {
                    final Store store = _userService.getStore(storeType, false);

                    final Set<ZipExportFileEntry> zipExportFileEntries = _storeName2zipExportFileEntries.get(storeType);
                    getLogger().logInfo("found " + zipExportFileEntries.size() + " start node(s) for " + storeType);
                    final Map<IDProvider, LockSaveHelper> toLockForStore = new HashMap<>();
                    for (ZipExportFileEntry entry : zipExportFileEntries) {
                        ImportProcessList processList;
                        // A feature toggle chooses between the current and the legacy process
                        // list. Both are constructed the same way and return their nodes to lock.
                        if (TsFeatures.TS_204257.isEnabled()) {
                            processList = new ImportProcessList(this, store, entry, mappedIds);
                        } else {
                            processList = new LegacyImportProcessList(this, store, entry, mappedIds);
                        }
                        processLists.add(processList);
                        toLockForStore.putAll(processList.getNodesToLock());
                    }
                    // Every process list of every store is built before anything is locked, so all
                    // locks are collected first.
                    _lockedNodes.putAll(toLockForStore);
                }

                _context.setId2SiblingMapping(_id2Siblings);
                // All nodes are locked before any entry is processed, so a node that cannot be
                // locked stops the import before the stores change.
                lockNodes(_lockedNodes);
                for (ImportProcessList processList : processLists) {
                    processList.processEntries();
                }
                // Saves the subscription once after processing, and again below once the id maps
                // and unbinding are done.
                _packageManager.save(_subscription);

                // Nodes must be saved and released before the id maps are updated and deleted
                // nodes are unbound. `unlockAndSaveNodes` also leaves `_lockedNodes` empty.
                unlockAndSaveNodes();
                _idMapping.updateSubscriptionIdMaps();

                unbindDeletedNodes();
                _subscription.setLastImport(Calendar.getInstance());
                _subscription.setPackageVersion(_version.getVersion());
                _subscription.setImportError(false);
                _packageManager.save(_subscription);
                errorOccurredDuringImport = false;
                getLogger().logInfo("import finished");
                _tasks.startOkWorkflows();
            } catch (final ElementDeletedException e) {
                getLogger().logError("internal error - " + e, e);
            } catch (final IOException e) {
                getLogger().logError("import aborted - " + e, e);
                _tasks.startErrorWorkflow(e.toString());
                throw new RuntimeException("import aborted - " + e, e);
            } catch (final LockException e) {
                final String message = "node '" + e.getObjectId() + "' could not be locked, currently locked by " +
                        ((e.getUserLoginName() != null) ? e.getUserLoginName() : "'unknown'");
                getLogger().logError(message, e);
                _tasks.startErrorWorkflow(e.toString());
                throw new RuntimeException(message);
            } catch (final LockedException e) {
                // The lock holder is looked up by user id through the admin service's user
                // storage. If it is not found, "'unknown'" is shown.
                final User user = _userService.getConnection().getService(AdminService.class).getUserStorage().getUserByID(e.getUserId());
                final String message = "node '" + e.getObjectId() + "' could not be locked, currently locked by '" +
                        ((user != null) ? user.getLoginName() : "'unknown'");
                getLogger().logError(message, e);
                throw new RuntimeException(message, e);
            } catch (final RuntimeException e) {
                getLogger().logError("import aborted: " + e.getMessage(), e);
                _tasks.startErrorWorkflow(e.toString());
                throw e;
            }
        } finally {
            // Runs on success and on failure. After a successful run `_lockedNodes` is already
            // empty, so this only releases locks left behind by an aborted run.
            unlockNodes();
            if (errorOccurredDuringImport) {
                _subscription.refresh();
                _subscription.setImportError(true);
                _packageManager.save(_subscription);
            }
            // The mail always goes out, marked as an error mail when the import failed. The log is
            // closed last, so a later `getLogger` call starts a new file.
            _tasks.sendMail(errorOccurredDuringImport);
            closeLogger();
        }
    }

    /**
     * Locks each collected node. The lock is recursive when `callRecursive` says so for the node's
     * `needLock` type. A `LockException` part way through leaves the earlier nodes locked until
     * `unlockNodes` runs in `startImport`'s `finally`.
     */
    private void lockNodes(final Map<IDProvider, LockSaveHelper> nodesToLock) throws LockException, ElementDeletedException {
        final PPoolLogger logger = getLogger();
        for (Map.Entry<IDProvider, LockSaveHelper> node2LockRecursive : nodesToLock.entrySet()) {
            final IDProvider node = node2LockRecursive.getKey();

            final boolean recursive = callRecursive(node, node2LockRecursive.getValue().needLock());
            logger.logInfo("locking " + PPoolUtil.getNodeLogString(node, true) + (recursive ? " (recursive)" : ""));
            node.setLock(true, recursive);
        }
    }

    /**
     * A null type gives false and `RECURSIVE` gives true. `NON_RECURSIVE` gives true only for a
     * `Page`, so pages are always locked, saved and unlocked together with their children.
     */
    private boolean callRecursive(final IDProvider node, final LockSaveType lockSaveType) {
        return (lockSaveType != null && (lockSaveType == LockSaveType.RECURSIVE || (node instanceof Page)));
    }

    /**
     * Removes every entry, including those with no lock type and those whose unlock fails.
     * Failures are logged and not thrown, so the caller's `finally` can go on.
     */
    private void unlockNodes() {
        final PPoolLogger logger = getLogger();
        final Iterator<Map.Entry<IDProvider, LockSaveHelper>> it = _lockedNodes.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<IDProvider, LockSaveHelper> entry = it.next();
            final IDProvider node = entry.getKey();
            final LockSaveType lockSaveType = entry.getValue().needLock();
            if (lockSaveType != null) {
                final boolean recursive = callRecursive(node, lockSaveType);
                logger.logInfo("unlocking " + PPoolUtil.getNodeLogString(node, true) + (recursive ? " (recursive)" : ""));

                try {
                    node.setLock(false, recursive);
                } catch (final Exception e) {
                    logger.logError("error unlocking node - " + e, e);
                }
            }

            it.remove();
        }
    }

    /**
     * Saves each locked node whose helper asks for a save, then releases new and updated nodes in
     * auto-release mode, and finally unlocks everything. The locks are therefore held while
     * releasing.
     */
    private void unlockAndSaveNodes() {
        final PPoolLogger logger = getLogger();
        final String comment = getRevisionComment();
        for (Map.Entry<IDProvider, LockSaveHelper> node2Recursive : _lockedNodes.entrySet()) {
            final IDProvider node = node2Recursive.getKey();
            final LockSaveType saveType = node2Recursive.getValue().needSave();

            if (saveType != null) {
                final boolean recursive = callRecursive(node, saveType);
                logger.logInfo("saving " + PPoolUtil.getNodeLogString(node, true) + (recursive ? " (recursive)" : ""));
                // `DefaultStoreElement` nodes use the three-argument save, passing false as the
                // third flag. Other nodes use the plain two-argument save.
                if (node instanceof DefaultStoreElement) {
                    ((DefaultStoreElement)node).save(comment, recursive, false);
                } else {
                    node.save(comment, recursive);
                }
                updateLatestCreatedRevision(node.getRevision());
            }
        }

        // Releasing happens only when the subscription is in auto-release mode. Otherwise only
        // saving and unlocking are done.
        if (PPoolImportUtil.getModeAutorelease(_subscription)) {
            // New nodes are collected with all their release-supporting descendants outside the
            // sitestore. A descendant is added even if its new ancestor does not support release.
            // A null new node fails with a `NullPointerException`.
            final int count = _importInfo.getNewNodeCount();
            final Set<IDProvider> toRelease = new HashSet<>();
            for (int i = 0; i < count; ++i) {
                final IDProvider node = _importInfo.getNewNode(i);
                if (Objects.requireNonNull(node).isReleaseSupported()) {
                    toRelease.add(node);
                }
                // Sitestore descendants are not collected. They are covered by the recursive
                // release of their collected ancestor.
                if (Store.Type.SITESTORE != node.getStore().getType()) {
                    for (final DefaultStoreElement child : node.getChildren(DefaultStoreElement.class, true)) {
                        if (child.isReleaseSupported()) {
                            toRelease.add(child);
                        }
                    }
                }
            }

            // release new elements of all types
            final Set<IDProvider> pageRefHolderToReleaseLater = new HashSet<>();
            final List<Page> conflictingPages = new ArrayList<>();
            nextNode:
            for (final Iterator<IDProvider> it = toRelease.iterator(); it.hasNext(); ) {
                final IDProvider node = it.next();
                final boolean isSiteStore = Store.Type.SITESTORE == node.getStore().getType();

                // if the node is in the sitestore we can ignore children of releasesupported parents
                if (isSiteStore && toRelease.contains(node.getParent())) {
                    continue;
                }

                // sitestore - postpone page refs and folders whose referenced pages are released in this run
                if (isSiteStore) {
                    // A page reference is held back only while its page is still waiting in
                    // `toRelease`. Once the page has been released and removed, the reference is
                    // released right away.
                    if (node instanceof PageRef) {
                        final PageRef pageRef = (PageRef)node;
                        final Page page = pageRef.getPage();
                        if (toRelease.contains(page)) {
                            pageRefHolderToReleaseLater.add(node);
                            it.remove();
                            continue nextNode;
                        }
                    } else if (node instanceof PageRefFolder) {
                        final PageRefFolder folder = (PageRefFolder)node;
                        // Only direct page reference children of the folder are checked. One match
                        // is enough to hold back the whole folder.
                        for (final PageRef pageRef : folder.getChildren(PageRef.class)) {
                            if (toRelease.contains(pageRef.getPage())) {
                                pageRefHolderToReleaseLater.add(node);
                                it.remove();
                                continue nextNode;
                            }
                        }
                    }
                } else if ((node instanceof Page) && checkConflictingPageRelease((Page)node, conflictingPages)) {
                    it.remove();
                    continue;
                }

                logger.logInfo("releasing(recursive) " + PPoolUtil.getNodeLogString(node, true));
                try {
                    // Released recursively. A failure is logged and the loop goes on with the next
                    // node.
                    node.release(true);
                    updateLatestCreatedRevision(node.getRevision());
                } catch (final Exception e) {
                    logger.logError("error releasing node " + PPoolUtil.getNodeLogString(node, true) + " - " + e.getMessage());
                }

                it.remove();
            }

            // release conflicting pages after the other new nodes
            releaseConflictingPages(conflictingPages);

            // release postponed sitestore nodes
            for (final Iterator<IDProvider> it = pageRefHolderToReleaseLater.iterator(); it.hasNext(); ) {
                final IDProvider node = it.next();
                final boolean recursive = node instanceof Page || node instanceof PageRefFolder;
                logger.logInfo("releasing " + (recursive ? "(recursive) " : "") + PPoolUtil.getNodeLogString(node, true));
                try {
                    // Pages and page reference folders are released recursively here, because
                    // children of folders were skipped above; page references are released on
                    // their own.
                    node.release(recursive);
                    updateLatestCreatedRevision(node.getRevision());
                } catch (final Exception e) {
                    logger.logError("error releasing node " + PPoolUtil.getNodeLogString(node, true) + " - " + e.getMessage());
                }

                it.remove();
            }

            // release updated elements
            final int count1 = _importInfo.getUpdatedNodeCount();
            final List<Page> conflictingPages1 = new ArrayList<>();
            for (int i = 0; i < count1; ++i) {
                final IDProvider node = _importInfo.getUpdatedNode(i);
                if (node != null && node.isReleaseSupported()) {
                    if ((node instanceof Page) && checkConflictingPageRelease((Page)node, conflictingPages1)) {
                        continue;
                    }

                    logger.logInfo("releasing " + ((node instanceof Page) ? "(recursive) " : "") + PPoolUtil.getNodeLogString(node, true));
                    try {
                        node.release(node instanceof Page);
                        updateLatestCreatedRevision(node.getRevision());
                    } catch (final Exception e) {
                        logger.logError("error releasing node " + PPoolUtil.getNodeLogString(node, true) + " - " + e.getMessage());
                    }
                }
            }

            // release conflicting pages after the other updated nodes
            releaseConflictingPages(conflictingPages1);
        }

        // The saves and releases above happen while the nodes are still locked. Only now are the
        // locks dropped and the map cleared.
        unlockNodes();
    }

    /**
     * Releases each page with the no-argument `release()`. Failures are logged per page and do not
     * stop the rest.
     */
    private void releaseConflictingPages(final List<Page> conflictingPages) {
        final PPoolLogger logger = getLogger();
        if (!conflictingPages.isEmpty()) {
            logger.logInfo("try to release " + conflictingPages.size() + " conflicting pages");
            for (Page page : conflictingPages) {
                logger.logInfo("releasing (recursive) " + PPoolUtil.getNodeLogString(page, true));
                try {
                    page.release();
                    updateLatestCreatedRevision(page.getRevision());
                } catch (final Exception e) {
                    logger.logError("error releasing node " + PPoolUtil.getNodeLogString(page, true) + " - " + e.getMessage());
                }
            }
        }
    }

    /**
     * A page conflicts when any of its section references, at any depth, points to a section on
     * another page that is not in the release store. For example, a page referencing section S on
     * page Q, where S was never released, is set aside. The search stops at the first such
     * reference.
     */
    private boolean checkConflictingPageRelease(final Page page, final List<Page> conflictingPages) {
        boolean conflictFound = false;
        final PPoolLogger logger = getLogger();
        sectionrefCheck:
        for (SectionReference<?> sectionReference : page.getChildren(SectionReference.class, true)) {
            try {
                final Section<?> sourceSection = sectionReference.getReference();
                // `getPageForSection` throws `IllegalStateException` for a section without a page.
                // Only `ReferenceNotFoundException` is caught here, so that exception goes up to
                // the caller.
                if (page.equals(getPageForSection(sourceSection))) {
                    continue;
                }

                // Section is not inside page
                if (!sourceSection.isInReleaseStore()) {
                    logger.logInfo("postpone release of page " + PPoolUtil.getNodeLogString(page, false) + " - contains section references with never released source sections");
                    conflictingPages.add(page);
                    conflictFound = true;
                    break sectionrefCheck;
                }
            } catch (ReferenceNotFoundException e) {
                // broken section references are skipped
            }
        }
        return conflictFound;
    }

    /**
     * Built once per run and cached, so every save and revision in the run gets the same text. For
     * example, name "Base", tag "1.2" and version 7 give "package
     * import$packageName=Base#packageVersionTag=1.2#packageVersionNr=7".
     */
    private String getRevisionComment() {
        if (_revisionComment == null) {
            _revisionComment = new StringBuilder().append("package import").append('$').append("packageName").append('=').append(_package.getName()).append('#').append("packageVersionTag").append('=').append(_version.getTag()).append('#').append("packageVersionNr").append('=').append(_version.getVersion()).toString();
        }

        return _revisionComment;
    }

    /**
     * Unbinds each leftover target id. Ids unbound without error, including ids found in no store,
     * have their mappings removed afterwards by value. Locked nodes are logged and their mapping
     * is left in place.
     */
    private void unbindDeletedNodes() {
        final Set<Long> toRemove = new HashSet<>();
        for (final Long targetId : _deletedNodes) {
            try {
                unbindNode(targetId);
                toRemove.add(targetId);
            } catch (final LockException e) {
                getLogger().logError("cannot unbind node " + targetId + ", node is locked");
            } catch (final ElementDeletedException ignore) {
                // ignored - nothing to do
            }
        }
        _subscription.getIdMap().entrySet().removeIf(entry -> toRemove.contains(entry.getValue()));
    }

    /**
     * Finds the first store containing the id, clears the node's `pp` attribute, drops its mapping
     * and saves. In auto-release mode it also releases. The unlock sits in `finally`, so the node
     * is unlocked even when the save or release fails.
     */
    private void unbindNode(final Long id) throws LockException, ElementDeletedException {
        for (final Store.Type storeType : STORES) {
            final DefaultStoreElement node = (DefaultStoreElement)_userService.getStore(storeType, false).getStoreElement(id);
            if (node != null) {
                getLogger().logInfo("unbind " + PPoolUtil.getNodeLogString(node, true));
                DefaultStoreElement nodeToLock = node;
                boolean recursive = false;
                // In auto-release mode a section is locked, saved and released through its page,
                // two levels up, and the recursive flag makes the whole page go through.
                if (PPoolImportUtil.getModeAutorelease(_subscription) && nodeToLock instanceof Section) {
                    final DefaultStoreElement body = nodeToLock.getParent();
                    assert body != null;
                    // lock the page containing the section (section -> body -> page)
                    nodeToLock = body.getParent();
                    recursive = true;
                }
                assert nodeToLock != null;
                nodeToLock.setLock(true, recursive);
                try {
                    PPoolUtil.setAttribute(node, "pp", null);
                    _subscription.getIdMap().entrySet().removeIf(entry -> id.equals(entry.getValue()));
                    nodeToLock.save(getRevisionComment(), recursive, false);
                    if (PPoolImportUtil.getModeAutorelease(_subscription) && nodeToLock.isReleaseSupported()) {
                        nodeToLock.release(null, recursive, false);
                    }
                    updateLatestCreatedRevision(nodeToLock.getRevision());
                } finally {
                    nodeToLock.setLock(false, recursive);
                }
                // The node counts as removed only after every step inside `try` has succeeded. An
                // exception there skips this line and propagates.
                _importInfo.addRemovedNode(node);
                return;
            }
        }
    }

    /**
     * Handles a source node with three cases. If it is unmapped, it is imported under a copy
     * location registered by `handleCopy`, or else under the store's insertion root. If it is
     * mapped but the target is gone, the mapping is dropped and it is imported at the root. If it
     * is mapped and the target exists, only its direct children are imported under that target.
     */
    void importNonExistingNodes(final DefaultStoreElement sourceElement, final Store store, final ZipExportFileEntry zipEntry, final Map<?, ?> externalAttributes) throws IOException, LockedException {
        final Long srcId = sourceElement.getLongID();
        Long targetId = _subscription.getIdMap().get(srcId);

        if (targetId == null) {
            // node is not mapped in the target project
            if (_nodesToCopy != null && _nodesToCopy.containsKey(sourceElement.getLongID())) {
                importToRoot(_nodesToCopy.get(sourceElement.getLongID()), sourceElement, zipEntry, externalAttributes);
            } else {
                importToRoot((DefaultStoreElement)getInsertionRoot(store, sourceElement, zipEntry), sourceElement, zipEntry, externalAttributes);
            }
        } else {
            final DefaultStoreElement targetParent = (DefaultStoreElement)store.getStoreElement(targetId);
            if (targetParent == null) {
                getLogger().logInfo("could not find mapped " + store.getType().getName() + " node '" + PPoolUtil.getNodeLogName(sourceElement) + "' (id=" + targetId + ", source id=" + srcId + ") - importing to store root");
                _subscription.getIdMap().remove(srcId);
                // For template packages the source node's stored project id is parsed. A valid id
                // has its template mapping removed and is marked old in the import id map. An
                // invalid value is only logged, and the import still goes ahead.
                if (!_contentImport && (sourceElement instanceof ProjectIdProvider)) {
                    final String projectId = PPoolUtil.getAttribute(sourceElement, ((ProjectIdProvider)sourceElement).getProjectIdAttributeName());
                    if (projectId != null && !projectId.isEmpty()) {
                        try {
                            final Long tId = Long.valueOf(projectId);
                            _subscription.getTemplateIdMap().remove(tId);
                            _zipExport.getImportIdMap().addOldProjectId(tId);
                        } catch (final NumberFormatException e) {
                            getLogger().logError("invalid template id value '" + projectId + "' found in subscription " + _subscription);
                        }
                    }
                }
                importToRoot((DefaultStoreElement)getInsertionRoot(store, sourceElement, zipEntry), sourceElement, zipEntry, externalAttributes);
            } else {
                for (final DefaultStoreElement element : sourceElement.getChildren(DefaultStoreElement.class)) {
                    importElement(element, targetParent, zipEntry, externalAttributes);
                }
            }
        }
    }

    /**
     * A missing root is logged and the element is skipped without an exception.
     */
    private void importToRoot(final DefaultStoreElement root, final DefaultStoreElement sourceElement, final ZipExportFileEntry zipEntry, final Map<?, ?> externalAttributes) throws IOException, LockedException {
        if (root == null) {
            getLogger().logError("no root element found for source node " + PPoolUtil.getNodeLogString(sourceElement, false));
            return;
        }
        importElement(sourceElement, root, zipEntry, externalAttributes);
    }

    /**
     * Inserts a source subtree under a target parent in a single revision. Ids are remapped,
     * permission attributes cleared, hooks adjusted, package pool attributes set and nodes cached.
     * The element and each descendant are then inserted, and the subtree is saved recursively and
     * committed.
     */
    private void importElement(final DefaultStoreElement importElement, final DefaultStoreElement targetParent, final ZipExportFileEntry zipEntry, final Map<?, ?> externalAttributes) throws IOException, LockedException {
        getLogger().logInfo("importing startnode [" + PPoolUtil.getNodeLogString(importElement, true) + ']');

        if (importElement instanceof SchemaImpl) {
            // For schemas the layer must exist and have schema sync switched off. The schema data
            // is imported from the zip before anything else changes.
            checkLayer((Schema)importElement, PPoolUtil.getAttribute(importElement, "layer"));
            ((SchemaImpl)importElement).importData(zipEntry, zipEntry.getZipExportFile().getZipFile());
        }

        importElement.importFlattenedExternalAttributes(externalAttributes, false);
        // New ids come from the zip's import id map before the descendants are collected, cached
        // or inserted.
        importElement.getNewID(_zipExport.getImportIdMap());
        if (importElement instanceof ZipExportHook) {
            removePermAttributeAndAdjustAttributes(importElement, targetParent, zipEntry);
        }
        handleZipExportButNoIdProviderChildren(importElement, targetParent, zipEntry);

        // Descendants are collected once here, after id assignment, and this same list is used for
        // every later loop.
        final List<IDProvider> children = importElement.getChildren(IDProvider.class, true).toList();
        for (final IDProvider element : children) {
            if (element instanceof ZipExportHook) {
                removePermAttributeAndAdjustAttributes(element, targetParent, zipEntry);
                handleZipExportButNoIdProviderChildren(element, targetParent, zipEntry);
                ((ZipExportHook)element).afterImport(zipEntry, _zipExport.getZipFile());
            }
        }

        // The root's `afterImport` runs only after all descendant hooks have run.
        if (importElement instanceof ZipExportHook) {
            ((ZipExportHook)importElement).afterImport(zipEntry, _zipExport.getZipFile());
        }
        // An element or descendant without a revision attribute fails here with a
        // `NullPointerException` from `requireNonNull`.
        setPackagePoolAttributes(importElement, Objects.requireNonNull(getRevision(importElement, false)));

        final DefaultStoreRoot targetStore = targetParent.getStore();
        targetStore.addStoreElementToCache(importElement);
        for (final IDProvider child : children) {
            setPackagePoolAttributes((DefaultStoreElement)child, Objects.requireNonNull(getRevision(child, false)));
            targetStore.addStoreElementToCache(child);
            // The new ids are removed from the deletion candidates so they are not unbound at the
            // end of this run.
            _deletedNodes.remove(child.getLongID());
        }
        _deletedNodes.remove(importElement.getLongID());

        // The element is placed among its target siblings using the sibling data gathered by
        // `updateSiblings`.
        PPoolImportUtil.appendChildInOrder(importElement, targetParent, _context.getId2SiblingMapping(), _context.getZipExportFile());

        final Store.Type storeType = targetStore.getType();
        try {
            // The element and all its descendants are inserted under one revision created on the
            // target parent and committed only after the recursive save.
            final Revision revision = targetParent.createRevison(getRevisionComment());
            insert(targetStore, importElement, revision);
            for (final IDProvider child : children) {
                final DefaultStoreElement dseChild = (DefaultStoreElement)child;
                insert(targetStore, dseChild, revision);
            }
            targetParent.setRevision(revision);

            // The element must be locked once the inserts are done. Otherwise the import stops
            // with an `IllegalStateException` before saving.
            if (!importElement.isLocked()) {
                throw new IllegalStateException("element not locked '" + importElement + "' - parent=" + importElement.getParent());
            }
            getLogger().logInfo("saving " + PPoolUtil.getNodeLogString(importElement, true) + " (recursive)");
            importElement.save(revision, true, false, false);

            targetParent.commitRevision(revision);
            updateLatestCreatedRevision(revision);
        } catch (final ElementNotFoundException | WriteLockedException e) {
            throw new AccessIOException("error importing element", e);
        }
        getLogger().logInfo("imported " + storeType + " node, new node: " + PPoolUtil.getNodeLogString(importElement, false));
        // Recorded as new, which makes it a candidate for auto-release in `unlockAndSaveNodes`.
        _importInfo.addNewNode(importElement);
    }

    /**
     * Adjusts direct children, with the recursion flag off, that implement `ZipExportHook` but are
     * not `IDProvider`s. These are missed by the `IDProvider` loop in `importElement`.
     */
    private void handleZipExportButNoIdProviderChildren(final IDProvider importElement, final DefaultStoreElement targetParent, final ZipExportFileEntry zipEntry) throws IOException {
        final Listable<StoreElement> specialChildren = importElement.getChildren(new TypedFilter<StoreElement>(StoreElement.class) {
            @Override
            public boolean accept(final StoreElement element) {
                return !(element instanceof IDProvider) && (element instanceof ZipExportHook);
            }
        }, false);

        for (final StoreElement specialChild : specialChildren) {
            removePermAttributeAndAdjustAttributes(specialChild, targetParent, zipEntry);
        }
    }

    /**
     * Permission-supporting elements are cast to `DefaultStoreElement`, and their `perm`,
     * `workflowPerm` and `meta` attributes are cleared so source permissions do not carry over.
     * Hooks are then adjusted against the target parent.
     */
    private void removePermAttributeAndAdjustAttributes(final StoreElement importElement, final DefaultStoreElement targetParent, final ZipExportFileEntry zipEntry) throws IOException {
        if (importElement.isPermissionSupported()) {
            final DefaultStoreElement dse = (DefaultStoreElement)importElement;
            PPoolUtil.setAttribute(dse, "perm", null);
            PPoolUtil.setAttribute(dse, "workflowPerm", null);
            PPoolUtil.setAttribute(dse, "meta", null);
            getLogger().logInfo("remove perm attribute from source node " + PPoolUtil.getNodeLogString(dse, false));
        }
        if (importElement instanceof ZipExportHook) {
            ((ZipExportHook)importElement).adjustAttributes(zipEntry, targetParent);
        }
    }

    /**
     * Inserts one element under its current parent within the given revision. A `Section` must sit
     * under a `Body` and a `Body` under a `Page`, otherwise an `IllegalStateException` is thrown
     * before anything is written.
     */
    void insert(final DefaultStoreRoot targetStore, final DefaultStoreElement toInsert, final Revision revision) throws ElementNotFoundException, LockedException, WriteLockedException, IOException {
        final DefaultStoreElement parent = toInsert.getParent();
        if ((toInsert instanceof Section && !(parent instanceof Body)) || (toInsert instanceof Body && !(parent instanceof Page))) {
            throw new IllegalStateException("Illegal parent type for import element " + PPoolUtil.getNodeLogString(toInsert, true) + ": " + PPoolUtil.getNodeLogString(parent, true));
        }
        getLogger().logInfo("inserting " + PPoolUtil.getNodeLogString(toInsert, true));

        // The revision is cleared for the store insert and set to the shared revision afterwards.
        toInsert.setRevision(null);
        final StoreElementDTO elementDTO = StoreElementFactory.insertElement(targetStore, toInsert, Objects.requireNonNull(parent), revision, true, -1L, false);
        // Elements with a uid take it back from the attribute of the inserted node.
        if (toInsert.hasUid()) {
            toInsert.setUid(elementDTO.getNode().getAttribute(toInsert.getUidAttribute()));
        }
        toInsert.setRevision(revision);
        // A node that is locked after insertion is registered in `_lockedNodes` so the later
        // unlock pass handles it.
        if (toInsert.isLocked()) {
            _lockedNodes.put(toInsert, new LockSaveHelper(LockSaveType.NON_RECURSIVE, null));
        }
    }

    /**
     * Both conditions are required. For example, layer "L" must be among the project layers and
     * also among the layers with schema sync switched off, or an `IllegalStateException` is logged
     * and thrown.
     */
    void checkLayer(final Schema schema, final String layerName) throws IllegalStateException {
        if (!_targetProject.getLayers().contains(layerName)) {
            final String msg = "layer '" + layerName + "' of schema " + PPoolUtil.getNodeLogString(schema, false) + " not found in target project '" + _targetProject.getName() + '\'';
            getLogger().logError(msg);
            throw new IllegalStateException(msg);
        }
        if (!_targetProject.getNoSchemaSyncLayers().contains(layerName)) {
            final String msg = "schema sync is not switched off for layer '" + layerName + "' referenced in " + PPoolUtil.getNodeLogString(schema, false);
            getLogger().logError(msg);
            throw new IllegalStateException(msg);
        }
    }

    /**
     * Overwrites an existing target node with the source node's values while keeping the target's
     * identity. The handlers run around the copy, hook attributes are re-adjusted, the `pp`
     * attribute is refreshed, and the node is marked as still delivered and as updated.
     */
    void update(final DefaultStoreElement sourceElement, final DefaultStoreElement targetElement, final ZipExportFileEntry zipEntry, final Map<?, ?> externalAttributes) throws IOException {
        getLogger().logInfo("updating " + PPoolUtil.getNodeLogString(targetElement, true) + " from source node " + PPoolUtil.getNodeLogString(sourceElement, false));

        if (sourceElement instanceof SchemaImpl) {
            checkLayer((Schema)targetElement, PPoolUtil.getAttribute(sourceElement, "layer"));
        }

        final Long newId = targetElement.getLongID();

        for (final PPoolImportHandler poolImportHandler : POOL_IMPORT_HANDLERS) {
            poolImportHandler.beforeUpdate(_context, sourceElement, targetElement);
        }

        // The parent is taken before `updateValues` changes the target node.
        final StoreElement parent = targetElement.getParent();
        targetElement.updateValues(sourceElement, false, false, true);
        // The target briefly carries the source id while `getNewID` runs against the import id
        // map. Its own id is then restored, so for target 105 and source 5 it ends as 105 again.
        targetElement.setID(sourceElement.getId());
        targetElement.getNewID(_zipExport.getImportIdMap());
        targetElement.setID(newId);
        targetElement.importFlattenedExternalAttributes(externalAttributes, false);
        if (targetElement instanceof ZipExportHook) {
            targetElement.adjustAttributes(zipEntry, Objects.requireNonNull(parent));
        }

        // Every descendant hook is adjusted against its own parent, not against the updated node.
        for (StoreElement element : targetElement.getChildren(StoreElement.class, true)) {
            if (element instanceof ZipExportHook) {
                ((ZipExportHook)element).adjustAttributes(zipEntry, Objects.requireNonNull(element.getParent()));
            }
        }

        for (final PPoolImportHandler poolImportHandler : POOL_IMPORT_HANDLERS) {
            poolImportHandler.afterUpdate(_context, sourceElement, targetElement);
        }
        // The revision is taken from the source side. For sections that is the page revision
        // recorded by `initSectionToPageRevisionMapping`.
        setPackagePoolAttributes(targetElement, Objects.requireNonNull(getRevision(sourceElement, true)));

        _deletedNodes.remove(newId);
        _importInfo.addUpdatedNode(targetElement);
    }

    /**
     * Only package pool items get the attribute, in the form "<package name>:0,<source revision>".
     * For example, package "Base" and revision "42" give "Base:0,42".
     */
    private void setPackagePoolAttributes(final DefaultStoreElement targetElement, final String sourceRevision) {
        if (targetElement instanceof PackagePoolItem) {
            PPoolUtil.setAttribute(targetElement, "pp", (_package.getName() + ':' + 0 + ',' + sourceRevision));
        }
    }

    /**
     * Non-template stores return the store itself. In the template store the element's insertion
     * root is used, but template folders that would land on the bare root are sent to the sub-root
     * named by the entry's `RootElementClass`.
     */
    IDProvider getInsertionRoot(final Store store, final StoreElement sourceElement, final ZipExportFileEntry zipEntry) {
        if (Store.Type.TEMPLATESTORE != store.getType()) {
            return store;
        }

        if (sourceElement instanceof TemplateStoreElement) {
            try {
                final IDProvider insertionRoot = ((TemplateStoreRootImpl)store).getInsertionRootFor((TemplateStoreElement)sourceElement);
                // Non-folders, and folders whose insertion root is already a sub-root, keep the
                // root the store computed.
                if (!(sourceElement instanceof TemplateFolder) || !(insertionRoot instanceof TemplateStoreRootImpl)) {
                    return insertionRoot;
                }

                String rootClass = zipEntry.getInfoEntry("RootElementClass");
                if (rootClass == null) {
                    return insertionRoot;
                }

                if (rootClass.equals(PageTemplatesImpl.class.getName())) {
                    return ((TemplateStoreRoot)store).getPageTemplates();
                }
                if (rootClass.equals(SectionTemplatesImpl.class.getName())) {
                    return ((TemplateStoreRoot)store).getSectionTemplates();
                }
                if (rootClass.equals(FormatTemplatesImpl.class.getName())) {
                    return ((TemplateStoreRoot)store).getFormatTemplates();
                }
                if (rootClass.equals(LinkTemplatesImpl.class.getName())) {
                    return ((TemplateStoreRoot)store).getLinkTemplates();
                }
                if (rootClass.equals(ScriptsImpl.class.getName())) {
                    return ((TemplateStoreRoot)store).getScripts();
                }
                if (rootClass.equals(SchemesImpl.class.getName())) {
                    return ((TemplateStoreRoot)store).getSchemes();
                }
                if (rootClass.equals(WorkflowsImpl.class.getName())) {
                    return ((TemplateStoreRoot)store).getWorkflows();
                }
                return insertionRoot;
            } catch (final IOException e) {
                getLogger().logError("error getting insertion sub root for element " + sourceElement.getName() + " in templatestore");
            }
        }
        throw new IllegalArgumentException("sourceElement isn't instanceof TemplateStoreElement");
    }

    /**
     * Walks all source descendants, not the element itself. Each descendant that is mapped has its
     * target id kept from unbinding, and unmapped children are still descended into.
     */
    void removeSubtreeFromDeletedNodes(final IDProvider sourceElement) {
        for (final IDProvider child : sourceElement.getChildren(IDProvider.class)) {
            final Long targetId = _subscription.getIdMap().get(child.getLongID());
            if (targetId != null) {
                _deletedNodes.remove(targetId);
            }

            removeSubtreeFromDeletedNodes(child);
        }
    }

    /**
     * The conflict is recorded before the strategy runs. Override only logs and lets the source
     * win. Error throws a `RuntimeException` that aborts the import in `startImport`. Copy
     * delegates to `handleCopy`. Any other mode does nothing more.
     */
    void initConflictNode(final DefaultStoreElement targetElement, final Store store, final DefaultStoreElement sourceElement, final Long sourceId) {
        _importInfo.addConflictNode(targetElement);
        switch (_subscription.getConflictMode()) {
            case Subscription.STRATEGY_OVERRIDE:
                getLogger().logInfo("conflict for " + store.getType().getName() + " node '" + sourceElement.getName() + "' (source id=" + sourceElement.getId() + ", target id=" + targetElement.getId() + "), local changes discarded");
                break;
            case Subscription.STRATEGY_ERROR:
                throw new RuntimeException("conflict for " + store.getType().getName() + " node '" + sourceElement.getName() + "' (source id=" + sourceElement.getId() + ", target id=" + targetElement.getId() + ')');
            case Subscription.STRATEGY_COPY:
                handleCopy(targetElement, sourceElement, store, sourceId, false);
                break;
            default:
                break;
        }
    }

    /**
     * Records each child's neighbours under the source parent, then removes `sourceElement` from
     * that parent. A value of -1 means not yet set, so the first call's values are kept. For
     * children [A, B, C] where only C is mapped, A and B both get next C, B gets previous A and C
     * gets previous B.
     */
    void updateSiblings(final DefaultStoreElement sourceElement, DefaultStoreElement sourceParent) {
        if (sourceParent == null) {
            sourceParent = sourceElement.getParent();
        }

        if (sourceParent != null) {
            final List<DefaultStoreElement> children = sourceParent.getChildren(DefaultStoreElement.class).toList();
            for (int i = 0; i < children.size(); ++i) {
                final DefaultStoreElement child = children.get(i);

                final SiblingProvider siblingProvider = _id2Siblings.computeIfAbsent(child.getId(), childId -> new SiblingProvider());
                final long nextSibling = siblingProvider.getNextSiblingId();
                if (nextSibling == -1) {
                    // prefer the next sibling that is already mapped in the target project
                    if (i + 1 < children.size()) {
                        DefaultStoreElement next = null;
                        for (int siblingIndex = i + 1; siblingIndex < children.size(); ++siblingIndex) {
                            DefaultStoreElement current = children.get(siblingIndex);
                            if (_subscription.getIdMap().get(current.getId()) != null) {
                                next = current;
                                break;
                            }
                        }
                        if (next == null) {
                            next = children.get(i + 1);
                        }

                        siblingProvider.setNextSiblingId(next.getId());
                    }
                }

                final long previousSibling = siblingProvider.getPreviousSiblingId();
                if (previousSibling == -1 && i > 0) {
                    final DefaultStoreElement previous = children.get(i - 1);
                    siblingProvider.setPreviousSiblingId(previous.getId());
                }
            }

            // This changes the source tree, which later calls that read the source parent's
            // children will see.
            sourceParent.removeChild(sourceElement);
        }
    }

    /**
     * Records the page's revision and maps every nested section to the page, so `getRevision` can
     * give a source section its page's revision.
     */
    void initSectionToPageRevisionMapping(final Page page) {
        if (_section2Page == null) {
            _section2Page = new HashMap<>();
        }
        if (_id2Revision == null) {
            _id2Revision = new HashMap<>();
        }
        final Long pageId = page.getLongID();
        _id2Revision.put(pageId, PPoolUtil.getRevisionAttribute(page));
        for (final Section<?> section : page.getChildren(Section.class, true)) {
            _section2Page.put(section.getLongID(), pageId);
        }
    }

    /**
     * Non-sections use their own revision attribute. With `getFromSource` false, a section uses
     * its page's revision. With it true, a section uses the cached page revision if known, and
     * otherwise falls back to its own.
     */
    String getRevision(final IDProvider idProvider, final boolean getFromSource) {
        if (idProvider instanceof Section) {
            // sections use the revision of their page
            try {
                if (!getFromSource) {
                    return PPoolUtil.getRevisionAttribute(PackageImporter.getPageForSection((Section)idProvider));
                }
                if (_section2Page != null && _id2Revision != null) {
                    final Long pageId = _section2Page.get(idProvider.getLongID());
                    if (pageId != null && _id2Revision.containsKey(pageId)) {
                        return _id2Revision.get(pageId);
                    }
                }

            } catch (final Exception ignore) {
                // ignored - use own revision on error
            }
        }

        return PPoolUtil.getRevisionAttribute(idProvider);
    }

    /**
     * Under the copy strategy, sitestore nodes and folders are only logged and get overwritten.
     * For other nodes the target's parent is registered as the copy location and the source id is
     * unmapped and marked old, so the source is imported again as a new node beside the existing
     * one. `blocked` only changes the log message.
     */
    void handleCopy(final DefaultStoreElement targetElement, final DefaultStoreElement sourceElement, final Store store, final Long sourceId, final boolean blocked) {
        if (targetElement.getStore().getType() == Store.Type.SITESTORE) {
            getLogger().logInfo("conflict for sitestore node '" + sourceElement.getName() + "' (source id=" + sourceElement.getId() + ", target id=" + targetElement.getId() + "), local changes discarded");
        } else {
            if (targetElement.isFolder()) {
                getLogger().logInfo("conflict for folder " + store.getType().getName() + " node '" + sourceElement.getName() + "' (source id=" + sourceElement.getId() + ", target id=" + targetElement.getId() + "), local changes discarded");
            } else {
                if (blocked) {
                    getLogger().logInfo("blocked node found: " + store.getType().getName() + " node '" + targetElement.getName() + "' (source id=" + sourceElement.getId() + ", target id=" + targetElement.getId() + ") is blocked, creating copy");
                } else {
                    getLogger().logInfo("conflict for " + store.getType().getName() + " node '" + sourceElement.getName() + "' (source id=" + sourceElement.getId() + ", target id=" + targetElement.getId() + "), creating copy");
                }

                if (_nodesToCopy == null) {
                    _nodesToCopy = new HashMap<>();
                }

                final DefaultStoreElement copyTarget = targetElement.getParent();
                // A target without a parent registers no copy location, so
                // `importNonExistingNodes` falls back to the store's insertion root.
                if (copyTarget != null) {
                    _nodesToCopy.put(sourceElement.getLongID(), copyTarget);
                }

                _subscription.getIdMap().remove(sourceId);
                _zipExport.getImportIdMap().addOldId(sourceId);
                // Templates also lose their project id mapping. Pages also unmap all their nested
                // `IDProvider`s, so the copied page's sections get fresh ids too.
                if (sourceElement instanceof ProjectIdProvider) {
                    final ProjectIdProvider template = (ProjectIdProvider)sourceElement;
                    _subscription.getTemplateIdMap().remove(template.getProjectId());
                    _zipExport.getImportIdMap().addOldProjectId(template.getProjectId());
                } else if (sourceElement instanceof Page) {
                    for (final IDProvider idProvider : sourceElement.getChildren(IDProvider.class, true)) {
                        _subscription.getIdMap().remove(idProvider.getLongID());
                        _zipExport.getImportIdMap().addOldId(idProvider.getLongID());
                    }
                }
            }
        }
    }

    /**
     * Keeps the revision with the highest id and ignores null. Seeing ids 17 and then 12 leaves
     * 17.
     */
    private void updateLatestCreatedRevision(final Revision revision) {
        if (revision != null && (_latestCreatedRevision == null || revision.getId() > _latestCreatedRevision.getId())) {
            _latestCreatedRevision = revision;
        }
    }

    Revision getLatestCreatedRevision() {
        return _latestCreatedRevision;
    }

    /**
     * Creates the per-import log file lazily as "<packageId>_<projectId>_<version>.log". If that
     * file exists, it tries a numeric suffix, so 12_34_5.log being taken leads to 12_34_5_1.log,
     * then _2 and so on. The writer auto-flushes. A failure is logged through `Logging` and turned
     * into an `IllegalStateException`.
     */
    PPoolLogger getLogger() {
        if (_logger != null) {
            return _logger;
        }
        final String base = _package.getId() + "_" + _targetProject.getId() + '_' + _version.getVersion();
        String fileName = base + ".log";
        try {
            FileSystem<?> logDir = _packageManager.getLogDirectoryHandle();
            FileHandle logFileHandle = logDir.obtain(fileName);
            int i = 1;
            while (logFileHandle.exists()) {
                fileName = base + '_' + i + ".log";
                logFileHandle = logDir.obtain(fileName);
                ++i;
            }
            _logger = new PPoolLogger(new PrintWriter(logFileHandle.getOutputStream(), true));
            return _logger;
        } catch (final Exception e) {
            Logging.logError("error instantiating import logger - " + e, e, LOGGER);
            throw new IllegalStateException("error instantiating import logger - " + e);
        }
    }

    /**
     * Clears the field, so a later `getLogger` opens a new file with the next free suffix.
     */
    private void closeLogger() {
        if (_logger != null) {
            _logger.close();
            _logger = null;
        }
    }

    /**
     * Casts the section to `PageChildElement` and throws `IllegalStateException` when no page is
     * found.
     */
    private static Page getPageForSection(final Section<?> section) {
        final Page page = ((PageChildElement)section).getPage();
        if (page == null) {
            throw new IllegalStateException("Page not found for Section: " + PPoolUtil.getNodeLogString(section, false));
        }
        return page;
    }
}
