package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.CopyProgress;
import de.galbevo.firstspirit.access.store.DeleteProgress;
import de.galbevo.firstspirit.access.store.DeletedElementsInfo;
import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ReleaseProgress;
import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.manager.UidPointer;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.LockEntry;
import de.galbevo.firstspirit.server.LockManager;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.WriteLockedException;
import de.galbevo.firstspirit.server.action.ServerActionManager;
import de.galbevo.firstspirit.server.io.ServerConnectionImpl;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.storemanagement.exception.LockConflictException;
import de.galbevo.firstspirit.server.storemanagement.exception.RevisionMismatchException;
import de.galbevo.firstspirit.storage.DeleteOperationImpl;
import de.galbevo.firstspirit.storage.MoveOperationImpl;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;
import de.galbevo.firstspirit.store.access.DeletedElementsInfoImpl;
import de.galbevo.firstspirit.store.access.ElementInfoImpl;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.Types;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's store manager: hands out one {@link StoreImpl} per project and store type and carries out the
 * store operations on it; long running operations run as server actions.
 */
public class StoreManagerImpl extends AbstractManager implements ServerStoreManager {

	private final Map<Pair<Long, String>, StoreImpl> _stores = new ConcurrentHashMap<>();
	private final Map<Long, ReadOnlyUserService> _readOnlyUserServices = new ConcurrentHashMap<>();

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Class<?> getManagerInterface() {
		return StoreManager.class;
	}

	@Override
	public void stopManager() {
		// Both caches are emptied, so stores obtained after this call are created anew.
		_stores.clear();
		_readOnlyUserServices.clear();
		super.stopManager();
	}

	// --- server internal ---

	@Override
	public Store getStore(final long projectId, final String type) {
		return getStoreImpl(projectId, type);
	}

	StoreImpl getStoreImpl(final long projectId, final String type) {
		final Pair<Long, String> key = Pair.create(projectId, type);
		StoreImpl store = _stores.get(key);
		if (store == null) {
			// Creation runs under the map's lock, and the key is looked up again inside it. Two
			// threads that both missed the first lookup therefore still share one StoreImpl per
			// project and store type.
			synchronized (_stores) {
				store = _stores.get(key);
				if (store == null) {
					store = new StoreImpl(getHost(), projectId, type);
					// Validators are attached before the store is put into the map, so no caller
					// ever gets a cached store without them. Initial events fire only after the
					// store is registered, still under the lock.
					addValidators(store);
					_stores.put(key, store);
					store.fireInitialEvents();
				}
			}
		}
		return store;
	}

	private static void addValidators(final StoreImpl store) {
		final de.galbevo.firstspirit.access.store.Store.Type type = store.getType();
		// Each store gets one reference name validator per uid type of its store type. The four
		// store types below add one validator of their own; all others get nothing beyond these.
		for (final IDProvider.UidType uidType : IDProvider.UidType.forStoreType(type)) {
			store.addValidator(new ReferenceNameValidator(uidType));
		}
		switch (type) {
			case PAGESTORE:
				store.addValidator(new SectionMoveValidator());
				break;
			case MEDIASTORE:
				store.addValidator(new MediaStoreNodeValidator());
				break;
			case SITESTORE:
				store.addValidator(new SiteStoreStartNodeValidator());
				break;
			case TEMPLATESTORE:
				store.addValidator(new TemplateStoreValidator());
				break;
			default:
				break;
		}
	}

	private StoreImpl getStoreImpl(final long projectId, final de.galbevo.firstspirit.access.store.Store.Type type) {
		return getStoreImpl(projectId, type.getName());
	}

	@Override
	public de.galbevo.firstspirit.access.store.Store getAccessStore(final long projectId, final String type, final boolean useRelease) {
		return getStoreImpl(projectId, type).getAccessStore(useRelease);
	}

	@Override
	public ReadOnlyUserService getReadOnlyUserService(final long projectId) {
		ReadOnlyUserService userService = _readOnlyUserServices.get(projectId);
		if (userService == null) {
			final ProjectDTO project = getManager(ProjectManager.class).getProject(projectId);
			if (project == null) {
				throw new IllegalArgumentException("unknown project: " + projectId);
			}
			final Long sessionId = getManager(SessionManager.class).getDummySession(project, "StoreManager");
			userService = new ReadOnlyUserService(new ProjectImpl(project, new ServerConnectionImpl(getHost(), sessionId, true)), this);
			// Two callers can build a service for the same project at once. putIfAbsent keeps the
			// first one, and the loser closes the dummy session it opened, so only the stored
			// service holds one.
			final ReadOnlyUserService existing = _readOnlyUserServices.putIfAbsent(projectId, userService);
			if (existing != null) {
				getManager(SessionManager.class).closeDummySession(sessionId);
				userService = existing;
			}
		}
		return userService;
	}

	@Override
	public ElementInfoImpl getElementInfo(final Revision revision, final long projectId, final String storeName, final Long elementId)
			throws ElementNotFoundException, IOException {
		final StoreImpl store = getStoreImpl(projectId, storeName);
		final StoreElementDTO element = store.getElement(revision.getId(), elementId, false);
		// For a deleted element the path holds only the element itself, because its parent link is
		// -1. uidPath is filled in the same order as path.
		final List<Long> path = getElementPath(revision, projectId, storeName, elementId, true);
		final List<String> uidPath = new ArrayList<>(path.size());
		for (final Long id : path) {
			uidPath.add(StoreUtil.getUid(store.getElement(revision.getId(), id, false)));
		}
		return new ElementInfoImpl(store.getType(), element.getNode().getTag(), path, uidPath, elementId, StoreUtil.getUid(element), revision.getId());
	}

