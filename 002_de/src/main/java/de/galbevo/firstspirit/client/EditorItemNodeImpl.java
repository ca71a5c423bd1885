/*
 * Builds and trims the item half of an editor chain, in which editor names and item identifiers
 * alternate. from reads a flat list whose first element is this item's identifier and whose
 * remaining elements form the nested editor chain; removeTailEnd cuts the deepest editor off that
 * chain.
 */
package de.galbevo.firstspirit.client;

import com.google.common.annotations.GwtCompatible;

import java.io.Serializable;
import java.util.List;

/**
 * Basic implementation of EditorItemNode interface.
 */
@GwtCompatible
public class EditorItemNodeImpl implements EditorItemNode {
	private static final long serialVersionUID = 1L;

	private Serializable _identifier;
	private EditorNodeImpl _editor;

	public static EditorItemNodeImpl on(final Serializable identifier) {
		EditorItemNodeImpl itemNode = new EditorItemNodeImpl();
		itemNode._identifier = identifier;
		return itemNode;
	}

	@Override
	public Serializable getIdentifier() {
		return _identifier;
	}

	@Override
	public EditorNodeImpl getEditor() {
		return _editor;
	}

	public String getEditorName() {
		return _editor != null ? _editor.getName() : null;
	}

	public void setEditor(final EditorNodeImpl editor) {
		_editor = editor;
	}

	/**
	 * Asks the nested editor to give up its own tail first; only if it has none (a leaf) is that
	 * editor itself detached here, leaving this item as the new end.
	 */
	public EditorNodeImpl removeTailEnd() {
		if (_editor == null) {
			return null;
		}

		EditorNodeImpl oldEditor = _editor.removeTailEnd();
		if (oldEditor == null) {
			// the nested editor is the leaf itself, so detach it
			oldEditor = _editor;
			_editor = null;
		}
		return oldEditor;
	}

	public static EditorItemNodeImpl from(final List<? extends Serializable> nodes) {
		if (nodes == null || nodes.isEmpty()) {
			return null;
		}

		final EditorItemNodeImpl rootNode = on(nodes.get(0));
		if (nodes.size() > 1) {
			// The sublist must begin with a String editor name, as EditorNodeImpl.from casts it;
			// e.g. [7, "b"] gives item 7 holding editor "b".
			rootNode._editor = EditorNodeImpl.from(nodes.subList(1, nodes.size()));
		}
		return rootNode;
	}
}
