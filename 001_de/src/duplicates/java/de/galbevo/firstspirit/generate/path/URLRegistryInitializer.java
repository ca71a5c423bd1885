/*
 * Resets the pathRegistry namespace for one project and session. It first removes the "entity"
 * database, then sets up four registries through the base-class helper. Each registry gets a
 * primary element key from UrlRegistry and an array of secondary keys.
 */
package de.galbevo.firstspirit.generate.path;

import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.registry.AbstractRegistryDbInitializer;
import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.server.ManagerHost;

public class URLRegistryInitializer extends AbstractRegistryDbInitializer {

	@Override
	public String getNamespace() {
		return "pathRegistry";
	}

	@Override
	public void initializeDb(final ManagerHost host, final long projectId, final long sessionId,
			final RegistryManager registryManager) throws RegistryException {
		// The removal runs before any registry is initialized, so it cannot affect the four
		// registries created below.
		registryManager.removeDb(projectId, sessionId, "pathRegistry", "entity");
		// ssUrls is indexed by one more secondary key (getKeyFive) than msUrls and folderUrls,
		// which use only keys one, two and four.
		AbstractRegistryDbInitializer.initializeRegistry(registryManager,
				projectId, sessionId, "pathRegistry", "ssUrls",
				UrlRegistry.SS_ELEMENT_KEY, new Key[]{UrlRegistry.getKeyOne(),
				UrlRegistry.getKeyTwo(), UrlRegistry.getKeyFour(), UrlRegistry.getKeyFive()});
		AbstractRegistryDbInitializer.initializeRegistry(registryManager,
				projectId, sessionId, "pathRegistry", "msUrls",
				UrlRegistry.MS_ELEMENT_KEY, new Key[]{UrlRegistry.getKeyOne(),
				UrlRegistry.getKeyTwo(), UrlRegistry.getKeyFour()});
		AbstractRegistryDbInitializer.initializeRegistry(registryManager,
				projectId, sessionId, "pathRegistry", "folderUrls",
				UrlRegistry.FOLDER_ELEMENT_KEY, new Key[]{UrlRegistry.getKeyOne(),
				UrlRegistry.getKeyTwo(), UrlRegistry.getKeyFour()});
		// url_to_entity gets a single secondary key, unlike the three URL registries above.
		AbstractRegistryDbInitializer.initializeRegistry(registryManager,
			projectId, sessionId, "pathRegistry", "url_to_entity",
				UrlRegistry.ENTITY_KEY, new Key[]{UrlRegistry.ENTITY_SECONDARY_KEY});
	}

}
