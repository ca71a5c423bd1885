package de.galbevo.firstspirit.client.gui.relationgraph;

import java.util.Collection;
import java.util.List;

import javax.swing.Action;

/**
 * Interface for defining actions by a selection.
 */
public interface RelationActionHandler<T> {

  /**
   * A selection event has been reported.
   * @param selection list of selected objects
   */
  void onSelect(List<T> selection);

  /**
   * Build the actions to the specified selection.
   *
   * @param selection currently selected objects
   *
   * @return all actions with handlers for a specific selection
   */
  Collection<Action> onContextMenu(List<T> selection);

  /**
   * Returns a list of all toolbar actions.
   *
   * @return all actions that can be offered as toolbar actions
   */
  Collection<Action> getToolbarActions();

}