	@Override
	public BasicElementInfo getBasicElementInfo(final long projectId, final Revision revision, final long elementId) throws ElementNotFoundException {
		// Stores are tried in ALL_STORES order, and the first store that knows the id wins. The
		// exception is thrown only when no store has it.
		for (final de.galbevo.firstspirit.access.store.Store.Type type : ALL_STORES) {
			try {
				return getBasicElementInfo(projectId, type, revision, elementId);
			} catch (final ElementNotFoundException e) {
				// try the next store
			}
		}
		throw new ElementNotFoundException("element " + elementId + " not found in project " + projectId);
	}

	@Override
	public BasicElementInfo getBasicElementInfo(final long projectId, final de.galbevo.firstspirit.access.store.Store.Type storeType,
	                                            final Revision revision, final long elementId) throws ElementNotFoundException {
		final StoreElementDTO element = getStoreImpl(projectId, storeType).getElement(revision.getId(), elementId, false);
		return new BasicElementInfoImpl(storeType, element.getNode().getTag(), elementId, StoreUtil.getUid(element), revision.getId());
	}

	@Override
	public ElementRevisionInfo getElementRevisonInfo(final long projectId, final de.galbevo.firstspirit.access.store.Store.Type sourceStore,
	                                                 final NearestFileProvider nearestFileProvider, final Revision revision, final long elementId)
			throws ElementNotFoundException {
		return getStoreImpl(projectId, sourceStore).getElementRevisonInfo(nearestFileProvider, revision.getId(), elementId);
	}

	// --- reading ---

	private static boolean isDeleted(final StoreImpl store, final StoreElementDTO element) {
		// A deleted element has its parent link set to -1. The root also has parent -1, so it is
		// excluded by id and never counts as deleted.
		return element.getParent() == -1 && element.getId() != store.getRootElementId();
	}

	private StoreElementDTO get(final StoreImpl store, final long revisionId, final long elementId, final boolean includeDeleted)
			throws ElementNotFoundException {
		final StoreElementDTO element = store.getElement(revisionId, elementId, false);
		if (!includeDeleted && isDeleted(store, element)) {
			throw new ElementNotFoundException(store.getProjectId(), store.getType(), elementId, false, "element is deleted");
		}
		return element;
	}

	@Override
	public List<StoreElementDTO> getSubTree(final Revision revision, final long projectId, final String storeName, final long startId,
	                                        final int maxLevel, final boolean includeDeleted) throws ElementNotFoundException, IOException {
		final StoreImpl store = getStoreImpl(projectId, storeName);
		final List<StoreElementDTO> result = new ArrayList<>();
		final LinkedList<Pair<Long, Integer>> queue = new LinkedList<>();
		queue.add(Pair.create(startId, 0));
		while (!queue.isEmpty()) {
			final Pair<Long, Integer> next = queue.removeFirst();
			// Only the start element is checked against includeDeleted. Once the result holds
			// anything, descendants are read with deleted ones allowed. Children are visited
			// breadth first, level by level.
			final StoreElementDTO element = get(store, revision.getId(), next.getKey(), includeDeleted || !result.isEmpty());
			result.add(element);
			// Levels count from the start element at 0. maxLevel 0 returns only the start element,
			// maxLevel 1 adds its direct children, and a negative value behaves like 0.
			if (next.getValue() < maxLevel) {
				for (final Long childId : element.getIdChildren()) {
					queue.add(Pair.create(childId, next.getValue() + 1));
				}
			}
		}
		return result;
	}

	@Override
	public List<Long> getElementPath(final long projectId, final String storeName, final long elementId, final boolean includeDeleted)
			throws ElementNotFoundException, IOException {
		// Revision id -1 is passed when no Revision is given, as in the other lookups without a
		// revision.
		return getElementPath(-1, projectId, storeName, elementId, includeDeleted);
	}

	@Override
	public List<Long> getElementPath(final Revision revision, final long projectId, final String storeName, final long elementId,
	                                 final boolean includeDeleted) throws ElementNotFoundException, IOException {
		return getElementPath(revision.getId(), projectId, storeName, elementId, includeDeleted);
	}

	private List<Long> getElementPath(final long revisionId, final long projectId, final String storeName, final long elementId,
	                                  final boolean includeDeleted) throws ElementNotFoundException {
		final StoreImpl store = getStoreImpl(projectId, storeName);
		final LinkedList<Long> path = new LinkedList<>();
		StoreElementDTO element = get(store, revisionId, elementId, includeDeleted);
		path.addFirst(element.getId());
		// The walk stops at the first element without a parent: the root, or the element itself if
		// it is deleted. The result is ordered root first, e.g. [root, folder, page].
		while (element.getParent() != -1) {
			element = store.getElement(revisionId, element.getParent(), false);
			path.addFirst(element.getId());
		}
		return path;
	}

