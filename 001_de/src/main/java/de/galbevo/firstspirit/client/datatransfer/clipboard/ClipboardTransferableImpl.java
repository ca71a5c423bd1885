/*
 * Wraps an FsTransferable so it can sit on the clipboard. Data-transfer calls go straight to the
 * wrapped object, while the item list and the presentation values (header, extract, thumbnail,
 * type icon, store type) are computed lazily from it and cached in fields. getAllTransferItems
 * builds the item cache that every presentation method reads, and removeTransferItem and dispose
 * change that cache in place. resetPresentation drops header, extract and thumbnail so they are
 * rebuilt on next access, but the type icon and store type stay cached. Equality and hash code
 * follow the wrapped object only.
 */
package de.galbevo.firstspirit.client.datatransfer.clipboard;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.Disposable;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.common.icons.StackedOverlayIcon;
import de.galbevo.firstspirit.client.datatransfer.io.DragExporter;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.ui.gadgets.swing.QuerySegmentTransferDataItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

public class ClipboardTransferableImpl<T extends FsTransferable<T>> implements ClipboardTransferable<T> {

  /**
   * Upper bound for getThumbnail: if five items have thumbnails, only the first three are stacked.
   */
  public static final int MAX_PREVIEW_IMAGES = 3;
  private T _delegate;
  private Store.Type _storeType;
  /**
   * Items gathered from all flavors; null or empty means the list is rebuilt on the next
   * getAllTransferItems call.
   */
  private List<TransferDataItem<T>> _transferItems;
  private String _header;
  private String _extract;
  private Icon _typeIcon;
  private Icon _thumb;

  ClipboardTransferableImpl(T transferable) {
    _delegate = transferable;
  }

  public static <T extends FsTransferable<T>> ClipboardTransferable<T> create(T transferable) {
    return new ClipboardTransferableImpl<T>(transferable);
  }

  @Override
  public Class<T> getTransferableType() {
    // Unchecked cast: the runtime class of the wrapped object is reported as T's class.
    return (Class<T>) _delegate.getClass();
  }

