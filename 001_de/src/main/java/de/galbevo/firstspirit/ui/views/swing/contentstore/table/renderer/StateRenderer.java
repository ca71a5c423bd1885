package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable.State;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Renderer to display a state.
 */
public class StateRenderer implements Renderer {
	/**
	 * There is one label per renderer; reset returns it to a transparent, empty state.
	 */
	private final JLabel _component;

	/**
	 * Creates a new state renderer.
	 */
	StateRenderer() {
		_component = new JLabel();
		_component.setHorizontalAlignment(SwingConstants.CENTER);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getComponent() {
		return _component;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() {
		setState(null);
	}

	/**
	 * Sets the state to be rendered.
	 * @param state the state
	 */
	public void setState(final State state) {
		_component.setIcon(state != null ? state.getIcon() : null);
		// A cell is opaque only when a state is set, so that a null state shows the table
		// background.
		_component.setOpaque(state != null);
		_component.setBackground(state != null ? state.getBackground() : UIManager.getColor("Table.background"));
		_component.setToolTipText(state != null ? state.getDescription() : null);
	}
}
