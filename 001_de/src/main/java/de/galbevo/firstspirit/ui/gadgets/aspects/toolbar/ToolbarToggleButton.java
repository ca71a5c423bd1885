package de.galbevo.firstspirit.ui.gadgets.aspects.toolbar;

import javax.swing.Icon;

/**
 * A toolbar button whose selection state can be toggled; it is configured through the setters
 * below.
 */
public interface ToolbarToggleButton {
	/**
	 * Sets the name to be displayed in the button
	 *
	 * @param name
	 *            the required name
	 */
	void setName(String name);

	/**
	 * Sets the icon to be displayed in the button
	 *
	 * @param icon
	 *            required icon
	 */
	void setIcon(Icon icon);

	/**
	 * Sets the tooltip to be displayed for the button
	 *
	 * @param tooltip
	 *            required tooltip
	 */
	void setTooltip(String tooltip);

	/**
	 * The keystroke that will be used to command the button. See {@link javax.swing.KeyStroke#getKeyStroke(String)}
	 * for the correct format.
	 *
	 * @param keyStroke
	 *            the required keystroke
	 */
	void setKeyStroke(String keyStroke);

	/**
	 * Sets the target(s) for commands from the button.
	 *
	 * @param command
	 *            the required target(s)
	 */
	void setCommand(String command);

	/**
	 * Enables or disables this button.
	 *
	 * @param enabled
	 *            flag to enable or disable the button
	 */
	void setEnabled(boolean enabled);

	/**
	 * Selects or deselects this button.
	 *
	 * @param selected
	 *            flag to select or deselect the button
	 */
	void setSelected(boolean selected);

	/**
	 * Drives a toggle button: it is handed the button via setTool and is told about selection
	 * changes via onSelection.
	 */
	public interface Model {

		/**
		 * Hands the toggle button to this model.
		 */
		void setTool(final ToolbarToggleButton toggleButton);

		void onSelection(final boolean selected);
	}

	/**
	 * A model that can also push its current state into a given button through update.
	 */
	public interface UpdatableModel extends Model {

		/**
		 * Updates the given toggle button.
		 */
		void update(final ToolbarToggleButton toggleButton);
	}
}
