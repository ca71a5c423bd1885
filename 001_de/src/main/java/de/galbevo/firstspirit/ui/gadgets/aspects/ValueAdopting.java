package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;

/**
 * Trait used to tell a <code>Gadget</code> that the content of another {@link SwingGadget} should be transfered to it.
 * <p>
 *     This trait is used to adopt the value of a gadget to another gadget. This is used by components having
 *     the responsibility to maintain and visualize the variation of possible of types. A selection can be destroyed and
 *     a new gadget mediator might have to be selected.
 * </p>
 */
public interface ValueAdopting {

	/**
	 * Adopts the value of old gadget.
	 *
	 * @param oldGadget oldGadget which's value should be adopted by the current one
	 */
	void adoptValue(SwingGadget oldGadget);

	/**
	 * Aspect type of trait <code>ValueAdopting</code>
	 */
	AspectType<ValueAdopting> TYPE = new AspectType<ValueAdopting>() {};
}
