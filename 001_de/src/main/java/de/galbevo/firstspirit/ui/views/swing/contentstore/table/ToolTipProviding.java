/*
 * Implemented by items that supply their own tooltip text.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

public interface ToolTipProviding
{
	String getToolTip();
}