  @Override
  public T getPayload() {
    return _delegate;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ClipboardTransferableImpl)) return false;
    ClipboardTransferableImpl<?> that = (ClipboardTransferableImpl) o;
    // Two wrappers are equal when their wrapped objects are equal, so a wrapper made by copy()
    // equals its source.
    return _delegate.equals(that._delegate);
  }

  @Override
  public int hashCode() {
    return _delegate.hashCode();
  }

  @Override
  public void resetPresentation() {
    _thumb = null;
    _extract = null;
    _header = null;
  }

  @Override
  public DataFlavor[] getTransferDataFlavors() {
    return _delegate.getTransferDataFlavors();
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return _delegate.isDataFlavorSupported(flavor);
  }

  @Override
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    return _delegate.getTransferData(flavor);
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<TransferDataItem<T>> getTransferDataAsList(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    return _delegate.getTransferDataAsList(flavor);
  }

  @Override
  public DragExporter getDragExporter() {
    return _delegate.getDragExporter();
  }

  @Override
  public List<TransferDataItem<T>> getAllTransferItems() {
    // An empty cache is treated like a missing one, so a transferable with no items queries the
    // wrapped object again on every call.
    if (_transferItems == null || _transferItems.isEmpty()) {
      List<TransferDataItem<T>> result = new LinkedList<TransferDataItem<T>>();
      boolean containsHtmlFlavor = false;

      for (final DataFlavor dataFlavor : _delegate.getTransferDataFlavors()) {
        List<TransferDataItem<T>> transferDataAsList;
        try {
          // The catch clauses below do not handle this NullPointerException, so a null flavor ends
          // the whole method.
          if (dataFlavor == null) {
            throw new NullPointerException("Expected not null dataFlavor.");
          }
          transferDataAsList = _delegate.getTransferDataAsList(dataFlavor);
        } catch (UnsupportedFlavorException ignore) {
          transferDataAsList = null;
        } catch (IOException e) {
          transferDataAsList = null;
          Logging.logDebug("", e, ClipboardTransferableImpl.class);
        }

        if (transferDataAsList != null && !transferDataAsList.isEmpty()) {
          // A flavor's list is skipped only when every one of its items is already collected, as
          // when several flavors yield the same items.
          if (!result.containsAll(transferDataAsList)) {

            // The html flag is set only for a list that is actually added.
            if ("html".equals(dataFlavor.getSubType())) {
              containsHtmlFlavor = true;
            }

            result.addAll(transferDataAsList);
          }
        }
      }
      if (containsHtmlFlavor) {
        // The comparator puts text items of content type text/html after text items of other
        // types; Collections.sort is stable, so pairs that compare equal keep their order.
        Collections.sort(result, new ContentTypeTransferDataItemComparator<TransferDataItem<T>>("text/html"));
      }
      _transferItems = result;
    }
    // Callers get a read-only view, while items() hands out the cached list itself.
    return Collections.unmodifiableList(_transferItems);
  }


  /**
   * getExtract uses this count to choose between a count message and a joined list of extracts.
   */
  private int getCountExcludingQuerySegmentItem(List<TransferDataItem<T>> dataItems) {
    int result = 0;
    for (TransferDataItem<T> dataItem : dataItems) {
      if (!(dataItem instanceof QuerySegmentTransferDataItem)) {
        result++;
      }
    }
    return result;
  }

  public List<TransferDataItem<T>> items() {
    getAllTransferItems();
    return _transferItems;
  }


  @Override
  public void removeTransferItem(TransferDataItem<T> dataItem){
    // Builds the cache first so the item is also removed from it; the wrapped object is changed
    // only afterwards.
    if (_transferItems == null || _transferItems.isEmpty()  ) {
    getAllTransferItems();
    }
    _delegate.removeTransferItem(dataItem);
    _transferItems.remove(dataItem);
    // A dispose failure is logged at debug level and does not undo the removal.
    if (dataItem instanceof Disposable) {
      try {
        ((Disposable) dataItem).dispose();
      } catch (IOException e) {
        Logging.logDebug("Dispose failure.", e, getClass());
      }
    }
  }

  @Override
  public FsTransferable<T> copy() {
    // The new wrapper holds the same wrapped object with empty caches and equals this one.
    return new ClipboardTransferableImpl<T>(_delegate);
  }

  @findbugs.SuppressWarnings("REC_CATCH_EXCEPTION")
  @Override
  public Store.Type determineNearestStoreType() {
    if (_storeType != null) {
      return _storeType;
    }

    try {
      // Only the first item decides the store type; with no items, get(0) throws and the catch
      // returns null.
      final TransferDataItem<?> item = this.getAllTransferItems().get(0);
      final Object data = item.getData();
      if (data instanceof StoreElement) {
        _storeType = ((StoreElement) data).getStore().getType();
        return _storeType;
      } else {
        if (data instanceof GuiStoreElement) {
          final IDProvider storeElement = ((GuiStoreElement) data).getStoreElement();

          // A GUI element without a store element yields null and nothing is cached, so the lookup
          // runs again on the next call.
          if (storeElement != null) {
            final Store store = storeElement.getStore();
            _storeType = store.getType();
            return _storeType;
          } else {
            return null;
          }
        } else {
          // A null store type from the item is stored as is, which leaves the cache empty and
          // repeats the lookup on the next call.
          _storeType = item.getStoreType();
          return _storeType;
        }
      }
    } catch (Exception ignore) {
      return null;
    }
  }


  @Override
  public String getHeader() {
    if (_header == null) {
      final StringBuilder header = new StringBuilder();
      for (final TransferDataItem<T> item : getAllTransferItems()) {

        // Query segment items add nothing to the header: items a, b and a query segment give "a,
        // b".
        if (item instanceof QuerySegmentTransferDataItem) {
          continue;
        }

        if (header.length() > 0) {
          header.append(", ");
        }

        header.append(item.getHeader());
      }
      _header = header.toString();
    }
    return _header;
  }

  @Override
  public String getExtract() {
    if (_extract == null) {
      final StringBuilder extract = new StringBuilder();
      final GuiHost guiHost = LookUp.get(GuiHost.class);
      final int countExcludingQuerySegmentItem = getCountExcludingQuerySegmentItem(getAllTransferItems());
      // With a GuiHost and more than one non-query item, a localized count message replaces the
      // list; for items a, b and a query segment the count passed is 2.
      if (guiHost != null && countExcludingQuerySegmentItem > 1) {
        final String count = String.valueOf(countExcludingQuerySegmentItem);
        extract.append(guiHost.getResourceBundle().getMessage("fs-resource.fs.client.datatransfer." + "clipboard_FsClipboard_entries", new String[]{count}));
      } else {
        // Otherwise the extracts of all items, query segments included, are joined with commas.
        for (final TransferDataItem<T> dataItem : getAllTransferItems()) {
          if (extract.length() > 0) {
            extract.append(", ");
          }
          extract.append(dataItem.getExtract());
        }
      }
      _extract = extract.toString();
    }
    return _extract;
  }

  @Override
  public Icon getThumbnail() {
    if (_thumb == null) {
      final List<Icon> icons = new ArrayList<Icon>();
      final List<TransferDataItem<T>> allTransferItems = new ArrayList<TransferDataItem<T>>(getAllTransferItems());
      for (final TransferDataItem<T> item : allTransferItems) {
        final Icon thumbnail = item.getThumbnail();
        // Items without a thumbnail are skipped and do not count toward the limit.
        if (thumbnail == null) {
          continue;
        }

        icons.add(thumbnail);
        if (icons.size() == MAX_PREVIEW_IMAGES) {
          break;
        }
      }

      // If no item has a thumbnail the field stays null and the search repeats on each call.
      if (!icons.isEmpty()) {
        _thumb = new StackedOverlayIcon(icons.toArray(new Icon[icons.size()]));
      }
    }
    return _thumb;
  }

  @Override
  public Icon getTypeIcon() {
    if (_typeIcon == null) {
      final Store.Type storeType = determineNearestStoreType();
      final List<TransferDataItem<T>> allTransferItems = this.getAllTransferItems();
      if (!allTransferItems.isEmpty()) {
        // Several items with a known store type share the store's inverse icon; a single item, or
        // an unknown store type, uses the first item's own icon, and an empty list leaves the icon
        // null.
        if (storeType != null && allTransferItems.size() > 1) {
          final boolean inverse = true;
          _typeIcon = GUIResources.getStoreIcon(storeType, inverse);
        } else {
          final TransferDataItem<T> dataItem = allTransferItems.get(0);
          _typeIcon = dataItem.getTypeIcon();
        }
      }
    }
    return _typeIcon;
  }

  @Override
  public Icon getPreviewIcon() {
    return null;
  }

  @Override
  protected void finalize() throws Throwable {
    this.dispose();
    super.finalize();
  }

  @Override
  public void dispose() throws IOException {
    // Header, extract and store type are not reset here.
    _thumb = null;
    _typeIcon = null;

    if (_transferItems == null || _transferItems.isEmpty()) {
      return;
    }

    // Iterates a copy of the cache; an IOException from one item propagates, so later items are
    // not disposed and the cache is not cleared.
    final Iterable<TransferDataItem<T>> allTransferItems = new ArrayList<TransferDataItem<T>>(_transferItems);
    for (final TransferDataItem<T> dataItem : allTransferItems) {
      if (dataItem instanceof Disposable) {
        ((Disposable) dataItem).dispose();
      }
    }
    if (_transferItems != null) {
      _transferItems.clear();
    }
  }

  @Override
  public String toString() {
    return "ClipboardTransferableImpl{" +
            "_delegate=" + _delegate +
            ", _storeType=" + _storeType +
            ", _transferItems=" + _transferItems +
            ", _header='" + _header + '\'' +
            ", _extract='" + _extract + '\'' +
            ", _typeIcon=" + _typeIcon +
            ", _thumb=" + _thumb +
            '}';
  }
}
