/*
 * Toggle button model for drawing polygons. It does not extend ButtonModel, but it repeats that
 * class's listener wiring and enables the button only when the graph is enabled and has an image.
 * Selecting or deselecting the toggle swaps the tooltip between the start and finish texts. It
 * then notifies the selection listener given by the caller, which is how the owner learns the
 * toggle changed. setTool must run before onSelection, because onSelection uses the stored button
 * without a null check.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.imagemap.toolbar;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.imagemap.graph.ImageMapGraph;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarToggleButton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.jgraph.event.GraphSelectionEvent;
import org.jgraph.event.GraphSelectionListener;

public class PolygonButtonModel implements ToolbarToggleButton.Model, PropertyChangeListener {
  private final SpecialistsBroker _broker;
  private final ImageMapGraph     _graph;
  private final SignalListener _selectionListener;

  private ToolbarToggleButton _button;

  public PolygonButtonModel(final SpecialistsBroker broker, final ImageMapGraph graph, SignalListener selectionListener) {
    _broker = broker;
    _graph = graph;

    // The model itself listens for the enabled property; its propertyChange method only schedules
    // updateState.
    _graph.addPropertyChangeListener("enabled", this);

    _graph.addChangeListener(new PropertyChangeListener() {

      @Override
      public void propertyChange(final PropertyChangeEvent evt) {
        updateState();
      }
    });

    _graph.addGraphSelectionListener(new GraphSelectionListener() {

      @Override
      public void valueChanged(GraphSelectionEvent graphSelectionEvent) {
        updateState();
      }
    });

    _selectionListener = selectionListener;
  }

  @Override
  public void setTool(final ToolbarToggleButton button) {
    _button = button;
    button.setIcon(IconLibrary.poly);
    button.setTooltip(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client.gui.imagemap.ImageMapEditor_startpolygon.tooltip"));
    updateState();
  }

  @Override
  public void onSelection(final boolean selected) {
    // True means the toggle was just turned on, so the finish-polygon tooltip is shown; false
    // restores the start-polygon text first set in setTool.
    if (selected) {
      _button.setTooltip(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client.gui.imagemap.ImageMapEditor_finishpolygon.tooltip"));
    } else {
      _button.setTooltip(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client.gui.imagemap.ImageMapEditor_startpolygon.tooltip"));
    }

    // Fires on every toggle change, both on and off, after the tooltip has been updated.
    this._selectionListener.onEvent();
  }

  private void updateState() {
    // Runs later on the event thread and does nothing until setTool has set the button.
    EventDispatchThreadHelper.invokeLater(new Runnable() {

      @Override
      public void run() {
        if (_button != null) {
          // The same rule as ButtonModel.isGraphEditable: an enabled graph with a loaded image,
          // regardless of selection.
          _button.setEnabled(_graph.isEnabled() && _graph.getGraphModel().getImage() != null);
        }
      }
    });
  }

  @Override
  public void propertyChange(final PropertyChangeEvent e) {
    updateState();
  }
}
