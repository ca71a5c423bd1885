package de.galbevo.common.activation;

/**
 * Finds the MIME type of a file from its name.
 */
public interface ActivationAccess {
  /**
   * Return the MIME type of filename.
   * @param filename denotes file.
   * @return mime type
   */
  public String getContentType(String filename);
}
