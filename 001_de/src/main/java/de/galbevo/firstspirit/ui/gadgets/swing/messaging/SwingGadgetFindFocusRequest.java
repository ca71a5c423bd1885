/*
 * Broadcast request that finds the focused gadget. Each gadget whose FocusManaging aspect reports
 * focus records itself in _focus and answers with its own identifier; the others get the shared
 * not-responsible response.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.FocusManaging;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;

import java.io.Serializable;

public class SwingGadgetFindFocusRequest extends AbstractSwingGadgetRequest<SwingGadgetResponse> {

  private static final GadgetIdentifier ANY_GADGET_IDENTIFIER = GadgetIdentifier.on("any gadget", new Serializable() {
    private static final long serialVersionUID = -1L;
  });

  /**
   * Holds the last focused responder seen, or null if none reported focus; when several report
   * focus, the one handled last wins.
   */
  private GadgetIdentifier _focus;

  public SwingGadgetFindFocusRequest() {
    super(ANY_GADGET_IDENTIFIER);
  }

  @Override
  public SwingGadgetResponse notResponsible() {
    return SwingGadgetResponseImpl.NOT_RESPONSIBLE;
  }

  @Override
  public SwingGadgetResponse handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator) throws SwingGadgetFailure {
    final FocusManaging focusManaging = mediator.getAspect(FocusManaging.TYPE);
    if (focusManaging == null || !focusManaging.isFocused()) {
      return notResponsible();
    }

    _focus = responder;
    return new SwingGadgetResponseImpl(responder);
  }

  public GadgetIdentifier getFocus() {
    return _focus;
  }
}
