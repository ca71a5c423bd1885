package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.SpecialistType;

import java.util.Collection;

/**
 * Access to permission values for stores.
 *
 * @see de.galbevo.firstspirit.agency.Agency
 *
 */
public interface PermissionsAgent {

	/**
	 * The {@link SpecialistType} of the {@link PermissionsAgent}.
	 */
	SpecialistType<PermissionsAgent> TYPE = new SpecialistType<PermissionsAgent>() {};

	/**
	 * Provides the recoverable permissions for the given element. 
	 *
	 * @param element
	 *            The store object for which permissions for currently
	 *            authenticated user should be retrieved.
	 * @return The activities for which the user has permissions derived from the
	 *         store object.
	 */
	Collection<Activity> getActivities(IDProvider element);
	
	/**
	 * Provides the recoverable permissions for the given element. 
	 *
	 * @param element
	 *            The store object for which permissions for currently
	 *            authenticated user should be retrieved.
	 * @param fieldname
	 *            The name of the field containing the permissions. This must be
	 *            of the scheme field.
	 * @return The activities for which the user has permissions derived from the
	 *         store object.
	 */
	Collection<Activity> getActivities(IDProvider element, String fieldname);

}
