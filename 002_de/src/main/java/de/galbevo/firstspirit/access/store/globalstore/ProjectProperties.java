package de.galbevo.firstspirit.access.store.globalstore;

import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateProvider;

/**
 * Das Interface für die Settings der Seiteneigenschaften.
 */
public interface ProjectProperties extends IDProvider, DataProvider, TemplateProvider<PageTemplate> {

	/**
	 * @return {@inheritDoc}
	 */
	@Override
	PageTemplate getTemplate() throws ReferenceNotFoundException;
	
	/**
	 * Setzt das Template der Seiteneigenschaften.
	 * @param template das neue Template
	 */
	void setTemplate(PageTemplate template);

	
	/**
	 * Prüft, ob bereits ein Template für die Globalen Seiteneigenschaften angelegt wurde.
	 */
	boolean isTemplateDefined();
}
