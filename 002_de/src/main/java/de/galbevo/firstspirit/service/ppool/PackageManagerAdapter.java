/*
 * Client-side adapter that forwards package-pool calls to a ServerPackageManager and caches the
 * returned transfer objects for the lifetime of one Connection. Every object received from the
 * server is attached to this adapter through init(this), so that later edits, saves, locks and
 * refreshes on that object come back through the package-private methods here. Packages, publish
 * groups and the default publish group are loaded lazily on first access and reset to null by
 * refresh(). Subscriptions are cached per (package id, subscriber project id) pair, including a
 * sentinel for pairs the server reported as absent. init(service, connection) must run before any
 * other call, because every method uses the server reference or the subscription cache it sets.
 */
package de.galbevo.firstspirit.service.ppool;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.packagepool.ContentPackage;
import de.galbevo.firstspirit.access.packagepool.PackageImportLogfile;
import de.galbevo.firstspirit.access.packagepool.PackageLogfile;
import de.galbevo.firstspirit.access.packagepool.PackageManager;
import de.galbevo.firstspirit.access.packagepool.PackageVersion;
import de.galbevo.firstspirit.access.packagepool.PackageVersionLogfile;
import de.galbevo.firstspirit.access.packagepool.PublishGroup;
import de.galbevo.firstspirit.access.packagepool.Subscription;
import de.galbevo.firstspirit.access.packagepool.TemplatePackage;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.module.ServiceProxy;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.service.ppool.log.PackageImportLogFileImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Adapter for the real server-side package manager.
 * Mainly magic for coping with call-by-value etc. but not deep-copy!!!
 */
public class PackageManagerAdapter implements ServiceProxy<ServerPackageManager>, PackageManager {
    /**
     * Not a logger object: this class is passed as the category argument to the Logging calls.
     */
    private static final Class<PackageManagerAdapter> LOGGER = PackageManagerAdapter.class;
    /**
     * Sentinel stored in the subscription cache to record that the server has no subscription for
     * a pair, so repeated lookups of an absent pair need no server call.
     */
    private static final Subscription NULL_SUBSCRIPTION = SubscriptionImpl.NULL;

    /**
     * Set once by init; every server round trip goes through it.
     */
    private ServerPackageManager _serverPackageManager;

    /**
     * Map from package id to package wrapper; null until _initPackages() loads it, and reset to
     * null by refresh().
     */
    private Cache<Long, PackageImpl> _packages;
    /**
     * When non-null, create and delete calls keep this collection in step with the server.
     */
    private Collection<Subscription> _subscriptions;
    // NUR Subscriptions, die über meherere Aufrufe (innerhalb des lebzeit dieser Connection gecached werden kann)
    private Cache<Pair<Long, Long>, Subscription> _subscriptionsCache;
    /**
     * Lazily loaded by getPublishGroups(); createPublishGroup and deletePublishGroup add to it or
     * remove from it only once it is loaded.
     */
    private Collection<PublishGroup> _publishGroups;
    /**
     * Lazily loaded by getDefaultPublishGroup() and overwritten by setDefaultPublishGroup().
     */
    private PublishGroup _defaultPublishGroup;

    private Connection _connection;

    @Override
    public void init(final ServerPackageManager service, final Connection connection) {
        _serverPackageManager = service;
        _connection = connection;
        _subscriptionsCache = Cache.Factory.create(0);
    }

    @Override
    public void refresh() {
        _packages = null;
        _subscriptions = null;
        _subscriptionsCache.clear();
        _publishGroups = null;
        _defaultPublishGroup = null;
    }

    @Override
    public ContentPackage createContentPackage(final String name, final Project project) {
        // The server hands back a transfer object that has to be attached to this adapter before
        // it can be used. It is added to the package cache only if that cache is already loaded;
        // otherwise the next lazy load picks it up from the server anyway.
        ContentPackageImpl result = (ContentPackageImpl)_serverPackageManager.createContentPackage(name, project.getId());
        result.init(this);
        if(_packages != null) {
            _packages.setIfAbsent(result.getId(), result);
        }
        return result;
    }

