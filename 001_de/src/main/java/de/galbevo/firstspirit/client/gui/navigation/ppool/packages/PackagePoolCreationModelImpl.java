/*
 * Classifies the references that leave each element of one package-pool package as lying in that
 * package, in a dependent package, or missing. The constructor records the UIDs and IDs of the
 * store roots so that references to them can be skipped. It then calls update, which fills lookup
 * sets of IDs, UIDs and project IDs from the package's start nodes. For a content package with a
 * template package, update fills a second set of lookups from the template's start nodes.
 * getOutgoingReferences, hasMissingReferences and getMissingReferences test references against
 * these lookups and memoise their results in three caches, which update clears. Every result pair
 * holds own-package references first and dependent-package references second.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.packages;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.common.util.KeySimplifyingCachingFactory;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.packagepool.ContentPackage;
import de.galbevo.firstspirit.access.packagepool.IdTranslator;
import de.galbevo.firstspirit.access.packagepool.PackageManager;
import de.galbevo.firstspirit.access.packagepool.Subscription;
import de.galbevo.firstspirit.access.packagepool.TemplatePackage;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.IDProvider.UidType;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.Store.Type;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.PackagePoolReferencesModel.PackagePoolReference;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.PackagePoolReferencesModel.PackagePoolReference.PackagePoolReferenceState;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.PackagePoolReferencesModel.PackagePoolReferencesType;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.reference.ExternalReferenceEntry;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.server.reference.NameReferenceEntry;
import de.galbevo.firstspirit.service.ppool.PackageImpl;
import de.galbevo.firstspirit.service.ppool.SubscriptionImpl;
import de.galbevo.firstspirit.service.ppool.util.PPoolUtil;
import de.galbevo.firstspirit.service.ppool.util.ProjectSubscriptionsFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class collects all required informations about the given package:
 * <ul>
 * <li>Start nodes</li>
 * <li>Missing references</li>
 * <li>Used TemplatePackage (in case of {@link de.galbevo.firstspirit.access.packagepool.ContentPackage})</li>
 * </ul>
 *
 */
public class PackagePoolCreationModelImpl implements PackagePoolCreationModel {

	/**
	 * A Class object handed to Logging.logInfo as the logging category; it is not a logger
	 * instance.
	 */
	public final static Class<PackagePoolCreationModelImpl> LOGGER = PackagePoolCreationModelImpl.class;

	/**
	 * Sentinel stored in _missingReferencesStateCache for "no missing references", because a null
	 * map lookup already means "not computed yet"; cacheReturn turns it back into null for
	 * callers.
	 */
	private static final Object NO_MISSING_REFS = new Object() {
		@Override
		public String toString() {
			return "NO_MISSING_REFS";
		};
	};

	/**
	 * The package under analysis; every package-equality test in this class compares against it,
	 * and update does not replace it.
	 */
	private final de.galbevo.firstspirit.access.packagepool.Package _package;
	/**
	 * Key is (element id, recursive flag); value is either a PackagePoolReferencesType or
	 * NO_MISSING_REFS.
	 */
	private final Map<Pair<Long, Boolean>, Object> _missingReferencesStateCache;
	/**
	 * Loaded on the first call of getMinimizedStartNodeIds; an empty map means it has not been
	 * loaded yet.
	 */
	private final EnumMap<Store.Type, Set<Long>> _minimizedStartNodeIds;

	/**
	 * Root UID to root ID for each store that getStore returned. ignoreReference checks name
	 * references against the keys and ID references against the values.
	 */
	private BiMap<String, Long> _storeRootUid2Id;

	/**
	 * This and the next two fields are filled by fillEntries from the package's own start nodes:
	 * project IDs of cross-project elements, UIDs per UID type, and element IDs per store type.
	 */
	private final Set<Long> /* ProjectIdProvider */ _projectIdElements;
	private final EnumMap<IDProvider.UidType, Set<String>> _uidElements;
	private final EnumMap<Store.Type, Set<Long>> _storeType2EntryIds;

	// special significance of template package for content package dependencies and missing reference analysis
	private Set<Long> /* ProjectIdProvider */ _tPckProjectIdElements;
	/**
	 * These template-package lookups stay null until update handles a content package that has a
	 * template package. They are read only while _hasExplicitDependentPackage is true.
	 */
	private EnumMap<IDProvider.UidType, Set<String>> _tPckUidElements;
	private EnumMap<Store.Type, Set<Long>> _tPckStoreType2EntryIds;

