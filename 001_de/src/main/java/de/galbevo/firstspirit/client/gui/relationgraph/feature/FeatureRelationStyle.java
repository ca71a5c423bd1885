package de.galbevo.firstspirit.client.gui.relationgraph.feature;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.relationgraph.Relation;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationStyle;
import de.galbevo.firstspirit.feature.FeatureModel;

import java.awt.Color;

/**
 * Edge styling: red for missing essential, amber for missing optional references, light gray
 * otherwise, dashed for hierarchy edges.
 */
public class FeatureRelationStyle implements RelationStyle<FeatureNode> {
  public static final Color COLOR_ESSENTIAL = new Color(0xB51212);
  public static final Color COLOR_OPTIONAL = new Color(0xE6B931);

  private final SpecialistsBroker _broker;
  private final FeatureRelationModel _model;

  public FeatureRelationStyle(final SpecialistsBroker broker, final FeatureRelationModel model) {
    _broker = broker;
    _model = model;
  }

  /**
   * Feature nodes have no tool tip.
   */
  @Override
  public String getToolTipText(final FeatureNode object) {
    return null;
  }

  @Override
  public Float getLineWidth(final Relation<FeatureNode> relation) {
    final FeatureNode target = relation.getTarget();
    final FeatureNode source = relation.getSource();
    // An edge is drawn 2 wide only if it touches a selected node and its target is a missing
    // reference. Null keeps the default width.
    if ((_model.isSelected(target) || _model.isSelected(source)) && _model.isMissingReference(target)) {
      return 2f;
    }
    return null;
  }

  @Override
  public Color getLineColor(final Relation<FeatureNode> relation) {
    final FeatureNode target = relation.getTarget();
    final FeatureModel.FeatureReference<?> reference = target.getReference();
    // The color follows the target's reference type. A target without a reference stays light
    // gray, even if it is reported missing.
    if (reference != null && _model.isMissingReference(target)) {
      // Any type other than essential is drawn amber.
      return reference.getType() == FeatureModel.FeatureReferencesType.ESSENTIAL ? COLOR_ESSENTIAL : COLOR_OPTIONAL;
    }
    return Color.LIGHT_GRAY;
  }

  @Override
  public float[] getLineDashPattern(final Relation<FeatureNode> relation) {
    // Nodes without a reference are child elements, so parent-to-child edges are dashed.
    if (relation.getTarget().getReference() == null) {
      return new float[]{2, 2};
    }
    // Null draws a solid line.
    return null;
  }
}
