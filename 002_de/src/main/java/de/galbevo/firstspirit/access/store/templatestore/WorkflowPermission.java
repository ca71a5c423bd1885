package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.workflow.model.Transition;

/**
 * Permissions for a single workflow. This permission store holds informations
 * about the users that are allowed to execute this workflow and the transition 
 * that they can do.
 * 
 * @see WorkflowTransitionPermission
 * @see Group
 * @see User
 */
public interface WorkflowPermission
{
  Workflow getWorkflow();
  /**
   * Separate from getWorkflow, which names one workflow.
   */
  boolean allWorkflows();
  /**
   * Users and groups are allowed or forbidden in separate lists. isUserAllowed answers for a
   * single user.
   */
  User[] getAllowedUsers();
  Group[] getAllowedGroups();
  void forbidUser(User user);
  void allowUser(User user);
  void forbidGroup(Group group);
  void allowGroup(Group group);
  void setAllowedUsers(User[] allowedUsers);
  void setAllowedGroups(Group[] allowedGroups);
  /**
   * Transition-level permissions are read, replaced and removed per Transition, beside the
   * workflow-wide user and group lists.
   */
  WorkflowTransitionPermission[] getTransitionPermissions();
  WorkflowTransitionPermission getTransitionPermission(Transition transition);
  void setTransitionPermissions(WorkflowTransitionPermission[] transitionPermissions);
  void removeTransitionPermission(Transition transition);
  void removeAllTransitionPermissions();
  boolean isUserAllowed(User user);
  /**
   * A boolean switch with its own setter, independent of the user and group lists.
   */
  boolean useReleasePermission();
  void setUseReleasePermission(boolean useReleasePermission);
}
