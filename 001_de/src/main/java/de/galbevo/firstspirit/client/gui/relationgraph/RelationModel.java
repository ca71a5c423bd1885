package de.galbevo.firstspirit.client.gui.relationgraph;

import java.util.Comparator;
import java.util.List;

/**
 * Factory and data model for a relation graph.
 *
 * @param <T> type of the object to be handled
 */
public interface RelationModel<T> {

  /**
   * Returns the root object of this model.
   *
   * @return the root object
   */
  T getRoot();

  /**
   * Returns the comparator to sort by the model.
   *
   * @return comparator to sort by the model
   */
  Comparator<T> getComparator();

  /**
   * Provider for drawing styles, which can be defined depending on the model.
   *
   * @return instance which defines the style depending on the relation
   */
  RelationStyle<T> getStyle();

  /**
   * Factory to create graphic user interfaces that represents a node in the graph.
   *
   * @return renderer to render nodes of a relation grap
   */
  RelationRenderer<T> getRenderer();

  /**
   * Instance to handle user input hooked up with the model.
   *
   * @return event handler
   */
  RelationActionHandler<T> getActionHandler();

  /**
   * Returns a list of all object, which are referenced to an object.
   *
   * @param object to get references from
   * @return list of references
   */
  List<Relation<T>> getIncoming(T object);

  /**
   * Returns a list of objects, which are referenced by an object.
   *
   * @param object to get references from
   * @return list of references
   */
  List<Relation<T>> getOutgoing(T object);

}
