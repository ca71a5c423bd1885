package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.access.store.Store;

/**
 * Store event implementation,
 * where ids and revisions are given explicitly.
 */
public final class StoreEventImpl extends EventImpl implements StoreEvent
{
  /**
   * A zero serial version still pins the stream id, so adding fields changes the serialized form
   * without any warning.
   */
  private static final long serialVersionUID = 0L;
  private final long _revId;
  private final long _parentId;
  private final long _oldParentId;
  private final long _id;
  private final StoreEvent.Operation _operation;
  private final long _projectId;
  private final boolean _release;
  private final Store.Type _storeType;
  private final String _elementType;
  private final String _uid;
  /**
   * Stored as given, without a copy or a null check.
   */
  private final ReferenceInfos _incomingReferences;


  /**
   * Constructs a new event.
   *
   * @param projectId the project id
   * @param release   whether this is a release event
   * @param storeType event's store
   * @param elementType event's element type
   * @param revId     the affected revision
   * @param parentId  event's parent store element id
   * @param oldParentId the old parent id
   * @param id      the affected element id
   * @param uid     the affected element uid
   * @param operation the operation that this event describes
   * @param incomingReferences incomingReferences
   */
  public StoreEventImpl(final long projectId,
                        final boolean release,
                        final Store.Type storeType,
                        final String elementType,
                        final long revId,
                        final long parentId,
                        final long oldParentId,
                        final long id,
                        final String uid,
                        final StoreEvent.Operation operation,
                        final ReferenceInfos incomingReferences) {
    super(EventType.STORE);
    _projectId = projectId;
    _release = release;
    _storeType = storeType;
    _elementType = elementType;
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

  public String getElementType() {
    return _elementType;
  }

  @Override
  public final long getParentId() {
    return _parentId;
  }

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
    // The old parent is added only when it differs from the new parent, so a move lists each
    // element id once. An id of -1 means no parent and is never returned.
    if(_parentId != -1 && _oldParentId != -1 && _parentId != _oldParentId) {
      return new long[] { _id, _parentId, _oldParentId };
    } else if(_parentId != -1) {
      return new long[] { _id, _parentId };
    } else if(_oldParentId != -1) {
      return new long[] { _id, _oldParentId };
    } else {
      return new long[] { _id };
    }
  }

  public String getUid() {
    return _uid;
  }

  public ReferenceInfos getIncomingReferences() {
    return _incomingReferences;
  }

  @Override
  public final String toString() {
    // Ids of zero or below are left out; 'R' marks a release event and 'C' any other.
    return "StoreEvent["+getOperation()+",prj="+_projectId
            + (_id > 0 ? ",id="+_id : "")
            + (_oldParentId > 0 ? ",oldParent="+_oldParentId : "")
            + (_parentId > 0 ? ",parent="+_parentId : "")
            + ",rev="+_revId
            +','+(_release ? 'R' : 'C')
            +']';
  }
}
