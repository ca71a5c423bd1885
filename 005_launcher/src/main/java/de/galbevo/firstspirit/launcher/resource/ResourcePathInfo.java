package de.galbevo.firstspirit.launcher.resource;

import com.install4j.runtime.util.Base64;

import de.galbevo.firstspirit.launcher.config.Resource;
import de.galbevo.firstspirit.launcher.logging.Logging;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;

/**
 * Provides metadata and checksums for a path on the local filesystem.
 */
public class ResourcePathInfo {
  private final long _crc;
  private final long _size;
  private final String _sha256;

  private ResourcePathInfo(final long crc, final long size, @NotNull final String sha256) {
    _crc = crc;
    _size = size;
    _sha256 = sha256;
  }

  /**
   * Checks whether the supplied path points to a valid, matching resource or not
   * @param path Path to verify
   * @param resource Resource metadata to verify against
   * @return Match yes or no
   */
  @NotNull
  public static boolean verify(@NotNull final Path path, @NotNull final Resource resource) {
    // Missing or unreadable files count as a mismatch, so callers get false instead of an
    // exception.
    if (!Files.exists(path) || !Files.isReadable(path)) {
      return false;
    }

    try {
      final ResourcePathInfo resourcePathInfo = ResourcePathInfo.fromPath(path);
      // Size is computed but not compared; only the SHA-256 text and the CRC value must match.
      // Objects.equals boxes the CRC longs, so equal values compare true.
      return Objects.equals(resourcePathInfo.getSha256(), resource.getSha256()) &&
          Objects.equals(resourcePathInfo.getCrc(), resource.getCrc());
    } catch (final IOException ex) {
      Logging.error("Verification of resource failed for path " + path.toString(), ex, ResourcePathInfo.class);
      return false;
    }
  }

  /**
   * Create the path info from the supplied filesystem location
   * @param path The path to compute the info for
   * @return A ResourcePathInfo instance
   */
  @NotNull
  public static ResourcePathInfo fromPath(@NotNull final Path path) throws IOException {
    // An empty file yields size 0, a CRC of 0 and the SHA-256 of zero bytes.
    long size = 0;

    final CRC32 crc = new CRC32();
    final MessageDigest messageDigest;

    try {
      messageDigest = MessageDigest.getInstance("SHA-256");
    } catch (final NoSuchAlgorithmException e) {
      throw new IOException(e.getMessage(), e);
    }

    try (final InputStream inputStream = new BufferedInputStream(Files.newInputStream(path))) {
      byte[] buf = new byte[4096];

      int read;
      // Both checksums and the size are fed from the same chunk, so the file is read only once;
      // only the first read bytes of the buffer are valid.
      while ((read = inputStream.read(buf)) != -1) {
        crc.update(buf, 0, read);
        messageDigest.update(buf, 0, read);
        size += read;
      }
    }

    // The digest is Base64 text, so a stored hash must use the same encoding to compare equal.
    return new ResourcePathInfo(crc.getValue(), size, Base64.encode(messageDigest.digest()));
  }

  public long getCrc() {
    return _crc;
  }

  public long getSize() {
    return _size;
  }

  @NotNull
  public String getSha256() {
    return _sha256;
  }
}
