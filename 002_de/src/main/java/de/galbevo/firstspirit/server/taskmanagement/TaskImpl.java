/*
 * Server-side task object that wraps a TaskDTO and drives one workflow instance through its model.
 * It records task states, decides which users and groups may take a transition, runs activity
 * scripts, and applies the results to the attached store element or dataset entity. Setters that
 * check the lock need lock() to have succeeded first; they mark the DTO as changed, and save()
 * sends the DTO to the task manager. doTransition checks permission and the source state, then the
 * private overload enters the target activity, records the chosen follow-up state and repeats for
 * automatic activities up to a fixed depth. Error details go into the custom attributes map, and
 * getErrorInfo reads them back.
 */
package de.galbevo.firstspirit.server.taskmanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.AccessUtil;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.ConcurrentChangeException;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskErrorInfo;
import de.galbevo.firstspirit.access.TaskPermission;
import de.galbevo.firstspirit.access.TaskSecurityException;
import de.galbevo.firstspirit.access.TaskState;
import de.galbevo.firstspirit.access.TransitionParameters;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.WorkflowContext;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.ReleaseProgress;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentWorkflowable;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowScriptContext;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowTransitionPermission;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.agency.ElementValidationReportsException;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.TaskManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.LockManager;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.storemanagement.ReleaseFailedException;
import de.galbevo.firstspirit.server.taskmanagement.dto.TaskDTO;
import de.galbevo.firstspirit.server.taskmanagement.dto.TaskPermissionDTO;
import de.galbevo.firstspirit.server.taskmanagement.dto.TaskStateDTO;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.PermissionMap;
import de.galbevo.firstspirit.store.access.contentstore.DatasetImpl;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Transition;
import de.galbevo.firstspirit.workflow.model.WorkflowElement;
import de.galbevo.or.ORException;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Server-side task implementation
 */
public final class TaskImpl extends PublicAccess implements ServerTask {
  /**
   * Class passed to every Logging call in this file as the log category.
   */
  private static final Class<?> LOGGER = TaskImpl.class;

  /**
   * The public doTransition starts the counter at 0 and each automatic follow-up adds 1, so
   * counters 0 through 16 are accepted and the nested call with counter 17 throws; gotoErrorState
   * starts its automatic chain at 1, which leaves one level less.
   */
  private static final int MAX_LOOP_SIZE = 16; // max depth for recursive target transitions

  /**
   * Holds all task data that is stored; save(), refresh() and updateValues() replace the whole
   * object, so a DTO obtained earlier through getDto() is no longer the one this task holds after
   * those calls.
   */
  private TaskDTO _dto;
  /**
   * True only between a successful lock() and unlock(); setters such as setPriority, setDueDate,
   * setTaskState and setCustomData throw IllegalStateException while it is false.
   */
  private boolean _locked;
  /**
   * Set by modifications of the DTO made through this class, cleared after save() or a refresh
   * that replaces the DTO, and reported by isChanged().
   */
  private boolean _changed;
  /**
   * Weak cache of the workflow definition that the garbage collector may clear; getWorkflow
   * reloads it by model id when the reference is null or cleared, and the refresh methods reset it
   * to null.
   */
  private WeakReference<Workflow> _workflow;

  /**
   * Creates a new instance (wrapper)
   *
   * @param id       task id
   * @param workflow workflow definition
   * @param projectID id of the project
   * @param projectName name of the project
   * @param flowable workflowable instance (content or store element)
   * @param creator  creator of the {@link Task}
   * @param comment  optional comment
   * @param connection remote connection
   */
  public TaskImpl(final long id, final Workflow workflow, final long projectID, final String projectName, final Workflowable flowable,
                  final User creator, final String comment, final Connection connection) {
    // Checked first because openTask and the initial task state both read the creator's id and
    // names.
    if (creator == null) {
      throw new NullPointerException("creator is null");
    }

    // Must precede openTask, which reads the server time through the connection.
    setConnection(connection);

    // A new task has not been stored yet, so it starts as changed and unlocked.
    _changed = true;
    _locked = false;

    _dto = new TaskDTO();
    _dto.setId(id);
    // Only the model id is kept in the DTO; getWorkflow later resolves the workflow from the
    // template store by this id.
    _dto.setWorkflowModelId(workflow.getId());
    _dto.setProjectId(projectID);
    _dto.setProjectName(projectName);
    // A content flowable identifies one dataset: the content node id, the entity type name and the
    // entity key values are saved so getWorkflowable and verify can find the entity again.
    if (flowable instanceof ContentWorkflowable) {
      ContentWorkflowable contentFlowable = (ContentWorkflowable) flowable;
      Content2 content = contentFlowable.getContent();
      _dto.setNodeId(content.getId());
      _dto.setNodeName(getName(content));

      _dto.setStoreType(content.getStore().getType());

      Entity entity = contentFlowable.getEntity();
      _dto.setDataBaseName(entity.getEntityType().getName());

      final KeyValue keyValue = entity.getKeyValue();
      if (keyValue != null) {
        // An entity without a key value gets an empty array rather than null, so the later session
        // lookup receives an array in both cases.
        _dto.setDataKeyValues(keyValue.getValues().toArray());
      } else {
        _dto.setDataKeyValues(new Object[0]);
      }
      _dto.setMode(Task.Mode.ENTITY);
    } else if (flowable != null && flowable instanceof StoreElement) {
      StoreElement element = (StoreElement) flowable;
      if (element instanceof DefaultStoreElement) {
        _dto.setNodeId(((DefaultStoreElement) element).getId());
      }
      _dto.setNodeName(getName(element));

      _dto.setStoreType(element.getStore().getType());
      _dto.setMode(Task.Mode.STORE_ELEMENT);
    } else {
      _dto.setNodeName(null);

      _dto.setStoreType(null);

      _dto.setDataBaseName(null);
      _dto.setDataKeyValues(null);
      _dto.setMode(Task.Mode.NO_CONTEXT);
    }
    // Records the creator, opens the task and stamps the opening time with the server clock.
    openTask(creator);

    // The model must define a start state, otherwise construction fails after the DTO is already
    // filled.
    final State startState = workflow.getWorkflowModel().getStartState();
    if (startState == null) {
      throw new IllegalStateException("Workflow model has no start state!");
    }
    // The initial state has no activity, is MANUAL and is attributed to the creator; it is set
    // directly on the DTO because setTaskState would throw while the task is unlocked.
    _dto.setCurrentModelState(new TaskStateImpl(null, startState, TaskState.Mode.MANUAL, creator.getId(), creator.getName(), comment, this).getDto());
  }

  /**
   * Creates a new instance (master)
   *
   * @param id       the task id
   * @param task     the task to copy values from
   * @param flowable workflowable instance (content or store element)
   * @param connection remote connection
   */
  public TaskImpl(final long id, final Task task, final Workflowable flowable, final Connection connection) {
    // Copies the source task's data by cloning its DTO; the cast requires the source to be a
    // TaskImpl.
    updateValues(task);

    setConnection(connection);

    _dto.setId(id);
    // Revision -1 marks a task that has not been stored; lock() skips its revision comparison for
    // this value.
    _dto.setRevisionId(-1);

    _changed = true;
    _locked = false;

    // Only store elements overwrite the node id, name and store type; for content and other
    // flowables the node data copied from the source task stays.
    if (flowable != null && flowable instanceof StoreElement) {
      StoreElement node = (StoreElement) flowable;
      if (node instanceof DefaultStoreElement) {
        _dto.setNodeId(((DefaultStoreElement) node).getId());
      }
      _dto.setNodeName(getName(node));

      _dto.setStoreType(node.getStore().getType());
    }
  }

  /**
   * Creates a new instance (master)
   *
   * @param dto the master task instance
   * @param connection remote connection
   */
  public TaskImpl(final TaskDTO dto, final Connection connection) {
    // Wraps an already stored DTO as is, without cloning, so this task and the caller share the
    // same object.
    _dto = dto;

    if (dto == null) {
      throw new NullPointerException("TaskDTO null!");
    }

    setConnection(connection);

    // Loaded data counts as unchanged until a setter modifies it.
    _changed = false;
    _locked = false;
  }

  /**
   * Returns the live DTO rather than a copy; changes made through it bypass the lock checks and
   * the changed flag.
   */
  public TaskDTO getDto() {
    return _dto;
  }

  /**
   * Replaces this task's data with a clone of another TaskImpl's DTO; the locked and changed flags
   * are left as they were, so callers set them as needed.
   */
  public void updateValues(final Task task) {
    try {
      _dto = (TaskDTO) ((TaskImpl) task).getDto().clone();
      // A CloneNotSupportedException is turned into IllegalStateException below, so callers never
      // see the checked exception.
      assert _dto != null;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException("Clone error - " + e, e);
    }
  }

