package de.galbevo.common.io;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import de.galbevo.common.StringUtil;
import de.galbevo.common.StringUtil.SizeUnit;
import de.galbevo.common.base.Logger.LogLevel;
import de.galbevo.firstspirit.common.TsFeatures;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static de.galbevo.common.base.Logging.log;
import static de.galbevo.common.base.Logging.logError;
import static de.galbevo.common.base.Logging.logInfo;

/**
 * Utility class for transformation of Jar/Zip archives into TarXz and vice versa.</br>
 * Native XZ commands are used if present in the OS.</br>
 */
public class TarXzUtil {

  /** Logger. */
  private static final Class<?> LOGGER = TarXzUtil.class;

  /**
   * Entries up to this size are held in memory; larger ones make the buffer spill to a file.
   */
  private static final long MEMORY_BUFFER_LIMIT = 16 * 1024 * 1024L; // 16 MB
  private static final int IO_BUFFER_SIZE = 8 * 1024; // 8 KB

  /**
   * Kept short because the check for 'xz --version' runs on first use and blocks the caller.
   */
  private static final Duration INIT_TIMEOUT = Duration.ofSeconds(5L);
  private static final Duration XZ_TIMEOUT = Duration.ofMinutes(30L);

  /**
   * Gets a pre-cached value indicating whether the native 'xz' tool is present or not.
   * The result is the same as a call to <i>'xz --version'</i> on the command line would return.
   * @return {@code true} if the native 'xz' is present on the system.
   */
  public static boolean isNativeXz() {
    return NativeXzHolder.get();
  }

  /**
   * Convenience wrapper for {@link #jarToTarXz(InputStream, Path)}.
   * @param jarPath path to input File
   * @param txzPath path to output File
   * @throws IOException in case of I/O errors
   */
  public static void jarToTarXz(Path jarPath, Path txzPath) throws IOException {
    jarToTarXz(Files.newInputStream(jarPath), txzPath);
  }

  /**
   * Converts a jar file in terms of a InputStream input
   * into <code>TXZ</code> file format.
   * @param jarStream an InputStream representing a jar InputStream to read.
   * @param txzPath path to output File
   * @throws IOException in case of I/O errors
   */
  public static void jarToTarXz(InputStream jarStream, Path txzPath) throws IOException {
    ZipInputStream zipIn = null;
    TarArchiveOutputStream tarOut = null;
    final FileBufferedOutputStream buffer = new FileBufferedOutputStream(MEMORY_BUFFER_LIMIT, IO_BUFFER_SIZE);
    try {
      zipIn = new ZipInputStream(new BufferedInputStream(jarStream, IO_BUFFER_SIZE));
      tarOut = newTarXZOutputStream(txzPath);
      long size = 0, count = 0;
      for (ZipEntry entry; (entry = zipIn.getNextEntry()) != null; ) {
        // The buffer is reused for every entry, so it is reset first; the tar header needs the
        // full entry size before any data is written, hence each entry is buffered completely.
        buffer.reset();
        // The zip stream is not closed here, because closing it would end reading the remaining
        // entries.
        size += IoUtil.copyStream(zipIn, buffer, false, IO_BUFFER_SIZE);
        ++count;
        writeTarEntry(tarOut, entry, buffer);
      }
      // Closing before the size is logged matters: in native mode the compressed file exists only
      // once close has run 'xz'.
      tarOut.close();
      logInfo("Jar converted to '" + txzPath.getFileName() + '\'' + ' ' + getSize(txzPath) + " - " + count + " entries, " + size + " bytes", LOGGER);
    } finally {
      IoUtil.safeClose(tarOut, zipIn, buffer);
    }
  }

  /**
   * Converts a jar file into <code>TXZ</code> file format.
   * @param jarFile {@code JarFile} to convert.
   * @param txzPath path to output File
   * @throws IOException in case of I/O errors
   */
  public static void jarToTarXz(JarFile jarFile, Path txzPath) throws IOException {
    TarArchiveOutputStream tarOut = null;
    final FileBufferedOutputStream buffer = new FileBufferedOutputStream(MEMORY_BUFFER_LIMIT);
    try {
      tarOut = newTarXZOutputStream(txzPath);
      long size = 0, count = 0;
      for (final Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
        final JarEntry entry = entries.nextElement();
        buffer.reset();
        // Each entry stream is closed after copying, because the JarFile hands out a new stream
        // per entry.
        size += IoUtil.copyStream(jarFile.getInputStream(entry), buffer, true, IO_BUFFER_SIZE);
        ++count;
        writeTarEntry(tarOut, entry, buffer);
      }
      tarOut.close();
      logInfo("Jar converted to '" + txzPath.getFileName() + '\'' + ' ' + getSize(txzPath) + " - " + count + " entries, " + size + " bytes", LOGGER);
    } finally {
      IoUtil.safeClose(tarOut, jarFile, buffer);
    }
  }

