package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.access.ServiceLocator;
import de.galbevo.firstspirit.access.ServiceNotFoundException;

import java.util.Set;

/**
 * Exposed as a public manager. Every call is made by service name, and an unknown name yields the
 * documented no-op, false or exception rather than one common failure.
 */
@PublicManager
public interface ServiceManager {

	/**
	 * Name of this manager
	 */
	public static final String NAME = "ServiceManager";

	/**
	 * Returns names of all configured services.
	 *
	 * @return all service names
	 */
	Set<String> getServices();

	/**
	 * Starts the service. if the service is already started or no service with this name could be found, nothing will happen.
	 *
	 * @param name the name of the service
	 */
	void startService( final String name );

	/**
	 * Stops the service with the indicated name.
	 *
	 * @param name the name of the service
	 * @return <code>true</code>, if the service could be stopped successfully, <code>false</code> otherwise.
	 */
	boolean stopService( final String name );

	/**
	 * Returns whether a certain service is running or not. If the service could not be found, <code>false</code> is returned.
	 *
	 * @param name the name of the service
	 */
	boolean isServiceRunning( final String name );

	/**
	 * Returns, whether a certain service should be started with the server or not.
	 * If the service could not be found or is not configured for automatic startup, <code>false</code> is returned.
	 *
	 * @param name the name of the service
	 */
	boolean isAutostartEnabled( final String name );

	/**
	 * Returns, whether all services are started with the server.
	 */
	boolean isAutostartAllEnabled();

	/**
	 * Sets the autostart mode of a service. When <code>enabled</code> is <code>true</code>, the service will
	 * be started during server startup. Otherwise, the service will not be started automatically.
	 *
	 * @param name    the name of the service
	 * @param enabled autostart mode
	 * @return <code>true</code> if no error occurred.
	 */
	boolean setAutostartMode( final String name, final boolean enabled );

	/**
	 * Returns the service metadata of the requested service.
	 *
	 * @param name the name of the service
	 * @return metadata
	 * @throws de.galbevo.firstspirit.access.ServiceNotFoundException
	 *          if the service could not be found
	 */
	ServiceMetaData getServiceMetaData( final String name ) throws ServiceNotFoundException;

	/**
	 * Returns a {@link ServiceLocator}, which allows access to all services.
	 *
	 * @return instance of {@link ServiceLocator} providing access to all services
	 */
	ServiceLocator getServiceLocator();
}
