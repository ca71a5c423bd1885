/*
 * Models one node of a group tree: its id, name, selectable flag, parent link, child list and a
 * fixed reference to the tree's root. Nodes are built through appendChild, which links the child
 * to this node and to the same root. toXML and getAllChildren recurse through the children, while
 * getPath, getLevel and getAllParents walk the parent chain up. deepCopy rebuilds a subtree under
 * a given root and parent.
 */
package de.galbevo.firstspirit.service.permission.groups;

import de.galbevo.common.xml.XmlUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GroupImpl implements Group, Serializable {

	private static final long		serialVersionUID	= 0;

	/**
	 * Fixed at construction; children made through appendChild get this node's root.
	 */
	private final GroupRootImpl		_root;
	private GroupImpl				_parent;
	private final List<GroupImpl>	_children;
	private String					_id;
	private String					_name;
	private boolean					_selectable;

	/**
	 * Leaves _id null and _selectable false, whereas the id constructor sets selectable to true. A
	 * child made with appendChild(name) is therefore written with selectable="0".
	 */
	public GroupImpl(GroupRootImpl root, GroupImpl parent) {
		_root = root;
		_parent = parent;
		_children = new ArrayList<GroupImpl>();
	}

	public GroupImpl(GroupRootImpl root, GroupImpl parent, String id) {
		this(root, parent);
		_id = id;
		_selectable = true;
	}

	/**
	 * Copies id, name and flag, then copies the children recursively with the given root and the
	 * new node as their parent.
	 */
	GroupImpl deepCopy(GroupRootImpl root, GroupImpl parent) {
		GroupImpl ret = new GroupImpl(root, parent, _id);
		ret._name = _name;
		ret._selectable = _selectable;
		copyChildren(root, ret);
		return ret;
	}

	void copyChildren(GroupRootImpl source, GroupImpl dest) {
		for (GroupImpl group : _children) {
			dest._children.add(group.deepCopy(source, dest));
		}
	}

	protected void appendChild(GroupImpl group) {
		_children.add(group);
	}

	public void removeChild(Group group) {
		// Only the list entry is removed; the child's parent reference stays as it was.
		_children.remove(group);
	}

	public void clearChildren() {
		// Descendants are detached recursively, so their getParent returns null afterwards.
		for (Group group : _children) {
			((GroupImpl) group).clearChildren();
			((GroupImpl) group).setParent(null);
		}
		_children.clear();
	}

	public Group appendChild(String name) {
		GroupImpl child = new GroupImpl(_root, this);
		child.setName(name);
		appendChild(child);
		return child;
	}

	public Group appendChild(String id, String name) {
		GroupImpl child = new GroupImpl(_root, this, id);
		child.setName(name);
		appendChild(child);
		return child;
	}

	public void removeId() {
		_id = null;
	}

	public boolean hasId() {
		// A parent is required, so a root never counts as having an id, even after setId.
		return (_parent != null && _id != null);
	}

	public Collection<? extends Group> getChildren() {
		return _children;
	}

	public GroupImpl getParent() {
		return _parent;
	}

	/**
	 * Counts the ancestors: a root is 0 and its direct child is 1.
	 */
	public int getLevel() {
		int level = 0;
		Group parent = getParent();
		while (parent != null) {
			level++;
			parent = parent.getParent();
		}
		return level;
	}

	protected void setParent(GroupImpl parent) {
		_parent = parent;
	}

	public GroupRootImpl getRoot() {
		return _root;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	protected String getTagName() {
		return "GROUP";
	}

	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append('<').append(getTagName());
		attributesToString(sb);
		// A node without children is written as an empty element; for example, id "a" with name
		// "A" gives <GROUP id="a" name="A"/>.
		if (!_children.isEmpty()) {
			sb.append(">\n");
			for (GroupImpl group : _children) {
				sb.append(group.toXML());
			}
			sb.append("</").append(getTagName()).append(">\n");
		}
		else {
			sb.append("/>\n");
		}
		return sb.toString();
	}

	protected void attributesToString(StringBuffer buffer) {
		if (hasId()) {
			buffer.append(" id=\"").append(escapeAttribute(getId())).append('"');
		}
		// The attribute is written only when the node is not selectable; GroupsHandler reads its
		// absence as keeping the constructor's default.
		if (!isSelectable()) {
			buffer.append(" selectable=\"0\"");
		}
		buffer.append(" name=\"").append(escapeAttribute(getName())).append('"');
	}

	private static String escapeAttribute(String value) {
		return (value == null) ? null : XmlUtilities.normalizeAttribute(value);
	}

	@Deprecated
	public List<Group> getAllChilds() {
		return getAllChildren();
	}

	/**
	 * Pre-order: each child is followed by all of its descendants.
	 */
	public List<Group> getAllChildren() {
		List<Group> result = new ArrayList<Group>();
		for (GroupImpl group : _children) {
			result.add(group);
			result.addAll(group.getAllChildren());
		}
		return result;
	}

	/**
	 * The nearest parent comes first, and the list ends at the topmost ancestor.
	 */
	public List<Group> getAllParents() {
		List<Group> result = new ArrayList<Group>();
		GroupImpl parent = getParent();
		while (parent != null) {
			result.add(parent);
			parent = parent.getParent();
		}
		return result;
	}

	@Override
	public String toString() {
		// Uses the id when hasId is true and the name otherwise, so a root always shows its name.
		return (hasId()) ? getId() : getName();
	}

	/**
	 * Example: a root named "perm" with a child of id "a,b" gives "/perm/a_b", because commas
	 * become underscores before the result goes through normalizeAttribute.
	 */
	public String getPath() {
		StringBuilder result = new StringBuilder('/' + toString());
		Group parent = getParent();
		while (parent != null) {
			result.insert(0, '/' + parent.toString());
			parent = parent.getParent();
		}
		return XmlUtilities.normalizeAttribute(result.toString().replace(',', '_'));
	}

	public boolean isSelectable() {
		return _selectable;
	}

	public void setSelectable(boolean selectable) {
		_selectable = selectable;
	}
}
