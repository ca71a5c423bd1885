/*
 * Toolbar button that adds a circle area to the image map when pressed and then refreshes the
 * graph view. It is enabled whenever the graph is editable, whatever is selected.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.imagemap.toolbar;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.imagemap.graph.ImageMapGraph;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;

import java.awt.event.ActionEvent;

public class CircleButtonModel extends ButtonModel {
  public CircleButtonModel(final SpecialistsBroker broker, final ImageMapGraph graph) {
    super(broker, graph);
  }

  @Override
  protected void setUp(final ToolbarButton button) {
    button.setIcon(IconLibrary.circle);
    button.setTooltip(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client.gui.imagemap.ImageMapEditor_createcircle.tooltip"));
  }

  @Override
  public void onActivation(final ActionEvent event) {
    getGraph().createCircleArea();
    // Without this reload and repaint, the new circle would not be drawn until the graph is next
    // refreshed.
    notifyGraphChanged();
  }

  @Override
  protected boolean isEnabled() {
    return isGraphEditable();
  }
}
