package de.galbevo.common;

import de.galbevo.common.io.Crc32OutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.io.TarXzUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Handles storage and retrieval of cached jar files.
 */
public class JarFileCache {

  private static final Class<?> LOGGER = JarFileCache.class;

  /**
   * 90 days in milliseconds: 90 * 24 * 60 * 60 * 1000 = 7,776,000,000, which needs the long
   * suffix; as int arithmetic it would overflow.
   */
  static final long JAR_CACHE_TIMEOUT = 90 * 24 * 60 * 60 * 1000L; // remove jar-files that have not been used  in 90 days

  private final File _jarDir;

  public JarFileCache() {
    this(null);
  }

  /**
   * Allow to set the base dir of this cache
   */
  JarFileCache(final File baseDirectory) {
    _jarDir = initJarDir(baseDirectory);
  }

  public URL getJarFile(final String name, final long crc32, final boolean updateLastChanged) {
    // The cache key is name plus checksum, so a lookup with a different crc32 never finds an entry
    // stored under another checksum.
    final File file = new File(_jarDir, getCacheFileName(name, crc32));
    if (file.exists()) {
      try {
        // Touching the file keeps it younger than the cleanup timeout; a failed touch is only
        // logged and the URL is still returned.
        if (updateLastChanged && !file.setLastModified(System.currentTimeMillis())) {
          de.galbevo.common.base.Logging.logDebug("cannot set last modified of " + file, LOGGER);
        }
        return file.toURI().toURL();
      } catch (final MalformedURLException ex) {
        throw new IllegalStateException(ex);
      }
    }

    // A null result means the jar is not cached, and the caller must add it.
    return null;
  }

