/*
 * Tells every gadget to adopt its content from one language through the mediator's
 * adoptFromLanguage. The class implements SwingGadgetRequest directly and reports a fixed
 * broadcast identifier. Each handle call returns a fresh notResponsible reply, whoever the
 * responder is.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;

import java.io.Serializable;

/**
 * Synchronize all opened dialog elements at once language-wise.
 */
public class SwingGadgetSynchronizeRequest implements SwingGadgetRequest<SwingGadgetResponse> {
	private final static GadgetIdentifier ANY_GADGET_IDENTIFIER = GadgetIdentifier.on("any gadget", new Serializable() {
		private static final long serialVersionUID = -1L;
	});

	private final Language _language;

	/**
	 * Constructor for any gadget.
	 * @param language the language to adopt from
	 */
	public SwingGadgetSynchronizeRequest(final Language language) {
		_language = language;
	}

	@Override
	public GadgetIdentifier getIdentifier() {
		return ANY_GADGET_IDENTIFIER;
	}

	@Override
	public SwingGadgetResponse notResponsible() {
		return new SwingGadgetBoundsResponse(UNKNOWN_GADGET, null);
	}

	@Override
	public SwingGadgetResponse handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator) throws SwingGadgetFailure {
		// No responder or aspect check is made, so every gadget that receives the request adopts
		// from _language.
		mediator.adoptFromLanguage(_language);
		return notResponsible();
	}
}
