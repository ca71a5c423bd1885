package de.galbevo.firstspirit.storage.backend;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.storage.StorageUtil;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Adapter to convert legacy blob file stores: a flat BerkeleyDb3 structure is moved into a tree structure,
 * a BerkeleyDb5 directory is moved as a whole.
 */
public class BlobFileStoreAdapter extends SimpleFileVisitor<Path> {

  /**
   * Collects blob ids while walking the old directory, then moves each file in ascending id order.
   */
  private static final Class<?> LOGGER = BlobFileStoreAdapter.class;

  private static final String BLOB_DIR_NAME = "blob";
  private static final String BLOB_5_DIR_NAME = "blob5";
  private static final String BLOB_7_DIR_NAME = "blob7";
  private static final String BLOB_EXTENSION = ".bin";

  private final Path _oldBlobDir;
  private final Path _newBlobDir;
  private final Set<Long> _blobIds;

  private BlobFileStoreAdapter(final Path oldBlobDir, final Path newBlobDir) {
    _oldBlobDir = oldBlobDir;
    _newBlobDir = newBlobDir;
    _blobIds = new TreeSet<>();
  }

  /**
   * Checks whether the given repository path contains a legacy blob directory.
   *
   * @param repositoryPath the repository path.
   * @return {@code true} if and only if the repository path contains a legacy blob directory.
   */
  public static boolean accept(final Path repositoryPath) {
    return getOldBlobDir(repositoryPath) != null;
  }

  /**
   * Converts a blob file store.
   *
   * @param repositoryPath the repository path.
   * @param oldRepositoryProperties the old repository properties.
   * @param newRepositoryProperties the new repository properties.
   * @throws IOException if any I/O error occurs.
   */
  public static void convert(final Path repositoryPath, final Map<String, String> oldRepositoryProperties, final Map<String, String> newRepositoryProperties)
      throws IOException {
    // find old blob directory
    final Path oldBlobDir = getOldBlobDir(repositoryPath);
    if (oldBlobDir == null) {
      throw new IllegalStateException("Legacy BLOB directory not found: " + repositoryPath);
    }

    // get new blob directory
    final String newBackendClassName = newRepositoryProperties.get(BerkeleyDbBackendAdapter.REPOSITORY_BACKEND_KEY);
    // Resolved before any file is touched, so an unknown new backend fails without changing the
    // directory.
    final Path newBlobDir = getNewBlobDir(repositoryPath, newBackendClassName);

    // check old repository backend
    String oldBackendClassName = oldRepositoryProperties.get(BerkeleyDbBackendAdapter.REPOSITORY_BACKEND_KEY);
    if (oldBackendClassName == null) {
      oldBackendClassName = BerkeleyDbBackendAdapter.DEFAULT_BACKEND_CLASS;
    }

    // Only bdb3 stores are flat and need each file moved; a bdb5 store is moved as a whole.
    if (BerkeleyDbBackendAdapter.BDB_3_BACKEND_CLASS.equals(oldBackendClassName)) {
      // move files to tree structure
      Files.createDirectories(newBlobDir);
      final BlobFileStoreAdapter adapter = new BlobFileStoreAdapter(oldBlobDir, newBlobDir);
      // The walk only records ids; files are moved afterwards so the tree is not changed while it
      // is being visited.
      Files.walkFileTree(oldBlobDir, adapter);
      adapter.moveBlobFiles();

      // delete old directory
      IoUtil.deleteTree(oldBlobDir);
    } else if (BerkeleyDbBackendAdapter.BDB_5_BACKEND_CLASS.equals(oldBackendClassName)) {
      // move directory
      Files.move(oldBlobDir, newBlobDir);
    } else {
      throw new IllegalStateException("Illegal repository backend class name: " + oldBackendClassName);
    }

    Logging.logInfo("BLOB directory conversion finished: " + newBlobDir, LOGGER);
  }

  @Override
  public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) {
    final String fileName = file.getFileName().toString();
    if (fileName.endsWith(BLOB_EXTENSION)) {
      try {
        // For example "123.bin" gives id 123; names with a non-numeric stem are logged and
        // skipped, and are then removed with the old tree.
        _blobIds.add(Long.parseLong(fileName.substring(0, fileName.length() - BLOB_EXTENSION.length())));
      } catch (final NumberFormatException e) {
        Logging.logWarning("Error parsing BLOB file: " + file, LOGGER);
      }
    }
    return FileVisitResult.CONTINUE;
  }

  private Path getNewBlobFile(final long blobId) throws IOException {
    return StorageUtil.getBlobFile(_newBlobDir, blobId);
  }

  private void moveBlobFiles() throws IOException {
    for (final Long blobId : _blobIds) {
      // Files in subdirectories are found by the walk, but are looked for here directly under the
      // old directory.
      final Path oldBlobFile = _oldBlobDir.resolve(blobId + BLOB_EXTENSION);
      final Path newBlobFile = getNewBlobFile(blobId);
      Files.move(oldBlobFile, newBlobFile);
    }
  }

  private static Path getOldBlobDir(final Path repositoryPath) {
    Path dir = repositoryPath.resolve(BLOB_DIR_NAME); // legacy directory name
    if (Files.isDirectory(dir)) {
      return dir;
    } else {
      dir = repositoryPath.resolve(BLOB_5_DIR_NAME); // berkeley db 5 directory name
      if (Files.isDirectory(dir)) {
        return dir;
      }
    }

    return null;
  }

  private static Path getNewBlobDir(final Path repositoryPath, final String newBackendClassName) {
    if (BerkeleyDbBackendAdapter.BDB_5_BACKEND_CLASS.equals(newBackendClassName)) {
      return repositoryPath.resolve(BLOB_5_DIR_NAME);
    }

    if (BerkeleyDbBackendAdapter.BDB_7_BACKEND_CLASS.equals(newBackendClassName)) {
      return repositoryPath.resolve(BLOB_7_DIR_NAME);
    }

    throw new IllegalStateException("Illegal repository backend class name: " + newBackendClassName);
  }
}
