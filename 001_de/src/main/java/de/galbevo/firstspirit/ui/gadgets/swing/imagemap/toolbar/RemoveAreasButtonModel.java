/*
 * Toolbar button, also given the Delete key stroke, that removes every selected area from the
 * image-map model and then refreshes the view. It is enabled when the graph is editable and at
 * least one cell is selected.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.imagemap.toolbar;

import de.galbevo.firstspirit.access.editor.value.imagemap.Area;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.imagemap.graph.ImageMapGraph;
import de.galbevo.firstspirit.client.gui.imagemap.graph.ImageMapGraphModel;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.jgraph.graph.DefaultGraphCell;

public class RemoveAreasButtonModel extends ButtonModel {
  public RemoveAreasButtonModel(final SpecialistsBroker broker, final ImageMapGraph graph) {
    super(broker, graph);
  }

  @Override
  protected void setUp(final ToolbarButton button) {
    button.setIcon(IconLibrary.removeElementIcon);
    button.setTooltip(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client.gui.imagemap.ImageMapEditor_delete.tooltip"));
    // The key stroke is passed in its string form; a modifier value of 0 means plain Delete, with
    // no Shift, Ctrl or Alt held.
    button.setKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0).toString());
  }

  @Override
  public void onActivation(final ActionEvent event) {
    final ImageMapGraphModel model = getGraph().getGraphModel();
    for (final Object cell : getGraph().getSelectionCells()) {
      // Each selected cell must be a DefaultGraphCell whose user object is an Area; any other cell
      // would raise a ClassCastException in these casts.
      final DefaultGraphCell graphCell = (DefaultGraphCell) cell;
      final Area area = (Area) graphCell.getUserObject();
      model.removeArea(area);
    }
    // The view is refreshed once, after all the removals, not once per area.
    notifyGraphChanged();
  }

  @Override
  protected boolean isEnabled() {
    return isGraphEditable() && getGraph().getSelectionCells().length > 0;
  }
}
