package de.galbevo.storage.backend;

import de.galbevo.storage.File;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.RevisionProvider;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * A file instance referencing its revision.
 */
public final class FileImpl implements File {

    /**
     * SerialVersionUID of the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Revision id of the partition this file belongs to.
     */
    private final long _revisionId;

    /**
     * File type.
     */
    private final Type _type;

    /**
     * Unique file id.
     */
    private final long _id;

    /**
     * Provider to load the revision from, if it is not loaded yet.
     */
    private final transient RevisionProvider _repository;

    /**
     * Revision (with revision properties) to obtain task or object special information from, if they are required.
     */
    private RevisionImpl _revision;

    /**
     * Construct file instance with a revision id.
     *
     * @param repository provider to load the revision from
     * @param revisionId revision id
     * @param type       file type
     * @param id         file id
     */
    public FileImpl(final RevisionProvider repository, final long revisionId, final Type type, final long id) {
        // The revision is loaded lazily through the provider on the first getRevision call.
        _repository = repository;
        _revisionId = revisionId;
        _revision = null;
        _type = type;
        _id = id;
    }

    /**
     * Construct file instance with own revision instance.
     *
     * @param revision revision instance (properties may of this revision are belong to this content / file)
     * @param type     file type
     * @param id       file id
     */
    public FileImpl(
            final RevisionImpl revision, final Type type, final long id) {
        // There is no provider, so the revision given here is the only source of it.
        _repository = null;
        _revisionId = revision.getId();
        _revision = revision;
        _type = type;
        _id = id;
    }

    /**
     * Returns the content type descriptor.
     *
     * @return content type
     */
    public Type getType() {
        return _type;
    }

    /**
     * Returns the id which is correlated to other content (if applicable).
     *
     * @return correlation id
     */
    public long getId() {
        return _id;
    }

    /**
     * Get revision this file belongs to.
     *
     * @return revision instance
     */
    public RevisionImpl getRevision() {
        // Once loaded, the revision is kept. Without a provider and without a loaded revision,
        // this throws.
        if (_revision == null) {
            if (_repository == null) {
                throw new IllegalStateException("No repository to load revision " + _revisionId + '!');
            }
            _revision = _repository.getRevision(_revisionId);
        }
        return _revision;
    }

    /**
     * Set loaded revision (may belong to this file).
     *
     * @param revision revision instance (may be same).
     */
    public void loadRevision(final RevisionImpl revision) {
        // Only the revision with the same id may be attached.
        if (_revisionId != revision.getId()) {
            throw new IllegalArgumentException("Revision mismatch, " + _revisionId + " != " + revision.getId());
        }
        _revision = revision;
    }

    /**
     * Get revision id.
     *
     * @return id of revision this file belongs to
     */
    public long getRevisionId() {
        return _revisionId;
    }

    /**
     * String representation of this file content.
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return super.toString() + "{type=" + _type.toDebugString() + ", id=" + _id + ", revision=" + _revisionId + '}';
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Mixes both halves of the revision id with the type hash and the id, then truncates to
        // int.
        return (int) (_revisionId ^ (_revisionId >>> 32) ^ _type.hashCode() ^ _id); // CHECKSTYLE:IGNORE
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        // Any File implementation can be equal. Only revision id, type and id count; the loaded
        // revision does not.
        return o instanceof File && equals((File) o);
    }

    /**
     * Compares this instance with another one.
     *
     * @param file file instance to compare with
     * @return {@code true}, if both instances are the same
     */
    private boolean equals(final File file) {
        return file.getRevisionId() == _revisionId
                && file.getType().equals(_type)
                && file.getId() == _id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(final File file) {
        // Order is type, then id, then revision id.
        final int result = _type.compareTo(file.getType());
        if (result != 0) {
            return result;
        }
        if (_id == file.getId()) {
            return compare(_revisionId, file.getRevisionId());
        } else if (_id > file.getId()) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Returns -1, 0 or +1 as the first argument is less than, equal to, or greater than the second.
     *
     * @param a first value
     * @param b second value
     * @return see classes documentation
     */
    private static int compare(final long a, final long b) {
        // Compares directly, because subtracting two longs could overflow.
        return (a == b) ? 0 : (a > b) ? 1 : -1;
    }

    /**
     * Loads the revision before writing the object.
     *
     * @param stream output target
     * @throws java.io.IOException if writing the object cracked
     */
    private void writeObject(final ObjectOutputStream stream) throws IOException {
        // The provider is transient, so a deserialized copy cannot load its revision. It has to be
        // loaded before writing.
        if (_revision == null) {
            // Runs the load with this code's own permissions, whatever code started serialization.
            AccessController.doPrivileged(new PrivilegedAction<Void>() {
                public Void run() {
                    getRevision();
                    return null;
                }
            });
        }
        stream.defaultWriteObject();
    }

}
