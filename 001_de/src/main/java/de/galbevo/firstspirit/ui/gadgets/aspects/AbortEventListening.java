package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * A {@link de.galbevo.common.base.ui.Gadget} that implements this interface encapsulates a particular gadget that
 * performs certain (stateful) manipulations on the Gom require a cleanup in case of a user abort.
 * Implementors should provide some code that reverts the state / data to the previous values that have been set when
 * loading the data into the gadget.
 * <p>
 * The method is invoked before the data has been actually stored and should therefore be used respect that if the data
 * operated by the gadget is stored asynchronously or the storing is delegated to another component.
 */
public interface AbortEventListening {

	/**
	 * Describes this aspect as a type of type <code>AbortEventListening</code>.
	 */
	AspectType<AbortEventListening> TYPE = new AspectType<AbortEventListening>() {};

	/**
	 * Is invoked <b>before</b> the corresponding event is emitted.
	 * <p>
	 * This method is called on the 'Swing-Thread'.
	 */
	void onBeforeAbort();
}
