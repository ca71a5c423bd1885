/*
 * Request of the "validationStates" type that pairs a validation-aware source with a sub form
 * model keyed by Long ids. It stores no validation states itself. Instead getStateProvider asks
 * the model for a provider on each call, so the result reflects the model at the time of the call.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SynchronizationRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormModel;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormValidationAware;

public class SynchronizeValidationStatesRequest implements SynchronizationRequest {

  private static final Type TYPE = Type.create("validationStates");

  private final SubFormValidationAware _source;
  private final SubFormModel<Long, ?> _subFormModel;

  public SynchronizeValidationStatesRequest(SubFormValidationAware source, SubFormModel<Long, ?> subFormModel) {
    _source = source;
    _subFormModel = subFormModel;
  }

  public SubFormValidationAware getSource() {
    return _source;
  }

  public Type getType() {
    return TYPE;
  }

  /**
   * Whatever the model returns for an unknown id is passed through unchanged.
   */
  public ValueStateProvider getStateProvider(Long id) {
    return _subFormModel.getValidationStateProvider(id);
  }
}
