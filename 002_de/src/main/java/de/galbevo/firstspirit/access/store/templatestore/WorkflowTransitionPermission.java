/*
 * Permission entry for one workflow transition: the allowed users and groups can be replaced as
 * whole arrays through the setters or changed one at a time through the allow and forbid methods,
 * and isUserAllowed answers the check.
 */
package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.workflow.model.Transition;

/**
 * Define permissions for a single transition.
 * 
 * @see WorkflowPermission
 */
public interface WorkflowTransitionPermission
{
  Transition getTransition();
  User[] getAllowedUsers();
  Group[] getAllowedGroups();
  void forbidUser(User user);
  void allowUser(User user);
  void forbidGroup(Group group);
  void allowGroup(Group group);
  void setAllowedUsers(User[] allowedUsers);
  void setAllowedGroups(Group[] allowedGroups);
  boolean isUserAllowed(User user);
}
