/*
 * Checks files and media against the project's size and extension limits, and stores the
 * extensions of picture formats that the project keeps as files. Both checkConstraints paths end
 * in the same check of size, MIME type and image format. Stored media take their size and MIME
 * type from the picture metadata or the file in the master language; files on disk use their
 * length and a MIME type guessed from the file. The file extensions are kept as the keys of a
 * single custom property set on the project, with empty values.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.MediaConstraints;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeUtilFacade;
import de.galbevo.firstspirit.store.access.mediastore.LocalizableMediaConstraintsException;
import de.galbevo.firstspirit.store.access.mediastore.MediaConstraintsException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Implementation for {@link de.galbevo.firstspirit.agency.MediaConstraintsAgent}
 */
public class MediaConstraintsAgentImpl implements MediaConstraintsAgent {

  /**
   * Name of the project's custom properties holding the file extensions (as keys).
   */
  private static final String FILE_EXTENSIONS = "FileExtensions";

  private final Project _project;

  public MediaConstraintsAgentImpl(Project project) {
    this._project = project;
  }

  @Override
  public List<String> getFileExtensions() {
    final Map<String, String> properties;
    try {
      // The project throws IllegalStateException when no such property set exists, and that case
      // is reported as an empty list.
      properties = _project.getCustomProperties(FILE_EXTENSIONS);
    } catch (final IllegalStateException e) {
      // none set up
      return new ArrayList<String>();
    }
    // The TreeSet sorts and deduplicates the keys, so the list comes back in natural string order.
    return new ArrayList<String>(new TreeSet<String>(properties.keySet()));
  }

  @Override
  public void setFileExtensions(final SortedSet<String> extensions) {
    // The LinkedHashMap keeps the sorted order of the input. Lowercasing can merge keys, so JPG
    // and jpg end up as a single entry, jpg.
    final Map<String, String> properties = new LinkedHashMap<String, String>();
    for (final String extension : extensions) {
      properties.put(extension.toLowerCase(Locale.ENGLISH), "");
    }
    _project.setCustomProperties(FILE_EXTENSIONS, properties);
  }

  @Override
  public void checkConstraints(EnhancedFile file) throws MediaConstraintsException {
    // Whether the file counts as a picture is taken from the file itself.
    checkConstraints(file, file.isPicture());
  }

  @Override
  public void checkConstraints(EnhancedFile file, boolean isPicture) throws MediaConstraintsException {
    // Folders are never checked.
    if (file.isDirectory()) {
      return;
    }

    Media media = file.getMedia();
    if (media != null) {
      process(media);
    } else {
      File realFile = file.getFile();
      // When there is neither stored media nor a file on disk, nothing is checked and the method
      // returns normally.
      if (realFile != null) {
        MimeType mimeType =
            MimeUtilFacade.getBestMimeType(realFile, file.getExtension(), _project.isMediaStrictMimeCheckEnabled());
        process(file.length(), mimeType, isPicture);
      }
    }
  }

  private void process(Media media) throws MediaConstraintsException {
    // Language-independent media are read with a null language, and language-dependent media in
    // the project's master language.
    Language masterLanguage = media.isLanguageDependent() ? media.getProject().getMasterLanguage() : null;

    try {
      // media type 1: picture
      if (media.getType() == Media.PICTURE) {
        Picture picture = media.getPicture(masterLanguage);
        if (picture != null) {
          MediaMetaData metaData = null;
          try {
            // Metadata is read at the project's original resolution. If it cannot be read, the
            // picture passes without any check.
            metaData = picture.getPictureMetaData(media.getProject().getOriginalResolution());
          } catch (IOException ignore) {
            // no metadata available, the picture is not checked
          }
          if (metaData != null) {
            process(metaData.getSize(), metaData.getMimeType(), true);
          }
        }
      // media type 0: file
      } else if (media.getType() == Media.FILE) {
        de.galbevo.firstspirit.access.store.mediastore.File file = media.getFile(masterLanguage);
        if (file != null) {
          process(file.getSize(), file.getMimeType(), false);
        }
      }
    } catch (RuntimeException e) {
      // A constraints violation has the media attached as its store element before it is rethrown.
      // Any other runtime exception is passed to Objects.rethrowException.
      if (e instanceof MediaConstraintsException) {
        MediaConstraintsException constraintsException = (MediaConstraintsException) e;
        constraintsException.setStoreElement(media);
        throw constraintsException;
      }
      Objects.rethrowException(e);
    }
  }

