package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomCatalog;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;

/**
 * Editor value that provides access to a specific list value.
 */
public interface CatalogEditorValue extends EditorValue<Catalog> {

	/**
	 * Returns the form element containing the configuration information.
	 */
	@Override
	GomCatalog getForm();

	/**
	 * Returns the {@link Catalog} value of this editor value for the given language.
	 */
	@Override
	Catalog get(Language lang);

}
