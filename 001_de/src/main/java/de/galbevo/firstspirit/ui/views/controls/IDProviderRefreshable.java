/*
 * Adapts a store element to the Refreshable aspect. Each call resolves the element's GUI tree
 * element through the UI store specialist, and refresh forwards to it when one exists.
 */
package de.galbevo.firstspirit.ui.views.controls;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.aspects.Refreshable;

public class IDProviderRefreshable implements Refreshable {

  private final IDProvider _model;
  private final ControlContext _context;


  IDProviderRefreshable(final IDProvider model, final ControlContext context) {
    _model = model;
    _context = context;
  }


  @Override
  public void refresh(final boolean recursive) {
    final GuiStoreElement uiElement = _context.requireSpecialist(UIStoreAgent.TYPE).getUiElement(_model);
    // When the model has no tree element, there is nothing to refresh, so the call does nothing.
    if (uiElement != null) {
      uiElement.refresh(recursive);
    }
  }


  @Override
  public boolean isRefreshable() {
    final GuiStoreElement uiElement = _context.requireSpecialist(UIStoreAgent.TYPE).getUiElement(_model);
    // A tree element that is missing or temporal counts as not refreshable.
    return uiElement != null && !uiElement.isTemporal();
  }
}
