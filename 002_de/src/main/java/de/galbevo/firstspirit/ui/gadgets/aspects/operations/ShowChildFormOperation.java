package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.agency.OperationType;

import java.io.Serializable;

/**
 * Fires when a form within a form should be shown or hidden.
 */
@SuppressWarnings({"unchecked", "unused"})
public interface ShowChildFormOperation {

  /**
   * Describes the form hidden/shown operation.
   */
  OperationType<ShowChildFormOperation> TYPE = new OperationType<ShowChildFormOperation>() {
  };

  /**
   * Perform a form hidden/shown operation.
   * @param data  form state
   */
  void perform(Serializable data);
}
