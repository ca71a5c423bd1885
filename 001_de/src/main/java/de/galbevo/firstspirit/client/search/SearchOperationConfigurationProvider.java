package de.galbevo.firstspirit.client.search;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.manager.SearchSettings;

import java.util.List;
import java.util.Set;

/**
 * Provider interface for dynamic configuration data in search operations.
 *
 */
public interface SearchOperationConfigurationProvider extends SegmentProvider {

	/**
	 * Returns the local Project that should also be searched
	 *
	 * @return the local project, might be null
	 */
	Project getLocalProject();

	/**
	 * Each configuration's symbolic name is used to load a remote project; null means no remote
	 * projects are added.
	 */
	Set<RemoteProjectConfiguration> getRemoteProjectConfigurations();

	/**
	 * Returns the maximum number of result entries fetched from the FS-server.
	 *
	 * @return the max result count
	 */
	int getMaxResultCount();

	/**
	 * The search languages. May be <code>null</code> for all content languages.
	 * @return a list ot languages
	 */
	List<Language> getLanguages();

	/**
	 * Called once per searched project, after order and facet language are set, so it can override
	 * both; also needed for the pre-filter check.
	 */
	void configureSettings(SearchSettings searchSettings);

	/**
	 * Fluent interface for restricting search languages.
	 */
	public interface SearchContentLanguageProvider {

		/**
		 * A languages list defines the search languages.
		 * @return a list of languages
		 */
		List<Language> languages();
	}
}
