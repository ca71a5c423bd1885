package de.galbevo.firstspirit.client.access.editor.lists;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.agency.DataSnippet;

import java.util.List;

/**
 * <p>Extension to {@link Catalog Catalogs} providing access to the list of snippets of the catalog's entries.</p>
 */
public interface CatalogAccessor extends Catalog {

	/**
	 * Provides a list of snippets corresponding to the entries of the original catalog component.
	 * @return List of snippets.
	 *
	 * @since 5.2.416
	 */
	@ApiDoc(
		comment = "Provides a list of snippets corresponding to the entries of the original catalog component.",
		since = "5.2.416"
	)
	List<DataSnippet> getSnippets();

}
