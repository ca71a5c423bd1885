package de.galbevo.firstspirit.io.file;

import de.galbevo.common.crypto.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

/**
 * This class presents properties of a file system resource in a unified way.
 */
public class FileMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long _lastModified;
    private final long _crc;
    private final long _size;
    private final String _sha256;

    private FileMetaData(long lastModified, long crc, long size, String sha256) {
        _lastModified = lastModified;
        _crc = crc;
        _size = size;
        _sha256 = sha256;
    }

    /**
     * Creates a FileMetaData instance from a specified local file system resource.
     * @param path a local file system path
     * @return an instance of this class describing the initial state of the file path
     * @throws java.io.IOException if the file system resource cannot be read
     * @see #fromInputStream(InputStream, long)
     */
    public static FileMetaData fromPath(Path path) throws IOException {
        // fromInputStream closes the stream, including on failure. The timestamp is read after the
        // stream is opened.
        return fromInputStream(Files.newInputStream(path), Files.getLastModifiedTime(path).toMillis());
    }

    /**
     * Creates a FileMetaData instance from a specified input stream and time stamp. The input stream is closed at the end of this method.
     * @param is the stream to be examined
     * @param lastModified the stream's time stamp
     * @return an instance of this class describing the initial state of the specified stream
     * @throws java.io.IOException if the stream cannot be read
     */
    public static FileMetaData fromInputStream(InputStream is, long lastModified) throws IOException {
        // Reads the stream in a single pass and feeds each chunk to the CRC32, the SHA-256 digest
        // and the byte counter, so the stream must not have been read from already.
        try {
            long size = 0;
            CRC32 crc = new CRC32();
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

            // A 4096-byte buffer. A 10,000-byte stream is read in chunks of 4096, 4096 and 1808
            // bytes, plus a final -1 for end of stream.
            byte[] buf = new byte[1024 * 4];
            int read;
            while (true) {
                read = is.read(buf);
                // A read can return 0 without reaching the end. Only -1 ends the loop, so a
                // zero-length read just continues.
                if (read == -1) {
                    break;
                }
                crc.update(buf, 0, read);
                sha256.update(buf, 0, read);
                // The count is a long, so streams over 2 GB are measured correctly.
                size += read;
            }

            // The CRC value is CRC32.getValue(), which lies in the range 0 to 2^32-1. The SHA-256
            // digest is 32 bytes and is stored as Base64 text.
            return new FileMetaData(
                    lastModified,
                    crc.getValue(),
                    size,
                    Base64.encode(sha256.digest(), false)
            );
        } catch (NoSuchAlgorithmException e) {
            // The NoSuchAlgorithmException is wrapped so that callers only have to handle
            // IOException.
            throw new IOException("SHA-256 algorithm not available", e);
        } finally {
            // The stream is closed in every case, so callers must not use the stream after this
            // method returns.
            is.close();
        }
    }

    /**
     * The time stamp of the current file system resource.
     */
    public long getLastModified() {
        return _lastModified;
    }

    /**
     * A CRC32 for the current file system resource.
     */
    public long getCrc() {
        return _crc;
    }

    /**
     * The content length in bytes of the current file system resource.
     */
    public long getSize() {
        return _size;
    }

    /**
     * The base64-encoded SHA256 digest of the content of the current file system resource.
     */
    public String getSha256() {
        return _sha256;
    }

}
