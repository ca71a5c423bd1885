package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.util.Collection;
import java.util.List;

/**
 * Instrument to define which token moves from one stage to another. This move is called transition. The movement
 * of a token from the place "new" to the place "todo" is a transition. An agent for executing transitions is an
 * instrument for managing tokens.
 */
public interface WorkflowClientAgent {

  /**
   * Type of this agent.
   */
  SpecialistType<WorkflowClientAgent> TYPE = new SpecialistType<WorkflowClientAgent>() {
  };

  /**
   * Starts a workflow that is not linked to a data provider.
   *
   * @param wf the {@link Workflow} to start.
   * @return the resulting task.
   */
  Task startWorkflow(Workflow wf);

  /**
   * Starts a workflow linked to a data provider.
   *
   * @param element the linked data provider.
   * @param wf      the {@link Workflow} to start.
   * @return the resulting task.
   */
  Task startWorkflow(IDProvider element, Workflow wf);

  /**
   * Starts a workflow linked to data providers.
   *
   * @param elements the linked data providers.
   * @param wf       the {@link Workflow} to start.
   * @return the resulting tasks.
   */
  List<Task> startWorkflow(Collection<? extends IDProvider> elements, Workflow wf);

  /**
   * Executes the transition for the given task.
   *
   * @param task       the task to manipulate.
   * @param transition the transition to be executed.
   */
  void doTransition(Task task, Transition transition);

  /**
   * Executes a transition for a list of tasks.
   *
   * @param tasks      the tasks to manipulate.
   * @param transition the transition to be executed.
   */
  void doTransition(List<Task> tasks, Transition transition);

  /**
   * Checks whether a workflow can be started with the given provider elements.
   *
   * @param workflow the workflow
   * @param elements the provider elements
   * @return true if the workflow can be started
   */
  boolean canStartWorkflow(Workflow workflow, Collection<? extends IDProvider> elements) throws IllegalArgumentException;

  /**
   * Checks whether the transition can be executed for the given task.
   *
   * @param transition the transition, which should be checked
   * @param task       the task, for which the transition can be executed
   * @param element    the element associated to the task
   * @return true if the transition can be executed<br>
   * false otherwise
   */
  boolean canDoTransition(Transition transition, Task task, IDProvider element);
}
