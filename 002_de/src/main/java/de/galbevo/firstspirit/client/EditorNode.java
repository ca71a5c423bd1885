package de.galbevo.firstspirit.client;

import com.google.common.annotations.GwtCompatible;

import java.io.Serializable;

@GwtCompatible
public interface EditorNode extends Serializable {
	/**
	 * @return the name of the editor.
	 */
	String getName();

	/**
	 * The item opened within this editor, or null when this editor is the deepest level.
	 */
	EditorItemNode getItemNode();

	/**
	 * if possible, remove the last {@link EditorNode} of this structure.
	 * @return the removed {@link EditorNode} or null if this node is a leaf itself.
	 */
	EditorNode removeTailEnd();

	/**
	 * @return the deepest children, aka the last editor that is opened or should be.
	 */
	EditorNode getLast();
}
