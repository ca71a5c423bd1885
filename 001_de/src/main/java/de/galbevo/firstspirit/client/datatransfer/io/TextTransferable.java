/*
 * Exposes text data from a TransferDataProvider to AWT clipboard and drag-and-drop as a
 * Transferable, loading the provider's items lazily into a flavor-keyed map on first request. A
 * ComposedTransferDataProvider supplies its items per flavor; any other provider's items are all
 * stored under the private ANYFLAVOR key. Whether a request is a cut is read from the shared
 * TransferContext action on each call. On a cut, the items are reloaded once and the provider is
 * told to erase the returned flavor's items. _state records whether the map is unloaded, loaded,
 * or loaded for a cut.
 */
package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.Disposable;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.client.datatransfer.TransferContext;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TextTransferable implements FsTransferable<String> {
  /**
   * An enumeration describing the transferable content.
   */
  private static enum DataState {
    /**
     * lazy loading request
     */
    LAZY,
    /**
     * loaded but not taken out
     */
    LOADED,
    /**
     * loaded and modification made
     */
    ERASED,
  }

  /**
   * All {@code DataFlavor} mapped to the transferable data items.
   */
  private final HashSet<DataFlavor> _dataFlavors;

  /**
   * The lazy flavored itemset loaded by the given {@link TransferDataProvider<String>}.
   */
  private final LinkedHashMap<DataFlavor, List<TransferDataItem<String>>> _flavoredDataItems;

  /**
   * The temporary array of {@code DataFlavor}.
   */
  private DataFlavor[] _dataFlavorsArray;

  /**
   * The backing data.
   */
  private final TransferDataProvider<String> _transferDataProvider;

  /**
   * Moves from LAZY to LOADED on a non-cut load, or to ERASED on a cut load; ERASED is final, so
   * later requests never reload.
   */
  private DataState _state = DataState.LAZY;


  /**
   * Creates a new instance of this transferable with the given data provider along
   * with a default data flavor.
   *
   * @param transferDataProvider the given data provider
   */
  public TextTransferable(TransferDataProvider<String> transferDataProvider) {
    _flavoredDataItems = new LinkedHashMap<DataFlavor, List<TransferDataItem<String>>>();
    _transferDataProvider = transferDataProvider;
    // Insertion order fixes the order of getTransferDataFlavors: plain text, string type, then the
    // internal flavor.
    _dataFlavors = new LinkedHashSet<DataFlavor>();
    _dataFlavors.add(TransferAgentImpl.get().getPlainTextType().getDataFlavor());
    _dataFlavors.add(TransferAgentImpl.get().getStringType().getDataFlavor());
    _dataFlavors.add(FsTransferable.FS_DATA_FLAVOR);
  }

  @Override
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    // The internal flavor hands out this object itself, without loading data or erasing anything.
    if (FS_DATA_FLAVOR.equals(flavor)) {
      return this;
    }

    // Reloads first if this is a cut and no cut load has happened yet.
    final LinkedHashMap<DataFlavor, List<TransferDataItem<String>>> flavoredDataItems = getDataItems(shouldTakeOut());
    final List<TransferDataItem<String>> flavorItems = flavoredDataItems.get(flavor);

    // For a provider that is not composed, only ANYFLAVOR is filled, so a lookup by any advertised
    // flavor returns null and the request falls through to the text branch below.
    if (isDataFlavorSupported(flavor) && flavorItems != null) {
      erasureFlavorMappedDataItems(flavor);
      return flavorItems;


    } else if ("text".equalsIgnoreCase(flavor.getPrimaryType()) ||
        TransferAgentImpl.get().getStringType().getDataFlavor().equals(flavor)) {

      // Joins the data of every item under every flavor key in map order; for example, items "a"
      // and "b" yield a reader over "ab".
      final StringBuilder data = new StringBuilder();
      for (List<TransferDataItem<String>> items : flavoredDataItems.values()) {
        for (TransferDataItem<?> item : items) {
          data.append(item.getData());
        }
      }

      erasureFlavorMappedDataItems(flavor);
      return new StringReader(data.toString());
    }
    // Reached for a flavor that is neither mapped to items, nor of primary type text, nor the
    // string type.
    return null;
  }

  @Override
  public List<TransferDataItem<String>> getTransferDataAsList(DataFlavor flavor)
      throws UnsupportedFlavorException, IOException {
    // Unlike getTransferData, an unadvertised flavor throws here instead of returning null.
    if (isDataFlavorSupported(flavor)) {
      final LinkedHashMap<DataFlavor, List<TransferDataItem<String>>> flavoredDataItems = getDataItems(shouldTakeOut());
      final List<TransferDataItem<String>> flavorItems = flavoredDataItems.get(flavor);

      if (flavorItems != null) {
        erasureFlavorMappedDataItems(flavor);
        return Collections.unmodifiableList(flavorItems);

      } else if ("text".equalsIgnoreCase(flavor.getPrimaryType())) {
        // Flattens all flavor lists into a new, modifiable list rather than returning a view.
        final List<TransferDataItem<String>> textItems = new LinkedList<TransferDataItem<String>>();
        for (List<TransferDataItem<String>> dataItems : flavoredDataItems.values()) {
          for (TransferDataItem<String> item : dataItems) {
            textItems.add(item);
          }
        }

        erasureFlavorMappedDataItems(flavor);
        return textItems;

      } else {
        // Any other advertised flavor, the internal one included, falls back to the items a
        // non-composed provider stored under ANYFLAVOR.
        final List<TransferDataItem<String>> anyItems = flavoredDataItems.get(ANYFLAVOR);
        if (anyItems != null) {
          erasureFlavorMappedDataItems(flavor);
          return Collections.unmodifiableList(anyItems);
        }

        // Only reached when nothing is stored under ANYFLAVOR, so nothing is erased.
        return Collections.emptyList();
      }

    } else {
      throw new UnsupportedFlavorException(flavor);
    }
  }

  private void erasureFlavorMappedDataItems(final DataFlavor flavor) {
    // Erasure happens only for a cut and is delegated to the provider; the local map keeps its
    // lists.
    if (shouldTakeOut()) {
      _transferDataProvider.eraseFlavorMappedDataItems(flavor);
    }
  }

  @SuppressWarnings("SimplifiableIfStatement")
  private static boolean shouldTakeOut() {
    // Static and evaluated on every call, so the answer follows the shared TransferContext at the
    // moment of the request, not at construction.
    return ActionType.CUT == ActionType.typeFor(TransferContext.getInstance().getAction());
  }

  @Override
  public DragExporter getDragExporter() {
    return null;
  }

  @Override
  public void removeTransferItem(TransferDataItem<String> stringTransferDataItem) {
    // The item is removed from every flavor list it appears in, since one item may be mapped under
    // several flavors.
    for (List<TransferDataItem<String>> dataItems : _flavoredDataItems.values()) {
      dataItems.remove(stringTransferDataItem);
    }

    // A failed dispose is only logged at debug level; by then the item has already left the lists.
    if (stringTransferDataItem instanceof Disposable) {
      try {
        ((Disposable) stringTransferDataItem).dispose();
      } catch (IOException e) {
        Logging.logDebug("Dispose failure.", e, getClass());
      }
    }
  }

  @Override
  public FsTransferable<String> copy() {
    // The copy shares the provider but none of the loaded items or state, so it loads again on
    // first use.
    return new TextTransferable(_transferDataProvider);
  }

  @Override
  @findbugs.SuppressWarnings("EI_EXPOSE_REP")
  public DataFlavor[] getTransferDataFlavors() {
    // Built once and cached; the same array is returned to every caller.
    if (_dataFlavorsArray == null) {
      _dataFlavorsArray = _dataFlavors.toArray(new DataFlavor[_dataFlavors.size()]);
    }
    return _dataFlavorsArray;
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return _dataFlavors.contains(flavor);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof TextTransferable)) return false;

    TextTransferable that = (TextTransferable) o;

    // Compares the loaded maps, so equals may trigger the lazy load of both objects, but never a
    // cut load.
    return NullSafe.equal(_dataFlavors, that._dataFlavors) &&
        NullSafe.equal(this.getDataItems(false), that.getDataItems(false));
  }

  @Override
  public int hashCode() {
    int result = _dataFlavors.hashCode();
    result = 31 * result + getDataItems(false).hashCode();
    return result;
  }

  private LinkedHashMap<DataFlavor, List<TransferDataItem<String>>> getDataItems(boolean takeOutIfNecessary) {
    // Loads when nothing is loaded yet, or when a cut load is requested and has not yet happened;
    // a LOADED map is therefore reloaded once for a cut.
    if (_state == DataState.LAZY || (_state != DataState.ERASED && takeOutIfNecessary)) {

      if (_transferDataProvider instanceof ComposedTransferDataProvider) {
        final Map<DataFlavor, List<TransferDataItem<String>>> items =
            ((ComposedTransferDataProvider) _transferDataProvider).getFlavorMappedDataItems();

        // putAll replaces the lists for keys the provider returns but keeps keys from an earlier
        // load that it no longer returns.
        _flavoredDataItems.putAll(items);

      } else {
        final List<TransferDataItem<String>> items = new LinkedList<TransferDataItem<String>>();

        final Collection<? extends TransferDataItem<? extends String>> providedItems =
            _transferDataProvider.getTransferableDataItems();

        for (TransferDataItem<? extends String> item : providedItems) {
          // Narrows each item's type so the list fits the map's value type.
          items.add((TransferDataItem<String>) item);
        }

        // Stored under the unadvertised ANYFLAVOR key, which is reachable only through the
        // fallback lookups.
        _flavoredDataItems.put(ANYFLAVOR, items);
      }

      // Set after loading, so a provider exception leaves the state unchanged and the next call
      // loads again.
      _state = takeOutIfNecessary ? DataState.ERASED : DataState.LOADED;
    }

    return _flavoredDataItems;
  }


  /**
   * A flavor that can be used instead of any other flavor when requested.
   */
  private static class AnyFlavor extends DataFlavor {
    private static final long serialVersionUID = 1L;

    public AnyFlavor() {
      // The representation class is this private class, which keeps the flavor distinct from the
      // flavors the transferable advertises.
      super(AnyFlavor.class, "any flavor");
    }
  }

  /**
   * The singleton {@link DataFlavor}.
   */
  private static final DataFlavor ANYFLAVOR = new AnyFlavor();
}
