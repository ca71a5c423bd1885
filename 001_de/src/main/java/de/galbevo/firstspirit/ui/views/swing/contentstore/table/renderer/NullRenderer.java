package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Renderer to render nothing.
 */
public class NullRenderer implements Renderer {
	/**
	 * An empty label gives placeholder cells a component that paints nothing.
	 */
	private final JLabel _label;

	/**
	 * Creates a new null renderer.
	 */
	NullRenderer() {
		_label = new JLabel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getComponent() {
		return _label;
	}
}
