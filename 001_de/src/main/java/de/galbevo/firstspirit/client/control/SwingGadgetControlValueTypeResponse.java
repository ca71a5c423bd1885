/*
 * Response that carries the value type reported by a gadget control.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponseImpl;

public class SwingGadgetControlValueTypeResponse extends SwingGadgetResponseImpl {
  /**
   * Stays null until a value-type request handles the response.
   */
  public Class<?> type;

  public SwingGadgetControlValueTypeResponse(final GadgetIdentifier gadget) {
    super(gadget);
  }
}
