/*
 * Decides whether a drag may be dropped on the media folder grid and carries out the drop.
 * acceptTransfer sorts the transfer by data flavour. For store-element data it checks the drop
 * against the drop target, which is the element under the pointer or else the shown folder.
 * consumeTransfer then hands internal media or media folder drags to the drop helper for that
 * target, or imports externalizable content into the shown folder. Internal drops end with a
 * refresh of the folder's UI node so the grid shows the result.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.client.datatransfer.DndHelper;
import de.galbevo.firstspirit.client.datatransfer.DragInfo;
import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
import de.galbevo.firstspirit.client.datatransfer.TransferDataHandlerAdapter;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.ui.views.ViewContext;

import java.awt.Point;
import java.util.List;

class GridTransferDataHandler extends TransferDataHandlerAdapter {

  private final MediaFolder _mediaFolder;
  private final ViewContext _context;
  private final MediaFolderElementsView _grid;

  GridTransferDataHandler(MediaFolder mediaFolder, ViewContext context, MediaFolderElementsView grid) {
    _mediaFolder = mediaFolder;
    _context = context;
    _grid = grid;
  }

  @Override
  public boolean acceptTransfer(TransferEvent transferEvent) {
    // drags within the grid may only be dropped onto another folder
    if (transferEvent.getDragOrigin() == _grid.getComponent()) {
      IDProvider target = getElementForLocation(transferEvent.getLocation());
      // A drag that starts in this grid is rejected unless the element under the pointer is a
      // folder other than the shown one, so items cannot be dropped onto media or onto the folder
      // they already sit in.
      if (!(target instanceof MediaFolder) || _mediaFolder.equals(target)) {
        transferEvent.reject();
        return false;
      }
    }

    // For store-element data the event is accepted with the drag's own action, and the return
    // value says whether that action is allowed for the dragged elements on the target.
    if (transferEvent.isDataFlavorSupported(FsTransferable.FS_DATA_FLAVOR)) {

      final List<TransferDataItem<IDProvider>> elements =
        IDProviderDndHelper.getInstance().getDraggedElements(transferEvent);

      final IDProvider target = getElementForLocation(transferEvent.getLocation());

      final int action = transferEvent.getAction();
      transferEvent.accept(action);
      return IDProviderDndHelper.isDropAllowed(_context, elements, target, action);

    } else if (IDProviderDndHelper.isInternalDataFlavor(transferEvent)) {

      final int action = transferEvent.getAction();
      final List<TransferDataItem<IDProvider>> elements =
        IDProviderDndHelper.getInstance().getDraggedElements(transferEvent);

      final IDProvider target = getElementForLocation(transferEvent.getLocation());
      transferEvent.accept(action);
      return IDProviderDndHelper.isDropAllowed(_context, elements, target, action);

    } else if (IDProviderDndHelper.isExternalizableDataFlavor(transferEvent)) {

      final int action = transferEvent.getAction();
      transferEvent.accept(action);
      return true;

    } else {
      // Any other flavour is rejected.
      transferEvent.reject();
      return false;
    }
  }

  @Override
  public boolean consumeTransfer(final TransferEvent transferEvent) {
    // A null event, or data matching neither case below, yields false.
    if (transferEvent != null) {
      // Only internal drags that carry media or media folder data are consumed here; other
      // internal drags fall through to the externalizable check.
      if (IDProviderDndHelper.isInternalDataFlavor(transferEvent) && (transferEvent.getTransferable()
        .isDataFlavorSupported(DndHelper.MEDIA_DATA_FLAVOR) ||
        transferEvent.getTransferable().isDataFlavorSupported(DndHelper.MEDIAFOLDER_DATA_FLAVOR))) {

        DragInfo.saveDisposeDragImageHandler();

        final List<TransferDataItem<IDProvider>> items =
          IDProviderDndHelper.getInstance().getDraggedElements(transferEvent);

        final IDProvider target = getElementForLocation(transferEvent.getLocation());

        // The drop is carried out with the drag's action against the element under the pointer, or
        // against the shown folder over empty space.
        IDProviderDndHelper.consumeDrop(_context, transferEvent.getAction(), items, target);

        // The shown folder's UI node is refreshed so the grid reflects moved or copied elements;
        // the refresh is skipped when the folder has no UI node.
        final GuiStoreElement uiElement = _context.requireSpecialist(UIStoreAgent.TYPE).getUiElement(_mediaFolder);
        if (uiElement != null) {
          uiElement.refresh();
        }
        return true;
      } else if (IDProviderDndHelper.isExternalizableDataFlavor(transferEvent)) {
        // External content goes into the shown folder's UI node, not into the element under the
        // pointer; without a UI node nothing is imported, yet true is still returned.
        final GuiStoreElement uiElement = _context.requireSpecialist(UIStoreAgent.TYPE).getUiElement(_mediaFolder);
        if (uiElement != null) {
          IDProviderDndHelper.consumeExternalDrop(transferEvent.getTransferable(), uiElement);
        }
        return true;
      }
    }
    return false;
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

}
