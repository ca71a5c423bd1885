/*
 * Takes an eager snapshot of another Transferable. The constructor copies its flavor list and
 * fetches the data for every flavor at once, so later reads come only from the stored map.
 */
package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.common.base.Logging;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class CloneTransferable implements Transferable {

	private final static DataFlavor[] DATA_FLAVORS = new DataFlavor[0];

	private final Map<DataFlavor, Object> _flavorsToData = new HashMap<DataFlavor, Object>();
	private       DataFlavor[]            _flavors       = DATA_FLAVORS;


	CloneTransferable(final Transferable transferable) {
		// Copying the array keeps later changes to the source's array out of this snapshot.
		_flavors = transferable.getTransferDataFlavors().clone();
		fetchData(transferable);
	}

	private void fetchData(final Transferable transferable) {
		for (DataFlavor flavor : _flavors) {
			try {
				final Object transferData = transferable.getTransferData(flavor);
				_flavorsToData.put(flavor, transferData);
			} catch (UnsupportedFlavorException e) {
				// A flavor rejected as unsupported gets no map entry, so it stays in the flavor
				// list while isDataFlavorSupported reports false for it.
				Logging.logDebug("Unsupported flavor!", e, CloneTransferable.class);
			} catch (IOException e) {
				// The IOException is stored as the value, so getTransferData rethrows it on every
				// read of that flavor.
				_flavorsToData.put(flavor, e);
			}
		}
	}

	static CloneTransferable from(final Transferable transferable) {
		return new CloneTransferable(transferable);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return _flavors.clone();
	}

	@Override
	public boolean isDataFlavorSupported(final DataFlavor flavor) {
		return _flavorsToData.containsKey(flavor);
	}

	@Override
	public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		final Object ret = _flavorsToData.get(flavor);
		if (ret instanceof IOException) {
			throw (IOException) ret;
		}
		return ret;
	}
}
