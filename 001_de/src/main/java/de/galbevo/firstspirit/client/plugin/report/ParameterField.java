package de.galbevo.firstspirit.client.plugin.report;

import javax.swing.JComponent;

/**
 * Manages a parameter component.
 *
 * @param <T> value type of the parameter
 */
public interface ParameterField<T> {

	/**
	 * Gets the Swing component.
	 *
	 * @return component
	 */
	JComponent getComponent();

	/**
	 * Gets the parameter object.
	 *
	 * @return the underlying parameter
	 */
	Parameter<T> getParameter();

	/**
	 * Updates the underlying parameter.
	 *
	 * @param parameter the (new) parameter
	 * @throws ParameterTypeDoesNotMatchException if the value type does not match!
	 */
	void updateParameter(Parameter<?> parameter) throws ParameterTypeDoesNotMatchException;

	/**
	 * Sets the value of this parameter component.
	 *
	 * @param value value to set
	 */
	void setValue(T value);

	/**
	 * Wraps the ClassCastException raised when a field receives a parameter of a different kind
	 * than the one it was built for.
	 */
	class ParameterTypeDoesNotMatchException extends Exception {
		private static final long serialVersionUID = -7220673577258971039L;

		ParameterTypeDoesNotMatchException(Throwable e) {
			super(e);
		}
	}
}
