/*
 * Handles mouse input on the media folder grid. It tracks which cell the pointer is over so the
 * renderers can draw a rollover state. A single click can open an inline preview or display an
 * element, and a popup trigger opens the context menu. The rollover position lives in two fields
 * that mouseMoved and mouseExited keep in step with every renderer, and only cells whose state
 * changed are repainted. Clicks and context menus find the element under the pointer through the
 * grid's rowAtPoint, columnAtPoint and getDataAt, falling back to the shown folder over empty
 * space.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import de.galbevo.common.base.control.selection.SelectionEvents;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.MediaPreviewOperation;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.control.GuiStoreElementContextMenuHandler;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.JavaClientDisplayElementConfigurator;
import de.galbevo.firstspirit.ui.operations.OperationSetupException;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.ViewContext;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.SwingUtilities;

class GridMouseListener extends MouseAdapter {

  /**
   * Folder whose contents the grid shows; it is set as the preview source and is the element used
   * when a context menu opens over empty space.
   */
  private final MediaFolder _mediaFolder;
  /**
   * Supplies the operation, language, UI store and action event agents that every handler here
   * looks up on demand.
   */
  private final ViewContext _context;
  private final MediaFolderElementsView _grid;

  /**
   * Cell currently marked as rollover, or -1 in both fields when the pointer is over no cell;
   * repaint ignores -1, so the first move after construction or exit repaints only the new cell.
   */
  private int _rolloverRow;
  private int _rolloverColumn;

  GridMouseListener(MediaFolder mediaFolder, ViewContext context, MediaFolderElementsView grid) {
    _mediaFolder = mediaFolder;
    _context = context;
    _grid = grid;
    _rolloverRow = -1;
    _rolloverColumn = -1;
  }


  @Override
  public void mouseMoved(MouseEvent e) {
    int row = _grid.rowAtPoint(e.getPoint());
    int column = _grid.columnAtPoint(e.getPoint());
    // On a cell change both the new and the previous cell are repainted, so the old highlight is
    // erased; e.g. moving from (0,1) to (0,2) repaints (0,2), then (0,1), and stores (0,2).
    if (row != _rolloverRow || column != _rolloverColumn) {
      for (MediaFolderTableRenderer renderer : _grid.cellRenderer()) {
        renderer.setRolloverCell(row, column);
      }
      repaint(row, column);
      repaint(_rolloverRow, _rolloverColumn);
      _rolloverRow = row;
      _rolloverColumn = column;
    } else {
      // Moves inside the same cell still repaint it, while the renderers' rollover cell stays as
      // it was.
      repaint(row, column);
    }
  }

  @Override
  public void mouseClicked(final MouseEvent e) {
    final int row = _grid.rowAtPoint(e.getPoint());
    final int column = _grid.columnAtPoint(e.getPoint());
    // Clicks on space outside any cell are ignored.
    if (row == -1 || column == -1) {
      return;
    }

    final Object data = _grid.getDataAt(row, column);

    // Only single clicks on store elements go on; double clicks and cells without a store element
    // stop here.
    if(!(data instanceof IDProvider) || e.getClickCount() != 1) {
      return;
    }

    final IDProvider element = (IDProvider) data;

    // A left click opens an inline preview only if it lands on the preview icon of a media cell
    // and the client expects that media to preview inline; any other left click does nothing here.
    if (SwingUtilities.isLeftMouseButton(e)
        && element instanceof Media
        && isRolloverPreview(row, column, e)
        && ClientUtil.isProbablyInlinePreview(_context, (Media) element)) {
      final MediaPreviewOperation operation =
          _context.requireSpecialist(OperationAgent.TYPE)
          .getOperation(MediaPreviewOperation.TYPE);
      // If no preview operation is available, the click is dropped.
      if (operation != null) {
        operation.configureFrom(e);
        operation.setSource(_mediaFolder);
        operation.setLanguage(_context.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage());
        // The preview is shown for the master language, limited to the application tab, with the
        // shown folder as its source.
        operation.setApplicationTabOnly(true);
        operation.perform((Media) element);
      }
    } else if (SwingUtilities.isMiddleMouseButton(e)) {
      final OperationAgent operationAgent = _context.requireSpecialist(OperationAgent.TYPE);
      final DisplayElementOperation operation =
          operationAgent.getOperation(DisplayElementOperation.TYPE);
      if (operation != null) {
        final JavaClientDisplayElementConfigurator configurator =
            operation.getConfigurator(JavaClientDisplayElementConfigurator.class);
        configurator.configureFrom(e);
        try {
          operation.perform(element);
        } catch (final OperationSetupException operationSetupError) {
          final RequestOperation request =
              Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));
          request.setKind(RequestOperation.Kind.ERROR);
          request.perform(operationSetupError.getLocalizedMessage());
        }
      }
    }
  }

  /**
   * Press and release are both checked because platforms differ in which of the two is the popup
   * trigger.
   */
  @Override
  public void mousePressed(MouseEvent e) {
    if (e.isPopupTrigger()) {
      openContextMenu(e);
    }
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    if (e.isPopupTrigger()) {
      openContextMenu(e);
    }
  }

  /**
   * Sets a context-menu selection, then opens the menu at the event point. If no grid data is
   * selected, the element under the pointer alone forms the selection. Otherwise it is built from
   * the selected store elements that have a UI counterpart, with the element under the pointer
   * passed alongside. When that element has no UI counterpart, the event is consumed and no menu
   * opens.
   */
  private void openContextMenu(MouseEvent e) {
    IDProvider element = getElementForLocation(e.getPoint());
    UIStoreAgent uiStoreAgent = _context.requireSpecialist(UIStoreAgent.TYPE);
    GuiStoreElement guiElement = uiStoreAgent.getUiElement(element);
    if (guiElement == null) {
      e.consume();
      return;
    }
    List<GuiStoreElement> guiElements = new ArrayList<>();
    final List<Object> selectedData = _grid.getSelectedData();
    if (!selectedData.isEmpty()) {
      for (Object o : selectedData) {
        if (o instanceof IDProvider) {
          IDProvider storeElement = (IDProvider) o;
          GuiStoreElement guiStoreElement = uiStoreAgent.getUiElement(storeElement);
          if (guiStoreElement != null) {
            guiElements.add(guiStoreElement);
          }
        }
      }
    } else {
      guiElements.add(guiElement);
    }
    final ActionEventsAgent actionEventsAgent = _context.requireSpecialist(ActionEventsAgent.TYPE);
    // The selection is processed before the open request, so the menu is opened after the
    // selection for it has been set.
    actionEventsAgent.process(SelectionEvents.select(new GuiStoreElementSelection(GuiStoreElementSelection.CONTEXT_MENU, guiElements, guiElement)), null);
    actionEventsAgent.process(GuiStoreElementContextMenuHandler.open(_grid.getComponent(), e.getX(), e.getY(), false), null);
  }

  /**
   * Returns the store element in the cell under the point, or the shown folder when the point is
   * outside any cell or the cell holds no store element.
   */
  private IDProvider getElementForLocation(Point point) {
    int row = _grid.rowAtPoint(point);
    int column = _grid.columnAtPoint(point);
    if (row != -1 && column != -1) {
      final Object object = _grid.getDataAt(row, column);
      if (object instanceof IDProvider) {
        return (IDProvider) object;
      }
    }
    return _mediaFolder;
  }

  /**
   * Tests whether the event point lies on the preview icon of the given cell, using the first
   * renderer that reports an icon size, and returns false if none does. Example: cell rectangle
   * (0,0,100,100), spacing 10 and a 16x16 icon give x = 100 - 5 - 16 - 2 = 77 and y = 0 + 5 + 2 =
   * 7, so the icon area is (77,7,16,16).
   */
  private boolean isRolloverPreview(int row, int column, MouseEvent e) {
    Rectangle cellRect = _grid.getCellRect(row, column, true);
    for (MediaFolderTableRenderer renderer : _grid.cellRenderer()) {
      final Dimension previewIconSize = renderer.getPreviewIconSize();
      if (previewIconSize != null) {
        // the preview icon sits in the top right corner of the cell
        final int x = (int) (cellRect.getMaxX() - _grid.getCellSpacing() / 2 - previewIconSize.width - 2d);
        final int y = cellRect.y + _grid.getCellSpacing() / 2 + 2;
        final Rectangle previewIcon = new Rectangle(x, y, previewIconSize.width, previewIconSize.height);
        return previewIcon.contains(e.getPoint());
      }
    }
    return false;
  }

  /**
   * Clears the rollover on every renderer and repaints only the cell that was highlighted.
   */
  @Override
  public void mouseExited(MouseEvent e) {
    for (MediaFolderTableRenderer renderer : _grid.cellRenderer()) {
      renderer.setRolloverCell(-1, -1);
    }
    repaint(_rolloverRow, _rolloverColumn);
    _rolloverRow = -1;
    _rolloverColumn = -1;
  }

  /**
   * Repaints only the given cell's rectangle; -1 in either coordinate means no cell and does
   * nothing.
   */
  protected void repaint(int row, int column) {
    if (row == -1 || column == -1) {
      return;
    }
    Rectangle cellRect = _grid.getCellRect(row, column, true);
    _grid.getComponent().repaint(cellRect);
  }

}
