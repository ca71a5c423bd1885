/*
 * Base for toolbar button models bound to one editor pane. Subclasses that also implement
 * CaretListener get their enabled state driven by caret movement: setTool registers them with the
 * editor and runs one initial update, so the button reflects the current caret at once.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar;

import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;

import jalnevia.editor.CaretListener;
import jalnevia.view.Position;

public abstract class EditorButtonModel implements ToolbarButton.Model {
	private final JalneViaPane _jalneVia;
	private ToolbarButton _button;

	public EditorButtonModel(JalneViaPane jalneVia) {
		_jalneVia = jalneVia;
	}

	protected JalneViaPane getEditorPane() {
		return _jalneVia;
	}

	protected JalneViaPane.CMSEditor getEditor() {
		return getEditorPane().getEditor();
	}

	/**
	 * The button must be stored before the listener is called, because caretMoved implementations
	 * call setEnabled, which writes to _button; passing the current position as both from and to
	 * triggers that first evaluation.
	 */
	@Override
	public void setTool(ToolbarButton button) {
		_button = button;
		if (this instanceof CaretListener) {
			final CaretListener listener = (CaretListener) this;
			getEditor().addCaretListener(listener);
			Position position = getEditor().getCaretPosition();
			listener.caretMoved(position, position);
		}
	}

	protected ToolbarButton getTool() {
		return _button;
	}

	/**
	 * Valid only after setTool has supplied the button.
	 */
	protected void setEnabled(boolean enabled) {
		_button.setEnabled(enabled);
	}
}