	/**
	 * Holds the result of getMissingReferences, or null when it is not computed; clearCache resets
	 * it to null.
	 */
	private AtomicReference<Pair<Collection<PackagePoolReference>, Collection<PackagePoolReference>>> _missingReferences = new AtomicReference<Pair<Collection<PackagePoolReference>, Collection<PackagePoolReference>>>();

	/**
	 * Caches the non-recursive results of getOutgoingReferences. Requests are (element,
	 * missingOnly) pairs, but cache keys are (element id, missingOnly) pairs.
	 */
	private final KeySimplifyingCachingFactory<Pair<IDProvider, Boolean>, Pair<Long, Boolean>, Pair<Collection<PackagePoolReference>, Collection<PackagePoolReference>>> _outgoingReferencesCache;

	/**
	 * Set by update; true once a template package was found whose start nodes may be matched, and
	 * it gates the template lookup in isInDependentPackage.
	 */
	private boolean _hasExplicitDependentPackage;

	/**
	 * The collections must all exist before update runs, because clearCache and fillEntries write
	 * into them.
	 */
	public PackagePoolCreationModelImpl(final de.galbevo.firstspirit.access.packagepool.Package pck) {

		_package = pck;
		_storeType2EntryIds = new EnumMap<Type, Set<Long>>(Type.class);
		_minimizedStartNodeIds = new EnumMap<Type, Set<Long>>(Type.class);
		_projectIdElements = new HashSet<Long>();
		_uidElements = new EnumMap<UidType, Set<String>>(UidType.class);

		// Collect store root uids (for filtering)
		_storeRootUid2Id = HashBiMap.<String, Long> create();
		final UserService userService = pck.getPublisher().getUserService();
		for (final Type storeType : Type.values()) {
			Store store = userService.getStore(storeType, false);

			// store can be null
			if (store != null) {
				// HashBiMap rejects a value already bound to another key, so two stores reporting
				// the same ID would make this put throw.
				_storeRootUid2Id.put(store.getUid(), store.getId());
			}
		}

		_missingReferencesStateCache = new HashMap<Pair<Long, Boolean>, Object>();

		// The factory closure reads _package and the lookup fields when it is invoked, so cached
		// values reflect whichever update ran before they were computed.
		_outgoingReferencesCache = createOutgoingReferencesCache();

		update(pck);
	}

