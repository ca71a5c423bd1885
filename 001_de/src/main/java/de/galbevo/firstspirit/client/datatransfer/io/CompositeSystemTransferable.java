/*
 * Presents several FsTransferable sources as one system transferable with a flavor set fixed by
 * the caller. Item lists are merged across all sources. Single-value reads and flavor support use
 * the sources in iteration order, the first one supporting the flavor deciding reads.
 * FS_DATA_FLAVOR is always reported as supported and resolves to the composite itself. Removing an
 * item is forwarded to every source, and internal origin is taken from the first source.
 */
package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.Disposable;
import de.galbevo.common.util.NullSafe;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Transferable that combines <strong>all</strong> system Transferable into one.
 *
 * @see DataFlavor
 * @see Transferable
 */
public class CompositeSystemTransferable implements FsTransferable<Object>, SystemTransferables.SystemTransferable {

	private final Collection<FsTransferable<?>> _transferables;
	private final Set<DataFlavor> _flavors;

	public CompositeSystemTransferable(final Collection<FsTransferable<?>> transferables,
			final Set<DataFlavor> flavors) {
		// Both collections are kept as given rather than copied, so the caller's later changes
		// show through and copy() shares them too.
		_transferables = transferables;
		_flavors = flavors;
	}

	@Override
	public List<TransferDataItem<Object>> getTransferDataAsList(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		final List<TransferDataItem<Object>> result = new LinkedList<TransferDataItem<Object>>();
		for (FsTransferable<?> transferable : _transferables) {
			final List<? extends TransferDataItem<?>> transferDataItems = transferable.getTransferDataAsList(flavor);
			List<TransferDataItem<Object>> transferDataAsList = (List<TransferDataItem<Object>>) transferDataItems;
			// A source's list is appended only if some of its items are not yet in the result. A
			// list whose items are all present is skipped, a partly overlapping list is added
			// whole with its repeats, and a null list is ignored.
			if (transferDataAsList != null && !result.containsAll(transferDataAsList)) {
				result.addAll(transferDataAsList);
			}
		}

		return result;
	}

	@Override
	public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		Object transferData = null;
		for (FsTransferable<?> transferable : _transferables) {
			if (transferable.isDataFlavorSupported(flavor)) {
				// The first source that supports the flavor decides; later sources are not asked,
				// even if this one returns null.
				transferData = transferable.getTransferData(flavor);
				break;
			}
		}
		// For FS_DATA_FLAVOR the composite returns itself, whatever the loop found.
		return FS_DATA_FLAVOR.equals(flavor) ? this : transferData;
	}

	@Override
	public DragExporter getDragExporter() {
		return null;
	}

	@Override
	public FsTransferable<Object> copy() {
		// The new composite shares the same collection and flavor set instances.
		return new CompositeSystemTransferable(_transferables, _flavors);
	}

	@Override
	public void removeTransferItem(final TransferDataItem objectTransferDataItem) {
		for (FsTransferable<?> transferable : _transferables) {
			transferable.removeTransferItem(objectTransferDataItem);

			// The dispose step sits inside the loop, so a Disposable item is disposed once per
			// source. Failures are logged at debug level.
			if (objectTransferDataItem instanceof Disposable) {
				try {
					((Disposable) objectTransferDataItem).dispose();
				} catch (IOException e) {
					Logging.logDebug("Dispose failure.", e, getClass());
				}
			}
		}
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// The array is built fresh from the set, so its order follows the set's iteration order.
		return _flavors.toArray(new DataFlavor[_flavors.size()]);
	}

	@Override
	public boolean isDataFlavorSupported(final DataFlavor flavor) {
		return FS_DATA_FLAVOR.equals(flavor) || isFlavorSupported(flavor);
	}

	private boolean isFlavorSupported(final DataFlavor flavor) {
		for (Transferable transferable : _transferables) {
			if (transferable.isDataFlavorSupported(flavor)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CompositeSystemTransferable)) {
			return false;
		}

		CompositeSystemTransferable that = (CompositeSystemTransferable) o;

		// Equality and hashCode are both derived from the flavor set and the source collection, so
		// they stay consistent.
		return NullSafe.equal(_flavors, that._flavors) && NullSafe.equal(_transferables, that._transferables);

	}

	@Override
	public int hashCode() {
		int result;
		result = (_transferables != null ? _transferables.hashCode() : 0);
		result = 31 * result + (_flavors != null ? _flavors.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "CompositeTransferable{" +
				"_transferables=" + _transferables +
				", _flavors=" + _flavors +
				'}';
	}

	@Override
	public boolean internalOrigin() {
		if (_transferables != null && !_transferables.isEmpty()) {
			// Only the first source in iteration order is asked; if it is not a SystemTransferable
			// the result is false.
			final FsTransferable<?> fsTransferable = _transferables.iterator().next();
			if (fsTransferable instanceof SystemTransferables.SystemTransferable) {
				return ((SystemTransferables.SystemTransferable) fsTransferable).internalOrigin();
			}
		}
		return false;
	}
}
