/*
 * Shows an IDProvider through IDProviderFieldRenderer and can be switched into an invalid state
 * that clears the value and shows a localized invalid-reference text in red. Setting any new value
 * restores the foreground color captured at construction.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.renderer.IDProviderFieldRenderer;
import de.galbevo.firstspirit.common.gui.RenderableField;

import java.awt.Color;

/**
 * RenderableField with possibility to be set invalid.
 */
class InvalidatableRenderableField extends RenderableField<IDProvider> {

  private final GuiHost _host;
  /**
   * Captured at construction so setValue can undo the red set by beInvalid.
   */
  private final Color _defaultForeground;

  InvalidatableRenderableField(GuiHost host) {
    super(new IDProviderFieldRenderer(host), 10);
    _host = host;
    _defaultForeground = getForeground();
  }

  @Override
  public void setValue(IDProvider value) {
    super.setValue(value);
    setForeground(_defaultForeground);
  }

  public void beInvalid() {
    // Calls the superclass setValue directly so the override's colour reset does not run, and sets
    // the text afterwards.
    super.setValue(null);
    setText(_host.getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.templatestore.TSTemplateView_InvalidReference"));
    setForeground(Color.RED);
  }
}
