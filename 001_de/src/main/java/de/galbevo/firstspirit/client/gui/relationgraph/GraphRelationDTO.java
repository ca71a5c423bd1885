package de.galbevo.firstspirit.client.gui.relationgraph;

import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphRelation;

/**
 * Presentation specific link data transfer object.
 *
 * @param <T> all convertible objects of this model
 */
public class GraphRelationDTO<T> {

  /**
   * The relation is fixed; the graphic element stays null until setNode() is called.
   */
  private final Relation<T> _object;
  private GraphRelation<T> _node;

  /**
   * Creates a new transfer object for a relation.
   * @param object instance of a relation
   */
  public GraphRelationDTO(final Relation<T> object) {
    _object = object;
  }

  /**
   * Returns the instance of the object.
   * @return instance of the object contained in the content model
   */
  public Relation<T> getObject() {
    return _object;
  }

  /**
   * Returns the assigned visual representation of the relation.
   * @return associated presentation item
   */
  public GraphRelation<T> getNode() {
    // Null until a graphic element is bound with setNode().
    return _node;
  }

  /**
   * Defines the assigned graphic element.
   * @param node graphic element to be linked
   */
  public void setNode(final GraphRelation<T> node) {
    _node = node;
  }
}
