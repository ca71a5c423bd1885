package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

import java.util.List;

/**
 * Response answer to a {@link SwingGadgetHighlightSequencesRequest}.
 */
public class SwingGadgetHighlightSequencesResponse extends SwingGadgetResponseImpl {

	/**
	 * The not-responsible response holds null here, and the request's responses share the
	 * request's live list.
	 */
	private final List<GadgetIdentifier> _identifiers;

	/**
	 * Create a simple response
	 * @param identifier the identifier
	 * @param identifiers the highlighted gadget identifiers
	 */
	public SwingGadgetHighlightSequencesResponse(final GadgetIdentifier identifier, final List<GadgetIdentifier> identifiers) {
		super(identifier);
		_identifiers = identifiers;
	}

	/**
	 * Check if any highlighting took place.
	 * @return `true` on any successful highlightness
	 */
	public boolean hasHighlighted() {
		// This treats both null and an empty list as nothing highlighted.
		return _identifiers != null && !_identifiers.isEmpty();
	}

	/**
	 * Returns the highlighted gadget identifiers
	 * @return the identifiers
	 */
	public List<GadgetIdentifier> getIdentifiers() {
		return _identifiers;
	}
}
