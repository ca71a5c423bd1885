/*
 * Broadcast request that warns gadgets of an abort. handle calls onBeforeAbort on the mediator's
 * AbortEventListening aspect when there is one, then answers with the not-responsible response, so
 * no gadget ever claims the request.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.AbortEventListening;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;

import java.io.Serializable;

public class SwingGadgetAbortRequest extends AbstractSwingGadgetRequest<SwingGadgetResponse> {

  /**
   * Placeholder target, since the request is meant for every gadget; handle never compares the
   * responder against it.
   */
  private static final GadgetIdentifier ANY_GADGET_IDENTIFIER = GadgetIdentifier.on("any gadget", new Serializable() {
    private static final long serialVersionUID = -1L;
  });

  public SwingGadgetAbortRequest() {
    super(ANY_GADGET_IDENTIFIER);
  }

  @Override
  public SwingGadgetResponse notResponsible() {
    return new SwingGadgetResponseImpl(UNKNOWN_GADGET);
  }

  @Override
  public SwingGadgetResponse handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator) throws SwingGadgetFailure {
    final AbortEventListening abortEventListening = mediator.getAspect(AbortEventListening.TYPE);
    if (abortEventListening != null) {
      abortEventListening.onBeforeAbort();
    }

    return notResponsible();
  }
}
