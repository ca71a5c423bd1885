package de.galbevo.firstspirit.server.export;

/**
 * An IdMappingException is thrown when an ID mapping fails, for example
 * if one oldid is already mapped to another newId.
 * <p>See:</p>
 * <blockquote><i><strong>
 * old-id |--- new-id A
 * old-id |--- new-id B  &lt;--- Exception here
 * </strong></i></blockquote>
 *
 * <p>Using the IdMappingException the ID import can be fixed if only the
 * new ID should be different. A handler can obtain a new ID for the old-id,
 * as well as the previous one and fill the resulting gap:</p>
 * <blockquote><i><strong>
 * old-id |--- new-id A
 * old-id |-X-&gt; new-id B  &lt;--- Exception here<br/>
 * new-id A |--- new-id B
 * </strong></i></blockquote>
 */
public class IdMappingException extends Exception {

    /**
     * Carries all three ids so a handler can remap old id to the previous or the rejected new id
     * without parsing the message.
     */
    private final long _oldId;
    private final long _prevNewId;
    private final long _newId;

    public IdMappingException(final String message,
                              final long oldId,
                              final long prevNewId,
                              final long newId) {
        // The message is kept as given; the fields hold the values in numeric form.
        super(message);
        _oldId = oldId;
        _prevNewId = prevNewId;
        _newId = newId;
    }

    /**
     * The old-ID, which could not be mapped to newId.
     * 
     * @return Returns the old-id.
     */
    public long getOldId() {
        return _oldId;
    }

    /**
     * The previous new-ID, to which old-ID was already mapped to.
     * 
     * @return Returns the previous new-id.
     */
    public long getPreviousNewId() {
        return _prevNewId;
    }

    /**
     * The new-ID, to which the oldId should have been mapped to.
     * 
     * @return Returns the new-id.
     */
    public long getNewId() {
        return _newId;
    }
    
}
