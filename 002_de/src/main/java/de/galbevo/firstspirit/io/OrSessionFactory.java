package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.manager.SessionHandlerIdentifier;
import de.galbevo.or.Session;

/**
 * This interface provides the ability to allow or or model extension to provide {@link Session}s.
 *
 */
public interface OrSessionFactory {

	/**
	 * Gets the session fitting to the session handler.
	 *
	 * @return the session
	 */
	Session getSession(SessionHandlerIdentifier sessionHandlerIdentifier);

	/**
	 * Called when one of the Session Handlers related to this session factory has been reinitialized.
	 *
	 *  @param sessionHandlerId the id of the session handler the session is related to
	 */
	void schemaChanged(SessionHandlerIdentifier sessionHandlerId);
}
