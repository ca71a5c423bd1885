package de.galbevo.firstspirit.client.gui.relationgraph.ppool;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationActionHandler;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationGraph;
import de.galbevo.firstspirit.client.gui.relationgraph.action.ActionCollapse;
import de.galbevo.firstspirit.client.gui.relationgraph.action.ActionExpand;
import de.galbevo.firstspirit.client.gui.relationgraph.action.ActionShowElement;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;

/**
 * Graph actions for the package pool: selection goes to the model, the context menu offers show,
 * expand and collapse, and there are no toolbar actions.
 */
public class PackagePoolActionHandler implements RelationActionHandler<PackagePoolNode>
{
  private final RelationGraph<PackagePoolNode> _graph;
  private final PackagePoolRelationModel _model;
  private final ActionProcessor _processor;

  public PackagePoolActionHandler(final RelationGraph<PackagePoolNode> graph, final PackagePoolRelationModel model, final ActionProcessor processor)
  {
    _graph = graph;
    _model = model;
    _processor = processor;
  }

  @Override
  public void onSelect(List<PackagePoolNode> selection)
  {
    _model.setSelection(selection);
  }

  /**
   * An empty selection gives no menu.
   */
  @Override
  public Collection<Action> onContextMenu(final List<PackagePoolNode> selection)
  {
    if (selection.isEmpty())
      return null;
    // Menu order: show element, separator, expand, collapse.
    return Arrays.asList(new ActionShowElement(_model.getBroker(), _processor, selection),
                         RelationGraph.SEPARATOR_ACTION,
                         new ActionExpand<>(_model.getBroker(), _graph, new UnaryFunction<Boolean, List<PackagePoolNode>>()
                         {
                           @Override
                           public Boolean invoke(List<PackagePoolNode> selection)
                           {
                             // Expand applies only to exactly one node, and only while the model
                             // reports missing references for it.
                             return selection.size() == 1 && _model.hasMissingReferences(selection.get(0), true) != null;
                           }
                         }, selection),
                         new ActionCollapse<>(_model.getBroker(), _graph, selection));
  }

  @Override
  public Collection<Action> getToolbarActions()
  {
    // The package pool graph has no toolbar actions.
    return Collections.emptyList();
  }
}
