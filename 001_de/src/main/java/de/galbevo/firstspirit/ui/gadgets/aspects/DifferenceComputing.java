package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.access.editor.Difference;

import java.util.List;

/**
 * Trait used to transport the ability, to compute differences between form elements.
 *
 */
public interface DifferenceComputing {

	/**
	 * Lets a gadget's difference computation be looked up by aspect type.
	 */
	AspectType<DifferenceComputing> TYPE = new AspectType<DifferenceComputing>() {};

	/**
	 * Computes the differences to the given state of the form.
	 *
	 * @param grom gom element of gadget used to compute some difference
	 * @return a list of <code>Difference</code>s for each singular difference
	 * @see Difference
	 */
	List<Difference> computeDifferences(final Object grom);
}
