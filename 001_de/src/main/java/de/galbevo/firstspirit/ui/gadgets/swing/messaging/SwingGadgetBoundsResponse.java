/*
 * Response that carries the answering gadget's identifier plus its bounds rectangle, which may be
 * null when none was available.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

import java.awt.Rectangle;

public class SwingGadgetBoundsResponse extends SwingGadgetResponseImpl {

  private final Rectangle _bounds;

  public SwingGadgetBoundsResponse(final GadgetIdentifier identifier, final Rectangle bounds) {
    super(identifier);
    _bounds = bounds;
  }

  public Rectangle getBounds() {
    return _bounds;
  }
}
