/*
 * Response that tells whether the addressed gadget took or accepted focus, together with the
 * answering gadget's identifier.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

public class SwingGadgetFocusResponse extends SwingGadgetResponseImpl {

  private final boolean _canFocus;

  public SwingGadgetFocusResponse(final GadgetIdentifier identifier, final boolean canFocus) {
    super(identifier);
    _canFocus = canFocus;
  }

  public boolean canFocus() {
    return _canFocus;
  }
}
