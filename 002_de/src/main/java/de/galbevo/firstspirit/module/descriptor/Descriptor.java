package de.galbevo.firstspirit.module.descriptor;

import java.io.Serializable;

/**
 * Basic interface for all FirstSpirit module descriptors.
 *
 * @see de.galbevo.firstspirit.module.descriptor.ComponentDescriptor
 */
public interface Descriptor extends Serializable
{
	/**
	 * Returns the optional component configuration (XML).
	 * If there is no component configuration, {@code null} is returned.
	 *
	 * @return the (optional) component configuration
	 */
	String getConfiguration();

	/**
	 * Returns a description of the component.
	 */
	String getDescription();

	/**
	 * Returns the technical unique name of this module.
	 */
	String getName();

	/**
	 * Returns the user-friendly display name of this module.
	 */
	String getDisplayName();

	/**
	 * Returns the custom version of this component.
	 *
	 * @return the custom version
	 */
	String getVersion();
}
