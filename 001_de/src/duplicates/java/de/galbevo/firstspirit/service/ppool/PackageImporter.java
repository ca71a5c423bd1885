/*
 * Imports one version of a package-pool package into a subscribing project by reading the
 * version's zip entries, turning each start node into an ImportProcessList and applying the
 * results to the target stores. startImport runs the whole flow: initEntries groups the entries by
 * store, all affected nodes are locked, the lists are processed, and then nodes are saved,
 * optionally released and unlocked. After that the subscription's id maps are updated and nodes
 * that were no longer delivered are unbound. The process lists and the context call back into
 * update, importNonExistingNodes, insert, initConflictNode and the other package-private methods,
 * which share _deletedNodes, _lockedNodes, _id2Siblings and the copy and section maps.
 * _deletedNodes is seeded with every previously mapped target id and trimmed as nodes are imported
 * or updated, so whatever remains at the end is unbound.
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
 * Holds mutable state for a single run, such as the lock map, the orphan candidates and the lazily
 * opened log file. One instance therefore belongs to one import of one package version into one
 * project.
 */
public final class PackageImporter
{
	/**
	 * stores whose entries of the zip file are imported
	 */
	private final static Store.Type[] STORES = new Store.Type[] {Store.Type.PAGESTORE, Store.Type.MEDIASTORE, Store.Type.SITESTORE, Store.Type.TEMPLATESTORE};

	/**
	 * Used only as the category for the general logger when the per-import log file cannot be
	 * created.
	 */
	private final static Class<PackageImporter> LOGGER = PackageImporter.class;

    /**
     * Each handler gets beforeUpdate and afterUpdate calls around every update of an existing
     * target node, in list order.
     */
    private final static List<PPoolImportHandler> POOL_IMPORT_HANDLERS;

    static
    {
        // The order of registration here is the order in which update invokes the handlers.
        List<PPoolImportHandler> poolImportHandlers = new ArrayList<>();
        poolImportHandlers.add(new LanguageInfoImportHandler());
        poolImportHandlers.add(new LangSpecHandler());
        poolImportHandlers.add(new SectionImportHandler());
        poolImportHandlers.add(new IdProviderImportHandler());
        poolImportHandlers.add(new DataProviderImportHandler());
        POOL_IMPORT_HANDLERS = poolImportHandlers;
    }

	/**
	 * Every store lookup in this class goes through this service, so it must be bound to the
	 * subscriber project; the constructor takes the target project from it.
	 */
	private final UserService _userService;
	private final Project _targetProject;
	/**
	 * Supplies the id maps, conflict mode and status flags that the import reads and changes; it
	 * is saved through _packageManager several times during startImport.
	 */
	private final SubscriptionImpl _subscription;
	private final Package _package;
	private final PackageVersion _version;
	private final ZipExportFile _zipExport;
	/**
	 * Filled by initEntries. Because it is an EnumMap, startImport visits the stores in the
	 * declaration order of Store.Type rather than the order of the STORES array. A store with no
	 * entries never gets a key and is skipped.
	 */
	private final Map<Store.Type, Set<ZipExportFileEntry>> _storeName2zipExportFileEntries;
	private final ServerPackageManager _packageManager;
	/**
	 * Chooses between the template-package check in initEntries and the seeding of project-id
	 * pairs. It also decides whether importNonExistingNodes drops stale project-id mappings.
	 */
	private final boolean _contentImport;
	private final ImportIdMapping _idMapping;
	private final ImportInfoImpl _importInfo;
	private final PPoolImportContext _context;
	private final ImportTasks _tasks;

	// used for ordering created nodes
	private final Map<Long, SiblingProvider> _id2Siblings;

	/**
	 * Holds target ids, not source ids. startImport seeds it with every value of the subscription
	 * map, import, update and markNotDeleted remove the ids they touch, and unbindDeletedNodes
	 * unbinds whatever is left.
	 */
	private final Set<Long> _deletedNodes; // for unbinding
	/**
	 * Maps each node to its lock and save mode. A null needLock means lockNodes will not lock the
	 * node, and a null needSave means unlockAndSaveNodes will not save it.
	 */
	private final Map<IDProvider, LockSaveHelper> _lockedNodes;

	/**
	 * Created on first use by getLogger and reset by closeLogger, so a later getLogger call opens
	 * a new log file.
	 */
	private PPoolLogger _logger;

	/**
	 * node id's which should not be imported
	 */
	private Collection<Long> _exclusionNodeIdList;

	/**
	 * source ids of conflicting nodes mapped to the parent their copy is inserted into
	 */
	private Map<Long, DefaultStoreElement> _nodesToCopy;

	/**
	 * map with (section id, page id) as entries
	 */
	private Map<Long, Long> _section2Page;

	/**
	 * map with (page id, revision attribute) as entries
	 */
	private Map<Long, String> _id2Revision;

	/**
	 * Built once by getRevisionComment and reused for every save, release and revision in this
	 * run.
	 */
	private String _revisionComment;

	/**
	 * save latest revision created during current import
	 */
	private Revision _latestCreatedRevision;


	/**
	 * packageVersionZipFile contains the information about the package version content
	 * @param us UserService in context of the subscribers project
	 * @param subscription SubscriptionImpl information about import relevant data
	 * @param pck de.galbevo.firstspirit.access.packagepool.Package export package
	 * @param version PackageVersion current version to import
	 */
	PackageImporter(UserService us, ServerPackageManager manager, SubscriptionImpl subscription, Package pck, PackageVersion version, ZipExportFile zipExportFile)
	{
		_userService = us;
		// The target project always comes from the user service, never from the subscription.
		_targetProject = us.getProject();
		_packageManager = manager;
		_subscription = subscription;
		_package = pck;
		_zipExport = zipExportFile;
		_version = version;

		// type 1 = content package
		_contentImport = _package.getType() == 1;

		// Receives the lock candidates in startImport and every locked node that insert creates.
		_lockedNodes = new HashMap<>();

		_deletedNodes = new HashSet<>();

		// this is used for initialization
		_storeName2zipExportFileEntries = new EnumMap<>(Store.Type.class);

		// The same map instance is handed to the context in startImport, so updateSiblings writes
		// and appendChildInOrder reads the same sibling data.
		_id2Siblings = new HashMap<>();
		_importInfo = new ImportInfoImpl(_userService);

		// The context is created first because the id mapping and the task runner are both built
		// on it.
		_context = new PPoolImportContext(this);
		_idMapping = new ImportIdMapping(_context);
		_tasks = new ImportTasks(_context);
	}

	/**
	 * packageVersionZipFile contains the information about the package version content
	 */
	public PackageImporter(UserService us, ServerPackageManager manager, SubscriptionImpl subscription, Package pck, PackageVersion version) {
		// Delegates with an empty ZipExportFile for the target project, then fills it from the
		// stored zip of this package version.
		this(us, manager, subscription, pck, version, new ZipExportFile(us.getProject()));

		try {
			// The cast requires the package manager to return a file-backed handle; any other
			// handle type fails with a ClassCastException before the zip is opened.
			final FileFileHandle zipFileHandle = (FileFileHandle) _packageManager.getPackageVersionZipFileHandle(
					pck.getId(),
					_version.getVersion());
			final ZipFile zipFile = new ZipFile(zipFileHandle.getFile());
			_zipExport.initEntries(zipFile);
		}
		catch (IOException e) {
			// If the zip cannot be read, startImport never runs. This block therefore does the
			// failure handling itself: it flags the subscription with fs_access_106(true) as the
			// failing import does, saves it, logs, starts the error workflow, sends the error mail
			// and closes the log.
			final IllegalStateException illegalStateException = new IllegalStateException(
					"cannot init zip entries for package version '" + pck.getName() +
							" version=" + _version.getVersion() + '\'', e);
			_subscription.fs_access_106(true);
			_packageManager.save(_subscription);
			getLogger().logError(illegalStateException.getMessage(), e);
			_tasks.startErrorWorkflow(e.toString());
			_tasks.sendMail(true);
			getLogger().close();

			throw illegalStateException;
		}
	}

