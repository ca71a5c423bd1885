package de.galbevo.firstspirit.client.gui.relationgraph.action;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationGraph;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Action to show all unknown relations of a node.
 *
 */
public class ActionExpand<T> extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final transient RelationGraph<T> _graph;
  private final transient UnaryFunction<Boolean, List<T>> _enabledCallBack;
  private final transient List<T> _selection;

  /**
   * Creates the expand button.
   *
   * @param broker specialist broker for getting the correct label
   * @param graph graph for realizing the expand
   * @param enabledCallBack instance for evaluating the activation
   * @param selection only the first object is being used
   */
  public ActionExpand(final SpecialistsBroker broker, final RelationGraph<T> graph, final UnaryFunction<Boolean, List<T>> enabledCallBack, final List<T> selection) {
    // The label is resolved once, when the action is built.
    super(broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.relationgraph.feature.ActionExpand"));
    _graph = graph;
    _enabledCallBack = enabledCallBack;
    _selection = selection;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    // Expands only the first selected object, even if several are selected.
    _graph.expand(_selection.get(0));
  }

  @Override
  public boolean isEnabled() {
    // Unlike the collapse action, selection size is left to the callback. It must reject an empty
    // selection, or get(0) throws here. The callback runs first and its result is unboxed, so it
    // must not return null.
    return _enabledCallBack.invoke(_selection) &&
           _graph.canExpand(_selection.get(0));
  }
}
