/*
 * Immutable pair of the answering gadget's identifier and the value read for a
 * SwingGadgetGetPropertyRequest; in the notResponsible reply the identifier is UNKNOWN_GADGET and
 * the value is null.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

/**
 * A response to get a property.
 */
public class SwingGadgetGetPropertyResponse implements SwingGadgetResponse {
	private final GadgetIdentifier _identifier;
	private final Object _value;

	public SwingGadgetGetPropertyResponse(final GadgetIdentifier identifier, final Object value) {
		_identifier = identifier;
		_value = value;
	}

	@Override
	public GadgetIdentifier getIdentifier() {
		return _identifier;
	}

	public Object getValue() {
		return _value;
	}
}
