package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.io.Serializable;

/**
 * A marker interface to mark any element within a GOM document.
 * 
 */
public interface GomElement extends Serializable {
	/**
	 * The tag name is the XML element name this element is read from and written to.
	 */
	void setGomElementTag(String tagname);

	String getGomElementTag();

	GomIncludeConfiguration getIncludeConfiguration();

	void setIncludeConfiguration(GomIncludeConfiguration includeconfiguration);

	boolean hasRepresentation();
}