    @Override
    public TemplatePackage createTemplatePackage(final String name, final Project project) {
        TemplatePackageImpl result = (TemplatePackageImpl)_serverPackageManager.createTemplatePackage(name, project.getId());
        result.init(this);
        if(_packages != null) {
            _packages.setIfAbsent(result.getId(), result);
        }
        return result;
    }

    @Override
    public PublishGroup createPublishGroup(final String name, final String description) {
        PublishGroupImpl result = (PublishGroupImpl)_serverPackageManager.createPublishGroup(name, description);
        result.init(this);
        if(_publishGroups != null) {
            _publishGroups.add(result);
        }
        return result;
    }

    /**
     * set() overwrites any entry for the pair, including a NULL_SUBSCRIPTION sentinel left by an
     * earlier lookup that found nothing.
     */
    Subscription subscribePackage(final long packageId, final long projectId, final long publishGroupId) {
        SubscriptionImpl result = (SubscriptionImpl)_serverPackageManager.subscribePackage(packageId, projectId, publishGroupId);
        result.init(this);

        if(_subscriptions != null) {
            _subscriptions.add(result);
        }
        _subscriptionsCache.set(Pair.create(packageId, projectId), result);

        return result;
    }

    void deletePackage(final long packageId) {
        // The caller's session id goes with the call, and getCallerSessionId() requires the
        // connection to be a ServerConnection.
        _serverPackageManager.deletePackage(getCallerSessionId(), packageId);
        if(_packages != null) {
            _packages.remove(packageId);
        }

        if(_subscriptions != null) {
            _subscriptions.removeIf(sub -> ((SubscriptionImpl)sub).getPackageId() == packageId);
        }
    }

    boolean deleteSubscription(final SubscriptionImpl subscription) {
        // The server's success flag is returned as it is, while the local caches are cleaned up
        // whatever its value.
        boolean success = _serverPackageManager.deleteSubscription(subscription.getPackageId(), subscription.getSubscriberId());

        if(_subscriptions != null) {
            _subscriptions.remove(subscription);
        }
        _subscriptionsCache.remove(Pair.create(subscription.getPackageId(), subscription.getSubscriberId()));

        return success;
    }

    void deletePublishGroup(final PublishGroup publishGroup) {
        // getDefaultPublishGroup() may load the default group from the server first, so this guard
        // can cost a round trip.
        if(publishGroup.equals(getDefaultPublishGroup())) {
            throw new IllegalArgumentException("default publish group cannot be deleted");
        }

        _serverPackageManager.deletePublishGroup(publishGroup.getId());
        if(_publishGroups != null) {
            _publishGroups.remove(publishGroup);
        }
    }

    @Override
    public Collection<String> getAvailableCustomScriptNames() {
        return Collections.emptyList();
    }

    @Override
    public List<PackageImportLogfile> getLogfiles(final Subscription subscription) {
        Project subscriber = subscription.getSubscriber();
        // With no subscriber project the method logs and returns an empty list instead of querying
        // the server.
        if(subscriber == null) {
            Logging.logError("could not find subscriber project (" + ((SubscriptionImpl)subscription).getSubscriberId()
                + ") for subscription '" + subscription + '\'', LOGGER);
            return Collections.emptyList();
        }

        List<PackageImportLogfile> logFiles =  _serverPackageManager.getLogfiles(subscription.getPackage().getId(),
            subscription.getSubscriber().getId());

        // init package import logfile wrapper
        for(PackageImportLogfile wrapper : logFiles) {
            // The cast requires the server to return PackageImportLogFileImpl instances; each one
            // is attached so that it can reach this adapter afterwards.
            PackageImportLogFileImpl logFileWrapper = (PackageImportLogFileImpl)wrapper;
            logFileWrapper.init(this);
        }

        return logFiles;
    }