  /**
   * Convenience wrapper for {@link #tarXzToJar(InputStream, Path)}.
   * @param txzPath path to input File
   * @param zipPath path to output File
   * @throws IOException in case of I/O errors
   */
  public static void tarXzToJar(Path txzPath, Path zipPath) throws IOException {
    tarXzToJar(Files.newInputStream(txzPath), zipPath);
  }

  /**
   * Converts an TXZ FileInputStream into <code>JAR</code>.
   * @param txzStream InputStream representing a <code>TXZ</code> InputStream to read.
   * @param zipPath path of the <code>JAR</code> file to write.
   * @throws java.io.IOException if an I/O error occurs.
   */
  public static void tarXzToJar(InputStream txzStream, Path zipPath) throws IOException {
    // The parent of the output file holds the temporary files of native decompression, so the
    // output path is made absolute to always have a parent directory.
    tarXzToJar(zipPath.toAbsolutePath().getParent(), txzStream, Files.newOutputStream(zipPath));
  }

  private static void tarXzToJar(Path targetDir, InputStream txzInputStream, OutputStream jarOutputStream) throws IOException {
    TarArchiveInputStream txzIn = null;
    JarOutputStream jarOut = null;
    final FileBufferedOutputStream buffer = new FileBufferedOutputStream(MEMORY_BUFFER_LIMIT);
    try {
      txzIn = newTarInputStream(targetDir, txzInputStream);
      jarOut = new JarOutputStream(new BufferedOutputStream(jarOutputStream, IO_BUFFER_SIZE));
      if (TsFeatures.CORE_12898.isEnabled()) {
        // Level 1 trades archive size for speed when writing the jar.
        jarOut.setLevel(Deflater.BEST_SPEED); // fastest compression level
      }
      for(TarArchiveEntry entry; (entry = txzIn.getNextTarEntry()) != null; ) {
        buffer.reset();
        // The tar stream stays open, since it moves on to the next entry.
        IoUtil.copyStream(txzIn, buffer, false);
        writeZipEntry(jarOut, entry, buffer);
      }
      jarOut.close();
    } finally {
      IoUtil.safeClose(jarOut, txzIn, buffer);
    }
  }

  /**
   * Main method for use on the command line.
   * Useful for command line batch jobs.
   * @param args command line arguments
   */
  public static void main(String[] args) {
    if (args.length != 3) {
      System.err.println("Usage: java " + LOGGER.getName() + " pack   in.jar out.txz");
      System.err.println("       java " + LOGGER.getName() + " unpack in.txz out.jar");
      System.exit(-1);
    }

    try {
      if ("pack".equals(args[0])) {
        jarToTarXz(Paths.get(args[1]), Paths.get(args[2]));
      } else if ("unpack".equals(args[0])) {
        tarXzToJar(Paths.get(args[1]), Paths.get(args[2]));
      } else {
        System.err.println("Illegal arguments: " + Arrays.toString(args));
        System.exit(-1);
      }
    } catch (RuntimeException | IOException e) {
      e.printStackTrace();
      System.exit(-1);
    }
  }

  /**
   * Returns a buffered {@code FileOutputStream} with default {@code IO_BUFFER_SIZE}
   * @param path {@code Path} to be opened for writing data.
   * @return buffered {@code FileOutputStream}
   * @throws IOException on any I/O error.
   */
  private static BufferedOutputStream newFileOutputStream(final Path path) throws IOException {
    return new BufferedOutputStream(Files.newOutputStream(path), IO_BUFFER_SIZE);
  }

  private static String getSize(final Path path) throws IOException {
    return StringUtil.getHumanReadableSize(Files.size(path), SizeUnit.DYNAMIC, true);
  }

