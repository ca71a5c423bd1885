/*
 * Gives a workflow script the state of one task at one activity, and the operations the script may
 * perform on it. The constructor seeds transition parameters from the task's due date, priority,
 * custom data and editors, together with the form data it is passed. showActionDialog can later
 * replace that whole object, and getData, getFormData, getTransition and getTransitionParameters
 * all read whichever object is current. Transitions, error-state changes and the list of reachable
 * transitions are delegated to WorkflowScriptContextHelper. Session data comes from the task, and
 * email goes through the user's connection.
 */
package de.galbevo.firstspirit.impl.access.store.templatestore;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.MailService;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskErrorInfo;
import de.galbevo.firstspirit.access.TaskSecurityException;
import de.galbevo.firstspirit.access.TaskState;
import de.galbevo.firstspirit.access.TransitionParameters;
import de.galbevo.firstspirit.access.WorkflowContext;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowScriptContext;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.impl.access.GuiScriptContextImpl;
import de.galbevo.firstspirit.server.taskmanagement.ServerTask;
import de.galbevo.firstspirit.server.taskmanagement.TaskErrorInfoImpl;
import de.galbevo.firstspirit.server.taskmanagement.TransitionParametersImpl;
import de.galbevo.firstspirit.workflow.TransitionConfigurationOperation;
import de.galbevo.firstspirit.workflow.WorkflowScriptContextHelper;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.util.Map;

/**
 * Execution environment of a workflow.
 *
 */
public class WorkflowScriptContextImpl extends GuiScriptContextImpl implements WorkflowScriptContext {

  private final WorkflowContext _workflowContext;

  private final TaskState.Mode _callMode;
  private final Workflow _workflow;
  private final Activity _activity;
  private final Task _task;
  private final Transition _transition;
  private final Workflowable _workflowable;

  /**
   * Replaced as a whole by showActionDialog when the dialog yields parameters; every data and
   * transition getter reads from the instance held here at the time of the call.
   */
  private TransitionParameters _transitionParameters;
  /**
   * Null until gotoErrorState stores the helper's result.
   */
  private TaskErrorInfoImpl _taskErrorInfo;
  /**
   * Filled lazily by getTransitions and then kept for the lifetime of this context.
   */
  private Transition[] _targetTransitions;

  /**
   * <p>Constructor for WorkflowScriptContextImpl.</p>
   *
   * @param workflowContext    a {@link de.galbevo.firstspirit.access.WorkflowContext} object.
   * @param host               a {@link de.galbevo.firstspirit.access.GuiHost} object.
   * @param script             a {@link de.galbevo.firstspirit.access.store.templatestore.Script} object.
   * @param element            a {@link de.galbevo.firstspirit.access.store.StoreElement} object.
   * @param workflowable       a {@link de.galbevo.firstspirit.access.Workflowable} object.
   * @param workflow           a {@link de.galbevo.firstspirit.access.store.templatestore.Workflow} object.
   * @param task               a {@link de.galbevo.firstspirit.access.Task} object.
   * @param activity           a {@link de.galbevo.firstspirit.workflow.model.Activity} object.
   * @param callMode           a {@link de.galbevo.firstspirit.access.TaskState.Mode} object.
   * @param onTransitionTarget a {@link de.galbevo.firstspirit.workflow.model.Transition} object.
   * @param dataFromEditorHost a {@link de.galbevo.firstspirit.forms.FormData} object.
   */
  public WorkflowScriptContextImpl(final WorkflowContext workflowContext,
                                   final GuiHost host,
                                   final Script script,
                                   final StoreElement element,
                                   final Workflowable workflowable,
                                   final Workflow workflow,
                                   final Task task,
                                   final Activity activity,
                                   final TaskState.Mode callMode,
                                   final Transition onTransitionTarget,
                                   final FormData dataFromEditorHost) {
    super(host, script, element);
    _workflowContext = workflowContext;
    _callMode = callMode;
    _workflowable = workflowable;
    _transition = onTransitionTarget;
    _workflow = workflow;
    _task = task;
    _activity = activity;
    // Seeds the parameters from the task's due date, priority, custom data and editors, passing
    // null for the first and fifth arguments.
    if (_transitionParameters == null) {
      _transitionParameters = new TransitionParametersImpl(null,
              task.getDueDate(),
              task.getPriority(),
              task.getCustomData(),
              null,
              task.getEditors());
    }
    // The editor host's form data is attached only to these seeded parameters; if showActionDialog
    // later replaces them, getFormData reports the dialog's form data instead.
    _transitionParameters.setCustomFormData(dataFromEditorHost);
    _taskErrorInfo = null;
  }

