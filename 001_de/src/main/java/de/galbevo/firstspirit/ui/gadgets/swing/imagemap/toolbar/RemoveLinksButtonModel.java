/*
 * Toolbar button that asks the graph to remove links from the selection and then refreshes the
 * view. It is enabled only when the graph is editable and at least one selected area has a link.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.imagemap.toolbar;

import de.galbevo.firstspirit.access.editor.value.imagemap.Area;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.imagemap.graph.ImageMapGraph;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;

import java.awt.event.ActionEvent;

import org.jgraph.graph.DefaultGraphCell;

public class RemoveLinksButtonModel extends ButtonModel {
  public RemoveLinksButtonModel(final SpecialistsBroker broker, final ImageMapGraph graph) {
    super(broker, graph);
  }

  @Override
  protected void setUp(final ToolbarButton button) {
    button.setIcon(IconLibrary.LINK_delete_normal);
    button.setTooltip(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client.gui.imagemap.ImageMapEditor_linkeditor.delete"));
  }

  @Override
  public void onActivation(final ActionEvent event) {
    getGraph().removeLink();
    notifyGraphChanged();
  }

  @Override
  protected boolean isEnabled() {
    if (!isGraphEditable()) return false;

    // Stops at the first linked area it finds. For example, with three selected areas of which
    // only the second has a link, the button is enabled. With no selection, or only unlinked
    // areas, the loop ends and the button is disabled.
    for (Object cell : getGraph().getSelectionCells()) {
      // Like the remove-areas button, this expects every selected cell to be a DefaultGraphCell
      // holding an Area.
      final DefaultGraphCell graphCell = (DefaultGraphCell) cell;
      final Area area = (Area) graphCell.getUserObject();

      if (area.getLink() != null) {
        return true;
      }
    }

    return false;
  }
}
