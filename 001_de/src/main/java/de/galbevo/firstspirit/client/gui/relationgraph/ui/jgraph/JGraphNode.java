/*
 * Graph vertex carrying an arbitrary user object, which getObject hands back to the vertex
 * renderer; the constructor sets auto-sized, non-sizeable, opaque attributes with a 12-point plain
 * SansSerif font.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ui.jgraph;

import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphNode;

import java.awt.Font;
import java.awt.Rectangle;

import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.GraphConstants;

/**
 * Knotenelement für den JGraph
 */
class JGraphNode<T> extends BasicVertex<T> implements GraphNode<T>
{
  private static final long serialVersionUID = 1L;

  /**
   * Erstellt ein neue Knotenelement für den Graphen.
   *
   * @param object Nutzerobjekt.
   */
  JGraphNode(final T object)
  {
    super(object);

    final AttributeMap maskAttributes = getAttributes();

    GraphConstants.setAutoSize(maskAttributes, true);
    GraphConstants.setResize(maskAttributes, true);
    GraphConstants.setSizeable(maskAttributes, false);
    // Width and height start at zero because auto-size lets the graph take the size from the
    // rendered component; only the origin is fixed here.
    GraphConstants.setBounds(maskAttributes, new Rectangle(1, 1, 0, 0));
    GraphConstants.setOpaque(maskAttributes, true);
    GraphConstants.setFont(maskAttributes, new Font("SansSerif", Font.PLAIN, 12));
  }

  @Override
  public T getObject()
  {
    return getUserObject();
  }
}