	/**
	 * Builds the outgoing-reference cache: a request is reduced to a key, and the factory computes
	 * a value only on a cache miss.
	 */
	private KeySimplifyingCachingFactory<Pair<IDProvider, Boolean>, Pair<Long, Boolean>, Pair<Collection<PackagePoolReference>, Collection<PackagePoolReference>>> createOutgoingReferencesCache() {

		UnaryFunction<Pair<Long, Boolean>, Pair<IDProvider, Boolean>> requestToKeyFactory = new UnaryFunction<Pair<Long, Boolean>, Pair<IDProvider, Boolean>>() {
			@Override
			public Pair<Long, Boolean> invoke(Pair<IDProvider, Boolean> element2MissingOnly) {
				// Reducing the IDProvider to its id lets different instances of the same element
				// share one cache entry.
				return Pair.create(element2MissingOnly.getKey().getId(), element2MissingOnly.getValue());
			}
		};

		UnaryFunction<Pair<Collection<PackagePoolReference>, Collection<PackagePoolReference>>, Pair<IDProvider, Boolean>> factory = new UnaryFunction<Pair<Collection<PackagePoolReference>, Collection<PackagePoolReference>>, Pair<IDProvider, Boolean>>() {

			@Override
			public Pair<Collection<PackagePoolReference>, Collection<PackagePoolReference>> invoke(
					Pair<IDProvider, Boolean> element2MissingOnly) {

				// Duplicate references collapse here through PackagePoolReferenceImpl.equals,
				// which compares only the wrapped reference entry.
				Set<PackagePoolReference> ownPckRefs = new HashSet<PackagePoolReference>();
				Set<PackagePoolReference> dependantPckRefs = new HashSet<PackagePoolReference>();

				boolean missingOnly = element2MissingOnly.getValue();
				for (ReferenceEntry ref : PPoolUtil.getOutgoingReferences(_package, element2MissingOnly.getKey())) {

					if (ignoreReference(ref)) {
						continue;
					}

					boolean isInMyPackage = containsRef(ref);
					// The dependent-package test runs only when the target is not in this package,
					// so a target found in both counts as own.
					boolean isInDependantPck = !isInMyPackage && isInDependentPackage(ref);
					boolean inCorrectPck = isInMyPackage || isInDependantPck;

					// With missingOnly set, references that resolve in either package are dropped,
					// leaving only the missing ones.
					if (missingOnly && inCorrectPck) {
						continue;
					}

					PackagePoolReferencesType refType = _getReferencesType(ref.getStoreType(), isInMyPackage, isInDependantPck);
					PackagePoolReference.PackagePoolReferenceState state = _getState(isInMyPackage, isInDependantPck);
					final PackagePoolReferenceImpl poolReference = new PackagePoolReferenceImpl(refType, ref, state);
					// Missing references are bucketed by store type. For example, an unresolved
					// reference into a store type that PPoolUtil accepts for this package becomes
					// OWN_PACKAGE with state MISSING and goes into the first set.
					if (refType == PackagePoolReferencesType.OWN_PACKAGE) {
						ownPckRefs.add(poolReference);
					} else {
						dependantPckRefs.add(poolReference);
					}
				}
				return Pair.create(ownPckRefs, dependantPckRefs);
			}
		};

		KeySimplifyingCachingFactory.Builder<Pair<IDProvider, Boolean>, Pair<Long, Boolean>, Pair<Collection<PackagePoolReference>, Collection<PackagePoolReference>>> builder = KeySimplifyingCachingFactory
				.builder();
		// A SOFT cache type lets entries be reclaimed, after which the next get recomputes them
		// through the factory.
		return builder.requestToCacheKeyFactory(requestToKeyFactory).cacheValueCreationFactory(factory)
				.valueCreationStrategy(CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION).cacheType(CacheType.SOFT)
				.lruSize(0).create();
	}

