package de.galbevo.firstspirit.ui.operations;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.client.control.ControlSupporting;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.AbstractSwingGadgetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetFailure;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;

/**
 * Base class for a {@code SwingGadgetRequest} that is handled with the JavaClient extension {@link ControlSupporting}.
 * <p/>
 * If the request's {@link #isResponsible(GadgetIdentifier)} method returns {@code true} and the gadget responsible
 * for the {@link GadgetIdentifier} provides the {@link ControlSupporting} aspect, this can be forwarded.
 * <p/>
 * The handling follows = {@link #handle(R, ControlSupporting)}.
 *
 */
public abstract class AbstractSwingGadgetControlRequest<R extends SwingGadgetResponse> extends AbstractSwingGadgetRequest<R> {


	/**
	 * Addresses the gadget of the given field on the "_FORM_" form, narrowed to the given
	 * language.
	 */
	public AbstractSwingGadgetControlRequest(final String field, final Language language) {
		super(GadgetIdentifier.on(field, "_FORM_").forLanguage(language));
	}


	@Override
	public final R notResponsible() {
		return createResponse(UNKNOWN_GADGET);
	}


	/**
	 * A responsible gadget that lacks the ControlSupporting aspect still gets a response, just
	 * without any handling applied.
	 */
	@Override
	public R handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator) throws SwingGadgetFailure {
		if (!isResponsible(responder)) {
			return notResponsible();
		}
		final R response = createResponse(responder);
		final ControlSupporting controlSupporting = mediator.getAspect(ControlSupporting.TYPE);
		if (controlSupporting == null) {
			return response;
		}
		handle(response, controlSupporting);
		return response;
	}


	protected abstract R createResponse(GadgetIdentifier responder);


	protected abstract void handle(R response, ControlSupporting controlSupporting);
}
