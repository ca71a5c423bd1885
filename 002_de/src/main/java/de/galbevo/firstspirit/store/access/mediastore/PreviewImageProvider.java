package de.galbevo.firstspirit.store.access.mediastore;

import java.io.IOException;

/**
 * Classes implementing this interface are able to load and set preview images.
 *
 *
 */
public interface PreviewImageProvider
{
  /**
   * Returns the preview information belonging to this media element.
   *
   * @return The preview data as byte array.
   * @throws java.io.IOException If there is a problem handling the preview data.
   */
  byte[] getPreviewImage() throws IOException;

  /**
   * Sets the given preview image data to the media element.
   *
   * @param previewImage The preview data as byte array. May be <code>null</code>.
   */
  void setPreviewImage(byte[] previewImage);

  /**
   * Returns the value of the "manual preview image flag".
   *
   * @return <code>true</code>, if a manual preview image has been supplied.
   */
  boolean hasManualPreviewImage();
}
