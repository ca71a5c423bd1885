/*
 * Value holder that identifies a store node by store type, tag, node id, uid and revision id.
 * Equality and hashing use only node id and revision id. So an instance equals any
 * BasicElementInfo with the same node id and revision id, whatever its tag or uid.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;

public class BasicElementInfoImpl implements BasicElementInfo {
    private static final long serialVersionUID = 0;

    private Store.Type _storeType;
    private String _nodeTag;
    private long _nodeId;
    private String _uid;
    private long _revisionId;

    public BasicElementInfoImpl() {
    }

    /**
     * Builds the info from a live node, which must be an AbstractStoreElement for the tag lookup;
     * a node without a uid puts its name in the uid field.
     */
    public BasicElementInfoImpl(final IDProvider node) {
        this(node.getStore().getType(),
            ((AbstractStoreElement) node).getTagName(),
            node.getId(), node.hasUid() ? node.getUid() : node.getName(), StoreElements.getRevisionId(node));
    }

    public BasicElementInfoImpl(final Store.Type storeType, final String nodeTag, final long nodeId, final String uid, final long revisionId) {
        _storeType = storeType;
        _nodeTag = nodeTag;
        _nodeId = nodeId;
        _uid = uid;
        _revisionId = revisionId;
    }

    @Override
    public Store.Type getStoreType() {
        return _storeType;
    }

    @Override
    public String getNodeTag() {
        return _nodeTag;
    }

    @Override
    public long getNodeId() {
        return _nodeId;
    }

    /**
     * Replaces the node id with the id it maps to in idMapping.
     */
    public void setNewNodeId(final Dict<Long, Long> idMapping) {
        _nodeId = idMapping.get(_nodeId);
    }

    @Override
    public String getUid() {
        return _uid;
    }

    @Override
    public long getRevisionId() {
        return _revisionId;
    }

    @Override
    public boolean isEntity() {
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(16);
        builder.append(_nodeId);
        builder.append(' ').append(_uid);
        return builder.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj == this || obj instanceof BasicElementInfo && equals((BasicElementInfo) obj);
    }

    @Override
    public int hashCode() {
        // Since >>> binds tighter than ^, this XORs the node id, its upper 32 bits and the
        // revision id, then truncates to int. For example, node 5 and revision 3 give 5 ^ 0 ^ 3 =
        // 6.
        return (int) (_nodeId ^ _nodeId >>> 32 ^ _revisionId);
    }

    private boolean equals(final BasicElementInfo ident) {
        return _nodeId == ident.getNodeId() && _revisionId == ident.getRevisionId();
    }

    @Override
    public String getName() {
        if (_uid != null) {
            return _uid;
        }
        // Name used when there is no uid: for tag x, node 42 and revision 7 it is the store type
        // name followed by '_x_42:7'.
        return _storeType.getName() + '_' + _nodeTag + '_' + _nodeId + ':' + _revisionId;
    }
}
