package de.galbevo.storage;

import de.galbevo.common.io.IoError;
import de.galbevo.common.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Maintains large binary objects in BLOB files within a reasonable
 * file system structure. As the name suggests, the data items are accessed
 * via numeric identifiers.
 * <p/>
 * Because the objects can be quite large, the access methods operate on
 * streams.
 * <p/>
 * The {@link #clear()} method must only be called when the caller is sure
 * that no other process is accessing the BLOB store at the same time.
 *
 */
@SuppressWarnings("JavaDoc")
public class BlobFileStore {

  static final String BLOB_EXTENSION = ".bin";
  private static final String DEFAULT_BLOB_DIR_NAME = "blob";

  private static final int BUFFER_SIZE = 16 * 1024;

  private final File _basePath;

  /**
   * Creates a new instance with the specified storage folder. The BLOB data
   * will be maintained within the "blob" folder contained here. It will be
   * created if it does not exist.
   *
   * @param basePath the database folder
   */
  public BlobFileStore(final File basePath) {
    this(basePath, DEFAULT_BLOB_DIR_NAME);
  }

  /**
   * Creates a new instance with the specified storage folder. The BLOB data
   * will be maintained within the given blob folder contained here. It will be
   * created if it does not exist.
   *
   * @param basePath    the database folder
   * @param blobDirName blob folder name
   */
  public BlobFileStore(final File basePath, final String blobDirName) {
    _basePath = new File(basePath, blobDirName);

    // Throws rather than continue without a directory; an existing directory is used as it is.
    if (!_basePath.exists() && !_basePath.mkdirs()) {
      throw new IoError("Error creating BLOB directory: " + _basePath);
    }
  }

  /**
   * @param blobId the BLOB identifier
   * @return true, if the BLOB data is present
   */
  public boolean exists(final long blobId) {
    return getBlobFile(blobId).exists();
  }

  /**
   * Deletes a BLOB.
   *
   * @param blobId the BLOB identifier, whose data file shall be deleted
   * @return true, if the file could be deleted
   * @throws IOException if an I/O error occurs
   */
  public boolean delete(final long blobId) throws IOException {
    final File blobFile = getBlobFile(blobId);
    // Returns false if the file does not exist.
    return blobFile.exists() && blobFile.delete();
  }

  /**
   * Provides the file length of the specified BLOB data.
   *
   * @param blobId the BLOB identifier
   * @return the length in bytes
   */
  public long getLength(final long blobId) {
    final File blobFile = getBlobFile(blobId);
    // A missing BLOB reports length 0, the same as an empty one.
    return blobFile.exists() ? blobFile.length() : 0;
  }

  /**
   * Reads data from a BLOB.
   *
   * @param blobId the BLOB identifier
   * @return a stream to read the data
   * @throws IOException if an I/O error occurs
   */
  public InputStream readBlob(final long blobId) throws IOException {
    final File file = getBlobFile(blobId);
    return new FileInputStream(file);
  }

  /**
   * Writes data to a BLOB.
   *
   * @param blobId the BLOB identifier
   * @param data   the data to be written
   * @param append if true the new data is appended, otherwise the file is overwritten
   * @return the count of bytes written
   * @throws IOException if an I/O error occurs
   */
  public long writeBlob(final long blobId, final InputStream data, final boolean append) throws IOException {
    // The output stream is opened here and passed along with a true flag, with a 16 KB buffer.
    return IoUtil.copyStream(data, new FileOutputStream(getBlobFile(blobId), append), true, BUFFER_SIZE);
  }

  /**
   * Removes all BLOB data files from this BLOB store.
   * <p/>
   * This method must only be called when the caller is sure
   * that no other process is accessing the BLOB store at the same time.
   */
  public void clear() {
    final List<File> toDelete = new ArrayList<>();
    final File[] files = _basePath.listFiles();

    if (files != null) {
      for (final File file : files) {
        if (file.isDirectory()) {
          try {
            // Only subdirectories whose names parse as base-36 numbers are deleted; other files
            // and folders in the store are left alone.
            Long.parseLong(file.getName(), 36);
            toDelete.add(file);
          } catch (final NumberFormatException ex) {
            // skip
          }
        }
      }
    }
    // Deletion happens after the listing is complete, so the directory is not changed while it is
    // being walked.
    for (final File dir : toDelete) {
      IoUtil.deleteTree(dir);
    }
  }

  public String getStats() {
    final BlobFileStats stats = new BlobFileStats();
    final File[] files = _basePath.listFiles();

    if (files != null) {
      for (final File file : files) {
        if (file.isDirectory()) {
          addToStats(stats, file);
        }
      }
    }

    final StringBuilder sb = new StringBuilder();
    final long count = stats.getCount();
    final long length = stats.getLengthSum();
    sb.append("BLOBs count=").append(count);
    sb.append("\nBLOPs length=").append(length);
    if (count > 0) {
      sb.append("\n  minId=").append(stats.getMinId());
      sb.append("\n  maxId=").append(stats.getMaxId());
      sb.append("\n  minLength=").append(stats.getMinLength());
      sb.append("\n  maxLength=").append(stats.getMaxLength());
      // Average is rounded to the nearest byte, e.g. 10 bytes over 4 BLOBs gives 3.
      sb.append("\n  averageLength=").append(Math.round((double) length / (double) count));
    }
    return sb.toString();
  }

  /**
   * Determines the file path of a BLOB from its identifier.
   *
   * @param blobId the BLOB identifier
   * @return the data file
   */
  private File getBlobFile(final long blobId) {
    return StorageUtil.getBlobFile(_basePath.toPath(), blobId).toFile();
  }

  private static void addToStats(final BlobFileStats stats, final File dir) {
    final File[] files = dir.listFiles();
    if (files != null) {
      for (final File file : files) {
        // Only ".bin" files directly inside a subdirectory are counted; deeper levels are not
        // scanned.
        if (file.isFile() && file.getName().endsWith(BLOB_EXTENSION)) {
          stats.addBlob(dir, file);
        }
      }
    }
  }

  /**
   * Collects statistical information about the contents of the
   * BLOB storage area.
   *
   */
  private static class BlobFileStats {

    private long _count = 0;
    private long _minId = 0;
    private long _maxId = 0;
    private long _minLength = 0;
    private long _maxLength = 0;
    private long _lengthSum = 0;

    BlobFileStats() {
      // default constructor
    }

    long getCount() {
      return _count;
    }

    long getLengthSum() {
      return _lengthSum;
    }

    long getMaxId() {
      return _maxId;
    }

    long getMaxLength() {
      return _maxLength;
    }

    long getMinId() {
      return _minId;
    }

    long getMinLength() {
      return _minLength;
    }

    void addBlob(final File dir, final File file) {
      final String fileName = file.getName();
      if (fileName.endsWith(BLOB_EXTENSION)) {
        try {
          // the ID is the file name and the directory name concatenated
          final long id = Long.parseLong(fileName.substring(0, fileName.length() - BLOB_EXTENSION.length()) + dir.getName(), 36);
          final long length = file.length();
          addBlobFile(id, length);
        } catch (final RuntimeException ex) {
          // skip
        }
      }
    }

    void addBlobFile(final long id, final long length) {
      ++_count;
      // 0 means "not yet set", so an id of 0 never becomes the stored minimum or maximum.
      if (_minId == 0 || id < _minId) {
        _minId = id;
      }
      if (_maxId == 0 || id > _maxId) {
        _maxId = id;
      }
      _lengthSum += length;
      // Minimum length uses the count for the first value, so a zero-length first BLOB is kept;
      // maximum uses 0 as "unset".
      if (_count == 1 || length < _minLength) {
        _minLength = length;
      }
      if (_maxLength == 0 || length > _maxLength) {
        _maxLength = length;
      }
    }

  }

}
