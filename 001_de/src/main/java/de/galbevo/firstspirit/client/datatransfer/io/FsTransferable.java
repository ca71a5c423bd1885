package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.firstspirit.client.DataFlavorUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

/**
 * Marks a {@link java.awt.datatransfer.Transferable} object that supports copying.
 *
 * @param <T> a transfer related datatype
 */
public interface FsTransferable<T> extends Transferable {

	/**
	 * The generic FirstSpirit DataFlavor.
	 */
	DataFlavor FS_DATA_FLAVOR = DataFlavorUtil.createDataFlavor(FsTransferable.class);

	/**
	 * This method can be used to get the transfer data in a typed list.
	 *
	 * @param flavor the flavor to get
	 * @return the requested list
	 * @throws UnsupportedFlavorException if the requested flavor cannot be transfered.
	 * @throws IOException                if the data is not available because of an I/O error.
	 */
	List<TransferDataItem<T>> getTransferDataAsList(DataFlavor flavor) throws UnsupportedFlavorException, IOException;

	/**
	 * Returns the drag exporter if the data retrieved until now requested dragging (i.e. moving) or
	 * <code>null</code> otherwise.
	 * @return the current drag exporter if existing, <code>null</code> otherwise
	 */
	DragExporter getDragExporter();

	/**
	 * Removes a transfer data item from the internally stored data items.
	 * @param dataItem the item to be removed
	 */
	void removeTransferItem(TransferDataItem<T> dataItem);

	/**
	 * Copies this transferable.
	 * @return a copy of this transferable
	 */
	FsTransferable<T> copy();
}
