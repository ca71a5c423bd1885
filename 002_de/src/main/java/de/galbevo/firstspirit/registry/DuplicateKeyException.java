package de.galbevo.firstspirit.registry;

/**
 * RegistryException thrown, when a unique key is duplicated inside registry.db,
 * {@code existingValueId} is set to ID of the already stored registry.db entry in case of creation and
 * {@code updateValueId} is set to ID of updated registry entry.
 */
public class DuplicateKeyException extends RegistryException {

    private static final long serialVersionUID = 1L;

    /**
     * The ID of the already stored entry.
     */
    private final long _existingValueId;
    
    /**
     * This is the ID of the registry entry being updated when the duplicate key was hit.
     */
    private final long _updateValueId;

    /**
     * Both IDs are passed through unchanged, and either one may not apply to the operation that
     * caused the exception.
     */
    public DuplicateKeyException(final String message, final long existingValueId, final long updateValueId) {
        super(message);
        _existingValueId = existingValueId;
        _updateValueId = updateValueId;
    }

    public long getExistingValueId() {
        return _existingValueId;
    }
    
    public long getUpdateValueId() {
        return _updateValueId;
    }
}
