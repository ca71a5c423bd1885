package de.galbevo.firstspirit.common;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.Crc32OutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.manager.ServerManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * This class contains some additional file utilities
 */
public class FileUtilities extends IoUtil
{
  /**
   * Used only as the logger category for the logging calls in this class.
   */
  private static final Class<?> LOGGER = FileUtilities.class;

  /**
   * Possible access values for {@link #setPermission(File, int)}.
   */
  public final static int ACCESS_READ = 0x0190;
  public final static int ACCESS_WRITE = 0x00C8;
  public final static int ACCESS_EXECUTE = 0x0064;

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private FileUtilities() {
  }


  /**
   * Lists all files located in a directory. Works only non-recursively.
   *
   * @param directory   Directory to list files in.
   * @param pathMatcher PathMatcher with which the filename can be tested. May be {@code null}.
   *
   * @return a list of Paths - may be empty, but not {@code null}
   */
  public static List<Path> findFilesInDirectory(final Path directory, final PathMatcher pathMatcher) {
    final List<Path> result = new LinkedList<Path>();

    // Try-with-resources closes the directory handle even if a matcher throws.
    try (final DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
      for (final Path path : stream) {
        // Only regular files are kept. The matcher sees just the file name, not the full path, so
        // patterns must not include directories.
        if (Files.isRegularFile(path) && (pathMatcher == null || pathMatcher.matches(path.getFileName()))) {
          result.add(path);
        }
      }
    }
    catch (final IOException e) {
      // A directory that cannot be read is logged. The caller then gets the files collected so
      // far, or an empty list, rather than an exception.
      Logging.logError("Unable to get contents of directory " + directory, e, FileUtilities.class);
    }

    return result;
  }

