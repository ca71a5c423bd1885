package de.galbevo.firstspirit.registry;

import java.io.Serializable;

/**
 * Blob interface of BLOBs stored in the registry.
 * 
 * <p>Every value which contains BLOB key is automatically storing this BLOB in the registry and replacing the key value
 * with a {@link de.galbevo.firstspirit.registry.ChangedBlob ChangedBlob} before storing the registry value.
 * 
 * <p>Whenever a registry value with a BLOB key is read from the registry a {@link de.galbevo.firstspirit.registry.BlobHandle BlobHandle}
 * for that BLOB is inserted as the key value which the caller can check for meta data of the BLOB.
 * @see BlobHandle
 * @see ChangedBlob
 * @see Key
 * @see ValueMap
 */
public interface Blob extends Serializable {

    /**
     * @return The ID of this BLOB.
     */
    long getBlobId();

    /**
     * @return The size of this BLOB in bytes.
     */
    long getLength();

    /**
     * @return The time in milliseconds this BLOB was created by the registry server.
     * @see System#currentTimeMillis()
     */
    long getCreationTime();

    /**
     * @return The user information of the user who created this BLOB.
     */
    Object getCreatorUserInfo();

    /**
     * @return The time in milliseconds this BLOB was last modified by the registry server.
     * @see System#currentTimeMillis()
     */
    long getLastChangeTime();

    /**
     * @return The user information of the user who last modified this BLOB.
     */
    Object getLastChangeUserInfo();
}
