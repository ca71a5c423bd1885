package de.galbevo.firstspirit.module;

import de.galbevo.common.xml.Property;

/**
 * Used to mark components as being <i>configurable</i>, which means that they provide configuration <em>parameters</em>
 * (key-value pairs). In the logic modules this is implemented by the so-called <i>Configuration Gateways</i> which
 * typically ship with a configuration component.
 */
public interface Configurable
{
	/**
	 * Updates all configuration information of the implementing component. No GUI components
	 * should be created here, since this method may also be invoked in a headless environment.
	 * This is also the reason why implementers of this method should not declare any exceptions
	 * that imply the availability of a graphical user interface.
	 *
	 * @param config contains all parameters to be transferred onto the component. May not be
	 *               <code>null</code>.
	 */
	void setConfiguration( Property config );
}
