/*
 * Script context given to workflow scripts that run without a user interface. It builds on the
 * project script context of the script's project user service, marks its environment as HEADLESS
 * and answers workflow queries from values fixed at construction. Transition parameters are
 * created once from the task and the given form data, and getData, getFormData and getTransition
 * read from them. Transitions and the error state are handed to WorkflowScriptContextHelper.
 * Dialog and GUI calls throw UnsupportedOperationException, except that the showForm overloads
 * taking arguments return null.
 */
package de.galbevo.firstspirit.workflow;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.MailService;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskErrorInfo;
import de.galbevo.firstspirit.access.TaskState;
import de.galbevo.firstspirit.access.TransitionParameters;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.WorkflowContext;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowScriptContext;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.impl.access.project.ProjectScriptContextImpl;
import de.galbevo.firstspirit.server.taskmanagement.ServerTask;
import de.galbevo.firstspirit.server.taskmanagement.TaskErrorInfoImpl;
import de.galbevo.firstspirit.server.taskmanagement.TransitionParametersImpl;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeadlessWorkflowScriptContext extends ProjectScriptContextImpl implements WorkflowScriptContext {

  private final WorkflowContext _workflowContext;
  private final SpecialistsBroker _workflowBroker;
  private final Script _script;
  private final IDProvider _element;
  private final TaskState.Mode _callMode;
  private final Workflow _workflow;
  private final Activity _activity;
  private final ServerTask _task;
  private final Transition _transition;
  private final Workflowable _workflowable;
  private TransitionParameters _transitionParameters;
  /**
   * Null until gotoErrorState runs, so getErrorInfo returns null before that.
   */
  private TaskErrorInfoImpl _taskErrorInfo;
  /**
   * Filled lazily by getTransitions and then reused.
   */
  private Transition[] _targetTransitions;


  @SuppressWarnings({"unchecked", "rawtypes"})
  public HeadlessWorkflowScriptContext(HeadlessWorkflowContext workflowContext,
                                       SpecialistsBroker workflowBroker,
                                       Script script,
                                       IDProvider element,
                                       Workflowable workflowable,
                                       Workflow workflow,
                                       ServerTask task,
                                       Activity activity,
                                       TaskState.Mode callMode,
                                       Transition transition,
                                       FormData data) {
    // The parent receives a new, empty raw HashMap, which is why the unchecked and rawtypes
    // warnings are suppressed.
    super(script.getProject().getUserService().getConnection(), script.getProject().getUserService(), new HashMap());
    setEnv(BaseContext.Env.HEADLESS);
    _workflowContext = workflowContext;
    _script = script;
    _element = element;
    _callMode = callMode;
    _workflowable = workflowable;
    _transition = transition;
    _workflow = workflow;
    _task = task;
    _activity = activity;
    // Seeded from the task's due date, priority, custom data and editors; the first and fifth
    // arguments are left null.
    _transitionParameters = new TransitionParametersImpl(null, task.getDueDate(), task.getPriority(), task.getCustomData(), null, task.getEditors());
    _transitionParameters.setCustomFormData(data);
    _taskErrorInfo = null;
    _workflowBroker = workflowBroker;
  }


  @Override
  public <S> S requestSpecialist(SpecialistType<S> type) {
    // The workflow broker is asked first, and the inherited lookup runs only when it returns null,
    // so the workflow broker's specialists take precedence.
    S specialist = _workflowBroker.requestSpecialist(type);
    if (specialist != null) {
      return specialist;
    }
    return super.requestSpecialist(type);
  }


  @Override
  public Transition showActionDialog() {
    throw new UnsupportedOperationException("headless workflow script context");
  }


  @Override
  public Transition[] getTransitions() {
    // Computed on the first call and cached; a null result from the helper would be computed again
    // on the next call.
    if (_targetTransitions == null) {
      _targetTransitions = WorkflowScriptContextHelper.getTransitions(this, _workflow, _activity);
    }
    return _targetTransitions;
  }


  @Override
  public Workflowable getWorkflowable() {
    return _workflowable;
  }


  @Override
  public Map<Object, Object> getSession() {
    // The session is the task's own custom-attributes map, so entries a script puts here are
    // written into that task map.
    return _task.getCustomAttributes();
  }


  @Override
  public TransitionParameters getTransitionParameters() {
    return _transitionParameters;
  }


  @Override
  public Data getData() {
    return _transitionParameters.getCustomData();
  }


  @Override
  public FormData getFormData() {
    return _transitionParameters.getCustomFormData();
  }


  @Override
  public void doTransition(Transition targetTransition) throws IllegalAccessException {
    WorkflowScriptContextHelper.doTransition(this, _task, targetTransition);
  }


  @Override
  public void gotoErrorState(String comment, Throwable throwable) throws IllegalStateException {
    // Keeps the helper's result so that getErrorInfo returns it afterwards; the user passed is the
    // connection user from getUser.
    _taskErrorInfo = WorkflowScriptContextHelper.goToErrorState(getUser(), _task, _activity, comment, throwable);
  }


  @Override
  public TaskErrorInfo getErrorInfo() {
    return _taskErrorInfo;
  }

  @Override
  public Task getTask() {
    return _task;
  }

  @Override
  public WorkflowContext getWorkflowContext() {
    return _workflowContext;
  }


  @Override
  public void doTransition(String transitionName) throws IllegalAccessException {
    WorkflowScriptContextHelper.doTransition(this, transitionName);
  }


  @Override
  public TaskState.Mode getCallMode() {
    return _callMode;
  }


  @Override
  public Transition getTransition() {
    return _transitionParameters.getTransition();
  }


  @Override
  public void sendEMail(String addresses, String subject, String message) {
    // Mail goes through the MailService of the user service's connection, not through the workflow
    // broker.
    getUserService().getConnection().getService(MailService.class).sendMail(addresses, subject, message);
  }


  @Override
  @Deprecated
  public StoreElement getStoreElement() {
    // Logs a warning on every call. For a Dataset, its parent Content2 is returned when it is not
    // null; otherwise the element itself is returned, which may be null.
    logWarning("usage of deprecated method 'ClientScriptContext.getStoreElement()', please use 'ClientScriptContext.getElement()'");
    IDProvider idProvider = getElement();
    if (idProvider instanceof Dataset) {
      Content2 content = ((Dataset) idProvider).getParent();
      if (content != null) {
        return content;
      }
    }
    return idProvider;
  }


  @Override
  public IDProvider getElement() {
    return _element;
  }


  @Override
  public User getUser() {
    return getConnection().getUser();
  }


  @Override
  public Group[] getUserGroups() {
    // Keeps those project groups in which the connection user is a member. getUser is called again
    // for each group, and the result is an empty array when no group matches.
    List<Group> userGroups = new ArrayList<Group>();
    List<Group> groups = getProject().getGroups();
    for (Group group : groups) {
      if (group.isMember(getUser())) {
        userGroups.add(group);
      }
    }
    return userGroups.toArray(new Group[userGroups.size()]);
  }


  @Override
  public Script getScript() {
    return _script;
  }


  @Override
  public boolean isOnHomePage() {
    // A headless context is never on the home page.
    return false;
  }


  @Override
  public Host getGuiHost() {
    throw new UnsupportedOperationException("headless workflow script context");
  }


  @Override
  public FormData showForm() {
    throw new UnsupportedOperationException("headless workflow script context");
  }


  @Override
  public FormData showForm(boolean showSelectionMenu) {
    // No form can be shown here, so null is returned instead of throwing.
    return null;
  }


  @Override
  public FormData showForm(boolean showSelectionMenu, String dataId) {
    return null;
  }
}
