/*
 * Toolbar model that exposes a named editor action as a button. Clicks are forwarded to the
 * action, and the button's enabled state mirrors the action through a property listener. Each
 * caret move sets the action's enabled flag from the pane's, which feeds back through that
 * listener to the button.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar;

import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;

import jalnevia.editor.CaretListener;
import jalnevia.view.Position;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.ImageIcon;

public class JalneViaSwingButtonModel extends EditorButtonModel implements PropertyChangeListener, CaretListener {
	private Action _action;
	private final ImageIcon _icon;
	private final String _tooltip;

	public JalneViaSwingButtonModel(JalneViaPane jalneViaPane, String actionName, ImageIcon icon, String tooltip) {
		super(jalneViaPane);
		_icon = icon;
		_tooltip = tooltip;
		// The listener is attached at construction, before any button is assigned through setTool.
		_action = jalneViaPane.getAction(actionName);
		_action.addPropertyChangeListener(this);
	}

	@Override
	public void setTool(ToolbarButton button) {
		super.setTool(button);
		button.setIcon(_icon);
		button.setTooltip(_tooltip);
		// Sets the initial state from the action, after the caret update from the superclass.
		button.setEnabled(_action.isEnabled());
	}

	@Override
	public void onActivation(ActionEvent event) {
		_action.actionPerformed(event);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if ("enabled".equals(event.getPropertyName())) {
			setEnabled(_action.isEnabled());
		}
	}

	@Override
	public void caretMoved(Position from, Position to) {
		// Changing the action's enabled flag fires an "enabled" property change when the value
		// differs, which propertyChange then copies to the button.
		_action.setEnabled(getEditorPane().isEnabled());
	}
}
