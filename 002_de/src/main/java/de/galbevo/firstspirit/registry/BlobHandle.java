package de.galbevo.firstspirit.registry;

/**
 * BLOB handle implementation which is inserted into registry {@link de.galbevo.firstspirit.registry.ValueMap ValueMaps}
 * instead of the {@link de.galbevo.firstspirit.registry.ChangedBlob ChangedBlob} when reading registry values/BLOBs.
 */
public class BlobHandle implements Blob {

    /**
     * The version of this class for serialization purposes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The BLOB ID.
     */
    private long _blobId;

    /**
     * The length of the BLOB value in bytes.
     */
    private long _length;

    /**
     * The creation time of the BLOB.
     */
    private long _creationTime;

    /**
     * The user information of the BLOB's creator.
     */
    private Object _creatorUserInfo;

    /**
     * The last change time of the BLOB.
     */
    private long _lastChangeTime;

    /**
     * The user information of the BLOB's last modifier.
     */
    private Object _lastChangeUserInfo;

    /**
     * Creates a new {@code BlobHandle} with blob ID, length, creation time and last modification time initialized to {@code -1}.
     */
    public BlobHandle() {
        // A value of -1 marks a field that the registry server has not filled in yet.
        // ChangedBlob.isNew relies on a creation time of -1.
        _blobId = -1;
        _length = -1;
        _creationTime = -1;
        _creatorUserInfo = null;
        _lastChangeTime = -1;
        _lastChangeUserInfo = null;
    }
    
    /**
     * Copy Constructor.
     * 
     * @param other The BlobHandle to copy.
     */
    public BlobHandle(final BlobHandle other) {
        // A null source leaves every field at its -1 or null default, the same as a new handle.
        this();
        if (other != null) {
            _blobId = other.getBlobId();
            _length = other.getLength();
            _creationTime = other.getCreationTime();
            // The user info objects are shared references, not copies.
            _creatorUserInfo = other.getCreatorUserInfo();
            _lastChangeTime = other.getLastChangeTime();
            _lastChangeUserInfo = other.getLastChangeUserInfo();
        }
    }

    @Override
    public long getBlobId() {
        return _blobId;
    }

    /**
     * @param blobId Sets BLOB id.
     */
    void setBlobId(final long blobId) {
        this._blobId = blobId;
    }

    @Override
    public long getLength() {
        return _length;
    }

    /**
     * @param length Sets BLOB length.
     */
    void setLength(final long length) {
        this._length = length;
    }

    @Override
    public long getCreationTime() {
        return _creationTime;
    }

    void setCreationTime(final long creationTime) {
        this._creationTime = creationTime;
    }

    @Override
    public Object getCreatorUserInfo() {
        return _creatorUserInfo;
    }

    void setCreatorUserInfo(final Object creatorUserInfo) {
        this._creatorUserInfo = creatorUserInfo;
    }

    @Override
    public long getLastChangeTime() {
        return _lastChangeTime;
    }

    void setLastChangeTime(final long lastChangeTime) {
        this._lastChangeTime = lastChangeTime;
    }

    @Override
    public Object getLastChangeUserInfo() {
        return _lastChangeUserInfo;
    }

    void setLastChangeUserInfo(final Object lastChangeUserInfo) {
        this._lastChangeUserInfo = lastChangeUserInfo;
    }

    @Override
    public String toString() {
        // Only the ID and the length are printed; times and user info are left out.
        return getClass().getSimpleName() + "{" +
            "blobId=" + _blobId +
            ", length=" + _length +
            '}';
    }
}
