package de.galbevo.firstspirit.service.ppool;

import de.galbevo.common.PublicManager;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.packagepool.ContentPackage;
import de.galbevo.firstspirit.access.packagepool.PackageImportLogfile;
import de.galbevo.firstspirit.access.packagepool.PackageVersionLogfile;
import de.galbevo.firstspirit.access.packagepool.PublishGroup;
import de.galbevo.firstspirit.access.packagepool.Subscription;
import de.galbevo.firstspirit.access.packagepool.TemplatePackage;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * FirstSpirit Implementation of the PackageManager
 * Used by the Factory as a PublicManager
 */
@PublicManager
public interface ServerPackageManager {


	/**
	 * creates a new ContentPackage and saves it.
	 * 
	 * @param name name of the new Package
	 * @param publisherId publisher of the new Package (ComponentProject)
	 * @return the new ContentPackage
	 */
	ContentPackage createContentPackage(final String name, final long publisherId);

	/**
	 * creates a new TemplatePackage and saves it.
	 * 
	 * @param name name of the new Package
	 * @param publisherId publisher of the new Package (ComponentProject)
	 * @return the new TemplatePackage
	 */
	TemplatePackage createTemplatePackage(final String name, final long publisherId);

	/**
	 * create a new PublishGroup and saves it.
	 * 
	 * @param name name of the new PublishGroup
	 * @param description description of the new PublishGroup
	 * @return the new PublishGroup
	 */
	PublishGroup createPublishGroup(final String name, final String description);


	/**
	 * add a subscription to the package
	 * 
	 * @param packageId package ID
	 * @param subscriberId subscriber ID
	 * @param publishGroupId publish group ID
	 */
	Subscription subscribePackage(long packageId, long subscriberId, long publishGroupId);
	/**
	 * delete a subscription and unreference the nodes added by the subscription
	 *
	 * @param packageId package ID
	 * @param subscriberId subscriber ID
	 */
	void deletePackage(long packageId, long subscriberId);

	/**
	 * Returns whether a subscription for this package and subscriber pair was removed.
	 */
	boolean deleteSubscription(long packageId, long subscriberId);



	/**
	 * Removes the publish group with this id.
	 */
	void deletePublishGroup(final long id);


	/**
	 * returns a collection with all subscribed packages
	 * 
	 * @return a collection of packages
	 */
	Collection<? extends de.galbevo.firstspirit.access.packagepool.Package> getPackages();

	/**
	 * Get the file handle to the ZIP file of an exported package version.
	 *
	 * @param packageId package ID
	 * @param version version number
	 * @return handle
	 * @throws java.io.IOException basic io exception
	 */
	FileHandle getPackageVersionZipFileHandle(final long packageId, final int version) throws IOException;

	/**
	 * Use this method to load a collection of Identifier of the specified filtered Subscriptions.
	 * The identifier are:
	 * <ul>
	 *     <li><b>first</b>: <i>packageId</i></li>
	 *     <li><b>second</b>: <i>subscriberId</i></li>
	 * </ul>
	 *
	 * @param filter the Filter. See {@link PackageManager.SubscriptionFilter} for supported properties
	 * @return a collection of id-pairs of the filtered subscriptions
	 */
	Collection<Pair<Long, Long>> getSubscriptionIdentifiers(final Filter<Subscription> filter);

	/**
	 * Use this method to get the specified {@link Subscription}s "on demand".
	 *
	 * @param identifiers identifiers of the subscriptions
	 * @return a collection of loaded {@link Subscription}s
	 */
	Collection<Subscription> getSubscriptions(final Set<Pair<Long, Long>> identifiers);

	/**
	 * Returns every publish group known to the server.
	 */
	Collection<PublishGroup> getPublishGroups();

	/**
	 * Subscriptions and publish groups resolve their package through this lookup by id.
	 */
	de.galbevo.firstspirit.access.packagepool.Package getPackage(long packageId);

	/**
	 * Subscriptions resolve their group lazily through this, so the result is cached by the caller
	 * until the next update.
	 */
	PublishGroup getPublishGroup(final long id);

	/**
	 * A subscription is identified by the pair of package id and subscriber project id, matching
	 * SubscriptionImpl.equals.
	 */
	Subscription getSubscription(long packageId, long subscriberId);

	/**
	 * Returns the publish group marked as default.
	 */
	PublishGroup getDefaultPublishGroup();

	/**
	 * Marks the group with this id as the default publish group.
	 */
	void setDefaultPublishGroup(final long id);

	/**
	 * Locks the given package for the given subscription to prevent concurrent modification.
	 * @param packageId The package id.
	 * @param subscriberId The id of the subscriber project.
	 * @param packageVersion The targeted package version.
	 * @param force If <code>true</code>, enforces the lock even in case the package is locked for another user.
	 * @throws de.galbevo.firstspirit.server.LockedException Will be thrown if the package is already locked by another user and the enforce parameter is not set.
	 * @throws PackageVersionMismatchException Will be thrown if the package version does not match the targeted versions.
	 * @throws java.util.ConcurrentModificationException Will be thrown if the package version does not match the subscription version
	 */
	void lockPackage(final long packageId, final long subscriberId, final int packageVersion,
				     final boolean force) throws LockedException, PackageVersionMismatchException, ConcurrentModificationException;

	/**
	 * Unlocks the given package for the given subscription.
	 * @param packageId The package id.
	 * @param subscriberId The id of the subscriber project.
	 */
	void unlockPackage(final long packageId, final long subscriberId);

	/**
	 * Persists the package into the store given by storeId.
	 */
	void save(final long storeId, final PackageImpl pack);

	/**
	 * Called from PublishGroupImpl.save; the group's id decides which stored group is written.
	 */
	void save(final PublishGroupImpl publishGroup);

	/**
	 * Called from SubscriptionImpl.save; the package and subscriber ids decide which stored
	 * subscription is written.
	 */
	void save(final SubscriptionImpl subscription);

	/**
	 * Imports the given version of the package into the subscriber project of the named
	 * subscription.
	 */
	void importPackage(final long packageId, final long subscriberId, final int version);

	/**
	 * Publishes the package with a release time in milliseconds since the epoch, as used by
	 * System.currentTimeMillis.
	 */
	void publishPackage(final long packageId, final long releaseTimeMillis);

	/** immediately publishes the package */
	void publishPackage(final long packageId);

	/**
	 * Import log files of one subscription, identified by package and subscriber id.
	 */
	List<PackageImportLogfile> getLogfiles(final long packageId, final long subscriberId);

	/**
	 * Log files written for one version of the package with this id.
	 */
	List<PackageVersionLogfile> getLogFiles(final long id, final int version);

	/**
	 * File system holding the log files, whose names are passed to getLogFileStream.
	 */
	FileSystem<?> getLogDirectoryHandle();

	/**
	 * The caller owns the returned stream and must close it.
	 */
	InputStream getLogFileStream(final String fileName) throws IOException;

	/**
	 * Returns the provider of the server managers.
	 */
	ManagerProvider getManagerProvider();

	/**
	 * Copies subscriptions from the old project to the new one; idMapping translates element ids,
	 * and only Long values keep an entry.
	 */
	void adoptSubscriptions(final Map<Long, Object> idMapping, final long oldProjectId, final long newProjectId);
}