  /**
   * Appends the names of all entries of the cached jar to the given collection, and fails with
   * FileNotFoundException if no such jar is cached.
   */
  void addJarEntryNames(final Collection<String> entryNames, final String name, final long crc32) throws IOException {
    final String cacheFileName = getCacheFileName(name, crc32);
    final File file = new File(_jarDir, cacheFileName);
    if (file.exists()) {
      try (final ZipFile zipFile = new ZipFile(file)) {
        final Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
          final ZipEntry zipEntry = entries.nextElement();
          entryNames.add(zipEntry.getName());
        }
      }
    } else {
      throw new FileNotFoundException("Jar file not found: " + cacheFileName);
    }
  }


  public URL addJarFile(final String name, final long crc32, final URL resource) throws IOException {
    // The temp name puts a nanoTime value ahead of the jar name, so concurrent downloads of the
    // same name do not write to one file.
    final File tempFile = new File(_jarDir, System.nanoTime() + 0x5FL + name);
    final File jarFile;

    try (InputStream in = resource.openStream();
         Crc32OutputStream out = new Crc32OutputStream(new FileOutputStream(tempFile))) {
      IoUtil.copyStream(in, out);
      // A crc32 of -1 turns verification off; any other value must equal the checksum computed
      // while copying.
      if (crc32 != -1L && crc32 != out.getCrc()) {
        // If the delete fails the temp file is at least removed on JVM exit, so the mismatch does
        // not leave a file in the cache for good.
        if (!tempFile.delete()) {
          tempFile.deleteOnExit();
        }
        throw new IllegalStateException("CRC32 mismatch for '" + name + "': " + Long.toHexString(crc32)
                + " != " + Long.toHexString(out.getCrc()));
      }
      // The final name uses the computed checksum, not the given one, so it is also correct when
      // crc32 was -1.
      jarFile = new File(_jarDir, getCacheFileName(name, out.getCrc()));
    }

    // renameTo cannot overwrite on every platform, so an existing entry is deleted first; between
    // the two steps the entry is briefly missing.
    if (jarFile.exists() && !jarFile.delete()) {
      throw new IllegalStateException("Unable to delete existing cached jar file '" + jarFile.getName() + "'!");
    }
    if (!tempFile.renameTo(jarFile)) {
      throw new IllegalStateException("Unable to rename temp file '" + tempFile.getName() + "' to jar file '" + jarFile.getName() + "'!");
    }
    return jarFile.toURI().toURL();
  }

  /**
   * This method will create a jar file in the cache directory from the content retrieved from the supplied input stream.
   *
   * @param name the name of the jar file to be created, any file with an equal name will be overwritten
   * @param crc32 a long value containing the crc32 value of the content supplied through the stream,
   *              or the value -1 if the checksum should not be verified.
   * @param is the stream instance the jar file content is read from.
   */
  public URL addJarStream(final String name, final long crc32, final InputStream is) throws IOException {
    // Same temp and rename sequence as in addJarFile; this stream is closed by the method even
    // though the caller supplied it.
    final File tempFile = new File(_jarDir, System.nanoTime() + 0x5FL + name);
    final File jarFile;

    try (InputStream in = is;
         Crc32OutputStream out = new Crc32OutputStream(new FileOutputStream(tempFile))) {
      IoUtil.copyStream(in, out);
      if (crc32 != -1L && crc32 != out.getCrc()) {
        if (!tempFile.delete()) {
          tempFile.deleteOnExit();
        }
        throw new IllegalStateException("CRC32 mismatch for '" + name + "': " + Long.toHexString(crc32)
                + " != " + Long.toHexString(out.getCrc()));
      }
      jarFile = new File(_jarDir, getCacheFileName(name, out.getCrc()));
    }

    if (jarFile.exists() && !jarFile.delete()) {
      throw new IllegalStateException("Unable to delete existing cached jar file '" + jarFile.getName() + "'!");
    }
    if (!tempFile.renameTo(jarFile)) {
      throw new IllegalStateException("Unable to rename temp file '" + tempFile.getName() + "' to jar file '" + jarFile.getName() + "'!");
    }
    return jarFile.toURI().toURL();
  }

  URL addPack200File(final String jarName, final long crc32, final URL resource) throws IOException {
    // The unpacked jar cannot be checked against its checksum here, so the caller must supply it;
    // it becomes part of the file name.
    if (crc32 == -1L) {
      throw new IllegalArgumentException("CRC32 value not set!");
    }

    final File tempFile = new File(_jarDir, System.nanoTime() + 0x5FL + jarName);

    // The resource is expected to be gzip-compressed Pack200 data; it is unpacked into a plain jar
    // in the temp file.
    try (InputStream in = new GZIPInputStream(resource.openStream());
         JarOutputStream out = new JarOutputStream(new FileOutputStream(tempFile))) {
      final Pack200.Unpacker unpacker = Pack200.newUnpacker();
      unpacker.unpack(in, out);
    }

    final File jarFile = new File(_jarDir, getCacheFileName(jarName, crc32));

    if (jarFile.exists() && !jarFile.delete()) {
      throw new IllegalStateException("Unable to delete existing cached jar file '" + jarFile.getName() + "'!");
    }
    if (!tempFile.renameTo(jarFile)) {
      throw new IllegalStateException("Unable to rename temp file '" + tempFile.getName() + "' to jar file '" + jarFile.getName() + "'!");
    }
    return jarFile.toURI().toURL();
  }

  URL addTarXzFile(final String jarName, final long crc32, final URL resource) throws IOException {
    // As addPack200File: the jar is rebuilt from the tar.xz resource, so the caller supplies the checksum.
    if (crc32 == -1L) {
      throw new IllegalArgumentException("CRC32 value not set!");
    }

    final File tempFile = new File(_jarDir, System.nanoTime() + 0x5FL + jarName);
    try (InputStream in = resource.openStream()) {
      TarXzUtil.tarXzToJar(in, tempFile.toPath());
    }

    final File jarFile = new File(_jarDir, getCacheFileName(jarName, crc32));

    if (jarFile.exists() && !jarFile.delete()) {
      throw new IllegalStateException("Unable to delete existing cached jar file '" + jarFile.getName() + "'!");
    }
    if (!tempFile.renameTo(jarFile)) {
      throw new IllegalStateException("Unable to rename temp file '" + tempFile.getName() + "' to jar file '" + jarFile.getName() + "'!");
    }
    return jarFile.toURI().toURL();
  }

  /**
   * Creates a file name for a file to be cached using a specified name and the computed crc32 value of that file.
   *
   * @param name the basic name of the file, e.g. myapp.jar
   * @param crc32 the crc32 value of the cached file
   * @return the file name as a string
   */
  public static String getCacheFileName(final String name, final long crc32) {
    // The checksum goes before the last extension: "myapp.jar" with crc32 0x1a2b becomes
    // "myapp-1a2b.jar", and "myapp" becomes "myapp-1a2b".
    final int i = name.lastIndexOf('.');
    if (i != -1) {
      return name.substring(0, i) + '-' + Long.toHexString(crc32) + name.substring(i);
    } else {
      return name + '-' + Long.toHexString(crc32);
    }
  }

  File getJarDir() {
    return _jarDir;
  }

  /**
   * With a null base dir the shared "jars" storage dir is used; an unusable dir throws
   * IllegalStateException, so the constructor never yields a cache without a directory.
   */
  private static File initJarDir(final File baseDir) {
    // if no base dir was specified, fall back to storage dir
    if (baseDir == null) {
      try {
        final File storageDir = IoUtil.getStorageDir("jars").toFile();
        final File initializedStorageDir = validJarDirectory(storageDir);
        if (initializedStorageDir != null) {
          return initializedStorageDir;
        }
      } catch (IOException e) {
        throw new IllegalStateException("Could not initialize jar directory.", e);
      }
    } else {
      final File initializedBaseDir = validJarDirectory(baseDir);
      if (initializedBaseDir != null) {
        return initializedBaseDir;
      }
    }

    // Nothing helped -> the jar cache couldn't be initialized.
    throw new IllegalStateException("Could not initialize jar directory.");
  }

  /**
   * Initializes and verifies the jar storage directory.
   *
   * @return The directory used for storing jars, or null if it is not usable.
   */
  private static File validJarDirectory(final File jarDirectory) {
    final boolean isWritable;
    try {
      // Creates the directory if it is missing; a SecurityException makes the dir count as
      // unusable instead of failing the constructor.
      isWritable = (jarDirectory.isDirectory() || jarDirectory.mkdirs()) && jarDirectory.canWrite();
    } catch (SecurityException e) {
      return null;
    }
    if (isWritable) {
      // Old entries are removed every time a cache is created on the directory.
      cleanUpJarDir(jarDirectory);
      return jarDirectory;
    } else {
      return null;
    }
  }

  /**
   * Removes files from provided directory that are too old.
   *
   * @param jarDir directory to clean up
   */
  static void cleanUpJarDir(final File jarDir) {
    // Files last modified before this instant are older than 90 days; subdirectories are never
    // removed.
    final long timeout = System.currentTimeMillis() - JAR_CACHE_TIMEOUT;
    // listFiles returns null on an I/O error, and then nothing is removed.
    final File[] files = jarDir.listFiles();
    if (files != null) {
      for (final File jarFile : files) {
        if (jarFile.isFile() && jarFile.lastModified() < timeout) {
          final boolean deleted = jarFile.delete();
          de.galbevo.common.base.Logging.logDebug("cached jar-file '" + jarFile.getName() + "' is too old, " +
                                   (deleted ? "deleted." : "deletion failed!"), LOGGER);
        }
      }
    }
  }
}
