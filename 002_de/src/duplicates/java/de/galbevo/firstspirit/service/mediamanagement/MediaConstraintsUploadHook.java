/*
 * Enforces a project's media size and extension rules before an upload is stored, rejecting
 * violations with a LocalizableMediaConstraintsException that carries a resource key, a parameter
 * map and the offending media. Each preProcess variant first settles a MIME type. For files, it
 * uses the element's recorded type or else sniffs the stream. For pictures, it sniffs the stream
 * and falls back to the resolution's recorded type. Both variants then call checkMediaConstraints,
 * which tests size before extensions. The hook keeps no instance state, and its post-process and
 * abort callbacks do nothing.
 */
package de.galbevo.firstspirit.service.mediamanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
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
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeTypeInputStream;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeUtilFacade;
import de.galbevo.firstspirit.store.access.mediastore.LocalizableMediaConstraintsException;
import de.galbevo.firstspirit.store.access.mediastore.MediaConstraintsException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MediaConstraintsUploadHook implements UploadHook {

	/**
	 * A class object rather than a logger; it is passed to every Logging call as the log category.
	 */
	private static final Class<?> LOGGER = MediaConstraintsUploadHook.class;

	@Override
	public void preProcess(BaseContext baseContext, Media media, File mediaElement, InputStream mediaElementInputStream, long uploadSize)
			throws UploadRejectedException, IOException {
		MimeType mimeType = mediaElement.getMimeType();
		// The stream is sniffed only when the file element has no MIME type recorded, and the
		// project's strict-check setting decides how the file extension weighs in.
		if (mimeType == null) {
			final MimeTypeInputStream mimeTypeInputStream = new MimeTypeInputStream(mediaElementInputStream);
			try {
				mimeType = mimeTypeInputStream.getBestMimeType(mediaElement.getExtension(), media.getProject().isMediaStrictMimeCheckEnabled());
			} finally {
				// The sniffing wrapper is closed in finally, so it is closed whether detection
				// returns or throws.
				IoUtil.safeClose(mimeTypeInputStream);
			}
		}
		checkMediaConstraints(media, uploadSize, mimeType);
	}

	@Override
	public void preProcess(BaseContext baseContext, Media media, Picture mediaElement, Resolution resolution, InputStream mediaElementInputStream,
	                       long uploadSize) throws UploadRejectedException, IOException {
		MimeType mimeType = getPictureMimeType(mediaElement, resolution, mediaElementInputStream);
		checkMediaConstraints(media, uploadSize, mimeType);
	}

	/**
	 * Prefers the type sniffed from the stream over the one stored on the picture resolution,
	 * which is used only when sniffing yields null.
	 */
	static MimeType getPictureMimeType(Picture mediaElement, Resolution resolution, InputStream mediaElementInputStream) {
		final MimeTypeInputStream mimeTypeInputStream = new MimeTypeInputStream(mediaElementInputStream);
		try {
			final PictureResolution picRes = mediaElement.getPictureResolution(resolution);
			final String extension = picRes.getExtension();
			// Unlike the file path, pictures never use strict MIME checking here.
			final MimeType mimeType = mimeTypeInputStream.getBestMimeType(extension, false);
			if (mimeType != null) {
				return mimeType;
			}
			return picRes.getMimeType();
		} finally {
			IoUtil.safeClose(mimeTypeInputStream);
		}
	}

	/**
	 * There is nothing to undo on abort, because pre-processing only reads the stream and throws.
	 */
	@Override
	public void uploadAborted(BaseContext baseContext, Media media, MediaElement mediaElement) {
	}


	/**
	 * This method checks that project media constraints have not been violated, throws a
	 * {@link LocalizableMediaConstraintsException} otherwise
	 */
	private static void checkMediaConstraints(Media media, long uploadSize, MimeType mimeType) throws IOException {
		// Folders hold no content, so no limits apply to them.
		if (media.isFolder()) {
			return;
		}
		final Project project = media.getProject();
		if (project.isMediaSizeLimitEnabled()) {
			// media type 1 is a picture
			final boolean isPicture = (media.getType() == 1);
			final MediaConstraints mediaConstraints = project.getMediaConstraints();

			// The limit depends on the media type. For example, a picture of 2,000,000 bytes
			// against a maximum image size of 1,000,000 fails the check, and both numbers go into
			// the message parameters.
			final long allowedSize = isPicture ? mediaConstraints.getMaxImageSize() : mediaConstraints.getMaxFileSize();
			if (uploadSize > allowedSize) {
				Logging.logWarning("file size exceeds project media restrictions max file size. " + uploadSize + '>' + allowedSize, LOGGER);
				final Map<String, String> paramap = new HashMap<String, String>();
				paramap.put("size", String.valueOf(uploadSize));
				paramap.put("allowed_size", String.valueOf(allowedSize));
				final LocalizableMediaConstraintsException e = new LocalizableMediaConstraintsException("fs-resource.fs.store.access.mediastore.MediaConstraintsException_InvalidMediaSize",
						paramap, MediaConstraintsException.EXCEPTION_VARIANT.MEDIA_SIZE_EXCEEDED);
				e.setStoreElement(media);
				throw e;
			}
		}

		if (project.isMediaExtensionCheckEnabled()) {
			final Set<String> allowedExtensions = project.getMediaConstraints().getAllowedExtensions();
			// Without a mime type the extension cannot be verified, so the upload is rejected.
			if (mimeType == null) {
				Logging.logWarning("media mime type could not be determined.", LOGGER);
				final Map<String, String> paramap = new HashMap<String, String>();
				// mimeType is null on this path, so this records the text "null".
				paramap.put("mime_type", String.valueOf(mimeType));
				paramap.put("allowed_extensions", allowedExtensions.toString());
				final LocalizableMediaConstraintsException e = new LocalizableMediaConstraintsException("fs-resource.fs.store.access.mediastore.MediaConstraintsException_MimeTypeMismatch",
						paramap, MediaConstraintsException.EXCEPTION_VARIANT.MEDIA_EXTENSION_MIME_MISMATCH);
				e.setStoreElement(media);
				throw e;
			}
			final String extensionForMimeType = MimeUtilFacade.getBestExtension(mimeType, mimeType.getExtension());

			// Runs before the allowed-list test, so a picture whose format is unsupported is
			// reported as unsupported even when its extension is allowed.
			checkFsSupportedPictureExtensions(media, mimeType);

			// retainAll returns true only when it removed something. Rejection therefore needs
			// both the best extension to be disallowed and at least one of the type's extensions
			// to lie outside the allowed set. Example: best "jpeg", extensions {jpg, jpeg},
			// allowed {jpg} gives a rejection.
			if (!allowedExtensions.contains(extensionForMimeType) && mimeType.getExtensions().retainAll(allowedExtensions)) {
				Logging.logWarning("media filename extension is not in allowed media extensions list.", LOGGER);
				final Map<String, String> paramap = new HashMap<String, String>();
				paramap.put("mime_type", mimeType.toString());
				paramap.put("allowed_extensions", allowedExtensions.toString());
				final LocalizableMediaConstraintsException e;
				// If the type's primary extension is allowed but the best one is not, this is
				// reported as a MIME mismatch. Otherwise it is a prohibited extension, and the
				// extension is added to the parameters.
				if (allowedExtensions.contains(mimeType.getExtension())) {
					e = new LocalizableMediaConstraintsException("fs-resource.fs.store.access.mediastore.MediaConstraintsException_MimeTypeMismatch",
							paramap, MediaConstraintsException.EXCEPTION_VARIANT.MEDIA_EXTENSION_MIME_MISMATCH);
				} else {
					paramap.put("extension", extensionForMimeType);
					e = new LocalizableMediaConstraintsException("fs-resource.fs.store.access.mediastore.MediaConstraintsException_ProhibitedMediaExtension",
							paramap, MediaConstraintsException.EXCEPTION_VARIANT.MEDIA_EXTENSION_REJECTED);
				}
				e.setStoreElement(media);
				throw e;
			}
		} else if (media.getType() == 1) {
			checkFsSupportedPictureExtensions(media, mimeType);
		}
	}

	/**
	 * No throws clause is declared, so the exception raised here propagates unchecked to the
	 * caller. Non-picture media pass through untouched.
	 */
	private static void checkFsSupportedPictureExtensions(final Media media, final MimeType mimeType) {
		if (media.getType() == 1) {
			final String extensionForMimeType = MimeUtilFacade.getExtensionForMimeType(mimeType);
			if (!ImageUtil.PICTURE_EXTENSIONS.contains(extensionForMimeType)) {
				Logging.logWarning("media filename extension is not in allowed media extensions list.", LOGGER);
				final Map<String, String> paramap = new HashMap<String, String>();
				paramap.put("extension", extensionForMimeType);
				paramap.put("mime_type", mimeType.toString());
				// The supported list is rendered as an array string so that the message shows
				// every accepted extension.
				paramap.put("supported_extensions", Arrays.toString(ImageUtil.PICTURE_EXTENSIONS.toArray()));
				final LocalizableMediaConstraintsException e = new LocalizableMediaConstraintsException("fs-resource.fs.store.access.mediastore.MediaConstraintsException_UnsupportedMediaExtension",
						paramap, MediaConstraintsException.EXCEPTION_VARIANT.MEDIA_EXTENSION_UNSUPPORTED);
				e.setStoreElement(media);
				throw e;
			}
		}
	}

	@Override
	public void postProcess(BaseContext baseContext, Media media, File mediaElement, long uploadSize) {
	}

	@Override
	public void postProcess(BaseContext baseContext, Media media, Picture mediaElement, long uploadSize) {
	}
}