	@Override
	public List<Long> getChildIds(final long projectId, final String storeName, final long elementId, final boolean includeDeleted)
			throws ElementNotFoundException, IOException {
		return new ArrayList<>(get(getStoreImpl(projectId, storeName), -1, elementId, includeDeleted).getIdChildren());
	}

	@Override
	public List<Long> getChildIds(final Revision revision, final long projectId, final String storeName, final long elementId,
	                              final boolean includeDeleted) throws ElementNotFoundException, IOException {
		return new ArrayList<>(get(getStoreImpl(projectId, storeName), revision.getId(), elementId, includeDeleted).getIdChildren());
	}

	@Override
	public StoreElementDTO getElement(final long projectId, final String storeName, final Long elementId, final boolean includeDeleted)
			throws ElementNotFoundException, IOException {
		return get(getStoreImpl(projectId, storeName), -1, elementId, includeDeleted);
	}

	@Override
	public StoreElementDTO getElement(final Revision revision, final long projectId, final String storeName, final String uid,
	                                  final IDProvider.UidType uidType, final boolean excludeDeleted) throws ElementNotFoundException {
		final StoreImpl store = getStoreImpl(projectId, storeName);
		final StoreElementDTO element = store.getElement(revision.getId(), uid, uidType, false);
		if (excludeDeleted && isDeleted(store, element)) {
			throw new ElementNotFoundException(projectId, store.getType(), element.getId(), false, "element is deleted");
		}
		return element;
	}

	@Override
	public Long getElementId(final long projectId, final String storeName, final String uid, final String properties, final boolean includeDeleted)
			throws ElementNotFoundException, IOException {
		return getStoreImpl(projectId, storeName).getElementId(properties, uid, false);
	}

	@Override
	public Long getElementId(final Revision revision, final long projectId, final String storeName, final String uid, final String properties,
	                         final boolean includeDeleted) throws ElementNotFoundException, IOException {
		return getStoreImpl(projectId, storeName).getElementId(revision.getId(), properties, uid, false);
	}

	@Override
	public StoreElementDTO getElement(final Revision revision, final long projectId, final String storeName, final Long elementId,
	                                  final boolean existenceCheckOnly) throws ElementNotFoundException, IOException {
		final StoreElementDTO element = getStoreImpl(projectId, storeName).getElement(revision.getId(), elementId, false);
		// The lookup still throws when the element doesn't exist. With existenceCheckOnly set, the
		// found element isn't returned.
		return existenceCheckOnly ? null : element;
	}

	@Override
	public List<StoreElementDTO> getElements(final long projectId, final de.galbevo.firstspirit.access.store.Store.Type storeType,
	                                         final List<Long> elementIds, final boolean includeDeleted) {
		final StoreImpl store = getStoreImpl(projectId, storeType);
		final List<StoreElementDTO> result = new ArrayList<>(elementIds.size());
		for (final Long id : elementIds) {
			try {
				// Missing elements are dropped, and so are deleted ones unless includeDeleted is
				// set. The result can therefore be shorter than elementIds, and its positions
				// don't line up with the input.
				result.add(get(store, -1, id, includeDeleted));
			} catch (final ElementNotFoundException e) {
				// missing elements are left out
			}
		}
		return result;
	}

	@Override
	public List<StoreElementDTO> getElements(final long projectId, final String storeType, final Map<Long, Long> referencesPerType,
	                                         final boolean includeDeleted) {
		final StoreImpl store = getStoreImpl(projectId, storeType);
		final List<StoreElementDTO> result = new ArrayList<>(referencesPerType.size());
		for (final Map.Entry<Long, Long> reference : referencesPerType.entrySet()) {
			try {
				// A reference without a revision id is read with revision id -1, as the lookups
				// without a Revision are.
				final long revisionId = reference.getValue() != null ? reference.getValue() : -1;
				result.add(get(store, revisionId, reference.getKey(), includeDeleted));
			} catch (final ElementNotFoundException e) {
				// missing elements are left out
			}
		}
		return result;
	}

	@Override
	public List<StoreElementDTO> getElements(final long projectId, final List<UidPointer> uids) {
		final List<StoreElementDTO> result = new ArrayList<>(uids.size());
		for (final UidPointer pointer : uids) {
			try {
				// The store is chosen per pointer, since the pointer's uid type decides which
				// store it belongs to.
				final StoreImpl store = getStoreImpl(projectId, pointer.getUidType().getStoreType());
				result.add(store.getElement(-1, pointer.getUid(), pointer.getUidType(), pointer.isRelease()));
			} catch (final ElementNotFoundException e) {
				// Unlike the id based lookups, a missing uid keeps its slot as null, so result
				// positions match the order of uids.
				result.add(null);
			}
		}
		return result;
	}

