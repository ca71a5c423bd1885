/*
 * Works on tasks through the project's user service and asks server-side tasks whether a workflow
 * transition may run.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.server.taskmanagement.ServerTask;
import de.galbevo.firstspirit.workflow.model.Transition;

/**
 * Default implementation of {@link TaskAgent}.
 */
public class TaskAgentImpl implements TaskAgent
{
  private final Project _project;

  /**
   * Constructor
   *
   * @param project the project
   */
  public TaskAgentImpl(final Project project)
  {
    _project = project;
  }

  @Override
  public void close(final Task task)
  {
    // Closing a task and looking one up both go through the user service of the project given at
    // construction.
    _project.getUserService().closeTask(task);
  }

  @Override
  public Task getTask(final long taskId)
  {
    return _project.getUserService().getTask(taskId);
  }

  @Override
  public boolean isTransitionAllowed(final Task task, final StoreElement storeElement, final Transition transition,
      final User user)
  {
    // Any task that is not a ServerTask, null included, yields false, and the short-circuit keeps
    // the cast from running on such tasks.
    return task instanceof ServerTask && ((ServerTask)task).isTransitionAllowed(_project, storeElement, transition, user);
  }
}
