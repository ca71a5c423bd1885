package de.galbevo.firstspirit.client;

import com.google.common.annotations.GwtCompatible;

import java.io.Serializable;

/**
 * A node in the chain of alternating editors and items; its identifier selects the item within the
 * enclosing editor.
 */
@GwtCompatible
public interface EditorItemNode extends Serializable {

	/**
	 * @return the identifier of this node.
	 */
	Serializable getIdentifier();

	/**
	 * @return the editor nested below this item, or null if none.
	 */
	EditorNode getEditor();

}
