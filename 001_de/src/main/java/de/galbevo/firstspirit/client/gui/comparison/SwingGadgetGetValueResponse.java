/*
 * Gadget response that adds the value read by a SwingGadgetGetValueRequest to the responder's
 * identifier.
 */
package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponseImpl;

/**
 * Antwort des Gadgets auf die Anfrage nach dem aktuellen Wert.
 */
public class SwingGadgetGetValueResponse extends SwingGadgetResponseImpl {
	/**
	 * Shared instance that reuses the identifier of the base NOT_RESPONSIBLE response, with a null
	 * value.
	 */
	public static final SwingGadgetGetValueResponse NOT_RESPONSIBLE =
			new SwingGadgetGetValueResponse(SwingGadgetResponseImpl.NOT_RESPONSIBLE.getIdentifier(), null);

	private final Object _value;

	public SwingGadgetGetValueResponse(final GadgetIdentifier identifier, final Object data) {
		super(identifier);
		_value = data;
	}

	public Object getValue() {
		return _value;
	}
}
