/*
 * Adapts a Validating aspect to ValidationBar.Host, so a validation bar shown under a view can get
 * per-source and per-state messages and trigger visualization through the view's own validation.
 */
package de.galbevo.firstspirit.ui.views.swing;

import de.galbevo.firstspirit.client.gui.ValidationBar;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.views.aspects.Validating;

class ViewValidationBarHost implements ValidationBar.Host {
  private final Validating _validating;

  ViewValidationBarHost(final Validating validating) {
    _validating = validating;
  }

  @Override
  public String getMessage(final Object sourceId) {
    return _validating.getValidationMessage(sourceId);
  }

  @Override
  public void visualize(final Object sourceId) {
    _validating.visualize(sourceId);
  }

  @Override
  public String getMessageForState(final ValueState state) {
    return _validating.getMessageForState(state);
  }
}
