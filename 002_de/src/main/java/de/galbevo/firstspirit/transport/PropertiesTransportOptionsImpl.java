/*
 * Keeps the project property types chosen for transport and checks whether global transport is
 * allowed. The setter replaces the stored set and the getter hands out a copy; checkAccess throws
 * SecurityException unless the broker's user agent reports a user who is admin of the broker's
 * project.
 */
package de.galbevo.firstspirit.transport;

import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;

import java.io.Serializable;
import java.util.EnumSet;

public class PropertiesTransportOptionsImpl implements PropertiesTransportOptions, Serializable {
	private static final long serialVersionUID = 0L;

	private final EnumSet<ProjectPropertyType> _exportTypes = EnumSet.noneOf(ProjectPropertyType.class);

	@Override
	public void setProjectPropertiesTransport(final EnumSet<ProjectPropertyType> types) {
		// Clearing first makes each call replace the selection rather than merge; null leaves it
		// empty.
		_exportTypes.clear();
		if (types != null) {
			_exportTypes.addAll(types);
		}
	}

	public EnumSet<ProjectPropertyType> getGlobalPropertiesTransportTypes() {
		// Returning a clone keeps callers from changing the stored set.
		return _exportTypes.clone();
	}

	public static void checkAccess(final SpecialistsBroker broker) throws SecurityException {
		if (!isGlobalTransportAllowed(broker))
			throw new SecurityException("global transport only allowed for project administrators");
	}

	public static boolean isGlobalTransportAllowed(final SpecialistsBroker broker) {
		final UserAgent userAgent = broker.requireSpecialist(UserAgent.TYPE);
		final ProjectAgent projectAgent = broker.requireSpecialist(ProjectAgent.TYPE);
		return projectAgent.isAdmin(userAgent.getUser());
	}
}
