package de.galbevo.firstspirit.registry;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.manager.StreamManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A ValueMap specialized for the registry. ValueMaps implement an internal evaluation and version management.
 * For this values with the following names are evaluated:
 * <ul>
 * <li>_creationTime {@link Long} (milliseconds)
 * <li>_lastChanged  {@link Long} (milliseconds)
 * <li>_createdBy user info
 * <li>_changedBy user info
 * <li>_version {@link Long} (from 1 for first version)
 * </ul>
 * Values with this names may not be set because they are automatically set during saving the table row.
 * <p>
 * Values must be {@link Serializable} or a {@link FixedLengthInputStream}, which is stored as BLOB.
 */
public class ValueMap<T> implements Map<String,Object>, Serializable {

    private static final long serialVersionUID = 1L;

    //
    // change user info:
    // ----------------
    //
    /** creation time of row */
    public static final String CREATION_TIME_ATTRIBUTE = "_creationTime";

    /** last modification time of latest version of row */
    public static final String LAST_CHANGED_ATTRIBUTE = "_lastChanged";

    /** user info of user who has created this row */
    public static final String CREATED_BY_ATTRIBUTE = "_createdBy";

    /** user info of user who has done the latest change */
    public static final String CHANGED_BY_ATTRIBUTE = "_changedBy";

    /** version counter */
    public static final String VERSION_COUNTER_ATTRIBUTE = "_version";

    protected static final Set<String> INTERNAL_ATTRIBUTES;
    static {
        final Set<String> internalAttributes = new HashSet<String>();
        internalAttributes.add(CREATION_TIME_ATTRIBUTE);
        internalAttributes.add(LAST_CHANGED_ATTRIBUTE);
        internalAttributes.add(CREATED_BY_ATTRIBUTE);
        internalAttributes.add(CHANGED_BY_ATTRIBUTE);
        internalAttributes.add(VERSION_COUNTER_ATTRIBUTE);
        INTERNAL_ATTRIBUTES = Collections.unmodifiableSet(internalAttributes);
    }

    private final Key<T> _primaryKey;
    private final SortedMap<String,Object> _values;
    private long _id;
    /**
     * Serialized, so deletions not yet saved travel with the map.
     */
    private List<Blob> _deletedBlobs;
    /**
     * Not serialized; set again through init after reading.
     */
    private transient long _projectId;
    private transient StreamManager _streamManager;
    private transient RegistryManager _registryManager;

    ValueMap(final Key<T> primaryKey, final long persistentId) {
        this._primaryKey = primaryKey;
        this._values = new TreeMap<String,Object>();
        this._id = persistentId;
    }

    /**
     * Constructs a new ValueMap with the given primary key.
     */
    public ValueMap(final Key<T> primaryKey, final T value) {
        // -1 marks a row with no persistent id yet. The primary key is stored directly because put
        // rejects it as read-only.
        this(primaryKey, -1);
        this._values.put(primaryKey.getName(), value);
    }

    /**
     * Returns the primary key.
     */
    public Key<T> getPrimaryKey() {
        return this._primaryKey;
    }

    /**
     * Returns the value of the primary key.
     */
    @SuppressWarnings("unchecked")
    public T getPrimaryKeyValue() {
        return (T)this.get(this._primaryKey.getName());
    }

    /**
     * Returns the (internal) id of this table row.
     */
    public long getId() {
        return this._id;
    }

    /**
     * Sets the (internal) id of this table row.
     */
    protected void setId(final long id) {
        this._id = id;
    }


    //
    // Map interface
    //

    @Override
    public int size() {
        return this._values.size();
    }

    @Override
    public boolean isEmpty() {
        return this._values.isEmpty();
    }

    @Override
    public boolean containsKey(final Object key) {
        return this._values.containsKey(key);
    }

    @Override
    public boolean containsValue(final Object value) {
        return this._values.containsValue(value);
    }

