package de.galbevo.firstspirit.client.gui.comparison;

import java.util.EventListener;

/**
 * Listener für das Ändern des ViewState
 *
 */
interface ViewStateChangeListener extends EventListener {

	/**
	 * Called once per change of the view state.
	 */
	void viewStateChanged(ViewStateChangedEvent event);
}