	/**
	 * Clears every cache, refills the own lookups from pck's start nodes, then sets up the
	 * template-package lookups when pck is a content package with a template.
	 */
	void update(final de.galbevo.firstspirit.access.packagepool.Package pck) {
		clearCache();
		// The StartNodesProvider adapter lets fillEntries read the package and its template
		// package through one interface.
		fillEntries(new StartNodesProvider() {
			@Override
			public Collection<IDProvider> getStartNodes(Type storeType) {
				return pck.getStartNodes(storeType);
			}
		}, _storeType2EntryIds, _uidElements, _projectIdElements);

		// check special significance of template package for content package dependencies and missing reference analysis if required
		_hasExplicitDependentPackage = false;
		// Only a content package can name a template package; for any other type the flag stays
		// false.
		if (pck.getType() == de.galbevo.firstspirit.access.packagepool.Package.CONTENT_PACKAGE) {
			TemplatePackage templatePackage = ((ContentPackage) pck).getTemplatePackage();
			if (templatePackage != null) {
				_hasExplicitDependentPackage = true;

				// Fresh template lookups are created on each update, so entries from an earlier
				// template do not carry over.
				_tPckProjectIdElements = new HashSet<Long>();
				_tPckStoreType2EntryIds = new EnumMap<Type, Set<Long>>(Type.class);
				_tPckUidElements = new EnumMap<UidType, Set<String>>(UidType.class);
				StartNodesProvider startNodesProvider = null;
				// A template with the same publisher lives in the same project, so its start nodes
				// already carry local IDs.
				if (Objects.equal(templatePackage.getPublisher(), pck.getPublisher())) {
					startNodesProvider = new StartNodesProvider() {
						@Override
						public Collection<IDProvider> getStartNodes(Type storeType) {
							return templatePackage.getStartNodes(storeType);
						}
					};
				} else {
					// The template belongs to another project: it is reached through the local
					// project's subscription, whose ID translator maps remote IDs to local ones.
					final Project localProject = pck.getPublisher();
					SpecialistsBroker broker = localProject.getUserService().getConnection().getBroker();
					final PackageManager packageManager = broker.requireSpecialist(ServicesBroker.TYPE).getService(
							PackageManager.class);
					// The filter restricts the result to subscriptions held by the local project.
					final Collection<Subscription> localSubscriptions = packageManager.getSubscriptions(new ProjectSubscriptionsFilter(
							localProject.getId())); // get subscriptions of local project

					Subscription templatePckSubscription = null;
					// Takes the first local subscription whose package equals the template
					// package.
					for (Subscription localSubscription : localSubscriptions) {
						if (Objects.equal(localSubscription.getPackage(), templatePackage)) {
							templatePckSubscription = localSubscription;
							break;
						}
					}

					// Without a subscription the flag is cleared and update returns before the
					// template lookups are filled.
					if (templatePckSubscription == null) {
						Logging.logInfo("template package '"
								+ templatePackage.getName()
								+ "' belongs to a different project but isn't subscribed by local project. Could not check references to template package",
								LOGGER);
						_hasExplicitDependentPackage = false;
						return;
					} else {
						// test if publishing project still exists. if not, exit gracefully
						try {
							// Probes the template's publisher; a null result or an exception
							// clears the flag and ends update.
							Project publisher = templatePackage.getPublisher();
							if (publisher == null) {
								_hasExplicitDependentPackage = false;
								return;
							}
						} catch (Exception e) {
							Logging.logInfo("template package '"
									+ templatePackage.getName()
									+ "' belongs to a different project but isn't subscribed by local project. Could not check references to template package",
									LOGGER);
							_hasExplicitDependentPackage = false;
							return;
						}
					}

					// Only a SubscriptionImpl gets a provider. Otherwise startNodesProvider stays
					// null, the template lookups stay empty while the flag remains true, and
					// _containsRef on them finds nothing.
					if (templatePckSubscription instanceof SubscriptionImpl) {
						final IdTranslator elementIdTranslator = templatePckSubscription.getElementIdTranslator();
						startNodesProvider = new StartNodesProvider() {
							@Override
							public Collection<IDProvider> getStartNodes(Type storeType) {
								// Privileged access is requested before remote start nodes are
								// read and is returned in the finally block even if reading fails;
								// a project that is not a ProjectImpl yields no start nodes.
								if (localProject instanceof ProjectImpl) {
									ProjectImpl privilegedAccess = (ProjectImpl) localProject;
									privilegedAccess.requestPrivilegedAccess();
									try {
										Collection<IDProvider> remoteNodes = templatePackage.getStartNodes(storeType);

										Set<IDProvider> localNodes = new HashSet<IDProvider>();
										final Store localStore = localProject.getUserService().getStore(storeType, false);
										for (IDProvider remoteNode : remoteNodes) {
											// Each remote ID is translated to its subscriber ID.
											// For example, remote 42 mapped to local 117 adds
											// local element 117, and a null translation skips the
											// node.
											final Long localId = elementIdTranslator.translateIdToSubscriber(remoteNode.getId());
											if (localId != null) {
												IDProvider localElement = localStore.getStoreElement(localId);
												localNodes.add(localElement);
											}
										}
										return localNodes;
									} finally {
										privilegedAccess.returnPrivilegedAccess();
									}
								} else {
									return Collections.emptySet();
								}
							}
						};
					}
				}

				if (startNodesProvider != null) {
					fillEntries(startNodesProvider, _tPckStoreType2EntryIds, _tPckUidElements, _tPckProjectIdElements);
				}
			}
		}
	}

	/**
	 * Resets all derived state; the template lookups are not touched here, because update replaces
	 * them.
	 */
	private void clearCache() {
		_minimizedStartNodeIds.clear();
		_missingReferencesStateCache.clear();
		_missingReferences.set(null);

		_uidElements.clear();
		_storeType2EntryIds.clear();
		_projectIdElements.clear();

		_outgoingReferencesCache.clear();
	}

