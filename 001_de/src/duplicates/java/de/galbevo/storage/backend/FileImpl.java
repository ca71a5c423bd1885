/*
 * A file reference identified by revision id, type and id, whose revision object is loaded lazily.
 * One constructor takes a revision provider and fetches the revision on the first getRevision
 * call. The other takes a revision that is already loaded and no provider. loadRevision can supply
 * a revision later, but only one with the same id. Equality, hashing and ordering use only
 * revision id, type and id, never the revision object. Because the provider is transient,
 * writeObject makes sure the revision is loaded so that it is serialized with the file.
 */
package de.galbevo.storage.backend;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.storage.File;
import de.galbevo.storage.Revision;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.RevisionProvider;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.security.AccessController;
import java.security.PrivilegedAction;

public final class FileImpl implements File
{
    @Serial private static final long serialVersionUID = 1L;
    private static final Class<?> LOGGER = FileImpl.class;

    private final long                     _revisionId;
    private final Type                     _type;
    private final long                     _id;
    private       RevisionImpl             _revision;
    /**
     * Transient, so after deserialization this is null and getRevision can only return the
     * revision that was serialized with the file.
     */
    private final transient RevisionProvider _repository;

    public FileImpl(RevisionProvider repository, long revisionId, Type type, long id)
    {
        _repository = repository;
        _revisionId = revisionId;
        _revision = null;
        _type = type;
        _id = id;
    }

    /**
     * No provider is kept here, so getRevision always returns this revision unless loadRevision
     * replaces it.
     */
    public FileImpl(RevisionImpl revision, Type type, long id) {
        _repository = null;
        _revisionId = revision.getId();
        _revision = revision;
        _type = type;
        _id = id;
    }

    @Override
    public Type getType()
    {
        return _type;
    }

    @Override
    public long getId()
    {
        return _id;
    }

    @Override
    public RevisionImpl getRevision()
    {
        // The revision is cached once loaded. If the provider returns null, the field stays null
        // and the next call asks the provider again.
        if(_revision == null)
        {
            if(_repository == null) throw new IllegalStateException("No repository to load revision " + _revisionId + '!');
            _revision = _repository.getRevision(_revisionId);
        }
        return _revision;
    }

    public void loadRevision(RevisionImpl revision)
    {
        // An already loaded revision may be replaced, but only by one with the same id. For
        // example, a file with revision id 7 rejects a revision with id 8.
        if(_revisionId != revision.getId()) {
            throw new IllegalArgumentException("Revision mismatch, " + _revisionId + " != " + revision.getId());
        }
        _revision = revision;
    }

    @Override
    public long getRevisionId()
    {
        return _revisionId;
    }

    @Override
    public String toString()
    {
        return super.toString() + "{type=" + _type.toDebugString() + ", id=" + _id + ", revision=" + _revisionId + '}';
    }

    @Override
    public int hashCode()
    {
        // Folds the high and low halves of the 64-bit revision id together and XORs in the type
        // hash and the id. The int cast keeps only the low 32 bits of the combined id part.
        return (int) (_revisionId ^ (_revisionId >>> 32) ^ _type.hashCode() ^ _id);
    }

    @Override
    public boolean equals(Object o)
    {
        // Accepts any File implementation and compares it through the interface getters.
        return (o instanceof File) && equals((File) o);
    }

    private boolean equals(File file)
    {
        return file.getRevisionId() == _revisionId && file.getType().equals(_type) && file.getId() == _id;
    }

    @Override
    public int compareTo(File file)
    {
        // Orders by type, then id, then revision id. With the same type, ids 3 and 5 give -1. With
        // the same id, revisions 10 and 4 give a positive result.
        int result = _type.compareTo(file.getType());
        if(result != 0) return result;

        if(_id == file.getId()) return Long.compare(_revisionId, file.getRevisionId());
        if(_id > file.getId()) return 1;
        return -1;
    }

    @Serial
    private void writeObject(ObjectOutputStream s) throws IOException
    {
        // load the revision (privileged) so it is written along with the file
        if(_revision == null)
        {
            // The provider is called inside a privileged block, so the load runs with this class's
            // permissions rather than the serializing caller's.
            AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                try
                {
                    getRevision();
                }
                catch(IllegalArgumentException | IllegalStateException e)
                {
                    // With the feature disabled, the load failure propagates out of writeObject
                    // and serialization fails.
                    if(TsFeatures.CORE_12564.isDisabled())
                    {
                        throw e;
                    }

                    Logging.logError("Error loading file revision [type=" + _type.toDebugString() + ", id=" + _id +
                        ", revision=" + _revisionId + "] - " + e, e, LOGGER);
                    // A placeholder revision is built from the revision id and the error message,
                    // so the stream still carries a revision for this id.
                    _revision = new RevisionImpl(_revisionId, -1L, "Dummy" + _revisionId, e.getMessage(), Revision.State.COMMITTED);
                }
                return null;
            });
        }
        // _revision is not transient, so whatever was loaded or substituted above is written here.
        s.defaultWriteObject();
    }
}
