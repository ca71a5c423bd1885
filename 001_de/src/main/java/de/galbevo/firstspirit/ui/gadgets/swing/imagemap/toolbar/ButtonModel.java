/*
 * Shared base for the image-map toolbar buttons. It listens to the graph for three things: its
 * enabled flag, model changes and selection changes. On each one it re-evaluates the subclass's
 * isEnabled and pushes the result to the button. Subclasses supply the icon and tooltip in setUp
 * and the enable rule in isEnabled. A button is only connected once setTool is called, which sets
 * it up and refreshes its state once.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.imagemap.toolbar;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.imagemap.graph.ImageMapGraph;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.jgraph.event.GraphSelectionEvent;
import org.jgraph.event.GraphSelectionListener;

public abstract class ButtonModel implements ToolbarButton.Model {

  private final SpecialistsBroker _broker;

  private final ImageMapGraph     _graph;

  private ToolbarButton           _button;

  public ButtonModel(final SpecialistsBroker broker, final ImageMapGraph graph) {
    _broker = broker;
    _graph = graph;


    // The listeners are registered before any button exists, so updates can fire before setTool;
    // updateState skips them while the button is still null.
    _graph.addPropertyChangeListener("enabled", new PropertyChangeListener() {

      @Override
      public void propertyChange(final PropertyChangeEvent e) {
        updateState();
      }
    });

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
  }

  public LocalizationAgent getLocalizationAgent() {
    return _broker.requireSpecialist(LocalizationAgent.TYPE);
  }

  public ImageMapGraph getGraph() {
    return _graph;
  }

  @Override
  public final void setTool(final ToolbarButton button) {
    // The button is stored before setUp and updateState run, so the scheduled update can reach it.
    _button = button;
    setUp(button);
    updateState();
  }

  private void updateState() {
    // Deferred to the Swing event thread; does nothing until setTool has set the button.
    EventDispatchThreadHelper.invokeLater(new Runnable() {

      @Override
      public void run() {
        if (_button != null) {
          _button.setEnabled(isEnabled());
        }
      }
    });
  }

  protected boolean isGraphEditable() {
    // Editing needs both an enabled graph and a loaded image; without an image, every button using
    // this check stays disabled.
    return _graph.isEnabled() && _graph.getGraphModel().getImage() != null;
  }

  protected void notifyGraphChanged() {
    // The layout cache is reloaded before repainting so that the view reflects the model change
    // the action just made.
    _graph.getGraphLayoutCache().reload();
    _graph.repaint();
  }

  protected abstract void setUp(ToolbarButton button);

  protected abstract boolean isEnabled();

}