	/**
	 * Adds start-node data into the given maps, creating each per-type set on first use. Store
	 * types without start nodes get no entry, so readers must handle a null set.
	 */
	private static void fillEntries(StartNodesProvider nodeProvider,
			EnumMap<Store.Type, /* IDProvider */Set<Long>> storeType2EntryIds,
			EnumMap<IDProvider.UidType, Set<String>> uidElements, Set<Long> projectIdElements) {

		for (Store.Type type : Store.Type.values()) {

			Collection<IDProvider> packageNodes = nodeProvider.getStartNodes(type);

			// getStartNodes must not return null, because isEmpty is called on its result
			// directly.
			if (!packageNodes.isEmpty()) {

				Set<Long> nodeIds = storeType2EntryIds.get(type);

				if (nodeIds == null) {
					nodeIds = new HashSet<Long>();
					storeType2EntryIds.put(type, nodeIds);
				}

				for (IDProvider element : packageNodes) {

					nodeIds.add(element.getId());

					// Only elements with a UID are indexed by UID, grouped by UID type, so that
					// name references match on the (UID type, UID) pair.
					if (element.hasUid()) {

						UidType uidType = element.getUidType();
						Set<String> uids = uidElements.get(uidType);

						if (uids == null) {
							uids = new HashSet<String>();
							uidElements.put(uidType, uids);
						}

						uids.add(element.getUid());
					}

					// element is cross-project
					if (element instanceof ProjectIdProvider) {
						// Records the project ID of a cross-project element so that ID references
						// whose type is not STORE_ELEMENT_ID can match it.
						projectIdElements.add(((ProjectIdProvider) element).getProjectId());
					}
				}
			}
		}
	}

	/**
	 * Copies the map from the PackageImpl once, which requires the package to be a PackageImpl. It
	 * returns the field itself rather than a copy, and an empty source map is fetched again on
	 * every call.
	 */
	@Override
	public EnumMap<Store.Type, Set<Long>> getMinimizedStartNodeIds() {
		if (_minimizedStartNodeIds.isEmpty()) {
			synchronized (_minimizedStartNodeIds) {
				PackageImpl pck = (PackageImpl) getPackage();
				_minimizedStartNodeIds.putAll(pck.getMinimizedStartNodeIds());
			}
		}
		return _minimizedStartNodeIds;
	}

	@Override
	public boolean isStartRootNode(IDProvider element) {
		// A null element is never a start root node.
		if (element == null) {
			return false;
		}
		EnumMap<Store.Type, Set<Long>> minimizedStartNodeIds = getMinimizedStartNodeIds();
		// Returns false when the element's store type has no entry in the minimized map.
		Set<Long> nodeIds = minimizedStartNodeIds.get(element.getStore().getType());
		return nodeIds != null && nodeIds.contains(element.getId());
	}

	@Override
	public de.galbevo.firstspirit.access.packagepool.Package getPackage() {
		return _package;
	}

	/**
	 * The direct references come from the cache. When recursive, children are walked depth-first:
	 * each missing child is added as an OWN_PACKAGE/MISSING entry and the child's own references
	 * are merged in. Recursive calls build new sets, whereas a non-recursive call returns the
	 * cached pair itself.
	 */
	@Override
	public Pair<Collection<PackagePoolReference>, Collection<PackagePoolReference>> getOutgoingReferences(
			final IDProvider element, final boolean recursive, final boolean missingOnly) {
		final Pair<Collection<PackagePoolReference>, Collection<PackagePoolReference>> elementRefs = _outgoingReferencesCache.get(Pair
				.create(element, missingOnly));

		if (recursive) {

			Set<PackagePoolReference> ownPckRefs = new HashSet<PackagePoolReference>(elementRefs.getKey());
			Set<PackagePoolReference> dependantPckRefs = new HashSet<PackagePoolReference>(elementRefs.getValue());

			for (IDProvider child : element.getChildren(IDProvider.class, false)) {

				// isMissing is true for a package-pool child whose package is not this one,
				// including a child in another package.
				if (isMissing(child)) {
					ownPckRefs.add(new PackagePoolReferenceImpl(PackagePoolReferencesType.OWN_PACKAGE, child,
							PackagePoolReference.PackagePoolReferenceState.MISSING));
				}

				Pair<Collection<PackagePoolReference>, Collection<PackagePoolReference>> childRefs = getOutgoingReferences(child,
						true, missingOnly);
				ownPckRefs.addAll(childRefs.getKey());
				dependantPckRefs.addAll(childRefs.getValue());
			}
			return Pair.create((Collection<PackagePoolReference>) ownPckRefs, (Collection<PackagePoolReference>) dependantPckRefs);
		} else {
			return elementRefs;
		}
	}

	/**
	 * Own package takes priority over dependent package, which takes priority over MISSING.
	 */
	private PackagePoolReferenceState _getState(boolean inMyPackage, boolean inDependantPck) {
		return inMyPackage ? PackagePoolReference.PackagePoolReferenceState.IN_OWN_PACKAGE
				: (inDependantPck ? PackagePoolReference.PackagePoolReferenceState.IN_DEPENDANT_PACKAGE
						: PackagePoolReference.PackagePoolReferenceState.MISSING);
	}

