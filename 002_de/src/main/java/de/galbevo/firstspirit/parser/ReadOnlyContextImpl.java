package de.galbevo.firstspirit.parser;

import java.util.Map;

/**
 * Context whose own variables can be set only through defineVariable.
 */
public class ReadOnlyContextImpl extends ContextImpl {
	/**
	 * Create a Context with the given variables and name.
	 *
	 * @param vars the initial variables
	 * @param name the name of the {@link Context}
	 */
	public ReadOnlyContextImpl(Map<String, Object> vars, String name) {
		super(vars, name);
	}

	public ReadOnlyContextImpl(String name) {
		super(name);
	}

	// assignments are passed on to the parent context
	@Override
	public void setVariableValue(String key, Object value) {
		// Assignments always go to the parent context, so this needs a parent at assignment time.
		getParentContext().setVariableValue(key, value);
	}

	public void defineVariable(String key, Object value) {
		super.setVariableValue(key, value);
	}
}
