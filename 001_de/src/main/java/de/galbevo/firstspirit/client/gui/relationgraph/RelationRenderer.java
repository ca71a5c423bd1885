package de.galbevo.firstspirit.client.gui.relationgraph;

import java.awt.Component;

/**
 * Interface for creating graphic elements.
 *
 * @param <T> all convertible objects of this model
 */
public interface RelationRenderer<T> {

  /**
   * Creates a visual component to display the specified type.
   *
   * @param object   every kind of object, which should be visualized in a component graph
   * @param selected <code>true</code> indicates that the element is selected
   * @return visual component
   */
  Component getComponent(T object, boolean selected);

}