	/**
	 * True for a package-pool item that belongs to some package other than this one; isMissing is
	 * also true for such an item.
	 */
	private boolean isInDependentPackage(final IDProvider element) {

		if (element instanceof PackagePoolItem) {

			final de.galbevo.firstspirit.access.packagepool.Package elementPck = ((PackagePoolItem) element).getPackage();

			return elementPck != null && !Objects.equal(_package, elementPck);
		}
		return false;
	}

	/**
	 * The template-package lookups are checked first, then the package of the referenced element.
	 */
	private boolean isInDependentPackage(final ReferenceEntry referenceEntry) {

		if (_hasExplicitDependentPackage && _containsRef(referenceEntry, _tPckStoreType2EntryIds, _tPckUidElements, _tPckProjectIdElements)) {
			return true;
		}

		final IDProvider element = referenceEntry.getReferencedElement();
		if (element instanceof PackagePoolItem) {

			final de.galbevo.firstspirit.access.packagepool.Package elementPck = ((PackagePoolItem) element).getPackage();

			return elementPck != null && !Objects.equal(elementPck, _package);
		}
		return false;
	}

	/**
	 * Derives both the type and the state from the same two membership tests on the element
	 * itself, not on a reference.
	 */
	@Override
	public Pair<PackagePoolReferencesType, PackagePoolReference.PackagePoolReferenceState> getStateAndType(IDProvider element) {
		boolean inMyPackage = isInMyPackage(element);
		boolean inDependentPackage = isInDependentPackage(element);
		return Pair.<PackagePoolReferencesType, PackagePoolReference.PackagePoolReferenceState> create(
				_getReferencesType(element.getStore().getType(), inMyPackage, inDependentPackage),
				_getState(inMyPackage, inDependentPackage));
	}

	@Override
	public PackagePoolReference.PackagePoolReferenceState getState(IDProvider element) {
		return _getState(isInMyPackage(element), isInDependentPackage(element));
	}

	/**
	 * When the target is in neither package, the type depends on whether PPoolUtil accepts the
	 * store type for this package: accepted gives OWN_PACKAGE, otherwise DEPENDENT_PACKAGE.
	 */
	private PackagePoolReferencesType _getReferencesType(Type storeType, boolean inMyPackage, boolean inDependantPck) {
		PackagePoolReferencesType refType;
		if (inMyPackage) {
			refType = PackagePoolReferencesType.OWN_PACKAGE;
		} else if (inDependantPck) {
			refType = PackagePoolReferencesType.DEPENDENT_PACKAGE;
		} else {
			refType = PPoolUtil.isValidStoreType(_package, storeType) ? PackagePoolReferencesType.OWN_PACKAGE
					: PackagePoolReferencesType.DEPENDENT_PACKAGE;
		}
		return refType;
	}

	/**
	 * A Body is judged by its parent. Other elements that are not package-pool items are never in
	 * the package.
	 */
	public boolean isInMyPackage(final IDProvider element) {
		if (element instanceof PackagePoolItem) {
			final de.galbevo.firstspirit.access.packagepool.Package elementPck = ((PackagePoolItem) element).getPackage();
			return Objects.equal(_package, elementPck);
		}
		if (element instanceof Body) {
			return isInMyPackage(element.getParent());
		}
		return false;
	}

	/**
	 * Elements that are not package-pool items are never reported as missing.
	 */
	@Override
	public boolean isMissing(final IDProvider element) {

		if (element instanceof PackagePoolItem) {

			final de.galbevo.firstspirit.access.packagepool.Package elementPck = ((PackagePoolItem) element).getPackage();

			return !Objects.equal(_package, elementPck);
		}
		return false;
	}

