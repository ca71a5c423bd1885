package de.galbevo.firstspirit.client.gui.relationgraph.ppool;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.client.gui.relationgraph.Relation;

/**
 * Directed edge: equality and hash include direction, so source to target differs from target to
 * source.
 */
public class PackagePoolRelation implements Relation<PackagePoolNode>
{
  private final PackagePoolNode _source;
  private final PackagePoolNode _target;

  public PackagePoolRelation(final PackagePoolNode source, final PackagePoolNode target)
  {
    _source = source;
    _target = target;
  }

  public PackagePoolNode getSource()
  {
    return _source;
  }

  public PackagePoolNode getTarget()
  {
    return _target;
  }

  /**
   * Two relations between equal nodes are the same edge.
   */
  public boolean equals(Object obj)
  {
    // Source and target must not be null; they are called directly.
    return obj instanceof PackagePoolRelation
            && _source.equals(((PackagePoolRelation) obj).getSource())
            && _target.equals(((PackagePoolRelation) obj).getTarget());
  }

  public int hashCode()
  {
    // Built from the same fields as equals, in the same order.
    return new HashCodeBuilder(3125)
            .append(_source)
            .append(_target)
            .toHashCode();
  }
}
