package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.agency.OperationType;

/**
 * An operation to trigger a recursive re-query of the form hierarchy and:
 * <ul>
 * <li>closing of child-forms that are no longer contained within the areas data</li>
 * <li>reloading of changed data in child-forms that are must remain open</li>
 * </ul>
 * Child-forms whose keys are not changed will remain open.
 * <p/>
 * By doing this, the overall state change-management stays with the form that is itself changed.
 * However, changes that potentially affect children of the child-forms that must remain open
 * are out of scope for this operation at the moment.
 */
public interface CloseChildFormsOperation {

	/**
	 * The type for this operation.
	 */
	OperationType<CloseChildFormsOperation> TYPE = new OperationType<CloseChildFormsOperation>() {};

	/**
	 * Performs the actual operation by re-querying all descendants starting from child-forms
	 * and closing those that are no longer valid.
	 */
	void perform();
}
