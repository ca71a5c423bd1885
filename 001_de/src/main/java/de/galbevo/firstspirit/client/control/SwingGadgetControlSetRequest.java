/*
 * Request that writes a value into the control of a named gadget field for a given language. If
 * the value is null, the request resets that control to its default.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponseImpl;
import de.galbevo.firstspirit.ui.operations.AbstractSwingGadgetControlRequest;

public class SwingGadgetControlSetRequest extends AbstractSwingGadgetControlRequest<SwingGadgetResponse> {
  
  /**
   * Value to be set to the control, or null for setting it to its default value.
   */
  public Object value;

  public SwingGadgetControlSetRequest(String field, Language language) {
    super(field, language);
  }

  @Override
  protected SwingGadgetResponse createResponse(GadgetIdentifier gadget) {
    return new SwingGadgetResponseImpl(gadget);
  }

  @Override
  protected void handle(SwingGadgetResponse response, ControlSupporting controlSupporting) {
    // Null resets the control through setToDefault(). Any other object goes to assimilateValue(),
    // whose handling of mismatched types is not determined here.
    if (value == null) {
      controlSupporting.setToDefault();
    } else {
      controlSupporting.assimilateValue(value);
    }
  }

}
