/*
 * Wraps a ReferencesDTO that holds the references added to and deleted from a store element, and
 * exposes them as sets. It persists as a version byte followed by the DTO's own serialized form.
 * PersistenceUtil reads the data back in the same order, skipping the version byte and then
 * calling ReferencesDTO.load.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.server.reference.ReferencesDTO;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the {@link de.galbevo.firstspirit.access.store.revision.detail.ReferencesChangeDetail}.
 */
public class ReferencesChangeDetailImpl extends RevisionChangeDetailImpl implements ReferencesChangeDetail
{

    /**
     * The helper is typed to the ReferencesChangeDetail interface, so load results are seen
     * through that interface.
     */
    public static final RevisionChangePersistenceUtil<ReferencesChangeDetail> PERSISTENCE_UTIL = new ReferencesChangeDetailImpl.PersistenceUtil();

    private static final long serialVersionUID = 1L;
    private static final byte VERSION = 1;

    private final ReferencesDTO _changedReferences;

    public ReferencesChangeDetailImpl(final ReferencesDTO changedReferences) {
        super();
        _changedReferences = changedReferences;
    }

    @Override
    public ChangeType getChangeType() {
        return ChangeType.REFERENCES;
    }

    /**
     * @see de.galbevo.firstspirit.access.store.revision.detail.ReferencesChangeDetail#getAddedReferences()
     */
    @Override
    public Set<Reference> getAddedReferences() {
        // Builds a new HashSet on every call, so duplicate references in the array collapse into
        // one entry, and changing the returned set leaves the DTO's array unchanged.
        return new HashSet<Reference>(Arrays.asList(_changedReferences.getAddedRefs()));
    }

    /**
     * @see de.galbevo.firstspirit.access.store.revision.detail.ReferencesChangeDetail#getDeletedReferences()
     */
    @Override
    public Set<Reference> getDeletedReferences() {
        // Works the same way as getAddedReferences, but for the deleted references.
        return new HashSet<Reference>(Arrays.asList(_changedReferences.getDeletedRefs()));
    }

    @Override
    public void save(final DataOutput out) throws IOException {
        // The version is written as the numeric byte 1, and the DTO data follows directly after
        // it.
        out.writeByte(VERSION);
        _changedReferences.save(out);
    }

    private static class PersistenceUtil implements RevisionChangePersistenceUtil<ReferencesChangeDetail> {
        @Override
        public ReferencesChangeDetail load(final DataInput in, final Map<Long, BasicElementInfoImpl> elementInfos) throws IOException {
            // The version byte is consumed but not checked before the DTO is read.
            in.readByte(); // version
            final ReferencesDTO changedReferences = ReferencesDTO.load(in);
            return new ReferencesChangeDetailImpl(changedReferences);
        }
    }

}
