/*
 * Gadget messaging request that reads a gadget's current value. Only the gadget named by the
 * identifier answers, by looking up its ValueHolder aspect and wrapping the value in a
 * SwingGadgetGetValueResponse. Any other gadget returns a response tagged UNKNOWN_GADGET with a
 * null value.
 */
package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueHolder;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.AbstractSwingGadgetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetFailure;

/**
 * Typisierung einer Anfrage an ein {@link SwingGadget} im Rahmen
 * der internen {@link SwingGadgetMessaging}.
 * Fragt den Wert eines Gadgets ab.
 */
public class SwingGadgetGetValueRequest extends AbstractSwingGadgetRequest<SwingGadgetGetValueResponse> {

	public SwingGadgetGetValueRequest(final GadgetIdentifier identifier) {
		super(identifier);
	}

	@Override
	public SwingGadgetGetValueResponse notResponsible() {
		return new SwingGadgetGetValueResponse(UNKNOWN_GADGET, null);
	}

	@Override
	public SwingGadgetGetValueResponse handle(
			final GadgetIdentifier responder,
			final SwingGadgetMediator<?> mediator)
			throws SwingGadgetFailure {
		if (!isResponsible(responder)) {
			return notResponsible();
		}
		// noinspection unchecked
		ValueHolder<Object> valueHolder = (ValueHolder<Object>) mediator.getAspect(ValueHolder.TYPE);
		return new SwingGadgetGetValueResponse(responder, valueHolder != null ? valueHolder.getValue() : null);
	}
}
