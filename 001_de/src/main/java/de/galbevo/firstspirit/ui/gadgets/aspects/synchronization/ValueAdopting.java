package de.galbevo.firstspirit.ui.gadgets.aspects.synchronization;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;

/**
 * Defines the value adoption mechanism for interactions without direct communication.
 *
 * <p><b>Topics:</b>
 * I) API, II) Communication
 */
public interface ValueAdopting {

	/**
	 * {@link AspectType} value to be referenced in {@link de.galbevo.firstspirit.aspects.AspectsProvider}.
	 */
	AspectType<ValueAdopting> TYPE = new AspectType<ValueAdopting>() {};

	/**
	 * Called by an outer class to make us adopt values of the specified <i>originator</i>.
	 *
	 * @param source Origin of the update.
	 */
	void adoptValue(SwingGadget source);

}
