/*
 * Adds to the active feature the elements that the selected nodes reference but that the feature
 * is still missing, for one reference type (essential or optional) fixed at construction.
 * actionPerformed asks the relation model for each selected node's missing references of that
 * type. It drops null elements and duplicates and sends everything in a single add-to-feature
 * event through the action processor. isEnabled asks the model the same question and enables the
 * action once any selected node has at least one missing reference of that type.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.feature;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.gui.navigation.ppool.transport.FeatureTransportEvents;
import de.galbevo.firstspirit.feature.FeatureModel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * This action adds the essential or optional feature references of all selected entities to the active feature.
 */
public class ActionAddReferencesToFeature extends AbstractAction {
  private static final long serialVersionUID = 1L;

  private final transient List<FeatureNode> _selection;
  private final transient FeatureRelationModel _model;
  private final FeatureModel.FeatureReferencesType _type;
  private final transient ActionProcessor _processor;

  public ActionAddReferencesToFeature(FeatureRelationModel model, ActionProcessor processor, List<FeatureNode> selection,
                                      FeatureModel.FeatureReferencesType type) {
    // The label key follows the type, and any type other than ESSENTIAL gets the optional label.
    super(model.getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage(type == FeatureModel.FeatureReferencesType.ESSENTIAL
                                                                                                       ? "fs-resource.fs.client.gui.relationgraph.feature.ActionAddReferencesToFeature_Essential"
                                                                                                       : "fs-resource.fs.client.gui.relationgraph.feature.ActionAddReferencesToFeature_Optional"));
    _model = model;
    _processor = processor;
    _selection = selection;
    _type = type;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    final List<IDProvider> elements = new ArrayList<>();

    for (final FeatureNode node : _selection) {
      // The model returns null when the node has no element or no feature creation model has
      // arrived yet, so such nodes add nothing.
      final Collection<FeatureModel.FeatureReference<?>> refs = _model.getMissingReferences(node, _type);
      if (refs != null) {
        for (FeatureModel.FeatureReference<?> ref : refs) {
          final IDProvider element = ref.getElement();
          if (element != null) {
            // Duplicates are removed with a linear contains check that keeps first-seen order. For
            // example, if two selected pages both miss the same image, the image is sent once.
            if (!elements.contains(element)) {
              elements.add(element);
            }
          }
        }
      }
    }

    // One event carries the elements of the whole selection.
    _processor.process(FeatureTransportEvents.addToFeature(elements));
  }

  @Override
  public boolean isEnabled() {
    for (final FeatureNode node : _selection) {
      final Collection<FeatureModel.FeatureReference<?>> missings
              = _model.getMissingReferences(node, _type);
      if (missings != null && !missings.isEmpty()) {
        return true;
      }
    }

    return false;
  }
}
