package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Renderer to display boolean data.
 */
public class BooleanRenderer implements Renderer {
	/**
	 * One check box is shared by every cell this renderer paints, so each render must set the
	 * value again before the component is shown.
	 */
	private final JCheckBox _checkBox = new JCheckBox();

	/**
	 * Creates a new boolean renderer.
	 */
	BooleanRenderer() {
	}

	/**
	 * Sets the boolean value to be rendered.
	 * @param value the new boolean value
	 */
	public void setValue(final boolean value) {
		_checkBox.setSelected(value);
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
		// The same instance is returned every time, and its selection stays as last set because
		// reset leaves it alone.
		return _checkBox;
	}
}
