package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Sind Gadgets Hideable, so muss dieser Aspekt implementiert werden.
 */
public interface Hideable
{
	/**
	 * Key for gadgets that may start hidden; note that true means visible.
	 */
	public static final AspectType<Hideable> TYPE = new AspectType<Hideable>()
	{};

	/**
	 * Liefert, ob die Komponente initial versteckt ({@code false}) oder sichtbar ({@code true}) sein soll.
	 */
	boolean shallInitiallyBeShown();
}
