/*
 * Directed edge between two feature nodes. Equality and hash code are built from both endpoints,
 * so two relations match exactly when their sources and targets match under FeatureNode equality.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.feature;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.client.gui.relationgraph.Relation;

public class FeatureRelation implements Relation<FeatureNode> {
  private final FeatureNode _source;
  private final FeatureNode _target;

  public FeatureRelation(final FeatureNode source, final FeatureNode target) {
    _source = source;
    _target = target;
  }

  public FeatureNode getSource() {
    return _source;
  }

  public FeatureNode getTarget() {
    return _target;
  }

  public boolean equals(Object obj) {
    return obj instanceof FeatureRelation
            && _source.equals(((FeatureRelation) obj).getSource())
            && _target.equals(((FeatureRelation) obj).getTarget());
  }

  public int hashCode() {
    // The hash is seeded with a fixed value and combines the source and then the target in that
    // order.
    return new HashCodeBuilder(3123)
            .append(_source)
            .append(_target)
            .toHashCode();
  }
}
