package de.galbevo.firstspirit.client.gui.relationgraph.ui.jgraph;

import de.galbevo.firstspirit.client.gui.relationgraph.RelationGroup;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphGroup;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;

import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.GraphConstants;

/**
 * Gruppenelement für den JGraph
 *
 */
class JGraphGroup<T> extends BasicVertex<RelationGroup<T>> implements GraphGroup<T>
{
  private static final long serialVersionUID = 1L;

  /**
   * Erstellt ein neue Gruppenelement für den Graphen.
   *
   * @param group Gruppe.
   */
  JGraphGroup(final RelationGroup<T> group)
  {
    super(group);

    final AttributeMap maskAttributes = getAttributes();

    GraphConstants.setAutoSize(maskAttributes, true);
    GraphConstants.setResize(maskAttributes, true);
    // Users cannot resize the group by hand; only auto-size changes it.
    GraphConstants.setSizeable(maskAttributes, false);
    // Starts at zero size; with auto-size and resize set, the bounds are computed from the
    // rendered content.
    GraphConstants.setBounds(maskAttributes, new Rectangle(0, 0, 0, 0));
    GraphConstants.setOpaque(maskAttributes, true);
    GraphConstants.setFont(maskAttributes, new Font("SansSerif", Font.PLAIN, 12));
    // The orange border and two-pixel line set groups apart from plain nodes.
    GraphConstants.setBorderColor(maskAttributes, Color.ORANGE);
    GraphConstants.setLineWidth(maskAttributes, 2);
  }

  @Override
  public RelationGroup<T> getGroup()
  {
    // Safe only as long as the constructor is the sole place the user object is set.
    return getUserObject();
  }
}
