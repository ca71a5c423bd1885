package de.galbevo.firstspirit.client.gui.applications;

/**
 * Interface for transferable objects that need the current context.
 */
public interface ContextAwareTransferable {

	/**
	 * Called to give the object the context it needs before the transfer.
	 */
	void setContext(TransferDataResolver.Context context);

}
