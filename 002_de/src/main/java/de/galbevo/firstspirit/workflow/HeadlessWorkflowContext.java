/*
 * Workflow context for tasks run without a user interface, built around the broker passed in. That
 * broker supplies the current user and the TransitionConfigurationOperation, and through getBroker
 * it is also used for mail. Script contexts created here are HeadlessWorkflowScriptContext
 * instances that carry this context's element, workflowable, workflow and task.
 * selectManualTransition stores the parameters it obtains, and getTargetTransition returns the
 * last stored value, or null before any successful selection.
 */
package de.galbevo.firstspirit.workflow;

import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskState;
import de.galbevo.firstspirit.access.TransitionParameters;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowScriptContext;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.Transition;

/**
 * Workflow-context implementation for headless workflows.
 */
public class HeadlessWorkflowContext extends AbstractWorkflowContext {

  private static final Class<?> LOGGER = HeadlessWorkflowContext.class;


  private final SpecialistsBroker _broker;


  private TransitionParameters _targetTransition;


  public HeadlessWorkflowContext(SpecialistsBroker broker, Task task) {
    super(task);

    _broker = broker;
    _targetTransition = null;
  }


  public User getUser() {
    return _broker.requireSpecialist(UserAgent.TYPE).getUser();
  }


  public WorkflowScriptContext createWorkflowScriptContext(Script script, Transition transition, Activity activity, TaskState.Mode callMode, Data data) {
    // A null Data is passed on as null FormData rather than being wrapped, and the FormData
    // overload below then builds the context.
    return createWorkflowScriptContext(script, transition, activity, callMode, data != null ? new DataWrappingFormData(data) : null);
  }


  public WorkflowScriptContext createWorkflowScriptContext(Script script, Transition transition, Activity activity, TaskState.Mode callMode, FormData formData) {
    return new HeadlessWorkflowScriptContext(this, _broker, script, getElement(), getWorkflowable(), getWorkflow(), getTask(), activity, callMode, transition, formData);
  }

  public TransitionParameters getTargetTransition() {
    return _targetTransition;
  }


  /**
   * If the broker's OperationAgent offers no TransitionConfigurationOperation, this returns null
   * and leaves _targetTransition unchanged, so getTargetTransition can still return the result of
   * an earlier call.
   */
  public TransitionParameters selectManualTransition(Transition transition) {
    OperationAgent operationAgent = _broker.requireSpecialist(OperationAgent.TYPE);
    TransitionConfigurationOperation operation = operationAgent.getOperation(TransitionConfigurationOperation.TYPE);

    if (operation != null) {
      _targetTransition = operation.perform(getTask(), transition);
      return _targetTransition;
    }
    return null;
  }


  @Override
  protected SpecialistsBroker getBroker() {
    return _broker;
  }

}
