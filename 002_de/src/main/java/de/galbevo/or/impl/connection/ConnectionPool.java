package de.galbevo.or.impl.connection;

import de.galbevo.or.DBConnection;

/**
 * ConnectionPool-Interface.
 */
public interface ConnectionPool
{
	/**
	 * Gibt eine Verbindungen zurueck in den Pool.
	 *
	 * @param freeConnection die freizugebende Verbindung
	 */
	void release(final DBConnection freeConnection);
}
