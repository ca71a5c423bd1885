package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.editor.FormDataProducer;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;

/**
 * A data producing strategy for content forms.
 *
 * @see FormDataProducer
 */
public interface ContentFormsProducer extends FormDataProducer
{
	/**
	 * Creates a new content FormData, based on the attached {@link TableTemplate}.
	 *
	 * @return the new created FormData
	 */
	IdProvidingFormData create();

	/**
	 * Same as {@link #create()} but the given entity is used for creating the FormData.
	 *
	 * @param linkEntity entity used as link between content table and referencing dataset
	 *
	 * @return the new {@link IdProvidingFormData}
	 */
	IdProvidingFormData create(Entity linkEntity);

	/**
	 * Returns the content table template used by this ContentFormsProducer.
	 *
	 * @return the tableTemplate
	 */
	TableTemplate getTableTemplate();

	/**
	 * Returns the {@link Select} statement for the referenced content table.
	 *
	 * @return the select statement
	 */
	Select getSelect();
}
