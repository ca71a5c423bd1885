package de.galbevo.firstspirit.client.keymap;

import java.util.LinkedHashSet;

/**
 * The shortcuts of an action, in the order they were added.
 */
public class ShortcutSet<T extends Shortcut> extends LinkedHashSet<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the shortcut added first
	 * @throws java.util.NoSuchElementException if the set is empty
	 */
	public T getFirst() {
		// Insertion order of LinkedHashSet; re-adding an existing shortcut does not move it.
		return iterator().next();
	}
}
