package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * The constant names are the values accepted for the display style.
 */
@GomDoc(description = "Switch for setting the display style of a group.", since = "4.0")
public enum GroupDisplayStyle {
	/**
	 * Flat, sequential style for rendering GUI elements.
	 */
	@GomDoc(description = "Flat, sequential style for rendering GUI elements.", since = "4.0")
	FLAT,

	/**
	 * Tabbed style: each child element will be rendered as tab.
	 */
	@GomDoc(description = "Tabbed style: each child element will be rendered as tab.", since = "4.0")
	TABS;
}
