package de.galbevo.firstspirit.access.schedule;

import de.galbevo.firstspirit.feature.FeatureModel;

import java.util.Collection;

/**
 * Strategy for a scheduler where some feature refs cannot be found. How the scheduler works if not
 * all mandatory features can be established links.
 *
 */
public enum MissingRefsStrategy {

	/**
	 * Interrupt the scheduler if any requested <b>essential</b> feature is not available.
	 */
	ESSENTIAL,

	/**
	 * Interrupt the scheduler if any requested <b>optional</b> feature is not available.
	 */
	OPTIONAL,

	/**
	 * Never interrupt the scheduler because of missing features.
	 */
	NONE,

	/**
	 * Interrupt the scheduler if any requested feature is not available.
	 */
	BOTH;


	/**
	 * Missing refs arrive as two collections; NONE never aborts, BOTH aborts if either collection
	 * is non-empty, and ESSENTIAL or OPTIONAL look only at their own collection.
	 */
	public boolean shouldAbort(Collection<FeatureModel.FeatureReference<?>> _essentialRefs, Collection<FeatureModel.FeatureReference<?>> _optionalRefs) {
		if (this == NONE) {
			return false;
		}

		if ((this == ESSENTIAL || this == BOTH) && !_essentialRefs.isEmpty()) {
			return true;
		}

		// Reached only when no essential ref forced an abort, so an empty optional collection
		// yields false.
		return (this == OPTIONAL || this == BOTH) && !_optionalRefs.isEmpty();
	}

}