	/**
	 * Must run before any entry is processed. It loads the stores, checks or seeds the
	 * template-related id data, merges dependent and local id mappings, and groups the
	 * non-excluded zip entries by store into _storeName2zipExportFileEntries.
	 */
	private void initEntries() throws IOException
	{
		// trigger store initialization
		for (Store.Type storeType : STORES)
		{
			// Touches each of the four stores once so they are available before entries are
			// resolved; the returned stores are not kept.
			_userService.getStore(storeType, true, false);
		}

		// Content packages require the target project to subscribe to the package's template
		// package and that subscription to be up to date. Other packages instead copy the
		// subscription's project-id pairs into the import id map.
		if (_contentImport)
		{
			// check template package availability in target project
			final Package templatePck = ((ContentPackage) _package).getTemplatePackage();
			// A content package without a template package only logs this and imports without the
			// dependency check.
			if (templatePck == null)
			{
				getLogger().logInfo("no template package defined");
			}
			else
			{
				final SubscriptionImpl templateSubscription = (SubscriptionImpl) _packageManager.getSubscription(templatePck.getId(), _targetProject.getId());
				// The subscription is looked up by the template package id and the target project
				// id, so a subscription to the template package in another project does not count.
				if (templateSubscription == null)
				{
					final String msg = "Could not import subscription'" + _subscription + '\'' + " - The package depends on template package '" + PPoolUtil.getPackageLogString(templatePck) + '\'' +
							" , which the target project '" + _targetProject.getName() + "' does not subscribe to.";
					getLogger().logError(msg);
					throw new DependentPackageNotUpToDateException(msg, templatePck);
				}

				// The template subscription receives this subscription's package manager through
				// fs_access_107 before isUptoDate is asked.
				templateSubscription.fs_access_107(_subscription.getPackageManager());
				if (!templateSubscription.isUptoDate())
				{
					final String msg = "Could not import subscription'" + _subscription + '\'' + " - The package depends on template package '" +
							PPoolUtil.getPackageLogString(templatePck) + '\'' + " , which is not up to date.";
					getLogger().logError(msg);
					throw new DependentPackageNotUpToDateException(msg, templatePck);
				}
			}
		}
		else
		{
			// init project imports for templates
			for (Map.Entry<Long, Long> entry : _subscription.fs_access_104().entrySet())
			{
				// Each pair goes into the import id map with the map key first and the value
				// second.
				_zipExport.getImportIdMap().addProjectId(entry.getKey(), entry.getValue());
			}
		}

		// Every dependent package of this version adds its id mappings to _idMapping before any
		// node is resolved.
		for (Package depPackage : _version.getDependentPackages())
		{
			_idMapping.addDependentIdMap(depPackage); //add dependent id mappings
		}

		// get local id mapping and filter nodes which need to be imported
		for (Map.Entry<Long, Long> entry : _subscription.fs_access_103().entrySet())
		{
			// keep id mapping
			_zipExport.getImportIdMap().addId(entry.getKey(), entry.getValue());
		}

		// fetch all nodes which are excluded from importing
		_exclusionNodeIdList = _subscription.fs_access_109();

		// import only configured nodes with certain ids
		final Collection<Long> excludeIDs = _subscription.fs_access_109();
		// Each entry is one start node of the package version. Its "Store" and "StoreElementID"
		// info entries are required, and either one missing throws a NullPointerException that
		// names the entry directory.
		final ZipExportFileEntry[] entries = _zipExport.getEntries(); // = entries of this package version zip
		for (ZipExportFileEntry entry : entries)
		{
			// determine the right collection to insert the current node
			final Store.Type storeType = Store.Type.forName(Objects.requireNonNull(entry.getInfoEntry("Store"), "Entry " + entry.getEntryBaseDir() + ' ' + "Store" + " attribute is null!"));

			// The id is read as a string and parsed below. An entry whose id is in the exclusion
			// list is skipped before it reaches any store group.
			final String idString = Objects.requireNonNull(entry.getInfoEntry("StoreElementID"), "Entry " + entry.getEntryBaseDir() + ' ' + "StoreElementID" + " attribute is null!");
			try
			{
				// For example, "42" parses to 42, and if 42 is in the exclusion list the entry is
				// dropped.
				final Long id = Long.valueOf(idString);
				if (excludeIDs.contains(id)) {
					continue;
				}
			}
			catch (NumberFormatException e)
			{
				// A non-numeric id aborts the whole run. Because initEntries is called inside
				// startImport's try block, the RuntimeException handler there logs it, starts the
				// error workflow and rethrows.
				throw new RuntimeException("illegal value in attribute 'StoreElementID': '" + idString + "' in entry " + entry.getEntryBaseDir());
			}

			// A set for a store is created on its first entry, so stores without entries have no
			// key at all.
			final Set<ZipExportFileEntry> nodes = _storeName2zipExportFileEntries.computeIfAbsent(storeType, k -> new HashSet<>());
			nodes.add(entry);
		}
	}

	/**
	 * These accessors return fields fixed in the constructor and are read by the collaborators
	 * that receive this importer.
	 */
	Project getTargetProject()
	{
		return _targetProject;
	}

	SubscriptionImpl getSubscription()
	{
		return _subscription;
	}

	Package getPackage()
	{
		return _package;
	}

	ZipExportFile getZipExport()
	{
		return _zipExport;
	}

	ServerPackageManager getPackageManager()
	{
		return _packageManager;
	}

	ImportInfoImpl getImportInfo()
	{
		return _importInfo;
	}

	UserService getUserService()
	{
		return _userService;
	}

	ImportIdMapping getIdMapping()
	{
		return _idMapping;
	}

	boolean isExcluded(long nodeId)
	{
		// The exclusion list is only set in initEntries, so calling this earlier throws a
		// NullPointerException with this message.
		return Objects.requireNonNull(_exclusionNodeIdList, "Exclusion node id list is null!").contains(nodeId);
	}

	/**
	 * Removes the node from the list of potentially orphaned nodes.
	 */
	void markNotDeleted(long nodeId)
	{
		// The long is boxed to a Long for the set lookup; removing an id that is not present does
		// nothing.
		_deletedNodes.remove(nodeId);
	}

