/*
 * Broadcast request that pushes the values of a change set back into the gadgets of one language.
 * handle first filters responders, then gives the stored value and set flag to the gadget's
 * AssimilatingValueHolder aspect.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.swing.AssimilatingValueHolder;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;

import java.io.Serializable;

public class SwingGadgetApplyChangeSetRequest extends AbstractSwingGadgetRequest<SwingGadgetResponse> {

  private static final GadgetIdentifier ANY_GADGET_IDENTIFIER = GadgetIdentifier.on("any gadget", new Serializable() {
    private static final long serialVersionUID = -1L;
  });

  private final Language _language;
  private final ValueHoldingGadgetChangeSet _changeSet;

  public SwingGadgetApplyChangeSetRequest(final Language language, final ValueHoldingGadgetChangeSet changeSet) {
    // Binding the placeholder to the language gives this request its own identifier, which handle
    // rejects if a responder ever equals it.
    super(ANY_GADGET_IDENTIFIER.forLanguage(language));
    _language = language;
    _changeSet = changeSet;
  }

  @Override
  public SwingGadgetResponse notResponsible() {
    return new SwingGadgetResponseImpl(UNKNOWN_GADGET);
  }

  @Override
  public SwingGadgetResponse handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator) throws SwingGadgetFailure {
    // Skips the placeholder itself, gadgets of another language and gadgets the change set has no
    // entry for; _language must not be null here.
    if (getIdentifier().equals(responder) || !_language.equals(responder.getLanguage()) || !_changeSet.contains(responder)) {
      return notResponsible();
    }

    final AssimilatingValueHolder valueAdaptor = mediator.getAspect(AssimilatingValueHolder.TYPE);
    if (valueAdaptor != null) {
      valueAdaptor.assimilateValue(_changeSet.getValue(responder), _changeSet.isSet(responder));
    }

    // A gadget without the aspect still counts as handled, and the answer carries the request's
    // identifier, not the responder's.
    return new SwingGadgetResponseImpl(getIdentifier());
  }
}
