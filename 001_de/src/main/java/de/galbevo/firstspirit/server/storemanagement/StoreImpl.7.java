package de.galbevo.firstspirit.server.storemanagement;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.Lockable;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.StoreEvent;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.UniqueAttribute;
import de.galbevo.storage.File;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class StoreImpl implements Store, Validator.ValidatorHost {

    private static final Class<?> LOGGER = StoreImpl.class;
    private final long _projectId;
    private final String _storeType;
    private final de.galbevo.firstspirit.access.store.Store.Type _type;
    private final ServerRepositoryManager _repositoryManager;
    private final Cache<Long, StoreElementDTO> _currentElementCache;
    private final Set<Validator> _validators;
    private final Map<IDProvider.UidType, ReferenceNameValidator> _type2referenceNameValidator;
    private final Cache<Long, ReentrantLockWrapper> _storeLocks;
    private final ConcurrentMap<Long, Collection<Long>> _releaseDependencies;
    private final LockCache _releaseLocks;

    private static final class MultipleLockable implements Lockable {

        private final Lockable[] _lockables;

        private MultipleLockable(Lockable[] lockables) {
            _lockables = lockables;
        }

        @Override
        public void acquire() {
            // Locks are taken in array order, so the caller's ordering decides lock order.
            for (Lockable lockable : _lockables) {
                lockable.acquire();
            }
        }

        @Override
        public void release() {
            for (Lockable lockable : _lockables) {
                lockable.release();
            }
        }
    }

    private void elementStructured(long revId, boolean release, StoreElementDTO element) {
        enqueueEvent(revId, element, element.getParent(), -1, StoreEvent.Operation.STRUCTURE_CHANGED, release, null);
    }

    private void elementInserted(long revId, StoreElementDTO parent, StoreElementDTO element,
                                 boolean release) {
        // Refreshes are queued only for the current store, parent first. A release insert only
        // queues the event.
        if (!release) {
            if (parent != null) {
                enqueueRefresh(parent, false);
            }
            enqueueRefresh(element, false);
        }
        // A null parent is reported as parent id -1.
        enqueueEvent(revId, element, parent != null ? parent.getId() : -1L, -1L, StoreEvent.Operation.ELEMENT_INSERTED,
            release, null);
    }

    private void enqueueRefresh(StoreElementDTO element, boolean release) {
        getRefreshQueue().offer(Pair.create(element, release));
    }

    /**
     * The cached wrapper is looked up before the cache entry is undeleted. If none was cached,
     * only the cache is restored and nothing is refreshed.
     */
    private void _refreshElement(StoreElementDTO element, boolean release) {
        DefaultStoreRoot store = getAccessStore(release);
        DefaultStoreElement defaultStoreElement = store.getStoreElementIfCached(element.getId());
        store.undeleteElementFromCache(store.getType(), element);
        if (defaultStoreElement != null) {
            defaultStoreElement.refresh(element, true, true);
        }
    }

    /**
     * Resolves against the latest revision and rethrows IOException as the unchecked
     * DataAccessException.
     */
    Long getIdForUid(final String uid, Type storageType) {
        try {
            long revisionId = _repositoryManager.getLatestRevision(_projectId).getId();
            return getIdForUid(uid, storageType, revisionId);
        } catch (IOException e) {
            throw new DataAccessException(e);
        }
    }

    /**
     * A ui file holds "<id>\n<flag>". "\n-" returns null at once. "\n-1" forces a check against
     * the current and release elements. Any other flag, such as "\n1" or "\nR", returns the id
     * directly. For example "42\n1" yields 42, and "42\n-1" is rewritten to "42\nR" or "42\n-"
     * before 42 or null is returned.
     */
    private Long getIdForUid(String uid, Type storageType, long revisionId) throws IOException {
        String uiFileContent = readUiFile(storageType, uid, revisionId);
        if (uiFileContent != null) {
            if (uiFileContent.endsWith("\n-")) { // mapping is ignored
                return null;
            }

            long nodeId = getIdFromUiFile(uiFileContent);
            if (!uiFileContent.endsWith("\n-1")) {
                return nodeId;
            }

            // mapping has to be checked against current and release
            StoreElementDTO currentDTO = null;
            StoreElementDTO releaseDto = null;
            try {
                currentDTO = loadStoreElement(_repositoryManager, null, revisionId, nodeId);
                // Release revision -1 means never released, so no release element is looked up.
                if (currentDTO.getReleaseRevisionId() != -1) {
                    releaseDto =
                            loadReleaseElement(_repositoryManager, null, _repositoryManager.getRevision(_projectId, revisionId).getId(), currentDTO);
                }
            } catch (ElementNotFoundException e) {
                // ignore
            }

            // The mapping is kept only if the release element exists and is not deleted (parent
            // -1). It is rewritten at the current element's revision, not at revisionId.
            if (isReleaseSupported() && releaseDto != null
                && releaseDto.getParent() != -1) { // release element not deleted
                // release present: keep mapping for release
                writeUiFile(nodeId, "\nR", storageType, uid, currentDTO.getRevisionId());
                return nodeId;
            } else if (currentDTO != null) {
                // current only: ignore mapping
                writeUiFile(nodeId, "\n-", storageType, uid, currentDTO.getRevisionId());
                return null;
            } else {
                // When neither element is found, the file is left unchanged and null is returned.
                Logging.logWarning("uid '" + uid + "' (" + storageType + ") maps to unknown id " + nodeId, LOGGER);
            }
        }
        return null;
    }

    private long getIdByUniqueIdentifier(long revisionId, String uid,
                                         de.galbevo.firstspirit.access.store.IDProvider.UidType uidType)
        throws ElementNotFoundException {
        try {
            // UidType to storage type
            final Long id = getIdForUid(uid, uidType.getType(), revisionId);
            if (id == null) {
                StringBuilder sb = new StringBuilder();
                sb.append("Element with unique identifier '").
                    append(uid).append("' not found for revision ").append(revisionId).
                    append(" (current ").append(_storeType).append(')');
                // The archived hint is only added to the message, and the lookup still fails with
                // element id -1.
                if (isArchivedRevision(revisionId)) {
                    sb.append(", revision ").append(revisionId).append(" is archived!");
                }
                final String message = sb.toString();
                throw new ElementNotFoundException(getProjectId(), getType(), -1, false, message);
            }
            return id;
        } catch (IOException e) {
            throw new DataAccessException("couldn't get id by uid '" + uid + "', " + uidType, e);
        }
    }

    private long getIdFromUiFile(String uiFileContent) {
        // Text before the first newline is the id. Without a newline and with assertions off,
        // substring throws StringIndexOutOfBoundsException. A non-numeric prefix throws
        // NumberFormatException.
        int i = uiFileContent.indexOf('\n');
        assert i != -1 : "Illegal ui file content: '" + uiFileContent + '\'';
        return Long.parseLong(uiFileContent.substring(0, i));
    }

    void saveUniqueIdentifier(long revisionId, StoreElementDTO dto) throws IOException {
        if (isUniqueIdentifierSupported(dto)) {
            UniqueAttribute ua = getUniqueAttribute(dto);
            String uid = ua != null ? ua.getUid(dto) : null;
            // A supported tag without a uid value is an error, so the method logs and throws
            // instead of writing a mapping.
            if (uid == null) {
                final String msg = "missing unique identifier attribute '" +
                    (ua != null ? ua.getUidAttributeName() : "[no attribute]") + "' for node '" + dto.getNode() + '\'';
                Logging.logError(msg, StoreImpl.class);
                throw new IllegalStateException(msg);
            }
            String oldUiContent = readUiFile(ua.getStorageType(), uid, revisionId);
            String newUidContent = dto.getId() + "\n1";
            // Skips the write when the file already holds "<id>\n1".
            if (!newUidContent.equals(oldUiContent)) {
                writeUiFile(dto.getId(), "\n1", ua.getStorageType(), uid,
                    revisionId
                );
            }
        }
    }

    public static void saveUniqueIdentifier(RepositoryManager repositoryManager, long projectId,
                                            RevisionImpl revision, StoreNode node) throws IOException {
        if (isUniqueIdentifierSupported(node)) {
            UniqueAttribute ua = getUniqueAttribute(node);
            String attribute = ua != null ? ua.getUid(node) : null;
            if (attribute == null) {
                final String msg = "missing unique identifier attribute '" +
                    (ua != null ? ua.getUidAttributeName() : "[no attribute]") + "' for node '" + node + '\'';
                Logging.logError(msg, StoreImpl.class);
                throw new IllegalStateException(msg);
            }

            // Unlike the instance variant, this always writes the file without comparing to
            // existing content.
            Type type = Type.createType(ua.getStorageType(), attribute);
            File file = repositoryManager.getCreateFile(projectId, revision, type, 1L);
            repositoryManager.setContent(projectId, file, node.getId() + "\n1");
        }
    }

    private void invalidateOldUniqueIdentifier(long revisionId, StoreElementDTO oldElementDTO,
                                               StoreElementDTO newElementDTO) throws IOException {
        if (isUniqueIdentifierSupported(oldElementDTO)) {
            UniqueAttribute ua = getUniqueAttribute(oldElementDTO);
            if (ua != null) {
                String oldUid = ua.getUid(oldElementDTO.getNode());
                String newUid = ua.getUid(newElementDTO.getNode());
                // Only a changed uid invalidates the old mapping. The old uid becomes "R" while
                // the released version still carries it, otherwise "-".
                if (!oldUid.equals(newUid)) {
                    // uid changed: the old mapping has to be invalidated

                    // prüfen: released?
                    if (isReleaseSupported() && oldElementDTO.getReleaseRevisionId() != -1) {
                        // get releases
                        StoreElementDTO releaseElement;
                        // A missing release element is logged and treated like an overwritten uid.
                        try {
                            releaseElement = loadXmReleaseElement(_repositoryManager, null, oldElementDTO);
                        } catch (ElementNotFoundException e) {
                            Logging.logWarning("release element not found to free uid during release of element=" +
                                oldElementDTO.getId() + ", revision=" + revisionId + ", store=" + getType() +
                                ", project=" + getProjectId(), LOGGER);
                            releaseElement = null;
                        }

                        if (releaseElement == null) {
                            // release not found -> forget uid
                            writeUiFile(oldElementDTO.getId(), "\n-", ua.getStorageType(), oldUid, revisionId);
                        } else if (oldUid.equals(ua.getUid(releaseElement))) {
                            // release still has the old uid -> keep mapping for release
                            writeUiFile(oldElementDTO.getId(), "\nR", ua.getStorageType(), oldUid, revisionId);
                        } else {
                            // overwritten
                            // forget uid
                            writeUiFile(oldElementDTO.getId(), "\n-", ua.getStorageType(), oldUid, revisionId);
                        }
                    } else {
                        // not released -> forget uid
                        writeUiFile(oldElementDTO.getId(), "\n-", ua.getStorageType(), oldUid, revisionId);
                    }
                }
            }
        }
    }

    void deleteUniqueIdentifier(long revisionId, StoreElementDTO dto, boolean couldBeReachableInRelease)
        throws IOException {
        UniqueAttribute uniqueAttribute = getUniqueAttribute(dto);
        if (uniqueAttribute != null) {
            String uid = uniqueAttribute.getUid(dto.getNode());
            if (uid != null) {
                de.galbevo.firstspirit.access.store.IDProvider.UidType uidType = uniqueAttribute.getUidType();
                try {
                    long mappedId = getIdByUniqueIdentifier(revisionId, uid, uidType);
                    // A mapping that points at another id is left untouched, so deleting this
                    // element never frees a uid another element owns.
                    if (mappedId != dto.getId()) {
                        // wird anderem nodeId zugeordnet -> nicht das uid löschen!
                        Logging.logWarning("uid mapping " + uid + '/' + uidType + " (rev=" + revisionId + ") to id " + mappedId +
                            " found but has to be id " + dto.getId() + " => do not delete uid mapping!", LOGGER);
                    } else {
                        // mapped to this node -> keep for release or ignore
                        if (isReleaseSupported() && dto.getReleaseRevisionId() != -1 && couldBeReachableInRelease) {
                            // only when element could be reachable in release
                            writeUiFile(dto.getId(), "\nR", uniqueAttribute.getStorageType(), uid,
                                revisionId);
                        } else {
                            writeUiFile(dto.getId(), "\n-", uniqueAttribute.getStorageType(), uid,
                                revisionId);
                        }
                    }
                } catch (ElementNotFoundException e) {
                    // uid isn't used
                    Logging.logWarning("uid mapping " + uid + '/' + uidType + " (rev=" + revisionId + ") not found!", LOGGER);
                }
            }
        }
    }

    de.galbevo.firstspirit.access.store.Store.Type getType() {
        return _type;
    }

    /**
     * Per thread, this holds a nesting counter, the pending refreshes (element plus release flag)
     * and the pending events. Enqueuing asserts that the counter is above zero.
     */
    private final ThreadLocal<Pair<Integer, Pair<Queue<Pair<StoreElementDTO, Boolean> >, Queue<Event> > > >
        _refreshQueue = ThreadLocal.withInitial(() -> Pair.create(0, Pair.create(new LinkedList<Pair<StoreElementDTO, Boolean>>(),
        new LinkedList<Event>())));

    /**
     * Each call must be matched by exactly one unuseRefreshQueue, otherwise the queued refreshes
     * and events of this thread are never processed.
     */
    private void useRefreshQueue() {
        Pair<Integer, Pair<Queue<Pair<StoreElementDTO, Boolean>>, Queue<Event>>> queueRef = _refreshQueue.get();
        queueRef.setKey(queueRef.getKey() + 1);
    }

    private Queue<Pair<StoreElementDTO, Boolean>> getRefreshQueue() {
        Pair<Integer, Pair<Queue<Pair<StoreElementDTO, Boolean>>, Queue<Event>>> queueRef = _refreshQueue.get();
        assert queueRef.getKey() > 0 : "no refresh-queue created!";
        return queueRef.getValue().getKey();
    }

    private Queue<Event> getEventQueue() {
        Pair<Integer, Pair<Queue<Pair<StoreElementDTO, Boolean>>, Queue<Event>>> queueRef = _refreshQueue.get();
        assert queueRef.getKey() > 0 : "no event-queue created!";
        return queueRef.getValue().getValue();
    }

    /**
     * Only the outermost call (counter 1) drains the queues, and every refresh runs before any
     * event is fired. For example use, use, unuse leaves the counter at 1 with nothing processed;
     * the next unuse refreshes, fires and drops it to 0. The counter is still 1 while draining, so
     * the queue asserts still pass.
     */
    private void unuseRefreshQueue() {
        Pair<Integer, Pair<Queue<Pair<StoreElementDTO, Boolean>>, Queue<Event>>> queueRef = _refreshQueue.get();
        int counter = queueRef.getKey();
        assert counter > 0 : "refresh-queue already cleared!";
        if (counter == 1) {
            Queue<Pair<StoreElementDTO, Boolean>> dtos = queueRef.getValue().getKey();
            for (Pair<StoreElementDTO, Boolean> dto : dtos) {
                _refreshElement(dto.getKey(), dto.getValue());
            }
            dtos.clear();

            Queue<Event> events = queueRef.getValue().getValue();
            for (Event event : events) {
                getEventManager().fireEvent(event);
            }
            events.clear();
        }
        queueRef.setKey(counter - 1);
    }

    void checkInternalState() throws IllegalStateException {
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("checking caches for " + _storeType + ", project " + _projectId, LOGGER);
        }
        // Each cached id must still load from the latest revision, which is fetched again for
        // every id.
        Iterator<Long> it = _currentElementCache.keys();
        while (it.hasNext()) {
            Long id = it.next();
            try {
                loadStoreElement(_repositoryManager, null,
                    _repositoryManager.getLatestRevision(_projectId).getId(), id);
            } catch (ElementNotFoundException e) {
                throw new IllegalStateException("element " + e.getElementId() + " cached but couldn't be found!", e);
            } catch (IOException e) {
                throw new DataAccessException(e);
            }
        }
        for (Validator validator : _validators) {
            validator.checkInternalState();
        }
    }

    void checkInternalState(long id) throws IllegalStateException {
        try {
            StoreElementDTO current = getElement(id, false);
            if (current == null) {
                throw new IllegalStateException("current element (id=" + id + ") not found!");
            }
            // Every child must exist in the same view and name this element as parent. A missing
            // release element skips the release check.
            for (Long childId : current.getIdChildren()) {
                StoreElementDTO child = getElement(childId, false);
                if (child == null) {
                    throw new IllegalStateException(
                        "current element (id=" + id + ") has unknown child (id=" + childId + ')');
                }
                if (child.getParent() != id) {
                    throw new IllegalStateException("current element (id=" + id + ") has child (id=" + childId +
                        ") with wrong parent (id=" + child.getParent() + ')');
                }
            }

            StoreElementDTO released = getElement(id, true);
            if (released != null) {
                for (Long childId : released.getIdChildren()) {
                    StoreElementDTO child = getElement(childId, true);
                    if (child == null) {
                        throw new IllegalStateException(
                            "release element (id=" + id + ") has unknown child (id=" + childId + ')');
                    }
                    if (child.getParent() != id) {
                        throw new IllegalStateException("release element (id=" + id + ") has child (id=" + childId +
                            ") with wrong parent (id=" + child.getParent() + ')');
                    }
                }
            }
        } catch (ElementNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    void removeAllValidators() {
        _validators.clear();
        _type2referenceNameValidator.clear();
    }


    /*
     * Unique identifier METHODS
     */

    /**
     * unique identifier lookup support
     *
     * @param dto dto to check
     * @return true if uid lookup is supported, otherwise false
     */
    public static boolean isUniqueIdentifierSupported(StoreElementDTO dto) {
        return getUniqueAttribute(dto) != null;
    }

    /**
     * unique identifier lookup support
     *
     * @param node node to check
     * @return true if uid lookup is supported, otherwise false
     */
    private static boolean isUniqueIdentifierSupported(StoreNode node) {
        return getUniqueAttribute(node) != null;
    }

    /**
     * get unique attribute declaration for a store element dto
     *
     * @param dto store element
     * @return unique attribute interface
     */
    public static UniqueAttribute getUniqueAttribute(StoreElementDTO dto) {
        return getUniqueAttribute(dto.getNode().getTag());
    }

    /**
     * get unique attribute declaration for a store node
     *
     * @param node store node
     * @return unique attribute interface
     */
    private static UniqueAttribute getUniqueAttribute(StoreNode node) {
        return getUniqueAttribute(node.getTag());
    }

    /**
     * return unique attribute decl for type
     *
     * @param tag store element tag
     * @return unique attribute interface
     */
    public static UniqueAttribute getUniqueAttribute(String tag) {
        // A tag with no entry yields null, which makes uid lookup unsupported for that element.
        return AccessImplUtil.UNIQUE_ATTRIBUTES.get(tag);
    }

    /*
     * Lock Methods
     */

    Lockable lock(long... ids) {
        // This sorts the caller's array in place. A global ascending order makes threads locking
        // overlapping id sets acquire them in the same sequence.
        Arrays.sort(ids); // needed to avoid deadlocks
        Lockable[] lockables = new Lockable[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // The wrapper returned by setIfAbsent is the one locked, not necessarily the newly
            // built one.
            lockables[i] =
                _storeLocks.setIfAbsent(ids[i], new ReentrantLockWrapper(ids[i], getProjectId(), getStoreType()));
        }
        MultipleLockable result = new MultipleLockable(lockables);
        result.acquire();
        return result;
    }

    Lockable lock(long id) {
        ReentrantLockWrapper lock = _storeLocks.setIfAbsent(id, new ReentrantLockWrapper(id, getProjectId(),
            getStoreType()));
        lock.acquire();
        return lock;
    }

    /**
     * Acquires the release lock of an element and, if requested, the release locks of its dependent elements.
     *
     * @param revisionId revision
     * @param id         element id
     * @param dependent  whether the locks of dependent elements are acquired too
     * @return acquired or not
     */
    public boolean releaseLock(final long revisionId, final long id, final boolean dependent) {
        try {
            final ReentrantLock lock = _releaseLocks.get(id);
            // On success the element lock stays held after returning true, and the caller owns it
            // and any sub-locks. Waiting is bounded to 5000 ms so a busy lock yields false rather
            // than blocking.
            if (lock.tryLock(5000, TimeUnit.MILLISECONDS)) { // prevent deadlock
                // Dependencies are computed and sub-locks taken only the first time an id is
                // locked with dependent set. While an entry exists for the id, a later call only
                // takes the element lock. The set is registered before it is filled and is filled
                // in place.
                if (dependent && !_releaseDependencies.containsKey(id)) { // don't add sub-locks of dependent locks!
                    // build transitive sub-lock list
                    final Collection<Long> dependentIds = new TreeSet<Long>();
                    _releaseDependencies.put(id, dependentIds);
                    try {
                        // NOT getElement(long) because of possible
                        // invisible elements
                        StoreElementDTO element = getElement(revisionId, id, false);
                        // A negative release parent encodes state. -1 means none, and other
                        // negatives carry the negated original parent, which is locked only if
                        // invisible in release. For example -17 that is invisible locks 17. An
                        // unchanged parent locks no parent at all.
                        long lastReleaseParent =
                                getReleaseParent(_repositoryManager, null, revisionId, id, element, null).getKey();
                        long currentParentId;
                        if (lastReleaseParent != (currentParentId = element.getParent())) {
                            long updateLastReleaseParent = -1;
                            if (lastReleaseParent < 0) {
                                // negative release parent: add original parent only if invisible in release
                                if (isInvisibleInRelease(lastReleaseParent)) {
                                    updateLastReleaseParent = -lastReleaseParent;
                                }
                            } else {
                                // otherwise always update
                                updateLastReleaseParent = lastReleaseParent;
                            }
                            // Filters out -1, which is left when the negative parent is visible in
                            // release.
                            if (updateLastReleaseParent > 0) {
                                dependentIds.add(updateLastReleaseParent);
                            }
                            dependentIds.add(currentParentId);
                        }
                        List<Long> lastReleaseChildren =
                                getReleaseChildren(_repositoryManager, null, revisionId, id, element, null).getKey();
                        List<Long> currentIdChildren = element.getIdChildren();
                        if (lastReleaseChildren.isEmpty() && currentIdChildren.isEmpty()) {
                            // childlist stays empty -> nothing to lock!
                        } else {
                            // Entries for children still present are removed below, so the keys
                            // left afterwards are exactly the children that disappeared since the
                            // last release. Only key presence is tested.
                            Map<Long, Integer> id2Pos = new HashMap<Long, Integer>();
                            for (int i = 0; i < lastReleaseChildren.size(); i++) {
                                id2Pos.put(lastReleaseChildren.get(i), i);
                            }
                            for (Long childId : currentIdChildren) {
                                Integer oldPos = id2Pos.remove(childId);
                                try {
                                    long childsLastReleaseParent =
                                            getReleaseParent(_repositoryManager, null, revisionId, childId, null, null).getKey();
                                    // A new child is locked itself together with its release
                                    // parent when that is non-negative. Negative parents other
                                    // than -1 go through reinsertReleaseLock, and -1 adds nothing
                                    // more.
                                    if (oldPos == null) {
                                        // new child
                                        dependentIds.add(childId); // structure-lock
                                        StoreElementDTO currentChildDTO = getElement(revisionId, childId, false);
                                        if (childsLastReleaseParent < 0) {
                                            if (childsLastReleaseParent != -1) {
                                                reinsertReleaseLock(dependentIds, childsLastReleaseParent, revisionId,
                                                    childId, currentChildDTO);
                                            }
                                        } else {
                                            dependentIds.add(childsLastReleaseParent); // release-parent: structure-lock
                                        }
                                    } else {
                                        // child already in last release
                                        if (childsLastReleaseParent < 0) {
                                            StoreElementDTO childDTO = getElement(revisionId, childId, false);
                                            reinsertReleaseLock(dependentIds, childsLastReleaseParent, revisionId,
                                                childId, childDTO);
                                        }
                                    }
                                } catch (ElementNotFoundException e) {
                                    // this would not happen -> log error!
                                    Logging.logError("illegal state: current child list of " + id +
                                        " contains unknown " + childId + " in revision " +
                                        revisionId + ", store=" + getType() + ", project=" + getProjectId(), e, LOGGER);
                                }
                            }

                            for (Long removedChild : id2Pos.keySet()) {
                                disappearedReleaseLock(id, dependentIds, revisionId, removedChild);
                            }
                        }
                    } catch (IOException e) {
                        throw new DataAccessException("couldn't get release lock for " + id + ", revision " +
                            revisionId + ", store=" + getType() + ", project=" + getProjectId(), e);
                    } catch (ElementNotFoundException e) {
                        // The element is not found, so only the dependents collected so far are
                        // locked.
                        Logging.logError("couldn't get release lock for " + id + ", revision " +
                            revisionId + ", store=" + getType() + ", project=" + getProjectId(), e, LOGGER);
                    }
                    // Sub-locks are all-or-nothing. On the first timeout every sub-lock already
                    // taken and the element lock are released, and false is returned.
                    List<Long> successful = new LinkedList<Long>();
                    for (Long subId : dependentIds) {
                        ReentrantLock subLock = _releaseLocks.get(subId);
                        if (subLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                            successful.add(subId);
                        } else {
                            // release already acquired sub-locks
                            for (Long subUnlockId : successful) {
                                ReentrantLock subUnlock = _releaseLocks.get(subUnlockId);
                                assert subUnlock.isLocked() : "*** sub " + subUnlockId + " (" + id +
                                    ") failed to unlock";
                                subUnlock.unlock();
                            }
                            // release element lock
                            lock.unlock();
                            Logging.logInfo("couldn't get release lock within 5000ms for dependent element " +
                                subId + " of element " + id + ", store " + getType() + ", project " +
                                getProjectId(), LOGGER);
                            return false;
                        }
                    }
                }
            } else {
                Logging.logInfo("couldn't get release lock within 5000ms for element " + id + ", store " + getType() +
                    ", project " + getProjectId(), LOGGER);
                return false;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that tryLock cleared before reporting failure.
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

}
