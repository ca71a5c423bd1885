package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.swing.AssimilatingValueHolder;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.AbstractSwingGadgetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetFailure;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponseImpl;

/**
 * Typisierung einer Anfrage an ein {@link SwingGadget} im Rahmen
 * der internen {@link SwingGadgetMessaging}.
 * Setzt das Gadget auf den übergebenen Wert (sofern dieser von
 * einem {@link AssimilatingValueHolder} im Gadget akzeptiert wird).
 */
public class SwingGadgetSetValueRequest extends AbstractSwingGadgetRequest<SwingGadgetResponse> {

	private final Object _value;

	public SwingGadgetSetValueRequest(final GadgetIdentifier identifier, final Object value) {
		super(identifier);
		_value = value;
	}

	@Override
	public SwingGadgetResponse notResponsible() {
		return new SwingGadgetResponseImpl(UNKNOWN_GADGET);
	}

	@Override
	public SwingGadgetResponse handle(
			final GadgetIdentifier responder,
			final SwingGadgetMediator<?> mediator)
			throws SwingGadgetFailure {
		// Only the addressed gadget applies the value; others answer UNKNOWN_GADGET.
		if (!isResponsible(responder)) {
			return notResponsible();
		}
		// noinspection unchecked
		AssimilatingValueHolder valueAdaptor = mediator.getAspect(AssimilatingValueHolder.TYPE);
		// Gadgets without an AssimilatingValueHolder ignore the value silently, yet still answer
		// with a normal response, so the caller cannot tell whether the value was taken.
		if (valueAdaptor != null) {
			valueAdaptor.assimilateValue(_value, true);
		}
		return new SwingGadgetResponseImpl(responder);
	}
}
