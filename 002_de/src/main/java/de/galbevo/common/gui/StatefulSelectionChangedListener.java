package de.galbevo.common.gui;

import java.util.EventListener;

/**
 * Gets both the object and its new state, so one listener handles selecting and deselecting.
 */
public interface StatefulSelectionChangedListener<T> extends EventListener {
	/**
	 * Called whenever the selection state of an object changes.
	 */
	void selectionChanged(T object, boolean selected);
}
