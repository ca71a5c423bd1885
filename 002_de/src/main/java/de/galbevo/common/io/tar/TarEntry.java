package de.galbevo.common.io.tar;

/**
 * Read-only view of a tar entry. MAXSIZE is 2^33 - 1 bytes, the largest size the classic header
 * field holds.
 */
public interface TarEntry {

  /**
   * Constant for the maximum size of a tar entry (in bytes).
   */
  public static final long MAXSIZE = 8589934591L; // 8 gb - 1 byte

  /**
   * Get the name of this entry.
   *
   * @return The entry name.
   */
  public String getName();

  /**
   * Get the size of this entry.
   *
   * @return The entry size.
   */
  public long getSize();

  /**
   * Determine if this entry is a directory.
   * @return True if this entry is a directory.
   */
  public boolean isDirectory();
}
