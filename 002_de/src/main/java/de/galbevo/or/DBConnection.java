package de.galbevo.or;

import java.sql.Connection;

/**
 * Defines the JDBC connection interface used by ObjectOR
 */
public interface DBConnection extends ConnectionLifecycle, Connection {
}
