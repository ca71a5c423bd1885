package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;

/**
 * Interface for an object, which is aware to be created by transfer operations.
 */
public interface TransferAware {
	/**
	 * Is true when this object really has been created by a transfer operation.
	 *
	 * @return whether this very object was dropped
	 */
	boolean wasDropped();

	/**
	 * Returns the intended action to perform after the underlying transfer has taken place.
	 *
	 * @return the type of action
	 */
	ActionType getActionType();

}
