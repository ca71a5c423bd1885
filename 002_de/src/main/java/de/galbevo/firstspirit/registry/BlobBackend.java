package de.galbevo.firstspirit.registry;

import de.galbevo.firstspirit.io.FixedLengthInputStream;

import java.io.IOException;

/**
 * Backend to be implemented by users in order to provide storage for Blobs in the registry.
 */
public interface BlobBackend {

    /**
     * @return A unique sequential ID for a new Blob.
     * @see de.galbevo.firstspirit.registry.Registry#getNextBlobId(Transaction)
     */
    long getNextBlobId();

    /**
     * @param blobId The ID of the Blob whose value is requested.
     * @return An input stream of the Blob value or {@code null} if this Blob does not exist.
     * @throws java.io.IOException If the input stream of the Blob value cannot be read.
     * @see de.galbevo.firstspirit.registry.Registry#getBlobValue(long, Transaction)
     */
    FixedLengthInputStream getBlobValue(long blobId) throws IOException;

    /**
     * Used to determine the length of a Blob value. Does not need to return the exact length.
     * @param blobId The ID of the Blob whose length is requested.
     * @return The length of the Blob value in bytes.
     * @throws java.io.IOException If the length cannot be determined.
     */
    long getBlobLength(long blobId) throws IOException;

    /**
     * @param blobId The ID of the Blob whose value should be set.
     * @param stream The stream containing the Blob value.
     * @param create If set to {@code true}, store the Blob under the specified ID, otherwise update existing Blob.
     * @throws java.io.IOException If the output stream cannot be written.
     * @throws java.lang.IllegalArgumentException If:
     * <ul>
     * <li>create is {@code true} and a Blob with the same ID exists</li>
     * <li>create is {@code false} and the Blob does not exist
     * </ul> 
     * @see de.galbevo.firstspirit.registry.Registry#setBlobValue(long, FixedLengthInputStream, boolean, Transaction)
     */
    void setBlobValue(long blobId, FixedLengthInputStream stream, boolean create) throws IOException;

    /**
     * @param blobId The ID of the Blob to be checked.
     * @return {@code true} if a Blob with the given ID exists.
     * @throws java.io.IOException If the existence cannot be checked.
     */
    boolean existsBlob(long blobId) throws IOException;

    /**
     * @param blobId The ID of the Blob to be deleted.
     * @return {@code true} only if the Blob could be found and deleted.
     * @throws java.io.IOException If the Blob cannot be deleted.
     * @see de.galbevo.firstspirit.registry.Registry#deleteBlob(long, Transaction)
     */
    boolean deleteBlob(long blobId) throws IOException;

}
