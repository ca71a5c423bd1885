package de.galbevo.firstspirit.access.schedule;

import java.util.List;

/**
 * Basisklasse für Deployments.
 */
public interface DeployTarget
{

	/**
	 * Zeigt an ob das Ziel auf dieses Projekt eines anderen FirstSpirit-Servers zeigt.
	 *
	 * @return "Target"
	 */
	DeployTask.Target getTargetType();


	/**
	 * Erlaubt den Pfad zu lesen, in den das Deployment geschrieben wird.
	 * <p/>
	 * Dieser wird relativ zum Verzeichnis {@code %FS_DATA%/scheduleContext} aufgeloest.
	 *
	 * @return Pfad in Canonical Form, e.g. relativ zum <em>"data"</em>-Verzeichnis.
	 * @throws IllegalStateException
	 *          if this target has never been properly initialised
	 */
	String getPath();


	/**
	 * Erlaubt das Einstellen des Pfads (s. {@link #getPath()}).
	 *
	 * @param path
	 *          neuer Pfad
	 * @throws IllegalArgumentException
	 *          if given path is no in Canonical Form
	 */
	void setPath(String path);


	/**
	 * Prueft die Uebergebenen Parameter und gibt eine Liste mit fehlenden Informationen zurück. Im Standard
	 * gibt es keine weiteren Informationen zu pruefen.
	 *
	 * @return List mit fehlenden Einträgen.
	 */
	List<String> checkParams();

	//--------------- Deprecated Methods ---------------------------------------------

	/**
	 * Get the configuration for the web server.
	 *
	 * @return the configuration or null if no configuration was set up yet.
	 * @deprecated The webserver configuration is not operational.
	 */
	@Deprecated
	WebServerConfiguration getWebServerConfiguration();


	/**
	 * <p>createWebServerConfiguration.</p>
	 *
	 * @param type a {@link WebServerConfiguration.Type} object.
	 * @return a {@link WebServerConfiguration} object.
	 * @deprecated The webserver configuration is not operational.
	 */
	@Deprecated
	WebServerConfiguration createWebServerConfiguration( WebServerConfiguration.Type type );

}
