/*
 * Represents one transition permission of a task, backed by a DTO that stores the transition id
 * and the ids of allowed users and groups. The DTO is either taken as given or built from a
 * WorkflowTransitionPermission. The ids are resolved back to model objects on each call:
 * principals through the task's project and the transition through the task's workflow model.
 */
package de.galbevo.firstspirit.server.taskmanagement;

import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskPermission;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowTransitionPermission;
import de.galbevo.firstspirit.server.taskmanagement.dto.TaskPermissionDTO;
import de.galbevo.firstspirit.store.access.templatestore.WorkflowImpl;
import de.galbevo.firstspirit.workflow.model.Transition;
import de.galbevo.firstspirit.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskPermissionImpl implements TaskPermission {

  private TaskPermissionDTO _dto;
  private Task _task;

  TaskPermissionImpl(TaskPermissionDTO dto, TaskImpl task)
  {
    this._dto = dto;
    this._task = task;
  }
  
  /**
   * Copies only ids into a fresh DTO, so later changes to the permission object are not reflected
   * here.
   */
  TaskPermissionImpl(WorkflowTransitionPermission permission, TaskImpl task)
  {
    this(new TaskPermissionDTO(), task);

    this._dto.setTransitionId(permission.getTransition().getID());
    
    for (User user : permission.getAllowedUsers())
    {
      _dto.addAllowedUser(user.getId());
    }
    
    for (Group group : permission.getAllowedGroups())
    {
      _dto.addAllowedGroup(group.getId());
    }
  }

  TaskPermissionDTO getDto()
  {
    return this._dto;
  }

  /**
   * Does a linear search of the project's users and groups for each stored id. Ids with no match
   * in the project are skipped without error. Users come first in the result, then groups, each
   * group keeping the DTO's order.
   */
  public List<Principal> getAllowedPrincipals()
  {
    List<Principal> result = new ArrayList<Principal>();
    
    for (long userId : this._dto.getAllowedUsers())
    {
      for (User user : this._task.getProject().getUsers())
      {
        if (user.getId() == userId)
        {
          result.add(user);
          break;
        }
      }
    }
    
    for (long groupId : this._dto.getAllowedGroups())
    {
      for (Group group : this._task.getProject().getGroups())
      {
        if (group.getId() == groupId)
        {
          result.add(group);
          break;
        }
      }
    }

    return result;
  }

  /**
   * Reads the workflow model again on every call and throws IllegalStateException when the stored
   * transition id is absent from it.
   */
  public Transition getTransition()
  {
    Iterator<? extends Transition> iterator = getWorkflowModel().transitions();
    while(iterator.hasNext())
    {
      Transition t = iterator.next();
      if (t.getID() == _dto.getTransitionId())
        return t;
    }
    
    throw new IllegalStateException("Transition " + _dto.getTransitionId() + " not found!");
  }

  /**
   * Matches only by id against the stored lists, so a user is not allowed through membership in an
   * allowed group. A principal that is neither a User nor a Group always gets false.
   */
  public boolean isAllowed(Principal principal)
  {
    if (principal instanceof User)
    {
      return this._dto.containsAllowedUser(principal.getId());
    }
    else if (principal instanceof Group)
    {
      return this._dto.containsAllowedGroup(principal.getId());
    }
    
    return false;
  }
  
  /**
   * The requestPrivilegedAccess(CAN_READ) and returnPrivilegedAccess(CAN_READ) pair must match; finally makes
   * sure access is returned even if reading the model throws.
   */
  Workflow getWorkflowModel()
  {
    // The task's workflow must be a WorkflowImpl, otherwise the cast throws a ClassCastException
    // before any access is requested.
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
