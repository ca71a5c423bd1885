/*
 * Adds the elements of the selected nodes to the active feature. It supplies the base
 * add-to-content action with canAdd as the per-node test. It also supplies execute, which wraps
 * the given elements in one add-to-feature event and hands it to the inherited action processor.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.feature;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.gui.navigation.ppool.transport.FeatureTransportEvents;
import de.galbevo.firstspirit.client.gui.relationgraph.content.AbstractAddToContentAction;
import de.galbevo.firstspirit.feature.FeatureModel;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;

import java.util.List;

/**
 * This action adds the selected elements to the active feature.
 */
public class ActionAddToFeature extends AbstractAddToContentAction<FeatureNode> {
  private static final long serialVersionUID = 1L;

  private final transient FeatureRelationModel _model;

  public ActionAddToFeature(FeatureRelationModel model, ActionProcessor processor, List<FeatureNode> selection) {
    super(model.getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.relationgraph.feature.ActionAddToFeature"),
          processor, selection);
    _model = model;
  }

  @Override
  protected void execute(List<IDProvider> elements) {
    _processor.process(FeatureTransportEvents.addToFeature(elements));
  }

  @Override
  protected boolean canAdd(FeatureNode node) {
    final FeatureModel.FeatureReference<?> ref = node.getReference();

    // A node qualifies only if the model reports it missing and it is either the root or has a
    // reference whose element is transportable. A child node built directly from an element, which
    // has no reference and is not the root, never qualifies.
    if (((ref != null && FeatureUtil.isTransportable(ref.getElement())) || node.isRoot())
        && _model.isMissingReference(node)) {
      return true;
    }

    return false;
  }
}
