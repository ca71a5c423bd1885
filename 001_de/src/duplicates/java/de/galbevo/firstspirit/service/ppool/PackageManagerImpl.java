/*
 * Keeps the package pool's packages, subscriptions and publish groups in memory and persists each
 * set as an XML list in the configuration directory. It also builds package versions, runs imports
 * into subscriber projects and deletes packages together with their dependencies. init must supply
 * the server environment, and start must run before other calls: it checks the license, creates
 * the id and subscription maps, loads the three lists and registers a listener that cleans up
 * after deleted projects. Most changes mark a list for saving through a DelayedOperation whose
 * SaveTask writes it later, and stop writes any pending list at once. Package locks go through the
 * server's LockManager, and public lookups hand out clone() or unwrap() results of the stored
 * entries.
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

public class PackageManagerImpl implements Service<ServerPackageManager>, ServerPackageManager 
{
  /**
   * Class object used as the logging category for every Logging call in this class.
   */
  private static final Class<PackageManagerImpl> LOGGER = PackageManagerImpl.class;
  /**
   * Prefix for version-creation log names. Together with the package id and version number it
   * forms names such as PV_42_3.log, which getLogFiles later matches.
   */
  private static final String PACKAGE_VERSION_LOG_PREFIX = "PV";
  
  /**
   * Names of the three XML lists in the conf directory. SaveTask also uses them as keys to decide
   * which collection to write.
   */
  private static final String SUBSCRIPTIONS_FILENAME = "subscriptions.xml";
  private static final String PUBLISH_GROPUS_FILENAME = "publishGroups.xml";
  private static final String PACKAGES_FILENAME = "packages.xml";
  
  /**
   * All packages in load or creation order. It is a CopyOnWriteArrayList, so a scan sees a stable
   * snapshot while other threads add or remove packages.
   */
  private final List<PackageImpl>          _packages;
  /**
   * Index from package id to the same instances held in _packages. It is created in start and must
   * be changed together with _packages on every create and delete.
   */
  private Map<Long, PackageImpl>           _id2Package;
  
  /**
   * Subscriptions keyed by (package id, subscriber project id), so a project holds at most one
   * subscription per package. The map is created in start.
   */
  private ConcurrentMap<Pair<Long, Long>, SubscriptionImpl> _identifier2subscription;
  
  /**
   * Monitor that keeps reading the default publish group and moving a group to the front of
   * _publishGroups from overlapping.
   */
  private final Object                      _lockObject     = new Object();
  /**
   * Publish groups. The group at index 0 is the default, so the order of this list matters and is
   * persisted with it.
   */
  private final List<PublishGroupImpl>        _publishGroups;
  /**
   * Subscriptions currently being imported. importPackage uses addIfAbsent on this set to refuse a
   * second concurrent import of the same subscription.
   */
  private final ConcurrentHashSet<Subscription> _subscriptionsInImport = new ConcurrentHashSet<Subscription>();
    
  /**
   * Set by init and used for the conf, data and log directories and for the server connection.
   */
  private ServerEnvironment                 _serviceEnvironment;
  /**
   * Set to true only at the end of a successful start, and reported by isRunning.
   */
  private boolean                           _started;
  
  /**
   * Delayed writers for the three lists, built in start with the cyclicSaveTime delay. request()
   * marks a list for saving, and stop writes any pending list.
   */
  private DelayedOperation                  _savePackages;
  private DelayedOperation                  _saveSubscriptions;
  private DelayedOperation                  _savePublishGroups;
  
  public PackageManagerImpl() {
    _packages       = new CopyOnWriteArrayList<PackageImpl>();
    _publishGroups = new CopyOnWriteArrayList<PublishGroupImpl>();
  }
  
  /**
   * Loads a persisted list from the conf directory. If the file and its backup are missing or
   * empty, an empty list is written in its place and returned. Read errors are passed on.
   */
  private <T> List<T> loadList(final String filename) {
    try {
      final FileSystem<?> confFileSystem = _serviceEnvironment.getConfDir();
      final FileHandle fileHandle = confFileSystem.obtain(filename);
      // The cast is unchecked, so the list holds whatever types were serialized, and callers such
      // as start assign it to a typed list. A null result combined with a non-empty file is raised
      // as an error instead of being replaced by an empty list.
      List<T> result = (List<T>)XmlSerializer.load(fileHandle, true);
      if (result != null) {
        return result;
      }
      if (fileHandle.exists() && fileHandle.getSize() > 0) {
        throw new IOError("cannot load '" + filename + '\'');
      }
    
    }
    catch (IOException e) {
      Logging.logError("cannot load '" + filename + '\'', LOGGER);
      throw new IOError("cannot load '" + filename + '\'', e);
    }
    // The empty list is written at once, so the next start finds an existing file. A failure of
    // that write is only logged by saveList.
    final List<T> result = new ArrayList<T>();
    saveList(result, filename);
    
    return result;
  }
  
  /**
   * Writes the list synchronously. IO errors are logged and swallowed, so callers such as SaveTask
   * and createPublishGroup never see a failed save.
   */
  private <T> void saveList(final List<T> list, final String filename) {
    try {
      final FileSystem<?> confFileSystem = _serviceEnvironment.getConfDir();
      final FileHandle fileHandle = confFileSystem.obtain(filename);
      XmlSerializer.save(list, fileHandle, true);
      Logging.logDebug("saving '" + filename + '\'', LOGGER);
    }
    catch (IOException e) {
      Logging.logError("error saving '" + filename + "' - " + e, e, LOGGER);
    }
  }
  
  
  /**
   * Creates a content package owned by the given project. The project is first validated through
   * the ProjectManager. Any failure, including that IllegalArgumentException, is logged and
   * rethrown wrapped in a RuntimeException.
   */
  public ContentPackage createContentPackage(final String name, final long projectId) {
    try {
      final ProjectDTO projectDTO = getProjectManager().getProject(projectId);
      if (projectDTO == null) {
        throw new IllegalArgumentException("createContentPackage(\"" + name + "\", " + projectId + ") -> no valid project id");
      }
      // The id comes from the server-wide IdManager. The new package enters both _packages and
      // _id2Package before the save is requested, so lookups by id find it at once.
      final ContentPackageImpl result = new ContentPackageImpl(getNextId(), name, Objects.requireNonNull(_serviceEnvironment.getConnection().getProjectById(projectId)), null);
      _packages.add(result);
      _id2Package.put(result.getId(), result);
      _savePackages.request();
      // asContentPackage gives the caller a content-package view of the new entry.
      return result.asContentPackage();
    }
    catch (Exception e) {
      Logging.logError("createContentPackage", e, LOGGER);
      throw new RuntimeException("createContentPackage - " + e, e);
    }
  }
  
  /**
   * Same steps as createContentPackage, but for a template package, with asTemplatePackage as the
   * returned view.
   */
  public TemplatePackage createTemplatePackage(final String name, final long projectId) {
    try {
      final ProjectDTO projectDTO = getProjectManager().getProject(projectId);
      if (projectDTO == null) {
        throw new IllegalArgumentException("createTemplatePackage(\"" + name + "\", " + projectId + ") -> no valid project id");
      }
      final TemplatePackageImpl result = new TemplatePackageImpl(getNextId(), name, Objects.requireNonNull(_serviceEnvironment.getConnection().getProjectById(projectId)), null);
      _packages.add(result);
      _id2Package.put(result.getId(), result);
      _savePackages.request();
      return result.asTemplatePackage();
    }
    catch (Exception e) {
      Logging.logError("createTemplatePackage", e, LOGGER);
      throw new RuntimeException("createTemplatePackage - " + e, e);
    }
  }
  
  /**
   * A null or empty name is rejected first. Uniqueness is then checked with case-sensitive equals
   * against every existing group, so "Test" and "test" may coexist.
   */
  public PublishGroup createPublishGroup(final String name, final String description) {
    if (name == null || name.isEmpty())
      throw new IllegalArgumentException("empty name");
    // ensure unique name of publishgroups
    for (PublishGroup pg : _publishGroups) {
      if (pg.getName().equals(name))
        throw new IllegalArgumentException("duplicate name '" + name + '\'');
    }
    // The new group goes to the end of the list, so it becomes the default only if
    // setDefaultPublishGroup moves it to the front.
    final PublishGroupImpl result = new PublishGroupImpl(getNextId(), null);
    result.setName(name);
    result.setDescription(description);
    _publishGroups.add(result);
    // Unlike the other publish group changes, the list is written immediately through saveList
    // instead of through the delayed save.
    saveList(_publishGroups, PUBLISH_GROPUS_FILENAME);
    // The caller receives a clone, so edits must come back through save(PublishGroupImpl).
    return result.clone();
  }
  
  
  
  /**
   * Packages and publish groups both take their ids from the server-wide IdManager, so they draw
   * from one sequence.
   */
  private Long getNextId() {
    return ((IdManager)getManagerProvider().getManager("IdManager")).getNextId();
  }

  /**
   * Imports one version of a subscribed package into the subscriber project. The subscription, and
   * for a content package also the same project's subscription to its template package, are
   * reserved in _subscriptionsInImport so neither can import twice at once. A restore tag is
   * committed before the import, and an install tag is placed on the importer's last revision
   * afterward. Adapters are attached for the run and cleared in finally, and the reservations are
   * released in the outer finally even when the import fails.
   */
  public void importPackage(final long packageId, final long subscriberId, final int packageVersionNumber) {
    // Both lookups must succeed. An unknown package or a missing subscription ends the call with a
    // NullPointerException before anything is reserved.
    final SubscriptionImpl subscription = Objects.requireNonNull(getSubscription(packageId, subscriberId));
    final de.galbevo.firstspirit.access.packagepool.Package pckg = Objects.requireNonNull(getPackage(packageId));
    
    Subscription templateSubscription;
    if (pckg instanceof ContentPackageImpl) {
      final ContentPackageImpl contentPackage = (ContentPackageImpl)pckg;
      // getSubscription returns null when the project has not subscribed the template package, and
      // then only the content subscription is reserved.
      templateSubscription = getSubscription(contentPackage.getTemplatePackageId(), subscriberId);
    }
    else {
      templateSubscription = null;
    }
    // The adapter is created before any reservation, so a failure here leaves
    // _subscriptionsInImport untouched.
    final PackageManagerAdapter adapter = getAdapter();
    if (!_subscriptionsInImport.addIfAbsent(subscription)) {
      throw new SubscriptionAlreadyImportingException("subscription already importing", subscription.toString());
    }
    if (templateSubscription != null) {
      // check whether subscription of template package is currently importing
      if (!_subscriptionsInImport.addIfAbsent(templateSubscription)) {
        // When the template subscription is busy, the content reservation just made is undone
        // before throwing; otherwise that subscription would stay marked as importing.
        _subscriptionsInImport.remove(subscription);
        throw new SubscriptionAlreadyImportingException("template package subscription is importing", templateSubscription.toString());
      }
    }
    try {
      subscription.setAdapter(adapter);
      final PackageImpl pck = subscription.getPackage();
      try {
        pck.setAdapter(adapter);
        
        final Project project = adapter.getSubscriberProject(subscription.getSubscriberId());
        // The project is refreshed before its active flag is read, so a deactivation made
        // elsewhere is seen.
        Objects.requireNonNull(project).refresh();
        if (!project.isActive()) {
          final String msg = "abort import of package '" + pckg.getName() + '(' + pckg.getId() + ") for subscription '" +
            subscription + "' belonging to deactivated project '" + project.getName() + "' (ID=" + project.getId() + ')';
          Logging.logInfo(msg, LOGGER);
          throw new IllegalStateException(msg);
        }
        // These properties go onto both the restore tag and the install tag, for example
        // PackageId=42, SubscriberId=17, PackageVersionNumber=3.
        final Map<String, String> properties = new HashMap<String, String>();
        properties.put("PackageId", String.valueOf(packageId));
        properties.put("PackageName", pckg.getName());
        properties.put("SubscriberId", String.valueOf(subscriberId));
        properties.put("PackageVersionNumber", String.valueOf(packageVersionNumber));
        final RepositoryManager repositoryManager = (RepositoryManager) getManagerProvider().getManager(RepositoryManager.class);
        // The restore revision is created, tagged and committed before anything is imported, which
        // gives a point to return the project to.
        final Revision restoreRevision = repositoryManager.createRevision(project.getId(), "PackageManager", "restore");
        repositoryManager.createTag(project.getId(), restoreRevision.getId(), "RestoreImportPackage", "PackageManager", "restore", properties);
        repositoryManager.commitRevision(project.getId(), restoreRevision.getId());

        // This throws IllegalArgumentException when the package has no such version number. By
        // then the restore tag already exists.
        final PackageVersion packageVersion = getPackageVersion(pck, packageVersionNumber);
        final UserService us = project.getUserService();
        // The user service cache is cleared before the importer is built on it.
        us.clearCache();
        final PackageImporter importer = new PackageImporter(us, this, subscription, pck, packageVersion);
        importer.startImport();
        final Revision importRevision = importer.getLatestCreatedRevision();
        // The importer may create no revision, and in that case no install tag is written.
        if (importRevision != null) {
          repositoryManager.createTag(project.getId(), importRevision.getId(), "ImportPackage", "PackageManager", "install", properties);
        }
      }
      catch (RuntimeException e) {
        final String errorMessage = "import error for package '" + subscription.getPackage().getName() + "', version " + packageVersionNumber;
        Logging.logError(errorMessage, e, LOGGER);
        throw e;
      }
      catch (IOException e) {
        final String errorMessage = "import error for package '" + subscription.getPackage().getName() + "', version " + packageVersionNumber;
        Logging.logError(errorMessage, e, LOGGER);
        throw new IOError(errorMessage, e);
      }
      finally {
        // Adapters are detached even on failure, so the subscription and package objects keep no
        // reference to this run's adapter.
        subscription.setAdapter(null);
        pck.setAdapter(null);
      }
    }
    finally {
      _subscriptionsInImport.remove(subscription);
      if (templateSubscription != null)
        _subscriptionsInImport.remove(templateSubscription);
    }
    
  }
  

  
  /**
   * Pushes a package to the subscribers in one publish group. A subscription gets pullImport only
   * if it is not in update mode 1, belongs to the group, is active and is not up to date. Failures
   * are collected instead of stopping the loop. Example: three matching subscriptions, one of them
   * up to date, give two imports; if one of those fails, the PublishPackageException carries count
   * 2 and an error list of one entry.
   */
  public void publishPackage(final long packageId, final long publishGroupId) {
    final de.galbevo.firstspirit.access.packagepool.Package pckg = Objects.requireNonNull(getPackage(packageId));
    final PublishGroup publishGroup = Objects.requireNonNull(getPublishGroup(publishGroupId));

    // getSubscriptions returns clones, so the adapters set below affect only these copies.
    Collection<Subscription> subs = getSubscriptions(pckg.getId());
    Iterator<Subscription> subIter = subs.iterator();
    boolean error = false;
    List<String> errorList = new ArrayList<String>();
    int count = 0;
    while (subIter.hasNext()) {
      // The cast relies on getSubscriptions filling the collection with SubscriptionImpl clones.
      SubscriptionImpl subscription = (SubscriptionImpl)subIter.next();
      // don't pull import when update mode is none
      // only a subscription with automatic update can
      // be requested for import.
      if (subscription.getUpdateMode() == 1) {
        continue;
      }
      final long groupId = subscription.getPublishGroupId();
      if (groupId == publishGroup.getId()) {
        if (!subscription.isActive()) {
          Logging.logInfo("abort import of package '" + pckg.getName() + '(' + pckg.getId() + ") for inactive subscription '" + subscription + '\'', LOGGER);
          continue;
        }
        try {
          // The adapter is attached before isUptoDate and pullImport, which are called on this
          // subscription next.
          subscription.setAdapter(getAdapter());
        }
        catch (Exception e) {
          error = true;
          errorList.add(subscription.toString());
          Logging.logError("could not initialize subscription '" + subscription + "' for import of package '" + pckg.getName() + '\'',
              e, LOGGER);
          continue;
        }
        if (subscription.isUptoDate()) {
          continue;
        }
        try {
          // count is raised before the import, so it counts attempts, failed ones included.
          ++count;
          subscription.pullImport();
        }
        catch (Exception e) {
          error = true;
          errorList.add(subscription.toString());
          Logging.logError("an error occurred during pushed import of subscription '" +
              subscription + "' - view package pool log for details", e, LOGGER);
        }
      }
    }
    // A single exception is thrown only after every subscription was tried. It carries the failed
    // subscriptions and the number of attempted imports.
    if (error) {
      throw new PublishPackageException("publishing package '" + pckg + " ID(" + packageId + ")' caused an error for " + errorList.size() +
              "' subscription(s)", errorList, count);
    }
  }
  
  /**
   * Works like the group variant but covers subscriptions in every publish group. It adds one
   * check: subscriptions whose subscriber project is deactivated are logged and skipped, not
   * counted as errors.
   */
  public void publishPackage(final long packageId) {
    final de.galbevo.firstspirit.access.packagepool.Package pckg = Objects.requireNonNull(getPackage(packageId));
    final Collection<Subscription> subs = Objects.requireNonNull(getSubscriptions(pckg.getId()));
    Iterator<Subscription> subIter = subs.iterator();
    boolean error = false;
    List<String> errorList = new ArrayList<String>();
    int count = 0;
    while (subIter.hasNext()) {
      SubscriptionImpl subscription = (SubscriptionImpl)subIter.next();
      // don't pull import when update mode is none
      // only a subscription with automatic update can
      // be requested for import.
      if (subscription.getUpdateMode() == 1) {
        continue;
      }
      if (!subscription.isActive()) {
        Logging.logInfo("abort import of package '" + pckg.getName() + '(' + pckg.getId() + ") for inactive subscription '" + subscription + '\'', LOGGER);
        continue;
      }
      try {
        subscription.setAdapter(getAdapter());
      }
      catch (Exception e) {
        error = true;
        errorList.add(subscription.toString());
        Logging.logError("could not initialize subscription '" + subscription + "' for import of package '" + pckg.getName() + '\'',
            e, LOGGER);
        continue;
      }
      
      // A null subscriber project ends the whole call with a NullPointerException instead of being
      // recorded in the error list.
      final Project targetProject = Objects.requireNonNull(subscription.getSubscriber());
      if (!targetProject.isActive()) {
        Logging.logInfo("abort import of package '" + pckg.getName() + '(' + pckg.getId() + ") for subscription '" +
          subscription + "' belonging to deactivated project '" + targetProject.getName() + "' (ID=" + targetProject.getId() + ')', LOGGER);
        continue;
      }
      if (subscription.isUptoDate()) {
        continue;
      }
      try {
        ++count;
        subscription.pullImport();
      }
      catch (Exception e) {
        error = true;
        errorList.add(subscription.toString());
        Logging.logError("an error occurred during pushed import of subscription '" +
            subscription + "' - view package pool log for details", e, LOGGER);
      }
    }
    if (error) {
      throw new PublishPackageException("publishing package '" + pckg + " ID(" + packageId + ")' caused an error for " + errorList.size() +
              "' subscription(s)", errorList, count);
    }
  }
  
  /**
   * Searches the package's versions one by one for a matching number, and throws
   * IllegalArgumentException when none matches.
   */
  private PackageVersion getPackageVersion(final de.galbevo.firstspirit.access.packagepool.Package pck, final int packageVersionNumber) {
    for (PackageVersion packageVersion : pck.getVersions()) {
      if (packageVersionNumber == packageVersion.getVersion()) {
        return packageVersion;
      }
    }
    throw new IllegalArgumentException("package '" + pck.getName() + "' has no version " + packageVersionNumber);
  }
  
  /**
   * Collects the version-creation logs of one package version from the log directory, newest
   * first. Names must end in .log and start with PV_<packageId>_<version>, for example PV_42_3.log
   * and the further logs PV_42_3_1.log and PV_42_3_2.log. Sorting by getNumber descending lets
   * sendVersionCreationMail take element 0 as the latest log. Any error is logged and rethrown as
   * RuntimeException.
   */
  public List<PackageVersionLogfile> getLogFiles(final long packageId, final int packageVersion) {
    try {
      final de.galbevo.firstspirit.access.packagepool.Package pck = Objects.requireNonNull(getPackage(packageId));
      final FileSystem<?> logDir = Objects.requireNonNull(getLogDirectoryHandle());
      final FileHandle logDirHandle = logDir.obtain("");
      List<PackageVersionLogfile> versionLogFiles = new ArrayList<PackageVersionLogfile>();
      // A missing log directory yields an empty list instead of an error.
      if (logDirHandle.exists()) {
        final String prefix = PACKAGE_VERSION_LOG_PREFIX + '_' + packageId + '_' + packageVersion;
        List<FileHandle> allFiles = logDirHandle.listFiles();
        for (FileHandle handle : allFiles) {
          final String path = handle.getPath();
          if (!path.endsWith(".log")) {
            continue;
          }
          if (handle.getName().startsWith(prefix)) {
            versionLogFiles.add(new PackageVersionLogFileImpl(handle, pck, packageVersion));
          }
        }
      }
      versionLogFiles.sort((final PackageVersionLogfile o1, final PackageVersionLogfile o2) -> Integer.compare(o2.getNumber(), o1.getNumber()));
      return versionLogFiles;
    }
    catch (Exception e) {
      Logging.logError("getLogFileWrappers", e, LOGGER);
      throw new RuntimeException("getLogFileWrappers - " + e, e);
    }
  }
  
  /**
   * Collects the import logs of one package for one subscriber, whose names begin with
   * <packageId>_<subscriberId>, for example 42_17. Unlike getLogFiles, the result is not sorted.
   * Both the package and the subscriber project must exist; otherwise the NullPointerException is
   * wrapped as a RuntimeException.
   */
  public List<PackageImportLogfile> getLogfiles(final long packageId, final long subscriberId) {
    try {
      final de.galbevo.firstspirit.access.packagepool.Package pck = Objects.requireNonNull(getPackage(packageId));
      final Project subscriber = Objects.requireNonNull(_serviceEnvironment.getConnection().getProjectById(subscriberId));
      List<PackageImportLogfile> logFileWrappers = new ArrayList<PackageImportLogfile>();
      final FileSystem<?> logDir = Objects.requireNonNull(getLogDirectoryHandle());
      final FileHandle logDirHandle = logDir.obtain("");
      if (logDirHandle.exists()) {
        final String prefix = packageId + "_" + subscriberId;
        List<FileHandle> allFiles = logDirHandle.listFiles();
        for (FileHandle handle : allFiles) {
          final String path = handle.getPath();
          if (!path.endsWith(".log")) {
            continue;
          }
          if (handle.getName().startsWith(prefix)) {
            logFileWrappers.add(new PackageImportLogFileImpl(handle, pck, subscriber));
          }
        }
      }
      return logFileWrappers;
    }
    catch (Exception e) {
      Logging.logError("getLogFileWrappers", e, LOGGER);
      throw new RuntimeException("getLogFileWrappers - " + e, e);
    }
  }



  public FileSystem<?> getLogDirectoryHandle() {
    return _serviceEnvironment.getLogDir();
  }
  
  /**
   * Opens a named file in the log directory for reading. sendVersionCreationMail uses it to read a
   * version log as the mail body.
   */
  public InputStream getLogFileStream(final String logFileName) throws IOException {
    return Objects.requireNonNull(getLogDirectoryHandle()).obtain(logFileName).load();
  }
  
  /**
   * Each call builds a fresh adapter bound to this service and the server connection. Any init
   * failure is rethrown as IllegalStateException carrying the exception's text.
   */
  PackageManagerAdapter getAdapter() {
    try {
      final PackageManagerAdapter result = new PackageManagerAdapter();
      result.init(this, _serviceEnvironment.getConnection());
      return result;
    }
    catch (Exception e) {
      throw new IllegalStateException(e.toString());
    }
  }
  
  private LockManager getLockManager() {
    return (LockManager)getManagerProvider().getManager(LockManager.class);
  }
  
  private ProjectManager getProjectManager() {
    return (ProjectManager)getManagerProvider().getManager(ProjectManager.class);
  }
  
  /**
   * The server connection doubles as the manager provider, and every manager lookup in this class
   * goes through it.
   */
  public ManagerProvider getManagerProvider() {
    return (ManagerProvider)_serviceEnvironment.getConnection();
  }
  
  /**
   * Validates the package, publish group and project. It refuses a subscription to a package owned
   * by the same project, and a second subscription of the same package by the same project.
   * putIfAbsent covers another thread that passed the same checks: the entry already stored wins,
   * and its clone is returned.
   */
  public Subscription subscribePackage(final long packageId, final long projectId, final long publishGroupId) {
    final PackageImpl p = _getPackage(packageId);
    if (p == null)
      throw new IllegalArgumentException("invalid package " + packageId);
    
    final PublishGroupImpl publishGroup = _getPublishGroup(publishGroupId);
    if (publishGroup == null)
      throw new IllegalArgumentException("invalid publish group " + publishGroupId);
    
    // The project lookup must succeed. A null project throws NullPointerException before the
    // ownership check runs.
    final Project project = Objects.requireNonNull(_serviceEnvironment.getConnection().getProjectById(projectId));
    if (p.getProjectId() == projectId)
      throw new IllegalArgumentException("cannot subscribe owned package " + packageId);
    
    if (_getSubscription(packageId, projectId) != null)
      throw new IllegalArgumentException("package " + packageId + " already subscribed from project " + projectId);
    
    SubscriptionImpl subscription = new SubscriptionImpl(p, project, publishGroup, null);
    Logging.logInfo("creating subscription for package '" + p + "' in project '" + projectId + '\'', LOGGER);
    final SubscriptionImpl previous = _identifier2subscription.putIfAbsent(Pair.create(packageId, projectId), subscription);
    if (previous != null) {
      subscription = previous;
    }
    _saveSubscriptions.request();
    return subscription.clone();
  }

  /**
   * Deletes a package on behalf of the server session. If inclusiveDependencies is set, each
   * blocking dependency reported by the exception (subscriptions, a referenced template, or a
   * dependent content package) is removed, and the delete is retried. Each retry clears one kind
   * of dependency; if a dependency cannot be cleared, the exception is passed on.
   */
  private void deletePackage(final long packageId, final boolean inclusiveDependencies, final boolean unbindNodes)
      throws LockedException {
    // The package is locked with the server's own session, because the session-level delete below
    // requires a held lock. An unknown package id does nothing.
    try {
      final PackageImpl pckg = _getPackage(packageId);
      if (pckg != null) {
        _lockPackage(getServerSessionId(), pckg);
        deletePackage(getServerSessionId(), packageId, unbindNodes);
      }
    }
    catch (UnableToDeletePackageException ex) {
      if (!inclusiveDependencies)
        throw ex;
      // Cause codes follow what the session-level delete throws: 0 for remaining subscriptions, 1
      // for a content package's own template reference, and 2 for a content package that depends
      // on this template package.
      switch (ex.getCauseType()) {
        case 0: {
          // the package still has subscriptions
          Logging.logInfo("deleting subscriptions which subscribe package id:" + packageId, LOGGER);
          // Removing through the iterator deletes the map entries directly. Unlike
          // deleteSubscription, this step neither unbinds nodes nor removes log files.
          final Iterator<SubscriptionImpl> subIter = _identifier2subscription.values().iterator();
          while (subIter.hasNext()) {
            final SubscriptionImpl subscription = subIter.next();
            if (subscription.getPackageId() == packageId) {
              Logging.logInfo("deleting subscription '" + subscription + '\'', LOGGER);
              subIter.remove();
            }
          }
          _saveSubscriptions.request();
          break;
        }
        case 1:  {
          // the content package still references a template package
          final PackageImpl pack = _getPackage(packageId);
          // Only a content package (type 1) has a template reference to clear. The reference is
          // set to null through the normal lock, save and unlock cycle, so save's checks apply.
          if (pack.getType() == 1) {
            try {
              lockPackage(getServerSessionId(), pack.getId(), pack.getVersion(), pack.isChanged());
              ((ContentPackage)pack).setTemplatePackage(null);
              save(getServerSessionId(), pack);
              unlockPackage(getServerSessionId(), pack.getId());
            }
            catch (Exception e) {
              Logging.logError("error locking package '" + pack.getName() + " id:" + pack.getId() + '\'', LOGGER);
              throw ex;
            }
          }
          break;
        }
        case 2:  {
          // a content package still references this template package
          final de.galbevo.firstspirit.access.packagepool.Package dependant = ex.getDependentPackage();
          // The dependant is the content package the session-level delete stored in the exception.
          // Its template reference is cleared the same way, so this template package can go.
          if (dependant.getType() == 1) {
            try {
              lockPackage(getServerSessionId(), dependant.getId(), dependant.getVersion(), dependant.isChanged());
              ((ContentPackage)dependant).setTemplatePackage(null);
              save(getServerSessionId(), (PackageImpl)dependant);
              unlockPackage(getServerSessionId(), dependant.getId());
            }
            catch (Exception e) {
              Logging.logError("error locking package '" + dependant.getName() + " id:" + dependant.getId() + '\'', LOGGER);
              throw ex;
            }
          }
          break;
        }
        default:
          break;
      }
      // Each retry can raise the next blocking cause. For example, a content package first loses
      // its template reference (cause 1), then its subscriptions (cause 0), and the third pass
      // deletes it.
      deletePackage(packageId, true, unbindNodes);
    }
  }
  /**
   * Session id of the service's own connection, used to lock and unlock packages during internal
   * deletes.
   */
  private long getServerSessionId() {
    return ((ServerConnection)_serviceEnvironment.getConnection()).getSessionId();
  }

  
  /**
   * Public entry point that also unbinds nodes in the owner project. The caller's session must
   * already hold the package lock.
   */
  public void deletePackage(final long sessionId, final long packageId) {
    deletePackage(sessionId, packageId, true);
  }
  /**
   * Checks run in a fixed order, and each failure throws UnableToDeletePackageException with a
   * cause code: a content package's template reference (1), then a content package using this
   * template (2), then remaining subscriptions (0). Only when all checks pass is the package
   * removed from memory and saved, unlocked, unbound, and its data and logs deleted. An unknown id
   * returns without effect.
   */
  private void deletePackage(final long sessionId, final long packageId, final boolean unbindNodes) {
    final PackageImpl pckg = _getPackage(packageId);
    if (pckg == null)
      return;
    if (isNotLocked(sessionId, pckg))
      throw new IllegalStateException("package not locked");
    if (pckg.getType() == 1) {
      // getTemplatePackageId may name a package that no longer exists. getPackage then returns
      // null, and the reference does not block the delete.
      final TemplatePackage tPackage = (TemplatePackage)getPackage(((ContentPackageImpl)pckg).getTemplatePackageId());
      if (tPackage != null) {
        final long tId = tPackage.getId();
        // Only a template with an id above -1 blocks the delete.
        if (tId > -1) {
          final UnableToDeletePackageException ex = new UnableToDeletePackageException("could not delete package " + pckg.getName() + '(' + packageId + 
              "), there is still a dependency to template package '" + tPackage.getName() + " (" + tId + ")'" , 
              1);
          ex.setDependentPackage(tPackage);
          throw ex;
        }
      }
    }
    else { // own package is a template package
      // _getPackages returns a snapshot, so concurrent changes to _packages do not disturb this
      // scan.
      for (PackageImpl currentPck : _getPackages()) {
        if (currentPck.getType() == 1) {
          final long currentTid = ((ContentPackageImpl)currentPck).getTemplatePackageId();
          if (currentTid == packageId) {
            final UnableToDeletePackageException ex = new UnableToDeletePackageException("could not delete package " + pckg.getName() + '(' + packageId + 
                "), the package is dependent to content package '" + currentPck.getName() + " (" + currentPck.getId() + ")'" , 
                2);
            ex.setDependentPackage(currentPck.unwrap());
            throw ex;
          }
        }
      }
    }
    final Collection<Subscription> subscriptions = getSubscriptions(packageId);
    if (!subscriptions.isEmpty()) {
      final UnableToDeletePackageException ex = new UnableToDeletePackageException("could not delete package " + pckg.getName() + '(' + packageId + 
          "), there are still subscriptions (" + subscriptions + ") existing for the package", 0);
      ex.setSubsriptions(subscriptions);
      throw ex;
    }
    
    Logging.logInfo("deleting package '" + pckg.getName() + ", id " + pckg.getId(), LOGGER);

    // The package leaves both the list and the id index before the save request, so the written
    // list no longer contains it.
    _packages.remove(pckg);
    _id2Package.remove(pckg.getId());
    
    _savePackages.request();
    // The LockManager lock and the package's locked flag are released before unbinding and file
    // cleanup, so those steps run without the lock.
    _unlockPackage(sessionId, pckg);
    
    if (unbindNodes) {
      // Nodes in the owner project that still carry the package name are detached from it.
      unbindPackageItems(pckg.getName(), pckg.getType(), pckg.getProjectId());
    }
    // first delete packagedata dir. if error , delete single packageversions
    try {
      // Deleting the whole data directory is tried first. Only if that throws are the version zips
      // deleted one by one, for example 42.1.zip and 42.2.zip for package 42, with each failure
      // logged and skipped.
      final FileHandle packageDataDir = getPackageDataDir(pckg.getId());
      packageDataDir.delete();
      Logging.logInfo("deleted package data dir '" + packageDataDir.getPath() + '\'', LOGGER);
    }
    catch (IOException e) {
      Logging.logError("PackageManagerImpl.deletePackage() - " + e, e, LOGGER);
      final List<PackageVersion> versionsToDelete = pckg.getVersions();
      for (PackageVersion version : versionsToDelete){
        try {
          FileHandle zipFileHandle = getPackageVersionZipFileHandle(pckg.getId(), version.getVersion());
          if (zipFileHandle.exists()) {
            zipFileHandle.delete();
            Logging.logInfo("deleted package version " + zipFileHandle.getPath(), LOGGER);
          }
        }
        catch (IOException ex) {
          Logging.logError("PackageManagerImpl.deletePackage() - " + ex, ex, LOGGER);
        }
      }
    }
    // delete package log files
    deleteLogFiles(packageId);
  }

  /**
   * Removes log files whose names start with the package id and an underscore, such as the import
   * logs beginning 42_17 for package 42. IO errors are only logged.
   */
  private void deleteLogFiles(final long packageId) {
    final String prefix = packageId + "_";
    try {
      deleteLogFiles(prefix);
    }
    catch (IOException e) {
      Logging.logError("an error occurred during deleting logfiles for package '" + packageId + "' - " + e, e, LOGGER);
    }
  }
  /**
   * Deletes every .log file in the log directory whose name starts with the prefix. A missing
   * directory does nothing, and a failed delete is logged and skipped, so one stuck file does not
   * stop the rest.
   */
  private void deleteLogFiles(final String prefix) throws IOException {
    final FileSystem<?> logDir = Objects.requireNonNull(getLogDirectoryHandle());
    final FileHandle logDirHandle = logDir.obtain("");
    if (logDirHandle.exists()) {
      final List<FileHandle> allFiles = logDirHandle.listFiles();
      for (FileHandle handle : allFiles) {
        final String path = handle.getPath();
        if (!path.endsWith(".log")) {
          continue;
        }
        if (handle.getName().startsWith(prefix)) {
          try {
            handle.delete();
            Logging.logInfo("deleted log file '" + handle.getPath() + '\'', LOGGER);
          }
          catch (IOException e) {
            Logging.logError("error deleting log file '" + handle.getPath() + "''" + e, e, LOGGER);
          }
        }
      }
    }
    
  }

  /**
   * The prefix <packageId>_<subscriberId> matches only the import logs of that subscription, for
   * example 42_17 for package 42 and project 17.
   */
  private void deleteLogFiles(final long packageId, final long subscriberID) {
    final String prefix = packageId + "_" + subscriberID;
    try {
      deleteLogFiles(prefix);
    }
    catch (IOException e) {
      Logging.logError("an error occurred during deleting logfiles for package '" + packageId + "' and subscriber '" +
        subscriberID + '\'' + e, e, LOGGER);
    }
  }
  
  /**
   * Returns false when no subscription exists for the pair. The map entry is removed before any
   * unbinding. Unbinding is optional, and projectDeleted passes false for a project being removed.
   */
  private boolean _deleteSubscription(final long packageId, final long projectId, final boolean unbindNode) {
    final Pair<Long, Long> identifier = Pair.create(packageId, projectId);
    final SubscriptionImpl subscription = _identifier2subscription.get(identifier);
    if (subscription == null)
      return false;
    Logging.logInfo("deleting subscription '" + subscription + '\'', LOGGER);
    _identifier2subscription.remove(identifier);
    if (unbindNode) {
      final de.galbevo.firstspirit.access.packagepool.Package pack = Objects.requireNonNull(getPackage(subscription.getPackageId()));
      unbindPackageItems(pack.getName(), pack.getType(), subscription.getSubscriberId());
    }
    deleteLogFiles(packageId, projectId);
    _saveSubscriptions.request();
    return true;
  }
  /**
   * Deletes the subscription and unbinds the nodes imported into the subscriber project. Returns
   * true only if a subscription existed.
   */
  public boolean deleteSubscription(final long packageId, final long projectId) {
    return _deleteSubscription(packageId, projectId, true);
  }
  
  /**
   * Detaches every node in the project that carries the package name. The media store is always
   * searched; type 1 adds the page and site stores, and any other type the content and template
   * stores. A missing project or an empty name does nothing, and each node's failure is logged so
   * the others still run.
   */
  private void unbindPackageItems(final String pName, final int packageType, final long projectId) {
    final Project project = _serviceEnvironment.getConnection().getProjectById(projectId);
    if (project == null)
      return;
    if (pName == null || pName.isEmpty())
      return;
    
    final UserService userService = project.getUserService();
    Logging.logInfo("unbinding all nodes from deleted package '" + pName + '\'', LOGGER);
    final List<Store.Type> storeList = new ArrayList<Store.Type>();
    storeList.add(Store.Type.MEDIASTORE);
    // content package
    if (packageType == 1) {
      storeList.add(Store.Type.PAGESTORE);
      storeList.add(Store.Type.SITESTORE);
    }
    else {
      storeList.add(Store.Type.CONTENTSTORE);
      storeList.add(Store.Type.TEMPLATESTORE);
    }
    for (Store.Type type : storeList) {
      final Store store = userService.getStore(type, false);
      // Items are matched by package name only, so the package id plays no part in this search.
      for (PackagePoolItem packagePoolItem : store.getChildren(PackagePoolItem.class, true)) {
        if (pName.equals(packagePoolItem.getPackageName())) {
          final DefaultStoreElement element = (DefaultStoreElement)packagePoolItem;
          try {
            StoreElement nodeToLock = element;
            // Walks up to the nearest ancestor that supports locking. If that is not the element
            // itself, lock and save are done recursively, so the element below is covered.
            while (!Objects.requireNonNull(nodeToLock).isLockSupported()) {
              nodeToLock = nodeToLock.getParent();
            }
            final boolean lockRecursive = !nodeToLock.equals(element);
            nodeToLock.setLock(true, lockRecursive);
            try {
              // Clearing the pp attribute detaches the node, and the change is then saved through
              // the locked node.
              element.setAttributePublic("pp", null);
              nodeToLock.save("unbind package", lockRecursive);
              Logging.logInfo("unbind node '" + element.getName() + " ID(" + element.getId() + ")' of store '" + type +
                "' from package '" + pName + '\'', LOGGER);
            }
            finally {
              // The lock is released in finally, so a failed save does not leave the node locked.
              nodeToLock.setLock(false, lockRecursive);
            }
          }
          catch (Exception e) {
            Logging.logError("error unbinding node '" + element.getName() + " ID(" + element.getId() + ")' from store '" +
              type + '\'', e, LOGGER);
          }
        }
      }
    }
  }
  
  /**
   * Called by the project event listener registered in start. Subscriptions held by the project
   * are removed without unbinding. Then every package the project owns is deleted with its
   * dependencies cleared and without unbinding. A package locked by another session is logged and
   * kept.
   */
  private void projectDeleted(final long projectId) {
    Logging.logInfo("deleting belonging subscriptions of project '" + projectId + '\'', LOGGER);
    // Removing entries during this loop is allowed, because ConcurrentHashMap iterators are weakly
    // consistent and do not throw on concurrent change.
    for (SubscriptionImpl toDelete : _identifier2subscription.values()) {
      if (toDelete.getSubscriberId() == projectId) {
        _deleteSubscription(toDelete.getPackageId(), projectId, false);
      }
    }
    Logging.logInfo("delete packages of project '" + projectId + '\'', LOGGER);
    // Owned package ids are gathered from a snapshot before any delete runs, so the deletes do not
    // affect which ids are visited.
    final List<Long> toDelete = new ArrayList<Long>();
    for (PackageImpl pack : _getPackages()) {
      if (projectId == pack.getProjectId())
        toDelete.add(pack.getId());
    }
    for (Long id : toDelete) {
      try {
        deletePackage(id, true, false);
      }
      catch (LockedException e) {
        Logging.logError("could not delete package ID='" + id + "', package locked by '" + e.getUserId() +
          "' in session '" + e.getSessionId() + '\'', LOGGER);
      }
    }
  }
  
  /**
   * Unknown ids are ignored. The default group at index 0, and any group still used by a
   * subscription, are refused with IllegalArgumentException.
   */
  public void deletePublishGroup(final long publishGroupId) {
    final PublishGroup toDelete = _getPublishGroup(publishGroupId);
    if (toDelete == null)
      return;
    if (toDelete.equals(_getDefaultPublishGroup()))
      throw new IllegalArgumentException("default publish group cannot be deleted");
    if (hasSubscription(publishGroupId))
      throw new IllegalArgumentException("publish group cannot be deleted, there a subscriptions");
    // Like the other changes, this removal requests a save of the publish group list.
    _publishGroups.remove(toDelete);
    _savePublishGroups.request();
  }
  
  /**
   * Scans all subscriptions and returns true as soon as one uses the group.
   */
  private boolean hasSubscription(final long publishGroupId) {
    for (SubscriptionImpl subscription : _identifier2subscription.values()) {
      if (subscription.getPublishGroupId() == publishGroupId)
        return true;
    }
    return false;
  }
  /**
   * Snapshot of the stored packages, each passed through unwrap. Later changes to _packages do not
   * alter the returned list.
   */
  public Collection<PackageImpl> getPackages() {
    final Collection<PackageImpl> copy = _getPackages();
    final List<PackageImpl> result = new ArrayList<PackageImpl>(copy.size());
    for (PackageImpl aPackage : copy) {
      result.add(aPackage.unwrap());
    }
    return result;
  }
  private Collection<PackageImpl> _getPackages() {
    return new CopyOnWriteArrayList<PackageImpl>(_packages);
  }
  
  /**
   * Unknown ids are skipped with a warning, so the result can be shorter than the input. The order
   * follows the input collection.
   */
  public Collection<? extends de.galbevo.firstspirit.access.packagepool.Package> getPackages(final Collection<Long> packageIds) {
    final List<de.galbevo.firstspirit.access.packagepool.Package> result = new ArrayList<de.galbevo.firstspirit.access.packagepool.Package>();
    for (Long packageId : packageIds) {
      final PackageImpl pack = _getPackage(packageId);
      if (pack != null) {
        result.add(pack.unwrap());
      }
      else {
        Logging.logWarning("package with id '" + packageId + "' not found", LOGGER);
      }
    }
    return result;
  }
  
  /**
   * A null filter returns all keys. Otherwise each subscription is cloned and given one shared
   * adapter before the filter sees it, so filtering works on copies. The result is a new set of
   * the matching keys.
   */
  public Collection<Pair<Long, Long>> getSubscriptionIdentifiers(final Filter<Subscription> filter) {
    if (filter == null)
      return new HashSet<Pair<Long, Long>>(_identifier2subscription.keySet());
    final Set<Pair<Long, Long>> keys = new HashSet<Pair<Long, Long>>(); 
    final PackageManagerAdapter adapter = getAdapter();
    for (Map.Entry<Pair<Long, Long>, SubscriptionImpl> entry : _identifier2subscription.entrySet()) {
      final SubscriptionImpl subscription = entry.getValue().clone();
      subscription.setAdapter(adapter);
      if (filter.accept(subscription))
        keys.add(entry.getKey());
    }
    return keys;
  }
  
  /**
   * Keys without a stored subscription are skipped, and each subscription found is returned as a
   * clone.
   */
  public Collection<Subscription> getSubscriptions(final Set<Pair<Long, Long>> identifier) {
    final List<Subscription> result = new ArrayList<Subscription>();
    for (Pair<Long, Long> subKey : identifier) {
      final SubscriptionImpl subscription = _identifier2subscription.get(subKey);
      if (subscription != null) {
        result.add(subscription.clone());
      }
    }
    return result;
  }
  /**
   * Returns clones in list order, so the first element is the default group.
   */
  public Collection<PublishGroup> getPublishGroups() {
    final List<PublishGroupImpl> publishGroups = _getPublishGroups();
    final List<PublishGroup> result = new ArrayList<PublishGroup>(publishGroups.size());
    for (PublishGroupImpl publishGroup : publishGroups) {
      result.add(publishGroup.clone());
    }
    return result;
  }
  /**
   * A copy of the list, so the caller can iterate while the stored list changes.
   */
  private List<PublishGroupImpl> _getPublishGroups() {
    return new CopyOnWriteArrayList<PublishGroupImpl>(_publishGroups);
  }
  
  /**
   * Returns null for an unknown id, and otherwise the unwrap result of the stored package.
   */
  public PackageImpl getPackage(final long id) {
    final PackageImpl aPackage = _getPackage(id);
    return aPackage != null ? aPackage.unwrap() : null;
  }
  
  private PackageImpl _getPackage(final long id) {
    return _id2Package.get(id);
  }
  /**
   * Returns clones of the package's subscriptions in a HashSet, so the order is unspecified. An
   * unknown package yields an empty set.
   */
  private Collection<Subscription> getSubscriptions(final long packageId) {
    final Set<Subscription> result = new HashSet<Subscription>();
    for (Subscription subscription : _identifier2subscription.values()) {
      if (((SubscriptionImpl)subscription).getPackageId() == packageId)
        result.add(((SubscriptionImpl)subscription).clone());
    }
    return result;
  }
  
  public PublishGroupImpl getPublishGroup(final long id) {
    final PublishGroupImpl group = _getPublishGroup(id);
    return group != null ? group.clone() : null;
  }
  
  /**
   * Returns the stored instance, not a clone, and is used only inside this class.
   */
  private PublishGroupImpl _getPublishGroup(final long id) {
    for (PublishGroupImpl p : _publishGroups) {
      if (p.getId() == id)
        return p;
    }
    return null;
  }
  
  /**
   * Returns null when that project has not subscribed the package, and otherwise a clone, so
   * changes must go back through save(SubscriptionImpl).
   */
  public SubscriptionImpl getSubscription(final long packageId, final long subscriberId) {
    final SubscriptionImpl subscription = _getSubscription(packageId, subscriberId);
    return subscription != null ?  subscription.clone() : null;
  }
  
  private SubscriptionImpl _getSubscription(final long packageId, final long subscriberId) {
    return _identifier2subscription.get(Pair.create(packageId, subscriberId));
  }
  
  public PublishGroup getDefaultPublishGroup() {
    final PublishGroupImpl publishGroup = _getDefaultPublishGroup();
    return publishGroup != null ? publishGroup.clone() : null;
  }
  
  /**
   * The default is the first group in the list, or null when no groups exist. Taking the snapshot
   * under _lockObject keeps this read from landing between the remove and the add in
   * setDefaultPublishGroup.
   */
  private PublishGroupImpl _getDefaultPublishGroup() {
    synchronized (_lockObject) {
      final List<PublishGroupImpl> publishGroups = _getPublishGroups();
      if (publishGroups.isEmpty())
        return null;
      
      final PublishGroupImpl publishGroup = publishGroups.get(0);
      
      return publishGroup;
    }
  }
  
  /**
   * Moves the group to the front of the list, which makes it the default. The remove and the
   * re-insert happen under _lockObject, so _getDefaultPublishGroup never sees the list without the
   * group. The save is requested after the lock is released.
   */
  public void setDefaultPublishGroup(final long id) {
    synchronized (_lockObject) {
      final PublishGroupImpl value = _getPublishGroup(id);
      if (value == null) {
        // the publish group may have been deleted meanwhile
        throw new IllegalArgumentException("publish group " + id + " has been deleted");
      }
      _publishGroups.remove(value);
      _publishGroups.add(0, value);
    }
    _savePublishGroups.request();
  }
  
  /**
   * Locks the package for the session when the client's version matches the server's. On a
   * mismatch with local changes, nothing is locked and ConcurrentChangeException is thrown.
   * Without local changes, the lock is taken anyway and PackageVersionMismatchException is thrown.
   * Example: server version 5, client version 4 and locallyChanged false leave a held lock plus
   * the mismatch exception.
   */
  public void lockPackage(final long sessionId,
                          final long packageId,
                          final int version,
                          final boolean locallyChanged) throws LockedException, PackageVersionMismatchException {
    final PackageImpl aPackage = _getPackage(packageId);
    if (aPackage == null)
      throw new IllegalArgumentException("Invalid package id " + packageId);
    if (aPackage.getVersion() != version) {
      if (locallyChanged) {
        throw new ConcurrentChangeException("package '" + aPackage + "' was modified on the server");
      }
      _lockPackage(sessionId, aPackage);
      throw new PackageVersionMismatchException(aPackage, null);
    }
    _lockPackage(sessionId, aPackage);
  }

  /**
   * The lock is held in the LockManager under the package's project id, its id and type PACKAGE. A
   * LockedException from there leaves the locked flag unchanged.
   */
  private void _lockPackage(final long sessionId, final PackageImpl aPackage) throws LockedException {
    final long id = aPackage.getId();
    getLockManager().lock(aPackage.getProjectId(), id, LockManager.LockType.PACKAGE, sessionId);
    aPackage.setLocked(true);
  }

  public void unlockPackage(final long sessionId, final long packageId) {
    final PackageImpl aPackage = _getPackage(packageId);
    if (aPackage == null)
      throw new IllegalArgumentException("Invalid package id " + packageId);
    _unlockPackage(sessionId, aPackage);
  }

  private void _unlockPackage(final long sessionId, final PackageImpl aPackage) {
    final long id = aPackage.getId();
    getLockManager().unlock(aPackage.getProjectId(), id, sessionId);
    aPackage.setLocked(false);
  }
  
  /**
   * Returns true when the session does not hold the LockManager lock. The package's own locked
   * flag is not consulted.
   */
  private boolean isNotLocked(final long sessionId, final PackageImpl pckg) {
    return !getLockManager().isLocked(pckg.getProjectId(), pckg.getId(), sessionId);
  }

  /**
   * Applies a client's edited package; the session must hold the lock and the name must be set. If
   * the edit ends with a higher version number than the stored package, createVersion builds that
   * version first, and on failure the stored package is rolled back and the error rethrown. Then
   * the stored package takes the new state, and zips of versions the edit dropped are deleted.
   * Example: stored 1,2,3 and edited 2,3,4 create version 4 and delete version 1's zip.
   */
  public void save(final long sessionId, final PackageImpl inChangedPackage) {
    final PackageImpl changedPackage = inChangedPackage.unwrap();
    if (isNotLocked(sessionId, changedPackage))
      throw new IllegalStateException("package not locked");
    if (changedPackage.getName() == null || changedPackage.getName().isEmpty())
      throw new IllegalArgumentException("cannot save package - name is missing");
    
    final PackageImpl localPackage = _getPackage(changedPackage.getId());
    if (localPackage == null)
      throw new IllegalArgumentException("package " + changedPackage.getId() + " not found");

    // Only the last entries are compared, so both lists must be ordered by ascending version. An
    // empty stored list counts as -1, so the first version of a new package is always built.
    int oldVersion = getLastVersionNumber(localPackage.getVersions());
    int newVersion = getLastVersionNumber(changedPackage.getVersions());
    if (oldVersion < newVersion) {
      final Iterator<PackageVersion> versionIter = changedPackage.getVersions().iterator();
      PackageVersionImpl packageVersion = null; 
      final PackageManagerAdapter adapter = getAdapter();
      while (versionIter.hasNext()) {
        // Finds the version object whose number equals the new last number and attaches the
        // adapter it needs during creation.
        packageVersion = (PackageVersionImpl) versionIter.next();
        if (packageVersion.getVersion() == newVersion) {
          packageVersion.setAdapter(adapter);
          break;
        }
      }
      Objects.requireNonNull(packageVersion);
      // The edited package is marked locked and bound to the adapter before createVersion reads
      // it.
      changedPackage.setLocked(true);
      changedPackage.setAdapter(adapter);
      try {
        createVersion(changedPackage, newVersion, packageVersion);
        }
      catch (RuntimeException e) {
        localPackage.rollbackFrom(changedPackage);
        _savePackages.request();
        throw e;
      }
    }
    // Computed before updateFrom, while the stored package still lists the old versions.
    final Collection<Integer> versionsToDelete = getVersionsForDelete(localPackage.getVersions(), changedPackage.getVersions());
    localPackage.updateFrom(changedPackage);
    try {
      for (Integer versionId : versionsToDelete) {
        try {
          FileHandle zipFileHandle = getPackageVersionZipFileHandle(localPackage.getId(), versionId);
          if (zipFileHandle.exists()) {
            zipFileHandle.delete();
            Logging.logInfo("deleted package version: " + zipFileHandle.getPath(), LOGGER);
          }
        }
        catch (IOException e) {
          Logging.logError("PackageManagerImpl.deletePackage() - " + e, e, LOGGER);
        }
      }
    }
    finally {
      // The save is requested in finally, so the updated state is persisted even if the deletion
      // loop ends early.
      _savePackages.request();
    }
  }

  /**
   * Returns version numbers present in the old list but not the new one; old 1,2,3 and new 2,3,4
   * give {1}. A null or empty old list gives an empty set.
   */
  private Collection<Integer> getVersionsForDelete(final List<PackageVersion> oldVersions, final List<PackageVersion> newVersions) {
    if (oldVersions == null || oldVersions.isEmpty())
      return Collections.emptySet();
    final HashSet<Integer> result = new HashSet<Integer>();
    for (PackageVersion oldVersion : oldVersions) {
      result.add(oldVersion.getVersion());
    }
    for (PackageVersion newVersion : newVersions) {
      result.remove(newVersion.getVersion());
    }
    
    return result;
  }
  
  /**
   * Returns the number of the last list element, or -1 for an empty list.
   */
  private int getLastVersionNumber(final List<PackageVersion> versions) {
    if (versions.isEmpty())
      return -1;
    final PackageVersion version = versions.get(versions.size() - 1);
    return version.getVersion();
  }
  
  /**
   * Builds one package version together with its log. An update version uses the project's user
   * service for the start time. A full version uses the current user service, with its cache
   * cleared before and after. Success and failure both send a mail to the responsible users; a
   * failure is then rethrown as RuntimeException. The logger is closed in every case.
   */
  private void createVersion(final PackageImpl pckg, final int version, final PackageVersion packageVersion) {
    final PPoolLogger logger = createPackageVersionLogger(pckg, version);
    final Date startTime = new Date();
    logger.logInfo("creation date:" + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(startTime));
    final boolean updateVersion = packageVersion.isUpdate();
    final String versionString = '\'' + packageVersion.getTag() + "' (Nr=" + version + (updateVersion ? ", update version" : "") + ") for package '" + pckg.getName() + '\'';
    logger.logInfo("creating version " + versionString);
    logger.logInfo("comment:" + packageVersion.getComment());
    logger.logInfo("publish groups:" + packageVersion.getPublishGroups());
    final long publisherId = pckg.getProjectId();
    try {
      final UserService userService;
      if (updateVersion) {
        userService = getUserService(publisherId, startTime);
      }
      else {
        userService = getUserService(publisherId);
        // start a complete version with a cleared cache
        userService.clearCache();
      }
      // The package manager reached through this user service's connection is refreshed only when
      // it is a PackageManagerAdapter.
      final PackageManager manager = (PackageManager) userService.getConnection().getService(PackageManager.class);
      if (manager instanceof PackageManagerAdapter)
        manager.refresh();
      createVersionZip(pckg, userService, version, packageVersion, logger);
      if (!updateVersion) {
        userService.clearCache();
      }
      logger.logInfo("package version create process successfully finished");
      sendVersionCreationMail(logger, pckg, version, versionString, false);
    }
    catch (Exception e) {
      logger.logError("error creating package version", e);
      // The error mail is sent before the rethrow, so responsible users are told of the failure
      // while the caller still gets the exception.
      sendVersionCreationMail(logger, pckg, version, versionString, true);
      throw new RuntimeException(e.getMessage(), e);
    }
    finally {
      logger.close();
    }
  }

  /**
   * Mails the newest log of this version to the responsible users. It skips with a log entry when
   * no responsible users exist or the receiver string has no @, and logs an error when no log file
   * is found. IO and mail errors are logged, never thrown, so a mail problem does not change what
   * createVersion reports.
   */
  private void sendVersionCreationMail(final PPoolLogger logger, final PackageImpl pckg, final int version,
          final String versionString, final boolean error) {
    final List<User> resUser = pckg.getResponsibleUsers();
    if (resUser.isEmpty()) {
      logger.logInfo("no responsible users defined for package '" + pckg.getName() + "' - skip mail ");
      return;
    }
    final String receivers = PPoolUtil.getMailReceivers(resUser);
    if (receivers.isEmpty() || receivers.indexOf('@') == -1) {
      logger.logWarning("could not send mail after creation of version " + versionString + " no valid e-mail adresses found for responsible users of package");
      return;
    }
    String subject = "Creation of version " + versionString + (error ? " failed" : " finished successfully");
    logger.logInfo("sending import status mail to '" + receivers + "' with subject '" + subject + '\'');
    final List<PackageVersionLogfile> logfileList = getLogFiles(pckg.getId(), version);
    if (logfileList.isEmpty()) {
      logger.logError("could not send mail after creation of version " + versionString + " -> logfile not found");
      return;
    }
    // getLogFiles sorts by number descending, so element 0 is the log with the highest number for
    // this version.
    final PackageVersionLogfile logfile = logfileList.get(0);
    String logFilename = logfile.getLogfileName(); 
    String msg = "error getting log file text";
    try {
      final ByteArrayOutputStream bout = new ByteArrayOutputStream();
      FileUtilities.copyStream(getLogFileStream(logfile.getLogfileName()),bout);
      // An empty log leaves the fallback text as the mail body.
      if (bout.size() > 0)
        msg =  new String(bout.toByteArray());
      final MailManager mailManager = (MailManager) getManagerProvider().getManager(MailManager.class);
      mailManager.sendMail(receivers, subject, msg);
    }
    catch (IOException e) {
      Logging.logError("error getting log file '" + logFilename + '\'', e, LOGGER);
    }
    catch (Exception e) {
      Logging.logError("error sendig import status mail to '" + receivers + "' with subject '" + subject + '\'', e, LOGGER);
    }
  }

  /**
   * Returns the project's user service for the given date. It is used for update versions.
   */
  private UserService getUserService(final long projectId, final Date date) {
    final Project project = Objects.requireNonNull(_serviceEnvironment.getConnection().getProjectById(projectId));
    return project.getUserService(date);
  }

  private UserService getUserService(final long projectId) {
    final Project project = Objects.requireNonNull(_serviceEnvironment.getConnection().getProjectById(projectId));
    return project.getUserService();
  }

  /**
   * Picks the first free log name: PV_42_3.log, and if that exists PV_42_3_1.log, PV_42_3_2.log
   * and so on. The PrintWriter is created with autoflush. Any failure is logged and becomes an
   * IllegalStateException.
   */
  private PPoolLogger createPackageVersionLogger(final PackageImpl pckg, final int version) {
    final String base = PACKAGE_VERSION_LOG_PREFIX + '_' + pckg.getId() + '_' + version;
    final String fileName = base + ".log";
    try {
      final FileSystem<?> logDir = getLogDirectoryHandle();
      FileHandle logFileHandle = Objects.requireNonNull(logDir).obtain(fileName);
      int i = 1;
      while (logFileHandle.exists()) {
        final String name = base + '_' + (i) +".log";
        logFileHandle = logDir.obtain(name);
        ++i;
      }
      return new PPoolLogger(new PrintWriter(logFileHandle.getOutputStream(), true), null);
    }
    catch (Exception e) {
      Logging.logError("error instantiating ppool version create logger - " + e, e, LOGGER);
      throw new IllegalStateException("error instantiating ppool version create logger - " + e);
    }
  }

  /**
   * A content package with a template id other than -1 records that template as a dependent
   * package before preparation. The package then exports itself into a zip, and a
   * Dependent_Packages info entry lists the dependencies. Finally, the zip is written to the
   * version file in the package data directory.
   */
  private void createVersionZip(final PackageImpl pckg, final UserService userService, final int version, final PackageVersion packageVersion, final PPoolLogger logger) throws IOException, LockException, ElementDeletedException {
    if (pckg.getType() == 1) {
      final long templatePackageId = ((ContentPackageImpl)pckg).getTemplatePackageId();
      if (templatePackageId != -1) {
        final PackageImpl tPck = _getPackage(templatePackageId);        
        logger.logInfo("found dependent template package '" + tPck.getName() + '\'');
        packageVersion.addDependentPackage(tPck);
      }
    }
    pckg.prepareVersion(userService, packageVersion, logger);
    // create zip
    final ZipExportFile zipExportFile = new ZipExportFile(userService.getProject());
    final Set<IDProvider> zipExportEntries = new HashSet<IDProvider>();
    pckg.exportToZip(zipExportFile, userService, zipExportEntries, packageVersion.isUpdate(), logger );
    final StringBuilder depBuf = new StringBuilder();
    for(Iterator<de.galbevo.firstspirit.access.packagepool.Package> dependentIter = packageVersion.getDependentPackages().iterator();
      dependentIter.hasNext();) {
      de.galbevo.firstspirit.access.packagepool.Package pack = dependentIter.next();
      // Entries are joined by commas without spaces, for example Base (ID=7),Shared (ID=9). With
      // no dependencies the info entry is empty.
      depBuf.append(pack.getName()).append(" (ID=").append(pack.getId()).append(')');
      if (dependentIter.hasNext())
        depBuf.append(',');
    }
    logger.logInfo("dependent packages: " + depBuf.toString());
    zipExportFile.putInfoEntry("Dependent_Packages", depBuf.toString());

    final FileHandle zipFileHandle = getPackageVersionZipFileHandle(pckg.getId(), version);
    final OutputStream out;
    // A file-backed handle is written through a FileOutputStream on its file, and other handles
    // supply their own stream. Either way, the stream is closed in finally.
    if (zipFileHandle instanceof FileFileHandle) {
      out = new FileOutputStream(((FileFileHandle)zipFileHandle).getFile());
    }
    else
      out = zipFileHandle.getOutputStream();
    try {
      zipExportFile.exportEntries(out);
      logger.logInfo("created version zip '" + zipFileHandle.getPath() + '\'');
    }
    finally {
      IoUtil.safeClose(out);
    }
  }
  
  /**
   * Creates the data directory on demand. The file is named <packageId>.<version>.zip inside the
   * directory named after the package id, for example 42/42.3.zip.
   */
  public FileHandle getPackageVersionZipFileHandle(final long pckId, final int packageVersionID) throws IOException {
    final FileHandle packageDataDir = getPackageDataDir(pckId);
    if (!packageDataDir.exists()) {
      packageDataDir.mkDirs();
    }
    return packageDataDir.getChild(pckId  + "." + packageVersionID + ".zip");
  }
  
  private FileHandle getPackageDataDir(final long pckId) throws IOException {
    return Objects.requireNonNull(_serviceEnvironment.getDataDir()).obtain(String.valueOf(pckId));
  }
  
  /**
   * Copies the changes into the stored group with the same id. Unknown ids throw
   * IllegalArgumentException.
   */
  public void save(final PublishGroupImpl changedPublishGroup) {
    final PublishGroupImpl publishGroup = _getPublishGroup(changedPublishGroup.getId());
    if (publishGroup == null)
      throw new IllegalArgumentException("publish group " + changedPublishGroup.getId() + " not found");
    publishGroup.updateFrom(changedPublishGroup);
    _savePublishGroups.request();
  }
  
  /**
   * Same pattern for subscriptions, looked up by package id and subscriber id, with the stored
   * instance updated in place.
   */
  public void save(final SubscriptionImpl changedSubscription) {
    final SubscriptionImpl subscription = _getSubscription(changedSubscription.getPackageId(), changedSubscription.getSubscriberId());
    if (subscription == null)
      throw new IllegalArgumentException("subscription for package " + changedSubscription.getPackageId() + " and project " + changedSubscription.getSubscriberId() + " not found");
    subscription.updateFrom(changedSubscription, false);
    _saveSubscriptions.request(); 
  }
  
  /**
   * Copies each subscription of the old project to the new project through copyForProject with the
   * id map. Copies are collected during the scan and inserted afterward. The old subscriptions
   * stay, and an existing subscription of the new project for the same package is replaced.
   */
  public void adoptSubscriptions(final Map<Long, Object> idMapping, final long newProjectId, final long oldProjectId) {
    final List<SubscriptionImpl> newSubscriptions = new ArrayList<SubscriptionImpl>();
    int count = 0;
    for (Subscription sub : _identifier2subscription.values()) {
      final SubscriptionImpl subscription = (SubscriptionImpl)sub;
      if (subscription.getSubscriberId() == oldProjectId) {
        Logging.logInfo("adopting subscription '" + subscription + "' from project '" + oldProjectId + " to project '" + newProjectId + '\'', LOGGER);
        newSubscriptions.add(subscription.copyForProject(idMapping,newProjectId));
        ++count;
      }
    }
    if (count > 0)
      Logging.logInfo("'" + count + "' subscriptions from project '" + oldProjectId + "' adopted to project '" + newProjectId + '\'', LOGGER);
    else
      Logging.logInfo("no subscriptions found in project '" + oldProjectId + " to adopt to project '" + newProjectId + '\'', LOGGER);
    for (SubscriptionImpl newSubscription : newSubscriptions) {
      _identifier2subscription.put(Pair.create(newSubscription.getPackageId(), newSubscription.getSubscriberId()), newSubscription);
    }
    _saveSubscriptions.request();
    
  }
  
  /**
   * Order matters here. The license check comes first, then the delayed savers are built. Packages
   * are loaded before subscriptions, so each subscription can be linked to its package through
   * _id2Package. Without a group file, Production, Development and Test are written in that order,
   * which makes Production the default. Only then is the project-deleted listener registered and
   * the service marked as started.
   */
  public void start() {
    try {
      Logging.logInfo("starting package manager service", LOGGER);
      // check license and set boolean flag
      final boolean ppoolLicensed = ((LicenseManager) getManagerProvider().getManager(LicenseManager.class)).isFeatureLicensed("packagepool");
      if (!ppoolLicensed) {
        Logging.logError("packagepool is not supported by current license, service not started", LOGGER);
        throw new LicenseModuleException("packagepool");
      }
      // Save delay in seconds, read from the server property cyclicSaveTime, or 60 when the
      // property is unset.
      final int saveDelay = ((ServerManager)getManagerProvider().getManager(ServerManager.class)).getIntProperty("cyclicSaveTime", 60);
      Logging.logInfo("save delay (packages, subscriptions, publishgroups) is " + saveDelay + " seconds", LOGGER);
      _savePackages         = new DelayedOperation(new SaveTask(PACKAGES_FILENAME), getManagerProvider(), saveDelay, TimeUnit.SECONDS);
      _saveSubscriptions   = new DelayedOperation(new SaveTask(SUBSCRIPTIONS_FILENAME), getManagerProvider(), saveDelay, TimeUnit.SECONDS);
      _savePublishGroups    = new DelayedOperation(new SaveTask(PUBLISH_GROPUS_FILENAME), getManagerProvider(), saveDelay, TimeUnit.SECONDS);
      
      // packages
      final List<PackageImpl> packages = loadList(PACKAGES_FILENAME);
      _packages.clear();
      _packages.addAll(packages);
      _id2Package = new ConcurrentHashMap<Long, PackageImpl>();
      for (PackageImpl pack : _packages) {
        _id2Package.put(pack.getId(), pack);
      }
      
      final List<SubscriptionImpl> subscriptions = loadList(SUBSCRIPTIONS_FILENAME);
      // The map is rebuilt from scratch, so subscriptions from an earlier start do not remain.
      _identifier2subscription = new ConcurrentHashMap<Pair<Long, Long>, SubscriptionImpl>();
      for (SubscriptionImpl subscription : subscriptions) {
        // Each subscription is linked to the loaded package instance. An unknown package id yields
        // a null package.
        subscription.setPackage(_id2Package.get(subscription.getPackageId()));
        _identifier2subscription.put(Pair.create(subscription.getPackageId(), subscription.getSubscriberId()), subscription);
      }
      
      final FileHandle publishGroupFile = _serviceEnvironment.getConfDir().obtain(PUBLISH_GROPUS_FILENAME);
      // Default groups are written only when the file is missing. An existing empty file instead
      // makes loadList write an empty list.
      if (!publishGroupFile.exists()) {
        final List<PublishGroup> defaultGroups = new ArrayList<>();
        PublishGroup production = new PublishGroupImpl(getNextId(),null);
        production.setName("Production");
        production.setDescription("Publish group for productive use");
        defaultGroups.add(production);
        PublishGroup develop = new PublishGroupImpl(getNextId(),null);
        develop.setName("Development");
        develop.setDescription("Publish group for development use");
        defaultGroups.add(develop);
        PublishGroup test = new PublishGroupImpl(getNextId(),null);
        test.setName("Test");
        test.setDescription("Publish group for testing use");
        defaultGroups.add(test);
        saveList(defaultGroups, PUBLISH_GROPUS_FILENAME);
      }
      List<PublishGroupImpl> groups = loadList(PUBLISH_GROPUS_FILENAME);
      _publishGroups.clear();
      _publishGroups.addAll(groups);

      // The listener reacts only to PROJECT_DELETED events, removing that project's subscriptions
      // and packages.
      getEventManager().addEventListener(new TypeEventFilter(Event.EventType.PROJECT), event -> {
        final ProjectEvent projectEvent = (ProjectEvent) event;
        if (projectEvent.getOperation() == ProjectEvent.Operation.PROJECT_DELETED) {
          projectDeleted(projectEvent.getProjectId());          
        }
      });
      _started = true;
      Logging.logInfo("package manager service started", LOGGER);
    }
    catch (IOException e) {
      Logging.logError("cannot start package manager - " + e, e, LOGGER);
      throw new RuntimeException(e);
    }
  }
  
  private EventManager getEventManager() {
    return (EventManager) getManagerProvider().getManager(EventManager.class);
  }
  
  public void installed() {
    // nothing to do
  }
  
  public void uninstalling() {
    // nothing to do
  }
  
  public void updated(final String oldVersionString) {
    // nothing to do
  }

  /**
   * Writes every list with a pending save request at once, so no change still waiting for the
   * delay is lost. _started is left as it is.
   */
  public void stop() {
    Logging.logInfo("stopping package manager service", LOGGER);
    _savePackages.doNowIfRequested();
    _saveSubscriptions.doNowIfRequested();
    _savePublishGroups.doNowIfRequested();
    Logging.logInfo("package manager service stopped", LOGGER);
  }
  
  public boolean isRunning() {
    return _started;
  }

  public Class<? extends ServiceProxy<ServerPackageManager>> getProxyClass() {
    return PackageManagerAdapter.class;
  }

  public Class<ServerPackageManager> getServiceInterface() {
    return ServerPackageManager.class;
  }

  /**
   * Only stores the environment, which start and the other methods depend on.
   */
  public void init(final ServiceDescriptor descriptor, final ServerEnvironment env) {
    _serviceEnvironment = env;
  }

  /**
   * Runnable given to each DelayedOperation. The list name decides which in-memory collection is
   * written.
   */
  private class SaveTask implements Runnable {
    private final String _listName;
    
    SaveTask(final String listName) {
      _listName = listName;
    }

    public void run() {
      if (PACKAGES_FILENAME.equals(_listName)) {
        Logging.logInfo("saving packages...", LOGGER);
        saveList(_packages, _listName);
      }
      else if (SUBSCRIPTIONS_FILENAME.equals(_listName)) {
        Logging.logInfo("saving subscriptions...", LOGGER);
        // Subscriptions are copied out of the map into a list, because saveList writes lists.
        saveList(new ArrayList<Subscription>(_identifier2subscription.values()), _listName);
      }
      else if (PUBLISH_GROPUS_FILENAME.equals(_listName)) {
        Logging.logInfo("saving publish groups...", LOGGER);
        saveList(_publishGroups, _listName);
      }
    }
    
    @Override
    public String toString() {
      return "SaveTask";
    }
  }
  
  /**
   * Orders log names of the form PV_<id>_<version>.log or PV_<id>_<version>_<counter>.log. Higher
   * versions come first and, within a version, higher counters; a name without a counter counts as
   * counter 0.
   */
  public static class LogFileComparator implements Comparator<String> {

    private String[] init(String fileName) {
      final String[] sortPart = new String[3];
      // split fileName to extract sorting criteria and apply sort by this criterias
      final String[] parts = fileName.split("_");
      // For PV_42_3_2.log the parts are PV, 42, 3 and 2.log, giving version 3 and counter 2. For
      // PV_42_3.log only three parts exist, giving version 3 and counter 0. The full name is kept
      // in slot 2, but compare does not use it.
      sortPart[2] = fileName;
      String count = "0";
      sortPart[1] = count; // pseudo counter for simple sorting
      if (parts.length > 3) {
        // file name carries an additional counter
        sortPart[0] = parts[2];
        String last = parts[3];
        count = last.substring(0, last.indexOf(".log"));
        sortPart[1] = count;
      }
      else {
        String last = parts[2];
        sortPart[0] = last.substring(0, last.indexOf(".log"));
      }
      return sortPart;
    }
    
    /**
     * Example: PV_42_3.log against PV_42_4.log returns 1, so version 4 sorts first, and
     * PV_42_3_1.log against PV_42_3_2.log also returns 1. Names must fit the pattern; others make
     * substring or parseInt throw.
     */
    public int compare(String o1, String o2) {
      final String[] parts1 = init(o1);
      final String[] parts2 = init(o2);
      final int vers1 = Integer.parseInt(parts1[0]);
      final int vers2 = Integer.parseInt(parts2[0]);
      final int count1 = Integer.parseInt(parts1[1]);
      final int count2 = Integer.parseInt(parts2[1]);
      if (vers1 == vers2) {
        return compareCount(count1, count2);
      }
      else if (vers1 > vers2) {
        return -1;
      }
      return 1;
    }

    /**
     * The arguments are swapped, so the higher counter sorts first.
     */
    private int compareCount(final int count1, final int count2) {
      return Integer.compare(count2, count1);
    }
  }
}
