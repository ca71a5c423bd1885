package de.galbevo.firstspirit.client.gui.relationgraph;

/**
 * Interface for defining a relation of two objects.
 *
 * @param <T> type of associated objects
 */
public interface Relation<T> {

  /**
   * Returns the source object.
   * @return source
   */
  public T getSource();

  /**
   * Returns the target object.
   * @return target
   */
  public T getTarget();

}
