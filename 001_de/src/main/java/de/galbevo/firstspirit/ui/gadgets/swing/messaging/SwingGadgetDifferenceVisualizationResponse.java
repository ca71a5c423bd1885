/*
 * Response that carries a map from gadget identifier to that gadget's differences. For a
 * non-matching responder the map is null; otherwise it is the request's own map, stored by
 * reference rather than copied.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.client.gui.comparison.DifferencesContainer;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

import java.util.Map;

public class SwingGadgetDifferenceVisualizationResponse extends SwingGadgetResponseImpl {

  private final Map<GadgetIdentifier, DifferencesContainer> _differences;

  public SwingGadgetDifferenceVisualizationResponse(final GadgetIdentifier identifier, final Map<GadgetIdentifier, DifferencesContainer> differences) {
    super(identifier);
    _differences = differences;
  }

  public Map<GadgetIdentifier, DifferencesContainer> getDifferences() {
    return _differences;
  }
}
