/*
 * Lets history entries be dragged out of the report. registerSuppliers asks TransferAgent for the
 * transfer type of IDProvider and registers a supplier that hands over each dragged entry as a
 * one-element list containing that same object.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.history;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.plugin.report.TransferHandler;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.Collections;
import java.util.List;

/**
 * Implementation for {@link TransferHandler} to handle drag and drop operations for
 * the {@link HistoryReportPlugin}.
 */
public class HistoryReportPluginTransferHandler implements TransferHandler<IDProvider> {

	private final BaseContext _context;

	/**
	 * Constructs a new handler.
	 *
	 * @param context {@link BaseContext}
	 */
	public HistoryReportPluginTransferHandler(final BaseContext context) {
		_context           = context;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerSuppliers(final SupplierHost<IDProvider> host) {
		TransferAgent transferAgent = _context.requireSpecialist(TransferAgent.TYPE);
		// This internal IDProvider type is the only transfer type registered for history entries.
		final TransferType<IDProvider> internalType = transferAgent.getType(IDProvider.class);
		host.registerSupplier(internalType, new SupplierHost.Supplier<IDProvider, IDProvider>() {
			@Override
			public List<IDProvider> supply(IDProvider object) {
				// No conversion takes place: the payload is the entry itself, wrapped in an
				// immutable one-element list.
				return Collections.singletonList(object);
			}
		});
	}

}
