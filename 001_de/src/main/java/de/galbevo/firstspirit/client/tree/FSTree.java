package de.galbevo.firstspirit.client.tree;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.RectangularSelectionLayerUI;
import de.galbevo.firstspirit.store.gui.ChildTreeModel;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * The tree of a store in the navigation; rows can also be selected by drawing a rectangle over them.
 */
public class FSTree extends KeySelectionTree implements RectangularSelectionLayerUI.RectSelectionHandler {

  private final ActionProcessor _processor;

  /** True if the tree shows the default access model of the store. */
  private final boolean _accessModel;

  private boolean _rectSelectionActive;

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
    // getSelectionPaths() gives null when nothing is selected, so callers get an empty list
    // instead; the list from Arrays.asList cannot grow or shrink.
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

  /**
   * A rectangle selection starts only beside the nodes, a press on a node starts a drag.
   */
  @Override
  public boolean isRectSelectionValid(final Point point) {
    // getRowForLocation gives -1 when the point is not on a node, so only such points start a
    // rectangle selection.
    return getRowForLocation(point.x, point.y) < 0;
  }

  /**
   * Selects the rows the rectangle touches.
   */
  @Override
  public void handleRectangularSelection(final RectangularSelectionLayerUI.RectangularSelection rectangle) {
    final List<TreePath> paths = new ArrayList<TreePath>();
    // getRowBounds can be null for a row that is not laid out; such rows are skipped.
    for (int row = 0; row < getRowCount(); row++) {
      final Rectangle bounds = getRowBounds(row);
      // Only the vertical overlap counts, with both edges inclusive. A row from y 20 to 36 and a
      // rectangle from y 30 to 80 overlap, so that row is selected whatever the x positions.
      if (bounds != null && bounds.getMaxY() >= rectangle.getMinY() && bounds.getMinY() <= rectangle.getMaxY()) {
        paths.add(getPathForRow(row));
      }
    }
    // This replaces the previous selection; a rectangle touching no row clears it.
    setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
  }

  @Override
  public void rectSelectionActive(final boolean active) {
    _rectSelectionActive = active;
  }

  public boolean isRectSelectionActive() {
    return _rectSelectionActive;
  }
}
