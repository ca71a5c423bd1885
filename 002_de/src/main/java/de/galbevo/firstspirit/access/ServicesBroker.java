package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.agency.SpecialistType;

/**
 * Services broker for getting services from server.
 * <br>
 * To get instance the method {@link SessionBasedParameters#getSpecialistsBroker()} has to
 * be used.
 *
 */
public interface ServicesBroker
{
	/**
	 * Type for getting service broker instance with internal agency.
	 */
	SpecialistType<ServicesBroker> TYPE = new SpecialistType<ServicesBroker>(){};

	/**
	 * Get service by class.
	 *
	 * @param serviceClass type of service that has to be returned
	 * @return service that implements class
	 * @throws ServiceNotFoundException If appropriate service cannot be found
	 */
	<T> T getService(Class<T> serviceClass) throws ServiceNotFoundException;
}
