package de.galbevo.firstspirit.client.gui.relationgraph.ui.jgraph;

import de.galbevo.firstspirit.client.gui.relationgraph.Relation;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphRelation;

import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.GraphConstants;

/**
 * Repräsentiert die Darstellung der Beziehung im Graph.
 *
 */
class JGraphRelation<T> extends BasicEdge<Relation<T>> implements GraphRelation<T>
{
  private static final long serialVersionUID = 1L;

  /**
   * Erstellt eine neue Beziehungsrepräsentation.
   *
   * @param relation Beziehung zwischen Objekten.
   */
  JGraphRelation(final Relation<T> relation)
  {
    super(relation);
    final AttributeMap attributes = getAttributes();
    GraphConstants.setBendable(attributes, false);
    // Line style, line end and end size equal those of JGraphGroupRelation; only colour and width
    // differ.
    GraphConstants.setLineStyle(attributes, 13);
    GraphConstants.setSelectable(attributes, false);
    GraphConstants.setLineEnd(attributes, 2);
    GraphConstants.setEndSize(attributes, 5);
  }

  @Override
  public Relation<T> getRelation()
  {
    // Safe because the constructor stores a Relation as user object.
    return getUserObject();
  }
}
