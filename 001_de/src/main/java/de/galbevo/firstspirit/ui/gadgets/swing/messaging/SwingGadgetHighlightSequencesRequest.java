package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.client.gui.navigation.search.SearchUtil;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Highlight any search sequences
 */
public class SwingGadgetHighlightSequencesRequest extends AbstractSwingGadgetRequest<SwingGadgetHighlightSequencesResponse> {
	/**
	 * Both the clear request and the untargeted constructors address this placeholder, so the
	 * request goes to every gadget.
	 */
	private static final GadgetIdentifier ANY_GADGET_IDENTIFIER = GadgetIdentifier.on("any gadget", new Serializable() {
		private static final long serialVersionUID = 8723134567820852984l;
	});
	private final String _regExp;
	/**
	 * The list collects every gadget that reported a successful highlight; it is shared by all
	 * handle calls on this one instance.
	 */
	private List<GadgetIdentifier> _identifiers;

	/**
	 * Create a request to clear all highlighted sequences in all gadgets.
	 * @return a clear request
	 */
	public static SwingGadgetRequest<?> clearRequest() {
		// A null expression is passed to each gadget's highlightSequences and means clearing the
		// current highlights.
		return new SwingGadgetHighlightSequencesRequest(ANY_GADGET_IDENTIFIER, null);
	}

	/**
	 * Create a request for any applicable gadget.
	 * @param regExp the RegExp
	 */
	public SwingGadgetHighlightSequencesRequest(final String regExp) {
		this(ANY_GADGET_IDENTIFIER, regExp);
	}

	/**
	 * Creates a new request containing the language.
	 * @param language the language
	 * @param regExp the RegExp
	 */
	public SwingGadgetHighlightSequencesRequest(final Language language, final String regExp) {
		// The language is carried on the identifier, and handle compares it with each responder's
		// language to filter gadgets.
		this(ANY_GADGET_IDENTIFIER.forLanguage(language), regExp);
	}

	public SwingGadgetHighlightSequencesRequest(final GadgetIdentifier identifier, final String regExp) {
		super(identifier);
		_regExp = regExp;
		_identifiers = new ArrayList<GadgetIdentifier>();
	}

	@Override
	public SwingGadgetHighlightSequencesResponse notResponsible() {
		return new SwingGadgetHighlightSequencesResponse(UNKNOWN_GADGET, null);
	}

	@Override
	public SwingGadgetHighlightSequencesResponse handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator) throws SwingGadgetFailure {
		final Language language = getIdentifier().getLanguage();
		// The placeholder identifier itself never answers. When a language is set, gadgets of any
		// other language are skipped; with no language, every gadget may answer.
		if (getIdentifier().equals(responder) || (language != null && !Objects.equal(responder.getLanguage(), language))) {
			return notResponsible();

		}
		final SequencesHighlightable highlightable = mediator.getAspect(SequencesHighlightable.TYPE);
		if (highlightable != null) {
			// A gadget that returns false is not recorded, so hasHighlighted stays false unless at
			// least one gadget matched.
			final boolean success = highlightable.highlightSequences(_regExp);
			if (success) {
				_identifiers.add(responder);
			}
		}
		// Each answer returns the same growing list, so the last response lists all gadgets that
		// succeeded so far.
		return new SwingGadgetHighlightSequencesResponse(getIdentifier(), _identifiers);
	}

	/**
	 * Create a regular expression from a string.
	 * @param words words to look for with spaces in between
	 * @return a regular expression of the words
	 */
	public static String toRegExp(final String words) {
		return SearchUtil.toRegExp(words);
	}

	/**
	 * Create a regular expression from a collection of words.
	 * @param words words to look for as a collection
	 * @return a regular expression of the words
	 */
	public static String toRegExp(final Collection<String> words) {
		return SearchUtil.toRegExp(words);
	}
}
