/*
 * Connects user interaction in the feature relation graph to the relation model. A selection is
 * stored in the model, which restyles the graph. In BOTH sync mode, a single selected node is also
 * opened in the client. The context menu builds fresh actions bound to the current selection, and
 * the toolbar offers one sync-mode toggle.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.feature;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationActionHandler;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationGraph;
import de.galbevo.firstspirit.client.gui.relationgraph.action.ActionCollapse;
import de.galbevo.firstspirit.client.gui.relationgraph.action.ActionExpand;
import de.galbevo.firstspirit.client.gui.relationgraph.action.ActionShowElement;
import de.galbevo.firstspirit.feature.FeatureModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;

public class FeatureActionHandler implements RelationActionHandler<FeatureNode> {
  private final RelationGraph<FeatureNode> _graph;
  private final FeatureRelationModel _model;
  private final ActionProcessor _processor;

  public FeatureActionHandler(final RelationGraph<FeatureNode> graph, final FeatureRelationModel model,
                              final ActionProcessor processor) {
    _graph = graph;
    _model = model;
    _processor = processor;
  }

  @Override
  public void onSelect(List<FeatureNode> selection) {
    // This is stored before syncing so that the restyle triggered by setSelection shows the new
    // selection.
    _model.setSelection(selection);

    // Only a single selection in BOTH mode opens the element. GRAPH_FOLLOWS_EDITORIAL syncs only
    // the other way, through editorialModelChanged in the model.
    if (selection.size() == 1) {
      switch (_model.getSyncMode()) {
        case BOTH:
          final IDProvider element = selection.get(0).getElement();
          if (element != null) {
            ClientUtil.show(element).execute();
          }
          break;
        default:
          break;
      }
    }
  }

  @Override
  public Collection<Action> onContextMenu(final List<FeatureNode> selection) {
    if (!selection.isEmpty()) {
      // Menu order is add, remove and show, then the essential and optional reference actions,
      // then expand and collapse, with separator entries between the groups. Every action shares
      // the same selection list.
      return Arrays.asList(new ActionAddToFeature(_model, _processor, selection),
                           new ActionRemoveFromFeature(_model, _processor, selection),
                           new ActionShowElement(_model.getBroker(), _processor, selection),
                           RelationGraph.SEPARATOR_ACTION,
                           new ActionAddReferencesToFeature(_model, _processor, selection, FeatureModel.FeatureReferencesType.ESSENTIAL),
                           new ActionAddReferencesToFeature(_model, _processor, selection, FeatureModel.FeatureReferencesType.OPTIONAL),
                           RelationGraph.SEPARATOR_ACTION,
                           new ActionExpand<>(_model.getBroker(), _graph, new UnaryFunction<Boolean, List<FeatureNode>>() {
                             @Override
                             public Boolean invoke(List<FeatureNode> selection) {
                               // Expand is offered only for exactly one node for which the model
                               // reports some missing reference type when checking recursively,
                               // meaning a non-null result.
                               return selection.size() == 1 && _model.hasMissingReferences(selection.get(0), true) != null;
                             }
                           }, selection),
                           new ActionCollapse<>(_model.getBroker(), _graph, selection)
      );
    }

    // With an empty selection no menu actions are returned.
    return null;
  }

  @Override
  public Collection<Action> getToolbarActions() {
    return Arrays.<Action>asList(new ToggleSynModeToolbarAction(this, _model));
  }
}
