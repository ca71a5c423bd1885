package de.galbevo.firstspirit.ui.views.swing.mediastore.picture;

import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.io.EnhancedFile;

/**
 * Handles picture uploads.
 */
@SuppressWarnings("WeakerAccess")
interface PictureUploadHandler {
   /**
    * Uploads a picture file for a resolution.
    * @param resolution  the resolution
    * @param file  the picture file
    */
   void uploadPicture(Resolution resolution, EnhancedFile file);
}
