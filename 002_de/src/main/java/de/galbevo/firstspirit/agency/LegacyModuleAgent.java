/*
 * Resolves web app URLs globally or per project, optionally with a login ticket, and reads a
 * project app's configuration as a file system or as loaded properties.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.module.WebEnvironment;

import java.io.IOException;
import java.util.Properties;

public interface LegacyModuleAgent {

	SpecialistType<LegacyModuleAgent> TYPE = new SpecialistType<LegacyModuleAgent>() {};


	String getGlobalWebAppUrl(String webAppId) throws IllegalArgumentException;

	String getGlobalWebAppUrl(String webAppId, boolean createTicket) throws IllegalArgumentException;

	String getProjectWebAppUrl(WebEnvironment.WebScope scope, long projectId, boolean createTicket);

	@Deprecated
	FileSystem<?> getProjectAppConfig(String moduleName, String projectAppName, long projectId);

	/**
	 * Loads the named file from the project app configuration as Java properties; read failures
	 * surface as IOException.
	 */
	Properties getProjectAppConfigProperties(String configFileName, String moduleName, String projectAppName, long projectId) throws IOException;

}
