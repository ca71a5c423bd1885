/*
 * Contract for form elements that list the transfer types they can exchange, looked up through the
 * given specialists broker.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.List;

public interface GomTransferHandling
{
	List<TransferType<?>> getTransferTypes(final SpecialistsBroker pBroker);
}
