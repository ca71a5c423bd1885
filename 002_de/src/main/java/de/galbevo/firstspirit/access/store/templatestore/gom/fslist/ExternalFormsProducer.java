/*
 * Finds external form entries: find turns a search term into ids, and get loads the entry for one
 * id.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.firstspirit.access.editor.FormDataProducer;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;

import java.util.List;

public interface ExternalFormsProducer extends FormDataProducer {
	List<Long> find(final String term);

	IdProvidingFormData get(final Long id);
}