	/**
	 * Unions the recursive missing-only references of every start node. If two threads compute
	 * this at once, compareAndSet keeps the first result and both return it.
	 */
	@Override
	public Pair<Collection<PackagePoolReference>, Collection<PackagePoolReference>> getMissingReferences() {
		if (_missingReferences.get() == null) {

			Set<PackagePoolReference> ownPackageRefs = new HashSet<PackagePoolReference>();
			Set<PackagePoolReference> dependantPackageRefs = new HashSet<PackagePoolReference>();

			for (IDProvider element : _package.getStartNodes()) {
				Pair<Collection<PackagePoolReference>, Collection<PackagePoolReference>> elementRefs = getOutgoingReferences(element,
						true, true);
				ownPackageRefs.addAll(elementRefs.getKey());
				dependantPackageRefs.addAll(elementRefs.getValue());
			}

			Pair<Collection<PackagePoolReference>, Collection<PackagePoolReference>> calculated = Pair
					.<Collection<PackagePoolReference>, Collection<PackagePoolReference>> create(ownPackageRefs, dependantPackageRefs);
			_missingReferences.compareAndSet(null, calculated);
		}
		return _missingReferences.get();
	}

	/**
	 * Returns OWN_PACKAGE as soon as a missing reference or child in an accepted store type is
	 * found, DEPENDENT_PACKAGE if missing items exist only in other store types, and null if there
	 * are none. Store elements return null without being cached.
	 */
	@Override
	public PackagePoolReferencesType hasMissingReferences(IDProvider element, boolean checkRecursive) {

		// Computed before the Store check; it decides later whether missing children count against
		// this element.
		boolean requestedIsInPackage = getState(element) != PackagePoolReference.PackagePoolReferenceState.MISSING;

		if (element instanceof Store) {
			return null;
		}

		final Pair<Long, Boolean> cacheKey = Pair.create(element.getId(), checkRecursive);
		final Object cached = _missingReferencesStateCache.get(cacheKey);
		if (cached != null) {
			if (cached == NO_MISSING_REFS) {
				return null;
			} else {
				return (PackagePoolReferencesType) cached;
			}
		}

		boolean localDependentPackageRefsFound = false;
		for (ReferenceEntry ref : PPoolUtil.getOutgoingReferences(_package, element)) {

			if (ignoreReference(ref)) {
				continue;
			}

			boolean isInMyPackage = containsRef(ref);
			boolean isInDependantPck = !isInMyPackage && isInDependentPackage(ref);
			// For example, a reference to an element outside both packages, in a store type
			// PPoolUtil accepts, returns OWN_PACKAGE at once; in another store type it only sets
			// the local flag.
			if (!isInMyPackage && !isInDependantPck) {
				if (PPoolUtil.isValidStoreType(_package, ref.getStoreType())) {
					return cacheReturn(cacheKey, PackagePoolReferencesType.OWN_PACKAGE);
				} else {
					localDependentPackageRefsFound = true;
				}
			}
		}

		boolean foundDependentPackageChildrenRefs = false;

		if (checkRecursive) {
			for (IDProvider child : element.getChildren(IDProvider.class, false)) {

				// Missing children count only when the requested element itself lies in this
				// package or a dependent one.
				if (requestedIsInPackage && isMissing(child)) {
					if (PPoolUtil.isValidStoreType(_package, child.getStore().getType())) {
						return cacheReturn(cacheKey, PackagePoolReferencesType.OWN_PACKAGE);
					} else {
						localDependentPackageRefsFound = true;
					}
				}

				// The recursion fills the state cache for each child, so repeated queries on a
				// subtree reuse those results.
				PackagePoolReferencesType childResult = hasMissingReferences(child, checkRecursive);
				if (childResult != null) {
					if (childResult == PackagePoolReferencesType.OWN_PACKAGE) {
						return cacheReturn(cacheKey, PackagePoolReferencesType.OWN_PACKAGE);
					} else {
						foundDependentPackageChildrenRefs = true;
					}
				}
			}
		}

		if (foundDependentPackageChildrenRefs || localDependentPackageRefsFound) {
			return cacheReturn(cacheKey, PackagePoolReferencesType.DEPENDENT_PACKAGE);
		}

		return cacheReturn(cacheKey, NO_MISSING_REFS);
	}

	/**
	 * Skips remote, external and broken references, plus any name or ID reference that targets a
	 * store root.
	 */
	private boolean ignoreReference(ReferenceEntry ref) {
		if (ref.isRemote() || ref instanceof ExternalReferenceEntry || ref.isBroken()) {
			return true;
		}

		if (ref instanceof NameReferenceEntry) {
			final String uid = ref.getReferenceString();
			if (_storeRootUid2Id.containsKey(uid)) {
				return true;
			}
		}
		if (ref instanceof IdReferenceEntry) {
			final long id = ref.getId();
			if (_storeRootUid2Id.containsValue(id)) {
				return true;
			}
		}
		return false;
	}

