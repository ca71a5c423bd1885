/*
 * Adapts a storage-level tag to the Tag interface. Name, comment, editor, time and properties are
 * read and written straight through to the wrapped tag. The revision is wrapped once at
 * construction, using the handle id and repository manager. Tags are ordered by revision first and
 * then by id, and two tags are equal when their ids match.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.manager.RepositoryManager;

import java.util.List;

/**
 * Holder for an arbitrary number of properties (one or more key=value pairs) for a revision.
 */
public class TagImpl implements Tag {

    private static final long serialVersionUID = 0L;

    private final de.galbevo.storage.Tag _tag;
    private final Revision _revision;

    public TagImpl(final long handleId, final RepositoryManager repositoryManager, final de.galbevo.storage.Tag tag) {
        _tag = tag;
        // The revision wrapper is built only here, so every getRevision call returns this same
        // object.
        _revision = new RevisionImpl(handleId, _tag.getRevision(), repositoryManager);
    }

    @Override
    public long getId() {
        return _tag.getId();
    }

    @Override
    public String getName() {
        return _tag.getName();
    }

    @Override
    public Revision getRevision() {
        return _revision;
    }

    @Override
    public String getComment() {
        return _tag.getComment();
    }

    @Override
    public String getEditor() {
        return _tag.getEditor();
    }

    @Override
    public long getCreationTime() {
        return _tag.getTime();
    }

    @Override
    public List<String> getPropertyNames() {
        return _tag.getPropertyNames();
    }

    @Override
    public String getProperty(final String key) {
        return _tag.getProperty(key);
    }

    @Override
    public void setProperty(final String key, final String value) {
        // Changes go to the wrapped storage tag; this class keeps no copy of the properties.
        _tag.setProperty(key, value);
    }

    @Override
    public void removeProperty(final String key) {
        _tag.removeProperty(key);
    }

    @Override
    public int compareTo(final Tag o) {
        // Within one revision, tags are ordered by ascending id; e.g. ids 7 and 3 give 1, and
        // equal ids give 0.
        if (getRevision().equals(o.getRevision())) {
            return (getId() > o.getId()) ? 1 : ((getId() < o.getId()) ? -1 : 0);
        } else {
            return getRevision().compareTo(o.getRevision());
        }
    }

    @Override
    public boolean equals(final Object obj) {
        // Only the id is compared, and only against another TagImpl; the revision is not part of
        // equality.
        return obj == this || obj instanceof TagImpl && (((TagImpl)obj).getId() == _tag.getId());
    }

    @Override
    public int hashCode() {
        return _tag.hashCode();
    }
}
