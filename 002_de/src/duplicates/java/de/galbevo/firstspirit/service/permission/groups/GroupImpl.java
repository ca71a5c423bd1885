/*
 * Models one node in a tree of groups. Each node keeps the root it belongs to, a link to its
 * parent, an ordered list of children, an optional id, a name and a selectable flag. Trees grow
 * through appendChild, which makes the calling node the parent of the new node. deepCopy walks the
 * children recursively and points every copy at a new root and parent. toXML renders the subtree
 * as nested elements, asking the overridable getTagName and attributesToString for each node,
 * while getPath and toString turn the ancestor chain into a slash-separated identifier.
 */
package de.galbevo.firstspirit.service.permission.groups;

import de.galbevo.common.xml.XmlUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GroupImpl implements Group, Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Set once at construction; the root node itself passes null here, so only descendants carry a
     * root reference.
     */
    private final GroupRootImpl _root;
    private GroupImpl _parent;
    private final List<GroupImpl> _children;
    private String _id;
    private String _name;
    private boolean _selectable;

    /**
     * Leaves the id null and the selectable flag false, so nodes made this way get no id attribute
     * and are written with selectable="0".
     */
    public GroupImpl(GroupRootImpl root, GroupImpl parent) {
        _root = root;
        _parent = parent;
        _children = new ArrayList<>();
    }

    public GroupImpl(GroupRootImpl root, GroupImpl parent, String id) {
        this(root, parent);

        _id = id;
        //GroupRootImpl is not marked as selectable
        _selectable = true;
    }

    /**
     * Produces an independent copy of this subtree attached to the given root and parent; names,
     * ids and flags are copied, and every child list is new.
     */
    GroupImpl deepCopy(GroupRootImpl root, GroupImpl parent) {
        GroupImpl copy = new GroupImpl(root, parent, _id);

        copy._name = _name;
        // Needed because the three-argument constructor always sets the flag to true, which would
        // otherwise make non-selectable nodes selectable in the copy.
        copy._selectable = _selectable;

        copyChildren(root, copy);

        return copy;
    }

    /**
     * The first argument becomes the root of every copied descendant, and the second becomes the
     * parent of each direct child copy.
     */
    void copyChildren(GroupRootImpl source, GroupImpl target) {
        for (final GroupImpl child : _children) {
            target._children.add(child.deepCopy(source, target));
        }
    }

    /**
     * Only adds to the list; the group must already have been built with this node as its parent,
     * as both public appendChild overloads do.
     */
    protected void appendChild(GroupImpl group) {
        _children.add(group);
    }

    /**
     * Matches by equals, which GroupImpl does not override, so only the same instance is removed;
     * the removed node's parent reference is left as it was.
     */
    public void removeChild(Group group) {
        _children.remove(group);
    }

    public void clearChildren() {
        // Descends first, so every node in the subtree is detached from its parent before this
        // node's list is emptied.
        for (final Group _child : _children) {
            GroupImpl group = (GroupImpl) _child;
            group.clearChildren();
            group.setParent(null);
        }

        _children.clear();
    }

    public Group appendChild(String name) {
        GroupImpl group = new GroupImpl(_root, this);
        group.setName(name);
        appendChild(group);

        return group;
    }

    public Group appendChild(String id, String name) {
        GroupImpl group = new GroupImpl(_root, this, id);
        group.setName(name);
        appendChild(group);

        return group;
    }

    public void removeId() {
        _id = null;
    }

    /**
     * A node without a parent reports no id even if one is set, which is why the root's id never
     * appears in id attributes or paths.
     */
    public boolean hasId() {
        return _parent != null && _id != null;
    }

    /**
     * The returned collection is the live child list, so changes made through it alter the tree.
     */
    public Collection<? extends Group> getChildren() {
        return _children;
    }

    public GroupImpl getParent() {
        return _parent;
    }

    public int getLevel() {
        // Counts ancestors: the root is 0, its children 1, their children 2.
        int level = 0;
        for (Group parent = getParent(); parent != null; parent = parent.getParent()) {
            level++;
        }
        return level;
    }

    protected void setParent(final GroupImpl parent) {
        _parent = parent;
    }

    public GroupRootImpl getRoot() {
        return _root;
    }

    public String getId() {
        return _id;
    }

    public void setId(final String id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(final String name) {
        _name = name;
    }

    protected String getTagName() {
        return "GROUP";
    }

    /**
     * Recurses into the children. A node with id g1 and name N and one childless, non-selectable
     * child named C yields <GROUP id="g1" name="N">, then <GROUP selectable="0" name="C"/>, then
     * </GROUP>, each followed by a newline.
     */
    public String toXML() {
        StringBuffer xml = new StringBuffer();
        xml.append('<').append(getTagName());
        attributesToString(xml);
        if (!_children.isEmpty()) {
            xml.append(">\n");
            for (final GroupImpl group : _children) {
                xml.append(group.toXML());
            }
            xml.append("</").append(getTagName()).append(">\n");
        } else {
            xml.append("/>\n");
        }
        return xml.toString();
    }

    protected void attributesToString(StringBuffer xml) {
        if (hasId()) {
            xml.append(" id=\"").append(escapeAttribute(getId())).append('"');
        }
        // The attribute is only written for non-selectable nodes, so its absence means selectable.
        if (!isSelectable()) {
            xml.append(" selectable=\"0\"");
        }
        xml.append(" name=\"").append(escapeAttribute(getName())).append('"');
    }

    private static String escapeAttribute(String value) {
        return (value == null) ? null : XmlUtilities.normalizeAttribute(value);
    }

    @Deprecated
    public List<Group> getAllChilds() {
        return getAllChildren();
    }

    /**
     * Builds a new pre-order list on each call: for a node with children B (which has child C) and
     * D, the result is B, C, D.
     */
    public List<Group> getAllChildren() {
        List<Group> result = new ArrayList<>();
        for (final GroupImpl group : _children) {
            result.add(group);
            result.addAll(group.getAllChildren());
        }
        return result;
    }

    /**
     * Nearest ancestor first, ending at the node that has no parent.
     */
    public List<Group> getAllParents() {
        List<Group> result = new ArrayList<>();
        for (GroupImpl parent = getParent(); parent != null; parent = parent.getParent()) {
            result.add(parent);
        }
        return result;
    }

    @Override
    public String toString() {
        // The id for a node that has one, otherwise its name; getPath uses this for every segment.
        return hasId() ? getId() : getName();
    }

    /**
     * Prefixes each ancestor's segment, so a node with id g1 under a root named R becomes /R/g1;
     * commas become underscores before normalization, so a segment a,b appears as a_b.
     */
    public String getPath() {
        StringBuilder result = new StringBuilder('/' + toString());
        for (Group parent = getParent(); parent != null; parent = parent.getParent()) {
            result.insert(0, '/' + parent.toString());
        }
        // return normalized path (comma is the attribute separator for groups attribute)
        return XmlUtilities.normalizeAttribute(result.toString().replace(',', '_'));
    }

    @Override
    public boolean isSelectable() {
        return _selectable;
    }

    @Override
    public void setSelectable(boolean selectable) {
        _selectable = selectable;
    }
}
