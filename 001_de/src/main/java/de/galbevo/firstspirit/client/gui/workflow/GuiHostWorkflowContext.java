package de.galbevo.firstspirit.client.gui.workflow;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskState;
import de.galbevo.firstspirit.access.TransitionParameters;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowScriptContext;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.impl.access.store.templatestore.WorkflowScriptContextImpl;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.workflow.AbstractWorkflowContext;
import de.galbevo.firstspirit.workflow.TransitionConfigurationOperation;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.Transition;

/**
 * Workflow context implementation that fulfills the contract of an user-related
 * execution context that interacts with a graphical user interface.
 *
 */
public class GuiHostWorkflowContext extends AbstractWorkflowContext {

//////////////////////////////////////////
// members
//////////////////////////////////////////
	/** context-owning host */
	private final GuiHost _host;

	/** associated agency broker */
	private final SpecialistsBroker _broker;

	/** flag to show gui-based tools */
	private boolean _showGui;

	/** target transition - used when gui is disabled */
	private TransitionParameters _targetTransition;


//////////////////////////////////////////
// methods
//////////////////////////////////////////

	/**
	 * Constructs a new <code>GuiHostWorkflowContext</code>
	 * for a specified host, agency broker and a given task.
	 *
	 * @param host the <code>GuiHost</code> to associate
	 * @param broker a <code>SpecialistsBroker</code>
	 * @param task the <code>Task</code> to associate
	 */
	public GuiHostWorkflowContext(final GuiHost host,
	                              final SpecialistsBroker broker,
	                              final Task task) {
		super(task);
		_host = host;
		_broker = broker;
		_showGui = true;
		_targetTransition = null;
	}

	/**
	 * Constructs a new <code>GuiHostWorkflowContext</code>
	 * for a specified host, agency broker and a given task.
	 *
	 * @param host the <code>GuiHost</code> to associate
	 * @param broker a <code>SpecialistsBroker</code>
	 * @param task the <code>Task</code> to associate
	 * @param targetTransition the targeting <code>TransitionParameters</code>
	 */
	public GuiHostWorkflowContext(final GuiHost host,
	                              final SpecialistsBroker broker,
	                              final Task task,
	                              final TransitionParameters targetTransition) {
		// Delegating first sets the GUI defaults; these two lines then override them, so this
		// context never opens a dialog and answers transition choices from the preset value.
		this(host, broker, task);
		_showGui = false;
		_targetTransition = targetTransition;
	}

	public User getUser() {
		// Each call asks the broker again instead of caching the user, so the answer follows
		// whatever UserAgent the broker supplies at that time.
		final UserAgent userAgent = _broker.requireSpecialist(UserAgent.TYPE);
		return userAgent.getUser();
	}

	public WorkflowScriptContext createWorkflowScriptContext(final Script script,
	                                                         final Transition transition,
	                                                         final Activity activity,
	                                                         final TaskState.Mode mode,
	                                                         final Data param) {
		return this.createWorkflowScriptContext(script, transition, activity, mode,
				param != null ? new DataWrappingFormData(param) : null);
	}

	public WorkflowScriptContext createWorkflowScriptContext(final Script script,
	                                                         final Transition transition,
	                                                         final Activity activity,
	                                                         final TaskState.Mode callMode,
	                                                         final FormData param) {
		// Both overloads end here; a null param stays null, since the Data overload wraps only a
		// non-null value.
		return new WorkflowScriptContextImpl(this, _host, script, this.getElement(), this.getWorkflowable(), this.getWorkflow(), this.getTask(), activity, callMode, transition, param);
	}

	public TransitionParameters getTargetTransition() {
		return _targetTransition;
	}

	/**
	 * This changes only the value used when the GUI is disabled; with the GUI enabled the value is
	 * stored but selectManualTransition never reads it.
	 */
	public void setTargetTransition(final TransitionParameters targetTransition) {
		_targetTransition = targetTransition;
	}

	/**
	 * With the GUI enabled, the choice comes from the TransitionConfigurationOperation dialog and
	 * the stored target transition is ignored. With the GUI disabled, the stored target is
	 * returned as is, which may be null if none was given or set.
	 */
	public TransitionParameters selectManualTransition(final Transition transition) {
		if (_showGui) {
			final OperationAgent operationAgent = this._broker.requireSpecialist(OperationAgent.TYPE);
			final TransitionConfigurationOperation operation = operationAgent.getOperation(TransitionConfigurationOperation.TYPE);
			// The operation may be absent from the agent; the result is then null, the same as
			// returning no selection.
			if (operation != null) {
				return operation.perform(this.getTask(), transition);
			}
			return null;
		}
		return _targetTransition;
	}

	/**
	 * Gets the associated agency broker.
	 *
	 * @return a <code>SpecialistsBroker</code>
	 */
	protected SpecialistsBroker getBroker() {
		return _broker;
	}

}
