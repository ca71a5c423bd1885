package de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer;

import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.SessionAspectType;

/**
 * This {@link SessionAspectType} allows to register suppliers with a {@link SupplierHost}.
 *
 * @param <D> origin data to be associated with the SupplierHost.
 */
@SuppressWarnings("unused")
public interface TransferSupplying<D> {

	/**
	 * The SessionAspectType to grant access to the SupplierHost, use with {@link de.galbevo.firstspirit.client.plugin.dataaccess.aspects.SessionAspectSource}
	 */
	SessionAspectType<TransferSupplying> TYPE = SessionAspectType.create(TransferSupplying.class);

	/**
	 * This method is called to enable the plugin to register suppliers for dragging data later used for transitions
	 * between drag&drop data flavors. This method is called with a UI-Thread.
	 *
	 * @param host The SupplierHost to register the suppliers with.
	 */
	void registerSuppliers(SupplierHost<D> host);
}
