package de.galbevo.firstspirit.common.gui;

import java.io.Serializable;

import javax.swing.Action;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;

/**
 * Interface which indicates that an {@link UndoableEdit} allows other inserted {@link UndoableEdit}
 * to its group properly.
 */
public interface CompoundUndoManager extends UndoableEdit, Serializable, UndoableEditListener {

	/**
	 * Some components do produce too many {@code UndoableEdit} for a human to understand and thus
	 * support better usability if these {@code UndoableEdit} are merged into a single
	 * {@code UndoableEdit}.
	 *
	 * @param value if set to true merging will be activated otherwise it will be disabled.
	 */
	void setMergeMode(boolean value);

	/**
	 * Limits the number of undoable actions.
	 *
	 * @param limit undo limit
	 */
	void setLimit(int limit);

	/**
	 * Getter for the limit.
	 *
	 * @return undo limit for this manager
	 */
	int getLimit();

	/**
	 * Will throw away all edits.
	 */
	void clear();

	/**
	 * Deletes all edits.
	 */
	public void discardAllEdits();

	/**
	 * Binds the corresponding actions to the component on which is operated.
	 */
	void bindActions();

	/**
	 * Getter for the undo action.
	 *
	 * @return undo action
	 */
	Action getUndoAction();

	/**
	 * Getter for the redo action.
	 *
	 * @return redo action
	 */
	Action getRedoAction();
}
