package de.galbevo.firstspirit.client.gui.tree.store;

/**
 * Something that has an opposite and is bound to a range of revision values.
 */
public interface Boundable<E> {
	E opposite();

	/**
	 * Returns whether the given revision value lies in the range of this side.
	 */
	boolean isBound(int revision);
}
