/*
 * Checks each file or picture upload against the project's media constraints before it is stored,
 * and rejects a violation by throwing a LocalizableMediaConstraintsException. The mime type is
 * taken from the file or detected from the upload stream, and then checkMediaConstraints checks
 * size, allowed extensions and supported picture extensions. Folders are never checked, and the
 * post-processing and abort callbacks do nothing.
 */
package de.galbevo.firstspirit.service.mediamanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.project.MediaConstraints;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaElement;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;
import de.galbevo.firstspirit.agency.MediaConstraintsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeTypeInputStream;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeUtilFacade;
import de.galbevo.firstspirit.store.access.mediastore.LocalizableMediaConstraintsException;
import de.galbevo.firstspirit.store.access.mediastore.MediaConstraintsException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Hook, das vor Uploads von Dateien und Bildern aufgerufen wird um gegen die Project MediaConstraints zu verifizieren.</p>
 */
public class MediaConstraintsUploadHook  implements UploadHook {

  private static final Class<?> LOGGER = MediaConstraintsUploadHook.class;

  @Override
  public void preProcess(BaseContext baseContext, Media media, File file, InputStream inputStream, long size) throws UploadRejectedException, IOException {
    // den Mimetype besorgen; hat die Datei keinen, wird er aus dem Stream ermittelt
    MimeType mimeType = file.getMimeType();
    // Detection reads the upload stream and then closes it, so it is used only when the file has
    // no stored mime type.
    if (mimeType == null) {
      MimeTypeInputStream mimeTypeInputStream = new MimeTypeInputStream(inputStream);
      try {
        // Whether detection is strict follows the project's strict-mime-check setting; picture
        // uploads always detect non-strictly.
        mimeType = mimeTypeInputStream.getBestMimeType(file.getExtension(), media.getProject().isMediaStrictMimeCheckEnabled());
      } finally {
        IoUtil.safeClose(mimeTypeInputStream);
      }
    }
    checkMediaConstraints(media, size, mimeType);
  }

  @Override
  public void preProcess(BaseContext baseContext, Media media, Picture picture, Resolution resolution, InputStream inputStream, long size) throws UploadRejectedException, IOException {
    // Pictures always use the type detected from the stream, which can differ from the type stored
    // on the resolution.
    MimeType mimeType = getPictureMimeType(picture, resolution, inputStream);
    checkMediaConstraints(media, size, mimeType);
  }

  @Override
  public void uploadAborted(BaseContext baseContext, Media media, MediaElement mediaElement) {
      // noop
  }


  /**
   * Get the auto detected mime type, or the mime type of the picture resolution if none was detected.
   */
  static MimeType getPictureMimeType(Picture picture, Resolution resolution, InputStream inputStream) {
    // The wrapped stream is closed in the finally block whether or not detection succeeds.
    MimeTypeInputStream mimeTypeInputStream = new MimeTypeInputStream(inputStream);
    try {
      PictureResolution picRes = picture.getPictureResolution(resolution);
      String extension = picRes.getExtension();
      // The resolution's extension is given to the detector as a hint.
      MimeType mimeType = mimeTypeInputStream.getBestMimeType(extension, false);
      if (mimeType != null) {
        return mimeType;
      } else {
        // If detection fails, the type stored on the picture resolution is used, which may itself
        // be null.
        return picRes.getMimeType();
      }
    } finally {
      IoUtil.safeClose(mimeTypeInputStream);
    }
  }

