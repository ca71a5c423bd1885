/*
 * Resolves and stores the label shown for a style description, kept in its displayName attribute.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dom;

import jalnevia.view.StyleDesc;

public class StyleDescs {
	
	/**
	 * Falls back from displayName to name to the tag name, so a style with only name="h1" yields
	 * "h1".
	 */
	public static String getDisplayName(StyleDesc style) {
		String displayName = style.getAttrValue("displayName");
		if (displayName == null) {
			displayName = style.getAttrValue("name");
		}
		if (displayName == null) {
			displayName = style.getTagName();
		}
		return displayName;
	}
	
	public static void setDisplayName(StyleDesc style, String name) {
		style.addAttr("displayName", name);
	}
}
