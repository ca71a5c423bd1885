package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.registry.RegistryOperation;

/**
 * Event which is triggered when an change is done in the {@link de.galbevo.firstspirit.registry.Registry}.
 * This event is also triggered when registry operations are performed which don't actually change any data.
 *
 */
public interface RegistryEvent extends Event {

	/**
	 * Returns the registry operation which was done.
	 *
	 * @return the registry operation which was done.
	 */
	RegistryOperation<?> getRegistryOperation();

	/**
	 * Returns the result of the registry operation.
	 *
	 * @return the result of the registry operation.
	 */
	Object getOperationResult();
}
