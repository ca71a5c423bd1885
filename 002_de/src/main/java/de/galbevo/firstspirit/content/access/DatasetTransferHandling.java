package de.galbevo.firstspirit.content.access;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.ArrayList;
import java.util.List;

/**
 * Accepts datasets dropped onto the host by registering a handler for the dataset transfer type.
 */
public class DatasetTransferHandling implements TransferHandling<Dataset> {

    private final SpecialistsBroker _broker;

    public DatasetTransferHandling(final SpecialistsBroker broker) {
        _broker = broker;
    }

    @Override
    public void registerHandlers(final HandlerHost<Dataset> host) {
        final TransferAgent transferAgent = _broker.requireSpecialist(TransferAgent.TYPE);
        final TransferType<Dataset> datasetTransferType = transferAgent.getType(Dataset.class);

        host.registerHandler(datasetTransferType, new HandlerHost.Handler<Dataset, Dataset>() {
            @Override
            public List<Dataset> handle(final List<Dataset> commodities) {
                // Passes every transferred dataset through unchanged, as a new list.
                return new ArrayList<Dataset>(commodities);
            }
        });
    }
}
