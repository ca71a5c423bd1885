/*
 * Delivers a CommodityContainer to the addressed gadget through its TransferProcessing aspect.
 * Gadgets that isResponsible rejects get the shared NOT_RESPONSIBLE reply. An addressed gadget
 * without the aspect still answers with the request identifier, so a normal reply alone does not
 * show that a transfer ran. A TransferException becomes a SwingGadgetFailure.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferProcessing;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;

/**
 * A request to transfer commodities to a gadget.
 * <br>The commodities attached to the request
 * get transferred to the gadget.
 */
public class SwingGadgetTransferRequest extends AbstractSwingGadgetRequest<SwingGadgetResponse> {
	private final CommodityContainer _commodities;

	public SwingGadgetTransferRequest(final GadgetIdentifier identifier, final CommodityContainer commodities) {
		super(identifier);
		_commodities = commodities;
	}

	@Override
	public SwingGadgetResponseImpl notResponsible() {
		// Returns the one shared constant instead of creating a new response on each call.
		return SwingGadgetResponseImpl.NOT_RESPONSIBLE;
	}

	@Override
	public SwingGadgetResponseImpl handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator) throws SwingGadgetFailure {
		if (!isResponsible(responder)) {
			return notResponsible();
		}
		final TransferProcessing processing = mediator.getAspect(TransferProcessing.TYPE);
		if (processing != null) {
			try {
				processing.handleTransfer(_commodities);
			} catch (TransferException e) {
				// The failure is tagged with the request's identifier rather than the responder
				// and wraps the TransferException.
				throw new SwingGadgetFailure(getIdentifier(), e);
			}
		}
		return new SwingGadgetResponseImpl(getIdentifier());
	}
}
