package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Sends requests to another gadget.
 *
 *
 * @see de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget
 * @see de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator
 */
public interface SwingGadgetRequestHandler {
	/**
	 * This aspect key is used to look up a gadget's request handler through the mediator.
	 */
	AspectType<SwingGadgetRequestHandler> TYPE = new AspectType<SwingGadgetRequestHandler>() {};

	/**
	 * Sends a request to another gadget and may return an answer.
	 * @param request the request
	 * @param <R> the answer type
	 * @return the answer
	 */
	<R extends SwingGadgetResponse> R handle(final SwingGadgetRequest<R> request);
}
