/*
 * Base for gadget requests: it keeps the target identifier given at construction and gives
 * subclasses a match test against it.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

public abstract class AbstractSwingGadgetRequest<R extends SwingGadgetResponse> implements SwingGadgetRequest<R> {

  private final GadgetIdentifier _identifier;


  protected AbstractSwingGadgetRequest(final GadgetIdentifier identifier) {
    _identifier = identifier;
  }

  @Override
  public GadgetIdentifier getIdentifier() {
    return _identifier;
  }

  /**
   * A responder matches when both its name and its language equal those of this request's
   * identifier.
   */
  protected boolean isResponsible(final GadgetIdentifier responder) {
    return responder.getName().equals(getIdentifier().getName()) && Objects.equal(responder.getLanguage(), getIdentifier().getLanguage());
  }
}