    public InputStream getLogFile(PackageLogfile logFile) throws IOException {
        return _serverPackageManager.getLogFileStream(logFile.getLogfileName());
    }

    @Override
    public List<PackageVersionLogfile> getLogFiles(final PackageVersion version) {
        List<PackageVersionLogfile> logFiles =  _serverPackageManager.getLogFiles(((PackageVersionImpl)version).getPackageId(), version.getVersion());

        // init package version logfile wrapper
        for(PackageVersionLogfile logFile : logFiles) {
            ((TransferObject)logFile).init(this);
        }

        return logFiles;
    }

    @Override
    public Collection<de.galbevo.firstspirit.access.packagepool.Package> getPackages() {
        // Returns a new ArrayList on every call, so changing the returned list does not touch the
        // package cache.
        Cache<Long, PackageImpl> packageCache = _initPackages();

        Iterator<PackageImpl> allPackages = packageCache.values();
        List<de.galbevo.firstspirit.access.packagepool.Package> resultPackages = new ArrayList<>();
        while(allPackages.hasNext()) {
            PackageImpl aPackage = allPackages.next();
            resultPackages.add(aPackage);
        }
        return resultPackages;
    }

    /**
     * !!! CAUTION: get PackageImpl!!! NOT the Package !!!
     */
    private synchronized Cache<Long, PackageImpl> _initPackages() {
        // Synchronized so that two threads entering at the same moment do not each build and
        // assign a cache. The HARD cache type is used for the full package map.
        if(_packages == null) {
            _packages = Cache.Factory.create(CacheType.HARD); // Map<PackageId, Package>
            for(de.galbevo.firstspirit.access.packagepool.Package aPackage : _serverPackageManager.getPackages()) {
                PackageImpl pack = (PackageImpl)aPackage;
                init(pack);
                Objects.requireNonNull(_packages).set(pack.getId(), pack);
            }
        }

        return _packages;
    }

    @Override
    public Collection<de.galbevo.firstspirit.access.packagepool.Package> getPackages(final int packageType) {
        // Only types 1 and 2 are accepted; any other value throws before the package cache is
        // loaded.
        switch(packageType) {
        case 1:
        case 2: {
            List<de.galbevo.firstspirit.access.packagepool.Package> typePackages = new ArrayList<>();
            Cache<Long, PackageImpl> packageCache = _initPackages();

            Iterator<PackageImpl> allPackages = packageCache.values();
            while(allPackages.hasNext()) {
                PackageImpl pck = allPackages.next();
                if(pck.getType() == packageType) {
                    typePackages.add(pck);
                }
            }

            return Collections.unmodifiableList(typePackages);
        }
        default:
            throw new IllegalArgumentException("type: " + packageType + " is invalid");
        }

    }

    @Override
    public Collection<de.galbevo.firstspirit.access.packagepool.Package> getPackages(final Project masterProject) {
        // A null project gives an empty list. Otherwise packages are selected by publisher id, so
        // only packages published by that project are returned.
        if(masterProject == null) {
            return Collections.emptyList();
        }

        long masterProjectID = masterProject.getId();
        List<de.galbevo.firstspirit.access.packagepool.Package> projectPackages = new ArrayList<>();
        PackageImpl pck;

        Cache<Long, PackageImpl> packageCache = _initPackages();

        Iterator<PackageImpl> allPackages = packageCache.values();
        while(allPackages.hasNext()) {
            pck = allPackages.next();
            if(masterProjectID == pck.getPublisherId()) {
                projectPackages.add(pck);
            }
        }

        return Collections.unmodifiableList(projectPackages);
    }

    @Override
    public de.galbevo.firstspirit.access.packagepool.Package getPackageByName(final String packageName) {
        // Linear scan that returns the first package whose name matches exactly, or null if none
        // matches; a null name never matches.
        Cache<Long, ? extends de.galbevo.firstspirit.access.packagepool.Package> packageCache = _initPackages();

        Iterator<? extends de.galbevo.firstspirit.access.packagepool.Package> allPackages = packageCache.values();
        while(allPackages.hasNext()) {
            de.galbevo.firstspirit.access.packagepool.Package pck = allPackages.next();
            if(pck.getName().equals(packageName)) {
                return pck;
            }
        }
        return null;
    }

