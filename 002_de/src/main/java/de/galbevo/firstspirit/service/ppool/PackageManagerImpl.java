/*
 * Keeps the package pool on the server: packages, the subscriptions other projects hold on them,
 * and publish groups. All of it lives in memory and is persisted to three XML files in the
 * configuration directory through delayed saves. start must run before other calls, because it
 * loads the files, builds the id index and the subscription map, and creates the delayed-save
 * operations. Callers receive clones, and their changes come back through the save methods, which
 * merge them into the stored instances. Version creation writes a zip and a log per version,
 * imports run through PackageImporter, and project-deletion events remove the related
 * subscriptions and packages.
 */
package de.galbevo.firstspirit.service.ppool;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.FileUtilities;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.ConcurrentChangeException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.packagepool.ContentPackage;
import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.packagepool.PackageImportLogfile;
import de.galbevo.firstspirit.access.packagepool.PackageManager;
import de.galbevo.firstspirit.access.packagepool.PackageVersion;
import de.galbevo.firstspirit.access.packagepool.PackageVersionLogfile;
import de.galbevo.firstspirit.access.packagepool.PublishGroup;
import de.galbevo.firstspirit.access.packagepool.PublishPackageException;
import de.galbevo.firstspirit.access.packagepool.Subscription;
import de.galbevo.firstspirit.access.packagepool.SubscriptionAlreadyImportingException;
import de.galbevo.firstspirit.access.packagepool.TemplatePackage;
import de.galbevo.firstspirit.access.packagepool.UnableToDeletePackageException;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.io.FileFileHandle;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.MailManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.Service;
import de.galbevo.firstspirit.module.ServiceProxy;
import de.galbevo.firstspirit.module.descriptor.ServiceDescriptor;
import de.galbevo.firstspirit.server.DelayedOperation;
import de.galbevo.firstspirit.server.LockManager;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.module.LicenseModuleException;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.service.ppool.log.PackageImportLogFileImpl;
import de.galbevo.firstspirit.service.ppool.log.PackageVersionLogFileImpl;
import de.galbevo.firstspirit.service.ppool.util.PPoolUtil;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.io.ZipExportFile;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Serves both as the service implementation and as the interface it exposes. getProxyClass gives
 * clients a PackageManagerAdapter, and getAdapter builds the same adapter type so subscriptions,
 * packages and versions can call back into this manager.
 */
