package de.galbevo.firstspirit.workflow;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskErrorInfo;
import de.galbevo.firstspirit.access.TransitionParameters;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.util.List;

/**
 * You can access the workflow agent using following call:
 * {@code context.requireSpecialist(WorkflowAgent.TYPE)}.
 * The workflow agent is used to start and process workflows.
 */
public interface WorkflowAgent {

	/**
	 * Startet den Workflow ohne Referenzierung einen auf einen Zielelement.
	 * Wenn der Workflow breits einprozess läuft, wird der Start ignoriert und
	 * der bestehende prozess geliefert.
	 *
	 * @param workflow that usually was retrieved from the TemplateStore
	 *
	 * @return the existing WorkflowProcessContext.
	 */
	WorkflowProcessContext startWorkflow(Workflow workflow);

	/**
	 * Starts the workflow with a reference to an element.
	 *
	 * @param workflow that usually was retrieved from the TemplateStore
	 * @param element to associate with the workflow
	 *
	 * @return the existing WorkflowProcessContext.
	 *
	 * @throws LockException an exception will be thrown, if there is a lock on the element.
	 * @throws ElementDeletedException the element has been deleted.
	 */
	WorkflowProcessContext startWorkflow(Workflow workflow, IDProvider element)
			throws LockException, ElementDeletedException;

	/**
	 * Processes a  workflow task. If a locking occurs, the call will try several times.
	 * If no result is available, the call will break with an exception.
	 *
	 * If the process has been set into an error state, it will be restarted.
	 * If a workflow is in the error state and the lock is active,
	 * the state is not changed and the workflow can continue.
	 *
	 * If the current structure of the workflow changes, the task can not be processed.
	 * In this case, a new task must be set up.
	 *
	 * @param task that will be processed
	 * @param transition to the next workflow status
	 * @return the current WorkflowProcessContext from the next state or the same if error
	 * state has been applied.
	 *
	 * @throws LockException an exception will be thrown, if there is a lock on the element.
	 */
	WorkflowProcessContext process(Task task, Transition transition) throws LockException;

	/**
	 * This is an exception thrown after a long synchronous waiting period,
	 * if no prioritized script has been notified of a change.
	 *
	 */
	public static class TimeoutException extends RuntimeException {
		/**
		 * A fixed version of 0 means serialized forms are treated as compatible for any change to
		 * this class; a field change needs a new value.
		 */
		private static final long serialVersionUID = 0L;

		/**
		 * The constructor is hidden from generated API docs, so it is not part of the documented
		 * surface even though it is public.
		 */
		@HideJavaDoc
		public TimeoutException(String msg) {
			// Unchecked, so doTransition can declare it without forcing callers to catch it; a
			// caller that does not handle it lets it propagate out of the workflow script.
			super(msg);
		}
	}

	/**
	 * This type is used for synchronization with webedit, workflow can be controlled with this object.<br>
	 *
	 * <p>
	 * The client should avoid storing and later reuse of this context, in Workflow Tasks.
	 * </p>
	 */
	public static interface WorkflowProcessContext extends BaseContext {
		/**
		 * Determines whether this task has been processed.
		 */
		boolean isActivityProcessed();

		/**
		 * Returns the element that was used as the reference for the workflow start.
		 * The implementing class may return null.
		 * @return association element
		 */
		IDProvider getElement();

		/**
		 * Performs the given workflow transition. If the activity has already been processed (by some other user)
		 * an exception will be thrown.
		 * @throws TimeoutException if the activity has been processed by another user.
		 */
		void doTransition(Transition transition) throws TimeoutException;

		/**
		 * List of Transitions within the current workflow.<br>
		 * Could be used to show possible transitions (buttons e.g.) to the user.<br>
		 * Depending on failing transition conditions, you could still have an empty collection
		 * even when transitions are present in the workflow definition.
		 *
		 */
		List<Transition> getTransitions();

		/**
		 * Returns the transition parameters for the current task.
		 */
		TransitionParameters getTransitionParameters();

		/**
		 * Returns the modifychain to show in a form for a transition.
		 */
		FormData getFormData();

		/**
		 * Returns the user specified action taken in the dialog.
		 * @return a Transition object or null, if the user action was set to cancel or if no such dialog was
		 * shown (e.g. if there was only one possible transition)
		 */
		Transition showActionDialog();

		/**
		 * Sets the current activity to an error state with the given message.
		 * @param errorMessage to show in the workflow view.
		 * @param forwardException if not null, it will be added after the error message (in smaller font or in trace)
		 * @throws IllegalStateException if this method was already called in this invocation of the workflow script.
		 */
		void gotoErrorState(String errorMessage, Throwable forwardException) throws IllegalStateException;

		/**
		 * Returns the error info if an error state has been set with {@link #gotoErrorState(java.lang.String, java.lang.Throwable)} earlier.
		 * @return the latest error info or null if no error state has been set.
		 */
		TaskErrorInfo getErrorInfo();

		/**
		 * Returns the task that is responsible for this activity. If an error state has been entered
		 * and transitions have been performed by a new activity is created. In this case, this method will return the
		 * new activity.
		 */
		Task getTask();
	}

	/** Type instance of specialist */
	public static final SpecialistType<WorkflowAgent> TYPE = new SpecialistType<WorkflowAgent>() {};
}
