package de.galbevo.firstspirit.server;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.io.TarXzUtil;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.NullOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Util to extract files from the JAR at runtime.<br/>
 * INTERNAL USE ONLY.
 */
class JarFileUtil {
  /**
   * Class passed to Logging as the log source.
   */
  private static final Class<?> LOGGER = JarFileUtil.class;

  /**
   * Expected hash per JAR entry name; keys have no leading '/'.
   */
  private final Map<String, byte[]> _entryHashes;
  private final String _hashAlgorithm;

  private static final int BUFFER_SIZE = 4096;

  /**
   * Without hashes, hasJarEntry is always false, updateNeeded is always true and getResourcePaths
   * is always empty.
   */
  JarFileUtil() {
    _entryHashes = null;
    _hashAlgorithm = null;
  }

  JarFileUtil(final Map<String, byte[]> entryHashes, final String hashAlgorithm) {
    _entryHashes = entryHashes;
    _hashAlgorithm = hashAlgorithm;
  }

  /**
   * @return true, if a hash is known for the given JAR entry.
   */
  boolean hasJarEntry(final String jarEntryName) {
    if(_entryHashes != null) {
      String name = jarEntryName;
      // The leading '/' is stripped because the hash keys are stored without it.
      if (name.startsWith("/")) {
        name = name.substring(1);
      }
      final byte[] hash = _entryHashes.get(name);
      return hash != null;
    }
    return false;
  }

  /**
   * @return true, if provided localFile should be overwritten:
   * In case, no fallback is given (localFile.isFile()==false), we always overwrite.
   */
  boolean updateNeeded(final File localFile, final String jarEntryName) throws IOException {
    // Returns true (overwrite) when there are no hashes, no local file, or no hash for this entry.
    // Returns false only on an exact hash match.
    if(_entryHashes != null && localFile.isFile()) {
      String name = jarEntryName;
      if (name.startsWith("/")) {
        name = name.substring(1);
      }
      final byte[] hash = _entryHashes.get(name);
      if(hash != null) {
        final boolean hashMatch = Arrays.equals(hash, file2Hash(localFile));
        if (hashMatch) {
          Logging.logInfo("File is unchanged, no update needed " + localFile.getAbsolutePath(), getClass());
        }
        return !hashMatch;
      }
    }
    return true;
  }

