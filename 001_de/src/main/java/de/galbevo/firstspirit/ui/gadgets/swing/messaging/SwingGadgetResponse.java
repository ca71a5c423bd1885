package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

/**
 * Response to the according {@link SwingGadgetRequest}.
 */
public interface SwingGadgetResponse {

	/**
	 * The identifier of the responding gadget.
	 * @return the identifier
	 */
	GadgetIdentifier getIdentifier();

}
