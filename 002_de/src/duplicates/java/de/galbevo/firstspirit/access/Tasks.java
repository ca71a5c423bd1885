package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TaskAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Transition;

/**
 * Holder with no instances: the empty constant list leaves only static helpers.
 */
public enum Tasks {


    ;

    /**
     * Generates a valid search index for the given task (see {@link de.galbevo.firstspirit.access.store.IndexValue#TASK_TERM}).<br>
     * <br>
     * <b>Index schema:</b> WorkflowID/StatusID
     */
    public static String getIndexTerm(final Task task)
    {
        // Builds the term as workflowId/stateId, for example workflow 12 in state 3 gives "12/3".
        // The task must have a task state, model state and workflow, or a NullPointerException
        // follows.
        final State modelState = task.getTaskState().getModelState();
        return task.getWorkflow().getId() + "/" + modelState.getID();
    }

    /**
     * Returns whether the current user of the given broker has rights to work on this task.
     */
    public static boolean isAllowed(final Task task, final SpecialistsBroker broker) {
        final State modelState = task.getTaskState().getModelState();
        // A task with no model state gives no transitions to check, so access is denied.
        if (modelState == null) {
            return false;
        }

        try {
            final StoreElement workflowable = TaskUtil.getStoreElement(task.getWorkflowable());
            // Only the transitions leaving the current state are checked. One allowed transition
            // is enough to return true.
            if (workflowable != null) {
                final User user = broker.requireSpecialist(UserAgent.TYPE).getUser();
                for (Transition transition : modelState.getTargetTransitions()) {
                    if (broker.requireSpecialist(TaskAgent.TYPE).isTransitionAllowed(task, workflowable, transition, user)) {
                        return true;
                    }
                }
            } else {
                // The workflowable could not be found, return true
                return true;
            }
        } catch (IllegalStateException | AccessSecurityException e) {
            // Lookup or permission failures count as not allowed rather than being passed on to
            // the caller.
            return false;
        }
        return false;
    }
}
