package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Mithilfe dieses Aspektes, um bei Ändernungen, die im Hintergrund erfolgt sind, die Ähnlichkeit
 * zu einer neuen Version ermittelt werden kann. Die Wertevergleich muss die Ähnlichkeit bewerten
 * und nicht nur auf Gleichheit prüfen. So kann verhindert werden, dass Oberflächendaten erneut
 * verwendet werden, wenn sich lediglich nicht-relevante andere Inhalte geändert haben. In bestimmten
 * Konflikt-Situationen werden Warnungen gezeigt, wenn beide Versionen bezüglich dieses Vergleichs
 * stark voneinander abweichen.
 *
 * @see ValueHolder
 */
public interface ValueLikening<T>
{
	/**
	 * Key for rating similarity, not equality, so background changes that are not relevant do not
	 * replace GUI data.
	 */
	public static final AspectType<ValueLikening<?>> TYPE = new AspectType<ValueLikening<?>>()
	{};

	/**
	 * Liefert, ob der übergebene Wert "ähnlich" zum gehaltenen Wert ist.
	 */
	boolean likenTo(T value);
}
