package de.galbevo.firstspirit.client.datatransfer.ui;

/**
 * Lets a remove handler tell the hotspot when to restore its empty icon.
 */
public interface DropRemoveDoneCallback {

	/**
	 * Must be called by the implementation of<br/>
	 * {@link DropRemoveHandler#onDropRemove(java.util.List, de.galbevo.firstspirit.client.datatransfer.ui.DropRemoveDoneCallback)}<br/>
	 * to signal that the drag remove operation is done or failed in any way.
	 */
	public void dropRemoveDone();

}
