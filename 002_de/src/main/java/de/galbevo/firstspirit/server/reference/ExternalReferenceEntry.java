/*
 * Wraps an ExternalRefDTO as a reference entry. The reference string and category come from the
 * DTO, and the entry reports no project (-1), no store type, and is never remote or broken.
 */
package de.galbevo.firstspirit.server.reference;

import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Store;

public class ExternalReferenceEntry extends AbstractEntry<String> {

    private static final long serialVersionUID = 0L;

    private final ExternalRefDTO _dto;

    public ExternalReferenceEntry(final String type, final String reference, final boolean release) {
        // Built without a user service, since the DTO holds only the type and the reference.
        this(null, new ExternalRefDTO(type, reference), release);
    }

    public ExternalReferenceEntry(final UserService us, final ExternalRefDTO dto, final boolean release) {
        super(us, release);
        _dto = dto;
    }

    @Override
    public int getType() {
        return ReferenceEntry.EXTERNAL_REFERENCE;
    }

    @Override
    public long getId() {
        return _dto.getId();
    }

    @Override
    public long getProjectId() {
        return -1;
    }

    @Override
    public String getReferenceString() {
        return _dto.getReference();
    }

    @Override
    public String getDisplayText() {
        // Example: reference x of category url displays as 'x (url)'.
        return getReferenceString() + " (" + getCategory() + ')';
    }

    @Override
    public boolean isBroken() {
        // external references can't be broken since it is not possible to
        // determine the broken state
        return false;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public Store.Type getStoreType() {
        // Null, because an external target belongs to no store.
        return null;
    }

    @Override
    public ExternalRefDTO getDTO() {
        return _dto;
    }

    @Override
    public String getCategory() {
        return _dto.getType();
    }
}
