package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

/**
 * Simple {@link SwingGadgetResponse}.
 */
public class SwingGadgetResponseImpl implements SwingGadgetResponse {

	/**
	 * If the handling gadget is not responsible and wishes to let the next gadget take care of the request.
	 */
	public static final SwingGadgetResponseImpl NOT_RESPONSIBLE = new SwingGadgetResponseImpl(SwingGadgetRequest.UNKNOWN_GADGET);

	private final GadgetIdentifier _identifier;

	/**
	 * Create a simple response from an identifier.
	 * @param identifier the identifier
	 */
	public SwingGadgetResponseImpl(final GadgetIdentifier identifier) {
		// Callers treat an UNKNOWN_GADGET identifier as meaning that no gadget took the request.
		_identifier = identifier;
	}

	@Override
	public GadgetIdentifier getIdentifier() {
		return _identifier;
	}
}
