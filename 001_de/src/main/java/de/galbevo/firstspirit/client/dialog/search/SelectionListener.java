package de.galbevo.firstspirit.client.dialog.search;

import java.util.EventListener;

/**
 * Interface for objects which want to be notified about changes to the selection.
 */
public interface SelectionListener extends EventListener {
	/**
	 * Called when the selection changed, to notify registered listeners.
	 *
	 * @param event
	 *            An event object representing the change.
	 */
	void selectionChanged(SelectionEvent event);
}
