/*
 * Contract for elements that state, through the given specialists broker, which transfers they
 * accept as a TransferConstraint.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.generate.TransferConstraint;

public interface GomTransferReceiver
{
	TransferConstraint getTransferConstraints(SpecialistsBroker pBroker);
}
