package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.workflow.model.Transition;

import java.util.List;

/**
 * The TaskPermission class encapsulates the permission represented by a workflow
 * security rule. The target of a task permission is the target of a transition object.
 *
 */
public interface TaskPermission
{
	/**
	 * Returns a list of all allowed principals.
	 */
	List<Principal> getAllowedPrincipals();

	/**
	 * Returns the transition for this permission.
	 */
	Transition getTransition();

	/**
	 * Returns whether the transition is allowed for the given Principal.
	 *
	 * @param principal the principal to check
	 * @return true, if the principal has the right for this permission
	 */
	boolean isAllowed(Principal principal);
}
