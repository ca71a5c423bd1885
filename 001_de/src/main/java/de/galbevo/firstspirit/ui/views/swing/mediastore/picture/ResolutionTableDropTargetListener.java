/*
 * Lets a user drop a single image onto a row of the resolution table so that it is uploaded for
 * that row's Resolution. While dragging, dragEnter screens the offered data, dragOver selects the
 * row under the cursor and moves a translucent overlay onto it, and dragExit and drop hide that
 * overlay again. On drop, the hovered row's Resolution and the dropped files go to
 * handleFileDropEvent, which filters the files and passes exactly one of them to the
 * PictureUploadHandler.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.picture;

import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.agency.UILockAgent;
import de.galbevo.firstspirit.client.DragAndDropFunctions;
import de.galbevo.firstspirit.client.GuiHostDragAndDropFunctions;
import de.galbevo.firstspirit.client.datatransfer.DndHelper;
import de.galbevo.firstspirit.client.datatransfer.DragInfo;
import de.galbevo.firstspirit.client.datatransfer.DropTargetDecorator;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.MediaDndUtil;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.views.ViewContext;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.List;

import javax.swing.SwingUtilities;

class ResolutionTableDropTargetListener implements DropTargetListener {

  private final ViewContext _context;
  private final PictureUploadHandler _uploadHandler;
  private final FsTable _table;
  /**
   * Created lazily by getDecorator on first use and then reused by every later drag callback.
   */
  private DropTargetDecorator _decorator;

  ResolutionTableDropTargetListener(ViewContext context, PictureUploadHandler uploadHandler, FsTable table) {
    _context = context;
    _uploadHandler = uploadHandler;
    _table = table;
  }

  @Override
  public void dragEnter(DropTargetDragEvent dtde) {
    DropTargetDecorator decorator = getDecorator();
    decorator.setLocation(dtde.getLocation());
    decorator.setVisible(true);
    final Transferable transferable = dtde.getTransferable();
    if (OsUtil.isAnyMac()) {
      // on the mac only the offered data flavors are checked, not the count
      if (TransferUtil.isDataFlavorSupported(transferable, DndHelper.IMAGE_DATA_FLAVOR)
          || TransferUtil.isDataFlavorSupported(transferable, DndHelper.FILE_LIST_DATA_FLAVOR)
          || TransferUtil.isDataFlavorSupported(transferable, DndHelper.URI_LIST_DATA_FLAVOR)) {
        dtde.acceptDrag(DnDConstants.ACTION_COPY);
      } else {
        dtde.rejectDrag();
      }
    } else {
      // On other platforms the drag is rejected unless the estimated item count is exactly one; a
      // count of one leaves the drag as it is, with no explicit accept here.
      final int estimatedCount = MediaDndUtil.getEstimatedTransferableCount(transferable);
      if (estimatedCount != 1) {
        dtde.rejectDrag();
      }
    }
  }

  @Override
  public void dragOver(DropTargetDragEvent dtde) {
    int row = _table.rowAtPoint(dtde.getLocation());
    DropTargetDecorator decorator = getDecorator();
    if (row != -1) {
      _table.getSelectionModel().setSelectionInterval(row, row);
      // Assumes every row has the same height, so the overlay lands at row × rowHeight: row 3 at
      // height 20 places it at y = 60.
      int newY = _table.getRowHeight() * row;
      decorator.setLocation(0, newY);
      dtde.acceptDrag(DnDConstants.ACTION_COPY);
    } else {
      dtde.rejectDrag();
    }
    // The overlay shows only while the cursor is over a row and is hidden over empty table area.
    decorator.setVisible(row != -1);
  }

  @Override
  public void dropActionChanged(DropTargetDragEvent dtde) {

  }

  @Override
  public void dragExit(DropTargetEvent dte) {
    getDecorator().setVisible(false);
  }

  @Override
  public void drop(DropTargetDropEvent dtde) {
    getDecorator().setVisible(false);
    DragInfo.saveDisposeDragImageHandler();

    int row = _table.rowAtPoint(dtde.getLocation());
    // A drop outside any row, such as below the last row, does nothing.
    if (row == -1) {
      return;
    }
    UILockAgent lockAgent = _context.requireSpecialist(UILockAgent.TYPE);
    // The drop is accepted and processed only once the UI lock is obtained; otherwise the method
    // returns without accepting.
    if (lockAgent.lock()) {
      // Column -1 is not a shown column; the cast expects the model to answer it with the row's
      // Resolution, as the default branch of ResolutionTableModel.getValueAt does.
      final Resolution resolution = (Resolution) _table.getValueAt(row, -1);

      dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
      final Transferable transferable = dtde.getTransferable();
      handleFileDropEvent(resolution, transferable);
    }
  }

  private void handleFileDropEvent(Resolution resolution, Transferable transferable) {
    List<EnhancedFile> files = MediaDndUtil.getTransferable(transferable);
    DragAndDropFunctions dragAndDropFunctions = GuiHostDragAndDropFunctions.getInstance(_context);
    // The media filter may change the list, so the size check below runs on the filtered result.
    files = dragAndDropFunctions.processMediaFilter(SwingUtilities.getWindowAncestor(_table), files);

    // Only a single non-null file is uploaded; an empty list or several files end the drop without
    // any upload.
    if (files.size() == 1) {
      final EnhancedFile file = files.get(0);
      if (file != null) {
        _uploadHandler.uploadPicture(resolution, file);
      }
    }
  }

  private DropTargetDecorator getDecorator() {
    if (_decorator == null) {
      _decorator = DropTargetDecorator.createDragOverDecorator(
          _table, null);
      _decorator.setAlphaOverlay(0.9f);
    }
    return _decorator;
  }

}
