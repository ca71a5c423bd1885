/*
 * Checked exception that a request's handle may throw, tagged with the identifier of the gadget
 * involved, which getIdentifier returns alongside the usual message and cause.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

public class SwingGadgetFailure extends Exception {
  private static final long serialVersionUID = 1L;
  private final GadgetIdentifier _identifier;

  public SwingGadgetFailure(final GadgetIdentifier identifier, final Throwable cause) {
    super(cause);
    _identifier = identifier;
  }

  public SwingGadgetFailure(final GadgetIdentifier identifier, final String message) {
    super(message);
    _identifier = identifier;
  }

  public SwingGadgetFailure(final GadgetIdentifier identifier, final String message, final Throwable cause) {
    super(message, cause);
    _identifier = identifier;
  }

  public GadgetIdentifier getIdentifier() {
    return _identifier;
  }
}
