package de.galbevo.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.ByteArrayBuffer;
import de.galbevo.common.io.ByteArrayBufferOutputStream;
import de.galbevo.common.io.IoError;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.OsUtil;
import de.galbevo.storage.backend.Compressor;
import de.galbevo.storage.backend.Encrypter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Internal utilities of the storage API.
 */
public final class StorageUtil {
  private static final Class<?> LOGGER = StorageUtil.class;

  /**
   * The set of forbidden filenames for Windows.
   */
  private static final Set<String> FORBIDDEN_WINDOWS_FILENAMES = new HashSet<>(Arrays.asList(
          "con", "prn", "aux", "nul",
          "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9", "com0",
          "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9", "lpt0"
  ));

  /**
   * The extension for BLOBs.
   */
  private static final String BLOB_EXTENSION = ".bin";

  /**
   * Default encoding used for Strings.
   */
  public static final String ENCODING = "UTF-8";

  /**
   * Converts 4 bytes from the given array into an integer.
   */
  public static int bytesToInt(byte[] bytes, int offset) {
    // Reads big-endian, the most significant byte first. Each byte is masked with 0xFF so that
    // sign extension does not fill the upper bits; for example bytes 00 00 01 FF give 511.
    return ((bytes[offset++] & 0xFF) << 24) | ((bytes[offset++] & 0xFF) << 16) | ((bytes[offset++] & 0xFF) << 8) | (bytes[offset] & 0xFF);
  }

  /**
   * Returns the byte array for the given integer.
   */
  public static byte[] intToBytes(int i) {
    byte[] bytes = new byte[4];
    intToBytes(bytes, 0, i);
    return bytes;
  }

  /**
   * Sets 4 bytes in the given array to the given integer.
   */
  public static void intToBytes(byte[] bytes, int offset, int i) {
    // Writes big-endian, the inverse of bytesToInt. The (byte) cast keeps only the low 8 bits of
    // each shift.
    bytes[offset++] = (byte) (i >> 24);
    bytes[offset++] = (byte) (i >> 16);
    bytes[offset++] = (byte) (i >> 8);
    bytes[offset] = (byte) i;
  }

  /**
   * Converts the given array (must have a length of 8) into a long.
   */
  public static long bytesToLong(byte[] bytes) {
    return bytesToLong(bytes, 0);
  }

  /**
   * Converts 8 bytes from the given array into a long.
   */
  public static long bytesToLong(byte[] bytes, int offset) {
    // The masks use 0xFFL so each shift happens in long arithmetic. With an int mask, a shift of
    // 32 or more would wrap around and lose the high bytes.
    return ((bytes[offset++] & 0xFFL) << 56) | ((bytes[offset++] & 0xFFL) << 48) | ((bytes[offset++] & 0xFFL) << 40) | ((bytes[offset++] & 0xFFL) << 32) |
            ((bytes[offset++] & 0xFFL) << 24) | ((bytes[offset++] & 0xFFL) << 16) | ((bytes[offset++] & 0xFFL) << 8) | (bytes[offset] & 0xFFL);
  }

  /**
   * Returns the byte array for the given long.
   */
  public static byte[] longToBytes(long l) {
    byte[] bytes = new byte[8];
    longToBytes(bytes, 0, l);
    return bytes;
  }

  /**
   * Sets 8 bytes in the given array to the given long.
   */
  public static void longToBytes(byte[] bytes, int offset, long l) {
    // Writes big-endian, the inverse of bytesToLong(bytes, offset). The caller must supply offset
    // + 8 bytes.
    bytes[offset++] = (byte) (l >> 56);
    bytes[offset++] = (byte) (l >> 48);
    bytes[offset++] = (byte) (l >> 40);
    bytes[offset++] = (byte) (l >> 32);
    bytes[offset++] = (byte) (l >> 24);
    bytes[offset++] = (byte) (l >> 16);
    bytes[offset++] = (byte) (l >> 8);
    bytes[offset] = (byte) l;
  }

