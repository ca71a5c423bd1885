package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Provides the anchor position of a view.
 */
public interface Anchoring {
	/**
	 * {@link AspectType} for this {@link Anchoring}.
	 */
	AspectType<Anchoring> TYPE = new AspectType<Anchoring>() {
	};

	/**
	 * Returns where the view is anchored; only the two values START and END exist, so callers need
	 * to handle both.
	 */
	Anchor getAnchor();

	enum Anchor {
		START,
		END
	}
}
