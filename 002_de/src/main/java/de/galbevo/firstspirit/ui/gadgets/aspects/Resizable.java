package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Kennzeichnet Gadgets, so dass sie beim resize keine feste Größe für Breite/Höhe verwenden.
 * Normalerweise verwendet der {@link Editor} feste Breiten/Höhen, nur die spezialisierten
 * resizable-{@link Gadget}-Beschichter, welche diesen {@link Aspekt} implementieren,
 * verwenden sie nicht.
 */
public interface Resizable
{
	/**
	 * Marker only: no methods, its presence alone tells the editor not to apply fixed width and
	 * height on resize.
	 */
	public static final AspectType<Resizable> TYPE = new AspectType<Resizable>()
	{};
}
