package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TaskAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Transition;

/**
 * The util class for tasks.
 *
 */
public enum Tasks {
  /**
   * An enum with no constants cannot be instantiated, so only the static helpers are usable.
   */
  ;
  /**
   * Calculates the index term for a given task instance.
   *
   * @param task the task to calculate the index term for
   * @return the calculated index term as String
   */
  public static String getIndexTerm(final Task task) {
    final State taskState = task.getTaskState().getModelState();
    // Joins the workflow id and the model state id with a slash. For example, workflow 12 in state
    // 3 gives "12/3".
    return task.getWorkflow().getId() + "/" + taskState.getID();
  }

  /**
   * Decides if the given task is processable by the authenticated and permitted
   * user.
   *
   * @param task the task in question
   * @param specialists the specialists broker.
   * @return <code>true</code> if the task is processable by the user
   */
  public static boolean isAllowed(final Task task, final SpecialistsBroker specialists) {
    final State taskState = task.getTaskState().getModelState();
    // A task without a model state has no transitions to check, so it is never allowed.
    if (taskState == null) {
      return false;
    }
    try {
      final StoreElement element = TaskUtil.getStoreElement(task.getWorkflowable());
      if (element != null) {
        final User user = specialists.requireSpecialist(UserAgent.TYPE).getUser();
        // Allowed as soon as any outgoing transition is permitted for the current user. If no
        // transition is permitted, the task is not allowed.
        for (Transition t : taskState.getTargetTransitions()) {
          if (specialists.requireSpecialist(TaskAgent.TYPE).isTransitionAllowed(task, element, t, user)) {
            return true;
          }
        }
        return false;
      } else {
        // If no store element is found, the task is allowed without any transition check.
        return true;
      }
    } catch (IllegalStateException e0) {
      return false;
    } catch (AccessSecurityException e) {
      return false;
    }
  }
}
