package de.galbevo.firstspirit.client.datatransfer.ui;

import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;

import java.util.List;

/**
 * Removes items dropped onto the trash hotspot; how they are removed is left to the
 * implementation.
 */
public interface DropRemoveHandler<T> {

	/**
	 * Consumes the given DropEvent, and removes the given items depending on the
	 * implementation. When done or failed in any case, the callback must be
	 * called to reset some UI elements that signal that dropping is allowed for
	 * elements taken out of the DropZone beforehand.
	 *
	 * @param itemsToRemove The items to remove according to the implementation
	 *                      of the DropRemoveHandler.
	 * @param callback      with which this is done or failed. cannot be
	 *                      <code>null</code>.
	 */
	void onDropRemove( List<TransferDataItem<T>> itemsToRemove, DropRemoveDoneCallback callback);

}
