/*
 * Puts and reads a tooltip string in a raw attribute map under the key "tooltip"; a non-String
 * value stored there breaks the cast in getToolTip.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.schema;

import java.util.Map;

public class SchemaGraphConstants {

	public final static String TOOLTIP = "tooltip";

	public static void setToolTip(final Map map, final String tip) {
		map.put(TOOLTIP, tip);
	}

	public static String getToolTip(final Map map) {
		return (String) map.get(TOOLTIP);
	}
}