  /**
   * Internal helper method. Converts the content back to a byte-array.
   *
   * @param fileContent the content which should be converted into a byte-array.
   *
   * @return the converted content as byte-array.
   */
  public static byte[] toByteArray(FileContent fileContent) throws IOException {
    if (fileContent != null) {
      // Content longer than Integer.MAX_VALUE cannot fit in a Java array, so it fails before the
      // length is narrowed to int.
      if (fileContent.getLength() > Integer.MAX_VALUE) {
        throw new RuntimeException("size (" + fileContent.getLength() + ") exceeds maximum size");
      }
      int len = (int) fileContent.getLength();

      if (fileContent instanceof ByteArrayFileContent) {
        ByteArrayFileContent content = (ByteArrayFileContent) fileContent;
        // A content that is its whole backing array returns it as it is, without a copy. Any change a
        // caller makes to that array also changes the content.
        if (content.getOffset() == 0 && content.getBytes().length == len) {
          return content.getBytes();
        }

        // sub-array
        byte[] result = new byte[len];
        // Copies only len bytes starting at the offset, so the result holds exactly getLength()
        // bytes.
        System.arraycopy(content.getBytes(), content.getOffset(), result, 0, len);
        return result;
      }

      // read stream
      InputStream inputStream = null;
      ByteArrayBuffer buffer;
      try {
        inputStream = fileContent.getInputStream();
        // A stream that is already a ByteArrayBuffer is used directly instead of being read again.
        if (inputStream instanceof ByteArrayBuffer) {
          buffer = (ByteArrayBuffer) inputStream;
        } else {
          buffer = new ByteArrayBufferOutputStream(inputStream);
        }
      } finally {
        // The stream is closed here. Only the buffered bytes are used after this point.
        IoUtil.safeClose(inputStream);
      }

      return buffer.toByteArray();
    } else {
      // Null content maps to null rather than to an empty array.
      return null;
    }
  }

  /**
   * Internal helper method. Converts the content back to a string, using the {@link #ENCODING encoding} used when writing Strings into the storage.
   *
   * @param fileContent the content which should be converted into a String.
   *
   * @return the converted content as String.
   */
  public static String toString(FileContent fileContent) throws IOException {
    if (fileContent != null) {
      if (fileContent instanceof ByteArrayFileContent) {
        ByteArrayFileContent content = (ByteArrayFileContent) fileContent;
        // Decodes straight from the backing array at its offset, with no intermediate copy.
        return new String(content.getBytes(), content.getOffset(), (int) content.getLength(), StorageUtil.ENCODING);
      }

      byte[] bytes = toByteArray(fileContent);
      assert bytes != null;
      return new String(bytes, StorageUtil.ENCODING);
    } else {
      return null;
    }
  }

  /**
   * Converts the given input stream into a byte array buffer.
   *
   * @param length      the expected input stream length.
   * @param inputStream the input stream to read.
   * @return the filled byte array buffer.
   * @throws java.io.IOException on I/O errors.
   */
  public static ByteArrayBuffer toByteArrayBuffer(long length, InputStream inputStream) throws IOException {
    // The length must fit in an int, because the whole input is held in one buffer.
    if (length > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("Input size overflow: " + length);
    }

    final ByteArrayBuffer buffer;
    if (inputStream instanceof ByteArrayBuffer) {
      buffer = (ByteArrayBuffer) inputStream;
    } else {
      buffer = new ByteArrayBufferOutputStream(inputStream);
    }

    // The number of bytes actually read must equal the expected length, or the call fails instead
    // of returning short or extra data.
    if (buffer.getLength() != length) {
      throw new IllegalArgumentException("Input length mismatch: " + length + " != " + buffer.getLength());
    }

    return buffer;
  }

  /**
   * Encrypts the content from the given buffer.
   *
   * @param repository the underlying repository.
   * @param file       the file to get encrypted.
   * @param in         the un-encrypted buffer.
   * @return the encrypted buffer.
   */
  public static ByteArrayBuffer encrypt(Repository repository, File file, ByteArrayBuffer in) throws IOException {
    // check encrypter
    Encrypter encrypter = repository.getEncrypter();
    if (encrypter != null) {
      // Only the valid range of the buffer (offset, length) is fed to the encrypter. The bytes
      // outside that range are ignored.
      InputStream out = encrypter.encrypt(file, new ByteArrayInputStream(in.getBuffer(), in.getOffset(), in.getLength()));
      return new ByteArrayBufferOutputStream(out);
    }

    // With no encrypter configured, the same buffer is returned unchanged.
    return in;
  }

  /**
   * Encrypts the content from the input stream.
   *
   * @param repository the underlying repository.
   * @param file       the file to get encrypted.
   * @param in         the un-encrypted input stream.
   * @return the encrypted input stream.
   */
  public static InputStream encrypt(Repository repository, File file, InputStream in) throws IOException {
    // check encrypter
    Encrypter encrypter = repository.getEncrypter();
    if (encrypter != null) {
      return encrypter.encrypt(file, in);
    }

    return in;
  }

  /**
   * Decrypts the content from the given byte array.
   *
   * @param repository the underlying repository.
   * @param file       the file to get decrypted.
   * @param in         the encrypted message.
   * @param compressor the optional compressor.
   * @return the decrypted content.
   */
  public static ByteArrayFileContent toFileContent(Repository repository, File file, byte[] in, Compressor compressor) throws IOException {
    return toFileContent(repository, file, in, 0, compressor);
  }

