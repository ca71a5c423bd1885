/*
 * Runs a task's workflow on the server without a store element, so every element getter returns
 * null. Script contexts come from PackageWorkflowScriptContext, built from this object, the user
 * service, the task's workflow, the task and the stored message. Manual transition selection
 * returns whatever target transition was set beforehand, or null if none was. Mails go through
 * TaskUtil with a broker built on first use; that broker wraps the user service's broker but hands
 * out its own cached ApplicationAgent.
 */
package de.galbevo.firstspirit.service.ppool.workflow;

import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskState;
import de.galbevo.firstspirit.access.TransitionParameters;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.WorkflowContext;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowScriptContext;
import de.galbevo.firstspirit.agency.AbstractSpecialistsBroker;
import de.galbevo.firstspirit.agency.ApplicationAgent;
import de.galbevo.firstspirit.agency.ApplicationAgentImpl;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.server.taskmanagement.TaskImpl;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Transition;

/**
 * Die Klasse <code>PackageWorkflowContext</code> stellt die Workflow-Operationen für
 * eine Target Package Instanz zur Verfügung.
 * Es unterstützt den Zugriff auf das Server-seitige FormData (Translations). Die
 * elementbezogenen WorkflowContext-Methoden liefern <code>null</code>.
 */
public class PackageWorkflowContext implements WorkflowContext {

  private final UserService _userService;
  private final TaskImpl _task;
  private final String _message;
  /*
   * der Transition, zu der gewechselt werden soll.
   */
  private TransitionParameters _targetTransition;
  private SpecialistsBroker _broker;

  /**
   * Erzeugt ein PackageWorkflowContext zur Abarbeitung eines Tasks.
   *
   * @param userService user service.
   * @param task task
   * @param message message
   */
  public PackageWorkflowContext(final UserService userService, final Task task,
                                final String message) {

    _userService = userService;
    // The cast throws ClassCastException for any Task that is not a TaskImpl. The concrete type is
    // kept because both its workflow and the task itself are passed to the script context.
    _task = (TaskImpl) task;
    _message = message;
    // A fresh context starts with no target, so selectManualTransition returns null until
    // setTargetTransition is called.
    _targetTransition = null;

  }

  /**
   * Liefert die Instanz des <code>SpecialistsBrokers</code>
   *
   * @return SpecialistsBroker
   */
  private SpecialistsBroker getBroker() {

    // Built on first use and reused for every later mail from this context.
    if (_broker == null) {
      final SpecialistsBroker broker =
              UserServiceDelegatingSpecialistsBroker.from(_userService);

      // The wrapper is needed so that ApplicationAgent requests are answered by this class rather
      // than passed on to the user service's broker.
      _broker = new DelegatingSpecialistsBroker(broker);
    }

    return _broker;
  }

  @Override
  public Task getTask() {
    return _task;
  }

  @Override
  public StoreElement getStoreElement() {
    // Element-related getters return null, and callers must handle that. Only the task and user
    // carry real values here.
    return null;
  }

  @Override
  public IDProvider getElement() {
    return null;
  }

  @Override
  public Workflowable getWorkflowable() {
    return null;
  }

  @Override
  public User getUser() {
    return _userService.getUser();
  }

  @Override
  public WorkflowScriptContext createWorkflowScriptContext(
          final Script script, final Transition transition, final Activity activity,
          final TaskState.Mode callMode, final Data data) {

    // Converts Data into FormData so that both overloads end in the same factory. A null value
    // stays null rather than being wrapped.
    return createWorkflowScriptContext(script, transition, activity,
                                       callMode, (data != null) ? new DataWrappingFormData(data) : null);
  }

  @Override
  public WorkflowScriptContext createWorkflowScriptContext(final Script script,
                                                           final Transition transition,
                                                           final Activity activity, final TaskState.Mode callMode,
                                                           final FormData data) {

    // The transition argument is not passed on; the script context takes its workflow from the
    // task and its message from the constructor.
    return PackageWorkflowScriptContext.createContext(
            this, _userService, _task.getWorkflow(), _task, activity, callMode,
            data, script, _message);
  }

  @Override
  public TransitionParameters getTargetTransition() {
    return _targetTransition;
  }

  public void setTargetTransition(final TransitionParameters targetTransition) {
    _targetTransition = targetTransition;
  }

  @Override
  public TransitionParameters selectManualTransition(final Transition transition) {
    // Ignores the given transition and returns the preset target. For example, after
    // setTargetTransition(p) it returns p for any transition, and before that call it returns
    // null.
    return _targetTransition;
  }

  @Override
  public void sendEMail(final Transition transition) {
    // The broker is created at this point if no mail has been sent yet.
    TaskUtil.sendMail(getBroker(), _task, transition);
  }

  @Override
  public void sendEMail(final Activity activity, final State state) {
    TaskUtil.sendMail(getBroker(), _task, activity, state);
  }

  /**
   * Delegatet alle Anfragen an den <code>SpecialistsBroker</code> an
   * den Inhalt der Variablen _delegate, ausser fuer den ApplicationAgent,
   * der selbst erzeugt und zwischengespeichert wird.
   */
  private static class DelegatingSpecialistsBroker extends AbstractSpecialistsBroker {

    /**
     * Delegat
     */
    private final SpecialistsBroker _delegate;
    /**
     * ApplicationAgent
     */
    private ApplicationAgentImpl _applicationAgent;

    /**
     * Erzeugt einen neuen DelegatingSpecialistsBroker.
     *
     * @param delegate Delegat
     */
    private DelegatingSpecialistsBroker(final SpecialistsBroker delegate) {

      _delegate = delegate;
    }

    @Override
    public <S> S requestSpecialist(final SpecialistType<S> type) {

      // Requests for an ApplicationAgent get an agent built from this wrapper, so that agent's own
      // lookups come back through here. It is created once and then cached.
      if (ApplicationAgent.TYPE.equals(type)) {
        if (_applicationAgent == null) {
          _applicationAgent = ApplicationAgentImpl.from(this);
        }

        return type.cast(_applicationAgent);
      }

      // Every other specialist type is answered by the user service's broker unchanged.
      return _delegate.requestSpecialist(type);
    }

  }

}
