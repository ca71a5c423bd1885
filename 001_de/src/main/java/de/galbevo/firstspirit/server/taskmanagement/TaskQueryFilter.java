/*
 * Decides whether one task matches the criteria of a TaskQuery, with all criteria read once in the
 * constructor. The string criteria are lowercased so that accept can do case-insensitive substring
 * matches. A transition user is resolved to a User object up front, together with the project and
 * connection needed to evaluate transitions. accept applies the criteria in a fixed order and
 * returns false at the first failure. The costly transition check runs last.
 */
package de.galbevo.firstspirit.server.taskmanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.search.TaskQuery;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.server.storemanagement.ReadOnlyUserService;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.server.taskmanagement.dto.TaskDTO;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.util.Date;
import java.util.Locale;

/**
 * A filter that can be used with the {@link TaskIterator}.
 * It checks if a TaskDTO matches the TaskQuery.
 */
public class TaskQueryFilter {

  private final static Class<?> LOGGER = TaskQueryFilter.class;
  private final TaskManagerImpl _taskManager;

  private final boolean _includeOpenTasks;
  private final boolean _includeClosedTasks;
  /**
   * Null means the criterion is not set; the same holds for the other Long, String and Date
   * criteria.
   */
  private final Long _nodeId;
  private final Long _workflowId;
  private final String _stateName;
  private final String _creatorUserName;
  private final String _stateUserName;
  private final Date _startDate;
  private final Date _endDate;
  private final String _transitionUserName;
  private final Connection _connection;
  private final User _user;
  private final Project _project;


  /**
   * Creates a new instance.
   */
  public TaskQueryFilter(final TaskManagerImpl taskManager, final long projectId, final TaskQuery query) {
    super();
    _taskManager = taskManager;
    _includeOpenTasks = query.includeOpen();
    _includeClosedTasks = query.includeClosed();
    _nodeId = query.nodeId();
    _workflowId = query.workflowId();
    final String stateName = query.stateName();
    // Lowercasing with Locale.ENGLISH keeps the comparison independent of the server's default
    // locale. accept lowercases the task side the same way.
    if (stateName != null) {
      _stateName = stateName.toLowerCase(Locale.ENGLISH);
    } else {
      _stateName = null;
    }
    final String creatorUserName = query.creatorUserName();
    if (creatorUserName != null) {
      _creatorUserName = creatorUserName.toLowerCase(Locale.ENGLISH);
    } else {
      _creatorUserName = null;
    }
    final String stateUserName = query.stateUserName();
    if (stateUserName != null) {
      _stateUserName = stateUserName.toLowerCase(Locale.ENGLISH);
    } else {
      _stateUserName = null;
    }
    _startDate = query.startCreationDate();
    _endDate = query.endCreationDate();
    _transitionUserName = query.transitionUserName();
    // The project, connection and user are only needed by hasAllowedTransition, so they are looked
    // up only when a transition user is given and stay null otherwise.
    if (_transitionUserName != null) {
      final ReadOnlyUserService userService =
              taskManager.getHost().getManager(ServerStoreManager.class).getReadOnlyUserService(projectId);
      _project = userService.getProject();
      _connection = userService.getConnection();
      _user = _connection.getService(AdminService.class).getUserStorage().getUserByLogin(_transitionUserName);
      // An unknown login fails when the filter is created, which also aborts the construction of a
      // FilteredTaskIterator that builds it.
      if (_user == null) {
        throw new IllegalArgumentException("User '" + _transitionUserName + "' not found!");
      }
    } else {
      _connection = null;
      _user = null;
      _project = null;
    }
  }


  /**
   * Returns true, if the given task matches the filter criteria.
   */
  public boolean accept(final TaskDTO task) {
    if (task.isClosed()) {
      if (!_includeClosedTasks) {
        return false;
      }
    } else {
      if (!_includeOpenTasks) {
        return false;
      }
    }
    if (_nodeId != null) {
      // A node id of -1 on the task is treated as having no node, so such a task never matches a
      // node criterion.
      if (task.getNodeId() == -1 || task.getNodeId() != _nodeId) {
        return false;
      }
    }
    if (_workflowId != null) {
      if (task.getWorkflowModelId() != _workflowId) {
        return false;
      }
    }
    if (_stateName != null) {
      // This is a substring test, so for example the query "rev" matches the state "In Review".
      if (task.getCurrentModelState() == null ||
              !task.getCurrentModelState().getStateName().toLowerCase(Locale.ENGLISH).contains(_stateName)) {
        return false;
      }
    }
    if (_creatorUserName != null) {
      if (task.getCreatorName() == null ||
              !task.getCreatorName().toLowerCase(Locale.ENGLISH).contains(_creatorUserName)) {
        return false;
      }
    }
    if (_stateUserName != null) {
      if (task.getCurrentModelState() == null ||
              !task.getCurrentModelState().getUserName().toLowerCase(Locale.ENGLISH).contains(_stateUserName)) {
        return false;
      }
    }
    // Both date bounds are inclusive: a task opened exactly at the start or end time is accepted.
    if (_startDate != null) {
      if (task.getOpeningTime() < _startDate.getTime()) {
        return false;
      }
    }
    if (_endDate != null) {
      if (task.getOpeningTime() > _endDate.getTime()) {
        return false;
      }
    }
    if (_transitionUserName != null) {
      if (!hasAllowedTransition(task)) {
        return false;
      }
    }
    return true;
  }


  /**
   * Builds a TaskImpl from the DTO with the filter's connection and the workflow cached by the
   * task manager. It then checks whether the user may perform any transition leading out of the
   * current state. When the task has no store element, or the check throws IllegalStateException,
   * it returns true, so such tasks are kept rather than filtered out.
   */
  private boolean hasAllowedTransition(final TaskDTO taskDTO) {
    try {
      final TaskImpl task = new TaskImpl(taskDTO, _connection);
      task.setCachedWorkflow(_taskManager.getWorkflow(_project.getId(), taskDTO.getWorkflowModelId()));
      final State state = task.getTaskState().getModelState();
      final StoreElement storeElement = TaskUtil.getStoreElement(task.getWorkflowable());
      if (storeElement != null) {
        for (final Transition transition : state.getTargetTransitions()) {
          if (task.isTransitionAllowed(_project, storeElement, transition, _user)) {
            return true;
          }
        }
      } else {
        return true;
      }
      return false;
    } catch (final IllegalStateException e) {
      Logging.logWarning(e.getMessage(), LOGGER);
    }
    return true;
  }

}