public class PackageManagerImpl implements Service<ServerPackageManager>,
		ServerPackageManager {

	/**
	 * A class object, not a logger; each Logging call receives it as the source of the message.
	 */
	private static final Class<PackageManagerImpl> LOGGER = PackageManagerImpl.class;

	/**
	 * Version-creation logs are named from this prefix, the package id and the version number,
	 * e.g. "PV_42_3.log" for version 3 of package 42. getLogFiles and createPackageVersionLogger
	 * build the same prefix, so the two must stay in step.
	 */
	private static final String PACKAGE_VERSION_LOG_PREFIX = "PV";

	/**
	 * SaveTask picks which collection to write by comparing against these exact file names.
	 */
	private static final String SUBSCRIPTIONS_FILENAME = "subscriptions.xml";
	private static final String PUBLISH_GROPUS_FILENAME = "publishGroups.xml";
	private static final String PACKAGES_FILENAME = "packages.xml";

	/**
	 * Packages in insertion order, written to disk as they are. Every add and remove in this class
	 * is done to both this list and _id2Package, so the two hold the same instances.
	 */
	private final List<PackageImpl> _packages;
	/**
	 * Built only in start, so createContentPackage, getPackage and the other id lookups fail
	 * before start has run.
	 */
	private Map<Long, PackageImpl> _id2Package;
	/**
	 * Keyed by Pair(packageId, subscriber project id), so a project holds at most one subscription
	 * per package.
	 */
	private ConcurrentMap<Pair<Long, Long>, SubscriptionImpl> _identifier2subscription;
	/**
	 * Guards reading and reordering the head of _publishGroups, because the group at index 0 is
	 * the default group.
	 */
	private final Object _lockObject = new Object();
	private final List<PublishGroupImpl> _publishGroups;
	/**
	 * Subscriptions with an import in progress. addIfAbsent checks and marks in one step, so two
	 * concurrent imports of the same subscription cannot both pass the check.
	 */
	private final ConcurrentHashSet<Subscription> _subscriptionsInImport = new ConcurrentHashSet<>();
	private ServerEnvironment _serviceEnvironment;
	/**
	 * Set only at the very end of a successful start and not reset by stop.
	 */
	private boolean _started;
	/**
	 * Each DelayedOperation runs a SaveTask for one file after the configured delay once request()
	 * is called. This batches many changes into one write; all three are created in start.
	 */
	private DelayedOperation _savePackages;
	private DelayedOperation _saveSubscriptions;
	private DelayedOperation _savePublishGroups;

	/**
	 * CopyOnWriteArrayList lets the lookups and save tasks iterate without locking while other
	 * threads add or remove; each iteration sees a snapshot.
	 */
	public PackageManagerImpl() {
		_packages = new CopyOnWriteArrayList<>();
		_publishGroups = new CopyOnWriteArrayList<>();
	}

	/**
	 * Loads a list from the conf directory. A missing or empty file yields a new empty list that
	 * is written back at once, so the file exists afterwards. A file that has content but does not
	 * load raises IOError instead of being overwritten.
	 */
	private <T> List<T> loadList(final String filename) {
		try {
			FileSystem<?> confFileSystem = _serviceEnvironment.getConfDir();
			FileHandle fileHandle = confFileSystem.obtain(filename);
			final List<T> result = (List<T>) XmlSerializer.load(fileHandle, true);
			if (result != null) {
				return result;
			}
			// A null result from a non-empty existing file means the content could not be read.
			// Aborting here keeps the stored data from being replaced by an empty list.
			if (fileHandle.exists() && fileHandle.getSize() > 0) {
				throw new IOError("cannot load '" + filename + '\'');
			}
		} catch (IOException e) {
			Logging.logError("cannot load '" + filename + '\'', LOGGER);
			throw new IOError("cannot load '" + filename + '\'', e);
		}
		List<T> result = new ArrayList<>();
		saveList(result, filename);
		return result;
	}

	/**
	 * Write errors are only logged, so the caller carries on and the in-memory state stays ahead
	 * of the file until the next successful save.
	 */
	private <T> void saveList(final List<T> list, final String filename) {
		try {
			FileSystem<?> confFileSystem = _serviceEnvironment.getConfDir();
			FileHandle fileHandle = confFileSystem.obtain(filename);
			XmlSerializer.save(list, fileHandle, true);
			Logging.logDebug("saving '" + filename + '\'', LOGGER);
		} catch (IOException e) {
			Logging.logError("error saving '" + filename + "' - " + e, e, LOGGER);
		}
	}

	@Override
	public ContentPackage createContentPackage(String name, final long projectId) {
		try {
			ProjectDTO projectDTO = getProjectManager().getProject(projectId);
			if (projectDTO == null) {
				throw new IllegalArgumentException("createContentPackage(\"" + name + "\", " + projectId + ") -> no valid project id");
			}
			ContentPackageImpl result = new ContentPackageImpl(getNextId(), name, Objects.requireNonNull(_serviceEnvironment.getConnection().getProjectById(projectId)));
			_packages.add(result);
			_id2Package.put(result.getId(), result);
			_savePackages.request();
			// A clone is returned so edits by the caller do not reach the stored instance; such
			// changes take effect only through save(sessionId, package).
			return result.clone();
		} catch (Exception e) {
			Logging.logError("createContentPackage", e, LOGGER);
			throw new RuntimeException("createContentPackage - " + e, e);
		}
	}

	@Override
	public TemplatePackage createTemplatePackage(String name, final long projectId) {
		try {
			ProjectDTO projectDTO = getProjectManager().getProject(projectId);
			if (projectDTO == null) {
				throw new IllegalArgumentException("createTemplatePackage(\"" + name + "\", " + projectId + ") -> no valid project id");
			}
			TemplatePackageImpl result = new TemplatePackageImpl(getNextId(), name, Objects.requireNonNull(_serviceEnvironment.getConnection().getProjectById(projectId)));
			_packages.add(result);
			_id2Package.put(result.getId(), result);
			_savePackages.request();
			return result.clone();
		} catch (Exception e) {
			Logging.logError("createContentPackage", e, LOGGER);
			throw new RuntimeException("createContentPackage - " + e, e);
		}
	}

	@Override
	public PublishGroup createPublishGroup(String name, String description) {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("empty name");
		}
		for (PublishGroup pg : _publishGroups) {
			if (pg.getName().equals(name)) {
				throw new IllegalArgumentException("duplicate name '" + name + '\'');
			}
		}
		PublishGroupImpl result = new PublishGroupImpl(getNextId());
		result.setName(name);
		result.setDescription(description);
		_publishGroups.add(result);
		saveList(_publishGroups, PUBLISH_GROPUS_FILENAME);
		return result.clone();
	}

	/**
	 * Ids come from the server's IdManager; packages and publish groups in this class draw from
	 * this same source.
	 */
	private Long getNextId() {
		return ((IdManager) getManagerProvider().getManager("IdManager")).getNextId();
	}

	@Override
	public void importPackage(final long packageId, final long subscriberId, final int packageVersionNumber) {
		SubscriptionImpl subscription = Objects.requireNonNull(getSubscription(packageId, subscriberId));
		Package pckg = Objects.requireNonNull(getPackage(packageId));
		Subscription templateSubscription = null;
		// A content package can depend on a template package, so its template subscription in the
		// same project is marked too; this blocks a parallel import of that template while this
		// one runs.
		if (pckg instanceof ContentPackageImpl) {
			ContentPackageImpl contentPackage = (ContentPackageImpl) pckg;
			templateSubscription = getSubscription(contentPackage.getTemplatePackageId(), subscriberId);
		}
		PackageManagerAdapter adapter = getAdapter();
		// Mark the subscription as importing, fail if an import is already running
		if (!_subscriptionsInImport.addIfAbsent(subscription)) {
			throw new SubscriptionAlreadyImportingException("subscription already importing", subscription.toString());
		}
		// Mark the template package subscription as importing, fail if an import is already running
		if (templateSubscription != null && !_subscriptionsInImport.addIfAbsent(templateSubscription)) {
			// Remove subscription from import as we cannot import the template package now
			_subscriptionsInImport.remove(subscription);

			throw new SubscriptionAlreadyImportingException("template package subscription is importing", templateSubscription.toString());
		}
		try {
			// The subscription and its package are initialized with an adapter only for the
			// duration of the import; the inner finally sets both back to null.
			subscription.init(adapter);
			PackageImpl pck = subscription.getPackage();
			try {
				pck.init(adapter);

				// refresh is called so isActive reflects the current project state and not a
				// cached one.
				Project project = adapter.getProject(subscription.getSubscriberId());
				Objects.requireNonNull(project).refresh();
				if (!project.isActive()) {
					String msg = "abort import of package '" + pckg.getName() + '(' + pckg.getId() + ')'
						+ " for subscription '" + subscription + "' belonging to " +
						"deactivated project '" + project.getName() + "' (ID=" + project.getId() + ')';
					Logging.logInfo(msg, LOGGER);
					throw new IllegalStateException(msg);
				}

				// These properties go onto both tags, so the restore point and the import revision
				// each record package, subscriber and version number.
				Map<String, String> properties = new HashMap<>();
				properties.put("PackageId", String.valueOf(packageId));
				properties.put("PackageName", pckg.getName());
				properties.put("SubscriberId", String.valueOf(subscriberId));
				properties.put("PackageVersionNumber", String.valueOf(packageVersionNumber));

				RepositoryManager repositoryManager = getManagerProvider().getManager(RepositoryManager.class);
				// This revision is created, tagged and committed before anything is imported,
				// giving a marked revision that precedes the import's changes.
				Revision restoreRevision = repositoryManager.createRevision(project.getId(), "PackageManager", "restore");
				repositoryManager.createTag(project.getId(), restoreRevision.getId(), "RestoreImportPackage", "PackageManager", "restore", properties);
				repositoryManager.commitRevision(project.getId(), restoreRevision.getId());

				// If the version number does not exist, this throws IllegalArgumentException after
				// the restore revision has already been committed.
				PackageVersion packageVersion = getPackageVersion(pck, packageVersionNumber);

				UserService us = project.getUserService();
				// Clearing the user-service cache makes the importer work against the current
				// project content.
				us.clearCache();
				final PackageImporter importer = new PackageImporter(us, this, subscription, pck, packageVersion);
				importer.startImport();

				// Tagging the latest created revision with package data
				Revision importRevision = importer.getLatestCreatedRevision();
				if (importRevision != null) {
					repositoryManager.createTag(project.getId(), importRevision.getId(), "ImportPackage", "PackageManager", "install", properties);
				}
			} catch (RuntimeException e) {
				String errorMessage = "import error for package '" + subscription.getPackage().getName() + "', version " + packageVersionNumber;
				Logging.logError(errorMessage, e, LOGGER);
				throw e;
			} catch (IOException e) {
				String errorMessage = "import error for package '" + subscription.getPackage().getName() + "', version " + packageVersionNumber;
				Logging.logError(errorMessage, e, LOGGER);
				throw new IOError(errorMessage, e);
			} finally {
				subscription.init(null);
				pck.init(null);
			}
		} finally {
			_subscriptionsInImport.remove(subscription);
			if (templateSubscription != null) {
				_subscriptionsInImport.remove(templateSubscription);
			}
		}
	}

	@Override
	public void publishPackage(final long packageId, final long publishGroupId) {
		Package pckg = Objects.requireNonNull(getPackage(packageId));
		PublishGroup publishGroup = Objects.requireNonNull(getPublishGroup(publishGroupId));
		// getSubscriptions returns clones, so calling init on them here does not change the stored
		// subscriptions.
		Collection<Subscription> subs = getSubscriptions(pckg.getId());
		Iterator<Subscription> subIter = subs.iterator();
		boolean error = false;
		List<String> errorList = new ArrayList<>();
		// count counts attempted pull imports, failed ones included. Subscriptions skipped as
		// manual, inactive, in another group, failing init or already up to date are not counted.
		int count = 0;
		while (subIter.hasNext()) {
			SubscriptionImpl subscription = (SubscriptionImpl) subIter.next();
			// Subscriptions in manual update mode are never pushed; the subscriber imports them
			// itself.
			if (subscription.getUpdateMode() == Subscription.MODE_MANUAL) {
				continue;
			}
			long groupId = subscription.getPublishGroupId();
			if (groupId == publishGroup.getId()) {
				if (!subscription.isActive()) {
					Logging.logInfo("abort import of package '" + pckg.getName() + '(' + pckg.getId() + ')'
						+ " for inactive subscription '" + subscription + '\'', LOGGER);
					continue;
				}
				try {
					subscription.init(getAdapter());
				} catch (Exception e) {
					error = true;
					errorList.add(subscription.toString());
					Logging.logError("could not initialize subscription '" + subscription + "' for import of package '" + pckg.getName() + '\'', e, LOGGER);
					continue;
				}
				if (!subscription.isUptoDate()) {
					try {
						count++;
						subscription.pullImport();
					} catch (Exception e) {
						error = true;
						errorList.add(subscription.toString());
						Logging.logError("an error occurred during pushed import of subscription '" + subscription + "' - view package pool log for details", e, LOGGER);
					}
				}
			}
		}
		// Example: three subscriptions in the group; the first imports fine, the second fails
		// init, the third fails during pullImport. errorList then has 2 entries and count is 2
		// (first and third), and both go into the exception.
		if (error) {
			throw new PublishPackageException("publishing package '" + pckg + " ID(" + packageId + ")' caused an error for " + errorList.size() + "' subscription(s)", errorList, count);
		}
	}

	@Override
	public void publishPackage(final long packageId) {
		Package pckg = Objects.requireNonNull(getPackage(packageId));
		Collection<Subscription> subs = Objects.requireNonNull(getSubscriptions(pckg.getId()));
		Iterator<Subscription> subIter = subs.iterator();
		boolean error = false;
		List<String> errorList = new ArrayList<>();
		int count = 0;
		while (subIter.hasNext()) {
			SubscriptionImpl subscription = (SubscriptionImpl) subIter.next();
			if (subscription.getUpdateMode() == Subscription.MODE_MANUAL) {
				continue;
			}
			if (!subscription.isActive()) {
				Logging.logInfo("abort import of package '" + pckg.getName() + '(' + pckg.getId() + ')'
					+ " for inactive subscription '" + subscription + '\'', LOGGER);
				continue;
			}
			try {
				subscription.init(getAdapter());
			} catch (Exception e) {
				error = true;
				errorList.add(subscription.toString());
				Logging.logError("could not initialize subscription '" + subscription + "' for import of package '" + pckg.getName() + '\'', e, LOGGER);
				continue;
			}

			// The subscriber project must be resolvable after init; a null result ends the whole
			// call with a NullPointerException rather than being collected as an error.
			Project targetProject = Objects.requireNonNull(subscription.getSubscriber());
			if (!targetProject.isActive()) {
				Logging.logInfo("abort import of package '" + pckg.getName() + '(' + pckg.getId() + ')'
					+ " for subscription '" + subscription + "' belonging to " +
					"deactivated project '" + targetProject.getName() + "' (ID=" + targetProject.getId() + ')', LOGGER);
				continue;
			}

			if (!subscription.isUptoDate()) {
				try {
					count++;
					subscription.pullImport();
				} catch (Exception e) {
					error = true;
					errorList.add(subscription.toString());
					Logging.logError("an error occurred during pushed import of subscription '" + subscription + "' - view package pool log for details", e, LOGGER);
				}
			}
		}
		if (error) {
			throw new PublishPackageException("publishing package '" + pckg + " ID(" + packageId + ")' caused an error for " + errorList.size() + "' subscription(s)", errorList, count);
		}
	}

	/**
	 * Linear search by version number; an unknown number throws IllegalArgumentException.
	 */
	private PackageVersion getPackageVersion(final Package pck, final int packageVersionNumber) {
		for (PackageVersion packageVersion : pck.getVersions()) {
			if (packageVersionNumber == packageVersion.getVersion()) {
				return packageVersion;
			}
		}
		throw new IllegalArgumentException("package '" + pck.getName() + "' has no version " + packageVersionNumber);
	}

	@Override
	public List<PackageVersionLogfile> getLogFiles(final long packageId, final int packageVersion) {
		try {
			Package pck = Objects.requireNonNull(getPackage(packageId));
			FileSystem<?> logDir = Objects.requireNonNull(getLogDirectoryHandle());
			// obtain("") yields the handle for the log directory root, whose files are then
			// listed.
			FileHandle logDirHandle = logDir.obtain("");
			List<PackageVersionLogfile> versionLogFiles = new ArrayList<>();
			if (logDirHandle.exists()) {
				String prefix = PACKAGE_VERSION_LOG_PREFIX + '_' + packageId + '_' + packageVersion;
				List<FileHandle> allFiles = logDirHandle.listFiles();
				for (FileHandle handle : allFiles) {
					String path = handle.getPath();
					if (path.endsWith(".log") && handle.getName().startsWith(prefix)) {
						versionLogFiles.add(new PackageVersionLogFileImpl(handle, pck, packageVersion));
					}
				}
			}
			versionLogFiles.sort((o1, o2) -> Integer.compare(o2.getNumber(), o1.getNumber()));
			return versionLogFiles;
		} catch (Exception e) {
			Logging.logError("getLogFileWrappers", e, LOGGER);
			throw new RuntimeException("getLogFileWrappers - " + e, e);
		}
	}

	@Override
	public List<PackageImportLogfile> getLogfiles(final long packageId, final long subscriberId) {
		try {
			final Package pck = Objects.requireNonNull(getPackage(packageId));
			Project subscriber = Objects.requireNonNull(_serviceEnvironment.getConnection().getProjectById(subscriberId));

			List<PackageImportLogfile> logFileWrappers = new ArrayList<>();
			FileSystem<?> logDir = Objects.requireNonNull(getLogDirectoryHandle());
			FileHandle logDirHandle = logDir.obtain("");
			if (logDirHandle.exists()) {
				String prefix = packageId + "_" + subscriberId;
				List<FileHandle> allFiles = logDirHandle.listFiles();
				for (FileHandle handle : allFiles) {
					String path = handle.getPath();
					if (path.endsWith(".log") && handle.getName().startsWith(prefix)) {
						logFileWrappers.add(new PackageImportLogFileImpl(handle, pck, subscriber));
					}
				}
			}
			return logFileWrappers;
		} catch (Exception e) {
			Logging.logError("getLogFileWrappers", e, LOGGER);
			throw new RuntimeException("getLogFileWrappers - " + e, e);
		}
	}

	@Override
	public FileSystem<?> getLogDirectoryHandle() {
		return _serviceEnvironment.getLogDir();
	}

	@Override
	public InputStream getLogFileStream(String logFileName) throws IOException {
		// The name is resolved relative to the log directory; the caller must close the returned
		// stream.
		return Objects.requireNonNull(getLogDirectoryHandle()).obtain(logFileName).load();
	}

	/**
	 * Each call builds a new adapter bound to this manager and the server connection. Any failure
	 * becomes an IllegalStateException that keeps only the message text, not the cause.
	 */
	PackageManagerAdapter getAdapter() {
		try {
			PackageManagerAdapter result = new PackageManagerAdapter();
			result.init(this, _serviceEnvironment.getConnection());
			return result;
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	private LockManager getLockManager() {
		return getManagerProvider().getManager(LockManager.class);
	}

	private ProjectManager getProjectManager() {
		return getManagerProvider().getManager(ProjectManager.class);
	}

	@Override
	public ManagerProvider getManagerProvider() {
		// The server connection also serves as the ManagerProvider, so every manager lookup here
		// goes through this cast.
		return (ManagerProvider) _serviceEnvironment.getConnection();
	}

	@Override
	public Subscription subscribePackage(long packageId, long projectId, long publishGroupId) {
		PackageImpl p = _getPackage(packageId);
		if (p == null) {
			throw new IllegalArgumentException("invalid package " + packageId);
		}
		PublishGroupImpl publishGroup = _getPublishGroup(publishGroupId);
		if (publishGroup == null) {
			throw new IllegalArgumentException("invalid publish group " + publishGroupId);
		}
		Project project = Objects.requireNonNull(_serviceEnvironment.getConnection().getProjectById(projectId));
		if (p.getPublisherId() == projectId) {
			throw new IllegalArgumentException("cannot subscribe owned package " + packageId);
		}
		if (_getSubscription(packageId, projectId) != null) {
			throw new IllegalArgumentException("package " + packageId + " already subscribed from project " + projectId);
		}
		SubscriptionImpl subscription = new SubscriptionImpl(p, project, publishGroup);
		Logging.logInfo("creating subscription for package '" + p + "' in project '" + projectId + '\'', LOGGER);
		// putIfAbsent makes the final insert atomic even though the earlier duplicate check is
		// not.
		SubscriptionImpl previous = _identifier2subscription.putIfAbsent(Pair.create(packageId, projectId), subscription);

		if (previous != null) {
			// another thread has put a subscription to the map, use it instead of the new instance
			subscription = previous;
		}
		// A save is requested in both cases, and the caller gets a clone of whichever instance
		// ended up in the map.
		_saveSubscriptions.request();
		return subscription.clone();
	}

	/**
	 * Internal delete that can clear blockers. It locks under the server session, then tries the
	 * checked delete. When inclusiveDependencies is true and the delete is refused, it removes the
	 * reported blocker and calls itself again; when false, the refusal is rethrown.
	 */
	private void deletePackage(final long packageId, final boolean inclusiveDependencies, final boolean unbindNodes) throws LockedException {
		try {
			PackageImpl pckg = _getPackage(packageId);
			if (pckg != null) {
				// The checked delete requires the lock to be held by the same session, so both use
				// getServerSessionId.
				_lockPackage(getServerSessionId(), pckg);
				deletePackage(getServerSessionId(), packageId, unbindNodes);
			}
		} catch (UnableToDeletePackageException ex) {
			if (!inclusiveDependencies) {
				throw ex;
			} else {
				// The cause types match the throw sites in deletePackage(session, id, unbind): 0
				// means subscriptions still exist, 1 means this content package still references a
				// template package, and 2 means this template package is referenced by a content
				// package.
				switch (ex.getCauseType()) {
					case 0:
						Logging.logInfo("deleting subscriptions which subscribe package id:" + packageId, LOGGER);
						// Subscriptions are removed straight from the map through the iterator.
						// Unlike _deleteSubscription, this neither unbinds nodes nor deletes
						// import logs.
						Iterator<SubscriptionImpl> subIter = _identifier2subscription.values().iterator();
						while (subIter.hasNext()) {
							SubscriptionImpl subscription = subIter.next();
							if (subscription.getPackageId() == packageId) {
								Logging.logInfo("deleting subscription '" + subscription + '\'', LOGGER);
								subIter.remove();
							}
						}
						_saveSubscriptions.request();
						break;
					case 1:
						PackageImpl pack = _getPackage(packageId);
						if (pack.getType() == Package.CONTENT_PACKAGE) {
							try {
								// Locks with the package's own current version and changed flag so
								// lockPackage's version check passes. It then clears the template
								// link and saves through save(), which requires that lock, and
								// unlocks. Any failure rethrows the original refusal.
								lockPackage(getServerSessionId(), pack.getId(), pack.getVersion(), pack.isChanged());
								((ContentPackage) pack).setTemplatePackage(null);
								save(getServerSessionId(), pack);
								unlockPackage(getServerSessionId(), pack.getId());
							} catch (Exception e) {
								Logging.logError("error locking package '" + pack.getName() + " id:" + pack.getId() + '\'', LOGGER);
								throw ex;
							}
						}
						break;
					case 2:
						Package dependant = ex.getDependentPackage();
						if (dependant.getType() == Package.CONTENT_PACKAGE) {
							try {
								lockPackage(getServerSessionId(), dependant.getId(), dependant.getVersion(), dependant.isChanged());
								((ContentPackage) dependant).setTemplatePackage(null);
								save(getServerSessionId(), (PackageImpl) dependant);
								unlockPackage(getServerSessionId(), dependant.getId());
							} catch (Exception e) {
								Logging.logError("error locking package '" + dependant.getName() + " id:" + dependant.getId() + '\'', LOGGER);
								throw ex;
							}
						}
						break;
				}
				// Each pass removes one blocker. Example: a content package with a template link
				// and two subscriptions goes through pass one (type 1, link cleared), pass two
				// (type 0, both subscriptions removed) and pass three, which deletes it.
				deletePackage(packageId, true, unbindNodes);
			}
		}
	}

	/**
	 * Session id of the server's own connection, used for locks taken by internal operations.
	 */
	private long getServerSessionId() {
		return ((ServerConnection) _serviceEnvironment.getConnection()).getSessionId();
	}

	@Override
	public void deletePackage(final long sessionId, final long packageId) {
		deletePackage(sessionId, packageId, true);
	}

	/**
	 * An unknown id returns silently. Otherwise it refuses while the caller lacks the lock, while
	 * a template dependency exists in either direction, or while subscriptions exist. Each refusal
	 * is an UnableToDeletePackageException whose cause type tells the caller what blocks it.
	 */
	private void deletePackage(final long sessionId, final long packageId, final boolean unbindNodes) {
		PackageImpl pckg = _getPackage(packageId);
		if (pckg == null) {
			return;
		}
		if (isNotLocked(sessionId, pckg)) {
			throw new IllegalStateException("package not locked");
		}
		if (pckg.getType() == Package.CONTENT_PACKAGE) {
			// getPackage returns null for an id it does not know, including -1, so only an
			// existing template package blocks the delete.
			TemplatePackage tPackage = (TemplatePackage) getPackage(((ContentPackageImpl) pckg).getTemplatePackageId());
			if (tPackage != null) {
				long tId = tPackage.getId();
				if (tId > -1) {
					UnableToDeletePackageException ex = new UnableToDeletePackageException("could not delete package " + pckg.getName() + '(' + packageId + ')'
						+ ", there is still a dependency to template package '" + tPackage.getName() + " (" + tId + ")'", 1);
					ex.setDependentPackage(tPackage);
					throw ex;
				}
			}
		} else {
			// A template package is blocked by the first content package that references it; a
			// clone of that package is attached to the exception.
			for (PackageImpl currentPck : _getPackages()) {
				if (currentPck.getType() == Package.CONTENT_PACKAGE) {
					long currentTid = ((ContentPackageImpl) currentPck).getTemplatePackageId();
					if (currentTid == packageId) {
						UnableToDeletePackageException ex = new UnableToDeletePackageException("could not delete package " + pckg.getName() + '(' + packageId + ')'
							+ ", the package is dependent to content package '" + currentPck.getName() + " (" + currentPck.getId() + ")'", 2);
						ex.setDependentPackage(currentPck.clone());
						throw ex;
					}
				}
			}
		}
		Collection<Subscription> subscriptions = getSubscriptions(packageId);
		if (!subscriptions.isEmpty()) {
			UnableToDeletePackageException ex = new UnableToDeletePackageException("could not delete package " + pckg.getName() + '(' + packageId + ')'
				+ ", there are still subscriptions (" + subscriptions + ") existing for the package", 0);
			ex.setSubsriptions(subscriptions);
			throw ex;
		}
		Logging.logInfo("deleting package '" + pckg.getName() + ", id " + pckg.getId(), LOGGER);
		// Removal from both collections comes before unlocking and unbinding, so the package is
		// already gone from lookups by the time nodes are touched.
		_packages.remove(pckg);
		_id2Package.remove(pckg.getId());
		_savePackages.request();
		_unlockPackage(sessionId, pckg);
		if (unbindNodes) {
			unbindPackageItems(pckg.getName(), pckg.getType(), pckg.getPublisherId());
		}
		// First tries to delete the whole data directory. If that fails, it falls back to deleting
		// each known version zip on its own, logging but skipping individual failures.
		try {
			FileHandle packageDataDir = getPackageDataDir(pckg.getId());
			packageDataDir.delete();
			Logging.logInfo("deleted package data dir '" + packageDataDir.getPath() + '\'', LOGGER);
		} catch (IOException e) {
			Logging.logError("PackageManagerImpl.deletePackage() - " + e, e, LOGGER);
			List<PackageVersion> versionsToDelete = pckg.getVersions();
			for (PackageVersion version : versionsToDelete) {
				try {
					FileHandle zipFileHandle = getPackageVersionZipFileHandle(pckg.getId(), version.getVersion());
					if (zipFileHandle.exists()) {
						zipFileHandle.delete();
						Logging.logInfo("deleted package version " + zipFileHandle.getPath(), LOGGER);
					}
				} catch (IOException ex) {
					Logging.logError("PackageManagerImpl.deletePackage() - " + ex, ex, LOGGER);
				}
			}
		}
		// The prefix "packageId_" matches import logs of all subscribers; version logs begin with
		// "PV_" and so are not removed here.
		deleteLogFiles(packageId);
	}

	private void deleteLogFiles(long packageId) {
		String prefix = packageId + "_";
		try {
			deleteLogFiles(prefix);
		} catch (IOException e) {
			Logging.logError("an error occurred during deleting logfiles for package '" + packageId + "' - " + e, e, LOGGER);
		}
	}

	/**
	 * Errors deleting a single file are logged and the loop continues; only a failure listing the
	 * directory reaches the caller.
	 */
	private void deleteLogFiles(String prefix) throws IOException {
		FileSystem<?> logDir = Objects.requireNonNull(getLogDirectoryHandle());
		FileHandle logDirHandle = logDir.obtain("");
		if (logDirHandle.exists()) {
			for (FileHandle handle : logDirHandle.listFiles()) {
				String path = handle.getPath();
				if (path.endsWith(".log") && handle.getName().startsWith(prefix)) {
					try {
						handle.delete();
						Logging.logInfo("deleted log file '" + handle.getPath() + '\'', LOGGER);
					} catch (IOException e) {
						Logging.logError("error deleting log file '" + handle.getPath() + "''" + e, e, LOGGER);
					}
				}
			}
		}
	}

	private void deleteLogFiles(long packageId, long subscriberID) {
		String prefix = packageId + "_" + subscriberID;
		try {
			deleteLogFiles(prefix);
		} catch (IOException e) {
			Logging.logError("an error occurred during deleting logfiles for package '" + packageId + "' and subscriber '" + subscriberID + '\'' + e, e, LOGGER);
		}
	}

	/**
	 * Returns false when no subscription exists for the pair. unbindNode is false when the
	 * subscriber project itself is being deleted, so its nodes are not touched.
	 */
	private boolean _deleteSubscription(long packageId, long projectId, boolean unbindNode) {
		Pair<Long, Long> identifier = Pair.create(packageId, projectId);
		SubscriptionImpl subscription = _identifier2subscription.get(identifier);
		if (subscription == null) {
			return false;
		}
		Logging.logInfo("deleting subscription '" + subscription + '\'', LOGGER);
		_identifier2subscription.remove(identifier);
		if (unbindNode) {
			Package pack = Objects.requireNonNull(getPackage(subscription.getPackageId()));
			unbindPackageItems(pack.getName(), pack.getType(), subscription.getSubscriberId());
		}
		deleteLogFiles(packageId, projectId);
		_saveSubscriptions.request();
		return true;
	}

	@Override
	public boolean deleteSubscription(final long packageId, final long projectId) {
		return _deleteSubscription(packageId, projectId, true);
	}

	/**
	 * Removes the package binding from every node in the given project that carries this package
	 * name. Returns without doing anything if the project is unknown or the name is empty.
	 */
	private void unbindPackageItems(final String pName, final int packageType, final long projectId) {
		Project project = _serviceEnvironment.getConnection().getProjectById(projectId);
		if (project == null) {
			return;
		}
		if (pName == null || pName.isEmpty()) {
			return;
		}
		UserService userService = project.getUserService();
		Logging.logInfo("unbinding all nodes from deleted package '" + pName + '\'', LOGGER);
		// The media store is always searched; content packages add page and site store, and any
		// other type adds content and template store.
		List<Store.Type> storeList = new ArrayList<>();
		storeList.add(Store.Type.MEDIASTORE);
		if (packageType == Package.CONTENT_PACKAGE) {
			storeList.add(Store.Type.PAGESTORE);
			storeList.add(Store.Type.SITESTORE);
		} else {
			storeList.add(Store.Type.CONTENTSTORE);
			storeList.add(Store.Type.TEMPLATESTORE);
		}

		for (Store.Type type : storeList) {
			Store store = userService.getStore(type, false);
			for (PackagePoolItem packagePoolItem : store.getChildren(PackagePoolItem.class, true)) {
				if (pName.equals(packagePoolItem.getPackageName())) {
					DefaultStoreElement element = (DefaultStoreElement) packagePoolItem;
					try {
						StoreElement nodeToLock = element;
						// Walks up to the nearest ancestor that supports locking. If none does,
						// requireNonNull throws, which the catch below logs for this node.
						while (!Objects.requireNonNull(nodeToLock).isLockSupported()) {
							nodeToLock = nodeToLock.getParent();
						}
						// When an ancestor is locked instead of the element, the lock and the save
						// are recursive so they cover the element below it.
						boolean lockRecursive = !nodeToLock.equals(element);
						nodeToLock.setLock(true, lockRecursive);
						try {
							// Clearing the "pp" attribute is the unbinding step; the save that
							// follows persists it.
							element.setAttributePublic("pp", null);
							nodeToLock.save("unbind package", lockRecursive);
							Logging.logInfo("unbind node '" + element.getName() + " ID(" + element.getId() + ")' of store '" + type + "' from package '" + pName + '\'', LOGGER);
						} finally {
							nodeToLock.setLock(false, lockRecursive);
						}
					} catch (Exception e) {
						Logging.logError("error unbinding node '" + element.getName() + " ID(" + element.getId() + ")' from store '" + type + '\'', e, LOGGER);
					}
				}
			}
		}
	}

	/**
	 * Reacts to a project deletion: it removes that project's subscriptions without unbinding,
	 * then deletes every package the project published, clearing dependencies as needed.
	 */
	private void projectDeleted(long projectId) {
		Logging.logInfo("deleting belonging subscriptions of project '" + projectId + '\'', LOGGER);
		// Removing entries while iterating ConcurrentHashMap values is allowed, because its
		// iterators are weakly consistent and do not throw.
		for (SubscriptionImpl toDelete : _identifier2subscription.values()) {
			if (toDelete.getSubscriberId() == projectId) {
				_deleteSubscription(toDelete.getPackageId(), projectId, false);
			}
		}
		Logging.logInfo("delete packages of project '" + projectId + '\'', LOGGER);
		// Ids are collected first; then each deletion runs on its own.
		List<Long> toDelete = new ArrayList<>();
		for (PackageImpl pack : _getPackages()) {
			if (projectId == pack.getPublisherId()) {
				toDelete.add(pack.getId());
			}
		}
		for (Long id : toDelete) {
			try {
				// unbindNodes is false because the project's stores are being removed anyway. A
				// package locked by someone else is logged and skipped, and the others are still
				// deleted.
				deletePackage(id, true, false);
			} catch (LockedException e) {
				Logging.logError("could not delete package ID='" + id + "', package locked by '" + e.getUserId() + "' in session '" + e.getSessionId() + '\'', LOGGER);
			}
		}
	}

	@Override
	public void deletePublishGroup(long publishGroupId) {
		PublishGroup toDelete = _getPublishGroup(publishGroupId);
		if (toDelete != null) {
			if (toDelete.equals(_getDefaultPublishGroup())) {
				throw new IllegalArgumentException("default publish group cannot be deleted");
			}
			if (hasSubscription(publishGroupId)) {
				throw new IllegalArgumentException("publish group cannot be deleted, there a subscriptions");
			}
			// Like the other changes, this removal requests a save of the publish groups.
			_publishGroups.remove(toDelete);
			_savePublishGroups.request();
		}
	}

	private boolean hasSubscription(final long publishGroupId) {
		for (SubscriptionImpl subscription : _identifier2subscription.values()) {
			if (subscription.getPublishGroupId() == publishGroupId) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Collection<PackageImpl> getPackages() {
		Collection<PackageImpl> copy = _getPackages();
		List<PackageImpl> result = new ArrayList<>(copy.size());
		for (PackageImpl aPackage : copy) {
			result.add(aPackage.clone());
		}
		return result;
	}

	private Collection<PackageImpl> _getPackages() {
		return new CopyOnWriteArrayList<>(_packages);
	}

	/**
	 * Unknown ids are logged and skipped, so the result can be shorter than the input and has no
	 * nulls.
	 */
	public Collection<? extends Package> getPackages(final Collection<Long> packageIds) {
		List<Package> result = new ArrayList<>();
		for (Long packageId : packageIds) {
			PackageImpl pack = _getPackage(packageId);
			if (pack != null) {
				result.add(pack.clone());
			} else {
				Logging.logWarning("package with id '" + packageId + "' not found", LOGGER);
			}
		}
		return result;
	}

	@Override
	public Collection<Pair<Long, Long>> getSubscriptionIdentifiers(final Filter<Subscription> filter) {
		if (filter == null) {
			return new HashSet<>(_identifier2subscription.keySet());
		}
		Set<Pair<Long, Long>> keys = new HashSet<>();
		PackageManagerAdapter adapter = getAdapter();
		for (Map.Entry<Pair<Long, Long>, SubscriptionImpl> entry : _identifier2subscription.entrySet()) {
			SubscriptionImpl subscription = entry.getValue().clone();
			subscription.init(adapter);

			if (filter.accept(subscription)) {
				keys.add(entry.getKey());
			}
		}
		return keys;
	}

	@Override
	public Collection<Subscription> getSubscriptions(final Set<Pair<Long, Long>> identifier) {
		List<Subscription> result = new ArrayList<>();
		for (Pair<Long, Long> subKey : identifier) {
			SubscriptionImpl subscription = _identifier2subscription.get(subKey);
			if (subscription != null) {
				result.add(subscription.clone());
			}
		}
		return result;
	}

	@Override
	public Collection<PublishGroup> getPublishGroups() {
		List<PublishGroupImpl> publishGroups = _getPublishGroups();
		List<PublishGroup> result = new ArrayList<>(publishGroups.size());
		for (PublishGroupImpl publishGroup : publishGroups) {
			result.add(publishGroup.clone());
		}
		return result;
	}

	private List<PublishGroupImpl> _getPublishGroups() {
		return new CopyOnWriteArrayList<>(_publishGroups);
	}

	@Override
	public PackageImpl getPackage(long id) {
		PackageImpl aPackage = _getPackage(id);
		return aPackage != null ? aPackage.clone() : null;
	}

	private PackageImpl _getPackage(long id) {
		return _id2Package.get(id);
	}

	/**
	 * Returns clones of all subscriptions of one package, collected in a HashSet.
	 */
	private Collection<Subscription> getSubscriptions(final long packageId) {
		Set<Subscription> result = new HashSet<>();
		for (Subscription subscription : _identifier2subscription.values()) {
			if (((SubscriptionImpl) subscription).getPackageId() == packageId) {
				result.add(((SubscriptionImpl) subscription).clone());
			}
		}
		return result;
	}

	@Override
	public PublishGroupImpl getPublishGroup(long id) {
		PublishGroupImpl group = _getPublishGroup(id);
		return group != null ? group.clone() : null;
	}

	/**
	 * Returns the stored instance rather than a clone, so it is only for internal use.
	 */
	private PublishGroupImpl _getPublishGroup(final long id) {
		for (PublishGroupImpl p : _publishGroups) {
			if (p.getId() == id) {
				return p;
			}
		}
		return null;
	}

	@Override
	public SubscriptionImpl getSubscription(final long packageId, final long subscriberId) {
		SubscriptionImpl subscription = _getSubscription(packageId, subscriberId);
		return subscription != null ? subscription.clone() : null;
	}

	private SubscriptionImpl _getSubscription(final long packageId, final long subscriberId) {
		return _identifier2subscription.get(Pair.create(packageId, subscriberId));
	}

	@Override
	public PublishGroup getDefaultPublishGroup() {
		PublishGroupImpl publishGroup = _getDefaultPublishGroup();
		return publishGroup != null ? publishGroup.clone() : null;
	}

	/**
	 * The default is simply the first group in the list, and null when there are none.
	 */
	private PublishGroupImpl _getDefaultPublishGroup() {
		synchronized (_lockObject) {
			List<PublishGroupImpl> publishGroups = _getPublishGroups();
			if (publishGroups.isEmpty()) {
				return null;
			}
			PublishGroupImpl publishGroup = publishGroups.get(0);
			return publishGroup;
		}
	}

	@Override
	public void setDefaultPublishGroup(long id) {
		synchronized (_lockObject) {
			PublishGroupImpl value = _getPublishGroup(id);
			if (value == null) {
				throw new IllegalArgumentException("publish group " + id + " has been deleted");
			}
			_publishGroups.remove(value);
			_publishGroups.add(0, value);
		}
		_savePublishGroups.request();
	}

	@Override
	public void lockPackage(long sessionId, final long packageId, int version, boolean locallyChanged) throws LockedException, PackageVersionMismatchException {
		PackageImpl aPackage = _getPackage(packageId);
		if (aPackage == null) {
			throw new IllegalArgumentException("Invalid package id " + packageId);
		}
		if (aPackage.getVersion() != version) {
			if (locallyChanged) {
				throw new ConcurrentChangeException("package '" + aPackage + "' was modified on the server");
			}
			_lockPackage(sessionId, aPackage);
			throw new PackageVersionMismatchException(aPackage);
		}
		_lockPackage(sessionId, aPackage);
	}

	/**
	 * The lock is kept by LockManager, keyed by publisher project and package id, and is mirrored
	 * in the stored package's locked flag.
	 */
	private void _lockPackage(long sessionId, PackageImpl aPackage) throws LockedException {
		long id = aPackage.getId();
		getLockManager().lock(aPackage.getPublisherId(), id, LockManager.LockType.PACKAGE, sessionId);
		aPackage._setLocked(true);
	}

	@Override
	public void unlockPackage(long sessionId, final long packageId) {
		PackageImpl aPackage = _getPackage(packageId);
		if (aPackage == null) {
			throw new IllegalArgumentException("Invalid package id " + packageId);
		}
		_unlockPackage(sessionId, aPackage);
	}

	private void _unlockPackage(long sessionId, PackageImpl aPackage) {
		long id = aPackage.getId();
		getLockManager().unlock(aPackage.getPublisherId(), id, sessionId);
		aPackage._setLocked(false);
	}

	/**
	 * True when sessionId does not hold the lock; a lock held by another session also counts as
	 * not locked.
	 */
	private boolean isNotLocked(long sessionId, PackageImpl pckg) {
		return !getLockManager().isLocked(pckg.getPublisherId(), pckg.getId(), sessionId);
	}

	@Override
	public void save(final long sessionId, final PackageImpl inChangedPackage) {
		// Works on a clone so later changes by the caller cannot reach the stored package
		// mid-save.
		PackageImpl changedPackage = inChangedPackage.clone();
		if (isNotLocked(sessionId, changedPackage)) {
			throw new IllegalStateException("package not locked");
		}
		if (changedPackage.getName() != null && !changedPackage.getName().isEmpty()) {
			PackageImpl localPackage = _getPackage(changedPackage.getId());
			if (localPackage == null) {
				throw new IllegalArgumentException("package " + changedPackage.getId() + " not found");
			}
			// Compares the numbers of the last entries only. Example: stored versions [1, 2] and
			// incoming [1, 2, 3] give 2 < 3, so version 3 is created; an empty stored list counts
			// as -1.
			int oldVersion = getLastVersionNumber(localPackage.getVersions());
			int newVersion = getLastVersionNumber(changedPackage.getVersions());
			if (oldVersion < newVersion) {
				Iterator<PackageVersion> versionIter = changedPackage.getVersions().iterator();
				PackageVersionImpl packageVersion = null;
				PackageManagerAdapter adapter = getAdapter();
				// newVersion was taken from the last entry of this same list, so the loop finds a
				// matching version and initializes it for the build.
				while (versionIter.hasNext()) {
					packageVersion = (PackageVersionImpl) versionIter.next();
					if (packageVersion.getVersion() == newVersion) {
						packageVersion.init(adapter);
						break;
					}
				}
				Objects.requireNonNull(packageVersion);
				// The clone is marked locked and given an adapter, so the package code called from
				// createVersion can work with it.
				changedPackage._setLocked(true);
				changedPackage.init(adapter);
				try {
					createVersion(changedPackage, newVersion, packageVersion);
				} catch (RuntimeException e) {
					localPackage.updateStartNodes(changedPackage);
					_savePackages.request();
					throw e;
				}
			}
			// Computed before update, while the stored package still lists the old versions.
			Collection<Integer> versionsToDelete = getVersionsForDelete(localPackage.getVersions(), changedPackage.getVersions());
			localPackage.update(changedPackage);
			try {
				for (Integer versionId : versionsToDelete) {
					try {
						FileHandle zipFileHandle = getPackageVersionZipFileHandle(localPackage.getId(), versionId);
						if (zipFileHandle.exists()) {
							zipFileHandle.delete();
							Logging.logInfo("deleted package version: " + zipFileHandle.getPath(), LOGGER);
						}
					} catch (IOException e) {
						Logging.logError("PackageManagerImpl.deletePackage() - " + e, e, LOGGER);
					}
				}
			} finally {
				_savePackages.request();
			}
		} else {
			throw new IllegalArgumentException("cannot save package - name is missing");
		}
	}

	/**
	 * Returns version numbers present in the old list but not in the new one. Example: old [1, 2,
	 * 3] and new [2, 3, 4] give {1}; an empty or null old list gives an empty set.
	 */
	private Collection<Integer> getVersionsForDelete(List<PackageVersion> oldVersions, List<PackageVersion> newVersions) {
		if (oldVersions == null || oldVersions.isEmpty()) {
			return Collections.emptySet();
		}
		HashSet<Integer> result = new HashSet<>();
		for (PackageVersion oldVersion : oldVersions) {
			result.add(oldVersion.getVersion());
		}
		for (PackageVersion newVersion : newVersions) {
			result.remove(newVersion.getVersion());
		}
		return result;
	}

	/**
	 * Uses the number of the last list entry, not the maximum; an empty list gives -1.
	 */
	private int getLastVersionNumber(List<PackageVersion> versions) {
		if (versions.isEmpty()) {
			return -1;
		}
		PackageVersion version = versions.get(versions.size() - 1);
		return version.getVersion();
	}

	/**
	 * Builds one version zip while writing a dedicated log. It mails the result to the package's
	 * responsible users on success and on failure, and rethrows any failure as RuntimeException.
	 * The log is closed in finally.
	 */
	private void createVersion(final PackageImpl pckg, final int version, final PackageVersion packageVersion) {
		PPoolLogger logger = createPackageVersionLogger(pckg, version);
		Date startTime = new Date();
		logger.logInfo("creation date:" + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(startTime));
		boolean updateVersion = packageVersion.isUpdate();
		String versionString = '\'' + packageVersion.getTag() + "' (Nr=" + version + (updateVersion ? ", update version" : "") + ')'
			+ " for package '" + pckg.getName() + '\'';
		logger.logInfo("creating version " + versionString);
		logger.logInfo("comment:" + packageVersion.getComment());
		logger.logInfo("publish groups:" + packageVersion.getPublishGroups());
		long publisherId = pckg.getPublisherId();
		try {
			UserService userService;
			// An update version is built from the project as it was at startTime. A full version
			// uses the current project with the cache cleared both before and after building.
			if (updateVersion) {
				userService = getUserService(publisherId, startTime);
			} else {
				userService = getUserService(publisherId);
				userService.clearCache();
			}

			// make sure the project is fresh
			PackageManager manager = userService.getConnection().getService(PackageManager.class);
			if (manager instanceof PackageManagerAdapter) {
				manager.refresh();
			}

			createVersionZip(pckg, userService, version, packageVersion, logger);
			if (!updateVersion) {
				userService.clearCache();
			}
			logger.logInfo("package version create process successfully finished");
			sendVersionCreationMail(logger, pckg, version, versionString, false);
		} catch (Exception e) {
			logger.logError("error creating package version", e);
			sendVersionCreationMail(logger, pckg, version, versionString, true);
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			logger.close();
		}
	}

	/**
	 * Sends the newest version log as mail text. It skips with a log entry when there are no
	 * responsible users, when the receiver string is empty or has no '@', or when no log file is
	 * found. Mail and read errors are only logged.
	 */
	private void sendVersionCreationMail(final PPoolLogger logger, final PackageImpl pckg, int version, final String versionString, final boolean error) {
		List<User> resUser = pckg.getResponsibleUsers();
		if (resUser.isEmpty()) {
			logger.logInfo("no responsible users defined for package '" + pckg.getName() + "' - skip mail ");
			return;
		}
		String receivers = PPoolUtil.getMailReceivers(resUser);
		if (receivers.isEmpty() || receivers.indexOf('@') == -1) {
			logger.logWarning("could not send mail after creation of version " + versionString + " no valid e-mail adresses found for responsible users of package");
			return;
		}
		String subject = "Creation of version " + versionString + (error ? " failed" : " finished successfully");
		logger.logInfo("sending import status mail to '" + receivers + "' with subject '" + subject + '\'');
		List<PackageVersionLogfile> logfileList = getLogFiles(pckg.getId(), version);
		if (logfileList.isEmpty()) {
			logger.logError("could not send mail after creation of version " + versionString + " -> logfile not found");
			return;
		}
		// After the descending sort in getLogFiles, the first entry is the one with the highest
		// getNumber.
		PackageVersionLogfile logfile = logfileList.get(0);
		String logFilename = logfile.getLogfileName();
		String msg = "error getting log file text";
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			FileUtilities.copyStream(getLogFileStream(logfile.getLogfileName()), bout);
			// An empty log leaves the fallback text "error getting log file text" as the mail
			// body.
			if (bout.size() > 0) {
				msg = new String(bout.toByteArray());
			}
			getManagerProvider().getManager(MailManager.class).sendMail(receivers, subject, msg);
		} catch (IOException e) {
			Logging.logError("error getting log file '" + logFilename + '\'', e, LOGGER);
		} catch (Exception e) {
			Logging.logError("error sendig import status mail to '" + receivers + "' with subject '" + subject + '\'', e, LOGGER);
		}
	}

	/**
	 * Returns the project's user service as of the given date; the project must exist.
	 */
	private UserService getUserService(final long projectId, final Date date) {
		Project project = Objects.requireNonNull(_serviceEnvironment.getConnection().getProjectById(projectId));
		return project.getUserService(date);
	}

	private UserService getUserService(final long projectId) {
		Project project = Objects.requireNonNull(_serviceEnvironment.getConnection().getProjectById(projectId));
		return project.getUserService();
	}

	/**
	 * Picks the first free log name. Example: for package 42, version 3 it tries "PV_42_3.log",
	 * then "PV_42_3_1.log", "PV_42_3_2.log" and so on until one does not exist. Failures are
	 * logged and raised as IllegalStateException.
	 */
	private PPoolLogger createPackageVersionLogger(final PackageImpl pckg, int version) {
		String base = PACKAGE_VERSION_LOG_PREFIX + '_' + pckg.getId() + '_' + version;
		String fileName = base + ".log";
		try {
			FileSystem<?> logDir = getLogDirectoryHandle();
			FileHandle logFileHandle = Objects.requireNonNull(logDir).obtain(fileName);
			int i = 1;
			while (logFileHandle.exists()) {
				String name = base + '_' + i + ".log";
				logFileHandle = logDir.obtain(name);
				i++;
			}
			// The PrintWriter flushes on each println because autoFlush is true.
			return new PPoolLogger(new PrintWriter(logFileHandle.getOutputStream(), true));
		} catch (Exception e) {
			Logging.logError("error instantiating ppool version create logger - " + e, e, LOGGER);
			throw new IllegalStateException("error instantiating ppool version create logger - " + e);
		}
	}

	/**
	 * A content package with a template id other than -1 first records that template package as a
	 * dependency. The package then adds its own dependencies and export entries. The dependency
	 * names are written both to the log and to the zip's "Dependent_Packages" info entry before
	 * the zip is written.
	 */
	private void createVersionZip(final PackageImpl pckg, final UserService userService, int version, final PackageVersion packageVersion, final PPoolLogger logger) throws IOException, LockException, ElementDeletedException {
		if (pckg.getType() == Package.CONTENT_PACKAGE) {
			long templatePackageId = ((ContentPackageImpl) pckg).getTemplatePackageId();
			if (templatePackageId != -1) {
				PackageImpl tPck = _getPackage(templatePackageId);
				logger.logInfo("found dependent template package '" + tPck.getName() + '\'');
				packageVersion.addDependentPackage(tPck);
			}
		}
		pckg.addDependencies(userService, packageVersion, logger);
		ZipExportFile zipExportFile = new ZipExportFile(userService.getProject());
		Set<IDProvider> zipExportEntries = new HashSet<>();
		pckg.addEntries(zipExportFile, userService, zipExportEntries, packageVersion.isUpdate(), logger);
		StringBuilder depBuf = new StringBuilder();
		Iterator<Package> dependentIter = packageVersion.getDependentPackages().iterator();
		while (dependentIter.hasNext()) {
			Package pack = dependentIter.next();
			// Example: two dependencies give "Base (ID=5),Shared (ID=9)", with a comma only
			// between entries.
			depBuf.append(pack.getName()).append(" (ID=").append(pack.getId()).append(')');
			if (dependentIter.hasNext()) {
				depBuf.append(',');
			}
		}
		logger.logInfo("dependent packages: " + depBuf.toString());
		zipExportFile.putInfoEntry("Dependent_Packages", depBuf.toString());
		FileHandle zipFileHandle = getPackageVersionZipFileHandle(pckg.getId(), version);
		OutputStream out;
		// File-backed handles get a FileOutputStream on the underlying file; any other handle
		// supplies its own output stream.
		if (zipFileHandle instanceof FileFileHandle) {
			out = new FileOutputStream(((FileFileHandle) zipFileHandle).getFile());
		} else {
			out = zipFileHandle.getOutputStream();
		}

		try {
			zipExportFile.exportEntries(out);
			logger.logInfo("created version zip '" + zipFileHandle.getPath() + '\'');
		} finally {
			IoUtil.safeClose(out);
		}
	}

	@Override
	public FileHandle getPackageVersionZipFileHandle(final long pckId, final int packageVersionID) throws IOException {
		FileHandle packageDataDir = getPackageDataDir(pckId);
		if (!packageDataDir.exists()) {
			packageDataDir.mkDirs();
		}
		return packageDataDir.getChild(pckId + "." + packageVersionID + ".zip");
	}

	/**
	 * Each package has a data subdirectory named after its id.
	 */
	private FileHandle getPackageDataDir(final long pckId) throws IOException {
		return Objects.requireNonNull(_serviceEnvironment.getDataDir()).obtain(String.valueOf(pckId));
	}

	@Override
	public void save(PublishGroupImpl changedPublishGroup) {
		PublishGroupImpl publishGroup = _getPublishGroup(changedPublishGroup.getId());
		if (publishGroup == null) {
			throw new IllegalArgumentException("publish group " + changedPublishGroup.getId() + " not found");
		}
		publishGroup.update(changedPublishGroup);
		_savePublishGroups.request();
	}

	@Override
	public void save(SubscriptionImpl changedSubscription) {
		SubscriptionImpl subscription = _getSubscription(changedSubscription.getPackageId(), changedSubscription.getSubscriberId());
		if (subscription == null) {
			throw new IllegalArgumentException("subscription for package " + changedSubscription.getPackageId() + " and project " + changedSubscription.getSubscriberId() + " not found");
		}
		subscription.update(changedSubscription, false);
		_saveSubscriptions.request();
	}

	@Override
	public void adoptSubscriptions(final Map<Long, Object> idMapping, final long newProjectId, final long oldProjectId) {
		List<SubscriptionImpl> newSubscriptions = new ArrayList<>();
		int count = 0;
		for (Subscription sub : _identifier2subscription.values()) {
			SubscriptionImpl subscription = (SubscriptionImpl) sub;
			if (subscription.getSubscriberId() == oldProjectId) {
				Logging.logInfo("adopting subscription '" + subscription + "' from project '" + oldProjectId + " to project '" + newProjectId + '\'', LOGGER);
				newSubscriptions.add(subscription.adopt(idMapping, newProjectId));
				count++;
			}
		}
		if (count > 0) {
			Logging.logInfo("'" + count + "' subscriptions from project '" + oldProjectId + "' adopted to project '" + newProjectId + '\'', LOGGER);
		} else {
			Logging.logInfo("no subscriptions found in project '" + oldProjectId + " to adopt to project '" + newProjectId + '\'', LOGGER);
		}
		for (SubscriptionImpl newSubscription : newSubscriptions) {
			_identifier2subscription.put(Pair.create(newSubscription.getPackageId(), newSubscription.getSubscriberId()), newSubscription);
		}
		_saveSubscriptions.request();
	}

	@Override
	public void start() {
		try {
			Logging.logInfo("starting package manager service", LOGGER);
			boolean ppoolLicensed = getManagerProvider().getManager(LicenseManager.class).isFeatureLicensed("packagepool");
			if (!ppoolLicensed) {
				Logging.logError("packagepool is not supported by current license, service not started", LOGGER);
				throw new LicenseModuleException("packagepool");
			}
			// The delay comes from the server property "cyclicSaveTime", with 60 seconds as the
			// default.
			int saveDelay = getManagerProvider().getManager(ServerManager.class).getIntProperty("cyclicSaveTime", 60);

			Logging.logInfo("save delay (packages, subscriptions, publishgroups) is " + saveDelay + " seconds", LOGGER);
			_savePackages = new DelayedOperation(new SaveTask(PACKAGES_FILENAME), getManagerProvider(), saveDelay, TimeUnit.SECONDS);
			_saveSubscriptions = new DelayedOperation(new SaveTask(SUBSCRIPTIONS_FILENAME), getManagerProvider(), saveDelay, TimeUnit.SECONDS);
			_savePublishGroups = new DelayedOperation(new SaveTask(PUBLISH_GROPUS_FILENAME), getManagerProvider(), saveDelay, TimeUnit.SECONDS);
			List<PackageImpl> packages = loadList(PACKAGES_FILENAME);
			_packages.clear();
			_packages.addAll(packages);
			_id2Package = new ConcurrentHashMap<>();
			for (PackageImpl pack : _packages) {
				_id2Package.put(pack.getId(), pack);
			}
			List<SubscriptionImpl> subscriptions = loadList(SUBSCRIPTIONS_FILENAME);
			_identifier2subscription = new ConcurrentHashMap<>();
			for (SubscriptionImpl subscription : subscriptions) {
				// initPackage receives the stored instance from the index, so each subscription
				// shares it with _packages; a package missing from the index yields null here.
				subscription.initPackage(_id2Package.get(subscription.getPackageId()));
				_identifier2subscription.put(Pair.create(subscription.getPackageId(), subscription.getSubscriberId()), subscription);
			}

			FileHandle publishGroupFile = _serviceEnvironment.getConfDir().obtain(PUBLISH_GROPUS_FILENAME);
			// On first start three default groups are written. "Production" is first, so it
			// becomes the default group.
			if (!publishGroupFile.exists()) {
				ArrayList<PublishGroup> defaultGroups = new ArrayList<>();
				PublishGroup production = new PublishGroupImpl(getNextId());
				production.setName("Production");
				production.setDescription("Publish group for productive use");
				defaultGroups.add(production);
				PublishGroup develop = new PublishGroupImpl(getNextId());
				develop.setName("Development");
				develop.setDescription("Publish group for development use");
				defaultGroups.add(develop);
				PublishGroup test = new PublishGroupImpl(getNextId());
				test.setName("Test");
				test.setDescription("Publish group for testing use");
				defaultGroups.add(test);
				saveList(defaultGroups, PUBLISH_GROPUS_FILENAME);
			}
			List<PublishGroupImpl> groups = loadList(PUBLISH_GROPUS_FILENAME);
			_publishGroups.clear();
			_publishGroups.addAll(groups);
			// Only PROJECT_DELETED operations are acted on; other project events are ignored.
			getEventManager().addEventListener(new TypeEventFilter<ProjectEvent>(Event.EventType.PROJECT), event -> {
				if (event.getOperation() == ProjectEvent.Operation.PROJECT_DELETED) {
					projectDeleted(event.getProjectId());
				}
			});
			_started = true;
			Logging.logInfo("package manager service started", LOGGER);
		} catch (IOException e) {
			Logging.logError("cannot start package manager - " + e, e, LOGGER);
			throw new RuntimeException(e);
		}
	}

	private EventManager getEventManager() {
		return getManagerProvider().getManager(EventManager.class);
	}

	@Override
	public void stop() {
		Logging.logInfo("stopping package manager service", LOGGER);
		_savePackages.doNowIfRequested();
		_saveSubscriptions.doNowIfRequested();
		_savePublishGroups.doNowIfRequested();
		Logging.logInfo("package manager service stopped", LOGGER);
	}

	@Override
	public boolean isRunning() {
		return _started;
	}

	@Override
	public Class<? extends ServiceProxy<ServerPackageManager>> getProxyClass() {
		return PackageManagerAdapter.class;
	}

	@Override
	public Class<ServerPackageManager> getServiceInterface() {
		return ServerPackageManager.class;
	}

	@Override
	public void init(ServiceDescriptor descriptor, ServerEnvironment env) {
		_serviceEnvironment = env;
	}

	@Override
	public void installed() {

	}

	@Override
	public void uninstalling() {

	}

	@Override
	public void updated(String oldVersionString) {

	}

	/**
	 * Orders version-log file names by version number and then by sequence number, both
	 * descending. Example: "PV_42_3.log", "PV_42_3_1.log" and "PV_42_2.log" sort as PV_42_3_1,
	 * PV_42_3, PV_42_2.
	 */
	public static class LogFileComparator implements Comparator<String> {

		/**
		 * Splits a name at "_" into version, sequence and full name. Example: "PV_42_3_1.log"
		 * gives ["3", "1", name], while "PV_42_3.log" gives ["3", "0", name], so a name without a
		 * sequence counts as sequence 0.
		 */
		private String[] init(String fileName) {
			String[] sortPart = new String[3];
			String[] parts = fileName.split("_");
			sortPart[2] = fileName;
			String count = "0";
			sortPart[1] = count;
			if (parts.length > 3) {
				sortPart[0] = parts[2];
				String last = parts[3];
				count = last.substring(0, last.indexOf(".log"));
				sortPart[1] = count;
			} else {
				String last = parts[2];
				sortPart[0] = last.substring(0, last.indexOf(".log"));
			}
			return sortPart;
		}

		@Override
		public int compare(String o1, String o2) {
			String[] parts1 = init(o1);
			String[] parts2 = init(o2);
			int vers1 = Integer.parseInt(parts1[0]);
			int vers2 = Integer.parseInt(parts2[0]);
			int count1 = Integer.parseInt(parts1[1]);
			int count2 = Integer.parseInt(parts2[1]);
			if (vers1 == vers2) {
				return compareCount(count1, count2);
			} else if (vers1 > vers2) {
				return -1;
			} else {
				return 1;
			}
		}

		private int compareCount(int count1, int count2) {
			return Integer.compare(count2, count1);
		}

	}

	/**
	 * Writes one of the three files when its DelayedOperation fires, choosing the collection by
	 * file name.
	 */
	private class SaveTask implements Runnable {

		private final String _listName;

		SaveTask(String listName) {
			_listName = listName;
		}

		@Override
		public void run() {
			if (PACKAGES_FILENAME.equals(_listName)) {
				Logging.logInfo("saving packages...", LOGGER);
				saveList(_packages, _listName);
			} else if (SUBSCRIPTIONS_FILENAME.equals(_listName)) {
				Logging.logInfo("saving subscriptions...", LOGGER);
				// Subscriptions are copied from the map's values into a plain list before being
				// saved.
				saveList(new ArrayList<>(_identifier2subscription.values()), _listName);
			} else if (PUBLISH_GROPUS_FILENAME.equals(_listName)) {
				Logging.logInfo("saving publish groups...", LOGGER);
				saveList(_publishGroups, _listName);
			}
		}

		@Override
		public String toString() {
			return "SaveTask";
		}
	}
}