    @Override
    public Collection<Subscription> getSubscriptions() {
        return _getSubscriptions(null);
    }

    @Override
    @SuppressWarnings("PMD.EmptyIfStmt")
    public Subscription getSubscription(final de.galbevo.firstspirit.access.packagepool.Package pack, final Project project) {

        // Example: the first call for package 5 and project 7 with no subscription on the server
        // stores NULL_SUBSCRIPTION under (5,7) and returns null, and a second call returns null
        // straight from the cache without contacting the server.
        Pair<Long, Long> identifier = Pair.create(pack.getId(), project.getId());
        Subscription cached = _subscriptionsCache.get(identifier);
        if(cached != null) {
            return cached == NULL_SUBSCRIPTION ? null : cached;
        }

        Subscription subscription = _serverPackageManager.getSubscription(pack.getId(), project.getId());

        if(subscription == null) {
            _subscriptionsCache.set(identifier, NULL_SUBSCRIPTION);
        } else {
            ((TransferObject)subscription).init(this);
            // The method returns whatever setIfAbsent yields for the key instead of the freshly
            // fetched object.
            subscription = _subscriptionsCache.setIfAbsent(identifier, subscription);
        }

        return subscription;
    }

    @Override
    public Collection<Subscription> getSubscriptions(final de.galbevo.firstspirit.access.packagepool.Package pck) {
        if(pck == null) {
            throw new IllegalArgumentException("getSubscriptions(package == null)");
        }

        // The filter is sent to the server, which applies it when choosing the subscription
        // identifiers.
        Collection<Subscription> packageSubscriptions = _getSubscriptions(new PackageSubscriptionsFilter(pck.getId()));
        // Each returned subscription is given the caller's package instance, so its package
        // reference is the same wrapper the caller already holds.
        for(Subscription packSubscription : packageSubscriptions) {
            ((SubscriptionImpl)packSubscription).initPackage((PackageImpl)pck);
        }

        return packageSubscriptions;
    }

    @Override
    public Collection<Subscription> getSubscriptions(final Filter<Subscription> filter) {
        return _getSubscriptions(filter);
    }

    @SuppressWarnings("PMD.EmptyIfStmt")
    private Collection<Subscription> _getSubscriptions(Filter<Subscription> filter) {

        // Makes two server calls: first the matching identifiers, then one bulk fetch of those not
        // held in the cache. Example: the keys are A, B and C, where A is cached, B holds the
        // sentinel and C is absent; only B and C are fetched, and the result is A plus whatever
        // the server returns for B and C.
        Collection<Pair<Long, Long>> subscriptionKeys = _serverPackageManager.getSubscriptionIdentifiers(filter);
        // A HashSet, so a subscription that arrives both from the cache and from the bulk fetch
        // appears only once, as decided by its equals().
        Collection<Subscription> result = new HashSet<>(subscriptionKeys.size());
        Set<Pair<Long, Long>> bulkCallIdentifier = new HashSet<>();

        // fill result with cache entries and collect IDs not in cache
        for(Pair<Long, Long> identifier : subscriptionKeys) {
            Subscription cached = _subscriptionsCache.get(identifier);
            // A sentinel entry counts as a cache miss here, because the server has just listed
            // this pair as existing.
            if(cached == null || cached ==NULL_SUBSCRIPTION) {
                bulkCallIdentifier.add(identifier);
            } else {
                result.add(cached);
            }
        }

        // request subscription which are not in cache
        if(!bulkCallIdentifier.isEmpty()) {
            Collection<Subscription> newSubscriptions = _serverPackageManager.getSubscriptions(bulkCallIdentifier);
            for(Subscription subscription : newSubscriptions) {
                init((TransferObject)subscription);
                // Stores fetched subscriptions under their own package and subscriber ids,
                // replacing any sentinel for that pair.
                _subscriptionsCache.set(Pair.create(((SubscriptionImpl)subscription).getPackageId(), ((SubscriptionImpl)subscription).getSubscriberId()), subscription);
            }

            result.addAll(newSubscriptions);
        }

        return Collections.unmodifiableCollection(result);
    }

