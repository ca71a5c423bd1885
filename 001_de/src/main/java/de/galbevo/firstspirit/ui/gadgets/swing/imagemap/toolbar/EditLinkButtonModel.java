/*
 * Toolbar button that starts link editing on the graph's selection and then refreshes the graph
 * view.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.imagemap.toolbar;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.imagemap.graph.ImageMapGraph;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;

import java.awt.event.ActionEvent;

public class EditLinkButtonModel extends ButtonModel {
  public EditLinkButtonModel(final SpecialistsBroker broker, final ImageMapGraph graph) {
    super(broker, graph);
  }

  @Override
  protected void setUp(final ToolbarButton button) {
    button.setIcon(IconLibrary.LINK_add_normal);
    button.setTooltip(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client.gui.imagemap.ImageMapEditor_linkeditor.edit"));
  }

  @Override
  public void onActivation(final ActionEvent event) {
    getGraph().editLink();
    notifyGraphChanged();
  }

  @Override
  protected boolean isEnabled() {
    // Enabled only when exactly one cell is selected in an editable graph; with none selected, or
    // two or more, it stays disabled.
    return isGraphEditable() && getGraph().getSelectionCount() == 1;
  }
}