    /**
     * Returns the value of the corresponding key. {@link Blob} values are loaded and returned as {@link FixedLengthInputStream}.
     */
    @Override
    public Object get(final Object key) {
        final Object obj = this._values.get(key);
        // Map.get cannot throw checked exceptions, so a BLOB load failure becomes an
        // IllegalStateException.
        try {
            if (!(obj instanceof Blob)) {
                return obj;
            }
            return this.getBlob((Blob)obj);
        } catch (final RegistryException e) {
            throw new IllegalStateException("Error loading BLOB " + ((Blob)obj).getBlobId() + " - " + e, e);
        }
    }

    /**
     * Returns the value of the corresponding key without any evaluation or interpretation
     */
    Object unsafeGet(final Object key) {
        return this._values.get(key);
    }

    /**
     * Puts a new value for the given key. {@link FixedLengthInputStream}
     * values are interpreted as BLOB and stored. The previous value is returned.
     *
     */
    @Override
    public Object put(final String key, final Object value) {

        // reject read-only keys and non-serializable values
        this.checkValue(key,value);

        // try to put value
        return this.unsafePut(key, value);
    }

    /**
     * Puts the value for a key without any error checks. For internal purposes only.
     *
     * FixedLengthInputStream values are stored as changed BLOB.
     */
    Object unsafePut(final String key, final Object value) {
        if (value instanceof FixedLengthInputStream) {
            // new value set
            final Object oldValue = this._values.get(key);

            final BlobHandle oldBlob;
            if (oldValue instanceof BlobHandle) {
                oldBlob = (BlobHandle)oldValue;
            } else {
                oldBlob = null;
            }
            // The old handle is carried into the new ChangedBlob and is not queued for deletion;
            // saveChangedBlobs asks for a new BLOB id only when the handle's id is -1.
            final ChangedBlob changedBlob = new ChangedBlob(new BlobHandle(oldBlob), (FixedLengthInputStream)value);
            this._values.put(key, changedBlob);
            return oldValue;
        } else {
            // new value set
            final Object oldValue = this._values.put(key, value);

            // A plain value that replaces a stored BLOB handle queues that BLOB for deletion when
            // the row is next saved.
            if (oldValue instanceof BlobHandle) {
                this.deleteBlob((BlobHandle)oldValue);
            }

            return oldValue;
        }
    }

    /**
     * Removes the value for the specified key and returns it. {@link Blob} values are returned as handle.
     * The corresponding BLOB will be deleted when the changes are saved to the registry.
     */
    @Override
    public Object remove(final Object key) {
        // reject read-only keys
        if (key instanceof String) {
            // A null value passes the serializability check, so only the read-only key rules
            // apply.
            this.checkValue((String)key,null);
        }

        final Object obj = this._values.remove(key);

        // if the contained object is a binary value delete it
        if (obj instanceof Blob) {
            // Deletion is only queued here; the BLOB stays stored until saveChangedBlobs runs.
            this.deleteBlob((Blob)obj);
        }

        return obj;
    }

    @Override
    public void putAll(final Map<? extends String, ?> map) {
        for (final Map.Entry<? extends String,?> e : map.entrySet()) {
            // Entries are checked one at a time, so a rejected entry leaves the earlier ones
            // already applied.
            this.checkValue(e.getKey(), e.getValue());
            this.unsafePut(e.getKey(),e.getValue());
        }
    }

    @Override
    public void clear() {
        // The primary key value is read before clearing so it can be put back; internal attributes
        // are dropped with the rest.
        final T primaryKey = this.getPrimaryKeyValue();
        for (final Object obj : this._values.values()) {
            if (obj instanceof Blob) {
                this.deleteBlob((Blob)obj);
            }
        }
        this._values.clear();
        this._values.put(this._primaryKey.getName(), primaryKey);
    }

    @Override
    public Set<String> keySet() {
        // Views are read-only, so removals cannot bypass remove and its BLOB bookkeeping.
        return Collections.unmodifiableSet(this._values.keySet());
    }

    @Override
    public Collection<Object> values() {
        return Collections.unmodifiableCollection(this._values.values());
    }

    @Override
    public Set<Map.Entry<String,Object>> entrySet() {
        return Collections.unmodifiableSet(this._values.entrySet());
    }

