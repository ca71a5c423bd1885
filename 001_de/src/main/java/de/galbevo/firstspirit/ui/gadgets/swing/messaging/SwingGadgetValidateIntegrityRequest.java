/*
 * Collects integrity problems from every gadget of one language into a map held by the request
 * itself. Each handle call for a matching responder runs its IntegrityValidating aspect and stores
 * the returned problem set under the responder's identifier. After the request has been passed
 * around, getProblems therefore holds one entry for each visited gadget of that language that has
 * the aspect.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SwingGadgetValidateIntegrityRequest extends AbstractSwingGadgetRequest<SwingGadgetResponse> {

	private final static GadgetIdentifier ANY_GADGET_IDENTIFIER = GadgetIdentifier.on("any gadget", new Serializable() {
		private static final long serialVersionUID = -1l;
	});

	private final Language _language;
	/**
	 * Keyed by responder identifier; a second handle call for the same responder replaces its
	 * earlier set.
	 */
	private final Map<GadgetIdentifier, Set<? extends IntegrityValidating.Problem>> _problems;

	public SwingGadgetValidateIntegrityRequest(final Language language) {
		super(ANY_GADGET_IDENTIFIER.forLanguage(language));
		_language = language;
		_problems = new HashMap<GadgetIdentifier, Set<? extends IntegrityValidating.Problem>>();
	}

	@Override
	public SwingGadgetResponse notResponsible() {
		return new SwingGadgetResponseImpl(UNKNOWN_GADGET);
	}

	@Override
	public SwingGadgetResponse handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator) throws SwingGadgetFailure {
		// Skips the request's own broadcast identifier and any gadget whose language differs; a
		// responder with a null language never equals _language here.
		if (getIdentifier().equals(responder) || !_language.equals(responder.getLanguage())) {
			return notResponsible();
		}
		final IntegrityValidating validating = mediator.getAspect(IntegrityValidating.TYPE);
		if (validating != null) {
			final Set<? extends IntegrityValidating.Problem> problems = validating.validateIntegrity();
			_problems.put(responder, problems);
		}
		return new SwingGadgetResponseImpl(getIdentifier());
	}

	/**
	 * Returns the live map rather than a copy, so it also shows entries added by later handle
	 * calls.
	 */
	public Map<GadgetIdentifier, Set<? extends IntegrityValidating.Problem>> getProblems() {
		return _problems;
	}
}
