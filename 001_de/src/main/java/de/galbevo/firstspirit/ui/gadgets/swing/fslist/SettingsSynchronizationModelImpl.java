/*
 * Holds up to three synchronization requests, set through package-private setters and read back by
 * type or by iteration. Iteration yields only the requests that are not null, in a fixed order:
 * subform identifier, subform, then validation states.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SynchronizationRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SettingsSynchronizationModelImpl implements SettingsSynchronizationModel {
	/**
	 * Buffer reused by iterator, which refills it. It is not kept in step with the setters between
	 * calls.
	 */
	private List<SynchronizationRequest> _requests;
	private SynchronizeValidationStatesRequest _synchronizeValidationStatesRequest;
	private SynchronizeSubFormIdentifierRequest _synchronizeSubFormIdentifierRequest;
	private SynchronizeSubForm _synchronizeSynchronizeSubFormRequest;

	void setSynchronizeValidationStatesRequest(final SynchronizeValidationStatesRequest synchronizeValidationStatesRequest) {
		_synchronizeValidationStatesRequest = synchronizeValidationStatesRequest;
	}

	void setSynchronizeSubFormIdentifierRequest(final SynchronizeSubFormIdentifierRequest synchronizeSubFormIdentifierRequest) {
		_synchronizeSubFormIdentifierRequest = synchronizeSubFormIdentifierRequest;
	}

	void setSynchronizeSubFormRequest(final SynchronizeSubForm synchronizeSynchronizeSubFormRequest) {
		_synchronizeSynchronizeSubFormRequest = synchronizeSynchronizeSubFormRequest;
	}

	@Override
	public SynchronizeSubFormIdentifierRequest getSynchronizeSubFormIdentifierRequest() {
		return _synchronizeSubFormIdentifierRequest;
	}

	@Override
	public SynchronizeSubForm getSynchronizeSubFormRequest() {
		return _synchronizeSynchronizeSubFormRequest;
	}

	@Override
	public SynchronizeValidationStatesRequest getSynchronizeValidationStatesRequest() {
		return _synchronizeValidationStatesRequest;
	}

	@Override
	public Iterator<SynchronizationRequest> iterator() {
		if (_requests == null) {
			_requests = new ArrayList<SynchronizationRequest>();
		}
		// Because the list is cleared and refilled on each call, setter changes show up on the
		// next iteration. A new call also empties the list that an earlier iterator may still be
		// walking, and that ArrayList iterator then fails fast on its next step. Example: with
		// only validation states and identifier set, the result is [identifier, validation
		// states].
		_requests.clear();
		if (_synchronizeSubFormIdentifierRequest != null) {
			_requests.add(_synchronizeSubFormIdentifierRequest);
		}
		if (_synchronizeSynchronizeSubFormRequest != null) {
			_requests.add(_synchronizeSynchronizeSubFormRequest);
		}
		if (_synchronizeValidationStatesRequest != null) {
			_requests.add(_synchronizeValidationStatesRequest);
		}
		return _requests.iterator();
	}
}