	@Override
	public Map<Pair<String, Long>, Map<de.galbevo.firstspirit.access.store.Store.Type, List<StoreElementDTO>>> getElements(
			final Map<Pair<String, Long>, Map<de.galbevo.firstspirit.access.store.Store.Type, Map<Long, Long>>> elementInfo, final boolean includeDeleted) {
		final Map<Pair<String, Long>, Map<de.galbevo.firstspirit.access.store.Store.Type, List<StoreElementDTO>>> result = new HashMap<>();
		for (final Map.Entry<Pair<String, Long>, Map<de.galbevo.firstspirit.access.store.Store.Type, Map<Long, Long>>> project : elementInfo.entrySet()) {
			final Map<de.galbevo.firstspirit.access.store.Store.Type, List<StoreElementDTO>> perStore = new EnumMap<>(de.galbevo.firstspirit.access.store.Store.Type.class);
			for (final Map.Entry<de.galbevo.firstspirit.access.store.Store.Type, Map<Long, Long>> store : project.getValue().entrySet()) {
				// The second part of the project key is the project id.
				perStore.put(store.getKey(), getElements(project.getKey().getValue(), store.getKey().getName(), store.getValue(), includeDeleted));
			}
			result.put(project.getKey(), perStore);
		}
		return result;
	}

	@Override
	public List<StoreElementDTO> getElements(final Revision revision, final long projectId, final String storeType, final long[] elementIds,
	                                         final boolean includeDeleted) {
		final StoreImpl store = getStoreImpl(projectId, storeType);
		final List<StoreElementDTO> result = new ArrayList<>(elementIds.length);
		for (final long id : elementIds) {
			try {
				result.add(get(store, revision.getId(), id, includeDeleted));
			} catch (final ElementNotFoundException e) {
				// missing elements are left out
			}
		}
		return result;
	}

	// --- changing ---

	@Override
	public StoreElementDTO setElement(final Revision revision, final long projectId, final String storeType, final StoreElementDTO elementDTO,
	                                  final long sessionId, final boolean createModifyOperation) throws ElementNotFoundException, IOException {
		return getStoreImpl(projectId, storeType).setElement(revision.getId(), elementDTO, createModifyOperation);
	}

	@Override
	public String changeUid(final Revision revision, final long projectId, final de.galbevo.firstspirit.access.store.Store.Type storeType,
	                        final long elementId, final String newUid, final long sessionId) throws ElementNotFoundException, IOException {
		return getStoreImpl(projectId, storeType).changeUid(revision.getId(), elementId, newUid);
	}

	@Override
	public StoreElementDTO updateWorkflowData(final long projectId, final Revision revision, final de.galbevo.firstspirit.access.store.Store.Type type,
	                                          final long elementId, final long taskId, final boolean writeLock, final String color,
	                                          final long sessionId) throws ElementNotFoundException, IOException {
		return getStoreImpl(projectId, type).updateWorkflowData(revision.getId(), elementId, taskId, writeLock, color);
	}

	@Override
	public StoreElementDTO insertElement(final Revision revision, final long projectId, final String storeType, final long parentId,
	                                     final StoreElementDTO element, final long insertBeforeThisId, final boolean unifyRefNames,
	                                     final long sessionId) throws ElementNotFoundException, LockedException, WriteLockedException {
		return getStoreImpl(projectId, storeType).insertElement(revision, parentId, element, insertBeforeThisId, unifyRefNames);
	}

	@Override
	public Pair<StoreElementDTO, List<Long>> deleteElement(final Revision revision, final DeleteOperationImpl operation, final long projectId,
	                                                       final String storeType, final long elementId, final long sessionId)
			throws ElementNotFoundException, LockedException {
		final StoreImpl store = getStoreImpl(projectId, storeType);
		final List<Long> deletedIds = new ArrayList<>();
		// The ids are collected before the delete, from the subtree as it is at that point. The
		// element itself is read again afterwards so its state after the delete is returned.
		for (final Long id : store.getChildrenIdIterator(elementId, true)) {
			deletedIds.add(id);
		}
		store.deleteElement(revision.getId(), elementId, false);
		return Pair.create(store.getElement(revision.getId(), elementId, false), deletedIds);
	}

	@Override
	public ServerActionHandle<? extends DeleteProgress, Boolean> deleteSubTreeOnServer(final long projectId,
	                                                                                    final de.galbevo.firstspirit.access.store.Store.Type storeType,
	                                                                                    final long elementId, final boolean ignoreIncomingReferences,
	                                                                                    final boolean ignoreNonChangeablePoolItems, final long sessionId) {
		return startAction(new ServerDeleteAction(getHost(), projectId, storeType, elementId, ignoreIncomingReferences, ignoreNonChangeablePoolItems, sessionId));
	}

	@Override
	public ServerActionHandle<? extends DeleteProgress, Boolean> deleteElementsOnServer(final long projectId,
	                                                                                     final EnumMap<de.galbevo.firstspirit.access.store.Store.Type, List<Long>> elementIds,
	                                                                                     final boolean ignoreIncomingReferences,
	                                                                                     final boolean ignoreNonChangeablePoolItems, final long sessionId) {
		return startAction(new ServerDeleteAction(getHost(), projectId, elementIds, ignoreIncomingReferences, ignoreNonChangeablePoolItems, sessionId));
	}

	@Override
	public ServerActionHandle<? extends DeleteProgress, Boolean> deleteElementsOnServer(final long projectId, final Collection<IDProvider> idProviders,
	                                                                                     final boolean ignoreIncomingReferences,
	                                                                                     final boolean ignoreNonChangeablePoolItems, final long sessionId) {
		return startAction(new ServerDeleteAction(getHost(), projectId, idProviders, ignoreIncomingReferences, ignoreNonChangeablePoolItems, sessionId));
	}

