package de.galbevo.firstspirit.client.wizard;

import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;

/**
 * Class WizardProperty is intended to hold a name, property object, property model and description for WizardModels.
 *
 */
public class WizardProperty {
	private String name;
	
	private Object object;
	
	private String model;
	
	private String desc;
	
	/**
	 * Creates a new WizardProperty object.
	 * 
	 * @param name the name.
	 * @param object the property object.
	 * @param model the property model.
	 * @param desc the description.
	 */
	public WizardProperty(final String name, final Object object, final String model, final String desc) {
		this.name = name;
		this.object = object;
		this.model = model;
		this.desc = desc;
	}
	
	/**
	 * Sets the property's name.
	 * 
	 * @param name the name.
	 */
	
	public void setName(final String name) {
		this.name = name;
	}
	
	/**
	 * Gets the property's name.
	 * 
	 * @return the name.
	 */
	
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the object.
	 * 
	 * @param object the object that should be stored.
	 */
	
	public void setObject(final Object object) {
		this.object = object;
	}
	
	/**
	 * Gets the object.
	 * 
	 * @return the object.
	 */
	
	public Object getObject() {
		return object;
	}
	
	/**
	 * Gets the object's value.
	 * 
	 * @return the object as String.
	 */
	
	public String getValueAsString() {
		if (getObject() == null) {
			return "";
		}
		if (getObject() instanceof Boolean) {
			// Booleans are shown as the localized yes or no text, not as true or false.
			return (((Boolean) getObject()).booleanValue()) ? CMSResourceBundle.getResourceBundle().getString("global_Yes") : CMSResourceBundle.getResourceBundle().getString("global_No");
		}
		if (getObject() instanceof Object[]) {
			// Only the first element of an array is shown; an empty array throws
			// ArrayIndexOutOfBoundsException, and a null first element throws
			// NullPointerException.
			return ((Object[]) getObject())[0].toString();
		}
		return getObject().toString();
	}
	
	/**
	 * Sets the model.
	 * 
	 * @param model the model.
	 */
	
	public void setModel(final String model) {
		this.model = model;
	}
	
	/**
	 * Gets the model.
	 * 
	 * @return the model.
	 */
	
	public String getModel() {
		return model;
	}
	
	/**
	 * Sets the description.
	 * 
	 * @param desc the description.
	 */
	
	public void setDescription(final String desc) {
		this.desc = desc;
	}
	
	/**
	 * Gets the description.
	 * 
	 * @return the description.
	 */
	
	public String getDescription() {
		return desc;
	}
	
}
