package de.galbevo.firstspirit.client.gui.relationgraph.action;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationGraph;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Action to hide relations of a node again.
 *
 */
public class ActionCollapse<T> extends AbstractAction {

  private static final long serialVersionUID = 1L;

  /**
   * Transient because the graph and the selection can't be serialized. A deserialized action would
   * have null here, so it is only for use within the session.
   */
  private final transient RelationGraph<T> _graph;
  private final transient List<T> _selection;

  /**
   * Creates the collapse button.
   *
   * @param broker specialist broker for getting the correct label
   * @param graph graph for realizing the collapse
   * @param selection only the first object is being used
   */
  public ActionCollapse(final SpecialistsBroker broker, final RelationGraph<T> graph, final List<T> selection) {
    // The label is resolved once, when the action is built, with the localization specialist.
    super(broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.relationgraph.feature.ActionCollapse"));
    _graph = graph;
    _selection = selection;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    // Acts only on the first selected object; isEnabled() ensures it is the only one.
    _graph.collapse(_selection.get(0));
  }

  @Override
  public boolean isEnabled() {
    // Enabled only for exactly one selected object whose relations are expanded. An empty
    // selection is rejected before get(0) is reached.
    return _selection.size() == 1 &&
           _graph.isExpanded(_selection.get(0));
  }
}
