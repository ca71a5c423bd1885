package de.galbevo.firstspirit.ui.gadgets.swing;

/**
 * An interface to control the value of a target and its default.
 */
public interface ValueController {
	/**
	 * Returns if the target value has some value assigned.
	 *
	 * @return <code>true</code> if target has current assignment, <code>false</code> otherwise
	 */
	boolean isSet();

	/**
	 * Returns if a default value exists.
	 *
	 * @return <code>true</code> if default value exists, <code>false</code> otherwise
	 */
	boolean hasDefault();

	/**
	 * Switches to the default value.
	 */
	void switchDefault();
}
