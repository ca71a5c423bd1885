package de.galbevo.firstspirit.storage.backend;

import de.galbevo.common.base.Logging;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Adapter to convert BerkeleyDb3 repositories to BerkeleyDb5 and BerkeleyDb5 repositories to BerkeleyDb7.
 */
public class BerkeleyDbBackendAdapter {

  private static final Class<?> LOGGER = BerkeleyDbBackendAdapter.class;

  private static final String BDB_3_DIR_NAME = "bdb";
  private static final String BDB_5_DIR_NAME = "bdb5";
  private static final String BDB_7_DIR_NAME = "bdb7";

  static final String REPOSITORY_BACKEND_KEY = "backend";

  static final String BDB_3_BACKEND_CLASS = "de.galbevo.storage.backend.bdb3.BerkeleyDbBackend";
  static final String BDB_5_BACKEND_CLASS = "de.galbevo.storage.backend.bdb5.BerkeleyDbBackend";
  static final String BDB_7_BACKEND_CLASS = "de.galbevo.storage.backend.bdb7.BerkeleyDbBackend";
  static final String DEFAULT_BACKEND_CLASS = BDB_3_BACKEND_CLASS;

  /**
   * Checks whether the given old and new repository properties imply a
   * conversion from BerkeleyDb3 to BerkeleyDb5 or from BerkeleyDb5 to BerkeleyDb7 repository files.
   *
   * @param repositoryPath the repository path.
   * @param oldRepositoryProperties the old repository properties.
   * @param newRepositoryProperties the new repository properties.
   * @return {@code true} if and only if the given properties imply a conversion.
   */
  public static boolean accept(final Path repositoryPath, final Map<String, String> oldRepositoryProperties, final Map<String, String> newRepositoryProperties) {
    // Without a bdb or bdb5 directory there is nothing to move, whatever the properties say.
    if (getOldBdbDir(repositoryPath) == null) {
      return false;
    }

    final String oldBackendClassName = getOldBackendClassName(oldRepositoryProperties);
    final String newBackendClassName = newRepositoryProperties.get(REPOSITORY_BACKEND_KEY);

    // Only the single steps bdb3 to bdb5 and bdb5 to bdb7 are accepted; as in convert, a missing
    // old backend key counts as bdb3 here.
    return BDB_3_BACKEND_CLASS.equals(oldBackendClassName) && BDB_5_BACKEND_CLASS.equals(newBackendClassName) ||
        (BDB_5_BACKEND_CLASS.equals(oldBackendClassName) && BDB_7_BACKEND_CLASS.equals(newBackendClassName));
  }

  /**
   * Converts repository BerkeleyDb3 files to BerkeleyDb5 or BerkeleyDb5 files to BerkeleyDb7.
   *
   * @param repositoryPath the repository path.
   * @param oldRepositoryProperties the old repository properties.
   * @param newRepositoryProperties the new repository properties.
   * @throws IOException if any I/O error occurs.
   */
  public static void convert(final Path repositoryPath, final Map<String, String> oldRepositoryProperties, final Map<String, String> newRepositoryProperties)
      throws IOException {
    // find old berkeley db directory
    final Path oldBdbDir = getOldBdbDir(repositoryPath);
    // Looks for bdb first, then bdb5, so if both exist the older directory is the one moved.
    if (oldBdbDir == null) {
      throw new IllegalStateException("Legacy BerkeleyDB directory not found: " + repositoryPath);
    }

    // get old backend class name
    final String oldBackendClassName = getOldBackendClassName(oldRepositoryProperties);

    // check old backend class name
    if (!BDB_3_BACKEND_CLASS.equals(oldBackendClassName) && !BDB_5_BACKEND_CLASS.equals(oldBackendClassName)) {
      throw new IllegalStateException("Illegal repository backend class name: " + oldBackendClassName);
    }

    // get new backend class name
    final String newBackendClassName = newRepositoryProperties.get(REPOSITORY_BACKEND_KEY);
    // Throws before anything is moved if the new backend is neither bdb5 nor bdb7.
    final Path newBdbDir = getNewBdbDir(repositoryPath, newBackendClassName);

    // move directory
    Files.move(oldBdbDir, newBdbDir);

    Logging.logInfo("BerkeleyDb repository conversion finished: " + newBdbDir, LOGGER);
  }

  private static String getOldBackendClassName(final Map<String, String> oldRepositoryProperties) {
    final String oldBackendClassName = oldRepositoryProperties.get(REPOSITORY_BACKEND_KEY);
    // Repositories without a backend property are treated as bdb3.
    return oldBackendClassName != null ? oldBackendClassName : DEFAULT_BACKEND_CLASS;
  }

  private static Path getOldBdbDir(final Path repositoryPath) {
    Path dir = repositoryPath.resolve(BDB_3_DIR_NAME); // try legacy berkeley db directory
    if (Files.isDirectory(dir)) {
      return dir;
    } else {
      dir = repositoryPath.resolve(BDB_5_DIR_NAME); // try berkeley db 5 directory
      if (Files.isDirectory(dir)) {
        return dir;
      }
    }

    return null;
  }

  private static Path getNewBdbDir(final Path repositoryPath, final String newBackendClassName) {
    if (BDB_5_BACKEND_CLASS.equals(newBackendClassName)) {
      return repositoryPath.resolve(BDB_5_DIR_NAME);
    }

    if (BDB_7_BACKEND_CLASS.equals(newBackendClassName)) {
      return repositoryPath.resolve(BDB_7_DIR_NAME);
    }

    throw new IllegalStateException("Illegal repository backend class name: " + newBackendClassName);
  }
}
