package de.galbevo.firstspirit.access.store.mediastore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;

import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>Picture</code> interface prefers the access on and the manipulation of a media picture
 * in FirstSpirit. <br> An object which implements this interface is returned, for example, by
 * {@link Media#getPicture(Language)}. <br> <b>Note:</b> This <code>Picture</code> represents only
 * the source image! To resize an image use at first {@link #getPictureResolution(Resolution)}.
 * Important terms will be explained at the first occurrence in this API documentation.
 */
public interface Picture extends MediaElement {
   /**
    * Gets the language which is assigned to this picture.
    *
    * @return The {@link Language} or <tt>null</tt> for the neutral language
    * independent picture.
    */
   Language getLanguage();

   /**
    * Returns the metadata of the picture source or of the picture resolution<br> If the param
    * <b>resolution</b> is set to <tt>null</tt> you get the extension,
    * {@link de.galbevo.firstspirit.storage.Revision}, width,
    * height, etc. of the source picture.<br> If the parameter is defined with a {@link Resolution}
    * instance, you get the metadata of this picture resolution or <tt>null</tt> if no such
    * resolution exists.
    *
    * @param resolution The desired resolution or <tt>null</tt> for the source picture
    * @return A {@link MediaMetaData} object.
    * @see MediaMetaData
    */
   MediaMetaData getPictureMetaData(Resolution resolution) throws IOException;

   /**
    * Opens the content of the source picture or of one resolution; the caller has to close the
    * returned stream.
    */
   InputStream getInputStream(Resolution resolution) throws IOException;

   /**
    * Sets a new picture/image to the picture object or a picture resolution have to images.
    * <p/> Note that the picture object has to be locked by the caller.
    *
    * @param resolution A picture resolution or <tt>null</tt> for the source image
    * @param filename   A valid filename (incl. extension)
    * @param size     the size of the file to upload.
    * @param in   A stream which provide the picture data. The stream will be closed!
    */
   @SuppressWarnings ({"UnusedDeclaration"})
   void setPicture(Resolution resolution, long size, InputStream in, String filename) throws IOException;

   /**
    * Removes a {@link Picture#getPictureResolution(Resolution) picture resolution} from the picture
    * object or the source picture from the picture object.<br> <b> If the parameter
    * {@link Resolution} is set to <tt>null</tt> note that besides the source picture all
    * additional resolutions will removed.</b>
    *
    * @param resolution The {@link Resolution} which should removed from the <b>Picture</b> object
    * @throws IOException if the file could not be deleted
    */
   @SuppressWarnings ({"UnusedDeclaration"}) void removePicture(Resolution resolution) throws IOException;

   /**
    * Returns a {@link PictureResolution} image with a different resolution.
    *
    * @param res A certain {@link Resolution}
    * @return {@link PictureResolution}
    */
   PictureResolution getPictureResolution(Resolution res);

   /**
    * Gets the description of a picture object. This gives the opportunity of a more precise
    * description of a picture.
    *
    * @return The description of a picture or an empty string
    */
   String getDescription();

   /**
    * Sets a description for the picture source or the picture resolution. This gives a more precise
    * description of a picture, which is independent of the description (and name). For each media
    * object there can be multiple picture versions which can share this description.<br> Note, that
    * the picture object should be locked.
    *
    * @param description The descriptive text
    */
   void setDescription(String description);

   /**
    * Returns a thumbnail image of a picture object with a defined resolution. You can use the
    * thumbnail image for some purposes such as a picture preview.
    *
    * @return A bytestream of a JPEG image
    * @throws IOException when reading the preview image from the store fails.
    * @see File#getPreviewImage()
    * @deprecated Use {@link #getPreviewImage()} instead or
    * <tt>ImageIO.read(new ByteArrayInputStream(picture.getPreviewImage())</tt>
    * if you previously needed the <tt>BufferedImage</tt> for processing
    */
   @Deprecated
   byte[] getPreview() throws IOException;

   /**
    * Returns the default preview image.
    *
    * @throws IOException when reading the preview image from the store fails.
    */
   byte[] getPreviewImage() throws IOException;

   /**
    * Sets a preview image for the picture object from the given byte array
    */
   void setPreviewImage(byte[] previewImage);
}
