package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.util.Collection;
import java.util.List;

/**
 * <p>
 *   The WorkflowClientAgent provides access to workflow operations for workflow administration and workflow execution.
 * </p>
 */
public interface WorkflowClientAgent {

    /**
     * Key for requesting this agent from a broker. The collection overload of startWorkflow
     * creates one task per element. The list overload of doTransition depends on the server
     * configuration allowing transitions on several tasks.
     */
    SpecialistType<WorkflowClientAgent> TYPE = new SpecialistType<WorkflowClientAgent>(null) {
    };

    /**
     * Starts a new workflow task without associating a given to element to it. The task will be started even if
     * de.galbevo.firstspirit.access.ServerConfiguration#canStartTaskWithoutElement(de.galbevo.firstspirit.workflow.model.WorkflowProperties)
     * is {@code false}.
     *
     * @param workflow
     *            The workflow should be used to start the task.
     * @return The created task.
     */
    Task startWorkflow(final Workflow workflow);

    /**
     * Starts a new workflow task and associates a given element with it.
     *
     * @param element
     *            The element to which the task is associated.
     * @param workflow
     *            The workflow should be used to start the task.
     * @return The created task.
     */
    Task startWorkflow(final IDProvider element, final Workflow workflow);

    /**
     * Starts new workflow tasks and associates a given elements with each new task.
     *
     * @param elements
     *            The set containing the elements to associated with the new tasks.
     * @param workflow
     *            The workflow should be used to start the tasks
     * @return The list of created tasks.
     */
    List<Task> startWorkflow(final Collection<? extends IDProvider> elements, final Workflow workflow);

    /**
     * Executes an transition already associated to a workflow task and
     * executes it using the spcified task as argument.
     *
     * @param target
     *            The task containing the workflow data.
     * @param transition
     *            The transition to be executed.
     */
    void doTransition(final Task target, final Transition transition);

    /**
     * Executes an transition already associated to more than 1 workflow task.
     * Only possible, iff de.galbevo.firstspirit.access.ServerConfiguration#canExecuteTransitionOnTasks(de.galbevo.firstspirit.workflow.model.WorkflowProperties)
     * is {@code true}.
     *
     * @param target
     *            The task containing the workflow data.
     * @param transition
     *            The transition to be executed.*
     * @throws FirstSpiritRuntimeException If de.galbevo.firstspirit.access.ServerConfiguration#canExecuteTransitionOnTasks(de.galbevo.firstspirit.workflow.model.WorkflowProperties)
     * is {@code false}.
     */
    void doTransition(final List<Task> target, final Transition transition);

    /**
     * Identifies whether a workflow can be started for one or more elements.
     *
     * @param workflow the workflow to check
     * @param objects  the objects for which the workflow shall be applied
     * @return {@code true}, if the workflow is applicable, {@code false} otherwise
     * @throws IllegalArgumentException if this agent cannot handle one of the specified objects
     */
    boolean canStartWorkflow(final Workflow workflow, final Collection<? extends IDProvider> objects) throws IllegalArgumentException;

    /**
     * Checks, if a transition can be executed on a given task and element.
     *
     * @param transition the transition to execute on
     * @param task       the task to work on
     * @param element    the element associated to the task
     * @return {@code true}, if it can be executed, {@code false} otherwise.
     */
    boolean canDoTransition(final Transition transition, final Task task, final IDProvider element);
}