  /** {@inheritDoc} */
  @Override
  public Transition showActionDialog() {
    // Resolves the transition configuration operation through the GUI host's specialists broker;
    // when the agent offers no such operation, the method returns null without touching the
    // current parameters.
    final SpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(getGuiHost());
    final OperationAgent operationAgent = broker.requireSpecialist(OperationAgent.TYPE);
    final TransitionConfigurationOperation operation = operationAgent.getOperation(TransitionConfigurationOperation.TYPE);
    if (operation != null) {
      // The dialog is opened for this task and for the transition given at construction; a null
      // result leaves the earlier parameters in place and the method returns null.
      final TransitionParameters transitionParameters = operation.perform(_task, _transition);
      if (transitionParameters != null) {
        // Adopting the dialog's parameters changes what getData, getFormData, getTransition and
        // getTransitionParameters return from now on.
        _transitionParameters = transitionParameters;
        return _transitionParameters.getTransition();
      }
    }
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public void doTransition(final String transitionName) throws IllegalAccessException {
    // Variant that takes a name; resolving the name and performing the transition both happen in
    // the helper, which receives this context.
    WorkflowScriptContextHelper.doTransition(this, transitionName);
  }

  /** {@inheritDoc} */
  @Override
  public void doTransition(final Transition transition) throws IllegalAccessException {
    try {
      // The cast requires the task to be a ServerTask; otherwise a ClassCastException is thrown
      // before the helper runs.
      WorkflowScriptContextHelper.doTransition(this, (ServerTask) _task, transition);
    } catch (final IllegalAccessException e) {
      // An access failure is reported as a TaskSecurityException that carries the rejected
      // transition.
      throw new TaskSecurityException(transition);
    }
  }

  /** {@inheritDoc} */
  @Override
  public Data getData() {
    return _transitionParameters.getCustomData();
  }

  /** {@inheritDoc} */
  @Override
  public FormData getFormData() {
    return _transitionParameters.getCustomFormData();
  }

  /**
   * {@inheritDoc}
   *
   * Get the possible transitions for the current position of the workflow.
   */
  @Override
  public Transition[] getTransitions() {
    // Computed from the workflow and activity given at construction; once the result is non-null
    // it is reused on every later call, so it does not follow changes made after the first call.
    if (_targetTransitions == null) {
      _targetTransitions = WorkflowScriptContextHelper.getTransitions(this, _workflow, _activity);
    }
    return _targetTransitions;
  }

  /** {@inheritDoc} */
  @Override
  public TaskState.Mode getCallMode() {
    return _callMode;
  }

  /** {@inheritDoc} */
  @Override
  public Transition getTransition() {
    return _transitionParameters.getTransition();
  }

  /** {@inheritDoc} */
  @Override
  public void sendEMail(final String receivers, final String subject, final String message) {
    // The mail service is looked up through the current user's connection on each call.
    final MailService mailSender = getUserService().getConnection().getService(MailService.class);
    mailSender.sendMail(receivers, subject, message);
  }

  /** {@inheritDoc} */
  @Override
  public Map<Object, Object> getSession() {
    // Session values live in the task's custom attributes, so whatever a script stores here is
    // kept on the task object rather than in this context.
    return _task.getCustomAttributes();
  }

  /** {@inheritDoc} */
  @Override
  public Workflowable getWorkflowable() {
    return _workflowable;
  }

  /** {@inheritDoc} */
  @Override
  public TransitionParameters getTransitionParameters() {
    return _transitionParameters;
  }

  /** {@inheritDoc} */
  @Override
  public void gotoErrorState(final String comment, final Throwable throwable) throws IllegalStateException {
    // Delegates the state change to the helper with the current user, task and activity, and keeps
    // the returned error info for getErrorInfo.
    _taskErrorInfo = WorkflowScriptContextHelper.goToErrorState(getUser(), _task, _activity, comment, throwable);
  }

  /** {@inheritDoc} */
  @Override
  public TaskErrorInfo getErrorInfo() {
    // Null unless gotoErrorState has been called on this context.
    return _taskErrorInfo;
  }

  /** {@inheritDoc} */
  @Override
  public Task getTask() {
    return _task;
  }

  /** {@inheritDoc} */
  @Override
  public WorkflowContext getWorkflowContext() {
    return _workflowContext;
  }
}
