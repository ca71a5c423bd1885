/*
 * Wraps a ResolutionDTO as a Resolution bound to its owning project. Reads go straight to the data
 * object, and writes follow one guarded sequence: each setter checks the CHANGE_PROJECT permission
 * on the project, takes the project's write lock, changes the DTO, marks the project changed and
 * releases the lock in a finally block. Identity, hashing and the text form all come from the uid,
 * which is the DTO's name.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.client.io.PublicAccess;

import java.util.concurrent.locks.Lock;

/**
 * A resolution contains information about image types.
 */
public class ResolutionImpl extends PublicAccess implements Resolution {

    /**
     * setDto can swap this, so the getters read whichever data object is current.
     */
    private ResolutionDTO _dto = null;
    private ProjectImpl _project = null;

    /**
     * Creates the proxy element. For internal use only.
     */
    ResolutionImpl(final ResolutionDTO dto, final Connection connection, final ProjectImpl project) {
        // Both asserts run only when assertions are enabled. Otherwise a null dto or project fails
        // later, on first use.
        super(connection);
        assert dto != null;
        assert project != null;
        _dto = dto;
        _project = project;
    }

    @Override
    public String getUid() {
        return _dto.getName();
    }

    /**
     * Changing the name changes equals and hashCode. An instance already held in a hash-based
     * collection must be removed before this call and re-added after it.
     */
    @Override
    public void setUid(final String name) {
        checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, _project);
        final Lock lock = _project.writeLock();
        // No lock() call appears here and the finally only releases what writeLock() returned, so
        // that lock must already be held when it returns.
        try {
            _dto.setName(name);
            _project.setChanged();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String getDisplayName(final Language language) {
        // Returns null when the DTO has no name for that language's abbreviation, including when
        // its name map is absent.
        return _dto.getName(language);
    }

    @Override
    public void setDisplayName(final Language language, final String name) {
        checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, _project);
        final Lock lock = _project.writeLock();
        try {
            _dto.setName(language, name);
            _project.setChanged();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String getDescription() {
        return _dto.getDescription();
    }

    @Override
    public void setDescription(final String description) {
        checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, _project);
        final Lock lock = _project.writeLock();
        try {
            _dto.setDescription(description);
            _project.setChanged();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String getDescription(final Language language) {
        return _dto.getDescription(language);
    }

    @Override
    public void setDescription(final Language language, final String description) {
        checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, _project);
        final Lock lock = _project.writeLock();
        try {
            _dto.setDescription(language, description);
            _project.setChanged();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int getHeight() {
        return _dto.getHeight();
    }

    @Override
    public void setHeight(final int height) {
        checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, _project);
        final Lock lock = _project.writeLock();
        try {
            _dto.setHeight(height);
            _project.setChanged();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int getWidth() {
        return _dto.getWidth();
    }

    @Override
    public void setWidth(final int width) {
        checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, _project);
        final Lock lock = _project.writeLock();
        try {
            _dto.setWidth(width);
            _project.setChanged();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isOriginal() {
        // True for any DTO whose name is ORIGINAL, because DTO equality compares names only; width
        // and height play no part.
        return _dto.isOriginal();
    }

	@Override
	public boolean getKeepAspectRatio() {
		return _dto.getKeepAspectRatio();
	}

	@Override
	public void setKeepAspectRatio(boolean value) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, _project);
        final Lock lock = _project.writeLock();
        try {
            _dto.setKeepAspectRatio(value);
            _project.setChanged();
        } finally {
            lock.unlock();
        }
	}

	@Override
	public boolean isSmartCropping() {
		return _dto.isSmartCropping();
	}

	@Override
	public void setSmartCropping(boolean smartCropping) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, _project);
        final Lock lock = _project.writeLock();
        try {
            _dto.setSmartCropping(smartCropping);
            _project.setChanged();
        } finally {
            lock.unlock();
        }
	}

    /**
     * Returns the data object backing this resolution.
     *
     * @return the proxy's dto
     */
    public ResolutionDTO getDTO() {
        // Hands out the live object, not a copy. Changes made through it skip the access check,
        // the lock and setChanged.
        return _dto;
    }

    @Override
    public boolean equals(final Object o) {
        // Compares uids only, so two resolutions with the same name from different projects are
        // equal.
        return o instanceof ResolutionImpl && getUid().equals(((ResolutionImpl) o).getUid());
    }

    @Override
    public int hashCode() {
        return getUid().hashCode();
    }

    @Override
    public String toString() {
        // Width comes before height: uid thumb at 800 wide and 600 high gives thumb (800 x 600).
        return getUid() + " (" + getWidth() + " x " + getHeight() + ")";
    }

    /**
     * Sets the new DTO for this instance. For internal use only.
     */
    final void setDto(final ResolutionDTO value) {
        // Replaces the backing object without an access check, lock or setChanged call. The assert
        // runs only with assertions enabled.
        assert value != null;
        _dto = value;
    }
}
