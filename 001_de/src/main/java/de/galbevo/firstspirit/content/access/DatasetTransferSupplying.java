/*
 * Registers with a data-access host a supplier that offers a single dataset as the platform's
 * Dataset transfer type. The broker is kept from construction, and the transfer agent is fetched
 * again on each registerSuppliers call.
 */
package de.galbevo.firstspirit.content.access;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.Collections;
import java.util.List;

public class DatasetTransferSupplying implements TransferSupplying<Dataset>
{
	private final SpecialistsBroker _broker;

	public DatasetTransferSupplying(final SpecialistsBroker broker)
	{
		_broker = broker;
	}

	@Override
	public void registerSuppliers(final SupplierHost<Dataset> host)
	{
		final TransferAgent transferAgent = _broker.requireSpecialist(TransferAgent.TYPE);
		final TransferType<Dataset> datasetTransferType = transferAgent.getType(Dataset.class);
		host.registerSupplier(datasetTransferType, new SupplierHost.Supplier<Dataset, Dataset>()
		{
			@Override
			public List<Dataset> supply(Dataset dataset)
			{
				// singletonList returns an immutable one-element list, so a consumer that tries to
				// add or remove entries gets UnsupportedOperationException.
				return Collections.singletonList(dataset);
			}
		});
	}
}
