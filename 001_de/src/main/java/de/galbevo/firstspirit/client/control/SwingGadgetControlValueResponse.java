package de.galbevo.firstspirit.client.control;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponseImpl;

/**
 * Result of a SwingGadgetControlValueRequest; the fields keep their Java defaults if the request
 * was never handled.
 */
public class SwingGadgetControlValueResponse extends SwingGadgetResponseImpl {

  /**
   * Is set to the control's current value, if the ControlSupporting was obtained successfully.
   */
  public Object value;

  /**
   * True if the control's value is not set, i.e. it holds its default value.
   */
  public boolean isDefault;

  /**
   * True if the control's value is empty.
   */
  public boolean isEmpty;

  public SwingGadgetControlValueResponse(final GadgetIdentifier gadget) {
    super(gadget);
  }
}
