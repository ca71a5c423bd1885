/*
 * Declares how relation graph logic drives a visual graph: it passes in the comparator, style and
 * renderer, wraps model nodes, relations and groups into graph objects, and edits cells typed as
 * plain Object. It also covers batched updates, layout, scrolling, selection, zoom scale, image
 * export and disposal. GraphListener instances registered through add receive the user's
 * selection, double-click and context-menu events.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ui;

import de.galbevo.firstspirit.client.gui.relationgraph.Relation;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationGroup;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationRenderer;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationStyle;

import java.awt.image.BufferedImage;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;

public interface GraphAdapter<T>
{


  void setComparator(Comparator<T> comparator);

  void setStyle(RelationStyle<T> comparator);

  void setRenderer(RelationRenderer<T> comparator);

  void add(GraphListener<T> listener);


  GraphNode<T> createNode(T object);

  GraphRelation<T> createRelation(Relation<T> relation);

  GraphGroup<T> createGroup(RelationGroup<T> group);

  GraphGroupRelation<T> createGroupRelation(RelationGroup<T> relation);

  boolean contains(Object cell);

  boolean isAlone(Object node);

  List<Object> getParentConnection(Object source, Object target);

  List<Object> getConnectedVertexes(Object cell, boolean ignoreGroups);

  void insertVertex(Object group, Object cell);

  void insertRelation(Object incomingElement, Object source, Object relation);

  void remove(Object cell);

  void restyle();

  void beginUpdate();

  void endUpdate();

  /**
   * The finalizer is passed as a Runnable to be run by the layout implementation.
   */
  void layoutGraph(final Runnable finalizer);

  void scrollToVisible(final List<Object> cells);

  void select(List<Object> removedRelations);

  JComponent getComponent();

  BufferedImage getImage();

  double getScale();

  void setScale(double scale);

  void dispose();

}
