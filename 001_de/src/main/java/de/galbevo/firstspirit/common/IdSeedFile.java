/*
 * Keeps one decimal counter in a text file and holds an exclusive file lock on it while it is
 * open. write first writes and syncs a sibling file with a .new suffix, then deletes the main
 * file, renames the .new file into its place and locks it again. read parses the main file and, if
 * that fails, recovers the value from a leftover .new file by copying it into the main file. read
 * and write throw IllegalStateException once close has been called.
 */
package de.galbevo.firstspirit.common;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.SuspendableThread;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Utility class for maintaining the sequence number file.
 */
public class IdSeedFile implements Closeable
{
  /**
   * Used both to encode and to parse the counter, which is written as plain decimal digits with an
   * optional minus sign.
   */
  private static final String ENCODING = "ASCII";

  private static final Class<?> LOGGER = IdSeedFile.class;

  private static final String NEW_EXTENSION = ".new";
  
  private final File _basePath;
  private final String _fileName;

  /**
   * Locked handle on the main file, opened by read or reopened at the end of write; it is null
   * before the first read, after close, and for part of each write.
   */
  private LockedFile _seed;
  boolean _closed;

  public IdSeedFile(final File basePath, final String fileName)
  {
    _basePath = basePath;
    _fileName = fileName;
    _closed = false;
  }

  public synchronized long read() throws IOException
  {
    if(_closed) {
      throw new IllegalStateException("Id seed file already closed");
    }

    try {
      // read main file
      if(_seed == null) {
        // With create=false a missing file throws FileNotFoundException, an IOException, so it
        // ends up in the fallback branch below.
        _seed = new LockedFile(new File(_basePath, _fileName), /* create */ false);
      }

      final byte[] content = _seed.getContent();
      // An empty file counts as unreadable, so the fallback gets its chance.
      if (content.length == 0) {
        throw new IOException("Empty id seed file!");
      }

      // trim strips surrounding whitespace; for example, the bytes of "1042\n" parse to 1042.
      final String idString = new String(content, ENCODING).trim();
      try {
        return Long.parseLong(idString);
      } catch (final NumberFormatException e) {
        // Turned into an IOException so that a corrupt main file also reaches the fallback.
        throw new IOException("Error parsing id seed file, content='" + idString + '\'');
      }
    } catch (final IOException firstException) {
      // the main file could not be read, fall back to the new file if it exists
      final File newFile = new File(_basePath, _fileName + NEW_EXTENSION);
      // A .new file is left behind when write stops after creating it and before the rename; it
      // then holds the value that write was saving.
      if (newFile.exists()) {
        LockedFile newSeed = null;
        try {
          newSeed = new LockedFile(newFile, /* create */ false);
          final byte[] content = newSeed.getContent();
          if (content.length <= 0) {
            Logging.logWarning("Unable to read fallback id seed file, file is empty!", LOGGER);
          } else {
            final String idString = new String(content, ENCODING).trim();
            try {
              final long result = Long.parseLong(idString);

              // Still null when the main file could not be opened, so here it is created fresh.
              if(_seed == null) {
                _seed = new LockedFile(new File(_basePath, _fileName), /* create */ true);
              }
              // The recovered value reaches the main file on disk before the .new file, its only
              // other copy, is deleted.
              _seed.setContent(idString.getBytes(ENCODING));
              FileUtilities.saveDelete(newFile);

              Logging.logWarning("Error reading id seed file, reading fallback file successful!", firstException, LOGGER);

              return result;
            } catch (final NumberFormatException e) {
              throw new IOException("Error parsing fallback id seed file - content='" + idString + '\'');
            }
          }
        } catch (final IOException fallbackException) {
          // Fallback failures, including the parse error thrown just above, are only logged; the
          // caller gets the original exception.
          Logging.logWarning("Error reading fallback id seed file - " + fallbackException, fallbackException, LOGGER);
        } finally {
          IoUtil.safeClose(newSeed);
        }
      }

      // Reached when there is no .new file, when it is empty, or when it cannot be read or parsed.
      throw firstException;
    }
  }

