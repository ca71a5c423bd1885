/*
 * Acts as the script context for workflow scripts run on a package-pool task with no client user
 * interface. createContext builds an instance and then stores the user groups, login name, user id
 * and, when it can be read, the session id as properties. Each instance holds transition
 * parameters created once at construction with normal priority, the current time, the given
 * message and the given form data, which getFormData and getTransition read back. Transitions run
 * through WorkflowScriptContextHelper, the session map is the task's custom attributes, and the
 * dialog, form and GUI-host methods throw IllegalStateException. gotoErrorState records error info
 * that getErrorInfo returns afterwards.
 */
package de.galbevo.firstspirit.service.ppool.workflow;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.MailService;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskErrorInfo;
import de.galbevo.firstspirit.access.TaskState;
import de.galbevo.firstspirit.access.TransitionParameters;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.WorkflowContext;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowScriptContext;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.impl.access.ClientScriptContextImpl;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.server.taskmanagement.ServerTask;
import de.galbevo.firstspirit.server.taskmanagement.TaskErrorInfoImpl;
import de.galbevo.firstspirit.server.taskmanagement.TransitionParametersImpl;
import de.galbevo.firstspirit.workflow.WorkflowScriptContextHelper;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PackageWorkflowScriptContext extends ClientScriptContextImpl implements WorkflowScriptContext
{
  private final WorkflowContext _workflowContext;
  private final Workflow _workflow;
  private final Activity _activity;
  private final Script _script;
  private final ServerTask _task;
  private final TransitionParameters _transitionParameters;
  private final TaskState.Mode _callMode;
  private TaskErrorInfoImpl _taskErrorInfo;
  private Transition[] _targetTransitions;

  private PackageWorkflowScriptContext(
    WorkflowContext workflowContext,
    final UserService userService,
    final Workflow workflow,
    final ServerTask task,
    final Activity activity,
    final TaskState.Mode callMode,
    final FormData formData,
    final Script script,
    final String message)
  {
    // The connection comes from the user service and the property map starts empty; createContext
    // fills it once the object exists.
    super(userService.getConnection(), userService, null, new HashMap<>());
    _workflowContext = workflowContext;
    _callMode = callMode;

    this._workflow = workflow;
    this._task = task;
    this._activity = activity;
    this._script = script;
    // The timestamp is the moment this context is created, not the moment a transition runs; the
    // message is passed in and the remaining arguments are null.
    _transitionParameters = new TransitionParametersImpl(null, new Date(System.currentTimeMillis()), Task.Priority.NORMAL, null, message, null);
    // The form data, which may be null, is attached to the parameters so getFormData returns it
    // later.
    _transitionParameters.setCustomFormData(formData);
    _taskErrorInfo = null;
  }

  public static PackageWorkflowScriptContext createContext(
    WorkflowContext workflowContext,
    final UserService userService,
    final Workflow workflow,
    final ServerTask task,
    final Activity activity,
    final TaskState.Mode callMode,
    final FormData formData,
    final Script script,
    final String message)
  {
    // Properties are set only after construction because they read the finished context's user and
    // connection.
    final PackageWorkflowScriptContext context = new PackageWorkflowScriptContext(workflowContext, userService, workflow, task, activity, callMode, formData, script, message);
    final Group[] groups = context.getUserGroups();
    context.setProperty("userGroups", groups);
    context.setProperty("userName", context.getUser().getLoginName());
    context.setProperty("userId", context.getUser().getId());
    // If reading the long session id throws IllegalStateException, the error is logged and the
    // context is still returned without a sessionId property; a connection that is not a
    // ServerConnection fails the cast with an uncaught ClassCastException.
    try
    {
      context.setProperty("sessionId", ((ServerConnection) context.getConnection()).getLongSessionId());
    }
    catch (IllegalStateException e)
    {
      context.logError("Unable to get session id: " + e.getMessage(), e);
    }
    return context;
  }

  public final Transition showActionDialog()
  {
    throw new IllegalStateException("Method not supported! showActionDialog()");
  }

  public final void doTransition(String transitionName) throws IllegalAccessException
  {
    // The name-based overload passes only this context, while the Transition overload below also
    // gives the helper this context's task.
    WorkflowScriptContextHelper.doTransition(this, transitionName);
  }

  public final void doTransition(Transition transition) throws IllegalAccessException
  {
    WorkflowScriptContextHelper.doTransition(this, _task, transition);
  }

  public final Data getData()
  {
    return _transitionParameters.getCustomData();
  }

  public FormData getFormData()
  {
    return _transitionParameters.getCustomFormData();
  }

  public final Transition[] getTransitions()
  {
    // Computed on the first call and cached, so every later call returns the same array even if
    // the workflow changes.
    if (_targetTransitions == null)
    {
      _targetTransitions = WorkflowScriptContextHelper.getTransitions(this, _workflow, _activity);
    }
    return _targetTransitions;
  }

  public final TaskState.Mode getCallMode()
  {
    return _callMode;
  }

  public Transition getTransition()
  {
    return _transitionParameters.getTransition();
  }

  public final void sendEMail(String receivers, String subject, String message)
  {
    // Mail is sent directly through the connection's MailService, not through the broker that
    // PackageWorkflowContext uses for task mails.
    getUserService().getConnection().getService(MailService.class).sendMail(receivers, subject, message);
  }

  public final Map<Object, Object> getSession()
  {
    return _task.getCustomAttributes();
  }

  @Override
  public final Workflowable getWorkflowable()
  {
    return null;
  }

  @Override
  public Host getGuiHost()
  {
    throw new IllegalStateException("No GuiHost available!");
  }

  public FormData showForm()
  {
    throw new IllegalStateException("No gui available!");
  }

  public FormData showForm(boolean showLanguages)
  {
    throw new IllegalStateException("No gui available!");
  }

  public FormData showForm(boolean showLanguages, String name)
  {
    throw new IllegalStateException("No gui available!");
  }

  public Script getScript()
  {
    return _script;
  }

  public TransitionParameters getTransitionParameters()
  {
    return _transitionParameters;
  }

  @Override
  public void gotoErrorState(String comment, Throwable throwable) throws IllegalStateException
  {
    // Stores the returned error info, replacing any earlier value, so getErrorInfo reports the
    // latest call and stays null if this is never called.
    _taskErrorInfo = WorkflowScriptContextHelper.goToErrorState(getUser(), _task, _activity, comment, throwable);
  }

  public TaskErrorInfo getErrorInfo()
  {
    return _taskErrorInfo;
  }

  public Task getTask()
  {
    return _task;
  }

  public boolean isOnHomePage()
  {
    return false;
  }

  public WorkflowContext getWorkflowContext()
  {
    return _workflowContext;
  }
}
