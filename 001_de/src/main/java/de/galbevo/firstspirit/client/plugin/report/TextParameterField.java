/*
 * Edits a text report parameter in an FsTextField that shows the parameter's placeholder. Every
 * document change passes the field's full text to the onChange callback. Pressing Enter signals
 * the submit listener, if one is set.
 */
package de.galbevo.firstspirit.client.plugin.report;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.ui.common.SignalListener;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextParameterField implements ParameterField<String>, SubmitNotifying {

	private ParameterText _parameter;
	private final FsTextField _component;

	private SignalListener _submitListener;

	public TextParameterField(ParameterText parameter, final UnaryProcedure<String> onChange) {
		_parameter = parameter;

		_component = new FsTextField();
		_component.setPlaceholder(parameter.getPlaceholder());
		// The listener is added before the default text is set, so the default reaches onChange
		// through insertUpdate.
		_component.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				onChange.invoke(_component.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				onChange.invoke(_component.getText());
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				onChange.invoke(_component.getText());
			}
		});
		// Setting the default text on the empty document fires insertUpdate, which reports it to
		// onChange.
		_component.setText(parameter.getDefaultValue());

		_component.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Only the Enter key triggers a submit. Other keys go only through the document
				// listener.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					notifySubmit();
				}
			}
		});

	}

	@Override
	public JComponent getComponent() {
		return _component;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Parameter<String> getParameter() {
		return (Parameter) _parameter;
	}

	@Override
	public void setValue(final String value) {
		// Replacing existing text can fire a remove and then an insert, so onChange may see an
		// empty string before the new text.
		_component.setText(value);
	}

	private void notifySubmit() {
		if (_submitListener != null) {
			_submitListener.onEvent();
		}
	}

	@Override
	public void updateParameter(Parameter parameter) throws ParameterTypeDoesNotMatchException {
		try {
			// A wrong parameter type leaves the parameter and placeholder unchanged. The typed
			// text is never touched here.
			_parameter = (ParameterText) parameter;
			_component.setPlaceholder(_parameter.getPlaceholder());
		} catch (ClassCastException e) {
			throw new ParameterTypeDoesNotMatchException(e);
		}
	}

	@Override
	public void setSubmitListener(SignalListener listener) {
		_submitListener = listener;
	}
}
