package de.galbevo.firstspirit.ui.common.swing.text;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.Localizer;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.CompoundUndoManagerImpl;

import javax.swing.Action;
import javax.swing.text.JTextComponent;

/**
 * Installs a "smart" undo/redo support on the given text component.
 *
 * @see CompoundUndoManagerImpl
 */
public class UndoRedoExtender {

	private CompoundUndoManagerImpl _undoManager;

	private UndoRedoExtender(final JTextComponent textComponent, final SpecialistsBroker broker) {
		_undoManager = new CompoundUndoManagerImpl(textComponent);
		// The broker is required here, and the cast assumes the localization agent also implements
		// Localizer.
		_undoManager.withLocalizer((Localizer) broker.requireSpecialist(LocalizationAgent.TYPE));

		// Limits the undo history to 100 edits.
		_undoManager.setLimit(100);
		try {
			// The extender is still created when binding fails; the undo and redo actions then
			// still exist but have no key bindings.
			_undoManager.bindActions();
		} catch(RuntimeException e) {
			// binding the actions may fail, undo/redo is then just not available
			Logging.logWarning("undo/redo not available - " + e, UndoRedoExtender.class);
		}
	}

	/**
	 * Installs a new "smart" undo/redo support on the given text component by default key bindings.
	 *
	 * @param textComponent the text component, on which the CompoundUndoManager should be installed.
	 * @param broker        The specialist broker
	 * @see CompoundUndoManagerImpl#bindActions()
	 */
	public static UndoRedoExtender installOn(final JTextComponent textComponent, final SpecialistsBroker broker) {
		return new UndoRedoExtender(textComponent, broker);
	}

	/**
	 * Switches to "selection based" undo/redo mode, where undoable edits can be merged if the gap between
	 * them is small enough.
	 * In "typing" mode, undoable edits are not merged at all.
	 *
	 * @param enable {@code true} to switch "selection based" (merge) mode on, {@code false} to get back to "typing" (one action per edit) mode
	 */
	public void setMergeMode(final boolean enable) {
		_undoManager.setMergeMode(enable);
	}

	/**
	 * @return an Action that undoes the last text change done on the text component.
	 */
	public Action getUndoAction() {
		return _undoManager.getUndoAction();
	}

	/**
	 * @return an Action that redoes the last text change undone on the text component.
	 */
	public Action getRedoAction() {
		return _undoManager.getRedoAction();
	}

	/**
	 * Updates the enabled state of the undo and redo actions.
	 *
	 * @param enable flag if the actions are generally enabled, actions will then only be enabled if undo or
	 *               redo is possible; if {@code false} the actions will not be enabled
	 */
	public void updateActionStates(final boolean enable) {
		// re-evaluate the state of the actions
		getUndoAction().setEnabled(enable && _undoManager.canUndo());
		// The actions are enabled only when enable is true and there is something to undo or redo.
		getRedoAction().setEnabled(enable && _undoManager.canRedo());
	}

	/**
	 * Resets the undo and redo list.
	 */
	public void reset() {
		_undoManager.discardAllEdits();
	}
}
