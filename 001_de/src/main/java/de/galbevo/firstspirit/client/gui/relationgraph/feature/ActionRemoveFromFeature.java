/*
 * Removes the selected nodes' elements from the active feature. Both actionPerformed and isEnabled
 * use the private canRemove test, so the enabled state and the set of removed elements always
 * agree. Elements of the nodes that pass are sent in one remove-from-feature event through the
 * action processor.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.feature;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.gui.navigation.ppool.transport.FeatureTransportEvents;
import de.galbevo.firstspirit.feature.FeatureModel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Removes the selected item from the feature.
 */
public class ActionRemoveFromFeature extends AbstractAction {
  private static final long serialVersionUID = 1L;

  private final transient FeatureRelationModel _model;
  private final transient ActionProcessor _processor;
  private final transient List<FeatureNode> _selection;

  public ActionRemoveFromFeature(final FeatureRelationModel model, final ActionProcessor processor,
                                 final List<FeatureNode> selection) {
    super(model.getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.relationgraph.feature.ActionRemoveFromFeature"));
    _model = model;
    _processor = processor;
    _selection = selection;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    final List<IDProvider> elements = new ArrayList<>();

    for (final FeatureNode node : _selection) {
      // canRemove is the same test isEnabled uses.
      if (canRemove(node)) {
        // For reference nodes this may load the element lazily, and a null result is skipped.
        final IDProvider element = node.getElement();
        if (element != null) {
          elements.add(element);
        }
      }
    }

    // Unlike the add-references action, this list is not deduplicated.
    _processor.process(FeatureTransportEvents.removeFromFeature(elements));
  }

  @Override
  public boolean isEnabled() {
    for (final FeatureNode node : _selection) {
      if (canRemove(node)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Only reference nodes can be removed, and only when the reference is transportable and not
   * reported missing, which means the element is already in the feature. The root node has no
   * reference and so is never removable.
   */
  private boolean canRemove(FeatureNode node) {
    final FeatureModel.FeatureReference<?> ref = node.getReference();
    return (ref != null && ref.isTransportable() && !_model.isMissingReference(node));
  }
}
