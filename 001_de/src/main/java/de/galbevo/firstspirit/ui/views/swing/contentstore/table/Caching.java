/*
 * Declares one hook that lets implementers drop cached state.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

public interface Caching {
	public void clearCache();
}
