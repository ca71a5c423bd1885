package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.agency.OperationType;

/**
 * Fires when the form within a form should be validated.
 */
@SuppressWarnings({"unchecked", "unused"})
public interface ValidateChildFormsOperation {

  /**
   * Describes the subform operation
   */
  OperationType<ValidateChildFormsOperation> TYPE = new OperationType<ValidateChildFormsOperation>() {
  };

  /**
   * Perform a subform validation
   */
  void perform();
}
