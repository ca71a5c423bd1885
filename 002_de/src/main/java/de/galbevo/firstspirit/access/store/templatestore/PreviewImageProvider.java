package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.io.IOException;

/**
 * Defines the interface of a store element which possesses a preview image.
 */
public interface PreviewImageProvider extends IDProvider
{
    /**
     * Returns the image data of the preview image.
     *
     * @return The image data.
     */
    byte[] getPreviewImage() throws IOException;

    /**
     * Sets the image data of the preview image.
     *
     * @param img the new preview image
     */
    void setPreviewImage(final byte[] img);
}
