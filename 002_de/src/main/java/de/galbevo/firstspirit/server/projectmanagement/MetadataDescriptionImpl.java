/*
 * Exposes one metadata description of a project by wrapping a MetadataDescriptionDTO that holds
 * the actual values. Reads go straight to the DTO. The one write, setDisplayName, checks
 * CHANGE_PROJECT permission, takes the project's write lock, updates the DTO and flags the project
 * as changed. setDto lets the owner swap in a new backing DTO, and equality depends only on the
 * associated type.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.MetadataDescription;
import de.galbevo.firstspirit.client.io.PublicAccess;

import java.util.concurrent.locks.Lock;

/**
 * Implementation of {@link de.galbevo.firstspirit.access.project.MetadataDescription}.
 *
 * @see de.galbevo.firstspirit.server.projectmanagement.MetadataDescriptionDTO
 */
public class MetadataDescriptionImpl extends PublicAccess implements MetadataDescription {

	/**
	 * Not final because setDto can replace the backing DTO after construction.
	 */
	private MetadataDescriptionDTO _dto;
	private final ProjectImpl _project;



	/**
	 * Construct a new MetadataDescriptionImpl object.
	 * 
	 * @param dto the DTO
	 * @param project the ProjectImpl object
	 */
	public MetadataDescriptionImpl(final MetadataDescriptionDTO dto, final ProjectImpl project) {
		super(project.getConnection());
		_dto = dto;
		_project = project;
	}


	@Override
	public MetadataType getAssociatedType() {
		return _dto.getAssociatedType();
	}


	@Override
	public String getDisplayName(final Language language) {
		return _dto.getDisplayName(language);
	}


	@Override
	public void setDisplayName(final Language language, final String name) {
		// The permission check runs before the lock is taken, so a refused caller never holds the
		// project's write lock.
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, _project);
		// Only unlock is called in this method, so it relies on writeLock returning a lock that is
		// already held.
		final Lock lock = _project.writeLock();
		try {
			_dto.setDisplayName(language, name);
			// The project is marked changed while the write lock is still held, so the new name
			// and the changed flag are updated together.
			_project.setChanged();
		}
		finally {
			lock.unlock();
		}
	}


	public MetadataDescriptionDTO getDTO() {
		return _dto;
	}


	//
	// Standard methods
	//


	@Override
	public boolean equals(final Object obj) {
		// Equality compares only the associated type, using ==, so the DTO's display names play no
		// part in it.
		return obj instanceof MetadataDescriptionImpl &&
				getAssociatedType() == ((MetadataDescriptionImpl) obj).getAssociatedType();
	}


	@Override
	public int hashCode() {
		// The hash uses only the associated type, which keeps it consistent with equals.
		return 0x201 ^ getAssociatedType().hashCode();
	}


	@Override
	public String toString() {
		return "MetadataDescription[" + _dto.getAssociatedType() + ']';
	}


	public void setDto(final MetadataDescriptionDTO value) {
		// The null check only runs when assertions are enabled.
		assert value != null;
		_dto = value;
	}

}
