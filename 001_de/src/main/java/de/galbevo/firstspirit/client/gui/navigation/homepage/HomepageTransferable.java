/*
 * Transferable for one homepage report object. It offers each registered transfer type as a data
 * flavor and produces that type's data lazily by calling its supplier on the object. Flavor
 * lookups walk the supplier map in iteration order, and the first type whose flavor equals the
 * request answers it. Supplier results are cached per transfer type, so a supplier runs at most
 * once per instance. Copies start with the results cached so far.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.firstspirit.client.datatransfer.io.DragExporter;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.SimpleTransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.gui.navigation.homepage.HomepageReportTransferHandler.SupplierHost.Supplier;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HomepageTransferable<T> implements FsTransferable<Object> {
    /**
     * Maps each transfer type to its supplier; the iteration order decides which type answers a
     * flavor.
     */
    private final OrderDecoratingMap<TransferType<?>, Supplier<T, ?>> _supplier;
    /**
     * Supplier results keyed by transfer type, with a null result stored as an empty list.
     */
    private final Map<TransferType<?>, List<?>> _cached;

    private final T _object;

    HomepageTransferable(final OrderDecoratingMap<TransferType<?>, Supplier<T, ?>> supplier, final T object) {
        _supplier = new OrderDecoratingMap<TransferType<?>, Supplier<T, ?>>(supplier);
        _cached = new HashMap<TransferType<?>, List<?>>();
        _object = object;
    }

    /**
     * Wraps every supplied value as a SimpleTransferDataItem. A flavor with no registered type
     * throws UnsupportedFlavorException.
     */
    public List<TransferDataItem<Object>> getTransferDataAsList(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        for (final Map.Entry<TransferType<?>, Supplier<T, ?>> entry : _supplier.entrySet()) {
            final TransferType<?> transferType = entry.getKey();
            if (transferType.getDataFlavor().equals(flavor)) {
                final List<TransferDataItem<Object>> result = new ArrayList<TransferDataItem<Object>>();
                for (final Object supply : getSupply(transferType, entry.getValue())) {
                    result.add(SimpleTransferDataItem.from(supply));
                }
                return result;
            }
        }
        throw new UnsupportedFlavorException(flavor);
    }

    public DragExporter getDragExporter() {
        // No drag exporter is offered, and removing an item is ignored.
        return null;
    }

    public void removeTransferItem(final TransferDataItem<Object> item) {
    }

    public FsTransferable<Object> copy() {
        // The new instance has the same suppliers and object. It gets a fresh cache map pre-filled
        // with the current entries, so suppliers that already ran are not called again by the
        // copy.
        final HomepageTransferable<T> newOne = new HomepageTransferable<T>(_supplier, _object);
        newOne._cached.putAll(_cached);
        return newOne;
    }

    public DataFlavor[] getTransferDataFlavors() {
        // Flavors are listed in the supplier map's key order.
        final List<DataFlavor> result = new ArrayList<DataFlavor>();
        for (final TransferType<?> transferType : _supplier.keys()) {
            result.add(transferType.getDataFlavor());
        }
        return result.toArray(new DataFlavor[result.size()]);
    }

    public boolean isDataFlavorSupported(final DataFlavor flavor) {
        for (final TransferType<?> transferType : _supplier.keys()) {
            if (transferType.getDataFlavor().equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns only the first supplied value, or null when the supplier yields an empty or null
     * list.
     */
    public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        for (final Map.Entry<TransferType<?>, Supplier<T, ?>> entry : _supplier.entrySet()) {
            final TransferType<?> transferType = entry.getKey();
            if (transferType.getDataFlavor().equals(flavor)) {
                final List<?> supply = getSupply(transferType, entry.getValue());
                if (!supply.isEmpty()) {
                    return supply.get(0);
                } else {
                    return null;
                }
            }
        }
        throw new UnsupportedFlavorException(flavor);
    }

    private List<?> getSupply(final TransferType<?> transferType, final Supplier<T, ?> supplier) {
        // The first call for a type runs the supplier and stores the result. Later calls,
        // including on copies made afterwards, return the stored list.
        if (_cached.containsKey(transferType)) {
            return _cached.get(transferType);
        }

        List<?> result = supplier.supply(_object);
        if (result == null) {
            // Normalized so callers can call isEmpty and iterate without null checks.
            result = Collections.emptyList();
        }

        _cached.put(transferType, result);

        return result;
    }
}
