package de.galbevo.storage.backend;

import de.galbevo.common.io.FileUtilities;
import de.galbevo.common.io.IoError;
import de.galbevo.common.io.IoUtil;
import de.galbevo.storage.Repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of the BLOB storage for berkeley backend.
 */
public class BerkeleyBlobBackend {

    /**
     * BLOB's are stored in one directory called {@link #BLOB_DIR_NAME}.
     */
    public static final String BLOB_DIR_NAME = "blob";

    /**
     * Files for the BLOB's are numeric and get this file extension {@link #BLOB_EXTENSION}.
     */
    public static final String BLOB_EXTENSION = ".bin";

    /**
     * Size of the BLOB buffer (16k).
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * File filter for the existing BLOB's.
     */
    private static final FilenameFilter BLOB_FILTER = new FilenameFilter() {
        public boolean accept(final File dir, final String name) {
            return name.endsWith(BLOB_EXTENSION);
        }
    };

    /**
     * Base path for the BLOB's (directory).
     */
    private final File _basePath;

    /**
     * Constructor of the berkeley BLOB storage backend.
     *
     * @param repository root repository
     */
    public BerkeleyBlobBackend(final Repository repository) {
        // BLOBs live in a "blob" directory under the repository directory. It is created on first
        // use, and failing to create it throws IoError.
        _basePath = new File(repository.getRepositoryDir(), BLOB_DIR_NAME);
        if (!_basePath.exists() && !_basePath.mkdirs()) {
            throw new IoError("Error creating BLOB directory: " + _basePath);
        }
    }

    /**
     * Does BLOB exist?
     *
     * @param blobId BLOB id
     * @return true if it exists
     */
    public boolean exists(final long blobId) throws IOException {
        return getBlobFile(blobId).exists();
    }

    /**
     * Delete BLOB, if it exists.
     *
     * @param blobId BLOB id
     * @return true if it existed and was deleted
     */
    public boolean delete(final long blobId) throws IOException {
        final File blobFile = getBlobFile(blobId);
        // Returns false both when the file is missing and when deletion fails.
        return blobFile.exists() && blobFile.delete();
    }

    /**
     * Get length of BLOB.
     *
     * @param blobId BLOB id
     * @return length or 0 if not found
     */
    public long getLength(final long blobId) throws IOException{
        final File blobFile = getBlobFile(blobId);
        if (blobFile.exists()) {
            // A missing BLOB reports length 0, the same as an empty one.
            return blobFile.length();
        }
        return 0;
    }

    /**
     * Create a stream to read BLOB content.
     *
     * @param blobId BLOB id
     * @return new input stream
     */
    public InputStream readBlob(final long blobId) throws IOException {
        // A missing BLOB makes this throw FileNotFoundException. The caller owns the returned
        // stream.
        return new FileInputStream(getBlobFile(blobId));
    }

    /**
     * Write new BLOB content.
     *
     * @param blobId BLOB id
     * @param data   BLOB data
     * @param append append mode?
     * @throws IOException
     */
    public void writeBlob(
            final long blobId, final InputStream data, final boolean append) throws IOException {
        // With append, data is added after the existing content; otherwise the file is rewritten
        // from the start.
        IoUtil.copyStream(data, new FileOutputStream(getBlobFile(blobId), append), true, BUFFER_SIZE);
    }

    /**
     * Clear the BLOB storage.
     */
    public void clear() {
        // Only names ending in ".bin" are removed; other entries in the directory stay.
        for (final String blobPath : _basePath.list(BLOB_FILTER)) {
            FileUtilities.deleteTree(new File(_basePath, blobPath));
        }
    }

    /**
     * Get file descriptor for BLOB.
     *
     * @param blobId BLOB id
     * @return a valid file
     */
    private File getBlobFile(final long blobId) {
        // The file name is the decimal id plus ".bin", e.g. 42 becomes "42.bin".
        return new File(_basePath, blobId + BLOB_EXTENSION);
    }


    /**
     * Get stats for BLOB storage.
     *
     * @return some useful info
     */
    public String getStats() {
        final StringBuilder sb = new StringBuilder();

        final String[] blobs = _basePath.list(BLOB_FILTER);
        long minId = 0;
        long maxId = 0;
        long minLength = 0;
        long maxLength = 0;
        long lengthSum = 0;
        for(final String name: blobs) {
            try {
                // The ".bin" suffix is cut off to get the id. Names that are not numbers are
                // reported and skipped but still counted below.
                final long id = Long.parseLong(name.substring(0, name.length() - BLOB_EXTENSION.length())); // CHECKSTYLE:IGNORE
                if (minId == 0 || id < minId) {
                    minId = id;
                }
                if (maxId == 0 || id > maxId) {
                    maxId = id;
                }
                final long length = new File(_basePath, name).length();
                lengthSum += length;
                if (minLength == 0 || length < minLength) {
                    minLength = length;
                }
                if (maxLength == 0 || length > maxLength) {
                    maxLength = length;
                }
            } catch(final NumberFormatException e) {
                System.err.println("BLOB id not found: " + name);
            }
        }

        sb.append("BLOBs count=").append(blobs.length);
        sb.append("\nBLOPs length=").append(lengthSum);
        // The guard keeps the average from dividing by zero when no BLOBs exist.
        if (blobs.length > 0) {
            sb.append("\n  minId=").append(minId);
            sb.append("\n  maxId=").append(maxId);
            sb.append("\n  minLength=").append(minLength);
            sb.append("\n  maxLength=").append(maxLength);
            sb.append("\n  averageLength=").append(Math.round((double) lengthSum / blobs.length));
        }
        return sb.toString();
    }
}
