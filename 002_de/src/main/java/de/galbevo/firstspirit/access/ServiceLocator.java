package de.galbevo.firstspirit.access;

/**
 * Service locator that provides modular access to external services.
 *
 */
public interface ServiceLocator
{
	/**
	 * Requests a service object for the given service name.
	 * If the service object is of type {@code AutoCloseable} it will
	 * be closed, when the session closes or the project is unloaded.
	 *
	 * @param serviceName the name of the service to be returned
	 * @return the service object associated with the specified service name
	 * @throws ServiceNotFoundException If the service is not found.
	 */
	Object getService(String serviceName) throws ServiceNotFoundException;

	/**
	 * Requests a service object for the given service type.
	 * If the service object implements the {@code AutoCloseable} interface it
	 * will be closed, when the release method is called or the project is unloaded.
	 *
	 * @param serviceType the type of the service to be returned
	 * @return the service object of the specified type
	 * @throws ServiceNotFoundException If the service is not found.
	 */
	<T> T getService(Class<T> serviceType) throws ServiceNotFoundException;
}