  private void process(long size, MimeType mimeType, boolean isImage) throws LocalizableMediaConstraintsException {
    MediaConstraints constraints = _project.getMediaConstraints();

    // The size limit applies only when the project enables it, with separate maxima for images and
    // for other files.
    if (_project.isMediaSizeLimitEnabled()) {
      long maxSize = isImage ? constraints.getMaxImageSize() : constraints.getMaxFileSize();
      // A size equal to the maximum is rejected: with a maximum of 1000, a size of 1000 fails and
      // 999 passes.
      if (size >= maxSize) {
        Map<String, String> parameter = new HashMap<String, String>();
        parameter.put("size", String.valueOf(size));
        parameter.put("allowed_size", String.valueOf(maxSize));
        throw new LocalizableMediaConstraintsException(
            "fs-resource.fs.store.access.mediastore.MediaConstraintsException_InvalidMediaSize",
            parameter,
            MediaConstraintsException.EXCEPTION_VARIANT.MEDIA_SIZE_EXCEEDED);
      }
    }

    if (_project.isMediaExtensionCheckEnabled()) {
      Set<String> allowedExtensions = constraints.getAllowedExtensions();
      // Without a mime type the extension cannot be verified, so the file is rejected.
      if (mimeType == null) {
        // The message parameters carry the mime_type "null" and the allowed extensions joined by
        // commas.
        Map<String, String> parameter = new HashMap<String, String>();
        parameter.put("mime_type", String.valueOf(mimeType));
        parameter.put("allowed_extensions", StringUtil.implode(allowedExtensions, ","));
        throw new LocalizableMediaConstraintsException(
            "fs-resource.fs.store.access.mediastore.MediaConstraintsException_MimeTypeMismatch",
            parameter, MediaConstraintsException.EXCEPTION_VARIANT.MEDIA_EXTENSION_MIME_MISMATCH);
      }
      // The candidate is the extension that MimeUtilFacade judges best for this type, given the
      // type's primary extension.
      String candidate = MimeUtilFacade.getBestExtension(mimeType, mimeType.getExtension());
      // Rejection needs both a candidate outside the allowed set and a true result from retainAll.
      // retainAll returns true when it removed something, so the type's extension set must have
      // held at least one extension not in the allowed set.
      if (!allowedExtensions.contains(candidate) && mimeType.getExtensions().retainAll(allowedExtensions)) {
        Map<String, String> parameter = new HashMap<String, String>();
        parameter.put("mime_type", mimeType.toString());
        parameter.put("allowed_extensions", StringUtil.implode(allowedExtensions, ","));

        // If the primary extension is allowed, the type itself is acceptable but its best
        // extension is not, and this is reported as a MIME mismatch. Otherwise the primary
        // extension is reported as prohibited.
        if (allowedExtensions.contains(mimeType.getExtension())) {
          throw new LocalizableMediaConstraintsException(
              "fs-resource.fs.store.access.mediastore.MediaConstraintsException_MimeTypeMismatch",
              parameter, MediaConstraintsException.EXCEPTION_VARIANT.MEDIA_EXTENSION_MIME_MISMATCH);
        } else {
          parameter.put("extension", mimeType.getExtension());
          throw new LocalizableMediaConstraintsException(
              "fs-resource.fs.store.access.mediastore.MediaConstraintsException_ProhibitedMediaExtension",
              parameter, MediaConstraintsException.EXCEPTION_VARIANT.MEDIA_EXTENSION_REJECTED);
        }
      }
    } else if (isImage) {
      //check if mime type is in list of supported images
      String imgExt = MimeUtilFacade.getExtensionForMimeType(mimeType);
      // Reached only when the extension check is off. Pictures must then still map to one of the
      // image extensions ImageUtil knows, and the rejection lists those supported extensions.
      if (!ImageUtil.PICTURE_EXTENSIONS.contains(imgExt)) {
        Logging.logWarning("media filename extension is not in allowed media extensions list.", MediaConstraintsAgentImpl.class);
        Map<String, String> paramap = new HashMap<String, String>();
        paramap.put("extension", imgExt);
        paramap.put("mime_type", mimeType.toString());
        paramap.put("supported_extensions", Arrays.toString(ImageUtil.PICTURE_EXTENSIONS.toArray()));

        LocalizableMediaConstraintsException e = new LocalizableMediaConstraintsException(
            "fs-resource.fs.store.access.mediastore.MediaConstraintsException_UnsupportedMediaExtension",
            paramap, MediaConstraintsException.EXCEPTION_VARIANT.MEDIA_EXTENSION_UNSUPPORTED);
        throw e;
      }
    }
  }
}
