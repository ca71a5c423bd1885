/*
 * Tracks which elements of one store are locked, as a concurrent map from element id to the
 * element or a Null placeholder. lockElement and unlockElement first call the server's lock
 * handler, which is skipped for read-only stores, and then add or drop local entries. Subtree
 * locking returns an id-to-revision map that addLocks checks against cached elements. Elements
 * whose revision differs are refreshed, and the check is repeated until they match.
 * isElementLocked and getLockedElements read only this local map.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.Null;
import de.galbevo.common.util.AbstractList;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.manager.StoreElementLockHandler;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.WriteLockedException;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.storemanagement.exception.RevisionMismatchException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Cache for the locked store elements of a store.
 */
class StoreElementLockCache {

    private final DefaultStoreRoot _store;
    /**
     * Only the keys decide lock state; values are either the element or Null.INSTANCE.
     */
    private final ConcurrentMap<Long, Object> _locks;

    public StoreElementLockCache(final DefaultStoreRoot owner) {
        this._store = owner;
        this._locks = new ConcurrentHashMap<>();
    }

    StoreElementLockHandler getLockHandler() {
        // The lock handler is the store's manager registered under the name "StoreManager", cast
        // to the lock interface.
        return (StoreElementLockHandler) _store.getManager("StoreManager");
    }

    void addLock(final IDProvider storeElement) {
        _locks.put(storeElement.getLongID(), storeElement);
    }

    private void removeLock(final Long id) {
        _locks.remove(id);
    }

    void addLocks(final Map<Long, Long> locks) {
        addLocks(locks, 0);
    }

    /**
     * lastUpdateCount is the number of mismatches from the previous round; it is 0 on the first
     * call, so a non-empty first round can never match it.
     */
    private void addLocks(Map<Long, Long> locks, int lastUpdateCount) {
        final List<Long> revisionMismatchIds = new ArrayList<>();

        for (Map.Entry<Long, Long> id2revision : locks.entrySet()) {
            final long id = id2revision.getKey();
            final long revisionId = id2revision.getValue();
            final DefaultStoreElement child = _store.getStoreElementIfCached(id);
            if (child != null) {
                // Only an element whose cached revision equals the revision the server locked is
                // recorded.
                if (child.getRevisionId() == revisionId) {
                    _locks.put(id, child);
                } else {
                    revisionMismatchIds.add(id);
                }
            } else {    // child not cached - no store element available yet, store a placeholder
                // The placeholder makes isElementLocked return true for an element that is not
                // loaded yet.
                _locks.put(id, Null.INSTANCE);
            }
        }

        if (!revisionMismatchIds.isEmpty()) {
            // An unchanged mismatch count is treated as no progress. For example, 3 mismatches
            // followed by 3 again after a refresh throws, while 3 followed by 2 recurses once more
            // with 2.
            if (revisionMismatchIds.size() == lastUpdateCount) {
                final List<String> infos = new ArrayList<>(revisionMismatchIds.size());
                for (Long id : revisionMismatchIds) {
                    final DefaultStoreElement e = _store.getStoreElementIfCached(id);
                    if (e != null) {
                        infos.add(e.toXml(false, false));
                    } else {
                        // For uncached ids, the message uses the revision reported in this round's
                        // input map.
                        infos.add("<UNKNOWN id=\"" + id + "\" revision=\"" + locks.get(id) + "\"/>");
                    }
                }
                throw new IllegalStateException("endless refresh loop, failed for: " + infos);
            }
            // The map returned by the refresh becomes the next round's input, so only the
            // refreshed ids are checked again.
            final Map<Long, Long> map = _store.refreshElements(revisionMismatchIds, true);
            addLocks(map, revisionMismatchIds.size());
        }
    }

    void removeLocks(final List<Long> ids) {
        for (final Long id : ids) {
            _locks.remove(id);
        }
    }

    public void lockElement(final Long id, final boolean lockChilds, final boolean checkWriteLocks, final boolean checkObjectWriteLock) throws IOException, ElementNotFoundException, RevisionMismatchException, LockedException, WriteLockedException {
        IDProvider storeElement;
        // getStoreElement is used here, unlike getStoreElementIfCached above, and null is turned
        // into ElementNotFoundException.
        if ((storeElement = _store.getStoreElement(id)) == null) {
            throw new ElementNotFoundException(_store.getProject().getId(), _store.getType(), id, _store.isRelease(), "Element with id " + id + " not found in " + _store.getType().getName() + '!');
        }
        // On a read-only store a subtree lock records nothing locally, whereas a single-element
        // lock still adds its local entry.
        if (lockChilds) {
            if (!_store.isReadOnly()) {
                addLocks(getLockHandler().lockSubTree(_store.getSessionId(), _store.getType(), storeElement.getId(), storeElement.getRevision(), checkWriteLocks, checkObjectWriteLock));
            }
        } else {
            if (!_store.isReadOnly()) {
                getLockHandler().lockElement(_store.getSessionId(), _store.getType(), storeElement.getId(), storeElement.getRevision(), checkWriteLocks, checkObjectWriteLock);
            }
            addLock(storeElement);
        }
    }

    public void unlockElement(final Long id, final boolean unlockChilds) throws IOException, ElementNotFoundException {
        IDProvider storeElement;
        // An unknown id is ignored without an error.
        if ((storeElement = _store.getStoreElement(id)) != null) {
            if (unlockChilds) {
                if (!_store.isReadOnly()) {
                    // Only the ids the server reports as unlocked are dropped from the map.
                    removeLocks(getLockHandler().unlockSubTree(_store.getSessionId(), _store.getType(), id));
                }
            } else {
                if (!_store.isReadOnly()) {
                    getLockHandler().unlockElement(_store.getSessionId(), _store.getType(), id);
                }
                removeLock(id);
            }
        }
    }

    public boolean isElementLocked(final Long id) {
        synchronized (_locks) {
            return _locks.containsKey(id);
        }
    }

    public List<IDProvider> getLockedElements() {
        // The keys are copied once, so locks added or removed later do not change this list. Each
        // get resolves its element through getStoreElement at the time of the call.
        final Long[] ids = _locks.keySet().toArray(Objects.EMPTY_LONG_ARRAY);
        return new AbstractList<IDProvider>() {
            @Override
            public IDProvider get(final int index) {
                return _store.getStoreElement(ids[index]);
            }

            @Override
            public int size() {
                return ids.length;
            }
        };
    }
}
