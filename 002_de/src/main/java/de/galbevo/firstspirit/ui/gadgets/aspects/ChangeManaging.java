package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Diesen Aspekt benötigt ein Gadget, um unter bestimmten Umständen den intern gehaltenen
 * Wert ersetzen oder leeren zu können.
 */
public interface ChangeManaging<T>
{
	/**
	 * The anonymous subclass captures the generic argument, so the wildcard type token stays
	 * distinct from a raw ChangeManaging key.
	 */
	public static final AspectType<ChangeManaging<?>> TYPE = new AspectType<ChangeManaging<?>>()
	{};

	/**
	 * Liefert ob im aktuellen Gadget Änderungen vorliegen.
	 */
	boolean hasChanges();

	/**
	 * Ersetzt den aktuellen Wert durch einen anderen.
	 */
	@RunsInEDT
	void replaceValue(T value);

	/**
	 * Setzt den aktuellen Wert auf null zurück.
	 */
	@RunsInEDT
	void clearValue();
}
