/*
 * A tree node that wraps an IDProvider element and a GuiHost, with children stored by the
 * elements' long IDs through put. expandAll builds the whole subtree eagerly. expandOn merges
 * another element tree into this one, adds read-only nodes, and reports whether anything was
 * added. find searches the subtree depth-first by long ID. Equality and the hash code depend only
 * on the element's getId.
 */
package de.galbevo.firstspirit.client.gui.tree.renderer;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.globalstore.UserProperties;
import de.galbevo.firstspirit.client.common.structure.AbstractKeyedMutableNode;
import de.galbevo.firstspirit.client.common.structure.MutableKeyedNode;
import de.galbevo.firstspirit.client.gui.tree.AccessChildTreeModel;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import javax.swing.Icon;

/**
 * Node with a specific element and a specific host.
 *
 */
public class StoreElementMutableNode extends AbstractKeyedMutableNode<Long, StoreElementMutableNode> {

    private final IDProvider _element;
    private final GuiHost _host;
    private final boolean _readOnly;

    /**
     * element must be non-null, because getName, find, equals and hashCode all dereference it.
     */
    public StoreElementMutableNode(MutableKeyedNode<?, StoreElementMutableNode> parent, IDProvider element, boolean readOnly, GuiHost host) {
        super(parent);
        _element = element;
        _readOnly = readOnly;
        _host = host;
    }

    public GuiHost getHost() {
        return _host;
    }

    public IDProvider getElement() {
        return _element;
    }

    public boolean isElementReadOnly() {
        return _readOnly;
    }

    /**
     * Tries three sources in order: the AccessImplUtil display name, then fixed resource strings
     * for project and user properties, and last the element's own display name in the host's GUI
     * language.
     */
    public String getName() {
        final String displayName = AccessImplUtil.getDisplayName(getHost(), getElement());
        if (displayName != null) {
            return displayName;
        }
        if (getElement() instanceof ProjectProperties) {
            return getHost().getResourceBundle().getString("fs-resource.fs.stores.globalstore_ProjectSettings");
        } else if (getElement() instanceof UserProperties) {
            return getHost().getResourceBundle().getString("fs-resource.fs.stores.globalstore_UserSettings");
        } else {
            return getElement().getDisplayName(getHost().getGuiLanguage());
        }
    }

    public Icon getIcon() {
        return AccessChildTreeModel.getIconForStoreElement(getElement());
    }

    /**
     * Recurses depth-first and creates every child as writable (readOnly false). A node whose
     * element has no IDProvider children is marked as a leaf.
     */
    public void expandAll() {
        for (IDProvider child : getElement().<IDProvider>getChildren(IDProvider.class)) {
            StoreElementMutableNode node = new StoreElementMutableNode(this, child, false, _host);
            put(child.getLongID(), node);
            node.expandAll();
        }
        if (!hasChildren()) {
            beLeaf();
        }
    }

    /**
     * Each child of temporaryRoot is looked up by long ID anywhere in this subtree, including this
     * node, not only among direct children. A match is merged recursively. A miss adds a read-only
     * node under this one and expands it from the same child. Returns true if any level added a
     * node.
     */
    public boolean expandOn(IDProvider temporaryRoot) {
        boolean addedChildren = false;
        for (IDProvider child : temporaryRoot.<IDProvider>getChildren(IDProvider.class)) {
            StoreElementMutableNode existingNode = find(child.getLongID());
            if (existingNode == null) {
                addedChildren = true;
                if (isLeaf()) {
                    unbeLeaf();
                }
                StoreElementMutableNode node = new StoreElementMutableNode(this, child, true, _host);
                put(child.getLongID(), node);
                node.expandOn(child);
            } else {
                addedChildren |= existingNode.expandOn(child);
            }
        }
        if (hasChildren()) {
            unbeLeaf();
        } else {
            beLeaf();
        }
        return addedChildren;
    }

    /**
     * id must be non-null. This node's own ID is checked first, then children depth-first in
     * iteration order. The first match is returned, or null if none.
     */
    public StoreElementMutableNode find(Long id) {
        if (id.equals(getElement().getLongID())) {
            return this;
        } else {
            for (StoreElementMutableNode child : this) {
                StoreElementMutableNode node = child.find(id);
                if (node != null) {
                    return node;
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof StoreElementMutableNode) {
            StoreElementMutableNode other = (StoreElementMutableNode) obj;
            // Host, read-only flag and parent are ignored, so nodes for the same element in
            // different trees are equal. hashCode uses the same getId value, which keeps the two
            // consistent.
            return _element.getId() == other.getElement().getId();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(_element.getId()).toHashCode();
    }
}
