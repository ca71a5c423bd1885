package de.galbevo.firstspirit.module;

import de.galbevo.common.function.BinaryFunction;

/**
 * A gadget component query service. Provides methods for requesting certain gadget components.
 */
public interface GadgetComponentService
{
	/**
	 * Query a gadget component by a certain name. According to how module components are resolved all
	 * signatures are supported.<br>
	 * <b>Note:</b>: In most cases there would always be a module context available, provided either in the server
	 * or client environment.
	 *
	 * @param type gadget component name following the FirstSpirit module component identification pattern.
	 * @return component that handles the requested type.
	 * @throws NoSuchComponentException if no matching component was found or the given component name is not parsable.
	 */
	GadgetComponent getComponent( String type ) throws NoSuchComponentException;

	/**
	 * Use a visitor to iterate over all gadget components known by this service.
	 *
	 * @param visitor visitor function to apply for each gadget component
	 */
	void forEach( BinaryFunction<Boolean, String, GadgetComponent> visitor );
}
