/*
 * Static factory that builds form data for a form model. Each method has a DataBuilder bound to
 * the given broker produce data from the GomEditorProvider, then wraps that data in a
 * DataWrappingFormData. The enum declares no constants, so it has no instances and only holds
 * these methods.
 */
package de.galbevo.firstspirit.forms;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;

public enum Forms {;

  public static FormData createFormData(final GomEditorProvider gomEditorProvider, final SpecialistsBroker specialistsBroker) {
    final de.galbevo.firstspirit.store.access.DataImpl dataImpl = new de.galbevo.firstspirit.store.access.DataBuilder(specialistsBroker)
        .basedOn(gomEditorProvider).toData();
    return new DataWrappingFormData(dataImpl);
  }

  /**
   * Same construction as the overload above, plus the id handed to the wrapper's setId before it
   * is returned.
   */
  public static IdentifiedFormData createFormData(final GomEditorProvider gomEditorProvider, final Long id, final SpecialistsBroker specialistsBroker) {
    final de.galbevo.firstspirit.store.access.DataImpl dataImpl = new de.galbevo.firstspirit.store.access.DataBuilder(specialistsBroker)
        .basedOn(gomEditorProvider).toData();
    final DataWrappingFormData formData = new DataWrappingFormData(dataImpl);
    formData.setId(id);
    return formData;
  }
}