    /**
     * Returns the value stored with the specified key as BLOB.
     */
    public FixedLengthInputStream getBlob(final String key) throws RegistryException {
        final Object obj = this._values.get(key);
        if (obj != null) {
            if (obj instanceof Blob) {
                return this.getBlob((Blob)obj);
            } else {
                throw new IllegalStateException("Key '" + key + "' does not identify a BLOB");
            }
        }
        return null;
    }

    /**
     * Returns the content of the given blob handle.
     */
    public FixedLengthInputStream getBlob(final Blob handle) throws RegistryException {
        // Fails until init has supplied the transient managers; a deserialized map gets them from
        // ValueMapStream.
        return this._registryManager.getBlobValue(this._projectId, handle.getBlobId());
    }

    /**
     * Sets a BLOB with the specified name to the passed stream.
     */
    public Object setBlob(final String key, final FixedLengthInputStream binary) {
        return this.put(key, binary);
    }

    /**
     * Removes the BLOB which is stored at the specified key.
     */
    public Blob removeBlob(final String key) {
        return (Blob)this.remove(key);
    }

    private void deleteBlob(final Blob handle) {
        if (this._deletedBlobs == null) {
            this._deletedBlobs = new ArrayList<Blob>();
        }
        this._deletedBlobs.add(handle);
    }

    //
    // object methods
    //

    @Override
    public int hashCode() {
        // Hash and equality use the raw stored values, so BLOBs compare by handle, not by content.
        return this._primaryKey.hashCode() ^ this._values.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof ValueMap && this._primaryKey.equals(((ValueMap)obj)._primaryKey) && this._values.equals(((ValueMap)obj)._values);
    }

    //
    // internal methods
    //

    void checkValue(final String key, final Object value) {
        // null is allowed, and so is a FixedLengthInputStream, which becomes a BLOB.
        if (value != null
                && !(value instanceof Serializable)
                && !(value instanceof FixedLengthInputStream)) {
            throw new IllegalArgumentException("Value '" + key + "' not serializable");
        }
        // The primary key can only be set through the constructor.
        if (key.equals(this._primaryKey.getName())) {
            throw new IllegalArgumentException("Primary key '" + key + "' is read only");
        }
        if (INTERNAL_ATTRIBUTES.contains(key)) {
            throw new IllegalArgumentException("Internal value '" + key + "' is read only");
        }
    }

    /**
     * value is the previously stored row, or null for a new one. Its creation time, creator,
     * version and id carry over. Example: a stored row at version 3 is saved as version 4; a new
     * row gets version 1.
     */
    void updateInternalAttributes(final Object userInfo, final ValueMap<?> value) {
        if (value != null) {
            // maintain old attributes
            this._values.put(CREATION_TIME_ATTRIBUTE, value.get(CREATION_TIME_ATTRIBUTE));
            this._values.put(CREATED_BY_ATTRIBUTE, value.get(CREATED_BY_ATTRIBUTE));
            this._values.put(VERSION_COUNTER_ATTRIBUTE, value.get(VERSION_COUNTER_ATTRIBUTE));
            this._id = value.getId();
        }

        // One timestamp is shared by the row and by every changed BLOB in this save.
        final long time = System.currentTimeMillis();
        if (!this._values.containsKey(CREATION_TIME_ATTRIBUTE)) {
            this._values.put(CREATION_TIME_ATTRIBUTE, time);
        }
        if (!this._values.containsKey(CREATED_BY_ATTRIBUTE)) {
            this._values.put(CREATED_BY_ATTRIBUTE, userInfo);
        }
        this._values.put(LAST_CHANGED_ATTRIBUTE, time);
        this._values.put(CHANGED_BY_ATTRIBUTE, userInfo);

        long version;
        if (this._values.containsKey(VERSION_COUNTER_ATTRIBUTE)) {
            version = (Long)this._values.get(VERSION_COUNTER_ATTRIBUTE);
        } else {
            version = 0;
        }
        this._values.put(VERSION_COUNTER_ATTRIBUTE, ++version);

        for (final Object obj : this._values.values()) {
            if (obj instanceof ChangedBlob) {
                final ChangedBlob changedBlob = (ChangedBlob)obj;
                changedBlob.getBlobHandle().setLastChangeTime(time);
                changedBlob.getBlobHandle().setLastChangeUserInfo(userInfo);
                // Only BLOBs with no earlier content also get creation time and creator.
                if (changedBlob.isNew()) {
                    changedBlob.getBlobHandle().setCreationTime(time);
                    changedBlob.getBlobHandle().setCreatorUserInfo(userInfo);
                }
            }
        }
    }