    @Override
    public Collection<PublishGroup> getPublishGroups() {
        // The returned value is an unmodifiable view of the cached collection, so publish groups
        // added later by createPublishGroup also show through views handed out earlier.
        if(_publishGroups == null) {
            _publishGroups = _serverPackageManager.getPublishGroups();
            for(PublishGroup publishGroup : _publishGroups) {
                ((TransferObject)publishGroup).init(this);
            }
        }

        return Collections.unmodifiableCollection(_publishGroups);
    }

    @Override
    public PublishGroup getDefaultPublishGroup() {
        if(_defaultPublishGroup == null) {
            _defaultPublishGroup = _serverPackageManager.getDefaultPublishGroup();
            ((TransferObject)_defaultPublishGroup).init(this);
        }
        return _defaultPublishGroup;
    }

    /**
     * Change default publish group in server.
     *
     * @param value group to be set.
     */
    @Override
    public void setDefaultPublishGroup(final PublishGroup value) {
        // The server is updated first, so if that call throws, the cached default stays unchanged.
        _serverPackageManager.setDefaultPublishGroup(value.getId());

        // update cache
        _defaultPublishGroup = value;
    }

    /**
     * Null-tolerant helper for objects that may be missing from a server response.
     */
    private void init(final TransferObject transferObject) {
        if(transferObject != null) {
            transferObject.init(this);
        }
    }

    Project getProject(final long id) {
        return getConnection().getProjectById(id);
    }

    Connection getConnection() {
        // Fails fast if init has not supplied a connection.
        if(_connection == null) {
            throw new IllegalStateException("connection not set");
        }
        return _connection;
    }

    de.galbevo.firstspirit.access.packagepool.Package getPackage(final long id) {

        // Checks the loaded packages first (loading them if needed) and asks the server only for
        // an id it does not find there; an id unknown to the server too raises
        // PackageNotFoundException.
        Collection<de.galbevo.firstspirit.access.packagepool.Package> packages = getPackages();
        for(de.galbevo.firstspirit.access.packagepool.Package p : packages) {
            if(p.getId() == id) {
                return p;
            }
        }

        PackageImpl result = (PackageImpl)_serverPackageManager.getPackage(id);
        if(result == null) {
            throw new PackageNotFoundException(id, "unknown package id=" + id);
        }

        result.init(this);
        packages.add(result);
        return result;
    }

    /**
     * Get actual server version of the given package and update wrapper.
     */
    void refresh(final PackageImpl pckg) {
        // Updates the caller's wrapper in place, so every existing reference to it sees the server
        // state; a package deleted on the server raises PackageNotFoundException.
        long id = pckg.getId();
        PackageImpl serverPackage = (PackageImpl)_serverPackageManager.getPackage(id);
        if(serverPackage == null) {
            throw new PackageNotFoundException(id, "package with id '" + id + "' not found on server (maybe deleted)");
        }

        pckg.update(serverPackage);
    }

    /**
     * Get actual server version of the given subscription and update wrapper.
     */
    void refresh(final SubscriptionImpl subscription) {
        // Same in-place update as for packages; a subscription missing on the server raises
        // IllegalStateException.
        Subscription actualSubscription = _serverPackageManager.getSubscription(subscription.getPackageId(), subscription.getSubscriberId());

        if(actualSubscription == null) {
            throw new IllegalStateException("subscription not found (possible deleted on the server)");
        }
        subscription.update((SubscriptionImpl)actualSubscription, true);
    }

    PublishGroup getPublishGroup(final long id) {

        Collection<PublishGroup> publishGroups = getPublishGroups();
        for(PublishGroup p : publishGroups) {
            if(p.getId() == id) {
                return p;
            }
        }

        // a referenced publish group that does not exist is no critical error -> return null
        return null;
    }

