/*
 * Request addressed to one gadget by name and language that asks it for its on-screen rectangle
 * through the BoundsProviding aspect.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.BoundsProviding;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;

import java.awt.Rectangle;

public class SwingGadgetBoundsRequest extends AbstractSwingGadgetRequest<SwingGadgetBoundsResponse> {

  public SwingGadgetBoundsRequest(final GadgetIdentifier identifier) {
    super(identifier);
  }

  @Override
  public SwingGadgetBoundsResponse handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator) throws SwingGadgetFailure {
    if (!isResponsible(responder)) {
      return notResponsible();
    }

    // Stays null when the matching gadget has no BoundsProviding aspect, so even a responsible
    // answer may carry null bounds.
    Rectangle bounds = null;
    final BoundsProviding boundsProviding = mediator.getAspect(BoundsProviding.TYPE);
    if (boundsProviding != null) {
      bounds = boundsProviding.getBounds();
    }

    return new SwingGadgetBoundsResponse(responder, bounds);
  }

  @Override
  public SwingGadgetBoundsResponse notResponsible() {
    // UNKNOWN_GADGET with null bounds marks a non-matching responder.
    return new SwingGadgetBoundsResponse(UNKNOWN_GADGET, null);
  }
}
