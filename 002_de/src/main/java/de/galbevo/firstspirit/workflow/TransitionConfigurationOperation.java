/*
 * Operation that turns a task and a chosen transition into the transition parameters to use;
 * callers look it up through an OperationAgent by its TYPE.
 */
package de.galbevo.firstspirit.workflow;

import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TransitionParameters;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.workflow.model.Transition;

public interface TransitionConfigurationOperation {

  /**
   * The operation type of this operation.
   */
  OperationType<TransitionConfigurationOperation> TYPE = new OperationType<TransitionConfigurationOperation>() {
  };


  TransitionParameters perform(Task task, Transition transition);

}
