package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Mithilfe dieses Aspektes kann verglichen werden, ob der Wert sich vom anderen unterscheidet. Ein
 * Wertevergleich ist bei Veränderungen des Wertes notwendig um zu ermitteln, ob das Dokument als
 * gespeichert bzw. noch nicht gespeichert angezeigt werden soll.
 *
 * @see ValueHolder
 */
@FunctionalInterface
public interface ValueComparable<T>
{
	/**
	 * Key used to decide whether the document shows as saved; equivalence may be looser than
	 * equals.
	 */
	public static final AspectType<ValueComparable<?>> TYPE = new AspectType<ValueComparable<?>>()
	{};

	/**
	 * Should return true for values that must not mark the document as changed.
	 */
	boolean areEquivalent(T value1, T value2);
}
