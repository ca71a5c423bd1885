package de.galbevo.firstspirit.client.gui.relationgraph;

import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphGroup;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphGroupRelation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages all available references of a node.
 *
 * @param <T> all convertible objects of this model
 */
public class GraphNodeRelationsDTO<T> {

  /**
   * Relations move in one direction only: next() takes the head of _next and appends it to
   * _recent. Both lists are private copies, so the caller's lists are never changed.
   */
  private final List<Relation<T>> _recent;
  private final List<Relation<T>> _next;

  private GraphGroup<T> _group;
  private GraphGroupRelation<T> _groupRelation;

  /**
   * Creates a new data transfer object for references.
   *
   * @param relations all relations
   */
  public GraphNodeRelationsDTO(final List<Relation<T>> relations) {
    // Starts with nothing shown, so every given relation is pending.
    this(Collections.emptyList(), relations);
  }

  /**
   * Creates a new data transfer object for references.
   *
   * @param recent relations currently viewed
   * @param next   relations to be viewed next
   */
  public GraphNodeRelationsDTO(final List<Relation<T>> recent, final List<Relation<T>> next) {
    _recent = new ArrayList<>(recent);
    _next = new ArrayList<>(next);
  }

  /**
   * Checks, if there are still relations to show.
   *
   * @return <code>true</code>, if there are nodes to be shown
   */
  public boolean hasNext() {
    // Check this first: next() throws IndexOutOfBoundsException when nothing is pending.
    return !_next.isEmpty();
  }

  /**
   * Checks, if relations are viewed.
   *
   * @return <code>true</code>, if there are relations shown
   */
  public boolean hasRecent() {
    return !_recent.isEmpty();
  }

  /**
   * Returns the count of remaining relations.
   *
   * @return count of remaining relations
   */
  public int rest() {
    return _next.size();
  }

  /**
   * Returns the next relation and removes it from the list of relations to be shown.
   *
   * @return next relation
   */
  public Relation<T> next() {
    // Takes relations in list order, so sorting the input list decides the order they are shown
    // in.
    final Relation<T> next = _next.remove(0);
    _recent.add(next);
    return next;
  }

  /**
   * Checks, if the specified relation is already available.
   *
   * @param relation relation to be checked
   * @return <code>true</code>, if the relation is shown or is hidden
   */
  public boolean contains(final Relation<T> relation) {
    // Uses equals() of the relation on both lists, with a linear search in each.
    return _recent.contains(relation) || _next.contains(relation);
  }

  /**
   * All relations that are currently shown.
   *
   * @return all currently shown relations
   */
  public List<Relation<T>> recentList() {
    // A read-only view, not a snapshot; later calls to next() show up in it.
    return Collections.unmodifiableList(_recent);
  }

  /**
   * List of available all not displayed relations.
   *
   * @return list of hidden relations
   */
  public List<Relation<T>> nextList() {
    return Collections.unmodifiableList(_next);
  }

  /**
   * Returns an associated node group.
   *
   * @return associated node group
   */
  public GraphGroup<T> getGroup() {
    return _group;
  }

  /**
   * Defines all associated group of the node.
   *
   * @param group group associated with the node
   */
  public void setGroup(final GraphGroup<T> group) {
    _group = group;
  }

  /**
   * Returns the associated relation group of this node.
   *
   * @return associated relation group
   */
  public GraphGroupRelation<T> getGroupRelation() {
    return _groupRelation;
  }

  /**
   * Defines the associated relation group of this node.
   *
   * @param groupRelation associated relation group
   */
  public void setGroupRelation(final GraphGroupRelation<T> groupRelation) {
    _groupRelation = groupRelation;
  }

}