	@Override
	public ServerActionHandle<? extends ReleaseProgress, Boolean> release(final long projectId, final de.galbevo.firstspirit.access.store.Store.Type storeType,
	                                                                       final long startNodeId, final long sessionId, final boolean checkOnly,
	                                                                       final boolean releaseParentPath, final boolean recursive,
	                                                                       final IDProvider.DependentReleaseType dependentType, final String comment) {
		return startAction(new ServerReleaseAction(getHost(), projectId, storeType, startNodeId, sessionId, checkOnly, releaseParentPath, recursive, dependentType, comment));
	}

	@Override
	public ServerActionHandle<? extends ReleaseProgress, Boolean> releaseElementsOnServer(final long projectId, final Collection<IDProvider> elements,
	                                                                                       final long sessionId, final boolean checkOnly,
	                                                                                       final boolean releaseParentPath, final boolean recursive,
	                                                                                       final IDProvider.DependentReleaseType dependentType, final String comment) {
		return startAction(new ServerReleaseAction(getHost(), projectId, elements, sessionId, checkOnly, releaseParentPath, recursive, dependentType, comment));
	}

	@Override
	public List<StoreElementDTO> moveElement(final long sessionId, final Revision revision, final long projectId, final String storeType,
	                                         final long oldParentId, final long elementId, final long newParentId, final long nextSiblingId)
			throws ElementNotFoundException, IOException, RevisionMismatchException, LockedException, WriteLockedException {
		final StoreImpl store = getStoreImpl(projectId, storeType);
		store.moveElement(revision.getId(), oldParentId, newParentId, elementId, nextSiblingId, new MoveOperationImpl());
		// Holds the old parent, then the new parent only when it differs, then the moved element,
		// in that order.
		final List<StoreElementDTO> changed = new ArrayList<>(3);
		changed.add(store.getElement(revision.getId(), oldParentId, false));
		if (newParentId != oldParentId) {
			changed.add(store.getElement(revision.getId(), newParentId, false));
		}
		changed.add(store.getElement(revision.getId(), elementId, false));
		return changed;
	}

	@Override
	public ServerActionHandle<? extends CopyProgress, Boolean> copyElements(final long projectId, final de.galbevo.firstspirit.access.store.Store.Type storeType,
	                                                                         final long targetElementId, final long nextSiblingId,
	                                                                         final long[] copyElementIds, final long sessionId) {
		return startAction(new ServerCopyAction(getHost(), projectId, storeType, targetElementId, nextSiblingId, copyElementIds, sessionId));
	}

	private <T extends de.galbevo.firstspirit.access.ActionProgress> ServerActionHandle<T, Boolean> startAction(
			final de.galbevo.firstspirit.server.action.ServerAction<T, Boolean> action) {
		return getManager(ServerActionManager.class).startServerAction(action);
	}

	// --- release ---

	@Override
	public boolean releaseLock(final Revision revision, final long projectId, final de.galbevo.firstspirit.access.store.Store.Type type, final long elementId) {
		return getStoreImpl(projectId, type).releaseLock(revision.getId(), elementId, true);
	}

	@Override
	public boolean isReleaseLocked(final long projectId, final de.galbevo.firstspirit.access.store.Store.Type store, final long elementId) {
		return getStoreImpl(projectId, store).isReleaseLocked(elementId);
	}

	@Override
	public void releaseUnlock(final long projectId, final de.galbevo.firstspirit.access.store.Store.Type store, final long elementId) {
		getStoreImpl(projectId, store).releaseUnlock(elementId, true);
	}

	@Override
	public StoreElementDTO release(final Revision revision, final long projectId, final de.galbevo.firstspirit.access.store.Store.Type type,
	                               final long elementId, final long sessionId) throws ElementNotFoundException, IOException, LockConflictException {
		final StoreImpl store = getStoreImpl(projectId, type);
		// The release lock must be obtained first, otherwise the release fails with a
		// LockConflictException. The finally block gives the lock back whether or not releasing
		// succeeds.
		if (!store.releaseLock(revision.getId(), elementId, false)) {
			throw new LockConflictException("element is release locked", elementId, type);
		}
		try {
			return store.releaseElement(revision.getId(), elementId, getUserId(sessionId), true);
		} finally {
			store.releaseUnlock(elementId, false);
		}
	}

	@Override
	public List<StoreElementDTO> releaseSubTree(final Revision revision, final long projectId, final de.galbevo.firstspirit.access.store.Store.Type type,
	                                            final long elementId, final long sessionId) throws ElementNotFoundException, IOException, LockConflictException {
		final StoreImpl store = getStoreImpl(projectId, type);
		final List<StoreElementDTO> changed = new ArrayList<>();
		for (final Long id : store.getChildrenIdIterator(elementId, true)) {
			// Each element is released on its own. A conflict on one id aborts the loop, and the
			// elements released before it stay released. Null results are not reported as changed.
			final StoreElementDTO element = release(revision, projectId, type, id, sessionId);
			if (element != null) {
				changed.add(element);
			}
		}
		return changed;
	}