	/**
	 * Runs the full import. On success it saves the nodes, updates the id maps, unbinds leftovers
	 * and stamps the subscription. Any failure leaves errorOccurredDuringImport true, so the
	 * finally block refreshes and flags the subscription. Unlocking, the mail and closing the log
	 * happen on every path.
	 */
	public void startImport()
	{
		// nodes created for subscription which aren't an entry point in the target project any more, will be unbound from subscription
		// before import we initialize the list of known target id's from source id's (data contains source ids)
		_deletedNodes.addAll(_subscription.fs_access_103().values());

		// Becomes false only after every step, including the final subscription save, has
		// completed. An ElementDeletedException is only logged below, so it leaves this true and
		// the finally block still treats the run as failed, even though no exception leaves the
		// method.
		boolean errorOccurredDuringImport = true;

		try
		{
			// Timestamp pattern, for example 2-digit month and day: "yyyy.MM.dd HH:mm:ss".
			getLogger().logInfo("creation date:" + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new GregorianCalendar().getTime()));
			// A subscription without a subscriber fails here with a NullPointerException, which
			// the RuntimeException handler below catches.
			getLogger().logInfo("starting import of subscription for package '" + _package.getName() + " (id=" + _package.getId() + ")', version: '" + _version + "' to project '" +
					Objects.requireNonNull(_subscription.getSubscriber(),"Subscriber is null!").getName() + " ID(" + _subscription.getSubscriberId() + ")'");

			// These fields describe the run for the import info, which is built before any node is
			// touched.
			_importInfo.setPackageName(_package.getName());
			_importInfo.setSubscriber(_targetProject);
			_importInfo.setImportVersion(_version);

			try
			{
				// Shared by every process list created in this run, so all stores see one
				// source-to-target id collection.
				final HashMap<Long, Collection<Long>> mappedIds = new HashMap<>(); /*key = Source ID , Value = Target Ids*/

				//init the entires of this package
				initEntries();

				// Create ImportProcesslists from the entries
				final List<ImportProcessList> processLists = new ArrayList<>();

				// All process lists are built and their lock candidates collected before anything
				// is locked or changed. A node requested by several lists keeps the helper of the
				// last putAll.
				for (Store.Type storeType : _storeName2zipExportFileEntries.keySet())
				{
					// The two-argument getStore is used here, unlike the three-argument call in
					// initEntries.
					final Store targetStore = _userService.getStore(storeType, false);
					final Set<ZipExportFileEntry> zipExportFileEntries = _storeName2zipExportFileEntries.get(storeType);
					getLogger().logInfo("found " + zipExportFileEntries.size() + " start node(s) for " + storeType);

					final Map<IDProvider, LockSaveHelper> toLockForStore = new HashMap<>();

					for (ZipExportFileEntry entry : zipExportFileEntries)
					{
						final ImportProcessList processList = new ImportProcessList(this, targetStore, entry, mappedIds);
						processLists.add(processList);
						toLockForStore.putAll(processList.getNodesToLock());
					}

					// Lock candidates are merged per store into the shared lock map.
					_lockedNodes.putAll(toLockForStore);
				}

				// Handed over before processing starts, so the sibling data collected while the
				// lists were built is available to appendChildInOrder.
				_context.setId2SiblingMapping(_id2Siblings);
				// Every node is locked before any list is processed. A LockException here
				// therefore aborts the run before any entry is applied.
				lockNodes(_lockedNodes);

				//Init complete, ready to process the created importable lists
				for (ImportProcessList processList : processLists)
				{
					// Each list applies its entry. Along the way it calls back into
					// importNonExistingNodes, update, initConflictNode and the related methods.
					processList.processEntries();
				}

				// Saves the subscription with the id-map changes made during processing, before
				// the nodes are saved and unlocked.
				_packageManager.save(_subscription);

				// Saves and optionally releases the locked nodes, then empties _lockedNodes, so
				// the unlockNodes call in the finally block finds nothing left.
				unlockAndSaveNodes();
				_idMapping.updateSubscriptionIdMaps();

				// Runs after the id maps are updated, so it works on the ids still left in
				// _deletedNodes.
				unbindDeletedNodes();

				// Records the import time and version number and clears the flag set by
				// fs_access_106(true), then saves the subscription a second time.
				_subscription.fs_access_110(Calendar.getInstance());
				_subscription.fs_access_111(_version.getVersion());
				_subscription.fs_access_106(false);
				_packageManager.save(_subscription);

				errorOccurredDuringImport = false;
				getLogger().logInfo("import finished");
				// Runs only after the flag is cleared, so the OK workflows start only for a fully
				// completed import.
				_tasks.startOkWorkflows();
			}
			catch (ElementDeletedException e)
			{
				// This branch only logs. There is no error workflow and no rethrow, so the caller
				// sees a normal return while the finally block still flags the subscription.
				getLogger().logError("internal error - " + e, e);
			}
			catch (IOException e)
			{
				// The IOException is wrapped in a RuntimeException that keeps it as the cause,
				// after the error workflow has started.
				getLogger().logError("import aborted - " + e, e);
				_tasks.startErrorWorkflow(e.toString());
				throw new RuntimeException("import aborted - " + e, e);
			}
			catch (LockException e)
			{
				// If the exception carries no login name, "'unknown'" is used. The rethrown
				// RuntimeException carries only the message and not the cause.
				final String message = "node '" + e.getObjectId() + "' could not be locked, currently locked by " +
						(e.getUserLoginName() != null ? e.getUserLoginName() : "'unknown'");
				getLogger().logError(message, e);
				_tasks.startErrorWorkflow(e.toString());
				throw new RuntimeException(message);
			}
			catch (LockedException e)
			{
				// Resolves the locking user's id through the admin service's user storage to a
				// login name. This branch starts no error workflow.
				final User user = ((AdminService) _userService.getConnection().getService(AdminService.class)).getUserStorage().getUserByID(e.getUserId());
				String message = "node '" + e.getObjectId() + "' could not be locked, currently locked by '" + (user != null ? user.getLoginName() : "'unknown'");
				getLogger().logError(message, e);
				throw new RuntimeException(message, e);
			}
			catch (RuntimeException e)
			{
				// Other unchecked failures, including those from initEntries and from conflict
				// mode 1, are logged, start the error workflow and are rethrown unchanged.
				getLogger().logError("import aborted: " + e.getMessage(), e);
				_tasks.startErrorWorkflow(e.toString());
				throw e;
			}
		}
		finally
		{
			// at any time:
			// 1. make sure the nodes are unlocked
			unlockNodes();

			// On failure, refresh discards the subscription changes made in memory during the run
			// before the flag is set and the subscription saved. The id-map edits from processing
			// are therefore not persisted, apart from the save that may already have happened
			// after processing.
			if (errorOccurredDuringImport)
			{
				//this import was faulty.
				//refresh the subscription to undo all changes and then mark subscription as faulty
				_subscription.refresh();
				_subscription.fs_access_106(true);
				_packageManager.save(_subscription);
			}

			// The mail is sent on both outcomes, with the flag telling which one occurred.
			_tasks.sendMail(errorOccurredDuringImport);

			//close the logger
			closeLogger();
		}
	}


	/**
	 * Locks each node with the depth chosen by callRecursive from its needLock type. A failure
	 * part-way leaves the earlier nodes locked; the finally block in startImport then unlocks
	 * every entry.
	 */
	private void lockNodes(Map<IDProvider, LockSaveHelper> nodesToLock) throws LockException, ElementDeletedException
	{
		final PPoolLogger logger = getLogger();

		for (Map.Entry<IDProvider, LockSaveHelper> node2LockRecursive : nodesToLock.entrySet())
		{
			final IDProvider node = node2LockRecursive.getKey();
			// A null lock type yields false here, so such a node is locked non-recursively rather
			// than skipped.
			final boolean recursive = callRecursive(node, node2LockRecursive.getValue().needLock());
			logger.logInfo("locking " + PPoolUtil.getNodeLogString(node, true) + (recursive ? " (recursive)" : ""));
			node.setLock(true, recursive);
		}
	}

	/**
	 * Null gives false and RECURSIVE gives true. Any other non-null type gives true only for a
	 * Page: NON_RECURSIVE on a Page yields true, while NON_RECURSIVE on a folder yields false.
	 */
	private boolean callRecursive(IDProvider node, LockSaveType lockSaveType)
	{
		return lockSaveType != null && (lockSaveType == LockSaveType.RECURSIVE  || node instanceof Page);
	}

	/**
	 * 1. unlock node
	 * 2. unregister from list
	 * 3. continue processing for the next node, if the current node could not be unlocked
	 */
	private void unlockNodes()
	{
		final PPoolLogger logger = getLogger();
		// Every entry is removed through the iterator whether or not it was unlocked, so a second
		// call finds an empty map. A failed unlock is only logged, and the loop continues.
		final Iterator<Map.Entry<IDProvider, LockSaveHelper>> it = _lockedNodes.entrySet().iterator();

		while (it.hasNext())
		{
			final Map.Entry<IDProvider, LockSaveHelper> entry = it.next();
			final IDProvider node = entry.getKey();

			final LockSaveType lockSaveType = entry.getValue().needLock();
			// Entries whose needLock is null were not locked by lockNodes and are only dropped
			// from the map.
			if (lockSaveType != null)
			{
				final boolean recursive = callRecursive(node, lockSaveType);

				logger.logInfo("unlocking " + PPoolUtil.getNodeLogString(node, true) + (recursive ? " (recursive)" : ""));

				try
				{
					node.setLock(false, recursive);
				}
				catch (Exception e)
				{
					logger.logError("error unlocking node - " + e, e);
				}
			}

			it.remove();
		}
	}

	/**
	 * Works in three phases. It saves every node that has a save type, then, in autorelease mode,
	 * releases the new nodes, the deferred site nodes and the updated nodes, and finally unlocks.
	 * Release failures are logged per node and never stop the run.
	 */
	private void unlockAndSaveNodes()
	{
		final PPoolLogger logger = getLogger();

		// 1. save all nodes
		final String comment = getRevisionComment();
		// Nodes whose save type is null, such as nodes registered by insert, are not saved here.
		for (Map.Entry<IDProvider, LockSaveHelper> node2Recursive : _lockedNodes.entrySet())
		{
			final IDProvider node = node2Recursive.getKey();
			final LockSaveType saveType = node2Recursive.getValue().needSave();
			if (saveType != null)
			{
				final boolean recursive = callRecursive(node, saveType);
				logger.logInfo("saving " + PPoolUtil.getNodeLogString(node, true) + (recursive ? " (recursive)" : ""));

				if (node instanceof DefaultStoreElement)
				{
					((DefaultStoreElement) node).save(comment, recursive, false);
				}
				else
				{
					node.save(comment, recursive);
				}

				// Each save may produce a revision, and only the highest revision id is kept.
				updateLatestCreatedRevision(node.getRevision());
			}
		}

		// Release is skipped entirely unless the subscription is in autorelease mode.
		if (PPoolImportUtil.getModeAutorelease(_subscription))
		{
			//this releases all NEW nodes
			int count = _importInfo.getNewNodeCount();
			// Collects the new nodes that support release. Outside the site store it also adds all
			// releasable descendants. Because this is a set, a node reached both directly and as a
			// descendant is released once.
			final Set<IDProvider> toRelease = new HashSet<>();

			for (int i = 0; i < count; i++)
			{
				// getNewNodeCount and getNewNode are read by index; a null entry aborts with a
				// NullPointerException.
				final IDProvider node = Objects.requireNonNull(_importInfo.getNewNode(i), "Import info of new node " + i + " is null!");
				if (node.isReleaseSupported())
				{
					toRelease.add(node);
				}

				// Descendants of site-store nodes are not added, so a site-store node is in the
				// set only when it was itself recorded as new.
				if (Store.Type.SITESTORE != node.getStore().getType())
				{
					for (DefaultStoreElement child : node.getChildren(DefaultStoreElement.class, true))
					{
						if (child.isReleaseSupported())
						{
							toRelease.add(child);
						}
					}
				}
			}

			// pageRefHolderToReleaseLater holds site nodes whose pages are also being released in
			// this pass. conflictingPages holds pages postponed by checkConflictingPageRelease.
			final Set<IDProvider> pageRefHolderToReleaseLater = new HashSet<>();
			final List<Page> conflictingPages = new ArrayList<>();

			// Released or deferred nodes are removed through the iterator. A skipped child stays
			// in the set.
			for (Iterator<IDProvider> it = toRelease.iterator(); it.hasNext(); )
			{
				final IDProvider node = it.next();
				final boolean isSiteStore = Store.Type.SITESTORE == node.getStore().getType();

				// The parent's recursive release covers this node, but only if the parent is still
				// in the set when this node is visited.
				if (isSiteStore && toRelease.contains(node.getParent()))
                {
					//the parent is also going to be released. no need to release this node. (parent will release, because it is recursive)

					continue;
                }

				if (isSiteStore)
				{
					// A page reference whose page is in the set is deferred to the second loop.
					// The page is then released in this loop first.
					if (node instanceof PageRef)
					{
						final Page page = (Page) ((PageRef) node).getPage();

						if (toRelease.contains(page))
						{
							pageRefHolderToReleaseLater.add(node);

							it.remove();

							continue;
						}
					}
					else if (node instanceof PageRefFolder)
					{
						// A page reference folder is deferred as soon as one of its page reference
						// children points to a page in the set.
						final PageRefFolder folder = (PageRefFolder) node;
						boolean foundConflict = false;
						for (PageRef pageRef : folder.getChildren(PageRef.class))
						{
							if (toRelease.contains(pageRef.getPage()))
							{
								pageRefHolderToReleaseLater.add(node);

								it.remove();

								foundConflict = true;

								break;
							}
						}

						if (foundConflict)
						{
							continue;
						}
					}
				}
				else if (node instanceof Page && checkConflictingPageRelease((Page) node, conflictingPages))
				{
					// A page with a section reference to an unreleased section of another page is
					// postponed to releaseConflictingPages.
					it.remove();

					continue;
				}

				logger.logInfo("releasing(recursive) " + PPoolUtil.getNodeLogString(node, true));

				try
				{
					// New nodes are always released recursively. A failure is logged and the node
					// is still removed from the set.
					node.release(true);
					updateLatestCreatedRevision(node.getRevision());
				}
				catch (Exception e)
				{
					logger.logError("error releasing node " + PPoolUtil.getNodeLogString(node, true) + " - " + e.getMessage());
				}

				it.remove();
			}

			// Runs after the main loop, so the postponed pages are attempted only after every
			// other new node had its release attempt.
			releaseConflictingPages(conflictingPages);

			// site nodes holding page children only can be released after page release
			for (Iterator<IDProvider> iterator = pageRefHolderToReleaseLater.iterator(); iterator.hasNext();)
			{
				// Only PageRef and PageRefFolder nodes are ever added to this set above.
				final IDProvider node = iterator.next();
				final boolean recursive = node instanceof Page || node instanceof PageRefFolder;

				logger.logInfo("releasing " + (recursive ? "(recursive) " : "") + PPoolUtil.getNodeLogString(node, true));

				try
				{
					// Pages and folders are released recursively here, because children of
					// folders were skipped above; references are released by themselves.
					node.release(recursive);
					updateLatestCreatedRevision(node.getRevision());
				}
				catch (Exception e)
				{
					logger.logError("error releasing node " + PPoolUtil.getNodeLogString(node, true) + " - " + e.getMessage());
				}

				iterator.remove();
			}

			//this release all updated nodes
			count = _importInfo.getUpdatedNodeCount();
			// A separate list keeps conflicts among updated nodes apart from those among new
			// nodes.
			final List<Page> conflictingPages1 = new ArrayList<>();

			// Updated nodes get no descendant collection and no site-store deferral. Null entries
			// and nodes without release support are skipped, pages are released recursively, and
			// everything else is released alone.
			for (int i = 0; i< count; i++)
			{
				final IDProvider node = _importInfo.getUpdatedNode(i);
				if (node != null && node.isReleaseSupported() && !(node instanceof Page && checkConflictingPageRelease((Page) node, conflictingPages1)))
                {
					logger.logInfo("releasing " + (node instanceof Page ? "(recursive) " : "") + PPoolUtil.getNodeLogString(node, true));

					try
					{
						node.release(node instanceof Page);
						updateLatestCreatedRevision(node.getRevision());
					}
					catch (Exception e)
					{
						logger.logError("error releasing node " + PPoolUtil.getNodeLogString(node, true) + " - " + e.getMessage());
					}
				}
			}

			// Postponed updated pages are released after all other updated nodes.
			releaseConflictingPages(conflictingPages1);
		}

		// Unlocks and clears every entry in _lockedNodes, including nodes that insert added while
		// entries were processed.
		unlockNodes();
	}

	/**
	 * Does nothing for an empty list. Each page is released with the no-argument release, and a
	 * failure is logged before the next page is tried.
	 */
	private void releaseConflictingPages(List<Page> conflictingPages)
	{
		final PPoolLogger logger = getLogger();

		// pages releasing not possible alone
		if (!conflictingPages.isEmpty())
		{
			logger.logInfo("try to release " + conflictingPages.size() + " conflicting pages");
			for (Page page : conflictingPages)
			{
				logger.logInfo("releasing (recursive) " + PPoolUtil.getNodeLogString(page, true));

				try
				{
					page.release();
					updateLatestCreatedRevision(page.getRevision());
				}
				catch (Exception e)
				{
					logger.logError("error releasing node " + PPoolUtil.getNodeLogString(page, true) + " - " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Looks at every section reference below the page. The page conflicts when a referenced
	 * section belongs to a different page and has never been in the release store. References to
	 * the page's own sections and unresolvable references are ignored. The page is added at most
	 * once, because the loop stops at the first conflict.
	 */
	private boolean checkConflictingPageRelease(Page page, List<Page> conflictingPages)
	{
		boolean conflictFound = false;
		final PPoolLogger logger = getLogger();

		for (SectionReference sectionReference : page.getChildren(SectionReference.class, true))
		{
			try
			{
				final Section sourceSection = sectionReference.getReference();
				// For example, if page P references section S of page Q and S is not in the
				// release store, P is postponed. If S belongs to P itself, P is not postponed.
				if (!page.equals(getPageForSection(sourceSection)) && !sourceSection.isInReleaseStore())
				{
					logger.logInfo("postpone release of page " + PPoolUtil.getNodeLogString(page, false) + " - contains section references with never released source sections");
					conflictingPages.add(page);
					conflictFound = true;

					break;
				}
			}
			catch (ReferenceNotFoundException ignored)
			{
			}
		}

		return conflictFound;
	}

	/**
	 * @return revision comment
	 */
	private String getRevisionComment()
	{
		// Built on first call. For example, package "news" with tag "r1" and version 3 gives
		// "package import$packageName=news#packageVersionTag=r1#packageVersionNr=3".
		if (_revisionComment == null)
		{
			_revisionComment = "package import" +
					'$' + "packageName" + '=' + _package.getName() + '#' +
					"packageVersionTag" + '=' + _version.getTag() + '#' +
					"packageVersionNr" + '=' + _version.getVersion();
		}

		return _revisionComment;
	}

	/**
	 * Unbinds every target id still left in _deletedNodes, then drops the subscription mappings
	 * whose value is one of the successfully unbound ids. A lock failure is logged and keeps the
	 * mapping. An ElementDeletedException skips the id and also keeps the mapping.
	 */
	private void unbindDeletedNodes()
	{
		//unbind deleted nodes
		Set<Long> toRemove = new HashSet<>();
		for (Long targetId : _deletedNodes)
		{
			try
			{
				// unbindNode returns normally when no store contains the id, so such an id also
				// counts as unbound and its mapping is dropped.
				unbindNode(targetId);
				toRemove.add(targetId);
			}
			catch (LockException e)
			{
				getLogger().logError("cannot unbind node " + targetId + ", node is locked");
			}
			catch (ElementDeletedException ignored)
			{
				// skip, node doesn't exists anymore
			}
		}

		_subscription.fs_access_103().entrySet().removeIf(entry -> toRemove.contains(entry.getValue()));
	}

	/**
	 * Searches the stores in STORES order and handles only the first one that contains the id. The
	 * element is locked, its "pp" attribute is cleared, its mapping is dropped, and it is saved,
	 * released in autorelease mode and unlocked in the finally block.
	 */
	private void unbindNode(Long id) throws LockException, ElementDeletedException
	{
		for (Store.Type storeType : STORES)
		{
			// getStoreElement returns null when the store does not hold the id, so the search
			// moves on to the next store.
			final DefaultStoreElement node = (DefaultStoreElement) _userService.getStore(storeType, false).getStoreElement(id);
			if (node != null)
			{
				getLogger().logInfo("unbind " + PPoolUtil.getNodeLogString(node, true));

				// unbind = remove package pool attribute
				DefaultStoreElement nodeToLock = node;
				boolean recursive = false;

				// in autorelease mode sections are locked recursively via their page
				if (PPoolImportUtil.getModeAutorelease(_subscription) && nodeToLock instanceof Section)
                {
					// In autorelease mode a section is locked, saved and released through its page
					// (section to body to page), recursively, instead of on its own.
					DefaultStoreElement body = nodeToLock.getParent();
                    // The asserts are checked only when assertions are enabled; otherwise a null
                    // body or page fails at the next call.
                    assert body != null;
                    nodeToLock = body.getParent();

					recursive = true;
                }

                assert nodeToLock != null;

                nodeToLock.setLock(true, recursive);

				try
				{
					// Setting "pp" to null removes the marker that setPackagePoolAttributes writes
					// on import.
					PPoolUtil.setAttribute(node, "pp", null);
					// Drops every mapping entry whose target is this id, so the subscription no
					// longer links any source node to it.
					_subscription.fs_access_103().entrySet().removeIf(entry -> id.equals(entry.getValue()));

					nodeToLock.save(getRevisionComment(), recursive, false);
					if (PPoolImportUtil.getModeAutorelease(_subscription) && nodeToLock.isReleaseSupported())
                    {
						nodeToLock.release(null, recursive, false);
                    }
					// The revision is tracked even when no release happened, and it is read from
					// the node that was saved.
					updateLatestCreatedRevision(nodeToLock.getRevision());
				}
				finally
				{
					// The unlock runs even if saving or releasing throws, and it uses the same
					// node and depth as the lock.
					nodeToLock.setLock(false, recursive);
				}

				// The node is recorded as removed only when the save and release steps did not
				// throw.
				_importInfo.addRemovedNode(node);

				break;
			}
		}
	}

	/**
	 * Import a new {@code StoreElement} into the existing project.
	 */
	void importNonExistingNodes(DefaultStoreElement sourceElement, Store store, ZipExportFileEntry zipEntry, Map<?, ?> externalAttributes) throws IOException, LockedException
	{
		// The subscription map is keyed by source id, so a null result means this source node was
		// never imported before.
		final Long srcId = sourceElement.getLongID();
		final Long targetId = _subscription.fs_access_103().get(srcId);

		// A source node that handleCopy registered is inserted under the recorded parent of the
		// conflicting target. Every other unmapped node goes under the store's insertion root.
		if (targetId == null)
		{
			// no element with same source id exists in target store
			if (_nodesToCopy != null && _nodesToCopy.containsKey(sourceElement.getLongID()))
			{
				importToRoot(_nodesToCopy.get(sourceElement.getLongID()), sourceElement, zipEntry, externalAttributes);
			}
            else
            {
                importToRoot((DefaultStoreElement) getInsertionRoot(store, sourceElement, zipEntry), sourceElement, zipEntry, externalAttributes);
            }
		}
		else
		{
			// fetch mapped target element
			final DefaultStoreElement targetParent = (DefaultStoreElement) store.getStoreElement(targetId);

			// The mapping points to a target that no longer exists. It is removed and the node is
			// imported fresh under the insertion root.
			if (targetParent == null)
			{
				// fallback: import into root and remove invalid mapping entry
				getLogger().logInfo("could not find mapped " + store.getType().getName() + " node '" + PPoolUtil.getNodeLogName(sourceElement) + "' (id=" + targetId + ", source id=" + srcId + ") - importing to store root");
				_subscription.fs_access_103().remove(srcId);

				// For non-content packages, a template's stale project-id mapping is dropped as
				// well, and the old project id is registered in the import id map.
				if (!_contentImport && sourceElement instanceof ProjectIdProvider)
				{
					final String projectId = PPoolUtil.getAttribute(sourceElement, ((ProjectIdProvider) sourceElement).getProjectIdAttributeName());
					if (projectId != null && !projectId.isEmpty())
					{
						try
						{
							// A non-numeric project id is logged and the import of the node
							// continues without that cleanup.
							final Long tId = Long.valueOf(projectId);
							_subscription.fs_access_104().remove(tId);
							_zipExport.getImportIdMap().addOldProjectId(tId);
						}
						catch (NumberFormatException e)
						{
							getLogger().logError("invalid template id value '" + projectId + "' found in subscription " + _subscription);
						}
					}
				}

				importToRoot((DefaultStoreElement) getInsertionRoot(store, sourceElement, zipEntry), sourceElement, zipEntry, externalAttributes);
			}
			else
			{
				// target element already exists - import all children in this case
				for (DefaultStoreElement element : sourceElement.getChildren(DefaultStoreElement.class))
				{
					// The existing target keeps its own data. Only the source node's direct
					// children are imported beneath it, each as a new subtree.
					importElement(element, targetParent, zipEntry, externalAttributes);
				}
			}
		}
	}

	private void importToRoot(DefaultStoreElement root, DefaultStoreElement sourceElement, ZipExportFileEntry zipEntry, Map<?, ?> externalAttributes) throws IOException, LockedException
	{
		// A missing root is only logged. The node is then not imported and the run continues.
		if (root == null)
		{
			getLogger().logError("no root element found for source node " + PPoolUtil.getNodeLogString(sourceElement, false));
			return;
		}

		importElement(sourceElement, root, zipEntry, externalAttributes);
	}


	/**
	 * Inserts a new source subtree under targetParent. It prepares attributes, ids and hooks,
	 * marks the nodes for the package pool, caches them and orders them among their siblings. It
	 * then inserts the start node and every descendant under one revision of the parent, saves
	 * recursively and commits. Only the start node is recorded as new; its descendants are picked
	 * up later by the autorelease pass.
	 */
	private void importElement(DefaultStoreElement importElement, DefaultStoreElement targetParent, ZipExportFileEntry zipEntry, Map<?, ?> externalAttributes) throws IOException, LockedException
    {
        getLogger().logInfo("importing startnode [" + PPoolUtil.getNodeLogString(importElement, true) + ']');

        // Runs only when the feature toggle checked here is enabled. The same check repeats for
        // each descendant and in update.
        if (TsFeatures.CORE_12297.isEnabled())
        {
            importElement.markImportUnsaved();
        }

        if (importElement instanceof SchemaImpl)
        {
            // A schema whose layer is missing from the target project, or whose layer has schema
            // sync switched on, throws before any data is imported.
            checkLayer((Schema) importElement, PPoolUtil.getAttribute(importElement, "layer"));
            ((SchemaImpl) importElement).importData(zipEntry, zipEntry.getZipExportFile().getZipFile());
        }

        importElement.importFlattenedExternalAttributes(externalAttributes, false);

        // Assigns new ids through the import id map. This must happen before the hooks adjust
        // attributes and before the node is inserted.
        importElement.getNewID(_zipExport.getImportIdMap());

        // do this before we compute the list of children
        if (importElement instanceof ZipExportHook)
        {
            // The start node is adjusted before the children list is built, because the adjustment
            // can change the node's children.
            removePermAttributeAndAdjustAttributes(importElement, targetParent, zipEntry);
        }

//Handle those children, which are ZipExportHooks and not IDProvider
        handleZipExportButNoIdProviderChildren(importElement, targetParent, zipEntry);

//Handle all children of the source node
        final List<DefaultStoreElement> children = importElement.getChildren(DefaultStoreElement.class, true).toList();
        // The list holds all descendants (recursive), and it is used unchanged for the attribute,
        // cache, deleted-node and insert steps below.
        for (DefaultStoreElement element : children)
        {
            if (TsFeatures.CORE_12297.isEnabled())
            {
                element.markImportUnsaved();
            }

            //All children can be ZipExportHooks

            if (element instanceof ZipExportHook)
            {
                // Each hook descendant has its permission attributes removed and is adjusted
                // against the start node's target parent, not its own parent. Its non-IDProvider
                // hook children get the same treatment before afterImport runs.
                removePermAttributeAndAdjustAttributes(element, targetParent, zipEntry);

				handleZipExportButNoIdProviderChildren(element, targetParent, zipEntry);

                //Finally call afterImport
                ((ZipExportHook) element).afterImport(zipEntry, _zipExport.getZipFile());
            }
        }

        // call afterImport for the start node, then set additional package pool attributes
        if (importElement instanceof ZipExportHook)
        {
            ((ZipExportHook) importElement).afterImport(zipEntry, _zipExport.getZipFile());
        }

        // The revision comes from the element itself; for a section it comes from its page. A
        // missing revision aborts with a NullPointerException.
        setPackagePoolAttributes(importElement, Objects.requireNonNull(getRevision(importElement, false), "Import node " + PPoolUtil.getNodeLogString(importElement, true) + " revision is null!"));

        // Nodes are cached in the store of the target parent, which decides the store type logged
        // at the end.
        final DefaultStoreRoot targetStore = targetParent.getStore();

        //The node does not exist yet. Add the node roots first.
        targetStore.addStoreElementToCache(importElement);
        // Each descendant is marked, cached and removed from the orphan candidates by its current
        // id.
        for (final IDProvider child : children)
        {
            setPackagePoolAttributes((DefaultStoreElement) child, Objects.requireNonNull(getRevision(child, false), "Import child node " + PPoolUtil.getNodeLogString(child, true) + " revision is null!"));
            targetStore.addStoreElementToCache(child);

            _deletedNodes.remove(child.getLongID());
        }

        _deletedNodes.remove(importElement.getLongID());

        // Places the start node among the target parent's children using the sibling data
        // collected by updateSiblings.
        PPoolImportUtil.appendChildInOrder(importElement, targetParent, _context.getId2SiblingMapping(), _context.getZipExportFile());
        final Store.Type storeType = targetStore.getType();

		try
		{
			// One revision of the parent covers the start node and every descendant. The revision
			// is set on the parent before the save and committed after it.
			final Revision revision = targetParent.createRevison(getRevisionComment());

			insert(targetStore, importElement, revision);
			for (DefaultStoreElement child : children)
			{
				insert(targetStore, child, revision);
			}

            targetParent.setRevision(revision);

			// The start node must be locked at this point. Otherwise the run aborts after the
			// inserts and before the save and the commit.
			if (!importElement.isLocked())
            {
                throw new IllegalStateException("element not locked '" + importElement + "' - parent=" + importElement.getParent());
            }

			getLogger().logInfo("saving " + PPoolUtil.getNodeLogString(importElement, true) + " (recursive)");

			// The recursive save uses the shared revision, so the whole subtree lands in one
			// revision.
			importElement.save(revision, true, false, false);

			targetParent.commitRevision(revision);
			updateLatestCreatedRevision(revision);
		}
        catch (ElementNotFoundException | WriteLockedException e)
        {
            // These two store errors are rethrown as AccessIOException and leave the revision
            // uncommitted.
            throw new AccessIOException("error importing element", e);
        }

		getLogger().logInfo("imported " + storeType + " node, new node: " + PPoolUtil.getNodeLogString(importElement, false));
		// Recorded only after the save and commit succeeded, and only for the start node.
		_importInfo.addNewNode(importElement);
	}

	private void handleZipExportButNoIdProviderChildren(final IDProvider importElement, final DefaultStoreElement targetParent, final ZipExportFileEntry zipEntry) throws IOException
	{
		// Takes only direct children (false) that are export hooks but not IDProviders. Those are
		// not reached by the IDProvider-based child lists in importElement.
		final Listable<StoreElement> specialChildren = importElement
				.getChildren(new TypedFilter<StoreElement>(StoreElement.class)
                {
                    @Override
                    public boolean accept(StoreElement element)
                    {
                        return !(element instanceof IDProvider) && element instanceof ZipExportHook;
                    }
                }, false);

		for (StoreElement specialChild : specialChildren) {
			removePermAttributeAndAdjustAttributes(
					specialChild, targetParent, zipEntry);
		}
	}

	/**
	 * A node with permission support loses its "perm", "workflowPerm" and "meta" attributes, and
	 * is cast to DefaultStoreElement for that. Every export hook then adjusts its attributes
	 * against the given target parent.
	 */
	private void removePermAttributeAndAdjustAttributes(StoreElement importElement, DefaultStoreElement targetParent, ZipExportFileEntry zipEntry) throws IOException {

		// remove perm attribute and adjust attributes
		if (importElement.isPermissionSupported()) {
			final DefaultStoreElement dse = (DefaultStoreElement) importElement;
			PPoolUtil.setAttribute(dse, "perm", null);
			PPoolUtil.setAttribute(dse, "workflowPerm", null);
			PPoolUtil.setAttribute(dse, "meta", null);
			getLogger().logInfo("remove perm attribute from source node " + PPoolUtil.getNodeLogString(dse, false));
		}

		if (importElement instanceof ZipExportHook) {
			((ZipExportHook) importElement).adjustAttributes(zipEntry, targetParent);
		}
	}

	/**
	 * Inserts one prepared element below its already-set parent under the given revision. It
	 * enforces the page structure (a Section must sit under a Body, a Body under a Page), copies
	 * the stored uid back, and registers locked inserts so they get unlocked later.
	 */
	void insert(final DefaultStoreRoot targetStore, final DefaultStoreElement toInsert, final Revision revision) throws ElementNotFoundException, LockedException, WriteLockedException, IOException
	{
		final DefaultStoreElement parent = toInsert.getParent();

		// check parent
		if ((toInsert instanceof Section && !(parent instanceof Body)) || (toInsert instanceof Body && !(parent instanceof Page)))
		{
			throw new IllegalStateException("Illegal parent type for import element " + PPoolUtil.getNodeLogString(toInsert, true) + ": " + PPoolUtil.getNodeLogString(parent, true));
		}

		getLogger().logInfo("inserting " + PPoolUtil.getNodeLogString(toInsert, true));

        // The revision is cleared before the insert and set to the shared revision afterwards.
        toInsert.setRevision(null); // reset revision before inserting
        // IMPORTANT: Insert this node!
		final StoreElementDTO elementDTO = StoreElementFactory.insertElement(targetStore, toInsert,
				Objects.requireNonNull(parent, "Import element " + PPoolUtil.getNodeLogString(toInsert, true) + " parent is null!"), revision, true, -1L, false);

		// Only elements with a uid read back the uid attribute that the insert stored.
		if (toInsert.hasUid())
		{
			toInsert.setUid(elementDTO.getNode().getAttribute(toInsert.getUidAttribute()));
		}
        toInsert.setRevision(revision);

        // Registered with a NON_RECURSIVE lock type and a null save type, so unlockNodes unlocks
        // it but unlockAndSaveNodes does not save it again.
        if (toInsert.isLocked()) {
			_lockedNodes.put(toInsert, new LockSaveHelper(LockSaveType.NON_RECURSIVE, null));
		}
	}

	void checkLayer(final Schema schema, final String layerName) throws IllegalStateException
	{
		// Two rules: the layer must exist in the target project, and it must be in the
		// no-schema-sync list. For example, a layer that exists but keeps schema sync switched on
		// fails the second check. Both failures log and throw IllegalStateException.
		if (!_targetProject.getLayers().contains(layerName))
		{
			final String msg = "layer '" + layerName + "' of schema " + PPoolUtil.getNodeLogString(schema, false) + " not found in target project '" + _targetProject.getName() + '\'';
			getLogger().logError(msg);
			throw new IllegalStateException(msg);
		}
		else if (!_targetProject.getNoSchemaSyncLayers().contains(layerName))
		{
			final String msg = "schema sync is not switched off for layer '" + layerName + "' referenced in " + PPoolUtil.getNodeLogString(schema, false);
			getLogger().logError(msg);
			throw new IllegalStateException(msg);
		}
	}

	/**
	 * Applies a source node to an existing target. It runs the layer check and the handlers'
	 * beforeUpdate, copies the source into the target, remaps ids and adjusts hook attributes on
	 * the target and all its descendants. It then runs afterUpdate, writes the package-pool marker
	 * from the source revision, and records the node as updated and not orphaned.
	 */
	void update(DefaultStoreElement sourceElement, DefaultStoreElement targetElement, ZipExportFileEntry zipEntry, Map<?, ?> externalAttributes) throws IOException
	{
		getLogger().logInfo("updating " + PPoolUtil.getNodeLogString(targetElement, true) + " from source node " + PPoolUtil.getNodeLogString(sourceElement, false));

		if (sourceElement instanceof SchemaImpl)
		{
			checkLayer((Schema) targetElement, PPoolUtil.getAttribute(sourceElement, "layer"));
		}

		if (TsFeatures.CORE_12297.isEnabled())
		{
			targetElement.markImportUnsaved();
		}

		// The target's own id is saved here, because it is overwritten below.
		final Long newId = targetElement.getLongID();
        for (PPoolImportHandler poolImportHandler : POOL_IMPORT_HANDLERS)
        {
            poolImportHandler.beforeUpdate(_context, sourceElement, targetElement);
        }

		// The parent is read before the source data is copied, and a null parent aborts the hook
		// adjustment below.
		final StoreElement parent = targetElement.getParent();

		// ensure node visibility (can be different from source project) to make source clear operation working
		targetElement.fs_access_112(sourceElement, false, false, true);
		// getNewID runs while the target carries the source id. The target's own id is restored
		// right afterwards, so the node keeps its target id whatever getNewID assigned.
		targetElement.setID(sourceElement.getId());
		targetElement.getNewID(_zipExport.getImportIdMap());

		targetElement.setID(newId);

		// update external references
		targetElement.importFlattenedExternalAttributes(externalAttributes, false);

		if (targetElement instanceof ZipExportHook)
		{
			targetElement.adjustAttributes(zipEntry, Objects.requireNonNull(parent, "Target node " + PPoolUtil.getNodeLogString(targetElement, true) + " parent is null!"));
		}

        // All descendants (recursive) are adjusted, each against its own parent rather than the
        // updated node.
        for (StoreElement element : targetElement.getChildren(StoreElement.class, true))
        {
            if (TsFeatures.CORE_12297.isEnabled() && element instanceof DefaultStoreElement)
            {
                ((DefaultStoreElement) element).markImportUnsaved();
            }

            if (element instanceof ZipExportHook)
            {
                ((ZipExportHook) element).adjustAttributes(zipEntry, Objects.requireNonNull(element.getParent(), "Target child node " + PPoolUtil.getNodeLogString(targetElement, true) + " parent is null!"));
            }
        }

        for (PPoolImportHandler poolImportHandler : POOL_IMPORT_HANDLERS)
        {
            poolImportHandler.afterUpdate(_context, sourceElement, targetElement);
        }

        // Uses the source revision (getFromSource true), so a section gets the revision recorded
        // for its page by initSectionToPageRevisionMapping when one exists.
        setPackagePoolAttributes(targetElement, Objects.requireNonNull(getRevision(sourceElement, true), "Source node " + PPoolUtil.getNodeLogString(sourceElement, true) + " revision is null!"));

		// The saved target id is removed here, so the updated node is not unbound at the end.
		_deletedNodes.remove(newId);
		_importInfo.addUpdatedNode(targetElement);
	}

	private void setPackagePoolAttributes(final DefaultStoreElement targetElement, final String sourceRevision)
	{
		// Only package pool items are marked. For example, package "news" with revision "17" gives
		// "pp" = "news:0,17".
		if (targetElement instanceof PackagePoolItem)
		{
			PPoolUtil.setAttribute(targetElement, "pp", _package.getName() + ':' + 0 + ',' + sourceRevision);
		}
	}

	/**
	 * Every store except the template store uses the store itself as the root. In the template
	 * store the element must be a TemplateStoreElement. A folder whose root is the whole template
	 * store is sent to the sub-root named by its "RootElementClass" info entry. A missing or
	 * unmatched class name keeps the store root.
	 */
	IDProvider getInsertionRoot(Store store, StoreElement sourceElement, ZipExportFileEntry zipEntry)
	{
		if (Store.Type.TEMPLATESTORE != store.getType())
		{
			return store;
		}

		if (sourceElement instanceof TemplateStoreElement)
		{
			try
			{
				final IDProvider insertionRoot = ((TemplateStoreRootImpl) store).getInsertionRootFor((TemplateStoreElement) sourceElement);

				if (sourceElement instanceof TemplateFolder && insertionRoot instanceof TemplateStoreRootImpl)
				{
					final String rootClass = zipEntry.getInfoEntry("RootElementClass");
					if (rootClass == null)
					{
						return insertionRoot;
					}
					else if (rootClass.equals(PageTemplatesImpl.class.getName()))
					{
						return ((TemplateStoreRoot) store).getPageTemplates();
					}
					else if (rootClass.equals(SectionTemplatesImpl.class.getName()))
					{
						return ((TemplateStoreRoot) store).getSectionTemplates();
					}
					else if (rootClass.equals(FormatTemplatesImpl.class.getName()))
					{
						return ((TemplateStoreRoot) store).getFormatTemplates();
					}
					else if (rootClass.equals(LinkTemplatesImpl.class.getName()))
					{
						return ((TemplateStoreRoot) store).getLinkTemplates();
					}
					else if (rootClass.equals(ScriptsImpl.class.getName()))
					{
						return ((TemplateStoreRoot) store).getScripts();
					}
					else if (rootClass.equals(SchemesImpl.class.getName()))
					{
						return ((TemplateStoreRoot) store).getSchemes();
					}
					else if (rootClass.equals(WorkflowsImpl.class.getName()))
					{
						return ((TemplateStoreRoot) store).getWorkflows();
					}
				}

				return insertionRoot;
			}
			catch (IOException e)
			{
				getLogger().logError("error getting insertion sub root for element " + sourceElement.getName() + " in templatestore");
			}
		}

		throw new IllegalArgumentException("sourceElement isn't instanceof TemplateStoreElement");
	}

	/**
	 * Removes the mapped target ids of all descendants of {@code sourceElement} from the list of potentially orphaned nodes.
	 *
     * @param sourceElement the parent sourceElement (source id)
     */
	void removeSubtreeFromDeletedNodes(IDProvider sourceElement)
	{
		// Walks the source subtree depth first. Children without a mapping are still descended
		// into, so mapped grandchildren are found as well.
		for (IDProvider child : sourceElement.getChildren(IDProvider.class))
		{
			final Long targetId = _subscription.fs_access_103().get(child.getLongID());
			if (targetId != null)
			{
				_deletedNodes.remove(targetId);
			}
			removeSubtreeFromDeletedNodes(child);
		}
	}

	/**
	 * conflict mode: 0 = discard local changes, 1 = error, 2 = copy
	 */
	void initConflictNode(DefaultStoreElement targetElement, Store store, DefaultStoreElement sourceElement, Long sourceId)
	{
		// The conflict is recorded before the mode is read, so it is reported even when mode 1
		// aborts the run by throwing. A mode value outside the three handled cases records the
		// conflict and does nothing else.
		_importInfo.addConflictNode(targetElement);

		switch (_subscription.getConflictMode())
		{
			case 1:
				throw new RuntimeException("conflict for " + store.getType().getName() + " node '" + sourceElement.getName() + "' (source id=" + sourceElement.getId() + ", target id=" + targetElement.getId() + ')');
			case 2:
				handleCopy(targetElement, sourceElement, store, sourceId, false);
				break;
			case 0:
				getLogger().logInfo("conflict for " + store.getType().getName() + " node '" + sourceElement.getName() + "' (source id=" + sourceElement.getId() + ", target id=" + targetElement.getId() + "), local changes discarded");
				break;
		}
	}

	/**
	 * keep order information to import siblings
	 * @param sourceElement the only source element to handle update siblings
	 * @param sourceParent optional source parent element to handle sibling update for all children
	 */
	void updateSiblings(DefaultStoreElement sourceElement, DefaultStoreElement sourceParent)
	{
		// keep order information to import siblings
		if (sourceParent == null)
		{
			// Without an explicit parent, the source element's own parent is used. A root element
			// with no parent is left untouched.
			sourceParent = sourceElement.getParent();
		}

		if (sourceParent != null)
		{
			// all possible siblings
			final List<DefaultStoreElement> children = sourceParent.getChildren(DefaultStoreElement.class).toList();
			DefaultStoreElement current,nextSibling,previous;

			for (int i=0; i<children.size(); i++)
			{
				current = children.get(i);
				final SiblingProvider siblingProvider = _id2Siblings.computeIfAbsent(current.getId(), childId -> new SiblingProvider());

				// try to determine next sibling node
				if (siblingProvider.getNextSiblingId() == -1)
				{
					// The next sibling is the first later child whose id is mapped in the
					// subscription map, or the immediate next child if none is. For example, with
					// children A, B, C and only C mapped, A and B both get C, and C, being last,
					// gets no next sibling.
					if (i + 1 < children.size())
					{
						nextSibling = null;

						for(int j=i+1; j<children.size(); j++)
						{
							current = children.get(j);

							// check if node reference exists (= is in import set and known source id)
							if (_subscription.fs_access_103().get(current.getId()) != null)
							{
								nextSibling = current;
								break;
							}
						}
						if (nextSibling == null)
						{
							nextSibling = children.get(i+1);
						}

						siblingProvider.setNextSiblingId(nextSibling.getId());
					}
				}

				// try to determine previous sibling node
				if (siblingProvider.getPreviousSiblingId() == -1 && i > 0)
				{
					previous = children.get(i-1);
					siblingProvider.setPreviousSiblingId(previous.getId());
				}
			}

			// remove node from parent
			sourceParent.removeChild(sourceElement);
		}
	}

	void initSectionToPageRevisionMapping(Page page)
	{
		// Both maps are created on first use. A later call for the same page overwrites its
		// revision and section entries.
		if (_section2Page == null)
		{
			_section2Page = new HashMap<>();
		}

		if (_id2Revision == null)
		{
			_id2Revision = new HashMap<>();
		}

		final Long pageId = page.getLongID();
		_id2Revision.put(pageId, PPoolUtil.getRevisionAttribute(page));

		// All sections below the page (recursive) map to the page id. getRevision uses this map to
		// give a source section its page's revision.
		for (Section<?> section : page.getChildren(Section.class, true))
		{
			_section2Page.put(section.getLongID(), pageId);
		}
	}

	/**
	 * <li>handle sections as source data objects when fetching information from source node</li>
	 * <li>handle sections as target data objects when fetching information from target node</li>
	 */
	String getRevision(IDProvider idProvider, boolean getFromSource)
	{
		// A non-section returns its own revision attribute. A section being read as a target
		// returns its owning page's attribute. A section being read as a source returns the
		// revision recorded for its page, or, when no page was recorded, its own attribute. Any
		// exception while resolving a page also falls back to the section's own attribute.
		if (idProvider instanceof Section)
		{
			try
			{
				if (!getFromSource)
				{
					return PPoolUtil.getRevisionAttribute(getPageForSection((Section<?>) idProvider));
				}
				else if (_section2Page != null && _id2Revision != null)
				{
					final Long pageId = _section2Page.get(idProvider.getLongID());
					if (pageId != null && _id2Revision.containsKey(pageId))
					{
						return _id2Revision.get(pageId);
					}
				}
			}
			catch (Exception ignored)
			{
				// do nothing, return revision from section
			}
		}

		return PPoolUtil.getRevisionAttribute(idProvider);
	}


	/**
	 * Handles copy actions for conflicting nodes or for nodes that were blocked for import.
	 */
	void handleCopy(DefaultStoreElement targetElement, DefaultStoreElement sourceElement, Store store, Long sourceId, boolean blocked)
	{
		// local changes in the sitestore are overwritten
		if (targetElement.getStore().getType() == Store.Type.SITESTORE)
		{
			// Site-store targets and folders are never copied. Their local changes are only logged
			// as discarded, and the normal update path applies.
			getLogger().logInfo("conflict for sitestore node '" + sourceElement.getName() + "' (source id=" + sourceElement.getId() + ", target id=" + targetElement.getId() + "), local changes discarded");
		}
		else if (targetElement.isFolder())
		{
			getLogger().logInfo("conflict for folder " + store.getType().getName() + " node '" + sourceElement.getName() + "' (source id=" + sourceElement.getId() + ", target id=" + targetElement.getId() + "), local changes discarded");
		}
		else
		{
			if (blocked)
			{
				getLogger().logInfo("blocked node found: " + store.getType().getName() + " node '" + targetElement.getName() + "' (source id=" + sourceElement.getId() + ", target id=" + targetElement.getId() + ") is blocked, creating copy");
			}
			else
			{
				getLogger().logInfo("conflict for " + store.getType().getName() + " node '" + sourceElement.getName() + "' (source id=" + sourceElement.getId() + ", target id=" + targetElement.getId() + "), creating copy");
			}

			//	1. remove from ID-Mapping to get a new copy on inserting
			//	2. prepare insertion into the parent of the target element

			if (_nodesToCopy == null)
			{
				_nodesToCopy = new HashMap<>();
			}

			// The copy goes into the target's parent, which importNonExistingNodes reads back by
			// source id. A target without a parent records no copy destination, so the node later
			// goes to the insertion root.
			final DefaultStoreElement copyTarget = targetElement.getParent();
			if (copyTarget != null)
			{
				_nodesToCopy.put(sourceElement.getLongID(), copyTarget);
			}

			// Dropping the mapping and registering the old id makes the source node look new, so
			// it is inserted as a separate copy.
			_subscription.fs_access_103().remove(sourceId);
			_zipExport.getImportIdMap().addOldId(sourceId);

			// remove local template id entries
			if (sourceElement instanceof ProjectIdProvider)
			{
				final ProjectIdProvider template = (ProjectIdProvider) sourceElement;
				// A template also loses its project-id mapping, and the old project id is
				// registered in the import id map.
				_subscription.fs_access_104().remove(Long.valueOf(template.getProjectId()));
				_zipExport.getImportIdMap().addOldProjectId(template.getProjectId());
			}
			else if (sourceElement instanceof Page)
			{
				// remove mappings for sections, too

				for (IDProvider idProvider : sourceElement.getChildren(IDProvider.class, true)) {
					// A page's descendants, such as its sections, are unmapped too, so the copy
					// gets new nodes throughout.
					_subscription.fs_access_103().remove(idProvider.getLongID());
					_zipExport.getImportIdMap().addOldId(idProvider.getLongID());
				}
			}
		}
	}

	/**
	 * Update {@code _latestCreatedRevision} if the given revision new
	 * or order independent higher than the current created revision
	 * @param revision to set
	 */
	private void updateLatestCreatedRevision(Revision revision)
	{
		// Keeps the revision with the highest id, whatever order the calls come in, and ignores
		// null. For example, with 10 held, 7 is ignored and 12 replaces it.
		if (revision != null && (_latestCreatedRevision == null || revision.getId() > _latestCreatedRevision.getId()))
		{
			_latestCreatedRevision = revision;
		}
	}

	Revision getLatestCreatedRevision()
	{
		return _latestCreatedRevision;
	}

	PPoolLogger getLogger()
	{
		// Returns the open logger, or creates one in the package manager's log directory.
		if (_logger != null)
		{
			return _logger;
		}

		// The base name is "<package id>_<project id>_<version>". If "5_7_3.log" exists,
		// "5_7_3_1.log" is tried next, then "_2" and so on, until a free name is found.
		final String base = _package.getId() + "_" + _targetProject.getId() + '_' +  _version.getVersion();
		final String fileName = base + ".log";

		try
		{
			// use the log directory of the package manager service, not of the project
			final FileSystem<?> logDir = _packageManager.getLogDirectoryHandle();
            FileHandle logFileHandle = logDir.obtain(fileName);

			int i = 1;
			while (logFileHandle.exists())
			{
				final String name = base + '_' + i + ".log";
				logFileHandle = logDir.obtain(name);
				i++;
			}

			//Remember the logger
			_logger = new PPoolLogger(new PrintWriter(logFileHandle.getOutputStream(), true), null);

			return _logger;
		}
		catch(Exception e)
		{
			// Any failure is logged to the general logger. The IllegalStateException carries only
			// the message, not the cause.
			Logging.logError("error instantiating import logger - " + e, e, LOGGER);
			throw new IllegalStateException("error instantiating import logger - " + e);
		}
	}

	private void closeLogger()
	{
		if (_logger != null)
		{
			// Clearing the field lets a later getLogger call open a fresh file instead of writing
			// to the closed one.
			_logger.close();
			_logger = null;
		}
	}

	/**
	 * Extract the corresponding page from a section.
	 *
	 * @param section reference
	 * @return page owning the section
	 */
	private static Page getPageForSection(Section<?> section)
	{
		// Every section is expected to be a PageChildElement. A section without a page throws
		// IllegalStateException, which getRevision catches, while checkConflictingPageRelease lets
		// it propagate.
		final Page page = ((PageChildElement) section).getPage();
		if (page == null)
		{
			throw new IllegalStateException("Page not found for Section: " + PPoolUtil.getNodeLogString(section, false));
		}

		return page;
	}
}
