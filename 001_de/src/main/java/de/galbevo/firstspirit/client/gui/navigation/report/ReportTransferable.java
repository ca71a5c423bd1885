/*
 * Offers one report entry for drag and drop. Each TransferType in the supplier map contributes a
 * data flavor, and the supplier registered for it turns the entry into a list of values only when
 * that flavor is requested. Results are cached per type, so each supplier runs at most once per
 * instance, and copies start with the cache filled so far. FS_DATA_FLAVOR is always advertised as
 * well and yields the transferable itself.
 */
package de.galbevo.firstspirit.client.gui.navigation.report;

import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.firstspirit.client.datatransfer.io.DragExporter;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.SimpleTransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.SupplierHost.Supplier;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Represents a transferable for the navigation-card entries.
 * Is used for drag & drop.
 * @param <T> Type of the source-object
 *
 */
class ReportTransferable<T> implements FsTransferable<Object>
{
	/**
	 * Keyed by transfer type. The iteration order of this map decides the order of flavors, and
	 * which entry answers when two types share a flavor, since the first match returns.
	 */
	private final OrderDecoratingMap<TransferType<?>, Supplier<T, ?>> _supplier;
	/**
	 * Lists already supplied, per type, filled by getSupply; a null supply is stored as an empty
	 * list.
	 */
	private final Map<TransferType<?>, List<?>> _cached;
    private final T _object;

	ReportTransferable(final OrderDecoratingMap<TransferType<?>, Supplier<T, ?>> supplier, final T object)
	{
        _supplier = new OrderDecoratingMap<TransferType<?>, Supplier<T, ?>>(supplier);
        _cached = new HashMap<TransferType<?>, List<?>>();
		_object = object;
	}

	/**
	 * Converts every supplied value into a data item. Unlike getTransferData it does not accept
	 * FS_DATA_FLAVOR, which ends in UnsupportedFlavorException here.
	 */
	@Override
	public List<TransferDataItem<Object>> getTransferDataAsList(final DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
        for (final Entry<TransferType<?>, Supplier<T,?>> entry : _supplier.entrySet())
        {
			final TransferType<?> type = entry.getKey();
            if (type.getDataFlavor().equals(flavor))
            {
				final List<TransferDataItem<Object>> result = new ArrayList<TransferDataItem<Object>>();
				for (final Object supply : getSupply(type, entry.getValue()))
				{
					result.add(SimpleTransferDataItem.from(supply));
				}
				return result;
			}
		}
		throw new UnsupportedFlavorException(flavor);
	}

	@Override
	public DragExporter getDragExporter()
	{
		return null;
	}

	@Override
	public void removeTransferItem(final TransferDataItem<Object> dataItem)
	{
	}

	@Override
	public FsTransferable<Object> copy()
	{
        // The new instance starts with this one's cached entries, so supplies already computed are
        // reused rather than asked for again.
        final ReportTransferable<T> transferable = new ReportTransferable<T>(_supplier, _object);
        transferable._cached.putAll(_cached);
		return transferable;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		final List<DataFlavor> flavors = new ArrayList<DataFlavor>();
        for (final TransferType<?> type : _supplier.keys())
        {
            flavors.add(type.getDataFlavor());
        }
		// Appended after the supplier flavors, so it is always the last one listed.
		flavors.add(FS_DATA_FLAVOR);
		return flavors.toArray(new DataFlavor[flavors.size()]);
	}

	@Override
	public boolean isDataFlavorSupported(final DataFlavor dataFlavor)
	{
        for (TransferType<?> type : _supplier.keys())
        {
            if (type.getDataFlavor().equals(dataFlavor))
            {
                return true;
            }
        }
		return FS_DATA_FLAVOR.equals(dataFlavor);
	}

	@Override
	public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
        for (final Entry<TransferType<?>, Supplier<T, ?>> entry : _supplier.entrySet())
        {
            TransferType<?> type = entry.getKey();
            if (type.getDataFlavor().equals(flavor))
            {
				final List<?> supply = getSupply(type, entry.getValue());
				// Only the first supplied value is returned; an empty or null supply gives null.
				return !supply.isEmpty() ? supply.get(0) : null;
			}
		}
		if (FS_DATA_FLAVOR.equals(flavor))
		{
			return this;
		}
		throw new UnsupportedFlavorException(flavor);
	}

	private List<?> getSupply(TransferType<?> type, Supplier<T,?> supplier)
	{
		// A cache hit returns the stored list, even an empty one, without calling the supplier
		// again.
		if (_cached.containsKey(type))
		{
			return _cached.get(type);
		}

		List<?> result = supplier.supply(_object);
		if (result == null)
		{
			result = Collections.emptyList();
		}
        _cached.put(type, result);
		return result;
	}
}
