package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifierProvider;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;

import java.io.Serializable;

/**
 * Request for a {@link de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget}.
 */
public interface SwingGadgetRequest<R extends SwingGadgetResponse> extends GadgetIdentifierProvider {
	/**
	 * This shared placeholder marks answers from gadgets that were not addressed; callers compare
	 * response identifiers with it.
	 */
	GadgetIdentifier UNKNOWN_GADGET = GadgetIdentifier.on("Unknown Gadget", new Serializable() {
		private static final long serialVersionUID = 6012517459347521786l;
	});

	/**
	 * The answer to reply, if we are not addressed in this request.
	 * @return not responsible
	 */
	R notResponsible();

	/**
	 * Handle the request and create an answer.
	 * <p>If this gadget is not the responder, {@link #notResponsible()} should be called.
	 * @param responder the responder
	 * @param mediator the mediator
	 * @return an answer, may be {@link #notResponsible()}
	 */
	R handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator) throws SwingGadgetFailure;
}
