package de.galbevo.firstspirit.ui.properties.swing.sheet;

import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import javax.swing.JComponent;

/**
 * Defines how the way a certain property can be visualized
 *
 * @param <P> the specific {@link PropertiesModel.Node} subclass, the visualization is created for
 */
public interface PropertyCellVisualizer<P extends PropertiesModel.Node> {
  /**
   * Loads the property into the visualizer component.
   *
   * @param property property to load
   */
  void load(P property);

  /**
   * Returns the visualization component.
   *
   * @return the visualization component
   */
  JComponent getCellVisualizerComponent();
}
