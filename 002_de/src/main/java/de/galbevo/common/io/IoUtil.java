package de.galbevo.common.io;

import de.galbevo.common.DepthFirstIterator;
import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipFile;

/**
 * This class provides a set of static input and output utility methods.<br>
 * Most methods have basic exception handling, which logs exceptions instead of
 * throwing them.
 */
public class IoUtil {
  /**
   * This class object is the logging category for all messages here.
   */
  private static final Class<?> LOGGER = IoUtil.class;

  /**
   * 4 KiB is the default copy buffer and the initial capacity for streams of unknown size.
   */
  private static final int BUFFER_SIZE = 1024 * 4;

  /** Property key for the client home dir to use if no OS-specific path is specified */
  public static final String PROP_CLIENT_HOME_DIR = "CLIENT_HOME_DIR";

  /** OS-specific property key for client home dir on Windows */
  public static final String PROP_CLIENT_HOME_DIR_WINDOWS = "CLIENT_HOME_DIR_WINDOWS";

  /** OS-specific property key for client home dir on Linux */
  public static final String PROP_CLIENT_HOME_DIR_LINUX = "CLIENT_HOME_DIR_LINUX";

  /** OS-specific property key for client home dir on Mac OS X */
  public static final String PROP_CLIENT_HOME_DIR_MAC = "CLIENT_HOME_DIR_MAC";

  /** OS-specific property key for client home dir on AIX */
  public static final String PROP_CLIENT_HOME_DIR_AIX = "CLIENT_HOME_DIR_AIX";

  /** OS-specific property key for client home dir on Solaris and SunOS */
  public static final String PROP_CLIENT_HOME_DIR_SOLARIS = "CLIENT_HOME_DIR_SOLARIS";

  /** Property key for the server home dir (notice: no CMS_ prefix!) */
  private static final String PROP_SERVER_HOME_DIR = "cmsroot";
  private static final String PROP_WRAPPER_VERSION = "wrapper.version";

  private static final Path WORK_DIR_PATH = Paths.get("work");
  private static final Path STORAGE_DIR_PATH = Paths.get("storage");

  private static final String WRAPPER_MANAGER_CLASS_NAME = "org.tanukisoftware.wrapper.WrapperManager";
  private static final String SIGNAL_STARTING_METHOD_NAME = "signalStarting";

