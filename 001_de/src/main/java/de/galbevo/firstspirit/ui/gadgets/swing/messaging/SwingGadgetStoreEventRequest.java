/*
 * Broadcasts a before-store or after-store event to every gadget and calls the matching
 * StoreEventListening callback on each gadget that has that aspect. No responsibility check is
 * made, and handle always returns notResponsible, so the reply never names a responder.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.StoreEventListening;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;

import java.io.Serializable;

/**
 * Sends a storeevent to the dialogs.
 */
public class SwingGadgetStoreEventRequest extends AbstractSwingGadgetRequest<SwingGadgetResponse> {

	/**
	 * One of the two store events in a dialog.
	 */
	public enum Event {
		ON_BEFORE_STORE,
		ON_AFTER_STORE
	}

	private final static GadgetIdentifier ANY_GADGET_IDENTIFIER = GadgetIdentifier.on("any gadget", new Serializable() {
		private static final long serialVersionUID = -1L;
	});

	private final Event _event;

	public SwingGadgetStoreEventRequest(final Event event) {
		super(ANY_GADGET_IDENTIFIER);
		_event = event;
	}

	@Override
	public SwingGadgetResponse notResponsible() {
		return new SwingGadgetResponseImpl(UNKNOWN_GADGET);
	}

	@Override
	public SwingGadgetResponse handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator) throws SwingGadgetFailure {
		final StoreEventListening storeEventListening = mediator.getAspect(StoreEventListening.TYPE);
		if (storeEventListening != null) {
			// Gadgets without the aspect never read _event; for a gadget with it, a null event
			// makes the switch throw NullPointerException.
			switch (_event) {
				case ON_BEFORE_STORE:
					storeEventListening.onBeforeStore();
					break;
				case ON_AFTER_STORE:
					storeEventListening.onAfterStore();
			}
		}
		return notResponsible();
	}
}