  /**
   * Walks through each directory in baseDirectory and saves files in result, which match the given pattern.
   * @param baseDirectory The directory to start the walk in.
   * @param pathMatcher PathMatcher with which the filename can be tested. May be {@code null}.
   * @return a list of Paths - may be empty, but not {@code null}
   */
  public static List<Path> findFilesRecursively(final Path baseDirectory, final PathMatcher pathMatcher) {
    final List<Path> result = new LinkedList<>();
    final SimpleFileVisitor<Path> visitor = new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) {
        // getFileName is null only for a root path, and such a path never reaches the matcher.
        if (file.getFileName() != null && (pathMatcher == null || pathMatcher.matches(file.getFileName()))) {
          result.add(file);
        }
        return FileVisitResult.CONTINUE;
      }
    };

    try {
      // Directories themselves are never added; only visitFile adds entries.
      Files.walkFileTree(baseDirectory, visitor);
    }
    catch (final IOException ignored) {
    }
    return result;
  }

  /**
   * Searches the given directory for any subdirectories.
   *
   * @param baseDirectory The base directory.
   * @return a list of subdirectories contained within the base directory. May be empty but not {@code null}.
   */
  public static List<Path> findSubdirectories(final Path baseDirectory) {
    // Rejecting a non-directory up front keeps a wrong argument apart from a read error, which is
    // only logged below.
    if(!Files.isDirectory(baseDirectory)) {
      throw new IllegalArgumentException("Path '" + baseDirectory + "' is not a directory");
    }

    final List<Path> subdirectories = new LinkedList<>();
    try (final DirectoryStream<Path> directoryStream = Files.newDirectoryStream(baseDirectory)) {
      for (Path path : directoryStream) {
        // Only directories are added; plain files are skipped.
        if (Files.isDirectory(path)) {
          subdirectories.add(path);
        }
      }
    }
    catch (final IOException e) {
      Logging.logError("Error occurred while reading contents of '"+baseDirectory+'\'', e, LOGGER);
    }
    return subdirectories;
  }


  /**
   * Reads all available bytes from the passed stream and
   * returns them in a byte array.
   *
   * @param in The input stream to be read.
   */
  public static byte[] inputStreamToByteArray(final InputStream in) {
    // 4096 is only the initial buffer capacity; the output grows as needed.
    return inputStreamToByteArray(in, 4096);
  }


  /**
   * Reads all available bytes from the passed stream and
   * returns them in a byte array.
   *
   * @param in   The input stream to be read.
   * @param size The estimated size of the stream. If you have a file, use the file size for optimal performance.
   */
  public static byte[] inputStreamToByteArray(final InputStream in, final int size) {
    try {
      // size is just the starting capacity of the output. The copy buffer is capped at 4096 bytes.
      final ByteArrayOutputStream bout = new ByteArrayOutputStream(size);
      try {
        // create a BUFFER to store all the read data
        final byte[] buffer = new byte[size > 0 ? Math.min(size, 4096) : 4096];

        // copy stream to byte array
        int read;
        while ((read = in.read(buffer)) >= 0) {
          bout.write(buffer, 0, read);
        }
      }
      finally {
        // The stream is always closed here, including on error, so callers must not reuse it.
        in.close();
      }

      return bout.toByteArray();
    }
    catch (IOException e) {
      Logging.logError("FileUtilities.inputStreamToByteArray() - " + e, e, FileUtilities.class);
      // Callers must expect null on an I/O error.
      return null;
    }
  }


  /**
   * Reads a text-file and returns it's content in a string.
   * @param f The file to be read.
   */
  public static String fileToString(final File f) {
    try {
      final long capacity = f.length();
      // An empty file returns "" without being opened.
      if (capacity == 0) return "";
      // The StringBuffer capacity is an int, so files over Integer.MAX_VALUE bytes are refused and
      // null is returned.
      if (capacity > Integer.MAX_VALUE) {
        Logging.logError("file " + f + " too long: " + capacity, FileUtilities.class);
        return null;
      }
      // FileReader uses the platform default charset. Use the encoding overload when the charset
      // matters.
      final FileReader in = new FileReader(f);
      try {
        // The byte length is used as the char capacity. Multi-byte encodings only make it larger
        // than needed.
        final StringBuffer result = new StringBuffer((int) capacity);
        final char[] buffer = new char[Math.min(4096, (int) capacity)];
        for (int len = in.read(buffer); len != -1; len = in.read(buffer)) {
          result.append(buffer, 0, len);
        }
        return result.toString();
      }
      finally {
        in.close();
      }
    }
    catch (IOException e) {
      Logging.logError("FileUtilities.fileToString(" + f + ") - " + e, e, FileUtilities.class);
      return null;
    }
  }


  /**
   * Reads a text-file and returns it's content in a string.
   * @param f The file to be read.
   * @param encoding    An encoding-id for creating an appropriate Reader.
   */
  public static String fileToString(final File f, final String encoding) {
    // The size limit is checked before opening, so an oversized file returns null without any I/O.
    if (f.length() > Integer.MAX_VALUE) {
      Logging.logError("file " + f + " too long: " + f.length(), FileUtilities.class);
      return null;
    }
    try {
      // inputStreamToString closes the stream on success.
      return inputStreamToString(new FileInputStream(f), encoding);
    }
    catch (IOException e) {
      Logging.logError("FileUtilities.fileToString(" + f + ") - " + e, e, FileUtilities.class);
      return null;
    }
  }


  /**
   * Reads all available characters from the passed stream and returns
   * them in a string.
   * @param is The InputStream to be read.
   * @param encoding    An encoding-id for creating an appropriate Reader.
   */
  public static String inputStreamToString(final InputStream is, final String encoding) {
    try {
      final char[] buffer = new char[4096];
      final StringBuffer result = new StringBuffer(buffer.length);
      // An unknown encoding name throws an IOException subclass, so it also ends in a null result.
      final InputStreamReader in = new InputStreamReader(is, encoding);
      for (int len = in.read(buffer); len != -1; len = in.read(buffer))
        result.append(buffer, 0, len);
      in.close();
      return result.toString();
    }
    catch (IOException e) {
      // Read and encoding errors are not logged; null is the only signal.
      return null;
    }
  }


  /**
   * Reads all available characters from the passed stream and returns
   * them in a string.
   * @param is The InputStream to be read.
   */
  @Deprecated
  public static String inputStreamToString(final InputStream is) {
    try {
      final char[] buffer = new char[4096];
      final StringBuffer result = new StringBuffer(buffer.length);
      // Uses the platform default charset, so the result depends on the host.
      final InputStreamReader in = new InputStreamReader(is);
      for (int len = in.read(buffer); len != -1; len = in.read(buffer))
        result.append(buffer, 0, len);
      in.close();
      return result.toString();
    }
    catch (IOException e) {
      return null;
    }
  }


  /**
   * Saves a string to a given file-object.
   * @param filename    The name of the target file.
   * @param s           The data to be stored.
   */
  public static void saveStringToFile(final String filename, final String s) {
    saveStringToFile(filename, s, null);
  }


  /**
   * Saves a string to a given file-object.
   * @param file The target file.
   * @param s           The data to be stored.
   */
  public static void saveStringToFile(final File file, final String s) {
    saveStringToFile(file, s, null);
  }


  /**
   * Saves a string to a given file in given encoding.
   * @param filename    The name of the target file.
   * @param s           The data to be stored.
   * @param encoding    The encoding-Id.
   */
  public static void saveStringToFile(final String filename, final String s, final String encoding) {
    saveStringToFile(new File(filename), s, encoding);
  }


  /**
   * Saves a string to a given file.
   * @param f           The target file.
   * @param s           The data to be stored.
   * @param encoding    The encoding-Id.
   */
  public static void saveStringToFile(final File f, final String s, final String encoding) {
    try {
      // FileOutputStream and FileWriter create the file themselves, so the parent directory must
      // already exist.
      if (!f.exists()) {
        f.createNewFile();
      }
      final BufferedWriter fw;
      // A null encoding falls back to the platform default charset through FileWriter.
      if (encoding != null) {
        fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), encoding));
      }
      else {
        fw = new BufferedWriter(new FileWriter(f));
      }
      try {
        fw.write(s, 0, s.length());
        fw.flush();
      }
      finally {
        fw.close();
      }
    }
    catch (IOException e) {
      // Failures are only logged. The caller cannot tell whether the file was written.
      Logging.logError("saveStringToFile: Could not save " + f.getPath(), e, FileUtilities.class);
    }
  }


  /**
   * Saves a Byte-Array to a given file.
   * @param ba          The data to be stored.
   * @param f           The target file.
   */
  public static void saveToFile(final byte[] ba, final File f) throws IOException {
    // Creates missing parent directories first. A file given without a parent path has a null
    // parent here and needs no directories.
    final File parent = f.getParentFile();
    if (parent != null) parent.mkdirs();
    final FileOutputStream out = new FileOutputStream(f);
    try {
      out.write(ba);
    }
    finally {
      out.close();
    }
  }


  /**
   * Zips a given file to a seperat file.
   * @param in Name of zipped file.
   * @param out Name of zip file.
   */
  public static void zipFile(final String in, final String out)
      throws IOException
  {
    File file = new File(in);
    final BufferedInputStream is = new BufferedInputStream(new FileInputStream(in));
    try {
      ZipOutputStream os = new ZipOutputStream(new FileOutputStream(out));
      try {
        // The entry is named after the file name only, so the archive holds a single top-level
        // entry.
        os.putNextEntry(new ZipEntry(file.getName()));
        copyStream(is, os);
      }
      finally {
        os.close();
      }
    }
    finally {
      is.close();
    }
  }


  /**
   * Compresses a given file to a file in the same directory with ".gz"-Suffix.
   * @param file        The file to compress.
   */
  public static void compressFile(File file) throws IOException {
    InputStream in = new BufferedInputStream(new FileInputStream(file));
    try {
      // The target is the source name plus ".gz" in the same directory, for example "a.log"
      // becomes "a.log.gz".
      final OutputStream out =
          new BufferedOutputStream(
              new GZIPOutputStream(
                  new FileOutputStream(
                      new File(file.getParentFile(), file.getName() + ".gz"))));
      copyStream(in, out);
    }
    finally {
      in.close();
    }
  }


  /**
   * Moves a file and creates the target's parent directories if needed.
   */
  public static void moveFile(final File source, final File target)
      throws IOException
  {
    File dir = target.getParentFile();
    if (dir != null && !dir.exists() && !dir.mkdirs()) {
      throw new IOException("cannot create directories '" + dir + "'");
    }
    // renameTo can fail, for example across file systems. In that case the file is copied and the
    // source is then deleted.
    if (!source.renameTo(target)) {
      _copyFile(source, target);
      // A failed delete after a successful copy leaves the file in both places and reports it as
      // an error.
      if (!source.delete()) {
        throw new IOException("Cannot delete source '" + source + "'");
      }
    }
  }


  /**
   * Copies all chars a reader reads to a writer. Both streams will be closed
   * after the copy-operation. It is safe to pass <code>null</code> for any of
   * the parameter values. It is not safe to call this function concurrently with
   * the same in parameter.
   *
   * @param in  The reader containing the data
   * @param out The writer that will receive the data
   * @return Number of chars copied.
   */
  public static long copyStream(final Reader in, final Writer out) throws IOException {
    return copyStream(in, out, true);
  }


  /**
   * Copies all chars a reader reads to a writer. It is safe to pass
   * <code>null</code> for any of the parameter values. It is not safe to call
   * this function concurrently with the same in parameter.
   *
   * @param in           The reader containing the data
   * @param out          The writer that will receive the data
   * @param close        Whether or not the two streams should get closed after the
   *                     copy.
   * @return Number of chars copied.
   */
  public static long copyStream(final Reader in,
                                final Writer out,
                                final boolean close) throws IOException {
    // Delegates to the common io implementation, which decides the null and close behaviour.
    return de.galbevo.common.io.FileUtilities.copyStream(in, out, close);
  }


  /**
   * Unzip the file unzipName into target directory targetDir.
   * @param unzipName Name of the zip archive to extract.
   * @param targetDir Location to extract the files.
   */
  public static int unzip(String unzipName, String targetDir)
      throws CMSException {
    try {
      final int BUFFER = 4096;
      final byte[] buff = new byte[BUFFER];

      ZipFile zipFile = new ZipFile(new File(unzipName));

      try {
        for (Enumeration<? extends ZipEntry> enumeration=zipFile.entries();
             enumeration.hasMoreElements();)
        {
          ZipEntry nextZipEntry = enumeration.nextElement();

          String nextName = nextZipEntry.getName();
          InputStream in = zipFile.getInputStream(nextZipEntry); // get the input stream

          if (in==null) {
            Logging.logError("Unable to open ZipEntry in '" + unzipName + "': " + nextName, FileUtilities.class);
            continue;
          }

          try {
            // Both slash kinds are mapped to the local separator, so archives written on either
            // platform extract into real subdirectories.
            nextName = de.galbevo.common.StringUtil.replaceInString(nextName, "/", File.separator);
            nextName = de.galbevo.common.StringUtil.replaceInString(nextName, "\\", File.separator);

            File f = new File(targetDir, nextName);
            // skip entries that would end up outside the target directory
            if (!f.getCanonicalPath().startsWith(new File(targetDir).getCanonicalPath() + File.separator)) {
              Logging.logError("unzip: skipping entry outside of target directory: " + nextName, FileUtilities.class);
              continue;
            }
            File dir = f.getParentFile();
            // A plain file occupying the parent's path is replaced by a directory.
            if (dir.exists()) {
              if (!dir.isDirectory()) {
                dir.delete();
                dir.mkdirs();
                // check if directory creation failed
                if (!dir.isDirectory()) Logging.logError("unzip: cannot create directory " + dir.getPath(), null);
              }
            }
            else {
              dir.mkdirs();
            }
            // Directory entries only need their path created; no content is written.
            if (f.exists() && f.isDirectory()) continue;

            FileOutputStream out = new FileOutputStream(f);
            try {
              int bytes_read;
              while ((bytes_read=in.read(buff))!=-1) {
                out.write(buff, 0, bytes_read);
              }
            }
            finally {
              saveClose(out);
            }
          }
          finally {
            saveClose(in);
          }
        }
        // The count is taken before the archive is closed in finally.
        return zipFile.size();
      }
      finally {
        // Close errors are ignored so they cannot hide the result or the original exception.
        try { zipFile.close(); } catch (Exception ex) {/*ignore*/ }
      }
    }
    catch (IOException e) {
      Logging.logError("unzip: cannot deflate "
          + unzipName + " to " + targetDir, e, null);
      // I/O failures are wrapped in CMSException with the original as cause.
      throw new CMSException(
          "Cannot deflate " + unzipName + " to " + targetDir + ": " + e.getMessage(), e);
    }
  }


  /**
   * Returns the CRC-32 of the file's bytes as an unsigned value in a long.
   */
  public static long file2crc(File fileName)
      throws IOException {
    final InputStream in = new FileInputStream(fileName);
    final CRC32 crc = new CRC32();
    try {
      crc.reset();
      byte[] buf = new byte[4096];
      int len;
      while ((len = in.read(buf)) != -1)
        crc.update(buf, 0, len);
    }
    finally {
      in.close();
    }
    return crc.getValue();
  }


  /**
   * A null name yields size 0 rather than an exception.
   */
  public static long getDirSize(String dirName) {
    if (dirName == null)
      return 0;
    return getDirSize(new File(dirName));
  }


  /**
   * Determines the size of a directory by adding up
   * length of all files contained within.
   * @param dir  directory
   * @return size of directory  (bytes)
   * @see java.io.File#length
   */
  public static long getDirSize(File dir)  {
    if (dir == null)
      return 0;

    long result = 0;

    if (dir.isDirectory()) {
      final File[] files = dir.listFiles();
      if (files != null) {
        for (final File file : files) {
          if (file.isDirectory())
            result += getDirSize(file);
          else
            result += file.length();
        }
      }
    }

    return result;
  }


  /**
   * Creates a temporary file.
   *
   * @param name name of the tempfile to create
   * @return <code>File</code>-object with the attributes "createNew=true" and "doLogging=true".
   * @see #createTempFile(String, boolean, boolean)
   */
  public static File createTempFile(String name) {
    // Uses createNew=true, so an existing file with this name is never returned.
    return createTempFile(name, true);
  }


  /**
   * Logging is always enabled for this overload.
   */
  public static File createTempFile(String name, boolean createNew) {
    return createTempFile(name, createNew, true);
  }


  /**
   * Returns a name for a temporary file. If <code>createNew=true</code>, the returned file does not exist.
   * E.g.,
   * <code>tmp/FSC_Job_2.out, tmp/FSC_Job_3.out, tmp/FSC_Job_4.out</code>
   * If <code>createNew=false</code>, the returned files are
   * <code>tmp/FSC_Job.out (1, 2, 3, ...)</code>
   *
   * @param name      name of the created file must be unique
   * @param createNew if true, the returned temp-file dosn't exist. If false, the file
   *                  could exist, but must not be overwritten.
   * @param doLogging printing a debug-message, stating where this temp file has been created.
   * @return temp <code>File</code>-object
   */
  public static File createTempFile(String name, boolean createNew, boolean doLogging) {
    // If createNew is set, numbered names are tried until a free one is found. For example,
    // "job.out" becomes "job_1.out", then "job_2.out".
    File result = new File(getTempDir(), name);
    if (createNew && result.exists()) {
      int i = 1;
      // The dot must be past index 0, so a name like ".cfg" counts as having no suffix and becomes
      // ".cfg_1".
      String suffix = ((name.lastIndexOf('.') > 0) ? name.substring(name.lastIndexOf('.')) : "");
      String baseName = (suffix.length() == 0 ? name : name.substring(0, name.lastIndexOf('.')));
      while (result.exists()) {
        result = new File(getTempDir(), baseName + "_" + i + suffix);
        i++;
      }
    }

    if (doLogging && Logging.isDebugEnabled(FileUtilities.class))
      Logging.logDebug("FileUtilities.createTempFile(" + name + ")", FileUtilities.class);

    // The file is removed at JVM exit whether or not it was created. It is also not created here,
    // so another caller may still take the name.
    result.deleteOnExit();

    return result;
  }


  /**
   * Creates a random temporary file.
   *
   * @param manager the server manager.
   * @param name    name with extension of the tempfile to create
   * @return <code>File</code>-object with the attributes "createNew=true" and "doLogging=true".
   */
  public static File createTempFile(final ServerManager manager, final String name) {
    // A random part is placed before the extension. For example, "report.pdf" becomes
    // "report-<random>.pdf" in the server work directory.
    final int i = name.lastIndexOf('.');
    final String ext = i > 0 ? name.substring(i) : "";
    final String base = ext.isEmpty() ? name : name.substring(0, i);
    final File file = new File(manager.getWorkDir(), base + '-' + getRandomName() + ext);
    // The file is not created here, only scheduled for deletion at JVM exit.
    file.deleteOnExit();
    return file;
  }


  /**
   * Removes everything from the last dot on. "a.tar.gz" becomes "a.tar" and ".cfg" becomes "".
   */
  public static String stripExtension(String filename) {
    int index = filename.lastIndexOf('.');
    return index < 0 ? filename : filename.substring(0, index);
  }


  /**
   * Returns the text after the last dot without the dot, or "" if there is none.
   */
  public static String extractExtension(String filename) {
    int index = filename.lastIndexOf('.');
    return index < 0 ? "" : filename.substring(index + 1);
  }


  /**
   * Liefert alle Dateien eines Verzeichnisses und auch rekursiv der Unterverzeichnisse.
   * Wenn ein Verzeichnis {@code zipEmptyDirectories} true ist und nur leere Unterverzeichnisse enthält,
   * zählt das Verzeichnis auch als zu zippende Datei.
   * @param directory  Verzeichnis
   * @param zipEmptyDirectories  sollen die leeren Verzeichnisse in einem ZIP gespeichert werden
   * @return            Liste von Dateien aus dem Verzeichnis
   */
  private static List<File> getAllFiles(final File directory, final boolean zipEmptyDirectories) {
    final List<File> result = new ArrayList<File>();
    final File[] files = directory.listFiles();
    // listFiles returns null for unreadable or non-directory paths, which here gives an empty
    // list.
    if (files == null) return result;
    for (final File file : files) {
      if (file.isDirectory()) {
        final List<File> subFiles = FileUtilities.getAllFiles(file, zipEmptyDirectories);
        result.addAll(subFiles);
        if (subFiles.isEmpty() && zipEmptyDirectories) result.add(file);
      }
      else if (file.isFile()) {
        result.add(file);
      }
    }
    return result;
  }


  /**
   * Zippt den gesamten Inhalt eines Verzeichnisses in ein ZIP file ohne leere Verzeichnisse.
   * @param directory  zu zippendes Verzeichnis
   * @param zipFilePath Pfad zum ZIP file
   * @return CRC32 Wert des zipfiles
   * @throws java.io.IOException bei Fehlern während des Zippens
   */
  public static long zipDirectory(final File directory, final String zipFilePath) throws IOException {
    return zipDirectory(directory, zipFilePath, false);
  }


  /**
   * Zippt den gesamten Inhalt eines Verzeichnisses in ein ZIP file.
   * @param directory  zu zippendes Verzeichnis
   * @param zipFilePath Pfad zum ZIP file
   * @param zipEmptyDirectories sollen leere Verzeichnisse gespeichert werden
   * @return CRC32 Wert des zipfiles
   * @throws IOException bei Fehlern während des Zippens
   */
  public static long zipDirectory(final File directory, final String zipFilePath, final boolean zipEmptyDirectories) throws IOException {
    final List<File> files;
    files = getAllFiles(directory, zipEmptyDirectories);
    if (Logging.isDebugEnabled(LOGGER)) Logging.logDebug("zip " + files.size() + " file(s) into " + zipFilePath, LOGGER);
    // Sorting gives a stable entry order, so identical trees produce identical archives and the
    // same CRC.
    Collections.sort(files);
    String basePath = directory.getAbsolutePath();
    // The trailing separator makes the substring below drop the base directory and its separator,
    // so entry names are relative.
    if (!basePath.endsWith(File.separator)) basePath += File.separator;
    ZipOutputStream zout = null;
    FileOutputStream fout = null;
    Crc32OutputStream crc = null;
    try {
      fout = new FileOutputStream(zipFilePath);
      crc = new Crc32OutputStream(fout);
      zout = new ZipOutputStream(crc);
      for (final File file : files) {
        // Zip entry names always use '/', whatever the local separator is.
        final String path = file.getAbsolutePath().substring(basePath.length()).replace('\\', '/');
        // A trailing '/' is what marks a directory entry in the zip format.
        final ZipEntry zipEntry = new ZipEntry(path + (file.isFile() ? "" : "/"));
        zipEntry.setTime(file.lastModified());
        zout.putNextEntry(zipEntry);
        if (file.isFile()) {
          FileInputStream fin = null;
          try {
            fin = new FileInputStream(file);
            // copyStream is called with close=false here because closing would close the whole zip
            // stream.
            copyStream(fin, zout, false);
          }
          finally {
            safeClose(fin);
          }
        }
      }
    }
    finally {
      // Closing the zip stream writes the central directory, so the CRC is read only afterwards
      // and covers the complete archive.
      safeClose(zout);
      safeClose(fout);
    }
    return crc.getCrc();
  }


  /**
   * Saves deletes a file (no exception, null-support)
   * @param file  the file to delete
   */
  public static void saveDelete(File file)
  {
    if (file != null) {
      try {
        file.delete();
      }
      catch (RuntimeException e) {
        Logging.logError("delete of file '" + file + "' failed - " + e, e, FileUtilities.class);
      }
    }
  }


  /**
   * Write input stream to a file (don't close stream)
   * @param f   the file
   * @param in  the input stream
   * @throws IOException  if an I/O - Error occurs
   */
  public static void streamToFile(File f, InputStream in)
      throws IOException {
    try {
      // The content is written to a ".new" file first, so the original stays intact until the
      // backup and move succeed.
      File tmpFile = new File(f.getAbsolutePath() + ".new");
      if (!tmpFile.exists()) tmpFile.createNewFile();
      BufferedWriter oStream = new BufferedWriter(new FileWriter(tmpFile));
      BufferedReader iStream = new BufferedReader(new InputStreamReader(in));
      String line;
      while ((line = iStream.readLine()) != null) oStream.write(line + '\n');
      oStream.close();
      FileBackup.createBackupFile(f.getPath(), true);
      move(tmpFile, f);
    }
    catch (IOException ex) {
      // The new exception has no cause, so only the message of the original is kept.
      throw new IOException("could not write configuration file '" + f.getPath() + "': " + ex.getMessage());
    }
  }


  /**
   * write string to a file (UTF-8 encoding)
   * @param f   the file
   * @param text   the text
   * @throws IOException  if an I/O - Error occurs
   */
  public static void stringToFile(File f, String text)
      throws IOException {
    try {
      // Same ".new", backup, then move sequence as streamToFile, but the text is written as UTF-8
      // bytes.
      File tmpFile = new File(f.getAbsolutePath() + ".new");
      if (!tmpFile.exists()) tmpFile.createNewFile();
      FileOutputStream oStream = new FileOutputStream(tmpFile);
      oStream.write(text.getBytes("UTF-8"));
      oStream.close();
      FileBackup.createBackupFile(f.getPath(), true);
      move(tmpFile, f);
    }
    catch (IOException ex) {
      throw new IOException("could not write configuration file '" + f.getPath() + "': " + ex.getMessage());
    }
  }


  /**
   * convert file content to string (UTF-8 encoding)
   * @param f   the file
   * @param useBackup  flag if backup should be used
   * @return  the corresponding String
   * @throws IOException  if an I/O - Error occurs
   */
  public static String fileToString(File f, boolean useBackup)
      throws IOException {
    int size;
    FileInputStream in;
    if (f.exists()) {
      in = new FileInputStream(f);
      // The length is cast to int, so this path handles only files below 2 GB.
      size = (int) f.length();
    }
    else {
      Logging.logError("could not find file '" + f.getPath() + "' - using backup", LOGGER);
      // The error is logged before the backup flag is checked, so it is logged even when no backup
      // is used.
      if (!useBackup) throw new IOException("could not read file '" + f.getPath());
      String latestBackupFilename = FileBackup.getLatestBackupFilename(f.getPath());
      File backup = latestBackupFilename != null ? new File(latestBackupFilename) : null;
      if (backup == null || !backup.exists())
        throw new IOException("could not read file '" + f.getPath() + "': no backup found");
      in = new FileInputStream(backup);
      size = (int) backup.length();
    }
    try {
      final byte[] fBuffer = new byte[size];
      int fRead = 0;
      // read may return fewer bytes than requested, so the loop continues until the whole buffer
      // is filled.
      while (fRead < size) {
        fRead += in.read(fBuffer, fRead, size - fRead);
      }
      in.close();
      // The content is always decoded as UTF-8, matching stringToFile.
      return new String(fBuffer, "UTF-8");
    }
    catch (IOException ex) {
      throw new IOException("could not read configuration file '" + f.getPath() + "': " + ex.getMessage());
    }
  }


  /**
   * Copies an entry to the given file.
   */
  public static void unzipFile(ZipFile zipFile, ZipEntry zipEntry, File targetFile)
      throws IOException {
    InputStream in = zipFile.getInputStream(zipEntry);

    // getInputStream returns null when the entry is missing from this archive.
    if (in == null) {
      throw new FileNotFoundException("entry '" + zipEntry.getName() + "' not found in zip-file '" + zipFile.getName() + "'!");
    }

    FileOutputStream out = null;

    try {
      File dir = targetFile.getParentFile();
      if (dir.exists()) {
        if (!dir.isDirectory()) {
          // A plain file occupying the parent's path is removed so mkdirs can create the
          // directory.
          dir.delete();
        }
      }
      dir.mkdirs();

      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("unzip " + zipFile.getName() + ':' + zipEntry.getName() + " to " + targetFile.getPath(), LOGGER);
      }

      out = new FileOutputStream(targetFile);
      copyStream(in, out);
      // The entry's timestamp is copied onto the extracted file.
      targetFile.setLastModified(zipEntry.getTime());
    }
    finally {
      IoUtil.safeClose(in);
      IoUtil.safeClose(out);
    }
  }


  /**
   * Copies an directory-entry to the given targetDir
   */
  public static void unzipDirectory(ZipFile zipFile, ZipEntry dirEntry, File targetDir)
      throws IOException
  {
    // Only checked when assertions are enabled. Without them, any entry works as a name prefix.
    assert dirEntry.isDirectory() : "zip-entry '" + dirEntry.getName() + "' is not a directory!";
    Enumeration<? extends ZipEntry> entries = zipFile.entries();
    while (entries.hasMoreElements()) {
      ZipEntry entry = entries.nextElement();

      // Entries are matched by name prefix, so the directory entry itself maps to an empty name,
      // which is targetDir.
      if (entry.getName().startsWith(dirEntry.getName())) {
        String name = entry.getName().substring(dirEntry.getName().length()).replace('\\', '/');
        File target = new File(targetDir, name);

        // skip entries that would end up outside the target directory
        if (!target.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
          Logging.logError("unzip: skipping entry outside of target directory: " + entry.getName(), LOGGER);
          continue;
        }

        if (entry.isDirectory()) {
          target.mkdirs();
        }
        else {
          FileUtilities.unzipFile(zipFile, entry, target);
        }
      }
    }
  }

  /**
   * Eine in Einzelteile zerlegte und normalisierte File-URL.
   * Alle Verzeichnis-Verweise nach oben ("..") sofern möglich,
   * sowie alle aktuelle-Verzeichnis-Verweise (".") bereits entfernt.
   */
  public static class Normalized
  {
    /**
     * Segments are in path order, with "." and resolvable ".." already removed.
     */
    private final LinkedList<String> _segments = new LinkedList<String>();
    /**
     * The number of leading ".." that had nothing left to cancel.
     */
    private final int _pendingParents;
    private final boolean _isRoot;
    /**
     * Built lazily by getPath and cached. This is safe because the segments never change after
     * construction.
     */
    private String _path;


    /**
     * Splittet den Pfad in Einzelteile auf und entfernt alle Verzeichnis-Verweise
     * nach oben ("..") sofern möglich, sowie alle aktuelle-Verzeichnis-Verweise (".").
     * @param path  der Pfad der normalisiert werden soll.
     */
    public Normalized(final String path) {
      // An empty path is relative, with no segments and no pending parents.
      if (path.length() == 0) {
        _isRoot = false;
        _pendingParents = 0;
        return;
      }

      // '/' is preferred if present. Otherwise a single backslash is used; it is doubled because
      // split takes a regex.
      final String separator = path.indexOf('/') != -1 ? "/" : "\\\\";
      if (separator.equals(path)) {
        _isRoot = true;
        _pendingParents = 0;
        return;
      }

      // A leading separator makes the path absolute. Splitting it yields an empty first segment,
      // which is skipped below.
      boolean isRoot = path.startsWith(separator);
      int cdUp = 0;
      final String[] segments = path.split(separator);
      // The path is scanned from the end, so each ".." cancels the nearest name before it. For
      // example, "a/b/../c" gives [a, c], and "../../x" gives [x] with two pending parents.
      for (int i = segments.length - 1; i >= 0; i--) {
        final String segment = segments[i];

        // A segment that is only ":" marks the path as absolute, and everything before it is
        // ignored.
        if (":".equals(segment)) {
          isRoot = true;
          break;
        }

        if ("..".equals(segment)) {
          cdUp++;
        }
        else if (segment.length() > 0 && !".".equals(segment)) {
          if (cdUp > 0) {
            cdUp--;
          }
          else {
            _segments.addFirst(segment);
          }
        }
      }

      _isRoot = isRoot;
      _pendingParents = cdUp;
    }


    /**
     * Anzahl an noch aufzuloesende nach oben-Verzeichnis-Verweisen.
     * Sind am Anfang des Pfades mehr ".." als Segmente vorhanden,
     * so sind die uebrigen ("pending") ".."s hier hinterlegt.
     * @return  Anzahl von Verzeichnis-Verweisen nach oben ("..").
     *          Ist {@link #isRoot()} bereits <code>true</code>,
     *          so hat diese Property keine Bedeutung.
     */
    public int getPendingParents() {
      return _pendingParents;
    }


    public List<String> getSegments() {
      return Collections.unmodifiableList(_segments);
    }


    /**
     * Absoluter Pfad?
     * Ein absoluter Pfad enthaelt nur ".." + ".." Pfadsegmente und beginnt
     * als UNC-Pfad mit "\\server\relative-path" oder mit "/relative-path".
     * @return  <code>true</code>, wenn der Pfad absolut ist.
     */
    public boolean isRoot() {
      return _isRoot;
    }


    /**
     * Der zusammengesetzte, normalisierte Pfad.
     * Eine absolute URL beginnt dabei mit dem Segment-Separator ("/"),
     * Segmente werden zusammengesetzt durch Segment-Separatoren getrennt.
     * @return  der aus allen Segmenten zusammengesetzte Pfad.
     */
    public String getPath() {
      // An absolute path starts with "/". Segments are always joined with "/", even if the input
      // used backslashes.
      if (_path == null) {
        final StringBuilder builder = new StringBuilder();
        if (isRoot()) builder.append("/");
        String delimiter = "";
        for (String segment : getSegments()) {
          builder.append(delimiter).append(segment);
          delimiter = "/";
        }
        _path = builder.toString();
      }
      return _path;
    }

  }


  /**
   * @deprecated use {@link IoUtil#saveClose(Closeable)} instead.
   */
  @Deprecated
  public static void closeFinally(final Closeable closeable) {
    IoUtil.saveClose(closeable);
  }


  /**
   * Sets the executable permissions of a file.
   * @param file       The file whose permissions are to be changed.
   * @param permission <code>true</code> if the file should be executable.
   * @return <code>true</code> if the operation was successful, otherwise <code>false</code>.
   * @throws java.lang.SecurityException if the check for write access to the file fails.
   */
  public static boolean setExecutable(final File file, final boolean permission) {
    // The security manager check runs first, so a denied write raises SecurityException instead of
    // returning false.
    final SecurityManager security = System.getSecurityManager();
    if (security != null) security.checkWrite(file.getPath());
    // false sets mode 400 (read-only). It does not just clear the execute bit.
    return setPermission(file, permission ? ACCESS_READ + ACCESS_WRITE + ACCESS_EXECUTE : ACCESS_READ);
  }


  /**
   * Sets the permissions of a file.
   * @param file The file whose permissions are to be changed.
   * @param mode The permission mode (one of {@link #ACCESS_EXECUTE},
   *             {@link #ACCESS_WRITE} or {@link #ACCESS_READ}.
   * @return <code>true</code> if the operation was successful, otherwise <code>false</code>.
   */
  public static boolean setPermission(final File file, final int mode) {
    boolean result = false;
    try {
      final Runtime rt = Runtime.getRuntime();
      if (OsUtil.isWindows()) {
        final String modeString;
        // Any mode other than read or write is treated as execute and gets "-x".
        if (mode == ACCESS_READ) modeString = "-r";
        else if (mode == ACCESS_WRITE) modeString = "-w";
        else modeString = "-x";
        final Process proc = rt.exec(new String[] {"attrib", modeString, file.getAbsolutePath()});
        // Blocks until the external command ends. Only exit code 0 counts as success.
        result = proc.waitFor() == 0;
      }
      else {
        // The mode is passed as an octal string. For example, ACCESS_EXECUTE becomes "chmod 100",
        // which leaves execute as the only permission.
        final Process proc = rt.exec(new String[] {"chmod", String.valueOf(mode), file.getAbsolutePath()});
        result = proc.waitFor() == 0;
      }
    }
    catch (IOException e) {
      Logging.logError("Could not set file permissions. mode=" + mode + " file=" + file, e, LOGGER);
    }
    catch (InterruptedException e) {
      Logging.logError("Could not set file permissions. mode=" + mode + " file=" + file, e, LOGGER);
    }
    return result;
  }


  /**
   * Creates a directory and its parent directory if it doesn't exist.
   * @param dir    Directory to create
   * @throws IOException if the file could not be created.
   * @throws SecurityException if the security manager doesn't permit the access
   */
  public static void mkDirs(final File dir) throws IOException {
    // An existing path is accepted even if it is a plain file.
    if (!dir.exists() && !dir.mkdirs()) {
      throw new IOException("Unable to create directory: " + dir);
    }
  }


  /**
   * Creates a random filename with 0-9 a-z symbols.
   * @return a random char sequence, e.g. "18z20k0t"
   */
  public static String getRandomName() {
    // Scales a random fraction onto 0 through Long.MAX_VALUE and writes it in base 36, which gives
    // at most 13 characters from 0-9 and a-z. The result is not guaranteed to be unique.
    return Long.toString(Math.round(Long.MAX_VALUE * Math.random()), 36);
  }

}
