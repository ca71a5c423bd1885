/*
 * Request that asks the control of a named gadget field which value type it handles, and stores
 * that type in the response.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.operations.AbstractSwingGadgetControlRequest;

public class SwingGadgetControlValueTypeRequest extends AbstractSwingGadgetControlRequest<SwingGadgetControlValueTypeResponse> {

  public SwingGadgetControlValueTypeRequest(final String fieldName, Language language) {
    super(fieldName, language);
  }

  @Override
  protected SwingGadgetControlValueTypeResponse createResponse(final GadgetIdentifier gadget) {
    return new SwingGadgetControlValueTypeResponse(gadget);
  }

  @Override
  protected void handle(final SwingGadgetControlValueTypeResponse response, final ControlSupporting controlSupporting) {
    // Only the type is filled in. The value itself is not read here.
    response.type = controlSupporting.getValueType();
  }
}
