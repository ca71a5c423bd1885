/*
 * Request that reads the current state of a named gadget field's control for a language into a
 * SwingGadgetControlValueResponse.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.operations.AbstractSwingGadgetControlRequest;

public class SwingGadgetControlValueRequest extends
    AbstractSwingGadgetControlRequest<SwingGadgetControlValueResponse> {

  public SwingGadgetControlValueRequest(String field, Language language) {
    super(field, language);
  }

  @Override
  protected SwingGadgetControlValueResponse createResponse(GadgetIdentifier gadget) {
    return new SwingGadgetControlValueResponse(gadget);
  }

  @Override
  protected void handle(SwingGadgetControlValueResponse response, ControlSupporting controlSupporting) {
    response.value = controlSupporting.getValue();
    response.isEmpty = controlSupporting.isEmpty();
    // isDefault is the inverse of isSet(). For example, a control that was never set reports
    // isDefault true, even if getValue() returns something.
    response.isDefault = !controlSupporting.isSet();
  }

}
