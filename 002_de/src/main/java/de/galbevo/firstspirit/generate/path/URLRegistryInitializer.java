package de.galbevo.firstspirit.generate.path;

import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.registry.AbstractRegistryDbInitializer;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.server.ManagerHost;

/**
 * Creates the tables required by the {@link UrlRegistry}.
 */
public class URLRegistryInitializer extends AbstractRegistryDbInitializer {

	@Override
	public String getNamespace() {
		return "pathRegistry";
	}

	/**
	 * This drops the old entity table on every run, then makes sure the URL tables exist. The
	 * table names must equal the getDbName values of the key classes.
	 */
	@Override
	public void initializeDb(final ManagerHost host, long projectId, long sessionId, final RegistryManager registryManager) throws RegistryException {
		// cleanup
		registryManager.removeDb(projectId, sessionId, "pathRegistry", "entity");
		// create table structure for sitestore urls
		checkCreateDb(registryManager, projectId, sessionId, "pathRegistry", "ssUrls",
			UrlRegistry.SS_ELEMENT_KEY, UrlRegistry.URL_KEY, UrlRegistry.MANUAL_KEY, UrlRegistry.FS_ID_KEY, UrlRegistry.ALT_URLS_KEY);
		// create table structure for mediastore urls
		checkCreateDb(registryManager, projectId, sessionId, "pathRegistry", "msUrls",
			UrlRegistry.MS_ELEMENT_KEY, UrlRegistry.URL_KEY, UrlRegistry.MANUAL_KEY, UrlRegistry.FS_ID_KEY);
		// create table structure for folders
		checkCreateDb(registryManager, projectId, sessionId, "pathRegistry", "folderUrls",
			UrlRegistry.FOLDER_ELEMENT_KEY, UrlRegistry.URL_KEY, UrlRegistry.MANUAL_KEY, UrlRegistry.FS_ID_KEY);
		// create table structure for entity associations
		checkCreateDb(registryManager, projectId, sessionId, "pathRegistry", "url_to_entity", UrlRegistry.ENTITY_KEY,
			UrlRegistry.ENTITY_SECONDARY_KEY);
	}

}
