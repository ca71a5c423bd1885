package de.galbevo.firstspirit.registry;

import de.galbevo.firstspirit.io.FixedLengthInputStream;

/**
 * Changed BLOB handle for BLOB keys which stores the BLOB stream and BLOB length in order to store the BLOB
 * in the registry before storing the {@link de.galbevo.firstspirit.registry.ValueMap ValueMap}.
 */
public class ChangedBlob implements Blob {

    /**
     * The version of this class for serialization purposes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The {@code BlobHandle} containing information about this changed BLOB.
     */
    private final BlobHandle _blobHandle;
    
    /**
     * The length of the BLOB.
     */
    private final long _length;

    /**
     * The BLOB stream.
     */
    private final transient FixedLengthInputStream _blobStream;

    /**
     * The stream ID used to reference the BLOB stream during de-/serialization of a {@code ValueMap}.
     */
    private int _streamId;

    /**
     * Creates a new {@code ChangedBlob} instance from a given {@code BlobHandle} and a stream containing the BLOB value.
     * 
     * @param blobHandle The {@link BlobHandle} for this changed BLOB.
     * @param blobStream The {@link FixedLengthInputStream} with the new BLOB value.
     */
    ChangedBlob(final BlobHandle blobHandle, final FixedLengthInputStream blobStream) {
        // The handle is kept by reference, so later changes to the handle show through this
        // object's getters.
        this._blobHandle = blobHandle;
        this._blobStream = blobStream;
        // -1 means no stream index has been assigned yet for serialization.
        this._streamId = -1;
        // The length is read from the stream once, here. A null stream fails at this line.
        _length = blobStream.getLength();
    }

    /**
     * @return The {@code BlobHandle}.
     */
    BlobHandle getBlobHandle() {
        return _blobHandle;
    }
    
    /**
     * @return The {@link FixedLengthInputStream} of the new BLOB value.
     */
    FixedLengthInputStream getBlobStream() {
        return _blobStream;
    }

    /**
     * @return The stream ID used to reference this BLOB stream during de-/serialization of a {@code ValueMap}.
     */
    int getStreamId() {
        return _streamId;
    }

    /**
     * @param streamId Sets index of this BLOBs value stream.
     */
    void setStreamId(final int streamId) {
        this._streamId = streamId;
    }

    @Override
    public long getBlobId() {
        return _blobHandle.getBlobId();
    }

    @Override
    public long getLength() {
        // This returns the length of the new stream, not the length stored in the handle.
        return _length;
    }

    @Override
    public long getCreationTime() {
        return _blobHandle.getCreationTime();
    }

    @Override
    public Object getCreatorUserInfo() {
        return _blobHandle.getCreatorUserInfo();
    }

    @Override
    public long getLastChangeTime() {
        return _blobHandle.getLastChangeTime();
    }

    @Override
    public Object getLastChangeUserInfo() {
        return _blobHandle.getLastChangeUserInfo();
    }

    /**
     * A creation time of -1 is the default of a new BlobHandle, which is taken to mean that the
     * BLOB has not been stored yet.
     */
    boolean isNew() {
        return _blobHandle.getCreationTime() == -1;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
            "blobId=" + _blobHandle.getBlobId() +
            ", streamId=" + _streamId +
            ", length=" + _length +
            '}';
    }
}
