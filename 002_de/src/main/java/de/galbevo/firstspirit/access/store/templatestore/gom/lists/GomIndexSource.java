package de.galbevo.firstspirit.access.store.templatestore.gom.lists;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;

/**
 * A definition of an external source of index entries.
 */
public interface GomIndexSource extends GomElement {

	/**
	 * The name of the implementation of the data access interface.
	 *
	 * @return the data access plugin name
	 */
	String name();

	/**
	 * The configuration for the implementation of the data access interface.
	 *
	 * @return the data access plugin configuration
	 */
	GomElement configuration();

	/**
	 * Create a data access session for the source definition.
	 *
	 * @param readOnly whether the session should be read-only
	 * @param broker the {@code SpecialistsBroker} to use
	 * @return the session instance
	 */
	<T> DataAccessSession<T> createSession(SpecialistsBroker broker, boolean readOnly);
}
