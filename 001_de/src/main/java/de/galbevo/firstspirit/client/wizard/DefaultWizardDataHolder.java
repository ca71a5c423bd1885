package de.galbevo.firstspirit.client.wizard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data holder keeping each value as a {@link WizardProperty} with the name of the wizard model it belongs to.
 */
public class DefaultWizardDataHolder implements WizardDataHolder {
	
	private final Wizard wizard;
	
	/**
	 * Insertion order is kept, so properties are listed in the order they were first added. Adding
	 * an existing name again keeps its old position.
	 */
	private final Map<String, WizardProperty> properties = new LinkedHashMap<String, WizardProperty>();
	
	public DefaultWizardDataHolder(final Wizard wizard) {
		this.wizard = wizard;
	}
	
	public void addWizardProperty(final String name, final Object value, final String model, final String desc) {
		// An existing property with this name is replaced, together with its model and
		// description.
		properties.put(name, new WizardProperty(name, value, model, desc));
	}
	
	public WizardProperty getWizardProperty(final String name) {
		return properties.get(name);
	}
	
	public Collection<String> getProperties() {
		return Collections.unmodifiableCollection(properties.keySet());
	}
	
	/**
	 * The properties whose model is one of the wizard's models and enabled.
	 */
	public List<String> getSelectedProperties() {
		final List<String> result = new ArrayList<String>();
		for (final WizardProperty property : properties.values()) {
			// A property with no wizard, a null model name, or a model name that matches no model
			// is never selected.
			final WizardModel model = wizard != null ? wizard.getModel(property.getModel()) : null;
			if (model != null && model.isEnabled(this, WizardModel.IGNORE_DIRECTION)) {
				result.add(property.getName());
			}
		}
		return result;
	}
	
	public void setProperty(final String propName, final Object value) {
		final WizardProperty property = properties.get(propName);
		if (property == null) {
			// Unknown names are added without a model or description, so getSelectedProperties
			// never lists them.
			addWizardProperty(propName, value, null, null);
		} else {
			property.setObject(value);
		}
	}
	
	public Object getProperty(final String propName) {
		final WizardProperty property = properties.get(propName);
		return property != null ? property.getObject() : null;
	}
}
