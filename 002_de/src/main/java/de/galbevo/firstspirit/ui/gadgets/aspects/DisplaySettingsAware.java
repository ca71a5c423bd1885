package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Dieser Aspekt muss von "vom Server bereitgestellten" {@link Gadget GUI-Bausteine} implementiert werden, damit aktualisiert wird, wenn die aktuell ausgewählte
 * Anzeigesprache geändert wurde.
 *
 */
public interface DisplaySettingsAware
{
	/**
	 * Key for gadgets that must refresh their shown texts when the display language changes.
	 */
	public static final AspectType<DisplaySettingsAware> TYPE = new AspectType<DisplaySettingsAware>()
	{};

	/**
	 * Called after the display language changed; the gadget re-reads its language-dependent texts
	 * here.
	 */
	void onDisplayLanguageChange();
}