    void init(final RegistryManager registryManager, final StreamManager streamManager, final long projectId) {
        this._registryManager = registryManager;
        this._streamManager = streamManager;
        this._projectId = projectId;
    }

    /**
     * Each pending stream is registered with the stream manager, and its id is kept on the
     * ChangedBlob for saveChangedBlobs to look up.
     */
    void prepareChangedBlobs() {
        try {
            for (final Object obj : this._values.values()) {
                if (obj instanceof ChangedBlob) {
                    final ChangedBlob changedBlob = (ChangedBlob)obj;
                    final FixedLengthInputStream blobStream = changedBlob.getBlobStream();
                    if (blobStream != null) {
                        final int streamId = this._streamManager.register(blobStream);
                        changedBlob.setStreamId(streamId);
                    }
                }
            }
        } catch (final IOException e) {
            // IOException is rethrown as IOError, so callers need not declare it.
            throw new IOError("Error saving BLOBs - " + e, e);
        }
    }

    /**
     * Pending deletions run first; then each ChangedBlob with a registered stream is written and
     * replaced in the map by its BlobHandle. prepareChangedBlobs must have run before this, or no
     * stream ids are set.
     */
    void saveChangedBlobs() throws RegistryException {
        if (this._deletedBlobs != null) {
            for (final Blob blob : this._deletedBlobs) {
                this._registryManager.deleteBlob(this._projectId, blob.getBlobId());
            }
        }
        // Reset only after every deletion succeeds; if one throws, the whole list is kept.
        this._deletedBlobs = null;

        final Map<String,Object> updates = new HashMap<String, Object>();

        try {
            for (final Map.Entry<String,Object> e : this._values.entrySet()) {
                if (!(e.getValue() instanceof ChangedBlob)) {
                    continue;
                }
                final ChangedBlob changedBlob = (ChangedBlob) e.getValue();

                // A ChangedBlob without a registered or available stream is still swapped for its
                // handle, but no content is written.
                if (changedBlob.getStreamId() != -1) {
                    final InputStream stream = this._streamManager.get(changedBlob.getStreamId());
                    if (stream != null) {
                        final long length = changedBlob.getLength();
                        try {
                            long blobId = changedBlob.getBlobId();
                            if (blobId == -1) {
                                blobId = this._registryManager.getNextBlobId(this._projectId);
                                changedBlob.getBlobHandle().setBlobId(blobId);
                            }
                            changedBlob.getBlobHandle().setLength(length);
                            this._registryManager.setBlobValue(this._projectId, blobId, new FixedLengthInputStream(
                                    length, stream), false);
                        } finally {
                            // The registered stream is closed even when allocating an id or
                            // writing the BLOB fails.
                            IoUtil.safeClose(stream);
                        }
                    }
                }
                updates.put(e.getKey(), changedBlob.getBlobHandle());
            }
        } catch (final IOException e) {
            throw new RegistryException("Error reading BLOB stream - " + e, e);
        }

        // Handles are collected during the loop and written back afterwards, so _values is not
        // modified while it is being iterated.
        this._values.putAll(updates);
    }


    /**
     * Deletes every stored BLOB of the row right away instead of queuing it.
     */
    void deleteAllBlobs() throws RegistryException {
        for (final Object obj : this._values.values()) {
            if (obj instanceof Blob) {
                final Blob blob = (Blob)obj;
                this._registryManager.deleteBlob(this._projectId, blob.getBlobId());
            }
        }
    }

    //
    // Object overrides...

    @Override
    public String toString() {
        // Shows raw values, so BLOBs appear as handles and are not loaded.
        return this.getClass().getSimpleName() + '#' + this._id + this._values.toString();
    }

}