	@Override
	public void releaseStore(final Revision revision, final long projectId, final String storeName, final long sessionId) throws IOException {
		final StoreImpl store = getStoreImpl(projectId, storeName);
		try {
			releaseSubTree(revision, projectId, store.getType(), store.getRootElementId(), sessionId);
		} catch (final ElementNotFoundException | LockConflictException e) {
			// Lookup and lock errors are reported as an IOException, with the original exception
			// kept as the cause.
			throw new IOException("couldn't release " + storeName + " of project " + projectId + " - " + e.getMessage(), e);
		}
	}

	private long getUserId(final long sessionId) {
		try {
			return getManager(SessionManager.class).getUserID(sessionId);
		} catch (final RuntimeException e) {
			// A session whose user can't be resolved doesn't stop the release; the release is done
			// with user id -1.
			return -1;
		}
	}

	@Override
	public void resetProjectStores(final long projectId) {
		// Cached stores and the read-only service of the project are dropped. The next access
		// builds a new store with fresh validators and initial events.
		_stores.keySet().removeIf(key -> key.getKey() == projectId);
		_readOnlyUserServices.remove(projectId);
	}

	// --- deleted elements, history ---

	/** the trash list of a revision: file 1 of type DELETED_NODE in the revision of the delete */
	private static final long DELETED_NODE_FILE_ID = 1L;

	@Override
	public List<DeletedElementsInfo> getDeletedNodes(final long projectId, final long startRevisionId, final int resultCount,
	                                                 final Filter<ElementInfo> filter) throws IOException {
		final RepositoryManager repository = getManager(RepositoryManager.class);
		// A negative start revision searches from the newest revision on.
		final long start = startRevisionId < 0 ? Long.MAX_VALUE : startRevisionId;
		final List<DeletedElementsInfoImpl> infos = new ArrayList<>();
		for (final de.galbevo.storage.File file : repository.listNearestFiles(projectId, start, DELETED_NODE_FILE_ID, Types.DELETED_NODE)) {
			for (final Revision revision : repository.getRevisions(projectId, file, start, 0, Filter.Util.<Revision>acceptAll())) {
				final DeletedElementsInfoImpl info = readDeletedInfo(repository, projectId, revision.getId());
				// The same revision can be reached through several files, so each revision id is
				// kept only once.
				if (info != null && infos.stream().noneMatch(known -> known.getRevisionId() == info.getRevisionId())) {
					infos.add(info);
				}
			}
		}
		// newest first
		infos.sort((a, b) -> Long.compare(b.getRevisionId(), a.getRevisionId()));
		final List<DeletedElementsInfo> result = new ArrayList<>();
		for (final DeletedElementsInfoImpl info : infos) {
			if (filter != null) {
				// The filter removes elements from the info itself, and an info with nothing left
				// is not returned. A resultCount of 0 or less means no limit.
				info.getDeletedElements().removeIf(element -> !filter.accept(element));
			}
			if (!info.getDeletedElements().isEmpty()) {
				result.add(info);
				if (resultCount > 0 && result.size() >= resultCount) {
					break;
				}
			}
		}
		return result;
	}

	private static DeletedElementsInfoImpl readDeletedInfo(final RepositoryManager repository, final long projectId, final long revisionId)
			throws IOException {
		final String content = repository.getContentString(projectId, revisionId, Types.DELETED_NODE, DELETED_NODE_FILE_ID);
		return content != null ? DeletedElementsInfoImpl.valueOf(content) : null;
	}

	@Override
	public ElementInfo getDeletedElement(final long projectId, final long elementId) throws IOException {
		// getDeletedNodes returns the newest delete first, so the most recent trash entry for the
		// id wins. The result is null when the id is in no trash list.
		for (final DeletedElementsInfo info : getDeletedNodes(projectId, -1, 0, null)) {
			for (final ElementInfo element : info.getDeletedElements()) {
				if (element.getNodeId() == elementId) {
					return element;
				}
			}
		}
		return null;
	}

	@Override
	public void removeDeletedInfo(final long projectId, final long elementId) throws IOException {
		final RepositoryManager repository = getManager(RepositoryManager.class);
		for (final DeletedElementsInfo info : getDeletedNodes(projectId, -1, 0, null)) {
			final DeletedElementsInfoImpl deleted = (DeletedElementsInfoImpl) info;
			// Every trash list that holds the id is changed, not just the newest one.
			if (deleted.getDeletedElements().removeIf(element -> element.getNodeId() == elementId)) {
				// written back like a restore does: an empty list removes the trash file
				final de.galbevo.storage.File file = repository.getFile(projectId, deleted.getRevisionId(), Types.DELETED_NODE, DELETED_NODE_FILE_ID);
				if (deleted.getDeletedElements().isEmpty()) {
					repository.deleteFile(projectId, file);
				} else {
					repository.setContent(projectId, file, deleted.toString());
				}
			}
		}
	}

	@Override
	public List<Revision> getHistory(final long projectId, final String storeName, final long elementId, final long revisionId, final long minTime,
	                                 final int maxCount, final Filter<Revision> filter) throws IOException {
		return getStoreImpl(projectId, storeName).getHistory(elementId, revisionId, minTime, maxCount, filter);
	}

