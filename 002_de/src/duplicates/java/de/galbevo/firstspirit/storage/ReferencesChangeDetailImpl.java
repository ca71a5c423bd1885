/*
 * Wraps a ReferencesDTO as a REFERENCES change detail and exposes its added and deleted reference
 * arrays as sets. save writes the one-byte VERSION and then lets the DTO write itself. The nested
 * PersistenceUtil reads that byte and hands the rest of the stream to ReferencesDTO.load, so both
 * sides must keep this order.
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

public class ReferencesChangeDetailImpl extends RevisionChangeDetailImpl implements ReferencesChangeDetail {
    public static final RevisionChangePersistenceUtil<ReferencesChangeDetail> PERSISTENCE_UTIL = new PersistenceUtil();
    private static final long serialVersionUID = 1L;
    private static final byte VERSION = 1;
    private final ReferencesDTO _changedReferences;

    public ReferencesChangeDetailImpl(final ReferencesDTO changedReferences)
    {
        _changedReferences = changedReferences;
    }

    @Override
    public ChangeType getChangeType() {
        return ChangeType.REFERENCES;
    }

    @Override
    public Set<ReferencesChangeDetail.Reference> getAddedReferences() {
        // Each call builds a new HashSet from the DTO's array, so callers can modify the result
        // without touching the DTO, and equal references in the array collapse into one entry.
        return new HashSet<>(Arrays.asList(_changedReferences.getAddedRefs()));
    }

    @Override
    public Set<ReferencesChangeDetail.Reference> getDeletedReferences() {
        return new HashSet<>(Arrays.asList(_changedReferences.getDeletedRefs()));
    }

    @Override
    public void save(final DataOutput out) throws IOException {
        // version
        out.writeByte(VERSION);

        _changedReferences.save(out);
    }

    private static class PersistenceUtil implements RevisionChangePersistenceUtil<ReferencesChangeDetail> {
        @Override
        public ReferencesChangeDetail load(final DataInput in, final Map<Long, BasicElementInfoImpl> elementInfos) throws IOException {
            // version
            in.readByte();

            // The version byte was read without a check, which leaves the stream at the DTO data
            // that save wrote.
            final ReferencesDTO changedReferences = ReferencesDTO.load(in);
            return new ReferencesChangeDetailImpl(changedReferences);
        }
    }
}
