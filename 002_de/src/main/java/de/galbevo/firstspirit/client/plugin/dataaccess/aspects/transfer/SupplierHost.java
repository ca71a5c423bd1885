package de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer;

import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.List;

/**
 * A SupplierHost provides the interface to register suppliers to a plugin. Valid implementations can be retrieved from
 * aspects implemented on the SpecialistsBroker of the connector session.
 *
 * @param <D> data object to be associated with this supplier
 */
public interface SupplierHost<D> {
	/**
	 * Registers a new supplier.
	 *
	 * @param transferType type to be supplied
	 * @param supplier supplier to be registered
	 * @param <A> base type to be transferred
	 */
	<A> void registerSupplier(final TransferType<A> transferType, final Supplier<D, A> supplier);

	/**
	 * Callback the host invokes to produce transfer data of type A from one origin object. The
	 * returned list is the supplied payload for that single origin.
	 */
	interface Supplier<D, A> {
		/**
		 * Supplies new data for the associated type.
		 *
		 * @param origin the origin data object for which this is requested
		 * @return List of objects supplied
		 */
		List<A> supply(final D origin);
	}
}
