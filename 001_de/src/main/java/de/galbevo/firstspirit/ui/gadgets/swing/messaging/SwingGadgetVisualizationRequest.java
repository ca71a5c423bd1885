package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.Visualizing;
import de.galbevo.firstspirit.ui.gadgets.swing.HorizontalResizeIgnoringComponent;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;

/**
 * A request for visualizing changes in a {@link SwingGadget}.<br/>
 * The handler component will check whether it hosts a gadget with
 * a specified target id and, if so, notify its agent of changes.
 *
 */
public class SwingGadgetVisualizationRequest extends AbstractSwingGadgetRequest<SwingGadgetResponse> {
  public SwingGadgetVisualizationRequest(final GadgetIdentifier targetId) {
    super(targetId);
  }

  @Override
  public SwingGadgetResponse notResponsible() {
    // The null second argument means no difference data is attached when another gadget is the
    // target.
    return new SwingGadgetDifferenceVisualizationResponse(UNKNOWN_GADGET, null);
  }

  @Override
  public SwingGadgetResponse handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> gadget)
          throws SwingGadgetFailure {
    // Every hosting component receives the request, so all but the target answer with the
    // unknown-gadget response.
    if (!isResponsible(responder)) {
      return notResponsible();
    }

    // Gadgets without the visualizing aspect are still answered with a normal response, just
    // without marking.
    final Visualizing visualizing = gadget.getAspect(Visualizing.TYPE);
    if (visualizing != null) {
      visualizing.visualize();
      ((HorizontalResizeIgnoringComponent.GadgetLayer) gadget.getComponent()).mark();
    }
    return new SwingGadgetResponseImpl(responder);
  }
}