  public synchronized void write(final long idSeed) throws IOException
  {
    if(_closed) {
      throw new IllegalStateException("Id seed file already closed");
    }

    // preserve the interrupted state of the current thread
    final boolean wasInterrupted = SuspendableThread.interrupted();

    // write new seed content to file <basefilename> + .new extension
    LockedFile newSeed = null;
    try {
      // An existing .new file is reopened and overwritten; setContent truncates any longer old
      // content.
      newSeed = new LockedFile(new File(_basePath, _fileName + NEW_EXTENSION), /* create */ true);
      newSeed.setContent(getSeedBytes(idSeed));
    } finally {
      // Closed to release its lock before the main file is touched; after this, newSeed only
      // supplies its File for the rename.
      IoUtil.safeClose(newSeed);
    }

    // remove old main file
    if(_seed != null) {
      final LockedFile oldSeed = _seed;
      // Cleared before closing, so that if close or delete throws, the field does not refer to a
      // closed handle.
      _seed = null;
      oldSeed.close();

      final File file = oldSeed.getFile();
      if (!file.delete()) { // do not promote the new file if the original seed file could not be deleted
        throw new IOException("Unable to delete id seed file " + file + (file.exists() ? "" : ", file is missing"));
      }
    }

    // promote new file
    final File seedFile = new File(_basePath, _fileName);
    // If the main file is already gone and this rename fails, only the .new file holds the value,
    // and read recovers it from there.
    if(!newSeed.getFile().renameTo(seedFile)) {
      throw new IOException("Unable to rename new seed file " + newSeed.getFile() + " to " + seedFile);
    }

    // ok, new promoted file to main file
    _seed = new LockedFile(seedFile, true);

    // reset interruption
    if (wasInterrupted) {
      // Restores the interrupt status recorded before the file work; FileChannel is interruptible,
      // and a pending interrupt during its I/O would close it with ClosedByInterruptException.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Decimal text with no line terminator; for example, 2042 becomes the four ASCII bytes of
   * "2042", the form read parses back.
   */
  public static byte[] getSeedBytes(final long idSeed)
  {
    try {
      return String.valueOf(idSeed).getBytes(ENCODING);
    } catch (final UnsupportedEncodingException e) {
      // this should never happen!
      throw new IllegalStateException(e);
    }
  }

  @Override
  public synchronized void close() throws IOException
  {
    // Set first, so later read and write calls are rejected even if releasing the lock throws.
    _closed = true;
    if(_seed != null) {
      _seed.close();
      _seed = null;
    }
  }

  /**
   * Opens a file read-write and takes an exclusive lock on the whole file for the lifetime of the
   * object; close releases the lock, then the channel.
   */
  private static final class LockedFile implements Closeable
  {
    private final File _file;
    private final FileChannel _channel;
    private final FileLock _lock;

    LockedFile(final File file, final boolean create) throws IOException
    {
      _file = file;

      // With create=false a missing file fails at once; with create=true it is created, and
      // finding it already created by someone else counts as a failure.
      if (!_file.exists()) {
        if (!create) {
          throw new FileNotFoundException(_file.toString());
        }
        final boolean success;
        try {
          success = _file.createNewFile();
        } catch (final IOException e) {
          throw new IOException("Unable to create file '" + _file + '\'', e);
        }
        if (!success) { // race condition..
          throw new IOException("Unable to create file '" + _file + '\'');
        }
      }

      _channel = new RandomAccessFile(_file, "rw").getChannel();
      // Blocks until the lock is granted; a second overlapping lock from the same JVM throws
      // OverlappingFileLockException instead.
      _lock = _channel.lock();
    }

    public File getFile()
    {
      return _file;
    }

    public void setContent(final byte[] bytes) throws IOException
    {
      _channel.position(0);
      // Truncates only when the old content is longer; for example, old "10000" replaced by "999"
      // is cut to three bytes before the write.
      if (_channel.size() > bytes.length) {
        _channel.truncate(bytes.length);
      }

      final ByteBuffer buffer = ByteBuffer.wrap(bytes);
      while (buffer.hasRemaining()) {
        _channel.write(buffer);
      }

      // Forces both the content and the file metadata to storage before returning.
      _channel.force(true);
    }

    public byte[] getContent() throws IOException
    {
      _channel.position(0);
      final byte[] bytes = new byte[(int) _channel.size()];
      if (bytes.length > 0) {
        final ByteBuffer buffer = ByteBuffer.wrap(bytes);
        while (buffer.hasRemaining()) {
          // Loops because one read may return fewer bytes than requested; -1 before the buffer is
          // full means the file got shorter.
          final int bytesRead = _channel.read(buffer);
          if (bytesRead == -1) {
            throw new IOException("Error reading file content, unexpected EOF");
          }
        }
      }
      return bytes;
    }

    @Override
    public void close() throws IOException
    {
      try {
        // The finally block closes the channel even if releasing the lock throws.
        _lock.release();
      } finally {
        IoUtil.safeClose(_channel);
      }
    }
  }
}
