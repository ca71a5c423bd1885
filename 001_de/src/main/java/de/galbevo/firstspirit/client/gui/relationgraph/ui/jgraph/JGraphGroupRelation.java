/*
 * Graph edge for a relation group: it keeps the RelationGroup as its user object and styles itself
 * as a non-bendable, non-selectable orange line of width 1. It uses the same line style, line end
 * and end size values as the plain relation edge.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ui.jgraph;

import de.galbevo.firstspirit.client.gui.relationgraph.RelationGroup;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphGroupRelation;

import java.awt.Color;

import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.GraphConstants;

/**
 * Repräsentiert die Darstellung der Gruppenbeziehung im Graph.
 *
 */
class JGraphGroupRelation<T> extends BasicEdge<RelationGroup<T>> implements GraphGroupRelation<T>
{
  private static final long serialVersionUID = 1L;

  /**
   * Erstellt eine neue Gruppenbeziehung-Repräsentation.
   *
   * @param group Gruppendaten.
   */
  JGraphGroupRelation(final RelationGroup<T> group)
  {
    super(group);
    final AttributeMap attributes = getAttributes();
    GraphConstants.setBendable(attributes, false);
    GraphConstants.setLineStyle(attributes, 13);
    GraphConstants.setSelectable(attributes, false);
    GraphConstants.setLineColor(attributes, Color.ORANGE);
    GraphConstants.setLineWidth(attributes, 1);
    GraphConstants.setLineEnd(attributes, 2);
    GraphConstants.setEndSize(attributes, 5);
  }

  @Override
  public RelationGroup<T> getGroup()
  {
    // The user object is the RelationGroup passed to the constructor, which is why it can be
    // returned with this type.
    return getUserObject();
  }
}
