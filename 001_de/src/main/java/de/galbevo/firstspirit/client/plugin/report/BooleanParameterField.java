/*
 * Shows a boolean report parameter as a Swing check box labelled with the parameter's label and
 * passes each new checked state to the onChange callback. updateParameter can swap in a new
 * ParameterBoolean later, which refreshes only the label.
 */
package de.galbevo.firstspirit.client.plugin.report;

import de.galbevo.common.function.UnaryProcedure;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class BooleanParameterField implements ParameterField<Boolean> {

	private ParameterBoolean _parameter;
	private final JCheckBox _component;

	public BooleanParameterField(ParameterBoolean parameter, final UnaryProcedure<Boolean> onChange) {
		_parameter = parameter;

		_component = new JCheckBox();
		_component.setText(parameter.getLabel());

		// A non-null default checks the box and is reported to onChange at once, so the caller
		// holds the start value. A null default leaves the box unchecked and reports nothing.
		Boolean defaultValue = parameter.getDefaultValue();
		if (defaultValue != null) {
			_component.setSelected(Boolean.TRUE.equals(defaultValue));
			onChange.invoke(defaultValue);
		}

		_component.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onChange.invoke(_component.isSelected());
			}
		});
	}

	@Override
	public JComponent getComponent() {
		return _component;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Parameter<Boolean> getParameter() {
		return (Parameter) _parameter;
	}

	@Override
	public void updateParameter(Parameter parameter) throws ParameterTypeDoesNotMatchException {
		try {
			// The cast runs before the field is assigned, so a wrong parameter type leaves both
			// the parameter and the label unchanged.
			_parameter = (ParameterBoolean) parameter;
			_component.setText(_parameter.getLabel());
		} catch (ClassCastException e) {
			throw new ParameterTypeDoesNotMatchException(e);
		}
	}

	@Override
	public void setValue(final Boolean value) {
		// A null value unchecks the box, the same as false.
		_component.setSelected(Boolean.TRUE.equals(value));
	}
}
