package de.galbevo.firstspirit.registry.backend;

import de.galbevo.common.io.IoError;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.storage.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stores all BLOBs in individual files in a certain directory.
 */
public class FileBlobBackend2 {

  private static final String BLOB_DIR_NAME = "blob";
  private static final String BLOB_EXTENSION = ".bin";
  private static final int BUFFER_SIZE = 16384;
  private final File _basePath;

  /**
   * Constructor.
   *
   * @param homeDir home directory of the registry
   */
  public FileBlobBackend2(final File homeDir) {
    _basePath = new File(homeDir, BLOB_DIR_NAME);
    // The exists() check comes first because mkdirs() returns false for a directory already
    // present, which would otherwise be reported as an error.
    if (!_basePath.exists() && !_basePath.mkdirs()) {
      throw new IoError("Error creating BLOB directory: " + _basePath);
    }
  }

  /**
   * Checks whether a BLOB exists for a given ID.
   *
   * @param blobId BLOB ID
   * @return {@code true}, if the BLOB exists, {@code false} else
   */
  public boolean exists(long blobId) {
    return getBlobFile(blobId).exists();
  }

  /**
   * Deletes a BLOB for a given ID.
   *
   * @param blobId BLOB ID
   * @return {@code true}, if the BLOB has been deleted, {@code false} else
   */
  public boolean delete(final long blobId) {
    final File blobFile = getBlobFile(blobId);
    // A missing file yields false, the same as a failed delete, so callers cannot tell the two
    // apart.
    return blobFile.exists() && blobFile.delete();
  }

  /**
   * Returns the length of a BLOB for a given ID.
   *
   * @param blobId BLOB ID
   * @return length of the BLOB, or {@code 0} if such BLOB does not exist
   */
  public long getLength(final long blobId) {
    final File blobFile = getBlobFile(blobId);
    if (blobFile.exists()) {
      // A missing BLOB and an empty BLOB both report length 0.
      return blobFile.length();
    } else {
      return 0;
    }
  }

  /**
   * Returns an input stream that reads bytes from a BLOB for a
   * given ID.
   *
   * @param blobId BLOB ID
   * @return input stream for the BLOBs data
   * @throws IOException if an error occurs during IO operations
   */
  public FixedLengthInputStream readBlob(final long blobId) throws IOException {
    final File file = getBlobFile(blobId);
    // The length is taken before the file is opened; for a missing file it is 0 and the
    // FileInputStream constructor then throws FileNotFoundException.
    return new FixedLengthInputStream(file.length(), new FileInputStream(file));
  }

  /**
   * Writes the data stream to a BLOB for a given ID.
   *
   * @param blobId BLOB ID
   * @param data data to be written to the BLOB
   * @param append indicates whether data shall be appended to the BLOBs existing data (if any), or shall overwrite the existing data
   * @throws IOException if an error occurs during IO operations
   */
  public void writeBlob(long blobId, final InputStream data, final boolean append) throws IOException {
    // With append false an existing file is truncated first; with true the data goes after the
    // current bytes.
    IoUtil.copyStream(data, new FileOutputStream(getBlobFile(blobId), append), true, BUFFER_SIZE);
  }

  /**
   * Returns the path to a BLOB for a given BLOB ID.
   *
   * @param blobId BLOB ID
   * @return the path to a BLOB for a given BLOB ID
   */
  private File getBlobFile(final long blobId) {
    return StorageUtil.getBlobFile(_basePath.toPath(), blobId).toFile();
  }
}
