/*
 * Callback for runtime errors raised on a ServerConnection; ConnectionManager holds a replaceable
 * default implementation.
 */
package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.io.ServerConnection;

public interface ExceptionHandler {
	
	void handleException(ServerConnection connection, RuntimeException error);
	
}
