/*
 * Request telling the gadget for one field in a target language to adopt its value from an origin
 * language, answered with a response that names the gadget that acted.
 */
package de.galbevo.firstspirit.ui.gadgets.messaging;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.AbstractSwingGadgetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetFailure;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponseImpl;

public class SwingGadgetAdoptValueRequest extends AbstractSwingGadgetRequest<SwingGadgetResponse> {

	private Language _origin;

	public SwingGadgetAdoptValueRequest(String field, Language origin, Language target) {
		// The addressed gadget is built from the field name, the fixed second argument "_FORM_"
		// and the target language; only the origin language is kept for handle.
		super(GadgetIdentifier.on(field, "_FORM_").forLanguage(target));
		_origin = origin;
	}

	@Override
	public SwingGadgetResponse notResponsible() {
		return new SwingGadgetResponseImpl(UNKNOWN_GADGET);
	}

	@Override
	public SwingGadgetResponse handle(GadgetIdentifier responder, SwingGadgetMediator<?> mediator)
			throws SwingGadgetFailure {
		// A gadget other than the addressed one gets the UNKNOWN_GADGET response and its mediator
		// is not touched; otherwise the mediator adopts from the origin language and the response
		// names the responder.
		if (!this.isResponsible(responder)) {
			return this.notResponsible();
		}

		mediator.adoptFromLanguage(_origin);
		return new SwingGadgetResponseImpl(responder);
	}

}
