/*
 * Gives read access to an index component's entries as entered identifiers, as values, and as data
 * snippets that correspond to those entries, and reports whether the index has no entries.
 */
package de.galbevo.firstspirit.client.access.editor.lists;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.agency.DataSnippet;

import java.util.List;

public interface IndexAccessor {
	@ApiDoc(
			comment = "Provides the list of identifiers as entered in the index component.",
			since = "5.2.25")
	List<String> getIdentifiers();

	@ApiDoc(
			comment = "Provides the list of values corresponding to the entries of the original index component.",
			since = "5.2.25")
	List<?> getValues();

	@ApiDoc(
		comment = "Provides a list of snippets corresponding to the entries of the original index component.",
		since = "5.2.416")
	List<DataSnippet> getSnippets();

	@ApiDoc(
			comment = "Indicates the index to be empty, i.e., it does not contain any entry.",
			since = "5.2.609")
	boolean isEmpty();
}
