package de.galbevo.firstspirit.client.gui.relationgraph;

/**
 * Presentation helper to create a relation between a group of relations and the remaining relations of a graphic node.
 *
 * @param <T> all convertible objects of this model
 */
public class RelationGroup<T> {

  private final T _object;
  private final boolean _incoming;

  /**
   * Creates a new group node.
   *
   * @param object   item node to be hidden
   * @param incoming determines on which side the group should be created
   */
  public RelationGroup(final T object, final boolean incoming) {
    // The incoming flag picks the side where the group sits: true is the left, incoming side.
    _object = object;
    _incoming = incoming;
  }

  /**
   * Returns the object which node and other references should hide.
   *
   * @return object
   */
  public T getObject() {
    return _object;
  }

  /**
   * Determines on which side of a node the group is.
   *
   * @return <code>true</code>, if the group is in the left
   */
  public boolean isIncoming() {
    // True means the group sits on the left, incoming side of the node.
    return _incoming;
  }
}
