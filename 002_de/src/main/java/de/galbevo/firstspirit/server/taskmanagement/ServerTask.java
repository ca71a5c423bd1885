/*
 * Extends the Task interface with server-side setters for the node id, special transition
 * permissions, release-permission use and editor mode. It also adds queries that decide whether a
 * user may fire a transition on a store element, and which principals may fire a given set of
 * transitions.
 */
package de.galbevo.firstspirit.server.taskmanagement;

import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowTransitionPermission;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.util.Collection;

public interface ServerTask extends Task {
  void setNodeId(long nodeid);
  
  void setSpecialPermissions(WorkflowTransitionPermission[] permissions);
  
  void setUseReleasePermission(boolean _useReleasePermission);
  
  void setEditorMode(EditorMode mode);
  
  boolean isTransitionAllowed(Project project, StoreElement element, Transition transition, User user);
  
  Collection<Principal> getAllowedPrincipals(StoreElement element, Collection<Transition> transitions);
}
