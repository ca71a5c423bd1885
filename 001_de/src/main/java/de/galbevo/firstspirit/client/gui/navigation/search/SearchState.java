package de.galbevo.firstspirit.client.gui.navigation.search;

/**
 * Possible states of the {@code SearchPanel}.
 *
 */
public enum SearchState {
	/**
	 * Set when a search begins.
	 */
	STARTED,
	/**
	 * Set when the search has ended.
	 */
	FINISHED
}