	@Override
	public ServerActionHandle<RevertProgressImpl, Boolean> revert(final long sessionId, final long projectId,
	                                                              final de.galbevo.firstspirit.access.store.Store.Type storeType, final long elementId,
	                                                              final long revisionId, final EnumSet<IDProvider.RevertType> ignoreRevertTypes,
	                                                              final boolean ignoreMissingReferencedObjects, final boolean recursive,
	                                                              final boolean checkOnlyMode) throws ElementNotFoundException, WriteLockedException {
		return startAction(new ServerRevertAction(getHost(), sessionId, projectId, elementId, storeType, revisionId, recursive, ignoreRevertTypes,
				ignoreMissingReferencedObjects, checkOnlyMode));
	}

	@Override
	public void revert(final long sessionId, final Revision revision, final long projectId, final String storeName, final long elementId,
	                   final Revision oldRevision, final boolean recursive, final EnumSet<IDProvider.RevertType> ignoreRevertTypes)
			throws ElementNotFoundException, IOException, LockedException, WriteLockedException {
		final StoreImpl store = getStoreImpl(projectId, storeName);
		// With recursive set, each id from the subtree iterator is reverted in turn against the
		// same old revision.
		if (recursive) {
			for (final Long id : store.getChildrenIdIterator(elementId, true)) {
				store.revert(revision, id, oldRevision, ignoreRevertTypes);
			}
		} else {
			store.revert(revision, elementId, oldRevision, ignoreRevertTypes);
		}
	}

	@Override
	public Set<Long> getUsedIds(final long projectId, final String storeName, final boolean includeDeleted) throws ElementNotFoundException, IOException {
		return getUsedIds(getStoreImpl(projectId, storeName), -1, includeDeleted);
	}

	@Override
	public Set<Long> getDeletedIds(final long projectId, final String storeName) throws ElementNotFoundException, IOException {
		final StoreImpl store = getStoreImpl(projectId, storeName);
		// Deleted ids are those present in the store but not reachable from the root.
		final Set<Long> deleted = getUsedIds(store, -1, true);
		deleted.removeAll(getUsedIds(store, -1, false));
		return deleted;
	}

	@Override
	public Set<Long> getUsedIds(final long projectId, final String storeName, final Revision revision, final boolean includeDeleted)
			throws ElementNotFoundException, IOException {
		return getUsedIds(getStoreImpl(projectId, storeName), revision.getId(), includeDeleted);
	}

	/** ids reachable from the root; with deleted elements, also those whose parent link was reset */
	private static Set<Long> getUsedIds(final StoreImpl store, final long revisionId, final boolean includeDeleted) throws ElementNotFoundException {
		final Set<Long> ids = new HashSet<>();
		final LinkedList<Long> queue = new LinkedList<>();
		queue.add(store.getRootElementId());
		while (!queue.isEmpty()) {
			final long id = queue.removeFirst();
			// An id already seen is not expanded again. A child listed twice therefore can't make
			// the walk revisit a subtree or loop.
			if (ids.add(id)) {
				queue.addAll(store.getElement(revisionId, id, false).getIdChildren());
			}
		}
		if (includeDeleted) {
			// Deleted elements are not linked below the root, so they are found only by iterating
			// the whole store.
			for (final StoreElementDTO element : store.getStoreIterator()) {
				ids.add(element.getId());
			}
		}
		return ids;
	}

	@Override
	public StoreElementDTO clone(final Revision revision, final long projectId, final de.galbevo.firstspirit.access.store.Store.Type type,
	                             final long elementId, final long newParentId, final Revision oldRevision) throws ElementNotFoundException, IOException {
		return getStoreImpl(projectId, type).clone(revision, elementId, newParentId, oldRevision);
	}

	@Override
	public ServerActionHandle<RestoreProgressImpl, Boolean> restore(final long sessionId, final long projectId,
	                                                                final de.galbevo.firstspirit.access.store.Store.Type storeType, final long parentId,
	                                                                final ElementInfo elementInfo, final boolean restoreParentIfNecessary,
	                                                                final boolean ignoreMissingReferencedObjects, final boolean checkOnlyMode)
			throws ElementNotFoundException, WriteLockedException {
		return startAction(new ServerRestoreAction(getHost(), sessionId, projectId, storeType, parentId, elementInfo, restoreParentIfNecessary,
				ignoreMissingReferencedObjects, checkOnlyMode));
	}

	@Override
	public StoreElementDTO restore(final long sessionId, final Revision revision, final long projectId, final String storeName, final long parentId,
	                               final ElementInfo elementInfo) throws ElementNotFoundException, IOException, LockedException, WriteLockedException {
		final StoreImpl store = getStoreImpl(projectId, storeName);
		store.restore(revision, parentId, elementInfo);
		return store.getElement(revision.getId(), elementInfo.getNodeId(), false);
	}

	@Override
	public NodeCreationInfo[] getNodeCreationInfo(final long projectId, final long... ids) throws IOException {
		// Node creation info is always read from the page store.
		return getStoreImpl(projectId, PAGE_STORE).getNodeCreationInfo(ids);
	}

	// --- locks, state ---

	@Override
	public void lockElement(final long sessionId, final de.galbevo.firstspirit.access.store.Store.Type type, final long storeElementId,
	                        final Revision revision, final boolean checkWriteLocks, final boolean checkObjectWriteLock)
			throws IOException, ElementNotFoundException, RevisionMismatchException, LockedException, WriteLockedException {
		final Session session = getLockSession(sessionId);
		final StoreElementDTO element = getStoreImpl(session.getProjectId(), type).getElement(-1, storeElementId, false);
		// The element's own write lock is checked only when checkObjectWriteLock is set. The
		// element is read with revision id -1.
		if (checkObjectWriteLock && isWriteLocked(element)) {
			throw new WriteLockedException(storeElementId);
		}
		getManager(LockManager.class).lock(new StoreElementLockEntry(session.getProjectId(), storeElementId, sessionId, session.getUser().getId(), type));
	}

