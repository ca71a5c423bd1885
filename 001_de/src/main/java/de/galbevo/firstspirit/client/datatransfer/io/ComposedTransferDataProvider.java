package de.galbevo.firstspirit.client.datatransfer.io;

import java.awt.datatransfer.DataFlavor;
import java.util.List;
import java.util.Map;

/**
 * Internal api for easier and more efficient transferdata access.
 * @exclude
 */
public interface ComposedTransferDataProvider<T> extends TransferDataProvider<T> {


	/**
	 * return a map of List<TransferDataItem> for the FlavorList of this provider.
	 * could be empty, but never null.
	 * @return map with all flavors and ther related items.
	 */
	Map<DataFlavor, List<TransferDataItem<T>>> getFlavorMappedDataItems();
}
