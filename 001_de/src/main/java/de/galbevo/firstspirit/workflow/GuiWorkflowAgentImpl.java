/*
 * Workflow agent for a GUI host: it builds its user service and specialists broker from the host
 * and routes the GUI-specific pieces through it. Transitions run via GuiUtil.execute, and workflow
 * contexts are backed by the host. API transition operations create activity contexts whose
 * showActionDialog opens a transition configuration dialog on the host. The nested classes only
 * add the host reference and pass everything else to the base class constructors.
 */
package de.galbevo.firstspirit.workflow;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskErrorInfo;
import de.galbevo.firstspirit.access.TransitionParameters;
import de.galbevo.firstspirit.access.WorkflowContext;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.gui.workflow.GuiHostWorkflowContext;
import de.galbevo.firstspirit.client.gui.workflow.TransitionConfigurationOperationImpl;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.util.concurrent.atomic.AtomicReference;

/**
 * GUIWorkflowengine.
 */
public class GuiWorkflowAgentImpl extends WorkflowAgentImpl {

	private final GuiHost _guiHost;

	/**
	 * Creates a new client workflow engine for the specified gui host.
	 *
	 * @param guiHost the guiHost
	 * @throws NullPointerException if the gui host is null
	 */
	public GuiWorkflowAgentImpl(final GuiHost guiHost) {
		// Calling guiHost.getUserService() first makes a null host fail with NullPointerException,
		// as documented.
		super(guiHost.getUserService(), GuiHostDelegatingSpecialistsBroker.from(guiHost));
		_guiHost = guiHost;
	}

	/**
	 * The host is handed to the operation so the activity contexts it later creates can open
	 * dialogs on it.
	 */
	@Override
	public WorkflowAgentImpl.ApiTransitionConfigurationOperationImpl createApiTransitionConfigurationOperation(
			final int blockTimeoutMillis, 
			final Blocker awaitManualActivity, final Blocker apiBlocker, final AtomicReference<WorkflowProcessContext> processContextRef,
			final Project wrappedProject, final IDProvider task) {
		// the project is taken from the agent, not from the passed parameter
		return new GuiApiTransitionConfigurationOperationImpl(blockTimeoutMillis, awaitManualActivity, apiBlocker, processContextRef, task, getProject(), _guiHost);
	}

	@Override
	protected WorkflowContext createWorkflowContext(final Task task, final SpecialistsBroker broker) {
		return new GuiHostWorkflowContext(_guiHost, broker, task);
	}

	@Override
	protected void executeTransition(final Runnable transitionRunnable, final String taskTransitionExecutorName) {
		// Transition execution is delegated to GuiUtil under the given executor name.
		GuiUtil.execute(transitionRunnable, taskTransitionExecutorName);
	}

	private static class GuiApiTransitionConfigurationOperationImpl extends WorkflowAgentImpl.ApiTransitionConfigurationOperationImpl {
		private final GuiHost _guiHost;

		private GuiApiTransitionConfigurationOperationImpl(final int blockTimeoutMillis, final Blocker startBlocker, final Blocker apiBlocker,
				final AtomicReference<WorkflowProcessContext> processContextRef,
				final IDProvider task, final Project wrappedProject, final GuiHost guiHost) {
			// Arguments arrive with the task before the project, but the base constructor takes
			// the project before the task, so the order is swapped here.
			super(blockTimeoutMillis, startBlocker, apiBlocker, processContextRef, wrappedProject, task);
			_guiHost = guiHost;
		}

		@Override
		protected WorkflowAgentImpl.ActivityWorkflowProcessContextImpl createActivityWorkflowProcessContext(
				final Task task, final Transition transition, 
				final Blocker workflowProcessBlocker, final AtomicReference<TaskErrorInfo> errorRef) {
			// Broker, API blocker, project and element come from fields of the base operation;
			// only the task, transition, blocker and error reference vary per call.
			return new GuiActivityWorkflowProcessContextImpl(_broker, workflowProcessBlocker, _apiBlocker, task, errorRef, transition, _project, _element, _guiHost);
		}

	}

	private static class GuiActivityWorkflowProcessContextImpl extends WorkflowAgentImpl.ActivityWorkflowProcessContextImpl {
		private final GuiHost _guiHost;

		private GuiActivityWorkflowProcessContextImpl(SpecialistsBroker broker, final Blocker workflowProcessBlocker, final Blocker apiBlocker,
				final Task task,final AtomicReference<TaskErrorInfo> errorRef, final Transition transition, final Project wrappedProject,
				final IDProvider element, final GuiHost guiHost) {
			super(broker, workflowProcessBlocker, apiBlocker, task, errorRef, transition, wrappedProject, element);
			_guiHost = guiHost;
		}

		@Override
		public Transition showActionDialog() {
			// checkFinished runs before any state is touched.
			checkFinished();

			// Custom form data is copied into the parameters and into the task's custom data
			// before the dialog opens, so the dialog starts from it.
			if (_customFormData != null) {
				// form data of task prepared by specialist
				_transitionParameters.setCustomFormData(_customFormData);
				_task.setCustomData(_transitionParameters.getCustomData());
			}
			
			final TransitionConfigurationOperation operation = new TransitionConfigurationOperationImpl(this, _guiHost);
			// perform shows the dialog for this task and transition. A null result leaves the
			// previous transition parameters unchanged and makes this method return null.
			final TransitionParameters transitionParameters = operation.perform(_task, _transition);
			
			if (transitionParameters != null) {
				// ok pressed
				_transitionParameters = transitionParameters;
				return transitionParameters.getTransition();
			}
			return null;
		}
	}
		
}
