package de.galbevo.firstspirit.client.tree;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.store.gui.ChildTreeModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * The tree of a store in the navigation.
 */
public class FSTree extends KeySelectionTree {

  private final ActionProcessor _processor;

  /** True if the tree shows the default access model of the store. */
  private final boolean _accessModel;

  public FSTree(final ChildTreeModel model, final SpecialistsBroker broker, final ActionProcessor processor, final boolean accessModel) {
    super(broker);
    _processor = processor;
    _accessModel = accessModel;
    setModel(model);
  }

  public ActionProcessor getActionProcessor() {
    return _processor;
  }

  public boolean isAccessModel() {
    return _accessModel;
  }

  /**
   * The paths selected in the selection model.
   */
  public List<TreePath> getModelSelectionPaths() {
    final TreePath[] paths = getSelectionModel().getSelectionPaths();
    return paths != null ? Arrays.asList(paths) : Collections.<TreePath>emptyList();
  }

  /**
   * After a drop into the tree: shows the selected path (the drop target) expanded.
   */
  public void updateTreePathOnDrop() {
    final TreePath path = getLeadSelectionPath();
    if (path != null) {
      if (!getModel().isLeaf(path.getLastPathComponent())) {
        expandPath(path);
      }
      scrollPathToVisible(path);
    }
    repaint();
  }
}