  /**
   * Reads the ZIP info and content and returns true if ZIP is not (obviously) corrupt.
   *
   * @param jarFile ZIP/JAR
   * @return true if file is a valid JAR file/ZIP archive
   */
  boolean validateJar(final Path jarFile) {
    try {
      // The first pass reads every entry to its end, so corrupt compressed data throws here. A
      // stream without entries is rejected.
      try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jarFile)))) {
        int entryCount = 0;
        while (true) {
          final ZipEntry entry = in.getNextEntry();
          if (entry != null) {
            entryCount++;
            IoUtil.copyStream(in, NullOutputStream.INSTANCE, false);
          } else {
            if (entryCount == 0) {
              Logging.logWarning("Empty Jar file '" + jarFile + "' detected", getClass());
              return false;
            }
            break;
          }
        }
      }

      // The second pass opens the central directory, which the stream pass never reads, and
      // requires at least one entry there.
      try (ZipFile z = new ZipFile(jarFile.toFile())) {
        return z.stream().findFirst().isPresent();
      }
    } catch (RuntimeException | IOException e) {
      Logging.logWarning("Error reading Jar file '" + jarFile + "' - " + e, getClass());
      return false;
    }
  }

  /**
   * Calculates the hash of specified file using the configured hash algorithm.
   *
   * @param file file
   * @return hash
   * @throws IOException on error
   */
  private byte[] file2Hash(final File file) throws IOException {
    FileInputStream fin = null;
    try {
      // Only reached when _entryHashes is set. An unknown algorithm name becomes an
      // IllegalStateException, not an IOException.
      final MessageDigest md = MessageDigest.getInstance(_hashAlgorithm);
      fin = new FileInputStream(file);
      final byte[] buffer = new byte[BUFFER_SIZE];
      for(;;) {
        final int read = fin.read(buffer);
        if(read == -1) {
          break;
        }
        md.update(buffer, 0, read);
      }
      return md.digest();
    } catch(final NoSuchAlgorithmException e) {
      throw new IllegalStateException("Unknown hash algorithm: " + _hashAlgorithm, e);
    } finally {
      IoUtil.safeClose(fin);
    }
  }

  /**
   * Returns all contained resource paths starting with 'baseResourcePath'.
   *
   * @param baseResourcePath base resource path (= subdirectory), a leading '/' is ignored
   * @return map of all contained resource paths and their hashes.
   */
  private Map<String, byte[]> getResourcePaths(final String baseResourcePath) {
    final Map<String, byte[]> result = new HashMap<>();
    if(_entryHashes != null) {
      String prefix = baseResourcePath;
      if (prefix.startsWith("/")) {
        prefix = prefix.substring(1);
      }
      for(final Map.Entry<String, byte[]> entry : _entryHashes.entrySet()) {
        // This is a plain string prefix, so "lib" also matches "library/x".
        if(entry.getKey().startsWith(prefix)) {
          result.put(entry.getKey(), entry.getValue());
        }
      }
    }
    return result;
  }

  void unpackJar(final File outputDir, final String jarName, final File compressedFile) throws Exception {
    InputStream in = null;
    try {
      final File jarFile = new File(outputDir, jarName);
      in = new FileInputStream(compressedFile);
      TarXzUtil.tarXzToJar(in, jarFile.toPath());

      Logging.logInfo(jarFile.getAbsolutePath() + " updated", getClass());
    } finally {
      IoUtil.safeClose(in);
    }
  }

  /**
   * Copy stream to file.
   *
   * @param in stream
   * @param destination file
   * @return true on success
   */
  boolean fileCopy(final InputStream in, final File destination){
    try {
      FileUtilities.copyStream(in, new BufferedOutputStream(new FileOutputStream(destination)));
      return true;
    } catch (IOException e) {
      Logging.logError("Could not copy file - " + e, e, getClass());
      return false;
    }
  }

  /**
   * Returns a stream to read the given file from the server jar.
   *
   * @param fileName name of file to be read
   * @return a stream to read the given file from the server jar.
   */
  InputStream getFromServerJar(final String fileName){
    try {
      // Paths are made absolute so the lookup does not depend on the package of InstallUtil.
      final String urlPath = fileName.startsWith("/") ? fileName : '/' + fileName;
      final URL url = InstallUtil.class.getResource(urlPath);
      if (url != null) {
        return InstallUtil.class.getResourceAsStream(urlPath);
      } else {
        Logging.logError("Could not find file: " + fileName, InstallUtil.class);
      }
    } catch (Exception e) {
      Logging.logError("Could not find file '" + fileName + "' in JAR-File", e, InstallUtil.class);
    }
    return null;
  }


  /**
   * Tests if JAR contains the given file name.
   *
   * @param fileName file name to test
   * @return true when file was found
   */
  boolean serverJarContains(final String fileName){
    try {
      final String resourceName = fileName.startsWith("/") ? fileName : '/' + fileName;
      return InstallUtil.class.getResource(resourceName) != null;
    } catch (RuntimeException e) {
      Logging.logError("Could not find file '" + fileName + "' in server JAR - " + e, e, LOGGER);
    }
    return false;
  }


  boolean createDirFromJar(final File destDir, String baseResourcePath) throws IOException {
    final Map<String, byte[]> resources = getResourcePaths(baseResourcePath);
    for (final Map.Entry<String, byte[]> entry : resources.entrySet()) {
      // A '/' is added back so getResource resolves from the classpath root.
      final String name = '/' + entry.getKey();
      final byte[] hash = entry.getValue();

      final URL url = getClass().getResource(name);
      if (url != null) {
        // Strips the base path and its separator: base "lib", entry "/lib/a/b.txt" gives
        // destDir/a/b.txt after the 4-character cut; "/lib" cuts 5 and gives "a/b.txt".
        final File file = new File(destDir, name.substring(baseResourcePath.length() + 1));
        final boolean update;
        // An existing file is rewritten only when its hash differs from the recorded one.
        if (file.exists()) {
          update = !Arrays.equals(hash, file2Hash(file));
        } else {
          Logging.logDebug("Creating file " + file, getClass());
          //noinspection ResultOfMethodCallIgnored
          file.getParentFile().mkdirs();
          update = true;
        }

        if (update) {
          Logging.logDebug("Updating file " + file, getClass());
          final InputStream in = url.openStream();
          fileCopy(in, file);
          in.close();
        }
      }
    }
    // True when any entry matched the prefix, even if no file had to be written.
    return !resources.isEmpty();
  }

  /**
   * Creates specified file from internal data in JAR file.
   *
   * @param helpdir INTERNAL USE ONLY
   * @return true on success
   */
  boolean createFileFromJar(final ManagerHost host, final File path, final String helpdir) {
    // Never overwrites: an existing destination counts as success.
    return createFileFromJar(host, path, helpdir, false);
  }

  /**
   * Creates specified file from internal data in JAR file.
   *
   * @param destFile destination
   * @return true on success
   */
  @findbugs.SuppressWarnings("OBL_UNSATISFIED_OBLIGATION")
  private boolean createFileFromJar(final ManagerHost host, final File destFile, String jarPath, final boolean overwrite) {
    host.signalStarting(90);

    String originalFilename = destFile.getName();
    String filename = destFile.getName();
    // Without overwrite an existing file is kept, and its content is not compared.
    if(!overwrite && destFile.exists()) {
      // file already exist - signal success
      return true;
    }

    // A file of the same name in the given directory takes precedence over the copy inside the
    // JAR.
    jarPath = jarPath + File.separator;
    filename = jarPath + filename;
    final File f = new File(filename);

    final InputStream fStream;
    if (f.exists()) {
      try {
        fStream = new FileInputStream(f);
      } catch (Exception e) {
        Logging.logError("Could not create FileInputStream.", e, getClass());
        return false;
      }
    }
    else {
      fStream = getFromServerJar(originalFilename);
      if (fStream == null) {
        Logging.logError("Could not find file: " + originalFilename
            + " in JAR-File or at " + filename, getClass());
        return false;
      }
    }

    // The target is deleted first; if the delete fails, the method stops without copying.
    final boolean deleteFirst = destFile.exists(); // update?
    if(deleteFirst) {
      if(!destFile.delete()) {
        Logging.logError("Could not delete existing file "+ destFile, getClass());
        return false;
      }
    }

    // delegate to copy
    if (fileCopy(fStream, destFile)) {
      Logging.logDebug((deleteFirst
              ? "Update:  "
              : "Install: ") + destFile,
          getClass());
      return true;
    }

    return false;
  }

}
