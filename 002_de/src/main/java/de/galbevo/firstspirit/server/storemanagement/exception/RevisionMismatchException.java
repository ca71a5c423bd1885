/*
 * Checked exception for a revision mismatch, carrying the revision found as current and the
 * element DTOs affected.
 */
package de.galbevo.firstspirit.server.storemanagement.exception;

import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.StoreElementDTO;

import java.util.Collections;
import java.util.List;

public class RevisionMismatchException extends Exception {

	private static final long serialVersionUID = 3521080203452031688L;
	private final Revision _currentRevision;
	private final List<StoreElementDTO> _elementDTOs;

	public RevisionMismatchException(String message, Revision currentRevision, StoreElementDTO elementDTO) {
		super(message);
		this._currentRevision = currentRevision;
		// A single DTO is wrapped in an immutable one-element list, so getElementDTOs always
		// returns a list and callers can treat both constructors alike.
		this._elementDTOs = Collections.singletonList(elementDTO);
	}

	public RevisionMismatchException(String message, Revision currentRevision, List<StoreElementDTO> elementDTOs) {
		super(message);
		this._currentRevision = currentRevision;
		// Kept as passed, without a copy.
		this._elementDTOs = elementDTOs;
	}

	public Revision getCurrentRevision() {
		return _currentRevision;
	}

	public List<StoreElementDTO> getElementDTOs() {
		return _elementDTOs;
	}
}
