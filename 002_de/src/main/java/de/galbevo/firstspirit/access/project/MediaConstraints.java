package de.galbevo.firstspirit.access.project;

import java.util.Set;

/**
 * This interface allows you to configure restrictions for uploading media elements to a
 * FirstSpirit Server. In the case of the definition of maximum file size both quota and
 * allowed image dimensions are taken into account.
 *
 *
 */
public interface MediaConstraints {
  /**
   * Returns the maximum file size in MiByte as long.
   * Will automatically be expressed as MiByte but can be set to expressed as KiByte.
   * @return the maximum file size (depending on the set units)
   */
  long getMaxFileSize();

  /**
   * Sets the maximum file size in Mi/KiByte. Will automatically be expressed in MiByte
   * as long.
   * @param maxMiByte size
   */
  void setMaxFileSize(long maxMiByte);

  /**
   * Returns the maximum allowed image size in Mi/KiByte especially for images.
   * Will automatically be expressed in MiByte as long.
   * @return the max file size (depending on the set units)
   */
  long getMaxImageSize();

  /**
   * Sets the maximum allowed image size (especially for images).
   * Will automatically be expressed in MiByte as long.
   * @param maxMiByte size
   */
  void setMaxImageSize(long maxMiByte);

  /**
   * Returns the allowed file-extensions as a unmodifiable set.
   * @return set of file extensions
   */
  Set<String> getAllowedExtensions();

  /**
   * Define the allowed file extensions.
   * This will override the allowed file extensions as configured in the media store.
   * An empty set or <code>null</code> will result in any extensions being allowed
   * (in conjunction with the Flag from the media store itself).
   * @param allowedExtensions set of file extensions that should be allowed
   */
  void setAllowedExtensions(Set<String> allowedExtensions);
}
