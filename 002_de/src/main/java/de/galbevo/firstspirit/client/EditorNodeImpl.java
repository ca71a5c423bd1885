/*
 * Converts an editor chain to and from a flat list that alternates editor names and item
 * identifiers, always starting with a name. EditorIdentifier stores that list under its nodes key,
 * so from and toList must stay each other's inverse; getLast and removeTailEnd walk the chain down
 * through EditorItemNodeImpl.
 */
package de.galbevo.firstspirit.client;

import com.google.common.annotations.GwtCompatible;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Basic implementation of {@link EditorNode} interface.
 */
@GwtCompatible
public class EditorNodeImpl implements EditorNode {
	private static final long serialVersionUID = 1L;

	private String _name;
	private EditorItemNodeImpl _itemNode;

	public static EditorNodeImpl on(final String name) {
		if (name == null) {
			return null;
		}

		final EditorNodeImpl editor = new EditorNodeImpl();
		editor._name = name;
		return editor;
	}

	/**
	 * A null first name yields no chain at all, whatever follows; e.g. ["a", 7, "b"] gives "a"
	 * then item 7 then "b".
	 */
	public static EditorNodeImpl from(final List<? extends Serializable> nodes) {
		if (nodes == null || nodes.isEmpty()) {
			return null;
		}

		EditorNodeImpl editor = EditorNodeImpl.on((String) nodes.get(0));
		if (editor == null) {
			return null;
		}

		if (nodes.size() > 1) {
			editor._itemNode = EditorItemNodeImpl.from(nodes.subList(1, nodes.size()));
		}
		return editor;
	}

	/**
	 * Builds a new chain from the list form so the given node is left intact, then cuts its
	 * deepest editor: ["a", 7, "b"] becomes "a" then item 7 with no editor. A single editor comes
	 * back unchanged.
	 */
	public static EditorNodeImpl copyWithoutTail(final EditorNode node) {
		List<Serializable> nodes = toList(node);
		EditorNodeImpl root = from(nodes);
		if (root != null) {
			root.removeTailEnd();
			return root;
		}
		return null;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public EditorItemNodeImpl getItemNode() {
		return _itemNode;
	}

	/**
	 * An item node without a nested editor also ends the walk at this editor.
	 */
	@Override
	public EditorNodeImpl getLast() {
		if (_itemNode == null) {
			return this;
		}

		final EditorNodeImpl editor = _itemNode.getEditor();
		return editor == null ? this : editor.getLast();
	}

	@Override
	public EditorNodeImpl removeTailEnd() {
		// Null tells a calling item node that this editor is the leaf and must be detached by the
		// caller.
		if (_itemNode == null) {
			return null;
		}

		return _itemNode.removeTailEnd();
	}

	public static List<Serializable> toList(final EditorNode node) {
		if (node == null) {
			// The empty list for null cannot be modified; other results are a fresh LinkedList.
			return Collections.<Serializable>emptyList();
		} else {
			return collect(new LinkedList<Serializable>(), node);
		}
	}

	private static List<Serializable> collect(final List<Serializable> nodes, final EditorNode node) {
		nodes.add(node.getName());
		final EditorItemNode itemNode = node.getItemNode();
		if (itemNode != null) {
			collect(nodes, itemNode);
		}
		return nodes;
	}

	private static void collect(final List<Serializable> nodes, final EditorItemNode node) {
		nodes.add(node.getIdentifier());
		final EditorNode editorNode = node.getEditor();
		if (editorNode != null) {
			collect(nodes, editorNode);
		}
	}
}
