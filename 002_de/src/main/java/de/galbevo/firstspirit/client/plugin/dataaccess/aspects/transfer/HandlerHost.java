package de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer;

import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.List;

/**
 * A HandlerHost provides the interface to register handlers to a plugin. Valid implementations can be retrieved from
 * aspects implemented on the SpecialistsBroker of the connector session.
 *
 * @param <D> data object to be associated with the handler
 */
public interface HandlerHost<D> {
	/**
	 * Registers a new handler.
	 *
	 * @param transferType type to be handled
	 * @param handler handler to be associated with the type
	 * @param <A> base type to be transferred
	 */
	<A> void registerHandler(final TransferType<A> transferType, final Handler<D, A> handler);

	/**
	 * Callback the host invokes with items of the registered transfer type. The returned list
	 * holds only the data objects that were accepted, so a handler can reject part of the input by
	 * leaving it out.
	 */
	interface Handler<D, A> {
		/**
		 * Handles data for the associated type.
		 *
		 * @param targetData the target data object for which this is requested
		 * @return List of objects that where accepted
		 */
		List<D> handle(final List<A> targetData);
	}
}
