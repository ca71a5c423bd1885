/*
 * Response that hands back the change set a collect request is building, or null when the
 * responder was not accepted.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

public class SwingGadgetCollectChangeSetResponse extends SwingGadgetResponseImpl {

  private final ValueHoldingGadgetChangeSet _changeSet;

  public SwingGadgetCollectChangeSetResponse(final GadgetIdentifier identifier, final ValueHoldingGadgetChangeSet changeSet) {
    super(identifier);
    _changeSet = changeSet;
  }

  public ValueHoldingGadgetChangeSet getChangeSet() {
    return _changeSet;
  }
}
