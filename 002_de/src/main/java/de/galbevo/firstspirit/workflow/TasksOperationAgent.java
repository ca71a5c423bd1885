/*
 * Operation agent that answers requests for TransitionConfigurationOperation by calling the
 * generator with the stored broker, once per request. Any other operation type is passed on to the
 * delegate agent, or yields null when no delegate was given.
 */
package de.galbevo.firstspirit.workflow;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

public class TasksOperationAgent implements OperationAgent {

  private final SpecialistsBroker _broker;
  private final OperationAgent _delegateOperationAgent;
  private final UnaryFunction<TransitionConfigurationOperation, SpecialistsBroker> _generator;


  public TasksOperationAgent(SpecialistsBroker broker, OperationAgent delegateOperationAgent, UnaryFunction<TransitionConfigurationOperation, SpecialistsBroker> transitionConfigOpGenerator) {
    _broker = broker;
    _delegateOperationAgent = delegateOperationAgent;
    _generator = transitionConfigOpGenerator;
  }


  @Override
  public <P> P getOperation(OperationType<P> operationType) {
    if (TransitionConfigurationOperation.TYPE.equals(operationType)) {
      // The generator runs on every request, so repeated calls may return different operation
      // objects.
      return operationType.cast(_generator.invoke(_broker));
    }
    return _delegateOperationAgent != null ? _delegateOperationAgent.getOperation(operationType) : null;
  }
}