  /**
   * Closes a closeable.
   *
   * @param closeable <code>Closeable</code> that should be savely closed
   */
  public static void safeClose(final Closeable closeable) {
    // Failures on close are swallowed and logged only at debug level. Errors are not caught.
    if (closeable != null) {
      try {
        closeable.close();
      }
      catch (RuntimeException | IOException e) {
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("exception occured when closing " + closeable + " - " + e, LOGGER);
        }
      }
    }
  }

  /**
   * Closes a scanner.
   *
   * @param scanner <code>Scanner</code> that should be savely closed
   */
  public static void safeClose(final Scanner scanner) {
    // Scanner.close declares no IOException, so only runtime exceptions are caught. Scanner
    // arguments pick this overload as the more specific type.
    if (scanner != null) {
      try {
        scanner.close();
      }
      catch (RuntimeException e) {
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("exception occured when closing " + scanner + " - " + e, LOGGER);
        }
      }
    }
  }

  /**
   * Closes a closeable.
   *
   * @param closeable <code>Closeable</code> that should be savely closed
   * @deprecated use {@link IoUtil#safeClose(Closeable)} instead
   */
  @Deprecated
  public static void saveClose(final Closeable closeable) {
    safeClose(closeable);
  }

  /**
   * Closes a list of closeables.
   *
   * @param closeables <code>Closeable</code>s that should be savely closed.
   */
  public static void safeClose(final Closeable... closeables) {
    // A null array is ignored, and null elements are skipped by the single-element overload. One
    // failing close does not prevent the rest.
    if (closeables != null) {
      for (final Closeable closeable : closeables) {
        safeClose(closeable);
      }
    }
  }

  /**
   * Closes a list of closeables.
   *
   * @param closeables <code>Closeable</code>s that should be savely closed.
   * @deprecated use {@link IoUtil#safeClose(Closeable...)} instead
   */
  @Deprecated
  public static void saveClose(final Closeable... closeables) {
    safeClose(closeables);
  }

  /**
   * Closes a list of closeables.
   *
   * @param closeables <code>Closeable</code>s that should be savely closed.
   */
  public static void safeClose(final Iterable<? extends Closeable> closeables) {
    if (closeables == null) {
      return;
    }
    for (final Closeable closeable : closeables) {
      safeClose(closeable);
    }
  }

  /**
   * Recursively delete a directory or a file.
   *
   * @param base        directory or file that should be deleted. If this file
   *                    is <code>null</code>, this method returns
   *                    <code>false<code/>
   * @param logLevel    if deletion fails for a file, the name of the file is written
   *                    to the log with this log level. If <code>logLevel</code> is
   *                    <code>null</code>, no logging is being performed.
   * @return <code>true</code> when the whole directory tree including the base
   * file is deleted, <code>false</code> otherwise
   */
  public static boolean deleteTree(final File base, final Logger.LogLevel logLevel) {
    if (base == null) {
      return false;
    }

    boolean success = true;
    if (base.isDirectory()) {
      // listFiles returns null when the directory cannot be read. A directory with content then
      // fails to delete below.
      final File[] files = base.listFiles();
      if (files != null) {
        for (final File child : files) {
          // Children go first because a directory can only be deleted when empty. The &= keeps
          // going after a failure so that as much as possible is removed.
          success &= deleteTree(child, logLevel);
        }
      }
    }
    // A path that is already gone counts as deleted.
    if (base.exists() && !base.delete()) {
      final String filename = base.getPath();
      // A failure is logged only when all children were deleted. A failing subtree is therefore
      // reported at its deepest failing entry, not again for each ancestor that stays because of
      // it.
      if (success && logLevel != null) {
        logFailedDelete(filename, logLevel);
      }

      return false;
    }

    return success;
  }

  /**
   * logs failure to delete a path
   *
   * @param filename    the file name to log
   * @param logLevel    the log level to use (not null)
   */
  private static void logFailedDelete(final String filename, final Logger.LogLevel logLevel) {
    final String message = "DelTree: Cannot delete " + filename;
    // A level without a case here logs nothing.
    switch (logLevel) {
      case TRACE:
        Logging.logTrace(message, LOGGER);
        break;
      case DEBUG:
        Logging.logDebug(message, LOGGER);
        break;
      case INFO:
        Logging.logInfo(message, LOGGER);
        break;
      case WARN:
        Logging.logWarning(message, LOGGER);
        break;
      case ERROR:
        Logging.logError(message, LOGGER);
        break;
      case FATAL:
        Logging.logFatal(message, LOGGER);
        break;
    }
  }

  /**
   * delete a single path
   *
   * @param p the path to delete
   * @param failedDeletions set where to add path that could not be deleted. Must not be {@code null}
   * @param logLevel the log level for logging path that could not be deleted, or {@code null} for no logging
   */
  private static void safeDelete(final Path p, final Set<Path> failedDeletions, final Logger.LogLevel logLevel) {
    try {
      // deleteIfExists throws DirectoryNotEmptyException when a child could not be removed, so the
      // parent directory is recorded as failed too.
      Files.deleteIfExists(p);
    }
    catch (final IOException ioe) {
      if (logLevel != null) {
        logFailedDelete(p.toString() + " - " + ioe, logLevel);
      }

      failedDeletions.add(p);

      // try to delete later
      p.toFile().deleteOnExit();
    }
  }

  /**
   * recursively delete a path without following symlinks
   *
   * @param p path to delete
   * @param logLevel log level for logging undeleted paths, or {@code null} for no logging
   * @return {@code true} if the path could be deleted completely, {@code false} otherwise
   */
  public static boolean deleteTree(final Path p, final Logger.LogLevel logLevel) {
    if (p == null) {
      return false;
    }

    // Unlike the File variant, a missing path counts as failure and is logged.
    if (!Files.exists(p)) {
      if (logLevel != null) {
        logFailedDelete(p.toString() + " - file does not exist", logLevel);
      }
      return false;
    }

    final Set<Path> failedDeletions = new HashSet<>();

    if (!Files.isDirectory(p)) {
      safeDelete(p, failedDeletions, logLevel);
      return failedDeletions.isEmpty();
    }

    final SimpleFileVisitor<Path> fileVisitor = new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
        delete(file);
        return super.visitFile(file, attrs);
      }

      @Override
      public FileVisitResult postVisitDirectory(final Path dir, final IOException e) throws IOException {
        // The directory is deleted before super, so it is still attempted when an error occurred
        // inside it. super then rethrows that error and ends the walk.
        delete(dir);
        return super.postVisitDirectory(dir, e);
      }

      private void delete(final Path p) {
        safeDelete(p, failedDeletions, logLevel);
      }
    };

    try {
      // Without the FOLLOW_LINKS option, walkFileTree does not follow symbolic links: links are
      // deleted as entries and their targets stay. An entry that cannot be read makes the walk
      // throw and this method return false, and deletions already done stay done.
      Files.walkFileTree(p, fileVisitor);
      return failedDeletions.isEmpty();
    }
    catch (final IOException ioe) {
      return false;
    }
  }

  /**
   * Recursively delete a file or directory. Same as {@code deleteTree(base, Logger.LogLevel.ERROR);}
   *
   * @see #deleteTree(java.io.File, de.galbevo.common.base.Logger.LogLevel)
   */
  public static boolean deleteTree(final File base) {
    return deleteTree(base, Logger.LogLevel.ERROR);
  }

  /**
   * Recursively delete a path without following symlinks. Same as {@code deleteTree(base, Logger.LogLevel.ERROR);}
   *
   * @see #deleteTree(java.nio.file.Path, Logger.LogLevel)
   */
  public static boolean deleteTree(final Path base) {
    return deleteTree(base, Logger.LogLevel.ERROR);
  }

  /**
   * Converts a file to a byte array.
   *
   * @param f the file
   * @return the byte array
   * @throws IoError if an exception occured during file read process.
   * @throws IllegalArgumentException if {@code f} is a directory.
   */
  public static byte[] fileToByteArray(final File f) throws IoError {
    if (f.isDirectory()) {
      throw new IllegalArgumentException(f.getName() + " is no file");
    }

    final long size = f.length();
    // Array lengths are ints, so a file over 2,147,483,647 bytes cannot be held in one array.
    if (size > Integer.MAX_VALUE) {
      throw new IoError(f.getName() + " too large (" + size + " bytes)");
    }

    try {
      // readFromStream closes the stream opened here. A missing file fails in the constructor and
      // is rethrown as IoError.
      return readFromStream(new FileInputStream(f), (int) size);
    }
    catch (final IOException e) {
      throw new IoError(f.getName(), e);
    }
  }

  /**
   * Reads from the given inputstream into array and closes the stream.
   */
  static byte[] readFromStream(final InputStream in, final int size) throws IOException {
    final byte[] bytes = new byte[size];
    try {
      int offset = 0;
      int len;
      do {
        // A single read may return fewer bytes than requested, so reading repeats until exactly
        // size bytes are filled. A stream that ends early throws "buffer underflow", and bytes
        // beyond size are left unread. For size 0, one read of length 0 returns 0 and the result
        // is an empty array.
        len = in.read(bytes, offset, bytes.length - offset);
        if (len == -1) {
          throw new IllegalStateException("buffer underflow");
        }

        offset += len;
      } while (offset < bytes.length);
    }
    finally {
      safeClose(in);
    }
    return bytes;
  }

  /**
   * Copy data from an <code>InputStream</code> into an <code>OutputStream</code> until an EOF was
   * found. Both streams are closed afterwards.<br>
   * Returns the number of bytes that were copied.
   *
   * @throws IOException if an I/O error occurs
   */
  public static long copyStream(final InputStream in, final OutputStream out)
          throws IOException {
    return copyStream(in, out, true);
  }

  /**
   * Copy data from an <code>InputStream</code> into an <code>OutputStream</code> until an EOF was
   * found.<br>
   * Returns the number of bytes that were copied.
   *
   * @throws IOException If an I/O error occurs
   */
  public static long copyStream(final InputStream in, final OutputStream out,
                                final boolean closeStreams) throws IOException {
    return copyStream(in, out, closeStreams, BUFFER_SIZE);
  }

  /**
   * Copy data from an <code>InputStream</code> into an <code>OutputStream</code> until an EOF was
   * found.<br>
   * Returns the number of bytes that were copied.
   *
   * @throws IOException If an I/O error occurs
   */
  public static long copyStream(final InputStream in, final OutputStream out,
                                final boolean closeStreams, int bufferSize) throws IOException {
    // For a ByteArrayInputStream, available() is the exact remaining count, so the buffer shrinks
    // to it. A 100-byte source with the default 4096 gets a 100-byte buffer, and an empty one
    // yields 0.
    if (in instanceof ByteArrayInputStream) {
      bufferSize = Math.min(in.available(), bufferSize);
    }
    try {
      // A buffer size of 0 returns 0 without reading, for any stream type. The finally block still
      // closes the streams when requested.
      if (bufferSize == 0) {
        return 0L;
      }

      long size = 0;
      final byte[] buf = new byte[bufferSize];
      // Only -1 ends the copy. A read returning 0 is written and counted as nothing.
      for (int len; (len = in.read(buf)) > -1; size += len) {
        out.write(buf, 0, len);
      }

      return size;

    }
    finally {
      if (closeStreams) {
        safeClose(in);
        safeClose(out);
      }
    }
  }

  /**
   * Reads the stream {@code in} to its end and returns it content as a byte array.
   *
   * @param in The <code>java.io.InputStream</code> to be read.
   * @param expectedSize The number of bytes expected to be read.
   * @param closeStream Specifies whether or not to close the <tt>InputStream</tt>
   *                    after reading.
   *
   * @throws IOException If reading failed.
   */
  public static byte[] inputStreamToByteArray(final InputStream in,
                                              final long expectedSize, final boolean closeStream)
          throws IOException {

    // Any non-positive size means unknown and falls through to the default sizing of the int
    // overload.
    if (expectedSize <= 0) {
      return inputStreamToByteArray(in, 0, closeStream);
    }

    // Larger sizes cannot be buffered in one array.
    if (expectedSize > Integer.MAX_VALUE) {
      throw new IOException("integer overflow " + expectedSize);
    }

    return inputStreamToByteArray(in, (int) expectedSize, closeStream);
  }

  /**
   * @param expectedSize the number of bytes expected to be read. A value of {@code <= 0} means {@code expectedSize} is
   *                     unknown: in this case a default value is assumed.
   * @see #inputStreamToByteArray(java.io.InputStream, long, boolean)
   */
  public static byte[] inputStreamToByteArray(final InputStream in, int expectedSize, final boolean closeStream)
          throws IOException {

    // With no expected size, a ByteArrayInputStream is sized exactly. Other streams start at
    // BUFFER_SIZE, and the output array grows as needed.
    if (expectedSize <= 0) {
      if ( in instanceof ByteArrayInputStream) {
        expectedSize = in.available();
      } else {
        expectedSize = BUFFER_SIZE;
      }
    }
    final ByteArrayOutputStream out = new ByteArrayOutputStream(expectedSize);
    // expectedSize serves both as the initial capacity and as the read buffer size, so a size of
    // 1,000,000 allocates two buffers of that length.
    copyStream(in, out, closeStream, expectedSize);
    return out.toByteArray();
  }


  /**
   * @param file root directory for scanning, does not have to exist.
   * @return iterable of all files in the file hierarchy of {@code file}
   */
  public static Iterable<File> scanDirectory(final File file) {
    // Each call of iterator() starts a new scan, so the root's existence is checked when iteration
    // starts, not here.
    return new Iterable<File>() {
      @Override
      public Iterator<File> iterator() {
        return _scanDirectory(file);
      }
    };
  }

  /**
   * @param file   root directory for scanning, does not have to exist.
   * @param filter specifies which directories and files are to be iterated.
   * @return iterable of all accepted files in the file hierarchy of the root {@code file}
   */
  public static Iterable<File> scanDirectory(final File file, final FileFilter filter) {
    return new Iterable<File>() {
      @Override
      public Iterator<File> iterator() {
        return _scanDirectory(file, filter);
      }
    };
  }

  private static Iterator<File> _scanDirectory(final File file) {
    if (null == file || !file.exists()) {
      return Collections.<File>emptyList().iterator();
    }

    return new DepthFirstIterator<File>(file) {
      @Override
      protected Iterator<File> getChildIterator(final File next) {
        // listFiles returns null for regular files and unreadable directories, and that null is
        // handed on unchanged.
        final File[] files = next.listFiles();
        if (null == files) {
          return null;
        }
        return Arrays.asList(files).iterator();
      }
    };
  }

  private static Iterator<File> _scanDirectory(final File file, final FileFilter filter) {
    // The root must pass the filter itself. A directory rejected by the filter is not among the
    // children returned below.
    if (null == file || !file.exists() || !filter.accept(file)) {
      return Collections.<File>emptyList().iterator();
    }

    return new DepthFirstIterator<File>(file) {
      @Override
      protected Iterator<File> getChildIterator(final File next) {
        final File[] files = next.listFiles(filter);
        if (null == files) {
          return null;
        }
        return Arrays.asList(files).iterator();
      }
    };
  }

  /**
   * Copies a file.
   *
   * @param source Source file
   * @param dest   Destination file
   * @return <code>true</code> when it was possible to copy the file, <code>false</code> otherwise.
   */
  public static boolean copyFile(final String source, final String dest) {
    return copyFile(new File(source), new File(dest));
  }

  /**
   * Try to copy a source to a destination file.
   *
   * @param sourceFile a readable source file
   * @param destFile   a writable destination file
   * @return true if the operation succeeded.
   */
  public static boolean copyFile(final File sourceFile, final File destFile) {
    try {
      _copyFile(sourceFile, destFile);
      return true;
    }
    catch (final IOException ex) {
      return false;
    }
  }

  protected static void _copyFile(final File sourceFile, final File destFile) throws IOException {
    // File equality compares path names. Copying onto the same path must return here, before the
    // output stream below would truncate the source to zero length.
    if (sourceFile.equals(destFile) == true) {
      return;
    }
    if (!destFile.exists()) {
      destFile.createNewFile();
    }

    FileChannel source = null;
    FileChannel destination = null;
    try {
      source = new FileInputStream(sourceFile).getChannel();
      // Opening the output stream truncates an existing destination, so a longer old file leaves
      // no trailing bytes.
      destination = new FileOutputStream(destFile).getChannel();
      long size = source.size();

      // transferFrom may move fewer bytes than requested, so the loop continues from start +
      // count. For a 10 MB source whose first call returns 4 MB, the next call starts at offset 4
      // MB with 6 MB remaining. An empty source returns 0, and 0 <= 0 ends the loop at once.
      for (long start = 0; ; ) {
        long count = destination.transferFrom(source, start, size);
        if (size <= count) {
          break;
        }
        start += count;
        size -= count;
      }

      // make sure file will immediately be up to disk after this call
      destination.force(true);
    }
    finally {
      // Closing a channel obtained from a stream also closes that stream, so the streams need no
      // separate close.
      safeClose(source);
      safeClose(destination);
    }
  }

  /**
   * Recursively delete a directory or a file.
   *
   * @param dirName directory or file that should be deleted.
   * @return <code>true</code> when the whole directory tree including the base
   * file is deleted, <code>false</code> otherwise
   * @deprecated use {@link IoUtil#deleteTree(File)} instead.
   */
  @Deprecated
  public static boolean deleteTree(final String dirName) {
    return deleteTree(new File(dirName));
  }

  /**
   * Copies the contents of 'localDir' into 'targetDir'. If 'clearDirectories' is set and the target
   * directory exists, it is emptied first. If the target directory does not exist, it will
   * be created.
   *
   * @param localDir           Directory with content that will be copied. The source directory must exist.
   * @param targetDir          Target directory into which the local content will be copied.
   * @param clearDirectories    Clear 'targetDir' first if it exists
   * @throws NullPointerException if one of the directories is null
   * @throws IOException          if an error occurred while copying (including target dir cleaning)
   */
  public static void copyDirectory(final File localDir, final File targetDir,
                                   final boolean clearDirectories) throws IOException {
    if (!localDir.exists()) {
      throw new FileNotFoundException("Directory " + localDir.getAbsolutePath() + " does not exist!");
    }
    if (!localDir.canRead()) {
      throw new IOException("Directory " + localDir.getAbsolutePath() + " is not readable!");
    }
    if (!localDir.isDirectory()) {
      throw new IOException(localDir.getAbsolutePath() + " is no directory!");
    }

    if (targetDir.exists()) {
      if (clearDirectories) {
        // The target is deleted as a whole and then recreated empty.
        if (!deleteTree(targetDir)) {
          throw new IOException("Could not delete directory " + targetDir.getAbsolutePath());
        }
        if (!targetDir.mkdirs()) {
          throw new IOException("Could not create directory " + targetDir.getAbsolutePath());
        }
      }
    }
    else if (!targetDir.mkdirs()) {
      throw new IOException("Could not create directory " + targetDir.getAbsolutePath());
    }

    final String targetPath = targetDir.getCanonicalPath();

    final File[] files = localDir.listFiles();

    // some security reason, no permission for file
    if (files == null) {
      return;
    }

    for (final File f : files) {
      final File targetFile = new File(targetPath + File.separator + f.getName());

      if (f.isFile()) {
        // Existing target files are overwritten. Files present only in the target stay unless
        // clearDirectories emptied it.
        if (!IoUtil.copyFile(f, targetFile)) {
          throw new IOException("Cannot copy " + f.getAbsolutePath()
                  + " to "
                  + targetFile.getAbsolutePath());
        }
      }
      else if (f.isDirectory()) {
        // Nested copies never clear, because the top-level target was already emptied if
        // requested. Entries that are neither files nor directories are skipped.
        copyDirectory(f, targetFile, false);
      }
    }
  }

  /**
   * Wrap an existing {@link Throwable} to an {@link IOException}.
   *
   * @param message A description
   * @param cause   Some nested Throwable
   * @return the initialized {@link IOException}
   */
  public static IOException newIoException(final String message, final Throwable cause)
          throws IOException {
    // This always throws. The return type lets callers write throw newIoException(...) so the
    // compiler sees the path end.
    throw initCause(new IOException(message), cause);
  }

  /**
   * Moves source to dest
   *
   * @param sourceFile source file
   * @param destFile dest to move file to
   */
  public static void move(final File sourceFile, final File destFile) {
    // not renamed? -> copy then
    if (!sourceFile.renameTo(destFile)) {
      // Renaming fails, among other cases, when source and destination lie on different file
      // systems. Copying and then deleting covers that case.
      if (!copyFile(sourceFile, destFile)) {
        Logging.logError("Move failed: " + sourceFile.getAbsolutePath() + " -> " + destFile.getAbsolutePath(), LOGGER);
        return;
      }

      if (!sourceFile.delete()) {
        Logging.logWarning("Source file delete failed: " + sourceFile.getAbsolutePath() + " -> " + destFile.getAbsolutePath(), LOGGER);
      }
    }
  }

  /**
   * Initialize a {@link Throwable} with a nested cause explicitly using the method
   * {@link Throwable#initCause(Throwable)}.
   * This is useful if no constructors supporting the cause are available. So
   * write:
   * <pre>
   *   throw initCause(new Exception(), cause);
   * </pre>
   * instead of
   * <pre>
   *   Exception e = new Exception();
   *   e.initCause(cause);
   *   throw e;
   * </pre>
   *
   * @param throwable An uninitialized {@link Throwable}
   * @param cause     some cause
   * @return the initialized {@link Throwable}
   */
  public static <T extends Throwable> T initCause(final T throwable, final Throwable cause) {
    // initCause throws IllegalStateException if the throwable already has a cause, so pass only
    // throwables created without one.
    throwable.initCause(cause);
    return throwable;
  }

  /**
   * @return path to a directory where temporary files can be stored.
   *     Typically this is the value of system property <tt>"java.io.tmpdir"</tt>.
   *     The caller can assume that this method always returns a valid path.
   * @throws IllegalStateException if no temp-directory could be found.
   */
  public static File getTempDir() {
    final File dir = TempDirProvider.getTempDir();
    if (dir == null) {
      throw new IllegalStateException("temporary directory could not be null!");
    }
    return dir;
  }

  /**
   * Returns the current user home directory as a {@code Path}.
   * @return the current user home directory, or {@code null} if the home
   *         directory is not set or not available.
   */
  public static Path getHomeDir() {
    String path = System.getProperty("user.home");
    // fall back to $HOME if user.home is missing, empty or "?"
    if (path == null || path.isEmpty() || "?".equals(path)) {
      path = System.getenv("HOME");
    }
    // An empty HOME is treated like an unset one.
    return path != null && !path.isEmpty() ? Paths.get(path) : null;
  }

  /**
   * Get a directory to store files (such as configurations, logs, ...) for a given subdirectory
   * name. The call {@code getStorageDir("samplefolder")} will return:
   * <ul>
   *   <li>If {@code cmsroot} is set (e.g. we are running in server), it will return
   *       {@code ${cmsroot}/work/storage/samplefolder}.</li>
   *   <li>If {@code cmsroot} is not set, but the Java service wrapper is used, it will return
   *       {@code ${java.io.tmpdir}/storage/samplefolder}.</li>
   *   <li>In all other cases it will return the directory as set by
   *       {@link #getClientStorageDir(String)}.</li>
   * </ul>
   *
   * @param subDirectoryName the name of the subdirectory (e.g. "logs", "config", ...)
   * @return the directory for storing files
   */
  public static Path getStorageDir(final String subDirectoryName) throws IOException {
    // The server root takes precedence. If its storage path is not usable, the wrapper location
    // and then the client locations are tried in turn.
    final String rootPath = System.getProperty(PROP_SERVER_HOME_DIR);
    if (rootPath != null) {
      final Path storagePath = Paths.get(rootPath).resolve(WORK_DIR_PATH).resolve(STORAGE_DIR_PATH)
              .resolve(subDirectoryName);
      // This check creates the directory as a side effect, so a returned path exists and is a
      // writable directory.
      if (validateWritableDirectory(storagePath)) {
        return storagePath;
      }
    }

    if (System.getProperty(PROP_WRAPPER_VERSION) != null) {
      final Path storagePath = getTempDir().toPath().resolve(STORAGE_DIR_PATH).resolve(subDirectoryName);
      if (validateWritableDirectory(storagePath)) {
        return storagePath;
      }
    }

    return getClientStorageDir(subDirectoryName);
  }

  /**
   * Get a directory to store files (such as configurations, logs, ...) for a given subdirectory
   * name. The call {@code getClientStorageDir("config")} will return (in the given order, until
   * a suitable directory is found):
   * <ul>
   *   <li>{@code $PROP_CLIENT_HOME_DIR/config}, where PROP_CLIENT_HOME_DIR is set to the first of
   *       {@link #PROP_CLIENT_HOME_DIR_WINDOWS}, {@link #PROP_CLIENT_HOME_DIR_LINUX},
   *       {@link #PROP_CLIENT_HOME_DIR_MAC}, {@link #PROP_CLIENT_HOME_DIR_AIX},
   *       and {@link #PROP_CLIENT_HOME_DIR_SOLARIS}
   *       that exists and is set corresponding to the current os, or {@link #PROP_CLIENT_HOME_DIR}
   *       otherwise.</li>
   *   <li>{@code $user.home/.firstspirit_5.2x/config}, where .firstspirit_5.2x is the "home" directory
   *       of all FirstSpirit clients (e.g. {@code /home/user/.firstspirit_5.2x/}) with the version number
   *       of the current program appended.</li>
   *   <li>{@code $java.io.tmpdir/.firstspirit_5.2x/config}: temp directory with "home"-directory and
   *       subdirectory appended.</li>
   * </ul>
   *
   * @param subDirectoryName The name of the subdirectory (e.g. "logs", "config", ...)
   * @return the directory for storing files
   */
  public static Path getClientStorageDir(final String subDirectoryName) throws IOException {
    // The name is ".firstspirit_" + major + '.' + minor + release tag, with nothing between the
    // minor version and the tag.
    final Path versionedDirectory = Paths.get(".firstspirit_"
            + VersionManager.getMajorVersion() + '.' + VersionManager.getMinorVersion() + VersionManager.getReleaseTag());

    Path homeDir = clientHomeDirFromSystemProperties();
    if (homeDir != null) {
      // A directory from system properties is used without the versioned subdirectory, so all
      // versions share it.
      final Path versionedSubDir = homeDir.resolve(subDirectoryName);
      if (validateWritableDirectory(versionedSubDir)) {
        return homeDir.resolve(subDirectoryName);
      }
    }

    homeDir = getHomeDir();
    if (homeDir != null) {
      final Path versionedSubDir = homeDir.resolve(versionedDirectory).resolve(subDirectoryName);
      if (validateWritableDirectory(versionedSubDir)) {
        return versionedSubDir;
      }
    }

    homeDir = getTempDir().toPath().resolve(versionedDirectory).resolve(subDirectoryName);
    if (validateWritableDirectory(homeDir)) {
      return homeDir;
    }

    // Reached only when each candidate is unwritable, is not a directory, or cannot be created due
    // to denied access. Other I/O errors propagate earlier from validateWritableDirectory.
    throw new IOException("No suitable client storage directory found.");
  }

  /**
   * Remove client {@code .firstspirit_x.y} storage directories which have not been modified after
   * the timestamp {@code lastModified}. This method will not delete the storage
   * directory for the currently running JVM, even if no modification took place.
   *
   * @param lastModified directories whose files were all last modified at or before this timestamp
   *                     (milliseconds) are deleted
   */
  public static void removeOldClientStorageDirs(final long lastModified) throws IOException {
    // Resolving the "logs" directory creates it as a side effect if it is missing. Its parent is
    // this version's storage directory, and the scan runs in the directory holding it, such as the
    // user home or the temp dir. When a client home dir comes from a system property, that
    // directory takes the place of the versioned one, and its parent is scanned.
    final Path myStorageDir = getClientStorageDir("logs").getParent();

    try (DirectoryStream<Path> stream = Files.newDirectoryStream(myStorageDir.getParent(),
                                                                 ".firstspirit_*")) {
      for (final Path path : stream) {
        // never delete my own home directory, even if it wasn't written to yet
        if (path.equals(myStorageDir)) {
          continue;
        }

        // Only directories are removed. wasModifiedAfter walks the whole subtree, and an I/O error
        // there aborts the whole cleanup.
        if (!Files.isDirectory(path) || wasModifiedAfter(path, lastModified)) {
          continue;
        }

        Logging.logInfo("Deleting old client storage directory: " + path, LOGGER);
        // Failures are logged at ERROR by deleteTree and do not stop the loop.
        deleteTree(path);
      }
    }
  }

  /**
   * Is any of the files in {@code path} modified after the timestamp {@code lastModifiedTime}
   * (tests are done recursively)
   * @return {@code true} if modified after the timestamp
   */
  static boolean wasModifiedAfter(final Path path, final long lastModifiedTime) throws IOException {
    final MaxLastModifiedVisitor visitor = new MaxLastModifiedVisitor(lastModifiedTime);

    Files.walkFileTree(path, visitor);

    // The comparison is strictly greater, so a tree whose newest entry has exactly
    // lastModifiedTime counts as unmodified. With both at 1000 ms the result is false and the
    // directory is deleted.
    return visitor.getMaxLastModified() > lastModifiedTime;
  }

  /**
   * Get a starting path from system properties. Either one of the {@code PROP_CLIENT_HOME_DIR_*}
   * system properties, or {@link #PROP_CLIENT_HOME_DIR} (in this given order) is used. If a path
   * under {@code user.home} is needed, a leading {@code ~} can be used: {@code CLIENT_HOME_DIR=~/config}
   * will resolve to {@code /home/user/config} (for default setting of the operating system java
   * is running on).
   * If none of the system properties is set, {@code null} is returned instead.
   * @return the client home directory set using system properties.
   */
  private static Path clientHomeDirFromSystemProperties() {
    final String osPropertyKey = getOsClientHomeKey();
    // The OS-specific key takes precedence. The generic key is read only when it is unset.
    String homeDir = System.getProperty(osPropertyKey);
    if (homeDir == null) {
      homeDir = System.getProperty(PROP_CLIENT_HOME_DIR);
    }

    // "~/config" and "~config" both resolve to config under the user home, and "~" alone yields
    // the home directory itself. Only a forward slash after the tilde is stripped.
    if (homeDir != null && !homeDir.isEmpty() && homeDir.charAt(0) == '~') {
      homeDir = homeDir.substring(1);
      if (homeDir.startsWith("/")) {
        homeDir = homeDir.substring(1);
      }
      final Path parent = getHomeDir();
      if (parent != null) {
        return parent.resolve(homeDir);
      }
      Logging.logWarning("Tilde expansion used in client home dir, but user home is undefined.", LOGGER);
      return null;
    }

    return homeDir == null ? null : Paths.get(homeDir);
  }

  /**
   * Get the OS-specific property key used to retrieve the home dir for FirstSpirit clients. For unknown
   * operating systems, the non-OS-specific {@link #PROP_CLIENT_HOME_DIR} is returned.
   * @return the property to use for the current operating system.
   */
  private static String getOsClientHomeKey() {
    String os = System.getProperty("os.name");
    // Prefix matches on os.name are case-sensitive. An OS matching none of them gets the generic
    // key.
    if (os.startsWith("Windows")) {
      return PROP_CLIENT_HOME_DIR_WINDOWS;
    }

    if (os.startsWith("Linux")) {
      return PROP_CLIENT_HOME_DIR_LINUX;
    }

    if (os.startsWith("Mac OS")) {
      return PROP_CLIENT_HOME_DIR_MAC;
    }

    if (os.startsWith("AIX")) {
      return PROP_CLIENT_HOME_DIR_AIX;
    }

    if (os.startsWith("Solaris") || os.startsWith("SunOS")) {
      return PROP_CLIENT_HOME_DIR_SOLARIS;
    }

    return PROP_CLIENT_HOME_DIR;
  }

  /**
   * Check if a folder exists, can be created or can be written into.
   * @param directory the directory to test
   * @return {@code true} if the directory exists and is writable, {@code false} otherwise
   * @throws IOException one of IO-related errors (except {@link java.nio.file.AccessDeniedException}) occured
   */
  private static boolean validateWritableDirectory(final Path directory) throws IOException {
    // Files.exists also returns false when existence cannot be determined, in which case creation
    // is attempted as well.
    if (!Files.exists(directory)) {
      try {
        // Other IOExceptions from creation propagate to the caller instead of returning false.
        Files.createDirectories(directory);
      }
      // One of these exceptions will be thrown if a parent folder in the tree cannot be accessed
      catch (AccessDeniedException | SecurityException e) {
        return false;
      }
    }

    // the path may exist but be no directory or not be writable
    try {
      return Files.isDirectory(directory) && Files.isWritable(directory);
    }
    catch (SecurityException e) {
      // do not have read permissions for directory
      return false;
    }
  }

 /**
   * Read the content of a stream to a string using a given encoding and
   * optionally also close the stream.
   *
   * @param is          The input stream
   * @param encoding    The encoding
   * @param closeStream Whether the stream should be closed at the end
   * @return The string
   * @throws IOException on IO error
   */
  public static String streamToString(final InputStream is, final String encoding,
                                      final boolean closeStream) throws IOException {
    // The whole stream is read before decoding, so multi-byte characters are never split. An
    // unsupported encoding name throws UnsupportedEncodingException only after the stream was
    // read, and closed if requested.
    final byte[] bytes = inputStreamToByteArray(is, 0, closeStream);
    return new String(bytes, encoding);
  }

  /**
   * Read the content of a stream to a string using a given encoding and do
   * not close the stream.
   *
   * @param is       The input stream
   * @param encoding The encoding
   * @return The string
   * @throws IOException on IO error
   */
  public static String streamToString(final InputStream is, final String encoding)
          throws IOException {
    return streamToString(is, encoding, false);
  }

  /**
   * Delete directories located in the {@link TempDirProvider#getTempDir() temporary directory} that start with the
   * specified {@code directoryPrefix}.
   *
   * @param directoryPrefix the prefix of directories that should be deleted if they are located inside the temp directory
   * @see #createTempDirectory(String)
   */
  public static void cleanUpTempDirectories(final String directoryPrefix) {
    final File[] children = getTempDir().listFiles(new FileFilter() {
      @Override
      public boolean accept(final File file) {
        // This matches every directory whose name starts with the prefix. That includes the
        // suffixed ones made by createTempDirectory and those of other processes using the same
        // prefix.
        return file.isDirectory() && file.getName().startsWith(directoryPrefix);
      }
    });

    if (children != null && children.length > 0) {
      Logging.logDebug("Try to delete previously created temp directories for directory prefix '" + directoryPrefix + '\'', LOGGER);
      for (final File oldTempDirectory : children) {
        // Failures are logged at ERROR and do not stop the loop.
        deleteTree(oldTempDirectory);
      }
    }
  }

  /**
   * Creates a new temporary directory that is automatically deleted on exit of the VM.
   *
   * @param directoryPrefix the prefix of the temporary directory
   * @return the newly created temporary directory
   * @throws IllegalStateException if the temporary directory cannot be created
   */
  public static File createTempDirectory(final String directoryPrefix) {
    String tempDir = getTempDir().getAbsolutePath() + File.separatorChar + directoryPrefix;
    File dir = new File(tempDir);
    int i = 0;

    while (true) {
      while (dir.exists()) {
        // Names are tried as prefix, prefix_1, prefix_2 and so on, and i keeps counting across
        // retries.
        dir = new File(tempDir + '_' + ++i);
      }

      // If mkdirs fails but the directory now exists, another process took the name in between,
      // and the loop tries the next suffix.
      if (dir.mkdirs()) {
        // deleteOnExit removes the directory at JVM exit only if it is empty then.
        dir.deleteOnExit();
        return dir;
      }

      if (!dir.exists()) {
        if (dir.isFile()) {
          throw new IllegalStateException("cannot create temporary directory " + dir + ", a file with the same name exists");
        }
        else {
          throw new IllegalStateException("cannot create temporary directory " + dir);
        }
      }
    }
  }

  /**
   * Closes a zip file.
   *
   * @param zip <code>ZipFile</code> that should be savely closed
   */
  public static void safeClose(final ZipFile zip) {
    // ZipFile arguments pick this overload as the more specific type, with the same rules as the
    // Closeable variant.
    if (zip != null) {
      try {
        zip.close();
      }
      catch (RuntimeException | IOException e) {
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("exception occured when closing " + zip + " - " + e, LOGGER);
        }
      }
    }
  }

  /**
   * extract the host part from an uri. The host part will be returned as lowercase if it is not {@code null}.
   *
   * @throws java.net.URISyntaxException if the given string violates RFC 2396
   * @see URI#getHost()
   */
  public static String getUriHost(final String uriString) throws URISyntaxException {
    // A null input, or a URI without a host such as a relative or mailto URI, gives null.
    if (uriString != null) {
      final URI uri = new URI(uriString);
      final String host = uri.getHost();

      if (host != null) {
        // Locale.ENGLISH keeps lowercasing independent of the default locale, such as the Turkish
        // dotless i.
        return host.toLowerCase(Locale.ENGLISH);
      }
    }

    return null;
  }

  /**
   * Signals the java service wrapper that the application is still starting up, giving it a wait hint.
   * If the java service wrapper is not available or the signaling fails for other reasons
   * the failure is only logged at debug level.
   *
   * @param stopTimeoutSeconds the number of seconds it takes to start the wrapper.
   *     If this time passes, the wrapper will abort the startup.
   */
  public static void signalStarting(int stopTimeoutSeconds) {
    final String wrapperVersionProperty = System.getProperty(PROP_WRAPPER_VERSION);
    if (wrapperVersionProperty != null) {
      try {
        // The wrapper class is loaded reflectively, so this class has no compile-time dependency
        // on the wrapper library. The wrapper.version property marks a run under the wrapper.
        final Class<?> wrapperManager = Class.forName(WRAPPER_MANAGER_CLASS_NAME);
        final Method signalStarting = wrapperManager.getMethod(SIGNAL_STARTING_METHOD_NAME, int.class);
        // The wrapper expects milliseconds, so 30 seconds become 30000. The int cast stays exact
        // only up to 2,147,483 seconds. The target is null because the method is static.
        signalStarting.invoke(null, (int)Duration.ofSeconds(stopTimeoutSeconds).toMillis());
      } catch (RuntimeException | ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
        Logging.logDebug("Java Service Wrapper not available: " + e, LOGGER);
      }
    }
  }

  /**
   * Helper class to provide lazy initialization of TEMP_DIR only when needed
   */
  @findbugs.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
  private static class TempDirProvider {

    /** holds the temporary directory or null */
    private static File TEMP_DIR;

    static {
      // This holder class is initialized by the JVM only on the first call to getTempDir, so the
      // lookup and its logging run once, lazily and thread-safely. An exception thrown from this
      // static block reaches that first caller as ExceptionInInitializerError, and every later
      // access fails with NoClassDefFoundError instead of retrying.
      try {
        final String tmpdir = System.getProperty("java.io.tmpdir");
        if (tmpdir != null) {
          TEMP_DIR = new File(tmpdir);
        }
        else {
          Logging.logWarning("system property 'java.io.tmpdir' not set!", LOGGER);
        }
      }
      catch (final RuntimeException e) {
        Logging.logWarning("could not access system property 'java.io.tmpdir'! ..using File.createTempFile as fallback: " + e, LOGGER);
      }

      // The probe is used only when the property gave no path. A configured path that exists but
      // is unusable is not replaced by the probe; it is created or rejected below.
      if (TEMP_DIR == null) {
        try {
          // little trick to determine the temporary directory if the system property java.io.tmpdir was not set
          final File tempFile = File.createTempFile("fs_tmp_", null);
          final File parentFile = tempFile.getParentFile();
          if (parentFile.isDirectory()) {
            TEMP_DIR = parentFile;
          }
          // The probe file is only needed for its parent directory. The result of delete is not
          // checked, which is why the ignored-return-value warning is suppressed on this class.
          tempFile.delete();
        }
        catch (final IOException e) {
          Logging.logWarning("could not create temporary file: " + e, LOGGER);
        }

        if (TEMP_DIR == null) {
          Logging.logError("could not create temporary directory", LOGGER);
        }
      }
      else if (!TEMP_DIR.isDirectory() && !TEMP_DIR.mkdirs()) {
        // Reached when the configured path names a regular file, or is missing and mkdirs fails.
        Logging.logError("temporary directory '" + TEMP_DIR.getAbsolutePath() + "' is no directory and cannot be created", LOGGER);
        throw new IllegalStateException("no temporary directory");
      }

      // This final check covers the probe branch, where TEMP_DIR may still be null after the error
      // above was logged.
      if (TEMP_DIR == null || !TEMP_DIR.isDirectory()) {
        Logging.logError("cannot determine temporary directory (" + TEMP_DIR + ")", LOGGER);
        throw new IllegalStateException("no temporary directory");
      }
      else {
        Logging.logInfo("use the following temporary directory: " + TEMP_DIR.getAbsolutePath(), LOGGER);
      }
    }

    /**
     * returns the temporary directory or {@code null} if the temporary directory cannot be
     * determined.
     *
     * @return the temporary directory or {@code null}
     */
    public static File getTempDir() {
      // Never null once the class is initialized, because the static block throws rather than
      // leave TEMP_DIR null.
      return TEMP_DIR;
    }
  }
}
