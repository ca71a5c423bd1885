/*
 * Before a media upload is stored, this hook inspects the incoming stream to pick a MIME type and
 * records it on the target file or picture resolution. Both preProcess variants first require a
 * locked element when the element supports locking. Each then wraps the stream in a
 * MimeTypeInputStream and closes that wrapper in a finally block. The post-process and abort
 * callbacks do nothing.
 */
package de.galbevo.firstspirit.store.access.mediastore;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaElement;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeTypeInputStream;
import de.galbevo.firstspirit.service.mediamanagement.UploadHook;

import java.io.IOException;
import java.io.InputStream;

/**
 * Upload hook that determines the MIME type of uploaded files and pictures.
 *
 */
public class MimeTypeUploadHook implements UploadHook {
	@Override
	public void preProcess(BaseContext context, Media element, File file, InputStream in, long maximumSize) throws UploadRejectedException, IOException {

		// Elements without lock support skip this check. A lockable but unlocked element fails
		// with IllegalStateException before any stream is read.
		if (element.isLockSupported() && !element.isLocked()) {
			throw new IllegalStateException("Element media=" + element.getUid() + " is not locked!");
		}

		MimeTypeInputStream mtIn = new MimeTypeInputStream(in);
		try {
			// The current file extension is passed as a hint, and the project's strict MIME check
			// flag is passed as the second argument.
			final MimeType mimeType = mtIn.getBestMimeType(file.getExtension(), (element.getProject().isMediaStrictMimeCheckEnabled()));
			if (mimeType != null) {
				// When no type is found, the file keeps its extension and no MIME type is
				// recorded.
				file.setExtension(mimeType.getExtension());
				((FileImpl)file).fs_access_140(mimeType);
			}
		} finally {
			IoUtil.safeClose(mtIn);
		}
	}

	@Override
	public void preProcess(BaseContext context, Media element, Picture picture, Resolution resolution, InputStream in, long maximumSize) throws UploadRejectedException, IOException {

		if (element.isLockSupported() && !element.isLocked()) {
			throw new IllegalStateException("Element media=" + element.getUid() + " is not locked!");
		}

		MimeTypeInputStream mtIn = new MimeTypeInputStream(in);
		try {
			final PictureResolutionImpl pictureResolution = ((PictureResolutionImpl)picture.getPictureResolution(resolution));
			// Unlike the file variant, no strict-check flag is passed, and the result is passed on
			// even when it is null.
			final MimeType mimeType = mtIn.getBestMimeType(pictureResolution.getExtension());
			pictureResolution.fs_access_141(mimeType);
		} finally {
			IoUtil.safeClose(mtIn);
		}
	}


	/**
	 * No work is done after an upload or when one is aborted.
	 */
	@Override
	public void postProcess(BaseContext context, Media element, File file, long uploadDurationMillis) {
	}

	@Override
	public void postProcess(BaseContext context, Media element, Picture picture, long uploadDurationMillis) {
	}

	@Override
	public void uploadAborted(BaseContext context, Media element, MediaElement mediaElement) {
	}
}
