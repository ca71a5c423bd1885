package de.galbevo.firstspirit.impl.access;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.GuiWorkflowScriptContext;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of a context object for scripts created via a GUI editor.
 *
 */
public class GuiWorkflowScriptContextImpl extends ClientScriptContextImpl implements GuiWorkflowScriptContext {

	/**
	 * Context for workflow scripts started from the GUI. It keeps the host, the workflow and the
	 * workflowable object for the script to use.
	 */
	private GuiHost _host;

	private Workflow _workflow;

	private Workflowable _workflowable;

	/**
	 * <p>Constructor for a context used by workflow scripts introduced via GUI-Editor.</p>
	 *
	 * @param host         {@link GuiHost} that contains general information about the GUI frame, session, execution context etc.)
	 * @param workflow     the current workflow instance
	 * @param storeElement the store element that is assigned to the workflow
	 */
	protected GuiWorkflowScriptContextImpl(final GuiHost host, final Workflow workflow, final StoreElement storeElement, final Workflowable workflowable, final Map<String, Object> properties) {
		// Like GuiScriptContextImpl, the store element and the common user properties are set in
		// the superclass constructor before the host fields exist.
		super(host.getConnection(), host.getUserService(), storeElement, properties);
		_host = host;
		_workflow = workflow;
		_workflowable = workflowable;
		// The session id is added as a property so scripts can read it by name next to the user
		// and element properties.
		setProperty("sessionId", _host.getSessionID());
	}

	/**
	 * Creates new context object for given store element.
	 *
	 * @param host         {@link GuiHost} that contains general information about the GUI frame, session, execution context etc.)
	 * @param workflow     the current workflow instance
	 * @param storeElement the store element that is assigned to the workflow
	 * @return a new {@link GuiWorkflowScriptContextImpl}
	 */
	public static GuiWorkflowScriptContextImpl createContext(final GuiHost host, final Workflow workflow, final StoreElement storeElement, final Workflowable workflowable) {
		// Each context gets its own new property map, so properties set by one script do not leak
		// into another workflow context.
		return new GuiWorkflowScriptContextImpl(host, workflow, storeElement, workflowable, new HashMap<String, Object>());
	}

	@Override
	public GuiHost getGuiHost() {
		return _host;
	}

	@Override
	public Workflow getWorkflow() {
		return _workflow;
	}

	@Override
	public Workflowable getWorkflowable() {
		return _workflowable;
	}
}
