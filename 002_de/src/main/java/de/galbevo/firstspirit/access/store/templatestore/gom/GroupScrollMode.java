package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * The constant names are the values accepted for the scroll mode; FIXED never scrolls.
 */
@GomDoc(description = "Modes for scrolling a group (if necessary).", since = "4.0")
public enum GroupScrollMode {
	/**
	 * Fixed mode, unscrollable.
	 */
	@GomDoc(description = "Fixed mode, unscrollable.", since = "4.0")
	FIXED,

	/**
	 * Scrollable in vertical direction.
	 */
	@GomDoc(description = "Scrollable in vertical direction.", since = "4.0")
	VERTICAL,

	/**
	 * Scrollable in horizontal direction.
	 */
	@GomDoc(description = "Scrollable in horizontal direction.", since = "4.0")
	HORIZONTAL,

	/**
	 * Scrollable in both directions.
	 */
	@GomDoc(description = "Scrollable in both directions.", since = "4.0")
	BOTH
}