    /**
     * Request userStorage for user object by the given IDs.
     *
     * @param removeDeletedIds remove ids of non-existing users from ids. This parameter should be false e.g. When
     *                         getting users of synchronization user IDs.
     */
    List<User> getUsers(final Collection<Long> ids, final boolean removeDeletedIds) {
        // Example: for ids {1, 2, 3} where the storage returns only users 1 and 3, deletedIds
        // becomes {2}, a warning naming 2 is logged, and 2 is removed from ids only when
        // removeDeletedIds is true, which then requires ids to be mutable.
        List<User> users = getConnection().getService(AdminService.class).getUserStorage().getUsersByID(ids.toArray(new Long[0]));

        if(users.size() != ids.size()) {
            Set<Long> deletedIds = new HashSet<>(ids);
            for(User user : users) {
                deletedIds.remove(user.getId());
            }
            if(removeDeletedIds) {
                ids.removeIf(deletedIds::contains);
            }

            Logging.logWarning("users with id '" + StringUtil.implode(deletedIds, ", ") + "' not found", LOGGER);
        }

        return Collections.unmodifiableList(users);
    }

    void lockPackage(final PackageImpl p, final int version, final boolean changed) throws LockException {
        try {
            // A LockedException becomes a LockException naming the user who holds the lock. A
            // version mismatch does not propagate: the wrapper is overwritten with the server's
            // current package and the method returns normally.
            _serverPackageManager.lockPackage(getCallerSessionId(), p.getId(), version, changed);
        } catch(LockedException e) {
            User user = getConnection().getService(AdminService.class).getUserStorage().getUserByID(e.getUserId());
            throw new LockException("package '" + p + "' is locked by another session", user, p.getId());
        } catch(PackageVersionMismatchException e) {

            // server refused locking, the wrapper contains the original before update
            // replace this version with the actual server's version
            p.update(e.getCurrentPackage());
        }
    }

    private long getCallerSessionId() {
        // The cast requires the connection passed to init to be a ServerConnection.
        return ((ServerConnection)_connection).getSessionId();
    }

    void unlockPackage(final PackageImpl p) {
        _serverPackageManager.unlockPackage(getCallerSessionId(), p.getId());
    }

    void save(final PackageImpl changedPackage) {
        _serverPackageManager.save(getCallerSessionId(), changedPackage);
    }

    void save(final PublishGroupImpl changedPublishGroup) {
        _serverPackageManager.save(changedPublishGroup);
    }

    void save(final SubscriptionImpl changedSubscription) {
        _serverPackageManager.save(changedSubscription);
    }

    void importPackage(final SubscriptionImpl subscription, final int packageVersion) {
        // The subscription is reloaded from the server after the import so that its version data
        // match the result.
        _serverPackageManager.importPackage(subscription.getPackageId(), subscription.getSubscriberId(), packageVersion);

        // update subscription: project version, package version should be renewed
        subscription.refresh();
    }

    void publishPackage(final PackageImpl packageToPublish, final PublishGroup publishGroup) {
        _serverPackageManager.publishPackage(packageToPublish.getId(), publishGroup.getId());
    }

    /**
     * Publish package to default publish group.
     */
    void publishPackage(final PackageImpl packageToPublish) {
        _serverPackageManager.publishPackage(packageToPublish.getId());
    }

    /**
     * Serializable filter (see serialVersionUID), because _getSubscriptions sends it to the
     * server; it accepts a subscription whose package id equals the stored id.
     */
    private static class PackageSubscriptionsFilter implements Filter<Subscription> {
        private static final long serialVersionUID = 0L;
        private final long _packageid;

        PackageSubscriptionsFilter(final long packageid) {
            _packageid = packageid;
        }

        @Override
        public boolean accept(final Subscription subscription) {
            return subscription.getPackage().getId() == _packageid;
        }
    }
}
