package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.agency.OperationType;

import java.io.Serializable;

/**
 * An operation that re-queries a is given child form in a container and
 * discards (closes) the child if it is no longer contained.
 *
 * @see CloseChildFormsOperation
 */
public interface DiscardChildFormOperation {

	/**
	 * The type for this operation.
	 */
	OperationType<DiscardChildFormOperation> TYPE = new OperationType<DiscardChildFormOperation>() {};

	/**
	 * Performs the actual operation by re-querying all returns if there is a child-form with the given key.
	 * If no such form can be found, the form will be closed.
	 */
	void perform(Serializable key);

}