	private boolean containsRef(final ReferenceEntry ref) {
		return _containsRef(ref, _storeType2EntryIds, _uidElements, _projectIdElements);
	}

	/**
	 * ID references of type STORE_ELEMENT_ID are matched per store type, other ID types against
	 * project IDs, and name references per UID type; any other kind of reference never matches.
	 */
	private static boolean _containsRef(final ReferenceEntry ref, final EnumMap<Type, Set<Long>> storeType2EntryIds,
			final EnumMap<UidType, Set<String>> uidElements, final Set<Long> projectIdElements) {
		if (ref instanceof IdReferenceEntry) {
			IdReferenceEntry idRef = (IdReferenceEntry) ref;
			Type storeType = idRef.getStoreType();
			boolean elementContained = false;

			if (idRef.getDTO().getIdType() == IdRefDTO.IdType.STORE_ELEMENT_ID) {
				Set<Long> nodeIds = storeType2EntryIds.get(storeType);
				elementContained = (nodeIds != null && nodeIds.contains(idRef.getId()));
			} else { // cross project
				elementContained = projectIdElements.contains(idRef.getId());
			}
			return elementContained;

		} else if (ref instanceof NameReferenceEntry) {
			NameReferenceEntry nameRef = (NameReferenceEntry) ref;
			UidType uidType = nameRef.getDTO().getUidType();
			Set<String> uids = uidElements.get(uidType);
			return (uids != null && uids.contains(nameRef.getReferenceString()));
		}
		return false;
	}

	/**
	 * Records the result and translates the sentinel back to null.
	 */
	private PackagePoolReferencesType cacheReturn(Pair<Long, Boolean> cacheKey, Object cacheObj) {
		_missingReferencesStateCache.put(cacheKey, cacheObj);
		return (cacheObj == NO_MISSING_REFS) ? null : (PackagePoolReferencesType) cacheObj;
	}

	/**
	 * Wraps either an element (a missing child) or a reference entry. equals and hashCode ignore
	 * type and state, so a HashSet keeps the first of two wrappers that share a target.
	 */
	private static class PackagePoolReferenceImpl implements PackagePoolReference {

		private final PackagePoolReferencesType _type;
		private IDProvider _element;
		private final ReferenceEntry _referenceEntry;
		private final PackagePoolReference.PackagePoolReferenceState _state;

		private PackagePoolReferenceImpl(PackagePoolReferencesType type, IDProvider element,
				PackagePoolReference.PackagePoolReferenceState state) {
			_element = element;
			_referenceEntry = null;
			_state = state;
			_type = type;
		}

		/**
		 * _element stays null here, so the getters fall back to the reference entry.
		 */
		private PackagePoolReferenceImpl(PackagePoolReferencesType type, ReferenceEntry referenceEntry,
				PackagePoolReference.PackagePoolReferenceState state) {
			_type = type;
			_referenceEntry = referenceEntry;
			_state = state;
		}

		@Override
		public PackagePoolReferencesType getType() {
			return _type;
		}

		@Override
		public PackagePoolReferenceState getState() {
			return _state;
		}

		@Override
		public Type getStoreType() {
			// Uses the element's store when an element is wrapped, otherwise the entry's store
			// type.
			return _element != null ? _element.getStore().getType() : _referenceEntry.getStoreType();
		}

		@Override
		public IDProvider getElement() {
			return _element != null ? _element : _referenceEntry.getReferencedElement();
		}

		@Override
		public int hashCode() {
			// Hashes the same field that equals compares, mixed with a fixed constant, which keeps
			// it consistent with equals.
			return 0x138 ^ (_element != null ? _element.hashCode() : _referenceEntry.hashCode());
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof PackagePoolReferenceImpl
					&& (_element != null ? _element.equals(((PackagePoolReferenceImpl) obj)._element) : _referenceEntry
							.equals(((PackagePoolReferenceImpl) obj)._referenceEntry));
		}
	}

	/**
	 * Supplies start nodes per store type to fillEntries, for either the package itself or its
	 * template package.
	 */
	private interface StartNodesProvider {
		Collection<IDProvider> getStartNodes(Type storeType);
	}
}
