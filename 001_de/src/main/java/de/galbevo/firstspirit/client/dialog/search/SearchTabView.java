package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.client.gui.tabbing.TabView;

/**
 * Allows interaction with a search result tab.
 */
public interface SearchTabView extends TabView {
	/**
	 * The selection provider of this search tab.
	 * 
	 * @return The selection provider of this search tab.
	 */
	SelectionProvider getSelectionProvider();

	/**
	 * Synchronizes the search tab.
	 */
	void synchronize();

	/**
	 * Called when the search tab is shown.
	 */
	void onShow();
}
