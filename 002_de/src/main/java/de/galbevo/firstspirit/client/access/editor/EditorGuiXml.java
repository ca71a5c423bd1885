/*
 * Wraps an element, possibly null, and reads GOM settings from its attributes as strings. A
 * missing attribute or element yields a default, and each boolean flag is true only for the exact
 * value "1".
 */
package de.galbevo.firstspirit.client.access.editor;

import org.w3c.dom.Element;

/**
 * EditorGuiXml wraps an XML-Element which represents a gom node.
 */
@Deprecated
public class EditorGuiXml {

	private Element _element;

	public EditorGuiXml(Element element) {
		_element = element;
	}

	public Element getElement() {
		return _element;
	}

	public String getAttribute(String key) {
		// A missing attribute, or a null element, gives the empty string.
		return getAttribute(key, "");
	}

	public String getAttribute(String key, String defaultValue) {
		if (hasAttribute(key)) {
			return _element.getAttribute(key);
		} else {
			return defaultValue;
		}
	}

	public boolean hasAttribute(String key) {
		return _element != null && _element.hasAttribute(key);
	}

	public String getLabel() {
		return getAttribute("label");
	}

	public String getName() {
		return getAttribute("name");
	}

	public String getEntityConversion() {
		String convertentities = getAttribute("convertentities");
		// An absent or empty value becomes "0".
		if (convertentities.length() == 0) return "0";
		return convertentities;
	}

	public boolean breaksLine() {
		// Line breaking stays on unless nobreak is "1".
		return !"1".equals(getAttribute("nobreak"));
	}

	public boolean horizontalFill() {
		return "1".equals(getAttribute("hfill"));
	}

	public boolean usesLanguages() {
		// This flag and allowsEmpty default to "1", so they are true when the attribute is absent;
		// the other flags are false then.
		return "1".equals(getAttribute("uselanguages", "1"));
	}

	public boolean allowsEmpty() {
		return "1".equals(getAttribute("allowempty", "1"));
	}

	public boolean allowsInput() {
		return "1".equals(getAttribute("allowinput"));
	}

	public boolean ignoresFaults() {
		return "1".equals(getAttribute("ignorefaults"));
	}

}
