/*
 * Carries the text built by SwingGadgetValidationMessageRequest together with the answering
 * gadget's identifier. The message is null for an unaddressed gadget or one without
 * ValidationProviding, and empty when there is neither a label nor a failed validation.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

/**
 * The response to the request of the current validation message.
 */
public class SwingGadgetValidationMessageResponse implements SwingGadgetResponse {
	private final GadgetIdentifier _identifier;
	private final String _message;

	public SwingGadgetValidationMessageResponse(final GadgetIdentifier identifier, final String message) {
		_identifier = identifier;
		_message = message;
	}

	@Override
	public GadgetIdentifier getIdentifier() {
		return _identifier;
	}

	public String getMessage() {
		return _message;
	}
}
