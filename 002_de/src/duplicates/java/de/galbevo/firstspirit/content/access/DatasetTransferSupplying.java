/*
 * Registers one supplier that offers datasets under the Dataset transfer type, which it obtains
 * from the transfer agent on each registration; each dataset supplies itself.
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

public class DatasetTransferSupplying implements TransferSupplying<Dataset> {

    private final SpecialistsBroker _broker;

    public DatasetTransferSupplying(final SpecialistsBroker broker) {
        _broker = broker;
    }

    @Override
    public void registerSuppliers(final SupplierHost<Dataset> host) {
        final TransferAgent transferAgent = _broker.requireSpecialist(TransferAgent.TYPE);
        // The host keys the supplier by this type, so only transfers of the Dataset type reach it.
        final TransferType<Dataset> datasetTransferType = transferAgent.getType(Dataset.class);

        host.registerSupplier(datasetTransferType, new SupplierHost.Supplier<Dataset, Dataset>() {
            @Override
            public List<Dataset> supply(final Dataset dataset) {
                // The given dataset is returned unchanged as a one-element list.
                return Collections.singletonList(dataset);
            }
        });
    }
}
