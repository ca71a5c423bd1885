package de.galbevo.firstspirit.access.store.mediastore;

import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.storage.Revision;

/**
 * <p>A <code>PictureResolution</code> represent a possible transformation of the source picture
 * into a defined {@link de.galbevo.firstspirit.access.project.Resolution}.</p>
 * <p/>
 * <p>A <code>PictureResolution</code> wrap the source picture and adds the following properties to
 * it:
 * <ol>
 * <li>Size and format of the transformed picture</li>
 * <li>Cropping information like library independent crop rectangle, rotation angle, etc.</li>
 * </ol>
 * </p>
 * <p>The user can create more then one picture resolution for one source picture. The resolution sizes
 * for all source pictures (within a project) are always the same and are definable in the project
 * properties.</p>
 * <p>To create a new picture resolution use the method
 * {@link Picture#setPicture(de.galbevo.firstspirit.access.project.Resolution, long,
 * java.io.InputStream, String)}
 * </p>
 */
public interface PictureResolution extends StoreElement {
   /**
    * Gets the image height in pixel.
    */
   int getHeight();

   /**
    * Gets the image width in pixel.
    */
   int getWidth();

   /**
    * Gets the cropping information for this image. See {@link PictureCropData} for an explanation.
    */
   PictureCropData getCropData();

   /**
    * Sets the crop images properties
    */
   void setCropData(PictureCropData cropData);

   /**
    * Gets the deprecation status of the picture resolution object.<br> A picture resolution is
    * deprecated, if the resolution size is not currently defined as a {@link
    * de.galbevo.firstspirit.access.project.Resolution} in the project properties.
    */
   boolean isDeprecated();

   /**
    * Gets the extension of the picture resolution.
    *
    * @return The extension
    */
   String getExtension();

   /**
    * Gets the {@link MimeType} for this picture resolution.
    *
    * @return The {@link MimeType} or <tt>null</tt>
    */
   MimeType getMimeType();

   /**
    * Sets the file extensions for the file. E.g. <code>jpg</code>.<br>
    * Dots must not be included. Note, that the file object should be locked.
    *
    * @param extension The name of the file extension
    */
   @SuppressWarnings({"UnusedDeclaration"})
   void setExtension(String extension);

   /**
    * Returns the file size in Byte.
    *
    * @return The file size in byte
    */
   long getSize();

   /**
    * Getter for the picture resolution specifying resolution.
    *
    * @return The {@link de.galbevo.firstspirit.access.project.Resolution} which is associated with this resolution
    */
   Resolution getResolution();

   /**
    * Gets a <code>name</code> which is virtuel and provided by the associated resolution.
    *
    * @return The virtuel <code>name</code>
    * @see de.galbevo.firstspirit.access.store.StoreElement#getStoreElementPath()
    */
   @Override
   String getName();

   /**
    * Returns the <code>Revision</code> of the source image.
    *
    * @return The <code>Revision</code> which is associated with the source image
    */
   Revision getPictureRevision();

   /**
    * Returns the crc value of the picture resolution.
    *
    * @return The crc value
    */
   long getCrc();
}
