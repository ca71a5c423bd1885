/*
 * Maps an attribute name to a display name for callers.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

public interface DisplayNameProvider {
	public String getDisplayName(String attributeName);
}
