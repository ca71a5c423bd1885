package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.workflow.model.Transition;

/**
 * Interface for the connection-specific task functionality.
 *
 */
public interface TaskAgent
{
  /**
   * Type information for {@link SpecialistsBroker#requestSpecialist(SpecialistType)}.
   */
  SpecialistType<TaskAgent> TYPE = new SpecialistType<TaskAgent>() {
  };

  /**
   * Closes the given task.
   * 
   * @param task task to be closed
   */
  void close(Task task);
  
  /**
   * Returns an instance of the task with the given id.
   *
   * @param taskId id of the task
   */
  Task getTask(long taskId);

  /**
   * Returns whether the transition of the given task is possible.
   * 
   * @param task the task that contains the transition to be performed
   * @param storeElement the store element on which the transition is to be performed
   * @param transition the transition that shall be performed
   * @param user the user that shall perform the transition
   * @return {@code true} if the transition is possible, {@code false} otherwise
   */
  boolean isTransitionAllowed(Task task, StoreElement storeElement, Transition transition, User user);
}
