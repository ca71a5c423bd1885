/*
 * Gives typed access to three synchronization requests and, as an Iterable, a way to walk over
 * synchronization requests.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SynchronizationRequest;

public interface SettingsSynchronizationModel extends Iterable<SynchronizationRequest> {

	SynchronizeSubFormIdentifierRequest getSynchronizeSubFormIdentifierRequest();

	SynchronizeSubForm getSynchronizeSubFormRequest();

	SynchronizeValidationStatesRequest getSynchronizeValidationStatesRequest();
}
