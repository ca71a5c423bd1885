/*
 * Registers with a data-access host a handler that accepts datasets arriving as the platform's
 * Dataset transfer type. The constructor only stores the broker, and the transfer agent is looked
 * up again on each registerHandlers call.
 */
package de.galbevo.firstspirit.content.access;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.ArrayList;
import java.util.List;

public class DatasetTransferHandling implements TransferHandling<Dataset>
{
	private final SpecialistsBroker _broker;

	public DatasetTransferHandling(final SpecialistsBroker broker)
	{
		_broker = broker;
	}

	@Override
	public void registerHandlers(final HandlerHost<Dataset> host)
	{
		final TransferAgent transferAgent = _broker.requireSpecialist(TransferAgent.TYPE);
		final TransferType<Dataset> datasetTransferType = transferAgent.getType(Dataset.class);
		host.registerHandler(datasetTransferType, new HandlerHost.Handler<Dataset, Dataset>()
		{
			@Override
			public List<Dataset> handle(List<Dataset> commodities)
			{
				// Copies the incoming datasets into a new mutable list, so later changes to the
				// caller's list and to the returned list do not affect each other.
				return new ArrayList<>(commodities);
			}
		});
	}
}
