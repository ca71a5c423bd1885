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

/**
 * Die Klasse <code>PackageWorkflowScriptContext</code> ist speziell fuer die Abwicklung eines
 * Workflow eines Tasks direkt Server-seitig.
 * <p/>
 * Es unterstuetzt den Zugriff auf das Server-seitige FormData (Translations),
 * die Properties und die Session (Task).
 */
public class PackageWorkflowScriptContext extends ClientScriptContextImpl implements WorkflowScriptContext {

  /*
   * Activity
   */
  private final Activity _activity;
  /*
   * Script
   */
  private final Script _script;
  /*
   * Workflow
  */
  private final Workflow _workflow;
  /*
   * Der abzuarbeitende Task.
   */
  private final ServerTask _task;
  /*
   * Parameter fuer den naechsten Zustand, inklusive der FormData
   */
  private final TransitionParameters _transitionParameters;
  /*
   * Der Transitionsmodus.
   */
  private final TaskState.Mode _callMode;
  /*
   * Die Transitionen der Activity, bei Bedarf ermittelt
   */
  private Transition[] _targetTransitions;

  private TaskErrorInfoImpl _taskErrorInfo;
  private final WorkflowContext _workflowContext;


  /**
   * Erzeugt ein PackageWorkflowScriptContext zur Behandlung von Skripten.
   *
   * @param workflowContext Erzeugender WorkflowContext
   * @param userService User
   * @param workflow Workflow
   * @param task Task
   * @param activity Activity
   * @param callMode Mode
   * @param formData FormData
   * @param script Skript
   * @param message Message
   */
  private PackageWorkflowScriptContext(final WorkflowContext workflowContext,
                                       final UserService userService, final Workflow workflow,
                                       final ServerTask task, final Activity activity, final TaskState.Mode callMode,
                                       final FormData formData, final Script script, final String message) {

    // Starts with an empty property map; createContext fills in the user and session properties
    // after construction.
    super(userService.getConnection(), userService, null, new HashMap());
    _workflowContext = workflowContext;
    _callMode = callMode;
    _workflow = workflow;
    _task = task;
    _activity = activity;
    _script = script;

    // Struktur zum naechsten Zustand vorbereiten
    _transitionParameters = new TransitionParametersImpl(
            null,
            new Date(System.currentTimeMillis()),
            Task.Priority.NORMAL, null, message, null
    );
    // The given form data becomes the custom form data of the next state, so getFormData returns
    // it, or null if none was given.
    _transitionParameters.setCustomFormData(formData);
    // Stays null until gotoErrorState runs, so getErrorInfo returns null before that.
    _taskErrorInfo = null;
  }

  /**
   * Erstellt einen Kontext fuer die Ausfuehrung von WorkflowSkripten.
   *
   * @param workflowContext Erzeugender WorkflowContext
   * @param userService User
   * @param workflow Workflow
   * @param task Task
   * @param activity Activity
   * @param callMode Mode
   * @param formData FormData
   * @param script Skript
   * @param message Message
   * @return Context fuer die Ausfuehrung von WorkflowSkripten.
   */
  public static PackageWorkflowScriptContext createContext(final WorkflowContext workflowContext,
                                                           final UserService userService, final Workflow workflow,
                                                           final ServerTask task, final Activity activity, final TaskState.Mode callMode,
                                                           final FormData formData, final Script script, final String message) {

    // Construct first, because getUserGroups and getUser rely on the superclass state set up in
    // the constructor.
    final PackageWorkflowScriptContext context = new PackageWorkflowScriptContext(
            workflowContext,
            userService,
            workflow,
            task,
            activity,
            callMode,
            formData,
            script,
            message);

    final Group[] groups = context.getUserGroups();

    context.setProperty("userGroups", groups);
    context.setProperty("userName", context.getUser().getLoginName());
    context.setProperty("userId", context.getUser().getId());
    // A missing session id is logged and skipped rather than thrown, so the context is still
    // returned, just without a sessionId property.
    try {
      // The cast requires the connection of the user service to be a ServerConnection; any other
      // connection fails with a ClassCastException, which is not caught.
      context.setProperty("sessionId",
                          ((ServerConnection) context.getConnection()).getLongSessionId());
    } catch (final IllegalStateException e) {
      context.logError("Unable to get session id: " + e.getMessage(), e);
    }
    return context;
  }

  @Override
  public final Transition showActionDialog() {
    // Runs server-side without a GUI, so any dialog request is refused with an exception.
    throw new IllegalStateException("Method not supported! showActionDialog()");
  }

  @Override
  public final void doTransition(final String transitionName)
          throws IllegalAccessException {

    WorkflowScriptContextHelper.doTransition(this, transitionName);
  }

  @Override
  public final void doTransition(final Transition transition) throws IllegalAccessException {
    WorkflowScriptContextHelper.doTransition(this, _task, transition);
  }

  @Override
  public final Data getData() {
    return _transitionParameters.getCustomData();
  }

  @Override
  public FormData getFormData() {
    return _transitionParameters.getCustomFormData();
  }

  @Override
  public final Transition[] getTransitions() {
    // The transitions are worked out once on first call and cached; later changes to the workflow
    // or activity are not seen.
    if (_targetTransitions == null) {
      _targetTransitions = WorkflowScriptContextHelper.getTransitions(this, _workflow, _activity);
    }

    return _targetTransitions;
  }

  @Override
  public final TaskState.Mode getCallMode() {
    return _callMode;
  }

  @Override
  public Transition getTransition() {
    return _transitionParameters.getTransition();
  }

  /**
   * Sendet eine EMail an die uebergebenen Empfaenger.
   *
   * @param receivers die Empfaenger der Mail
   * @param subject der Betreff der Mail
   * @param message der Text der Mail
   */
  @Override
  public final void sendEMail(final String receivers, final String subject, final String message) {
    getUserService().getConnection().getService(MailService.class).sendMail(receivers, subject, message);
  }

  @Override
  public final Map<Object, Object> getSession() {
    // The session is the task's own custom attribute map, so script writes stay with the task.
    return _task.getCustomAttributes();
  }

  @Override
  public final Workflowable getWorkflowable() {
    return null;
  }

  @Override
  public Host getGuiHost() {
    throw new IllegalStateException("No GuiHost available!");
  }


  @Override
  public FormData showForm() {
    throw new IllegalStateException("No gui available!");
  }

  @Override
  public FormData showForm(boolean showLanguages) {
    throw new IllegalStateException("No gui available!");
  }

  @Override
  public FormData showForm(boolean showLanguages, String name) {
    throw new IllegalStateException("No gui available!");
  }

  @Override
  public Script getScript() {
    return _script;
  }

  @Override
  public TransitionParameters getTransitionParameters() {
    return _transitionParameters;
  }

  @Override
  public void gotoErrorState(String comment, Throwable e) throws IllegalStateException {
    // The returned error info is kept so getErrorInfo can report it; each call replaces the
    // previous one.
    _taskErrorInfo = WorkflowScriptContextHelper.goToErrorState(
            getUser(),
            _task,
            _activity,
            comment,
            e);
  }

  @Override
  public TaskErrorInfo getErrorInfo() {
    return _taskErrorInfo;
  }

  /**
   * Liefert den Task, in dem dieser Kontext ausgefuehrt wird.
   *
   * @return Task
   */
  @Override
  public Task getTask() {
    return _task;
  }

  @Override
  public boolean isOnHomePage() {
    return false;
  }


  @Override
  public WorkflowContext getWorkflowContext() {
    return _workflowContext;
  }

}
