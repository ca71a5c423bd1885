/*
 * Reports whether the service broker obtained from the action context can supply a given service
 * class.
 */
package de.galbevo.firstspirit.ui.actions.model;

import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.ui.actions.ActionContext;

class ServiceRequirement implements Requirement {

    private final Class<?> _serviceClass;

    ServiceRequirement(final Class<?> serviceClass) {
		_serviceClass = serviceClass;
    }

    public boolean isMet(final ActionContext context) {
		try {
			final ServicesBroker servicesBroker = context.requestSpecialist(ServicesBroker.TYPE);
			// Without a broker there is nothing to look the service up in, so the requirement
			// fails.
			if (servicesBroker == null) {
				return false;
			}
			// The returned service is not used; only whether the lookup throws
			// ServiceNotFoundException decides the result.
			servicesBroker.getService(_serviceClass);
			return true;
		} catch (ServiceNotFoundException e) {
			return false;
		}
    }
}
