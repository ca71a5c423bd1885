package de.galbevo.firstspirit.client.gui.relationgraph.feature;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.relationgraph.content.AbstractContentRelationRenderer;
import de.galbevo.firstspirit.feature.FeatureModel;

/**
 * Renders feature nodes and marks, in their outgoing badge, nodes that have missing references.
 */
public class FeatureRelationRenderer extends AbstractContentRelationRenderer<FeatureNode> {
  private final FeatureRelationModel _model;

  public FeatureRelationRenderer(final SpecialistsBroker broker, final FeatureRelationModel model) {
    super(broker, model);
    _model = model;
  }

  @Override
  protected void updateIcon(final FeatureNode node) {
    // Every feature node gets the in-feature overlay on its icon.
    super.updateIcon(node, IconLibrary.getIcon("feature/overlay_in_feature"));
  }

  @Override
  protected void updateOutgoing(final FeatureNode node) {
    // Reference nodes are checked only for themselves, all others through their subtree.
    final FeatureModel.FeatureReferencesType missingType = _model.hasMissingReferences(node, node.getReference() == null);
    // No missing references hides the badge. Essential wins; any other type is shown as optional.
    // The colors are shared with FeatureRelationStyle so badge and edges match.
    if (missingType == null) {
      _outgoing.setVisible(false);
    } else {
      _outgoing.setVisible(true);
      if (missingType == FeatureModel.FeatureReferencesType.ESSENTIAL) {
        _outgoing.setIcon(IconLibrary.getIcon("feature/missing_essential"));
        _outgoing.setBackground(FeatureRelationStyle.COLOR_ESSENTIAL);
      } else {
        _outgoing.setIcon(IconLibrary.getIcon("feature/missing_optional"));
        _outgoing.setBackground(FeatureRelationStyle.COLOR_OPTIONAL);
      }
    }
  }
}
