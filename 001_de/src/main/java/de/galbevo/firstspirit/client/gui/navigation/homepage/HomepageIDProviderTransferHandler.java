/*
 * Supplies drag-and-drop data for IDProvider report entries. When a report asks it to register
 * suppliers, it adds one supplier, keyed by the transfer agent's type for IDProvider, that hands
 * back the dragged element itself as a one-element list. The broker is kept only to look up the
 * transfer agent at registration time.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.Collections;
import java.util.List;

/**
 * The class HomepageIDProviderTransferHandler.
 * 
 * Liefert für IDProvider-Objekte:
 * <ul>
 *   <li>IDProvider
 * </ul>
 */
public class HomepageIDProviderTransferHandler implements HomepageReportTransferHandler<IDProvider> {
	
	/** The _broker. */
	private final SpecialistsBroker _broker;
	
	/** Instantiates a new idprovider transfer handler. */
	public HomepageIDProviderTransferHandler(final SpecialistsBroker broker) {
		_broker = broker;
	}

	/* (non-Javadoc)
	 * @see de.galbevo.firstspirit.client.gui.navigation.homepage.HomepageReportTransferHandler#registerSuppliers(de.galbevo.firstspirit.client.gui.navigation.homepage.HomepageReportTransferHandler.SupplierHost)
	 */
	@Override
	public void registerSuppliers(final SupplierHost<IDProvider> host) {

		// The agent is looked up each time registerSuppliers runs, not when the handler is built.
		final TransferAgent transferAgent = _broker.requireSpecialist(TransferAgent.TYPE);

		final TransferType<IDProvider> internalType = transferAgent.getType(IDProvider.class);
		host.registerSupplier(internalType, new SupplierHost.Supplier<IDProvider, IDProvider>() {
			@Override
			public List<IDProvider> supply(final IDProvider object) {
				// The element is passed through unchanged, and singletonList gives an immutable
				// list.
				return Collections.singletonList(object);
			}
		});
	}
}
