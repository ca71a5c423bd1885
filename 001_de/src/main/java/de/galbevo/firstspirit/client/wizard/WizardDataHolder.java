package de.galbevo.firstspirit.client.wizard;

import java.util.Collection;
import java.util.List;

/**
 * Holds the named values a wizard's components read and write.
 */
public interface WizardDataHolder {
	
	/**
	 * @return the names of all properties.
	 */
	Collection<String> getProperties();
	
	/**
	 * @return the names of the properties that belong to the models currently enabled.
	 */
	List<String> getSelectedProperties();
	
	void setProperty(String propName, Object value);
	
	/**
	 * May return null. DefaultWizardDataHolder does so for an unknown name.
	 */
	Object getProperty(String propName);
}
