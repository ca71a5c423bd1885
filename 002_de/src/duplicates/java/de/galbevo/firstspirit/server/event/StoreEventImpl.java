/*
 * Immutable store-change event of type STORE. The constructor fixes the project, release flag,
 * store type, revision, element id, current and previous parent ids, uid, operation and incoming
 * references, and the getters return them unchanged. getIds and toString derive their output from
 * the parent ids; getIds treats -1 as an unset parent.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.access.store.Store;

public final class StoreEventImpl extends EventImpl implements StoreEvent {
    private static final long serialVersionUID = 0L;

    private final long _revId;
    private final long _parentId;
    private final long _oldParentId;
    private final long _id;
    private final Operation _operation;
    private final long _projectId;
    private final boolean _release;
    private final Store.Type _storeType;
    private final String _uid;
    private final ReferenceInfos _incomingReferences;

    /**
     * No argument is checked here. Unset parent ids should be passed as -1, because that is the
     * value getIds tests for.
     */
    public StoreEventImpl(final long projectId,
                          final boolean release,
                          final Store.Type storeType,
                          final long revId,
                          final long parentId,
                          final long oldParentId,
                          final long id,
                          final String uid,
                          final Operation operation,
                          final ReferenceInfos incomingReferences) {
        super(EventType.STORE);
        _projectId = projectId;
        _release = release;
        _storeType = storeType;
        _revId = revId;
        _parentId = parentId;
        _oldParentId = oldParentId;
        _id = id;
        _uid = uid;
        _operation = operation;
        _incomingReferences = incomingReferences;
    }

    @Override
    public final Operation getOperation() {
        return _operation;
    }

    @Override
    public final long getProjectId() {
        return _projectId;
    }

    @Override
    public boolean isRelease() {
        return _release;
    }

    @Override
    public final Store.Type getStoreType() {
        return _storeType;
    }

    @Override
    public final long getParentId() {
        return _parentId;
    }

    @Override
    public final long getOldParentId() {
        return _oldParentId;
    }

    @Override
    public long getRevisionId() {
        return _revId;
    }

    @Override
    public final long getId() {
        return _id;
    }

    @Override
    public long[] getIds() {
        // Each parent that is set and distinct follows the element id. With id 3, parent 5 and old
        // parent 7 the result is {3, 5, 7}. If parent and old parent are both 5, the next branch
        // gives {3, 5}. With parent -1 and old parent 7 the result is {3, 7}.
        if (_parentId != -1L && _oldParentId != -1L && _parentId != _oldParentId) {
            return new long[] {_id, _parentId, _oldParentId};
        } else if (_parentId != -1L) {
            return new long[] {_id, _parentId};
        } else if (_oldParentId != -1L) {
            return new long[] {_id, _oldParentId};
        } else {
            return new long[] {_id};
        }
    }

    @Override
    public String getUid() {
        return _uid;
    }

    @Override
    public ReferenceInfos getIncomingReferences() {
        return _incomingReferences;
    }

    @Override
    public final String toString() {
        // The id and parents are printed only when positive, so -1 or 0 are left out. The last
        // letter is R for a release event and C otherwise. For example, prj 4, id 3, parent 5, rev
        // 9, not release, gives StoreEvent[ELEMENT_CHANGED,prj=4,id=3,parent=5,rev=9,C].
        return "StoreEvent[" + getOperation() + ",prj=" + _projectId + (_id > 0 ? ",id=" + _id : "") + (_oldParentId > 0 ? ",oldParent=" + _oldParentId : "") + (_parentId > 0 ? ",parent=" + _parentId : "") + ",rev=" + _revId + ',' + (_release ? 'R' : 'C') + ']';
    }
}