  /**
   * <p>Überprüft die MediaConstraints eines neuen Medien-Uploads wenn im aktuellen Projekt MediaConstraints
   * spezifiziert wurden.</p>
   *
   * @param element Das Element, das überprüft werden soll.
   * @param size    Die Größe des Elements in Bytes.
   * @param mimeType Der MimeType des Elements, gegen den extensions überprüft werden.
   * @throws IOException       Wenn das Element die MediaConstraints verletzt.
   */
  private static void checkMediaConstraints(final Media element, final long size, MimeType mimeType) throws IOException {
    // Folders have no content to check, so they always pass.
    if (element.isFolder()) {
      return;
    }
    final Project project = element.getProject();

    if (project.isMediaSizeLimitEnabled()) {
      // nur für Bilder prüfen wir die MaxImageSize
      final boolean isPicture = element.getType() == Media.PICTURE;
      final MediaConstraints mediaConstraints = project.getMediaConstraints();
      // Pictures are checked against the maximum image size, and every other media type against
      // the maximum file size.
      final long allowedSize = isPicture ? mediaConstraints.getMaxImageSize() : mediaConstraints.getMaxFileSize();
      // The limit is inclusive: size 4096 with a limit of 4096 passes, while 4097 is rejected with
      // both numbers as message parameters.
      if (size > allowedSize) {
        Logging
            .logWarning("file size exceeds project media restrictions max file size. " + size + '>' + allowedSize, LOGGER);
        Map<String, String> paramap = new HashMap<String, String>();
        paramap.put("size", String.valueOf(size));
        paramap.put("allowed_size", String.valueOf(allowedSize));
        LocalizableMediaConstraintsException e = new LocalizableMediaConstraintsException(
            "fs-resource.fs.store.access.mediastore.MediaConstraintsException_InvalidMediaSize",
            paramap,
            MediaConstraintsException.EXCEPTION_VARIANT.MEDIA_SIZE_EXCEEDED);
        e.setStoreElement(element);
        throw e;
      }
    }

    if (project.isMediaExtensionCheckEnabled()) {
      Set<String> allowedExtensions = project.getMediaConstraints().getAllowedExtensions();
      // Without a mime type the extension cannot be verified, so the upload is rejected.
      if (mimeType == null) {
        Logging.logWarning("media mime type could not be determined.", LOGGER);
        Map<String, String> paramap = new HashMap<String, String>();
        // mimeType is null here, so the parameter holds the text "null".
        paramap.put("mime_type", String.valueOf(mimeType));
        paramap.put("allowed_extensions", allowedExtensions.toString());
        LocalizableMediaConstraintsException e = new LocalizableMediaConstraintsException(
            "fs-resource.fs.store.access.mediastore.MediaConstraintsException_MimeTypeMismatch",
            paramap,
            MediaConstraintsException.EXCEPTION_VARIANT.MEDIA_EXTENSION_MIME_MISMATCH);
        e.setStoreElement(element);
        throw e;
      }
      // The extension to check is chosen from the mime type, with its primary extension passed as
      // a preference.
      String extension = MimeUtilFacade.getBestExtension(mimeType, mimeType.getExtension());
      // Pictures must also have a supported picture extension, and this is checked before the
      // allowed list; a failure throws first.
      checkFsSupportedPictureExtensions(element, mimeType);
      if (!allowedExtensions.contains(extension)) {
        // Set.retainAll returns false only when no element is removed, meaning every extension the
        // mime type lists is allowed (or it lists none); in that case the upload passes although
        // the chosen extension is not in the list.
        if (!mimeType.getExtensions().retainAll(allowedExtensions)) {
          return;
        }

        Logging.logWarning("media filename extension is not in allowed media extensions list.", LOGGER);

        Map<String, String> paramap = new HashMap<String, String>();
        paramap.put("mime_type", mimeType.toString());
        paramap.put("allowed_extensions", allowedExtensions.toString());

        LocalizableMediaConstraintsException e;

        // If the primary extension is allowed but the chosen one is not, the error is a mime
        // mismatch; otherwise the chosen extension is reported as prohibited.
        if (allowedExtensions.contains(mimeType.getExtension())) {
          e = new LocalizableMediaConstraintsException(
            "fs-resource.fs.store.access.mediastore.MediaConstraintsException_MimeTypeMismatch",
            paramap,
            MediaConstraintsException.EXCEPTION_VARIANT.MEDIA_EXTENSION_MIME_MISMATCH);
        } else {
          paramap.put("extension", extension);
          e = new LocalizableMediaConstraintsException(
            "fs-resource.fs.store.access.mediastore.MediaConstraintsException_ProhibitedMediaExtension",
            paramap,
            MediaConstraintsException.EXCEPTION_VARIANT.MEDIA_EXTENSION_REJECTED);
        }

        e.setStoreElement(element);
        throw e;
      }
    } else {
      // Bilder müssen eine unterstützte Bild-Extension haben.
      checkFsSupportedPictureExtensions(element, mimeType);
    }
  }

  /**
   * Throws an unsupported-extension error when a picture's mime type maps to an extension missing
   * from the picture extensions of the user service's MediaConstraintsAgent.
   */
  private static void checkFsSupportedPictureExtensions(final Media element, final MimeType mimeType) {
    // Applies only to pictures; other media pass this check.
    if (element.getType() == Media.PICTURE) {
      final String extension = MimeUtilFacade.getExtensionForMimeType(mimeType);
      final SpecialistsBroker broker = UserServiceDelegatingSpecialistsBroker.from(element.getProject().getUserService());
      final List<String> pictureExtensions = MediaConstraintsAgent.getPictureExtensions(broker);
      // Example: a picture whose mime type maps to an extension missing from the returned list is
      // rejected, and the full supported list is included in the message.
      if (!pictureExtensions.contains(extension)) {
        Logging.logWarning("media filename extension is not in allowed media extensions list.", LOGGER);

        final Map<String, String> paramap = new HashMap<>();
        paramap.put("extension", extension);
        paramap.put("mime_type", mimeType.toString());
        paramap.put("supported_extensions", Arrays.toString(pictureExtensions.toArray()));
        final LocalizableMediaConstraintsException e = new LocalizableMediaConstraintsException(
          "fs-resource.fs.store.access.mediastore.MediaConstraintsException_UnsupportedMediaExtension",
          paramap,
          MediaConstraintsException.EXCEPTION_VARIANT.MEDIA_EXTENSION_UNSUPPORTED);
        e.setStoreElement(element);
        throw e;
      }
    }
  }

  /**
   * Constraints are enforced only before the upload, so both post-processing callbacks do nothing.
   */
  @Override
  public void postProcess(final BaseContext baseContext, final Media media, final File file, final long size) {
    // Tu nix
  }

  @Override
  public void postProcess(final BaseContext baseContext, final Media media, final Picture picture, final long size) {
    // Tu nix
  }
}
