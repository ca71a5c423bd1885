/*
 * Wraps the data items of a transfer provider in an AWT Transferable for drag-and-drop and the
 * clipboard. The constructor copies the provider's items and builds an ordered flavor set: the
 * primary store-element flavor, one flavor per item class, this transferable's own flavor,
 * external flavors and plain text. On macOS a URI-list flavor replaces the file-list flavor.
 * getTransferData uses the flavor to choose what to return: the item list, the transferable
 * itself, a file or URI list through a file-based exporter, a text string or a decoded image. The
 * last exporter it creates is kept for getDragExporter.
 */
package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.io.Disposable;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaElement;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.client.datatransfer.DndHelper;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferTypeImpl;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StoreElementTransferable<T extends StoreElement> implements FsTransferable<T> {

  private static final Class<?> LOGGER = StoreElementTransferable.class;

  /**
   * Fetched once when the class loads; the static isPrimaryDataFlavor compares against it without
   * needing an instance.
   */
  static final TransferTypeImpl<StoreElement> PRIMARY = TransferAgentImpl.get().getPrimaryType();

  private Set<DataFlavor> _dataFlavors;
  /**
   * Maps each item class to its flavor; isSecondaryDataFlavor matches a flavor either by its
   * representation class as a key or by the flavor as a value.
   */
  private Map<Class<?>, DataFlavor> _secondaryDataFlavors;
  /**
   * Items in provider order; removeTransferItem shrinks it, and getTransferDataAsList returns a
   * fresh copy of it on each call.
   */
  private final LinkedList<TransferDataItem<? extends T>> _dataItems = new LinkedList<>();

  /**
   * Stays null until a file-list or URI-list flavor is requested; each such request replaces it.
   */
  private DragExporter _dragExporter;

  /**
   * Kept so that copy() can build a new instance from the provider's items.
   */
  private final TransferDataProvider<T> _transferDataProvider;

  public StoreElementTransferable(final TransferDataProvider<T> transferDataProvider) {
    this._transferDataProvider = transferDataProvider;
    // The items must be filled in before createDataFlavors runs, because it reads _dataItems to
    // find the external flavors.
    _dataItems.addAll(transferDataProvider.getTransferableDataItems());
    createDataFlavors(TransferUtil.determineTransferTypes((Iterable) _dataItems));
  }

  /**
   * Creates data flavors of the secondary data objects.
   *
   * @param representationClass the classes of the secondary data objects.
   */
  private void createDataFlavors(final Iterable<Class<? extends StoreElement>> representationClass) {
    // A LinkedHashSet keeps insertion order, so getTransferDataFlavors lists the primary flavor
    // first, and a flavor shared by two classes appears only once.
    _dataFlavors = new LinkedHashSet<>();
    _secondaryDataFlavors = new HashMap<>();
    _dataFlavors.add(PRIMARY.getDataFlavor());

    for (final Class<? extends StoreElement> clazz : representationClass) {
      // Items whose class could not be determined add no secondary flavor.
      if (clazz == null) {
        continue;
      }

      final TransferAgentImpl transferAgent = TransferAgentImpl.get();
      final TransferTypeImpl<?> type;
      // Media element classes get a media transfer type; every other class gets a generic type
      // keyed by that class.
      if (MediaElement.class.isAssignableFrom(clazz)) {
        type = transferAgent.getMediaType(clazz.asSubclass(MediaElement.class));
      } else {
        type = transferAgent.getFsType(clazz, clazz);
      }

      final DataFlavor flavor = type.getDataFlavor();
      _secondaryDataFlavors.put(clazz, flavor);
      _dataFlavors.add(flavor);
    }

    _dataFlavors.add(FS_DATA_FLAVOR);

    _dataFlavors.addAll(TransferUtil.determineExternalFlavors(_dataItems));
    _dataFlavors.add(TransferAgentImpl.get().getPlainTextType().getDataFlavor());

    // This runs after the external flavors are added, so a file-list flavor they contributed is
    // dropped again on macOS.
    if (OsUtil.isMacOSX()) {
      _dataFlavors.add(UriList.URI_LIST_DATA_FLAVOR_MAC);
      _dataFlavors.remove(DndHelper.FILE_LIST_DATA_FLAVOR);
    }
  }

  @Override
  public DataFlavor[] getTransferDataFlavors() {
    return _dataFlavors.toArray(new DataFlavor[_dataFlavors.size()]);
  }

  /**
   * Returns whether a flavor is a default flavor.
   *
   * @return true, if the flavor is a default one, else false.
   */
  public static boolean isPrimaryDataFlavor(final DataFlavor flavor) {
    return PRIMARY.getDataFlavor().equals(flavor);
  }

  /**
   * Returns whether a flavor is a secondary flavor.
   *
   * @param flavor the flavor to check
   *
   * @return true, if the flavor is a secondary one, else false.
   */
  public boolean isSecondaryDataFlavor(final DataFlavor flavor) {
    // Matching by representation class also accepts a flavor instance that is not in the map but
    // carries a mapped class.
    return _secondaryDataFlavors.containsKey(flavor.getRepresentationClass()) || _secondaryDataFlavors.containsValue(flavor);
  }

  @Override
  public boolean isDataFlavorSupported(final DataFlavor flavor) {
    return _dataFlavors.contains(flavor);
  }

  /**
   * Returns the flavored StoreElements/TransferDataItems or the transferable itself, according to the accepted data flavor of the target.
   *
   * @param flavor the flavor for the transferable data.
   *
   * @return the transferable itself or flavored transfer data.
   *
   * @throws UnsupportedFlavorException If the requested flavor is not supported
   *
   * @throws IOException                If IO is not possible
   */
  @Override
  public Object getTransferData(final DataFlavor flavor)
      throws UnsupportedFlavorException, IOException {
    if (Logging.isTraceEnabled(LOGGER)) {
      Logging.logTrace("====> DropTarget requested/accepts DataFlavor: " + flavor, LOGGER);
    }

    if (isDataFlavorSupported(flavor)) {
      // Returning the transferable itself lets a receiver inside the application use copy, removal
      // and the exporter.
      if (FS_DATA_FLAVOR.equals(flavor)) {
        return this;
      }

      // The same item list is fetched for every flavor; the flavor only decides which
      // representation is built from it.
      final List<TransferDataItem<T>> dataItems = getTransferDataAsList(flavor);

      if (isPrimaryDataFlavor(flavor) || isSecondaryDataFlavor(flavor)) {
        // An empty or null list falls through to the image check and ends in
        // UnsupportedFlavorException.
        if (dataItems != null && !dataItems.isEmpty()) {
          return dataItems;
        }
      } else if (flavor.isMimeTypeEqual(UriList.URI_LIST_DATA_FLAVOR_MAC)) {
        return null;
      } else if (flavor.isFlavorJavaFileListType()) {

        // A new exporter replaces any earlier one, so getDragExporter reports the one built for
        // the latest file or URI request.
        _dragExporter = new FileBasedDragExporter(dataItems);
        return _dragExporter.getFileList();
      } else if (flavor.isMimeTypeEqual("text/uri-list;class=java.lang.String")) {
        _dragExporter = new FileBasedDragExporter(dataItems);
        return _dragExporter.getUriList().toString();
      } else if ((TransferUtil.isAnyTextFlavor(flavor) || flavor.isFlavorTextType()
          || DataFlavor.stringFlavor.equals(flavor))
          && dataItems != null && dataItems.size() == 1) {
        // Text is produced only for exactly one item; with two or more items this branch is
        // skipped and the call ends in the exception below.
        final TransferDataItem<T> tTransferDataItem = dataItems.get(0);
        final T data = tTransferDataItem.getData();
        if (data.getClass().isAssignableFrom(String.class)) {
          return data;
        } else {
          // Prefers the item's header and falls back to the element's String.valueOf form when the
          // header is null.
          final String header = tTransferDataItem.getHeader();
          return header != null ? header : String.valueOf(data);
        }
      }

      // An image is produced only for a single Media item whose stream decodes to a non-null
      // image.
      if (flavor.equals(DndHelper.IMAGE_DATA_FLAVOR)) {
        if (dataItems != null && dataItems.size() == 1) {
          final TransferDataItem<T> dataItem = dataItems.get(0);
          final T data = dataItems.get(0).getData();

          final Class<? extends StoreElement> clazz = data.getClass();

          if (Media.class.isAssignableFrom(clazz)) {
            InputStream inputStream = null;
            try {
              inputStream = dataItem.getInputStream();
              final BufferedImage bufferedImage = ImageUtil.loadImageFromStream(inputStream);
              if (bufferedImage != null) {
                return bufferedImage;
              }
            } finally {
              // Closes the stream whether or not decoding succeeded or threw.
              IoUtil.safeClose(inputStream);
            }
          }
        }
      }
    }

    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("No TransferableDataItem(s) available for flavor (" + flavor.toString() + ')', LOGGER);
    }

    // Reached when the flavor is unsupported or when no representation fits the items.
    throw new UnsupportedFlavorException(flavor);
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<TransferDataItem<T>> getTransferDataAsList(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    if (isDataFlavorSupported(flavor)) {
      if (_dataItems != null) {
        // Each call builds a new list, so callers can change it without touching _dataItems; the
        // unchecked cast is needed because items hold subtypes of T.
        final List<TransferDataItem<T>> dataItems = new LinkedList<>();

        for (final TransferDataItem<? extends T> item : _dataItems) {
          final TransferDataItem<T> dataItem = (TransferDataItem<T>) item;
          dataItems.add(dataItem);
        }

        return dataItems;
      }
    } else {
      throw new UnsupportedFlavorException(flavor);
    }
    throw new IllegalStateException("No transferdata available for flavor (" + flavor.toString() + ")");
  }

  @Override
  public DragExporter getDragExporter() {
    return _dragExporter;
  }

  @Override
  public void removeTransferItem(final TransferDataItem<T> dataItem) {
    // Removal does not recompute the flavors, so they still reflect the items present at
    // construction.
    _dataItems.remove(dataItem);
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
    // The copy asks the provider for its items again and starts without an exporter, so it need
    // not match this instance after removals.
    return new StoreElementTransferable<>(_transferDataProvider);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof StoreElementTransferable)) {
      return false;
    }

    final StoreElementTransferable<?> that = (StoreElementTransferable<?>) o;

    // Equality covers flavors, items and the secondary map; the provider and the exporter are
    // ignored, matching the fields used in hashCode.
    if (!NullSafe.equal(_dataFlavors, that._dataFlavors)) {
      return false;
    }
    if (!NullSafe.equal(_dataItems, that._dataItems)) {
      return false;
    }
    if (!NullSafe.equal(_secondaryDataFlavors, that._secondaryDataFlavors)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = _dataFlavors != null ? _dataFlavors.hashCode() : 0;
    result = 31 * result + (_secondaryDataFlavors != null ? _secondaryDataFlavors.hashCode() : 0);
    result = 31 * result + (_dataItems != null ? _dataItems.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("StoreElementTransferable");
    sb.append("{_dataItems=\n");
    for (final TransferDataItem<? extends T> dataItem : _dataItems) {
      // Items are appended one after another, each preceded by a tab, with no separator between
      // them.
      sb.append("\tdataItem=").append(dataItem);
    }
    sb.append('}');
    return sb.toString();
  }
}
