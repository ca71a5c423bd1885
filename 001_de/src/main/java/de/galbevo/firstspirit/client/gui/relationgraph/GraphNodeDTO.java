package de.galbevo.firstspirit.client.gui.relationgraph;

import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphNode;

/**
 * Presentation specific node data transfer object.
 * Binds references to the presentation layer for each content instance.
 *
 * @param <T> all convertible objects of this model
 */
public class GraphNodeDTO<T> {

  /**
   * The wrapped content object is fixed. The node and the relation lists are bound later and stay
   * null until their setters are called.
   */
  private final T _object;
  private GraphNode<T> _node;
  private GraphNodeRelationsDTO<T> _incoming;
  private GraphNodeRelationsDTO<T> _outgoing;

  /**
   * Creates a new node.
   *
   * @param object object instance
   */
  public GraphNodeDTO(final T object) {
    _object = object;
  }

  /**
   * Returns the instance of the object.
   *
   * @return instance of the object contained in the content model
   */
  public T getObject() {
    return _object;
  }

  /**
   * Returns the presentation node of the object.
   *
   * @return associated node
   */
  public GraphNode<T> getNode() {
    // Null until setNode() binds a presentation node.
    return _node;
  }

  /**
   * Binds a node to the object.
   *
   * @param node node to be associated.
   */
  public void setNode(final GraphNode<T> node) {
    _node = node;
  }

  /**
   * Returns all incoming relations as transfer object.
   *
   * @return incoming relations of the node
   */
  public GraphNodeRelationsDTO<T> getIncoming() {
    // Null until setIncoming() is called, so callers must check before use.
    return _incoming;
  }

  /**
   * Define all incoming relations of the node.
   *
   * @param incoming incoming references of the node
   */
  public void setIncoming(final GraphNodeRelationsDTO<T> incoming) {
    _incoming = incoming;
  }

  /**
   * Returns all outgoing relations as transfer object.
   *
   * @return outgoing relations of the node
   */
  public GraphNodeRelationsDTO<T> getOutgoing() {
    // Null until setOutgoing() is called, so callers must check before use.
    return _outgoing;
  }

  /**
   * Defines all outgoing relations of the node.
   *
   * @param outgoing outgoing references of the node
   */
  public void setOutgoing(final GraphNodeRelationsDTO<T> outgoing) {
    _outgoing = outgoing;
  }
}
