/*
 * Provides a workflow context for package-pool tasks that has no store element, element or
 * workflowable, so those getters return null. Script contexts are built by passing this context,
 * the user service, the task's workflow, the task and the message to
 * PackageWorkflowScriptContext.createContext, with plain Data wrapped as form data first. The
 * transition stored by setTargetTransition is also what selectManualTransition returns, so it must
 * be set before a manual transition is resolved. Mail goes through TaskUtil with a broker built on
 * first use, which answers application-agent requests itself and passes every other specialist
 * request to a broker made from the user service.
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

public class PackageWorkflowContext implements WorkflowContext
{
  private final UserService _userService;
  private final TaskImpl _task;
  private final String _message;
  private TransitionParameters _targetTransition;
  private SpecialistsBroker _broker;

  public PackageWorkflowContext(UserService userService, Task task, String message)
  {
    this._userService = userService;
    // The cast requires the given task to be a TaskImpl; any other Task implementation fails here
    // with a ClassCastException.
    this._task = (TaskImpl) task;
    this._message = message;
    this._targetTransition = null;
  }

  /**
   * Built on the first mail send and cached in _broker, so later mails reuse the same wrapper and
   * with it the same application agent.
   */
  private SpecialistsBroker getBroker()
  {
    if (_broker == null)
    {
      final SpecialistsBroker broker = UserServiceDelegatingSpecialistsBroker.from(this._userService);
      _broker = new DelegatingSpecialistsBroker(broker);
    }
    return _broker;
  }

  public Task getTask()
  {
    return _task;
  }

  public StoreElement getStoreElement()
  {
    return null;
  }

  public IDProvider getElement()
  {
    return null;
  }

  public Workflowable getWorkflowable()
  {
    return null;
  }

  public User getUser()
  {
    return _userService.getUser();
  }

  public WorkflowScriptContext createWorkflowScriptContext(Script script, Transition transition, Activity activity, TaskState.Mode callMode, Data data)
  {
    // Null data stays null instead of being wrapped, so the FormData overload receives null and
    // the script context starts without custom form data.
    return createWorkflowScriptContext(script, transition, activity, callMode, data != null ? new DataWrappingFormData(data) : null);
  }

  public WorkflowScriptContext createWorkflowScriptContext(Script script, Transition transition, Activity activity, TaskState.Mode callMode, FormData data)
  {
    return PackageWorkflowScriptContext.createContext(this, _userService, _task.getWorkflow(), _task, activity, callMode, data, script, _message);
  }

  public TransitionParameters getTargetTransition()
  {
    return _targetTransition;
  }

  public void setTargetTransition(TransitionParameters targetTransition)
  {
    _targetTransition = targetTransition;
  }

  /**
   * Ignores the given transition and returns whatever setTargetTransition stored last, which is
   * null until that method is called.
   */
  public TransitionParameters selectManualTransition(Transition transition)
  {
    return _targetTransition;
  }

  public void sendEMail(Transition transition)
  {
    TaskUtil.sendMail(getBroker(), _task, transition);
  }

  public void sendEMail(Activity activity, State state)
  {
    TaskUtil.sendMail(getBroker(), _task, activity, state);
  }

  /**
   * Serves its own lazily created application agent and delegates all other requests.
   */
  private static class DelegatingSpecialistsBroker extends AbstractSpecialistsBroker
  {
    private final SpecialistsBroker _delegate;
    private ApplicationAgentImpl _applicationAgent;

    private DelegatingSpecialistsBroker(SpecialistsBroker delegate)
    {
      _delegate = delegate;
    }

    @Override
    public <S> S requestSpecialist(final SpecialistType<S> type)
    {
      // Only the application agent type is answered here; it is created from this broker rather
      // than the delegate, and the one instance is cached for later requests.
      if (ApplicationAgent.TYPE.equals(type))
      {
        if (_applicationAgent == null)
        {
          _applicationAgent = ApplicationAgentImpl.from(this);
        }
        return type.cast(_applicationAgent);
      }
      else
      {
        return _delegate.requestSpecialist(type);
      }
    }
  }
}