  /**
   * Marks the task open, stores the creator id with the login name as creator name, and takes the
   * opening time from the server; it does not check the lock.
   */
  public final void openTask(final User creator) {
    _dto.setClosed(false);

    _dto.setCreatorId(creator.getId());
    _dto.setCreatorName(creator.getLoginName());

    _dto.setOpeningTime(getCurrentServerTime());

    _changed = true;
  }

  /**
   * Sets the closed flag and the server time as closing time; like openTask it works without the
   * lock, and the transition code calls it when an end state is reached or the task is cancelled.
   */
  @Override
  public void closeTask() {
    _dto.setClosed(true);
    _dto.setClosingTime(getCurrentServerTime());

    _changed = true;
  }

  @Override
  public Project getProject() {
    // Resolved through the connection on every call; a project that cannot be found raises
    // IllegalStateException, so callers never receive null.
    final Project project = getConnection().getProjectById(_dto.getProjectId());
    if (project == null) {
      throw new IllegalStateException("Project '" + _dto.getProjectName() + "' with id " + _dto.getProjectId() + " not found!");
    }
    return project;
  }

  @Override
  public long getId() {
    return _dto.getId();
  }

  @Override
  public Date getCreationDate() {
    // The stored opening time is in milliseconds and converted to a new Date on each call.
    return new Date(_dto.getOpeningTime());
  }

  @Override
  public boolean isFinished() {
    return _dto.isClosed();
  }

  @Override
  public User getCreator() {
    // A creator who still exists but is no longer a project member is also reported as not found,
    // because getUserById filters on membership.
    final User user = getUserById(_dto.getCreatorId());
    if (user == null) {
      throw new  IllegalStateException("User '" + _dto.getCreatorName()  + "' with id " + _dto.getCreatorId() + " not found!");
    }
    return user;
  }

  private User getUserById(final long id) {
    // Returns the user only if it exists in the admin user storage and is a member of this task's
    // project; otherwise null.
    User user = getConnection().getService(AdminService.class).getUserStorage().getUserByID(id);
    if (user != null && getProject().isMember(user)) {
      return user;
    }
    return null;
  }

  private User getUserByLogin(final String login) {
    // Same membership filter as getUserById, keyed by login name instead of id.
    User user = getConnection().getService(AdminService.class).getUserStorage().getUserByLogin(login);
    if (user != null && getProject().isMember(user)) {
      return user;
    }
    return null;
  }

  @Override
  public void setNodeId(final long nodeId) {
    // Requires the lock but leaves the changed flag untouched.
    if (!_locked) {
      throw new IllegalStateException("Task not locked");
    }
    _dto.setNodeId(nodeId);
  }

  @Override
  public Workflowable getWorkflowable() {
    final Workflowable workflowableOrNull;

    // Rebuilds the workflowable from the stored identifiers on every call instead of keeping a
    // reference; NO_CONTEXT tasks fall through to the default branch and yield null.
    switch (_dto.getMode()) {
      case STORE_ELEMENT:
        // Store element tasks look the element up by store type and node id; a missing element
        // raises IllegalStateException with store, id and name.
        StoreElement element = getProject().getUserService().getStore(_dto.getStoreType(), false).getStoreElement(_dto.getNodeId());
        if (element == null) {
          throw new IllegalStateException("StoreElement not found! (store=" + _dto.getStoreType() + ", id=" + _dto.getNodeId() + ", name=" + _dto.getNodeName() + ')');
        }
        workflowableOrNull = element;
        break;
      case ENTITY:
        Content2 content = (Content2) getProject().getUserService().getStore(_dto.getStoreType(), false).getStoreElement(_dto.getNodeId());
        if (content == null) {
          throw new IllegalStateException("StoreElement '" + _dto.getNodeName() + "' with id " + _dto.getNodeId() + " not found in " + _dto.getStoreType() + '!');
        }
        // The entity is searched in the session of the content's schema by the type name and key
        // values recorded when the task was created.
        final Session session = content.getSchema().getSession(false);
        final Entity entity = session.find(_dto.getDataBaseName(), _dto.getDataKeyValues());
        if (entity == null) {
          throw new IllegalStateException("Entity not found! (" + getEntityDebugInfo(_dto.getDataBaseName(), _dto.getDataKeyValues()) + ')');
        }
        // A found entity that still yields no workflowable is also an error, so this method
        // returns null only in NO_CONTEXT mode.
        workflowableOrNull =  content.getWorkflowable(entity);
        if (workflowableOrNull == null) {
          throw new IllegalStateException("failed to create workflowable for " + entity);
        }
        break;
      default:
        workflowableOrNull = null;
        break;
    }
    return workflowableOrNull;
  }

  @Override
  public TaskState getTaskState() {
    // Wraps the current state DTO in a new TaskStateImpl on each call; nothing is cached.
    return new TaskStateImpl(_dto.getCurrentModelState(), this);
  }

  public void setTaskState(final TaskState state) {
    if (!_locked) {
      throw new IllegalStateException("Task not locked");
    }
    // The previous current state is appended to the history before it is replaced, so getHistory
    // lists all states in order ending with the current one; the cast below requires a
    // TaskStateImpl.
    _dto.getModelStateHistory().add(_dto.getCurrentModelState());
    _dto.setCurrentModelState(((TaskStateImpl) state).getDto());
    _changed = true;
  }

  public TaskState createTaskState(final Activity activity, final State state, final TaskState.Mode mode, final User user, final String comment) {
    // Creates the state attributed to the user's id and display name and makes it current;
    // setTaskState throws if the task is not locked, so the transition code needs the lock too.
    final TaskState taskState = new TaskStateImpl(activity, state, mode, user.getId(), user.getName(), comment, this);
    setTaskState(taskState);
    return taskState;
  }

  @Override
  public List<TaskState> getHistory() {
    // History entries come first and the current state last, so the list has at least one element;
    // exactly one element means the task has not moved past its initial state, which doTransition
    // uses to detect a cancel.
    final List<TaskState> result = new ArrayList<>();
    for (TaskStateDTO state : _dto.getModelStateHistory()) {
      result.add(new TaskStateImpl(state, this));
    }
    result.add(new TaskStateImpl(_dto.getCurrentModelState(), this));
    return result;
  }

  @Override
  public Data getCustomData() {
    // Custom data exists only when the workflow defines a non-empty form; the stored value is then
    // loaded into a Data object built against that form, and otherwise null is returned even if a
    // value is stored.
    final GomEditorProvider form = this.getWorkflow().getGomProvider();
    if (form != null && form.size() > 0) {
      return new DataBuilder(getBroker()).basedOn(form).from(_dto.getCustomData()).toData();
    }
    return null;
  }

  private SpecialistsBroker getBroker() {
    return UserServiceDelegatingSpecialistsBroker.from(getProject().getUserService());
  }

  @Override
  public void setCustomData(final Data data) {
    if (!_locked) {
      throw new IllegalStateException("Task not locked");
    }
    if (data != null) {
      // Stored as the XML text of the data; null clears the stored value.
      _dto.setCustomData(data.toXml());
    } else {
      _dto.setCustomData(null);
    }
    _changed = true;
  }

  @Override
  public FormData getCustomFormData() {
    final Data customData = getCustomData();
    // A wrapper around getCustomData, or null when the workflow has no form.
    return customData == null ? null : new DataWrappingFormData(customData);
  }

  @Override
  public void setCustomFormData(FormData formData) {
    // A wrapper from getCustomFormData is unwrapped, null clears the data, and any other FormData
    // is copied into new Data built on its own form for all project languages; every branch ends
    // in setCustomData and so requires the lock.
    if (formData instanceof DataWrappingFormData) {
      setCustomData(((DataWrappingFormData)formData).getData());
    } else if (formData == null) {
      setCustomData(null);
    } else {
      DataImpl data = new DataBuilder(getBroker()).basedOn(formData.getForm()).toData();
      DataUtil.copy(formData, data, formData.getForm(), getProject().getLanguages());
      setCustomData(data);
    }
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit id the way Long.hashCode does, consistent with equals; for id 0x100000002
    // the high word 1 XOR the low word 2 gives 3.
    return (int)(_dto.getId() ^ (_dto.getId()  >>> 32));
  }

  @Override
  public boolean equals(final Object obj) {
    // Any Task with the same id is equal, whatever its implementation or the contents of its DTO.
    return obj instanceof Task && this.getId() == ((Task)obj).getId();
  }

