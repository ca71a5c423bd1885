package de.galbevo.firstspirit.ui.gadgets.swing.lists;

import de.galbevo.common.base.ui.Gadget;

/**
 * Referenz auf ein Objekt, das von einem Gadget stammt.
 *
 */
public interface Reference<T> {

	/**
	 * Returns the gadget that owns this reference.
	 *
	 * @return the gadget
	 */
	Gadget getSource();

	/**
	 * Returns the Object referenced by this reference.
	 *
	 * @return the referenced object
	 */
	T get();

	/**
	 * Returns the type of the referenced object formatted for display.
	 *
	 * @return the display name of the referenced object's type.
	 */
	String getTypeDisplayName();

	/**
	 * Returns the text representation of this reference.
	 *
	 * @return the display name
	 */
	String getDisplayName();

}
