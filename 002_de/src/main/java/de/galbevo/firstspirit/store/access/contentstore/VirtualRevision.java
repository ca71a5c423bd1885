/*
 * Presents a content store entity as a committed revision that has no stored revision behind it.
 * Id and editor id are -1, the editor is empty, there are no tags, and a single shared meta data
 * object reports no files, no changed elements and no operation. Time, and with it ordering, comes
 * from the start of the entity identifier's validity, while equality and hashing use only the
 * entity.
 */
package de.galbevo.firstspirit.store.access.contentstore;

import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.storage.ChangeType;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionChangeDetail;
import de.galbevo.firstspirit.storage.RevisionMetaData;
import de.galbevo.firstspirit.storage.RevisionOperation;
import de.galbevo.firstspirit.storage.Tag;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.TemporalIdentifier;
import de.galbevo.storage.File;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class VirtualRevision implements Revision {
    private static final long serialVersionUID = 1L;

    /**
     * One shared instance is enough, because the meta data holds no state.
     */
    private static final RevisionMetaData META_DATA = new VirtualRevisionMetaData();

    private final Entity _entity;
    private final boolean _incomplete;

    /**
     * The constructor is private, so this package-level factory is the only way to create one.
     */
    static VirtualRevision of(final Entity entity, final boolean incomplete) {
        return new VirtualRevision(entity, incomplete);
    }


    private VirtualRevision(final Entity entity, final boolean incomplete) {
        _entity = entity;
        _incomplete = incomplete;
    }

    @Override
    public String getComment() {
        // The incomplete flag only changes this comment text; equality and hashing ignore it.
        return _incomplete ? "cs incomplete revision commit" : "cs external commit";
    }

    @Override
    public long getId() {
        return -1;
    }

    @Override
    public String getEditor() {
        return "";
    }

    @Override
    public long getEditorId() {
        return -1;
    }

    @Override
    public de.galbevo.storage.Revision.State getState() {
        return de.galbevo.storage.Revision.State.COMMITTED;
    }

    @Override
    public long getCreationTime() {
        final Identifier identifier = _entity.getIdentifier();
        // Only temporal identifiers carry a validity start; any other identifier gives -1, which
        // sorts that revision before any revision with a non-negative time.
        if (identifier instanceof TemporalIdentifier) {
            return ((TemporalIdentifier) identifier).getValidFrom();
        }
        return -1;
    }

    @Override
    public long getCommitOrCreationTime() {
        return getCreationTime();
    }

    @Override
    public RevisionMetaData getMetaData() throws IOException {
        return META_DATA;
    }

    @Override
    public List<Tag> getTags() throws IOException {
        return Collections.emptyList();
    }

    @Override
    public int compareTo(final Revision o) {
        // Ordering uses creation time alone: times 100 and 200 give -1, and equal times give 0
        // even for different entities.
        if (getCreationTime() > o.getCreationTime()) {
            return 1;
        }
        if (getCreationTime() < o.getCreationTime()) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        // Two virtual revisions for the same entity are equal whatever their incomplete flag,
        // which matches hashCode using only the entity.
        return (o instanceof VirtualRevision) && _entity.equals(((VirtualRevision) o)._entity);
    }

    @Override
    public int hashCode() {
        return _entity.hashCode();
    }

    private static class VirtualRevisionMetaData implements RevisionMetaData {
        private static final long serialVersionUID = 0L;

        @Override
        public Collection<File> getFiles() {
            return Collections.emptyList();
        }

        @Override
        public Map<BasicElementInfo, Map<ChangeType, RevisionChangeDetail>> getChangedStoreElements() {
            return Collections.emptyMap();
        }

        @Override
        public RevisionOperation<?> getOperation() {
            return null;
        }
    }
}
