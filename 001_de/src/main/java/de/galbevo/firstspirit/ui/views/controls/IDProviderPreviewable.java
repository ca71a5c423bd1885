/*
 * Adapts a store element to the view Previewable aspect. Each call looks up the element's GUI tree
 * element through the UI store specialist. It delegates only when that tree element implements the
 * tree-level Previewable.
 */
package de.galbevo.firstspirit.ui.views.controls;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.controls.aspects.Previewable;

class IDProviderPreviewable implements Previewable {

  private final IDProvider _model;
  private final ControlContext _context;

  IDProviderPreviewable(final IDProvider model, final ControlContext context) {
    _model = model;
    _context = context;
  }


  @Override
  public boolean canPreview() {
    final GuiStoreElement uiElement = _context.requireSpecialist(UIStoreAgent.TYPE).getUiElement(_model);
    // The instanceof test also rejects a null tree element, so a model with no tree node reports
    // that it cannot be previewed.
    if (uiElement instanceof de.galbevo.firstspirit.client.gui.tree.Previewable) {
      return ((de.galbevo.firstspirit.client.gui.tree.Previewable)uiElement).canPreviewView();
    }
    return false;
  }


  @Override
  public void preview(final int tabIndex) {
    final GuiStoreElement uiElement = _context.requireSpecialist(UIStoreAgent.TYPE).getUiElement(_model);
    // If there is no previewable tree element, the preview request is dropped without any error.
    if (uiElement instanceof de.galbevo.firstspirit.client.gui.tree.Previewable) {
      ((de.galbevo.firstspirit.client.gui.tree.Previewable)uiElement).preview(tabIndex);
    }
  }
}