  private static TarArchiveOutputStream newTarXZOutputStream(Path txzPath) throws IOException {
    final TarArchiveOutputStream tarOut;
    if (isNativeXz()) {
      String tarPath = txzPath.toString(), suffix;
      if (tarPath.endsWith(".txz")) {
        // The extension ".txz" has 4 characters, so "out.txz" becomes "out.tar", which is written
        // uncompressed until close.
        tarPath = tarPath.substring(0, tarPath.length() - 4) + ".tar"; // write plain .tar, compressed to .txz on close
        suffix = ".txz";
      } else if (tarPath.endsWith(".tar.xz")) {
        // Cutting 3 characters turns "out.tar.xz" into "out.tar"; 'xz' later adds ".xz" back.
        tarPath = tarPath.substring(0, tarPath.length() - 3); // write plain .tar, compressed to .tar.xz on close
        suffix = ".xz";
      } else {
        // The native path depends on these extensions to derive the intermediate tar name, so
        // other names are rejected here; the Java path has no such restriction.
        throw new IllegalArgumentException("No TarXZ extension detected: " + txzPath);
      }
      tarOut = new TarArchiveOutputStream(new NativeXZOutputStream(tarPath, suffix));
    } else {
      // FileOutputStream -> BufferedOutputStream -> XZCompressorOutputStream -> TarArchiveOutputStream
      tarOut = new TarArchiveOutputStream(new XZCompressorOutputStream(newFileOutputStream(txzPath)));
    }
    tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU); // supports long entry names
    // Star mode allows entry sizes beyond the 11 octal digits of the standard header, that is over
    // 8 GB.
    tarOut.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_STAR); // supports > 8^11 bytes = 8 GB
    return tarOut;
  }

  private static TarArchiveInputStream newTarInputStream(final Path targetDir, final InputStream txzInputStream) throws IOException {
    // Native decompression only runs when the feature flag is on and 'xz' was found; otherwise the
    // stream is decoded in Java without touching the file system.
    if (TsFeatures.CORE_12898.isEnabled() && isNativeXz()) {
      // The temp file is created in the target directory and named with the '.tar.xz' suffix,
      // because 'xz -d' strips exactly '.xz' and the name of the plain tar is derived from that.
      final Path xzFile = Files.createTempFile(targetDir, LOGGER.getSimpleName(), ".tar.xz");
      IoUtil.copyStream(txzInputStream, Files.newOutputStream(xzFile), true, IO_BUFFER_SIZE);
      // With '-d' and '-f', 'xz' replaces the '.xz' file by the decompressed file next to it, so
      // only the '.tar' file is left afterwards.
      final int exitValue = exec(LogLevel.DEBUG, XZ_TIMEOUT, "xz", "-fd", xzFile.toString());
      if (exitValue != 0) {
        throw new IOException("XZ command not successful: " + exitValue);
      }
      String tarFileName = xzFile.getFileName().toString();
      // Removing the last 3 characters turns "TarXzUtil123.tar.xz" into "TarXzUtil123.tar", which
      // is the file 'xz' produced.
      tarFileName = tarFileName.substring(0, tarFileName.length() - 3); // .tar.xz -> .tar
      final Path tarFile = xzFile.getParent().resolve(tarFileName);
      // DELETE_ON_CLOSE removes the temporary tar once the returned stream is closed, so the
      // caller must close it to clean up.
      return new TarArchiveInputStream(new BufferedInputStream(
              Files.newInputStream(tarFile, StandardOpenOption.DELETE_ON_CLOSE), IO_BUFFER_SIZE));
    } else {
      return new TarArchiveInputStream(new XZCompressorInputStream(
              new BufferedInputStream(txzInputStream, IO_BUFFER_SIZE)));
    }
  }

  private static int exec(LogLevel logLevel, Duration timeout, String... args) throws IOException {
    final String cmd = String.join(" ", args);
    log(logLevel, "exec: " + cmd, LOGGER);
    Process process = null;
    try {
      process = Runtime.getRuntime().exec(args);
      // A non-zero exit code is returned to the caller; only a timeout or an interrupt is turned
      // into an IOException here.
      if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
        process.destroyForcibly();
        throw new IOException("Timeout waiting for command '" + cmd + '\'');
      }
      return process.exitValue();
    } catch (InterruptedException e) {
      throw new IOException("Waiting for command '" + cmd + "' interrupted - " + e, e);
    } finally {
      // Output is read only after the process ends or times out, so it is logged in both cases,
      // and also when the exec call itself threw.
      dumpOutput(logLevel, process);
    }
  }

  private static void dumpOutput(LogLevel logLevel, final Process process) {
    if (process != null) {
      try {
        for (String line : getLines(process.getInputStream())) {
          log(logLevel, line, LOGGER);
        }
        for (String line : getLines(process.getErrorStream())) {
          // Anything the command wrote to standard error is logged as an error, whatever level was
          // requested.
          logError(line, LOGGER);
        }
      } catch (RuntimeException | IOException e) {
        logError("Error reading process streams - " + e, e, LOGGER);
      }
    }
  }

  private static String[] getLines(InputStream in) throws IOException {
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    IoUtil.copyStream(in, buffer, true, IO_BUFFER_SIZE);
    // The output is decoded with the platform default charset and trimmed, so empty output yields
    // an empty array instead of one blank line.
    final String lines = new String(buffer.toByteArray()).trim();
    if (!lines.isEmpty()) {
      return lines.split("\n");
    } else {
      return new String[]{};
    }
  }

  private static void writeTarEntry(final TarArchiveOutputStream tarOut,
                                    final ZipEntry zipEntry, final FileBufferedOutputStream buffer) throws IOException {
    final TarArchiveEntry entry = new TarArchiveEntry(zipEntry.getName());
    // A tar entry needs its size fixed before putArchiveEntry, which is why the data is fully
    // buffered first.
    entry.setSize(buffer.getLength());
    // Empty user and group names keep the local account out of the archive.
    entry.setUserName("");
    entry.setGroupName("");
    tarOut.putArchiveEntry(entry);
    buffer.writeBack(tarOut);
    tarOut.closeArchiveEntry();
  }

  private static void writeZipEntry(final ZipOutputStream zipOut,
                                    final TarArchiveEntry tarEntry, final FileBufferedOutputStream buffer) throws IOException {
    final ZipEntry entry = new ZipEntry(tarEntry.getName());
    entry.setSize(buffer.getLength());
    zipOut.putNextEntry(entry);
    buffer.writeBack(zipOut);
    zipOut.closeEntry();
  }

  /**
   * Dedicated {@code FilterOutputStream} implementation to
   * handle native creation of <i>.tar.xz</i> or <i>.txz</i> files based on the given path
   * upon {@link #close()}.
   * Takes any incoming data and writes it directly to the file system.
   * Note that with the <i>.txz</i> suffix the compressed file is renamed to have a <i>.txz</i> extension.
   */
  private static class NativeXZOutputStream extends FilterOutputStream {
    private final String _path;
    private final String _suffix;

    /**
     * Creates a {@code NativeXZOutputStream} for the given file.
     * @param path path of the plain <i>.tar</i> file to write to.
     * @param suffix suffix passed to 'xz' for the compressed file.
     * @throws IOException on any I/O error.
     */
    NativeXZOutputStream(String path, String suffix) throws IOException {
      super(newFileOutputStream(Paths.get(path)));
      _path = path;
      _suffix = suffix;
    }

    @Override
    public void close() throws IOException {
      // The plain tar must be fully flushed and closed before 'xz' reads it, so super.close()
      // comes first.
      super.close();
      // With '-z' and '--suffix', 'xz' compresses the tar file in place, giving "<path>.txz" or
      // "<path>.xz", and with '-f' an existing target is overwritten.
      final int exitValue = exec(LogLevel.INFO, XZ_TIMEOUT, "xz", "-vfz", "--suffix=" + _suffix, _path);
      if (exitValue != 0) {
        throw new IOException("XZ command not successful: " + exitValue);
      }
      // .tar.txz -> .txz
      if (".txz".equals(_suffix) && _path.endsWith(".tar")) {
        final Path target = Paths.get(_path.substring(0, _path.length() - 4) + _suffix);
        Files.move(Paths.get(_path + _suffix), target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * Helper class to defer initialization of {@code #USE_NATIVE_XZ} until needed,
   * so the check for native 'xz' only runs when really called.
   */
  private static class NativeXzHolder {
    /**
     * Computed once per JVM; a failed check, such as a missing binary or a timeout, falls back to
     * Java XZ for good.
     */
    private static final boolean USE_NATIVE_XZ;
    static {
      boolean useNativeXZ = false;
      try {
        final int exitValue = TarXzUtil.exec(LogLevel.INFO, INIT_TIMEOUT, "xz", "--version");
        if (exitValue == 0) {
          useNativeXZ = true;
          logInfo("Native XZ is available, XZ_OPT=" + System.getenv().getOrDefault("XZ_OPT", ""), LOGGER);
        } else {
          logInfo("Native XZ not avialable, using Java XZ - exitValue=" + exitValue, LOGGER);
        }
      } catch (RuntimeException | IOException e) {
        logInfo("Native XZ not avialable, using Java XZ - " + e, LOGGER);
      }
      USE_NATIVE_XZ = useNativeXZ;
    }

    public static boolean get() {
      return USE_NATIVE_XZ;
    }
  }
}
