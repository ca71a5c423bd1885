/*
 * Server-side WebServerManager extension: looks up an owner's web server, possibly empty, and
 * declares moveFsRootOnStartup.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.firstspirit.module.WebServer;
import de.galbevo.firstspirit.module.WebServerHandler;

import java.util.Optional;

public interface ServerWebServerManager extends WebServerManager {

	Optional<WebServer> getWebServer( WebServerHandler owner );

	void moveFsRootOnStartup();
}