  /**
   * Decrypts the content from the given byte array.
   *
   * @param repository the underlying repository.
   * @param file       the file to get decrypted.
   * @param in         the encrypted message.
   * @param offset     the offset in the encrypted message.
   * @param compressor the optional compressor.
   * @return the decrypted content.
   */
  public static ByteArrayFileContent toFileContent(Repository repository, File file, byte[] in, int offset, Compressor compressor) throws IOException {
    // All bytes from offset to the end of the array count as content.
    int length = in.length - offset;
    // Empty input gives empty content without calling the encrypter or the compressor.
    if (length == 0) {
      return new ByteArrayFileContent(file, Objects.EMPTY_BYTE_ARRAY);
    }

    // check decrypter
    Encrypter encrypter = repository.getEncrypter();
    // Decryption comes before decompression. This undoes content that was compressed and then
    // encrypted.
    if (encrypter != null) {
      InputStream out = encrypter.decrypt(file, new ByteArrayInputStream(in, offset, length));
      ByteArrayBufferOutputStream buffer = new ByteArrayBufferOutputStream(out);
      if (compressor != null) {
        return new ByteArrayFileContent(file, compressor.uncompress(buffer.getBuffer(), buffer.getOffset(), buffer.getLength()));
      }
      return new ByteArrayFileContent(file, buffer);
    }

    // compressor?
    if (compressor != null) {
      return new ByteArrayFileContent(file, compressor.uncompress(in, offset, length));
    }

    // With neither an encrypter nor a compressor, the input array is wrapped at its offset without
    // copying.
    return new ByteArrayFileContent(file, in, offset);
  }

  /**
   * Decrypts the content from the input stream.
   *
   * @param repository the underlying repository.
   * @param file       the file to get decrypted.
   * @param length     the length of the content.
   * @param in         the encrypted message.
   * @return the decrypted content.
   */
  public static StreamFileContent toFileContent(Repository repository, File file, long length, InputStream in) throws IOException {
    // check decrypter
    Encrypter encrypter = repository.getEncrypter();
    if (encrypter != null) {
      // The length is passed through unchanged, so it must describe the decrypted stream.
      return new StreamFileContent(file, length, encrypter.decrypt(file, in));
    }

    return new StreamFileContent(file, length, in);
  }

  /**
   * Cancels without interrupting a running task, then waits up to 5 minutes for it to finish.
   * Failures are only logged at debug level, so this method never throws.
   */
  public static void cancelFuture(Future<?> future, String environmentPath) {
    if (future != null) {
      future.cancel(false);
      try {
        future.get(5, TimeUnit.MINUTES);
      } catch (InterruptedException | ExecutionException | TimeoutException e) {
        Logging.logDebug("Ignoring exception while closing environment " + environmentPath + " - " + e, e, LOGGER);
      } catch (CancellationException e) {
        // intended, we cancelled the future earlier
      }
    }
  }

  /**
   * Returns the blob file (including directory path) for the given blob.
   *
   * @param baseDir the blob base dir.
   * @param blobId   the ID of the BLOB item.
   * @return the path to the blob file to get read or written.
   */
  public static Path getBlobFile(Path baseDir, long blobId) {
    // Base 36 keeps names short. For example, blobId 1295 is "zz", which gives directory "z" and
    // file "z.bin".
    String blobString = Long.toString(blobId, 36);

    // the lowest base36 digit selects the directory, the remaining digits form the file name ("0" for single digits)
    final String fileName;
    final String dirName;
    // For a negative ID the leading '-' stays in the file name part.
    if (blobString.length() > 1) {
      int i = blobString.length() - 1;
      fileName = blobString.substring(0, i);
      dirName = blobString.substring(i);
    } else {
      fileName = "0";
      dirName = blobString;
    }

    // ensure blob directory exists
    Path blobDir = baseDir.resolve(dirName);
    if (!Files.exists(blobDir)) {
      try {
        Files.createDirectories(blobDir);
      } catch (IOException e) {
        throw new IoError("Error creating BLOB directory: " + blobDir, e);
      }
    }

    // check for forbidden filenames (in Windows)
    if (FORBIDDEN_WINDOWS_FILENAMES.contains(fileName)) {
      Path windowsFile = blobDir.resolve('0' + fileName + BLOB_EXTENSION);
      // A prefixed file that already exists is also used on other systems, so data written under
      // Windows stays readable elsewhere.
      if (OsUtil.isWindows() || Files.exists(windowsFile)) {
        return windowsFile;
      }
    }

    // normal way
    return blobDir.resolve(fileName + BLOB_EXTENSION);
  }

}
