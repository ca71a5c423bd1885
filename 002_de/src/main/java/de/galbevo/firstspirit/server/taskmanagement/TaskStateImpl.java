/*
 * Represents one recorded state of a task's history, backed by a TaskStateDTO that keeps ids,
 * names, user, time, comment and mode. The second constructor fills a fresh DTO from workflow
 * model objects and the task's server time. The getters turn stored ids back into the model state,
 * the model activity and the creator, reading the workflow model through privileged access and the
 * user through the UserManager.
 */
package de.galbevo.firstspirit.server.taskmanagement;

import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskState;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.taskmanagement.dto.TaskStateDTO;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;
import de.galbevo.firstspirit.store.access.templatestore.WorkflowImpl;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Workflow;

import java.util.Date;
import java.util.Iterator;

public class TaskStateImpl extends PublicAccess implements TaskState
{
  private TaskStateDTO _dto;
  private Task _task;
  
  TaskStateImpl(TaskStateDTO dto, TaskImpl task)
  {
    this._dto = dto;
    this._task = task;
    
    // Shares the task's connection, which getCreator later hands to the UserImpl it builds.
    this.setConnection(task.getConnection());
  }
  
  TaskStateImpl(Activity activity, State state, TaskState.Mode mode, long userID, String userName, String comment, TaskImpl task)
  {
    this(new TaskStateDTO(), task);

    _dto.setStateName(state.getUid());
    _dto.setStateId(state.getID());
    // With no activity, the activity name and id are left unset, so getModelActivity may later
    // return null.
    if (activity != null)
    {
      _dto.setActivityName(activity.getUid());
      _dto.setActivityId(activity.getID());
    }
    _dto.setUserId(userID);
    _dto.setUserName(userName);
    // Uses the task's server time rather than the local clock, so timestamps from different
    // clients stay comparable.
    _dto.setCreationTime(task.getCurrentServerTime());
    _dto.setComment(comment);
    _dto.setMode(mode);
  }
  
  /**
   * Searches the current workflow model by id. If the model no longer has that state, it throws
   * IllegalStateException naming the stored state name and id.
   */
  public State getModelState()
  {
    Iterator<? extends State> iterator = getWorkflowModel().states();
    while (iterator.hasNext())
    {
      State state = iterator.next();
      if (state.getID() == _dto.getStateId())
        return state;
    }
        
    throw new IllegalStateException("State '" + _dto.getStateName() + "' with id " + _dto.getStateId() + " not found!");
  }

  /**
   * Builds a new UserImpl on every call. A user id the UserManager cannot find raises
   * IllegalStateException instead of returning null.
   */
  public User getCreator()
  {
    UserManager userManager = this.getManagerProvider().getManager(UserManager.class);
    UserDTO userDto = userManager.getUserByID(_dto.getUserId());
    
    if (userDto == null)
    {
      throw new IllegalStateException("User '" + _dto.getUserName() + "' with id " + _dto.getUserId() + " not found!");
    }
    
    return new UserImpl(userDto, getConnection());
  }

  /**
   * The stored creation time is in epoch milliseconds, and a new Date is created on each call.
   */
  public Date getCreationDate()
  {
    return new Date(_dto.getCreationTime());
  }

  public String getComment()
  {
    return _dto.getComment();
  }
  
  public void setComment(String comment)
  {
    _dto.setComment(comment);
  }
  
  public long getStateId() {
    return _dto.getStateId();
  }

  public void setStateId(long stateId) {
    _dto.setStateId(stateId);
  }

  public boolean getTimeoutMailSend() {
    return _dto.getTimeoutMailSend();
  }

  public void setTimeoutMailSend(boolean timeoutMailSend) {
    _dto.setTimeoutMailSend(timeoutMailSend);
  }

  /**
   * True only for AUTOMATIC. A null or any other mode gives false.
   */
  public boolean isAutomatic() {
    return (_dto.getMode() == Mode.AUTOMATIC);
  }

  public Mode getMode() {
    return _dto.getMode();
  }

  /**
   * Unlike getModelState, returns null when no activity has the stored id, for example for a state
   * recorded without an activity.
   */
  public Activity getModelActivity() {  
    Iterator<? extends Activity> iterator = getWorkflowModel().activities();
    while (iterator.hasNext())
    {
      Activity activity = iterator.next();
      if (activity.getID() == _dto.getActivityId())
        return activity;
    }
    
    return null;
  }

  public TaskStateDTO getDto()
  {
    return _dto;
  }

  /**
   * Same privileged-read pattern as in TaskPermissionImpl, so the request/return pair stays
   * balanced even if reading the model throws.
   */
  Workflow getWorkflowModel()
  {
    WorkflowImpl workflow = (WorkflowImpl)this._task.getWorkflow();
    try
    {
      // read the workflow model under temporary privileged access
      workflow.requestPrivilegedAccess(Permission.CAN_READ);
      return workflow.getWorkflowModel();
    }
    finally
    {
      workflow.returnPrivilegedAccess(Permission.CAN_READ);
    }
  }
}