  @Override
  public Workflow getWorkflow() {
    // Uses the cached workflow while the weak reference still holds it; otherwise loads it from
    // the project's template store by model id, throws if it is missing, and caches the result.
    Workflow workflow = null;
    if (_workflow != null) {
      workflow = _workflow.get();
    }
    if (workflow == null) {
      TemplateStoreRoot templateStore = (TemplateStoreRoot) getProject().getUserService().getStore(Store.Type.TEMPLATESTORE, false);
      workflow = (Workflow) templateStore.getStoreElement(_dto.getWorkflowModelId());
      if (workflow == null) {
        throw new IllegalStateException("Workflow " + _dto.getWorkflowModelId() + " not found!");
      }
      _workflow = new WeakReference<>(workflow);
    }
    return workflow;
  }

  /**
   * Caches the given workflow, which must match this task's workflow model id.
   * @param workflow the workflow to cache
   */
  public void setCachedWorkflow(final Workflow workflow) {
    // Rejects null and a workflow whose id differs from the stored model id, so a cache filled
    // here matches what getWorkflow would load.
    if (workflow == null) {
      throw new IllegalStateException("Workflow " + _dto.getWorkflowModelId() + " not found!");
    } else if (workflow.getId() != _dto.getWorkflowModelId()) {
      throw new IllegalArgumentException("Illegal workflow " + workflow.getId() + ". Expected workflow " + _dto.getWorkflowModelId() + '.');
    }
    _workflow = new WeakReference<>(workflow);
  }

  @Override
  public Task.Priority getPriority() {
    return _dto.getPriority();
  }

  @Override
  public void setPriority(final Task.Priority priority) {
    // Requires the lock and marks the task changed.
    if (!_locked) {
      throw new IllegalStateException("Task not locked");
    }
    _dto.setPriority(priority);
    _changed = true;
  }

  @Override
  public void setSpecialPermissions(final WorkflowTransitionPermission[] permissions) {
    // Requires the lock and replaces all special permissions: the DTO list is cleared first, then
    // one permission DTO is added per entry.
    if (!_locked) {
      throw new IllegalStateException("Task not locked");
    }
    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("Task.setSpecialPermissions", LOGGER);
      for (WorkflowTransitionPermission permission : permissions) {
        Logging.logDebug('\t' + TaskImpl.toString(permission.getTransition()), LOGGER);
      }
    }

