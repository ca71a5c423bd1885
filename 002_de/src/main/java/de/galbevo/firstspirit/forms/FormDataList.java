package de.galbevo.firstspirit.forms;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.editor.FormDataProducer;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;

import java.util.List;

/**
 * A simple wrapper for an {@link IdProvidingFormData} {@link java.util.List} that enriches the list with
 * additional (meta) data like {@link FormDataProducer}.
 *
 */
public interface FormDataList extends List<IdProvidingFormData> {

  /**
   * The producer builds new entries from this editor's data-source definition, so callers can add
   * elements to the list.
   */
  @ApiDoc(
      comment = "Provides a producer able to create form-data based on the data-source definition for this editor.",
      since = "4.2.409"
  )
  FormDataProducer getProducer();


}
