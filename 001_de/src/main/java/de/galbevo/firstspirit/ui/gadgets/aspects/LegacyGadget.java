package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Transports the capabilities of the legacy operation api.
 * <p>
 * Used to connect the gadget and the legacy operation API.
 * <p>
 * This trait is optional. Implement in case of backward compatibility is desired.
 */
public interface LegacyGadget {

	/**
	 * Describes this aspect as a type of type <code>LegacyGadget</code>.
	 */
	AspectType<LegacyGadget> TYPE = new AspectType<LegacyGadget>() {};


	/**
	 * Visualizes the difference between the state represented by <code>grom</code> and the gadgets state.
	 *
	 * @param grom gom used to compare with the gadget itself
	 */
	void computeAndVisualizeDifferences(Object grom);

	/**
	 * Forces the gadget to be modifiable. That is, editable or otherwise not disabled.
	 *
	 * @param forced <code>true</code> if modifiable
	 */
	void setModifiable(final boolean forced);

}