    _dto.clearSpecialPermissions();
    for (WorkflowTransitionPermission permission : permissions) {
      // Entries without a transition are skipped with a warning, so fewer permissions can be
      // stored than were passed in.
      if (permission.getTransition() == null) {
        Logging.logWarning("Transition for workflow permission not found: " + getWorkflowable(), LOGGER);
      } else {
        _dto.addSpecialPermission(new TaskPermissionImpl(permission, this).getDto());
      }
    }
    _changed = true;
  }

  private TaskPermissionImpl getSpecialPermission(final Transition transition) {
    // Searches the stored permissions for the first one whose transition id equals the
    // transition's ID; an exception during a comparison is logged and the search continues. Null
    // means none exists and callers fall back to the model's rules.
    if (_dto.getSpecialPermissions() != null) {
      for (TaskPermissionDTO permission : _dto.getSpecialPermissions()) {
        try {
          if (permission.getTransitionId() == transition.getID()) {
            if (Logging.isTraceEnabled(LOGGER)) {
              Logging.logTrace("found special permission for transition " + TaskImpl.toString(transition), LOGGER);
            }
            return new TaskPermissionImpl(permission, this);
          }
        } catch (Exception e) {
          Logging.logError(e.toString(), e, LOGGER);
        }
      }
    }
    return null;
  }

  private boolean isTransitionAllowed(final StoreElement storeElement, final Transition transition, final Group group) {
    // Decides for a single group; a null group is never allowed.
    if (group == null) {
      return false;
    }

    // When the task uses release permission and the target state releases the element, only the
    // group's release right decides, and the later rules are not consulted.
    if (_dto.getUseRelease() && storeElement != null) {
      final WorkflowElement target = transition.getTarget();
      if (target instanceof State) {
        final State state = (State) target;
        if (state.releaseStoreElement()) {
          final Permission permission = storeElement.getPermission(group);
          final boolean release = permission.isAllowed(Permission.CAN_RELEASE);
          if (release) {
            if (Logging.isTraceEnabled(LOGGER)) {
              Logging.logTrace("Access to transition " + TaskImpl.toString(transition) + " granted, group " + group.getName() + " has release right", LOGGER);
            }
            return true;
          }
          if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("Access to transition " + TaskImpl.toString(transition) + " denied, group " + group.getName() + " has no release right!", LOGGER);
          }
          return false;
        }
      }
    }

    // A special permission overrides the model rules completely, whether it grants or denies the
    // group.
    final TaskPermission permission = getSpecialPermission(transition);
    if (permission != null) {
      return permission.isAllowed(group);
    }

    // Fixed rights compare the group's name with the transition's allowed group names by exact
    // string equality.
    if (transition.useFixedRights()) {
      final List<String> allowedGroups = transition.getAllowedGroups();
      if (allowedGroups != null && !allowedGroups.isEmpty()) {
        for (final String name : allowedGroups) {
          if (name.equals(group.getName())) {
            if (Logging.isTraceEnabled(LOGGER)) {
              Logging.logTrace("Access to transition " + TaskImpl.toString(transition) + " granted for group " + group.getName(), LOGGER);
            }
            return true;
          }
        }
      }
    }

    if (transition.useStoreElementRights()) {
      if (Logging.isTraceEnabled(LOGGER)) {
        Logging.logTrace("using StoreElement rights", LOGGER);
      }
      // Without an element, or when it is deleted, store element rights grant access instead of
      // denying it.
      if (storeElement == null || storeElement.isDeleted()) {
        if (Logging.isTraceEnabled(LOGGER)) {
          Logging.logTrace("Access to transition " + TaskImpl.toString(transition) + " granted for group " + group.getName() + " with StoreElement rights on deleted element", LOGGER);
        }
        return true;
      } else {
        Permission p = storeElement.getPermission(group);
        // The group's permission on the element must include the rights value configured on the
        // transition; task rights are not considered for groups.
        if (p.isAllowed(transition.getUsedStoreElementRights())) {
          if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("Access to transition " + TaskImpl.toString(transition) + " granted for group " + group.getName() + " with StoreElement rights", LOGGER);
          }
          return true;
        }
      }
    }
    if (Logging.isTraceEnabled(LOGGER)) {
      Logging.logTrace("Allowed Groups for transition " + TaskImpl.toString(transition) + ": " + transition.getAllowedGroups(), LOGGER);
      Logging.logTrace("Access to transition " + TaskImpl.toString(transition) + " denied for group " + group.getName() + '!', LOGGER);
    }
    return false;
  }

  @Override
  public boolean isTransitionAllowed(Project project, StoreElement storeElement, Transition transition, final User user) {
    if (user == null) {
      return false;
    }

    if (project == null) {
      return false;
    }

    if (user.isAdmin()) {
      return true;
    }

    // Same release shortcut as for groups, and its result is final either way.
    if (_dto.getUseRelease() && storeElement != null) {
      final WorkflowElement target = transition.getTarget();
      if (target instanceof State) {
        final State state = (State) target;
        if (state.releaseStoreElement()) {
          final Permission permission = storeElement.getPermission(user);
          final boolean release = permission.isAllowed(Permission.CAN_RELEASE);
          if (release) {
            if (Logging.isTraceEnabled(LOGGER)) {
              Logging.logTrace("Access to transition " + TaskImpl.toString(transition) + " granted, group " + user.getLoginName() + " has release right", LOGGER);
            }
            return true;
          }
          if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("Access to transition " + TaskImpl.toString(transition) + " denied, group " + user.getLoginName() + " has no release right!", LOGGER);
          }
          return false;
        }
      }
    }

    // Rights given to the user directly are checked before any group.
    if (isTransitionAllowedForUser(storeElement, transition, user)) {
      return true;
    }
    // Only groups of the given project that contain the user are checked.
    for (final Group group : project.getGroups()) {
      if (group.isMember(user) && isTransitionAllowed(storeElement, transition, group)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Applies the user-level rules in order: special permission, allowed login names, store element
   * rights, then task rights.
   */
  private boolean isTransitionAllowedForUser(final StoreElement storeElement, final Transition transition, final User user) {
    if (user == null) {
      return false;
    }

    if (user.isAdmin()) {
      return true;
    }

    final TaskPermission permission = getSpecialPermission(transition);
    if (permission != null) {
      return permission.isAllowed(user);
    }

    if (transition.useFixedRights()) {
      if (Logging.isTraceEnabled(LOGGER)) {
        Logging.logTrace("using fixed rights", LOGGER);
      }
      // Fixed rights compare login names, not display names.
      final List<String> allowedUsers = transition.getAllowedUsers();
      if (allowedUsers != null && !allowedUsers.isEmpty()) {
        for (final String login : allowedUsers) {
          if (login.equals(user.getLoginName())) {
            if (Logging.isTraceEnabled(LOGGER)) {
              Logging.logTrace("Access to transition " + TaskImpl.toString(transition) + " granted for user " + user.getLoginName() + " with fixed rights", LOGGER);
            }
            return true;
          }
        }
      }
    }

    if (transition.useStoreElementRights()) {
      if (Logging.isTraceEnabled(LOGGER)) {
        Logging.logTrace("using StoreElement rights", LOGGER);
      }

      if (storeElement == null || storeElement.isDeleted()) {
        if (Logging.isTraceEnabled(LOGGER)) {
          Logging.logTrace("Access to transition " + TaskImpl.toString(transition) + " granted for user " + user.getLoginName() + " with StoreElement rights on deleted element", LOGGER);
        }
        return true;
      } else {
        Permission p = storeElement.getPermission(user);
        if (p.isAllowed(transition.getUsedStoreElementRights())) {
          if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("Access to transition " + TaskImpl.toString(transition) + " granted for user " + user.getLoginName() + " with StoreElement rights", LOGGER);
          }
          return true;
        }
      }
    }

    if (transition.useTaskRights()) {
      if (Logging.isTraceEnabled(LOGGER)) {
        Logging.logTrace("using task instance rights", LOGGER);
      }
      // testId stays -1 when no task right applies or no history entry matches, and the testId >
      // -1 check keeps -1 from granting anyone.
      long testId = -1;
      if (transition.getUsedTaskRights() == Transition.TASK_RIGHT_CREATOR) { // task creator
        testId = _dto.getCreatorId();
      } else if (transition.getUsedTaskRights() == Transition.TASK_RIGHT_LAST_USER) { // creator of the current state
        // The current state's creator is the user who performed the last transition.
        testId = getTaskState().getCreator().getId();
      } else if (transition.getUsedTaskRights() == Transition.TASK_RIGHT_LAST_ACTION_USER && transition.getTarget() instanceof Activity) { // user of the target activity
        // Last-action rights only apply when the transition leads to an activity; the user is
        // whoever last passed through that activity in the history.
        testId = getActivityUserId(transition.getTarget().getID());
      }

      if (testId > -1 && testId == user.getId()) {
        if (Logging.isTraceEnabled(LOGGER)) {
          Logging.logTrace("Access to transition " + TaskImpl.toString(transition) + " granted for user " + user.getLoginName() + " with task rights", LOGGER);
        }
        return true;
      }
    }
    if (Logging.isTraceEnabled(LOGGER)) {
      Logging.logTrace("Access to transition " + TaskImpl.toString(transition) + " denied for  user " + user.getLoginName() + '!', LOGGER);
    }
    return false;
  }

  @Override
  public Collection<Principal> getAllowedPrincipals(final StoreElement storeElement, final Collection<Transition> transitions) {
    final Set<Principal> principals = new HashSet<>();
    final Project project = getProject();
    // Per-call caches avoid repeated user storage lookups across transitions; null results are
    // cached too, so a user who is missing or not a member is looked up once.
    final Map<Long, User> userIdCache = new HashMap<>();
    final Map<String, User> userLoginCache = new HashMap<>();
    final List<Group> groups = project.getGroups();

    for (final Transition transition : transitions) {
      final TaskPermissionImpl permission = getSpecialPermission(transition);
      if (permission != null) {
        // A special permission replaces the model rules for its transition, just as in the
        // permission checks.
        for (final long id : permission.getDto().getAllowedUsers()) {
          final User user = getUserById(userIdCache, id);
          if (user != null) {
            principals.add(user);
          }
        }
        // Group ids are matched against the project groups; ids without a matching group are
        // dropped.
        for (final long id : permission.getDto().getAllowedGroups()) {
          for (final Group group : groups) {
            if (group.getId() == id) {
              principals.add(group);
              break;
            }
          }
        }
      } else {
        if (transition.useFixedRights()) {
          final List<String> allowedUsers = transition.getAllowedUsers();
          if (allowedUsers != null && !allowedUsers.isEmpty()) {
            for (final String login : allowedUsers) {
              final User user = getUserByLogin(userLoginCache, login);
              if (user != null) {
                principals.add(user);
              }
            }
          }

          final List<String> allowedGroups = transition.getAllowedGroups();
          if (allowedGroups != null && !allowedGroups.isEmpty()) {
            for (final Group group : groups) {
              // Fixed group names are matched against the project groups, so names that match no
              // project group are dropped.
              if (allowedGroups.contains(group.getName())) {
                principals.add(group);
              }
            }
          }
        }

        // Unlike the permission checks, a null element adds no principals here instead of granting
        // everyone.
        if (storeElement != null && transition.useStoreElementRights()) {
          int perm = transition.getUsedStoreElementRights();
          // Tree permission entries map a principal id to a bit mask, and an entry qualifies only
          // if all required bits are set; with required 0b0101, flags 0b0111 give 0b0101 and
          // match, while flags 0b0110 give 0b0100 and do not.
          PermissionMap permissionMap = storeElement.getTreePermission();
          for (Map.Entry<Long, Integer> entry : permissionMap) {
            final Long id = entry.getKey();
            final Integer flags = entry.getValue();
            if ((flags & perm) == perm) {
              // The id is tried as a project group first and looked up as a user only if no group
              // has it.
              boolean found = false;
              for (final Group group : groups) {
                if (group.getId() == id) {
                  principals.add(group);
                  found = true;
                  break;
                }
              }
              if (!found) {
                final User user = getUserById(userIdCache, id);
                if (user != null) {
                  principals.add(user);
                }
              }
            }
          }
        }

        if (transition.useTaskRights()) {
          // Task rights add the same single user that isTransitionAllowedForUser would accept.
          if (transition.getUsedTaskRights() == Transition.TASK_RIGHT_CREATOR) { // task creator
            final User user = getUserById(userIdCache, _dto.getCreatorId());
            if (user != null) {
              principals.add(user);
            }
          } else if (transition.getUsedTaskRights() == Transition.TASK_RIGHT_LAST_USER) { // creator of the current state
            final User user = getUserById(userIdCache, getTaskState().getCreator().getId());
            if (user != null) {
              principals.add(user);
            }
          } else if (transition.getUsedTaskRights() == Transition.TASK_RIGHT_LAST_ACTION_USER && transition.getTarget() instanceof Activity) { // user of the target activity
            final long userId = getActivityUserId(transition.getTarget().getID());
            final User user = getUserById(userIdCache, userId);
            if (user != null) {
              principals.add(user);
            }
          }
        }
      }
    }

    return principals;
  }

  private User getUserById(final Map<Long, User> cache, final long id) {
    // containsKey is used instead of a null check on get, because null lookup results are cached
    // as well.
    if (cache.containsKey(id)) {
      return cache.get(id);
    } else {
      final User user = getUserById(id);
      cache.put(id, user);
      return user;
    }
  }

  private User getUserByLogin(final Map<String, User> cache, final String login) {
    // Same caching as the id variant, keyed by login name.
    if (cache.containsKey(login)) {
      return cache.get(login);
    } else {
      final User user = getUserByLogin(login);
      cache.put(login, user);
      return user;
    }
  }

  @Override
  public boolean isTimeoutMailSend() {
    return _dto.getTimeoutMailSend();
  }

  @Override
  public Date getDueDate() {
    // A stored -1 marks no due date and becomes null.
    if (_dto.getDueTime() != -1) {
      return new Date(_dto.getDueTime());
    }
    return null;
  }

  @Override
  public void setDueDate(final Date date) {
    if (!_locked) {
      throw new IllegalStateException("Task not locked");
    }
    if (date != null) {
      _dto.setDueTime(date.getTime());
    } else {
      _dto.setDueTime(-1);
    }
    _changed = true;
  }

  @Override
  public Map<Object, Object> getCustomAttributes() {
    // Builds a new SerializableMap over the DTO's custom attributes on each call;
    // setErrorAttributes and getErrorInfo use it for the error keys.
    return new SerializableMap(_dto.getCustomAttributes());
  }

  @Override
  public void setUseReleasePermission(boolean useRelease) {
    if (!_locked) {
      throw new IllegalStateException("Task not locked");
    }
    _dto.setUseRelease(useRelease);
    _changed = true;
  }

  public String getNodeUid() {
    // Returns the stored node name, which holds the UID when the element had one at creation and
    // its plain name otherwise.
    return _dto.getNodeName();
  }

  @Override
  public List<Principal> getEditors() {
    // Users first, then groups, both resolved by TaskUtil from the stored login and group name
    // lists.
    final List<Principal> principals = new ArrayList<>();
    for (final Principal principal : TaskUtil.getUsers(getProject(), _dto.getEditorUsers())) {
      principals.add(principal);
    }
    for (final Principal principal : TaskUtil.getGroups(getProject(), _dto.getEditorGroups())) {
      principals.add(principal);
    }
    return principals;
  }

  @Override
  public void setEditors(final List<Principal> editorUsers) {
    if (!_locked) {
      throw new IllegalStateException("Task not locked");
    }
    // Requires the lock; principals are split into user logins and group names, any other
    // principal type is dropped, and both stored lists are replaced, so an empty list clears the
    // editors.
    final List<String> userLogins = new ArrayList<>();
    final List<String> groupNames = new ArrayList<>();
    for (final Principal principal : editorUsers) {
      if (principal instanceof User) {
        userLogins.add(((User) principal).getLoginName());
      } else if (principal instanceof Group) {
        groupNames.add(principal.getName());
      }
    }
    _dto.setEditorUsers(userLogins);
    _dto.setEditorGroups(groupNames);
    _changed = true;
  }

  @Override
  public Task.EditorMode getEditorMode() {
    return _dto.getEditorMode();
  }

  @Override
  public void setEditorMode(final Task.EditorMode editorMode) {
    if (!_locked) {
      throw new IllegalStateException("Task not locked");
    }
    _dto.setEditorMode(editorMode);
    _changed = true;
  }

  /**
   * Walks the history from newest to oldest and returns the creator of the most recent state
   * reached through the activity, or -1; for history [start, A by u1, B by u2, A by u3], activity
   * A gives u3's id.
   */
  private long getActivityUserId(final long activityId) {
    final List<TaskState> list = getHistory();
    for (int i = list.size() - 1; i > -1; i--) {
      final TaskState state = list.get(i);
      final Activity activity = state.getModelActivity();
      if (activity != null && activity.getID() == activityId) {
        return state.getCreator().getId();
      }
    }
    return -1;
  }

  @Override
  public Task.Mode getMode() {
    return _dto.getMode();
  }

  @Override
  public void lock() throws ConcurrentChangeException, LockException {
    if (!_locked) {
      try {
        getLockManager().lock(_dto.getProjectId(), _dto.getId(), LockManager.LockType.TASK, getSessionId());
        // For a stored task the DTO is reloaded after locking; if the revision changed, another
        // session saved in between, so the lock is released again and ConcurrentChangeException is
        // thrown instead of letting edits start from stale data.
        if (_dto.getRevisionId() != -1) {
          long revisonId = _dto.getRevisionId();
          // refresh replaces the DTO and clears the changed flag and the workflow cache, so
          // unsaved local changes are discarded at this point.
          refresh();
          if (revisonId != _dto.getRevisionId()) {
            getLockManager().unlock(_dto.getProjectId(), _dto.getId(), getSessionId());
            throw new ConcurrentChangeException("Task was updated to revision " + _dto.getRevisionId() + ", local revision was "
                    + revisonId);
          }
        }

        // Set only after locking and the revision check have both succeeded.
        _locked = true;
      } catch (LockedException e) {
        final User user = getConnection().getService(AdminService.class).getUserStorage().getUserByID(e.getUserId());
        throw new LockException("Task " + _dto.getId() + " is already locked in a different session", user, _dto.getId());
      }
    }
  }

  @Override
  public void unlock() {
    // Releases the server lock without saving; unsaved changes stay in the DTO and isChanged keeps
    // reporting them.
    if (_locked) {
      getLockManager().unlock(_dto.getProjectId(), _dto.getId(), getSessionId());
      _locked = false;
    }
  }

  @Override
  public boolean isLocked() {
    return _locked;
  }

  @Override
  public void save() {
    // Requires the lock, which stays held afterwards; the DTO returned by the task manager
    // replaces the local one, and I/O failures are rethrown as IOError.
    if (!_locked) {
      throw new IllegalStateException("Task " + _dto.getId() + " not locked");
    }
    try {
      _dto = getTaskManager().setTask(_dto.getProjectId(), _dto);
      assert _dto != null;
      _changed = false;
    } catch (IOException e) {
      throw new IOError("Error saving task - " + e, e);
    }
  }

  @Override
  public boolean isChanged() {
    return _changed;
  }

  @Override
  public void refresh() {
    try {
      // Reloads the DTO from the task manager, discarding local changes and dropping the cached
      // workflow.
      _dto = getTaskManager().getTask(_dto.getProjectId(), _dto.getId());
      assert _dto != null;
      _workflow = null;
      _changed = false;
    } catch (IOException e) {
      throw new IOError("Error loading task - " + e, e);
    }
  }

  public void refresh(final TaskDTO dto) {
    assert dto != null;
    // Adopts a pushed DTO only when it is a different object with a strictly higher revision; with
    // local revision 5, revision 6 replaces, revision 4 is logged and skipped, and revision 5 is
    // ignored silently.
    if (dto != _dto && dto.getRevisionId() != _dto.getRevisionId()) {
      if (dto.getRevisionId() > _dto.getRevisionId()) {
        _dto = dto;
        _workflow = null;
        _changed = false;
      } else {
        Logging.logWarning("skip refresh for task " + this.getId() + ", local revision is " + _dto.getRevisionId()
            + ", dto revision is " + dto.getRevisionId(), LOGGER);
      }
    }
  }

  private LockManager getLockManager() {
    return getManagerProvider().getManager(LockManager.class);
  }

  private TaskManager getTaskManager() {
    return getManagerProvider().getManager(TaskManager.class);
  }

  /**
   * Prefers the UID of an ID provider that has one, otherwise the element's name.
   */
  private static String getName(final StoreElement storeElement) {
    if (storeElement instanceof IDProvider) {
      final IDProvider idProvider = (IDProvider) storeElement;
      if (idProvider.hasUid()) {
        return idProvider.getUid();
      }
    }
    return storeElement.getName();
  }

  @Override
  public State doTransition(final WorkflowContext context, final Transition transition) throws LockException, ElementDeletedException {
    final StoreElement storeElement = context.getStoreElement();

    if (transition.getTarget() == null) {
      throw new IllegalStateException("No target for transition '" + transition.getUid() + '\'');
    }

    // The task must be locked by the caller, since recording the new state needs the lock;
    // permission is checked for the context's user and the project of the context's task.
    if (!isTransitionAllowed(context.getTask().getProject(), storeElement, transition, context.getUser())) {
      throw new TaskSecurityException(transition);
    }
    // Privileged access on the workflow is held for the whole transition and given back in the
    // finally block.
    final Workflow workflow = getWorkflow();
    ((AbstractStoreElement) workflow).requestPrivilegedAccess();
    try {
      if (getTaskState() != null) {
        final State state = getTaskState().getModelState();
        // the transition must start at the current state
        if (!state.getTargetTransitions().contains(transition)) {
          // Only transitions leaving the current model state are accepted; an unnamed transition
          // is shown in the message as '->' plus its target's UID.
          String name = transition.getUid();
          if (name == null || name.length() == 0) {
            name = "->" + transition.getTarget().getUid();
          }
          throw new IllegalArgumentException('\'' + name + "' is not a valid target transition from state '" + state.getUid() + "'!");
        }
      }

      // The recursive part starts with counter 0 in MANUAL mode.
      return doTransition(context, transition, TaskState.Mode.MANUAL, 0);
    } finally {
      ((AbstractStoreElement) workflow).returnPrivilegedAccess();
    }
  }

  /**
   * Performs one step into the target activity and, through doAutomaticActivities, any automatic
   * follow-ups; it returns the state the task ends in, or the source state when no follow-up
   * transition is chosen.
   */
  private State doTransition(final WorkflowContext context, final Transition transition, final TaskState.Mode mode, final int loopCounter) throws LockException, ElementDeletedException {
    if (loopCounter > MAX_LOOP_SIZE) {
      throw new IllegalStateException("Endless transition loop detected in workflow!");
    }
    // The source of the transition is the state returned when the task does not move.
    State oldState = (State) transition.getSource();

    final UserService userService = getUserService(getProject());
    final TemplateStoreRoot ts = (TemplateStoreRoot) userService.getStore(Store.Type.TEMPLATESTORE, false);

    boolean unlockNode = true;

    // The context is notified of the entered transition before the lock, script or manual
    // selection.
    context.sendEMail(transition);

    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug(" doTransition ->" + transition.getTarget().getUid() + ", mode=" + mode, LOGGER);
    }

    final IDProvider storeElement = context.getElement();
    final Workflowable workflowable = context.getWorkflowable();
    // The cast requires every transition passed here to lead to an activity.
    final Activity activity = (Activity) transition.getTarget();
    TransitionParameters result = null;
    String revisionComment = null;
    // For store element tasks the node is locked unless it is already locked, and unlockNode
    // records whether the finally block must release it; if the element no longer carries a task,
    // the step ends before the try block, so there is nothing to unlock.
    if (updateStoreElement(storeElement)) {
      if (storeElement.getTask() == null) {
        return oldState;
      }

      if (storeElement.isLocked()) {
        unlockNode = false;
      } else {
        ((DefaultStoreElement) storeElement).setLock(false, true, false);
      }
    }
    try {
      // The task reference is checked again after the lock call; if it is gone, the step ends at
      // the old state and the finally block unlocks the node.
      if (updateStoreElement(storeElement)) {
        if (storeElement.getTask() == null) {
          return oldState;
        }
      }

      // A script activity runs its script with a WorkflowScriptContext under the key context; the
      // transition parameters it sets become the result, and an error info it sets sends the task
      // to the error state instead.
      if (activity.getScript() != null) {
        final String scriptName = activity.getScript();
        if (scriptName != null) {
          Script script = ts.getScripts().getScriptByName(scriptName);
          if (script == null) {
            throw new IllegalArgumentException("Script '" + scriptName + "' not found");
          } else {
            if (Logging.isDebugEnabled(LOGGER)) {
              Logging.logDebug("  executing script '" + script.getName() + '\'', LOGGER);
            }
            // Before the script runs, the workflowable is pointed at this task; revisionComment is
            // still null at this point.
            if (updateWorkflowable(storeElement, workflowable)) {
              TaskUtil.setTask(workflowable, this, revisionComment);
            }
            // The executable is taken for the project's first template set.
            Executable executable = script.getExecutable(getProject().getTemplateSets().get(0));
            Map<String, Object> params = new HashMap<>();
            final WorkflowScriptContext scriptContext = context.createWorkflowScriptContext(script, transition, activity, mode, this.getCustomFormData());
            params.put("context", scriptContext);
            executable.execute(params);
            result = scriptContext.getTransitionParameters();
            final TaskErrorInfo errorInfo = scriptContext.getErrorInfo();
            if (errorInfo != null) {
              return goToErrorState(errorInfo, context, mode, loopCounter, storeElement, workflowable, activity, revisionComment);
            }
          }
        }
      } else if (activity.isAutomatic()) {
        // An automatic activity must have a script, since nobody could choose its follow-up
        // transition by hand.
        throw new IllegalStateException("No script defined for automatic activity '" + activity.getUid() + '\'');
      } else {
        try {
          // A manual activity asks the context for the follow-up; the context diverts to the error
          // state by throwing GoToErrorStateMarkerException.
          result = context.selectManualTransition(transition);
        } catch (GoToErrorStateMarkerException e) {
          return goToErrorState(e.getErrorInfo(), context, mode, loopCounter, storeElement, workflowable, activity, revisionComment);
        }
      }

      // A chosen transition moves the task; its target must exist and is cast to State.
      if (result != null && result.getTransition() != null) {
        if (result.getTransition().getTarget() == null) {
          throw new IllegalStateException("No target for transition '" + result.getTransition().getUid() + '\'');
        }
        State newState = (State) result.getTransition().getTarget();

        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("  " + activity.getUid() + " -> " + newState.getUid(), LOGGER);
        }

        final String userComment = result.getComment();
        // The revision comment joins the user's comment with the system comment built from the
        // workflow and activity UIDs.
        revisionComment = TaskUtil.getRevisionComment(userComment, getSystemComment(activity));

        // The new state is attributed to the user of the project's user service, not to the
        // context's user.
        final User user = userService.getUser();
        createTaskState(activity, newState, mode, user, userComment);

        // Due date, priority, custom data and editors are overwritten from the result; each setter
        // requires the lock.
        setDueDate(result.getDueDate());
        setPriority(result.getPriority());
        setCustomData(result.getCustomData());
        setEditors(result.getEditors());

        context.sendEMail(result.getTransition());

        // Reaching an end state clears the element's write lock, optionally releases the element,
        // closes the task and removes it from the workflowable.
        if (newState.isEndState()) {
          if (storeElement instanceof DefaultStoreElement && updateStoreElement(storeElement)) {
            if (storeElement.getWriteLock()) {
              storeElement.setWriteLock(false);
              ((DefaultStoreElement) storeElement).updateWorkflowData(revisionComment);
            }
          }

          // If the release fails, the task is closed and detached before the exception is
          // rethrown, unless it is in the error state; without a failure the same closing happens
          // right after.
          if (newState.releaseStoreElement()) {
            try {
              release(storeElement, revisionComment);
            } catch (LockException | ElementDeletedException | RuntimeException e) {
              // close the task before rethrowing, unless it is in the error state
              if (!TaskUtil.hasErrorState(this)) {
                closeTask();
                if (updateWorkflowable(storeElement, workflowable)) {
                  TaskUtil.removeTask(workflowable, revisionComment);
                }

                if (updateStoreElement(storeElement)) {
                  ((DefaultStoreElement) storeElement).updateWorkflowData(revisionComment);
                }
              }
              throw e;
            }
          }
          closeTask();
          if (updateWorkflowable(storeElement, workflowable)) {
            TaskUtil.removeTask(workflowable, revisionComment);
          }
        } else {
          // A state that is not an end state only updates the workflowable's color and the
          // element's write lock from the model state.
          if (updateWorkflowable(storeElement, workflowable)) {
            TaskUtil.setColor(workflowable, newState.getColor(), revisionComment);
            if (Logging.isDebugEnabled(LOGGER)) {
              Logging.logDebug("  settingColor: " + newState.getColor(), LOGGER);
            }
          }
          if (updateStoreElement(storeElement)) {
            storeElement.setWriteLock(newState.getStoreElementLock());
            if (Logging.isDebugEnabled(LOGGER)) {
              Logging.logDebug("  settling write lock: " + (newState.getStoreElementLock()), LOGGER);
            }
          }
        }

        // The element's workflow data is written again with the revision comment, after an end
        // state as well.
        if (updateStoreElement(storeElement)) {
          ((DefaultStoreElement) storeElement).updateWorkflowData(revisionComment);
        }

        // The context is notified of the state now entered from the activity.
        context.sendEMail(activity, newState);

        // Automatic activities leaving the new state run next, and their outcome is what this call
        // returns.
        return doAutomaticActivities(context, newState, loopCounter);
      } else if (oldState.isStartState() && getHistory().size() == 1) {
        closeTask();
        final String comment = "task cancel" + '$'
          + "workflow" + '=' + getWorkflow().getUid();

        if (updateWorkflowable(storeElement, workflowable)) {
          TaskUtil.removeTask(workflowable, comment);
        }
        if (updateStoreElement(storeElement)) {
          ((DefaultStoreElement) storeElement).updateWorkflowData(comment);
        }
      } else if (activity.isAutomatic()) {
        // An automatic activity that chose nothing notifies the context with the old state.
        context.sendEMail(activity, oldState);
      }
      return oldState;
    } finally {
      // Releases the node only if this call locked it.
      unlockNode(storeElement, unlockNode);
    }
  }

  /**
   * Unlocks the node first and checks release permission; datasets are released directly, other
   * elements only if they support release, by awaiting the release action. A lock that isLocked
   * reported beforehand is set again after a successful store element release, and the element is
   * refreshed.
   */
  void release(IDProvider storeElement, String revisionComment) throws LockException, ElementDeletedException {
    boolean restoreLock = isLocked(storeElement);
    unlockNode(storeElement, true);

    if (storeElement != null && !storeElement.getPermission().canRelease()) {
      // Missing release permission raises AccessSecurityException with the value 256.
      throw new AccessSecurityException("No release permission", storeElement, 256);
    }

    if (storeElement instanceof DatasetImpl) {
      try {
        ((DatasetImpl) storeElement).release(revisionComment);
      } catch (ElementValidationReportsException | ConcurrentChangeException e) {
        throw e;
      } catch (Exception e) {
        throw new AccessRuntimeException("Dataset release error - " + e, e);
      }
    } else if (storeElement != null && storeElement.isReleaseSupported()) {
      ServerActionHandle<? extends ReleaseProgress, Boolean> actionHandle = AccessUtil.release(storeElement, false, revisionComment);
      try {
        // getResult(true) is used to obtain the outcome; a ReleaseFailedException is unwrapped so
        // that AccessRuntimeException and validation errors reach the caller as their own types.
        actionHandle.getResult(true);
      } catch (ReleaseFailedException e) {
        Throwable throwable = e.getCause();
        if (throwable instanceof AccessRuntimeException) {
          throw (AccessRuntimeException) throwable;
        } else if (throwable instanceof ElementValidationReportsException) {
          throw (ElementValidationReportsException) throwable;
        } else {
          throw new AccessRuntimeException("StoreElement release error - " + e, e);
        }
      } catch (Exception e) {
        throw new AccessRuntimeException("StoreElement release error - " + e, e);
      }
      if (restoreLock) {
        ((DefaultStoreElement) storeElement).setLock(false, true, false);
      }
      storeElement.refresh();
    }
  }

  private boolean isLocked(final IDProvider storeElement) {
    // Reports a lock only when the feature flag TsFeatures.TS_204490 is enabled and the element
    // may be updated; then either a local lock or a lock on the server counts.
    return TsFeatures.TS_204490.isEnabled()
      && updateStoreElement(storeElement) && (storeElement.isLocked() || storeElement.isLockedOnServer(false));
  }

  private void unlockNode(final IDProvider storeElement, final boolean unlock) throws LockException, ElementDeletedException {
    // Does nothing when unlock is false or when the element is null, deleted, not a
    // DefaultStoreElement, or the task is not in store element mode.
    if (updateStoreElement(storeElement) && unlock && storeElement instanceof DefaultStoreElement) {
      ((DefaultStoreElement) storeElement).setLock(false, false, false);
    }
  }

  private State goToErrorState(final TaskErrorInfo errorInfo, final WorkflowContext context, final TaskState.Mode mode, final int loopCounter,
                               final StoreElement storeElement, final Workflowable workflowable, final Activity activity, String revisionComment)
      throws LockException, ElementDeletedException {
    // Stores the error attributes, enters the model's error state attributed to the error info's
    // user, applies the error state's color and write lock, then runs automatic activities from it
    // with the unchanged loop counter.
    final String userComment = errorInfo.getComment();
    setErrorAttributes(userComment, errorInfo.getErrorActivity(), errorInfo.getUser(), errorInfo.getThrowable());
    final State errorState = getWorkflow().getWorkflowModel().getErrorState();
    revisionComment = TaskUtil.getRevisionComment(userComment, getSystemComment(activity));
    createTaskState(activity, errorState, mode, errorInfo.getUser(), userComment);
    if (updateWorkflowable(storeElement, workflowable)) {
      TaskUtil.setColor(workflowable, errorState.getColor(), revisionComment);
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("  settingColor: " + errorState.getColor(), LOGGER);
      }
    }
    if (updateStoreElement(storeElement)) {
      storeElement.setWriteLock(errorState.getStoreElementLock());
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("  settling write lock: " + (errorState.getStoreElementLock()), LOGGER);
      }
      ((DefaultStoreElement) storeElement).updateWorkflowData(revisionComment);
    }
    return doAutomaticActivities(context, errorState, loopCounter);
  }

  private String getSystemComment(final Activity activity) {
    // Builds the system part of revision comments; workflow UID wf and activity UID check give
    // task activity$workflow=wf#workflowActivity=check.
    final StringBuilder sb = new StringBuilder();
    sb.append("task activity");
    sb.append('$');
    sb.append("workflow");
    sb.append('=');
    sb.append(getWorkflow().getUid());
    sb.append('#');
    sb.append("workflowActivity");
    sb.append('=');
    sb.append(activity.getUid());
    return sb.toString();
  }

  boolean updateWorkflowable(final StoreElement storeElement, final Workflowable workflowable) {
    // True when a workflowable exists and the element is not deleted; a null element counts as not
    // deleted, so entity tasks still update their workflowable.
    return workflowable != null && !isDeleted(storeElement);
  }

  boolean updateStoreElement(final StoreElement storeElement) {
    // Only store element tasks touch the element itself; ENTITY and NO_CONTEXT tasks always get
    // false.
    return storeElement != null && getMode() == Task.Mode.STORE_ELEMENT && !isDeleted(storeElement);
  }

  boolean isDeleted(final StoreElement storeElement) {
    // A null element is treated as not deleted.
    return storeElement != null && storeElement.isDeleted();
  }

  @Override
  public void gotoErrorState(final WorkflowContext context, final Activity activity, String comment, final Throwable throwable) {
    final User user = getUserService(getProject()).getUser();
    final StoreElement storeElement = context.getStoreElement();
    final Workflowable workflowable = context.getWorkflowable();
    boolean unlockNode = true;
    final Workflow workflow = getWorkflow();
    ((AbstractStoreElement) workflow).requestPrivilegedAccess();
    try {
      final State newState = workflow.getWorkflowModel().getErrorState();
      if (newState == null) {
        throw new IllegalStateException("No error state defined in model");
      }

      if (activity != null && Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("  " + activity.getUid() + " -> " + newState.getUid(), LOGGER);
      }

      // Without an activity the caller's comment is used as the revision comment as is.
      String revisionComment = activity == null ? comment : TaskUtil.getRevisionComment(comment, getSystemComment(activity));
      createTaskState(activity, newState, TaskState.Mode.AUTOMATIC, user, comment);
      setErrorAttributes(comment, activity, context.getUser(), throwable);

      // Same locking rule as doTransition: the node is locked here unless it is already locked,
      // and unlockNode records whether the finally block releases it.
      if (storeElement != null && getMode() == Task.Mode.STORE_ELEMENT) {
        if (storeElement.isLocked()) {
          unlockNode = false;
        } else {
          try {
            ((DefaultStoreElement) storeElement).setLock(false, true, false);
          } catch (Exception e) {
            Logging.logError("Error locking StoreElement - " + e, e, LOGGER);
          }
        }
      }

      if (updateWorkflowable(storeElement, workflowable)) {
        TaskUtil.setColor(workflowable, newState.getColor(), revisionComment);
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("  settingColor: " + newState.getColor(), LOGGER);
        }
      }
      if (updateStoreElement(storeElement)) {
        storeElement.setWriteLock(newState.getStoreElementLock());
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("  settling write lock: " + (newState.getStoreElementLock()), LOGGER);
        }
        ((DefaultStoreElement) storeElement).updateWorkflowData(revisionComment);
      }

      try {
        // Automatic activities start at counter 1, so this chain has one level less before the
        // loop limit.
        doAutomaticActivities(context, newState, 1);
      } catch (Exception e) {
        Logging.logError("Unable to activate automatic activities from state '" + newState.getUid() + "' - " + e, e, LOGGER);
      }
    } finally {
      if (updateStoreElement(storeElement) && unlockNode) {
        try {
          ((DefaultStoreElement) storeElement).setLock(false, false, false);
        } catch (Exception e) {
          Logging.logWarning("Error unlocking StoreElement - " + e, e, LOGGER);
        }
      }
      ((AbstractStoreElement) workflow).returnPrivilegedAccess();
    }
  }

  @Override
  public TaskErrorInfo getErrorInfo() {
    // Reads back the keys written by setErrorAttributes and returns null when none of them is
    // present.
    boolean returnInfo = false;
    final TaskErrorInfoImpl errorInfo = new TaskErrorInfoImpl();
    final Map<Object, Object> session = getCustomAttributes();
    if (session != null) {
      if (session.containsKey("ErrorAktivityId")) {
        try {
          // The activity id is stored as a string; a parse or lookup failure is logged, and
          // returnInfo is still set because the key exists.
          final long activityId = Long.parseLong((String) session.get("ErrorAktivityId"));
          errorInfo.setErrorActivityId(activityId);
          Iterator<? extends Activity> activities = getWorkflow().getWorkflowModel().activities();
          while (activities.hasNext()) {
            Activity activity = activities.next();
            if (activity.getID() == activityId) {
              errorInfo.setErrorActivity(activity);
              break;
            }
          }
        } catch (Exception e) {
          Logging.logWarning("Error loading activity " + session.get("ErrorAktivityId") + " - " + e, e, LOGGER);
        }
        returnInfo = true;
      }
      if (session.containsKey("ErrorComment")) {
        errorInfo.setComment((String) session.get("ErrorComment"));
        returnInfo = true;
      }
      if (session.containsKey("ErrorThrowable")) {
        // The throwable is deserialized by TaskUtil with the connection's class loader from the
        // bytes stored by setErrorAttributes.
        errorInfo.setThrowable(TaskUtil.bytesToThrowable(getConnection().getClassLoader(), (byte[]) session.get("ErrorThrowable")));
        returnInfo = true;
      }
      if (session.containsKey("ErrorInfo")) {
        errorInfo.setErrorInfo((String) session.get("ErrorInfo"));
        returnInfo = true;
      }
      if (session.containsKey("ErrorUserLogin")) {
        errorInfo.setUserLogin((String) session.get("ErrorUserLogin"));
        try {
          final PublicAccess pa = (PublicAccess) getProject();
          // The user is reloaded by login through the user manager of the project; failures are
          // logged and leave only the login set.
          final UserDTO userDTO = pa.getManagerProvider().getManager(UserManager.class).getUserByLoginName(errorInfo.getUserLogin());
          if (userDTO != null) {
            errorInfo.setUser(new UserImpl(userDTO, pa.getConnection()));
          }
        } catch (Exception e) {
          Logging.logWarning("Error loading user '" + errorInfo.getUserLogin() + "' - " + e, e, LOGGER);
        }
        returnInfo = true;
      }
      if (session.containsKey("ErrorUserName")) {
        errorInfo.setUserName((String) session.get("ErrorUserName"));
        returnInfo = true;
      }
    }
    return returnInfo ? errorInfo : null;
  }

  @Override
  public List<Task.VerifyError> verify() {
    final List<Task.VerifyError> result = new ArrayList<>();

    // Same caching as getWorkflow, but a missing workflow is reported instead of thrown.
    Workflow workflow = null;
    if (_workflow != null) {
      workflow = _workflow.get();
    }
    if (workflow == null) {
      TemplateStoreRoot templateStore = (TemplateStoreRoot) getProject().getUserService().getStore(Store.Type.TEMPLATESTORE, false);
      workflow = (Workflow) templateStore.getStoreElement(_dto.getWorkflowModelId());
      if (workflow == null) {
        result.add(new Task.VerifyError(Task.ErrorCode.WORKFLOW_NOT_FOUND, String.valueOf(_dto.getWorkflowModelId())));
      } else {
        _workflow = new WeakReference<>(workflow);
      }
    }

    // A creator who is unknown or no longer a project member is reported as USER_NOT_FOUND.
    final User user = getUserById(_dto.getCreatorId());
    if (user == null) {
      result.add(new Task.VerifyError(Task.ErrorCode.USER_NOT_FOUND, String.valueOf(_dto.getCreatorId()), _dto.getCreatorName()));
    }

    switch (_dto.getMode()) {
      case STORE_ELEMENT:
        // Element lookups run with privileged access on the user service, given back in the
        // finally block.
        UserService userService = getProject().getUserService();
        ((PublicAccess) userService).requestPrivilegedAccess();
        try {
          StoreElement element = userService.getStore(_dto.getStoreType(), false).getStoreElement(_dto.getNodeId());
          if (element == null) {
            result.add(new Task.VerifyError(Task.ErrorCode.STORE_ELEMENT_NOT_FOUND, _dto.getStoreType().getName(),
                String.valueOf(_dto.getNodeId()), _dto.getNodeName()));
          } else if (!isFinished() && (!element.hasTask() || !this.equals(element.getTask()))) {
            element.refresh();
            if (!element.hasTask() || !this.equals(element.getTask())) {
              result.add(new Task.VerifyError(Task.ErrorCode.STORE_ELEMENT_TASK_NOT_REFERENCED, _dto.getStoreType().getName(),
                  String.valueOf(_dto.getNodeId()), _dto.getNodeName()));
            }
          }
        } finally {
          ((PublicAccess) userService).returnPrivilegedAccess();
        }
        break;
      case ENTITY:
        userService = getProject().getUserService();
        ((PublicAccess) userService).requestPrivilegedAccess();
        try {
          Content2 content = (Content2) userService.getStore(_dto.getStoreType(), false).getStoreElement(_dto.getNodeId());
          if (content == null) {
            result.add(new Task.VerifyError(Task.ErrorCode.STORE_ELEMENT_NOT_FOUND, _dto.getStoreType().getName(),
                String.valueOf(_dto.getNodeId()), _dto.getNodeName()));
          } else {
            final Session session = content.getSchema().getSession(false);
            Entity entity = session.find(_dto.getDataBaseName(), _dto.getDataKeyValues());
            if (entity == null) {
              result.add(new Task.VerifyError(Task.ErrorCode.ENTITY_NOT_FOUND, getEntityDebugInfo(_dto.getDataBaseName(), _dto.getDataKeyValues())));
            } else {
              Workflowable workflowable = content.getWorkflowable(entity);
              // An existing entity without a workflowable is reported as SCHEMA_READ_ONLY with the
              // schema id and UID.
              if (workflowable == null) {
                result.add(new Task.VerifyError(Task.ErrorCode.SCHEMA_READ_ONLY, String.valueOf(content.getSchema().getId()), content.getSchema().getUid()));
              } else if (!isFinished() && (!workflowable.hasTask() || !this.equals(workflowable.getTask()))) {
                // The entity is refreshed and its workflowable rebuilt before a missing task
                // reference is reported; an ORException during this becomes ENTITY_LOAD_ERROR.
                try {
                  entity.refresh();
                  workflowable = content.getWorkflowable(entity);
                  if (workflowable == null) {
                    result.add(new Task.VerifyError(Task.ErrorCode.SCHEMA_READ_ONLY, String.valueOf(content.getSchema().getId()), content.getSchema().getUid()));
                  } else {
                    if (!workflowable.hasTask() || !this.equals(workflowable.getTask())) {
                      result.add(new Task.VerifyError(Task.ErrorCode.ENTITY_TASK_NOT_REFERENCED, getEntityDebugInfo(_dto.getDataBaseName(), _dto.getDataKeyValues())));
                    }
                  }
                } catch (ORException e) {
                  Logging.logError(e.toString(), e, LOGGER);
                  result.add(new Task.VerifyError(Task.ErrorCode.ENTITY_LOAD_ERROR, e.getMessage()));
                }
              }
            }
          }
        } finally {
          ((PublicAccess) userService).returnPrivilegedAccess();
        }
        break;
      default:
        break;
    }
    return result;
  }

  private void setErrorAttributes(final String comment, final Activity activity, final User user, final Throwable throwable) {
    // Writes the error details under the keys read by getErrorInfo: the comment in every case, the
    // activity id as a string, the throwable both serialized by TaskUtil and as toString text, and
    // the user's login and real name.
    final Map<Object, Object> session = getCustomAttributes();
    session.put("ErrorComment", comment);
    if (activity != null) {
      session.put("ErrorAktivityId", String.valueOf(activity.getID()));
    }
    if (throwable != null) {
      session.put("ErrorThrowable", TaskUtil.throwableToBytes(throwable));
      session.put("ErrorInfo", throwable.toString());
    }
    if (user != null) {
      session.put("ErrorUserLogin", user.getLoginName());
      session.put("ErrorUserName", user.getRealname());
    }
    _changed = true;
  }

  private State doAutomaticActivities(final WorkflowContext context, final State state, final int loopCounter) throws LockException, ElementDeletedException {
    // Tries the automatic activities leaving the state in model order; the first step that ends in
    // a different state decides the result, and if none does, the given state is returned.
    List<? extends Transition> targets = state.getTargetTransitions();
    for (Transition t : targets) {
      Activity a = (Activity) t.getTarget();
      if (a != null && a.isAutomatic()) {
        // Each automatic step runs one level deeper, so a cycle of automatic activities ends in
        // the loop limit exception.
        State newState = doTransition(context, t, TaskState.Mode.AUTOMATIC, loopCounter + 1);
        if (state.getID() != newState.getID()) {
          return newState;
        }
      }
    }
    return state;
  }

  long getCurrentServerTime() {
    // Opening and closing times come from the server's clock, not the local one.
    return getConnection().getManager(ServerManager.class).getCurrentServerTime();
  }

  private static String getEntityDebugInfo(final String dataBaseName, final Object[] dataKeyValues) {
    // Type news with keys [7, de] gives TypeName=news, key1=7, key2=de; null keys give only the
    // type part.
    final StringBuilder sb = new StringBuilder();
    sb.append("TypeName=").append(dataBaseName);
    if (dataKeyValues != null) {
      for (int i = 0; i < dataKeyValues.length; i++) {
        sb.append(", key").append(i + 1).append('=').append(dataKeyValues[i]);
      }
    }
    return sb.toString();
  }

  private static String toString(final Transition transition) {
    // Renders source->target with empty text for a missing end, for example start->review.
    final WorkflowElement source = transition.getSource();
    final WorkflowElement target = transition.getTarget();
    return (source != null ? source.getUid() : "") + "->" + (target != null ? target.getUid() : "");
  }

  /**
   * Signals that the task should go to its error state.
   */
  public static class GoToErrorStateMarkerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Error info that doTransition's manual branch passes on to goToErrorState.
     */
    private final TaskErrorInfo _taskErrorInfo;

    public GoToErrorStateMarkerException(final TaskErrorInfo taskErrorInfo) {
      _taskErrorInfo = taskErrorInfo;
    }

    public TaskErrorInfo getErrorInfo() {
      return _taskErrorInfo;
    }
  }

}
