/*
 * Wraps a transferable so that clipboard readers see only a chosen subset of its items. The
 * constructor copies the allowed items and builds the flavor list. That list starts with the FS
 * flavor, followed by each parent flavor whose item list contains every allowed item.
 * getTransferDataAsList and getAllTransferItems return a read-only view of the allowed items.
 * getTransferData returns this wrapper, the allowed items, or their unwrapped data, depending on
 * the flavor.
 */
package de.galbevo.firstspirit.client.datatransfer.clipboard;

import de.galbevo.firstspirit.client.datatransfer.DndHelper;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A restricted variant of a ClipboardTransferable. This implementation
 * only provides the specified elements via its data.
 *
 * @param <T> the datatype.
 */
public class RestrictedClipboardTransferable<T extends FsTransferable<T>> extends ClipboardTransferableImpl<T> {
	private final List<DataFlavor> _flavors;
	private final List<TransferDataItem<T>> _restrictedItems;

	/**
	 * Creates a new RestrictedClipboardTransferable for the displayed {@code transferable}.
	 *
	 * @param transferable the {@link T} to display.
	 * @param restrictedTo the items to provide; must not be empty.
	 */
	public RestrictedClipboardTransferable(final T transferable, final List<TransferDataItem<T>> restrictedTo) {
		super(transferable);
		// An empty list is rejected here, before any field is set; a null list fails on this call
		// instead.
		if(restrictedTo.isEmpty()) {
            throw new IllegalArgumentException("Expected not empty payload.");
        }
		this._restrictedItems = new LinkedList<>(restrictedTo);
		_flavors = new LinkedList<>();
		// Added unconditionally and first, so the FS flavor is always reported as supported.
		_flavors.add(FsTransferable.FS_DATA_FLAVOR);
		for(final DataFlavor dataFlavor : super.getTransferDataFlavors()) {
			// Flavors the source rejects with an exception are skipped silently and stay
			// unsupported.
			try {
				final List<TransferDataItem<T>> transferData = transferable.getTransferDataAsList(dataFlavor);
				if (transferData != null) {
					final List<TransferDataItem<T>> list = transferData;
					// Uses item equality: with allowed [a], a source list [a, b] keeps the flavor,
					// while [b] drops it.
					if ((!list.isEmpty() && list.get(0) instanceof TransferDataItem) && (list.containsAll(_restrictedItems))) {
						_flavors.add(dataFlavor);
					}
				}
			} catch (UnsupportedFlavorException | IOException ignored) {}
		}
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return _flavors.toArray(new DataFlavor[_flavors.size()]);
	}

	@Override
	public boolean isDataFlavorSupported(final DataFlavor flavor) {
		return _flavors.contains(flavor);
	}

	@Override
	public List<TransferDataItem<T>> getTransferDataAsList(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// The flavor is not checked, so any flavor, even an unsupported one, yields the allowed
		// items.
		return Collections.unmodifiableList(_restrictedItems);
	}

	@Override
	public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if(flavor.equals(FsTransferable.FS_DATA_FLAVOR)) {
			return this;
		} else if(DndHelper.isInternalDataFlavor(flavor) && isDataFlavorSupported(flavor)) {
			return Collections.unmodifiableList(_restrictedItems);
		} else if(isDataFlavorSupported(flavor)) {
			// The result keeps the parent's item order, not the order of the restricted list.
			final List<TransferDataItem<T>> transferData = super.getTransferDataAsList(flavor);
			// Data is returned whenever restricted items remain after retainAll; if none remain,
			// this falls through to UnsupportedFlavorException.
			transferData.retainAll(_restrictedItems);
			if(!transferData.isEmpty()) {
				final Collection<Object> result = new ArrayList<>();
				for(final TransferDataItem<T> restrictedItem : transferData) {
					// Each item is unwrapped via getData, so callers receive raw values rather
					// than TransferDataItems.
					result.add(restrictedItem.getData());
				}
				return result;
			}
		}
		throw new UnsupportedFlavorException(flavor);
	}

	@Override
	public List<TransferDataItem<T>> getAllTransferItems() {
		return Collections.unmodifiableList(_restrictedItems);
	}

	@Override
	public String toString() {
		return "RestrictedClipboardTransferable{" +
				"_flavors=" + _flavors +
				", _restrictedItems=" + _restrictedItems +
				'}';
	}
}