	@Override
	public void unlockElement(final long sessionId, final de.galbevo.firstspirit.access.store.Store.Type type, final long elementId)
			throws IOException, ElementNotFoundException {
		final Session session = getLockSession(sessionId);
		getManager(LockManager.class).unlock(new StoreElementLockEntry(session.getProjectId(), elementId, sessionId, session.getUser().getId(), type));
	}

	@Override
	public Map<Long, Long> lockSubTree(final long sessionId, final de.galbevo.firstspirit.access.store.Store.Type type, final long storeElementId,
	                                   final Revision revision, final boolean checkWriteLocks, final boolean checkObjectWriteLock)
			throws IOException, ElementNotFoundException, RevisionMismatchException, LockedException, WriteLockedException {
		final Session session = getLockSession(sessionId);
		final StoreImpl store = getStoreImpl(session.getProjectId(), type);
		final Map<Long, Long> locked = new HashMap<>();
		try {
			for (final Long id : store.getChildrenIdIterator(storeElementId, true)) {
				final StoreElementDTO element = store.getElement(-1, id, false);
				// The start element of the subtree is tested with checkObjectWriteLock, and all
				// descendants with checkWriteLocks.
				if ((id == storeElementId ? checkObjectWriteLock : checkWriteLocks) && isWriteLocked(element)) {
					throw new WriteLockedException(id);
				}
				getManager(LockManager.class).lock(new StoreElementLockEntry(session.getProjectId(), id, sessionId, session.getUser().getId(), type));
				// Maps each locked id to the revision id the element had when it was locked.
				locked.put(id, element.getRevisionId());
			}
		} catch (final LockedException | WriteLockedException | RuntimeException e) {
			for (final Long id : locked.keySet()) {
				unlockElement(sessionId, type, id);
			}
			throw e;
		}
		return locked;
	}

	@Override
	public List<Long> unlockSubTree(final long sessionId, final de.galbevo.firstspirit.access.store.Store.Type type, final long elementId)
			throws IOException, ElementNotFoundException {
		final Session session = getLockSession(sessionId);
		final List<Long> unlocked = new ArrayList<>();
		for (final Long id : getStoreImpl(session.getProjectId(), type).getChildrenIdIterator(elementId, true)) {
			unlockElement(sessionId, type, id);
			unlocked.add(id);
		}
		return unlocked;
	}

	private Session getLockSession(final long sessionId) {
		final Session session = getManager(SessionManager.class).getSession(sessionId);
		// Locks belong to the session's project. A session that doesn't exist or isn't bound to a
		// project is rejected before any lock is touched.
		if (session == null || !session.isBoundToProject()) {
			throw new IllegalStateException("session " + sessionId + " is not bound to a project");
		}
		return session;
	}

	private static boolean isWriteLocked(final StoreElementDTO element) {
		// Only the exact attribute value "1" counts as write locked; a missing attribute reads as
		// not locked.
		return "1".equals(element.getNode().getAttribute("writeLock"));
	}

	@Override
	public List<LockEntry> getLockedObjects(final long projectId) {
		return getManager(LockManager.class).getLockedObjects(projectId, 0, LockManager.LockType.STORE_ELEMENT);
	}

	@Override
	public List<LockEntry> getLockedObjectsForProject(final long projectId) {
		return getManager(LockManager.class).getLockedObjects(projectId, 0);
	}

	@Override
	public List<Long> getUnreleasedElements(final long projectId, final de.galbevo.firstspirit.access.store.Store.Type type) {
		final StoreImpl store = getStoreImpl(projectId, type);
		final List<Long> result = new ArrayList<>();
		for (final StoreElementDTO element : store.getStoreIterator()) {
			// An element counts as unreleased when it was never released or its release revision
			// is older than its current revision. Revision 12 with release 10 is unreleased; with
			// release 12 it is released. Deleted elements are skipped.
			if (!isDeleted(store, element) && (!element.hasReleaseRevisionId() || element.getReleaseRevisionId() < element.getRevisionId())) {
				result.add(element.getId());
			}
		}
		return result;
	}

	@Override
	public void checkInternalState(final long projectId, final de.galbevo.firstspirit.access.store.Store.Type storename) throws IllegalStateException {
		getStoreImpl(projectId, storename).checkInternalState();
	}

	@Override
	public void checkInternalState(final long projectId, final de.galbevo.firstspirit.access.store.Store.Type storename, final long elementId)
			throws IllegalStateException {
		getStoreImpl(projectId, storename).checkInternalState(elementId);
	}

	@Override
	public boolean isDocumentGroupsLicensed() {
		return getManager(LicenseManager.class).isFeatureLicensed("documentgroups");
	}

	@Override
	public Pair<long[], long[]> getTemplateIdMapping(final long projectId) {
		return getStoreImpl(projectId, TEMPLATE_STORE).getTemplateIds();
	}
}
