/*
 * Turns a rubber-band rectangle drawn over the grid into a selection of the grid's data items.
 * Before the layer starts a rectangle it asks isRectSelectionValid, which allows one over empty
 * space, over a cell without data, or at a point outside the hit cell's rectangle. When the
 * rectangle is finished, handleRectangularSelection samples points inside it, collects each item
 * it touches, and sets these as the view's selection.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import de.galbevo.firstspirit.common.gui.RectangularSelectionLayerUI;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class GridRectSelectionHandler implements RectangularSelectionLayerUI.RectSelectionHandler {

  private MediaFolderElementsView _view;

  GridRectSelectionHandler(MediaFolderElementsView grid) {
    _view = grid;
  }

  @Override
  public int getSelectionCount() {
    return _view.getSelectedData().size();
  }

  @Override
  public boolean isRectSelectionValid(Point point) {
    int row = _view.rowAtPoint(point);
    int column = _view.columnAtPoint(point);
    if (row == -1 || column == -1 || _view.getDataAt(row, column) == null) {
      return true;
    } else {
      Rectangle cellRect = _view.getCellRect(row, column, false);
      return !cellRect.contains(point);
    }
  }

  @Override
  public void handleRectangularSelection(RectangularSelectionLayerUI.RectangularSelection selection) {
    // Half the cell spacing minus one serves as the inset from the rectangle's edges and as the
    // step past each cell found; a rectangle narrower or shorter than it selects nothing.
    final int spacing = _view.getCellSpacing() / 2 - 1;
    if (selection.width < spacing || selection.height < spacing) {
      return;
    }

    final List<Object> result = new ArrayList<>();

    // scan the selection in 2px steps, jumping past each newly found cell
    int y = (int) selection.getMinY() + spacing;
    // Example: spacing 10 gives an inset of 4. A scan at x=104 that hits a new cell spanning x 100
    // to 199 jumps to x=204. Because lastCellRect is reset on each step, the next row starts below
    // that cell only if the row's final step found a new cell; otherwise y moves down 2px.
    while (y < (selection.height + selection.y)) {
      Rectangle lastCellRect = null;

      int x = (int) selection.getMinX() + spacing;
      while (x < (selection.width + selection.x)) {
        lastCellRect = null;
        Point point = new Point(x, y);
        int row = _view.rowAtPoint(point);
        int col = _view.columnAtPoint(point);
        if (row >= 0 && col >= 0) {
          final Object object = _view.getDataAt(row, col);
          if (object != null) {
            // Items already collected are skipped by 2px, so each item appears once in the result.
            if (!result.contains(object)) {
              result.add(object);
              final Rectangle cellRect = _view.getCellRect(row, col, false);
              lastCellRect = cellRect;
              x = cellRect.x + cellRect.width + spacing;
            } else {
              x += 2;
            }
          } else {
            x += 2;
          }
        } else {
          x += 2;
        }
      }
      y = lastCellRect == null ? (y + 2) : (lastCellRect.y + lastCellRect.height + spacing);
    }

    // In single selection mode only the first item found in scan order, starting at the top left,
    // is kept.
    if (_view.isSingleSelectionMode() && result.size() > 1) {
      _view.setSelection(Collections.singletonList(result.get(0)));
    } else {
      _view.setSelection(result);
    }
    _view._requestFocusInWindow();
  }

  @Override
  public void rectSelectionActive(boolean active) {

  }

  /**
   * Points the handler at another view; later calls query and select in that view.
   */
  public void setView(MediaFolderElementsView view) {
    _view = view;
  }

}
