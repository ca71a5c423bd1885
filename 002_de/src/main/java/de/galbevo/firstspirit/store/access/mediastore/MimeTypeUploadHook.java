/*
 * Upload hook that inspects uploaded bytes to detect their MIME type before the content is stored.
 * For a file it replaces the extension with the detected type's extension and records the type;
 * for a picture resolution it only records the detected type. Both paths first require the medium
 * to be locked whenever locking is supported. The post-processing and abort callbacks do nothing.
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

public class MimeTypeUploadHook implements UploadHook {
  @Override
  public void preProcess(BaseContext context, Media media, File file, InputStream in, long totalLength)
          throws UploadRejectedException, IOException {
    // When the medium does not support locking the check is skipped and the upload proceeds.
    if (media.isLockSupported() && !media.isLocked()) {
      throw new IllegalStateException("Element media=" + media.getUid() + " is not locked!");
    }

    // The wrapper is closed in the finally block whether detection succeeds or throws.
    final MimeTypeInputStream mimeTypeInputStream = new MimeTypeInputStream(in);
    try {
      // get best-matching MIME type
      final MimeType bestMimeType = mimeTypeInputStream.getBestMimeType(file.getExtension(),
              media.getProject().isMediaStrictMimeCheckEnabled());

      // if a MIME type was found, ensure the media has the corresponding file extension
      if (bestMimeType != null) {
        // A file whose extension does not match its content takes the extension of the detected
        // type.
        file.setExtension(bestMimeType.getExtension());

        // The cast assumes the file is the FileImpl built by the media store handler.
        final FileImpl fileImpl = (FileImpl) file;
        fileImpl.setMimeType(bestMimeType);
      }
    } finally {
      IoUtil.safeClose(mimeTypeInputStream);
    }
  }

  @Override
  public void preProcess(BaseContext context, Media media, Picture picture, Resolution resolution, InputStream in, long totalLength)
          throws UploadRejectedException, IOException {
    if (media.isLockSupported() && !media.isLocked()) {
      throw new IllegalStateException("Element media=" + media.getUid() + " is not locked!");
    }

    final MimeTypeInputStream mimeTypeInputStream = new MimeTypeInputStream(in);
    try {
      // The picture path detects against the resolution's current extension without the strict
      // flag and leaves the extension untouched; a null result is stored as well.
      final PictureResolutionImpl picRes = (PictureResolutionImpl) picture.getPictureResolution(resolution);
      final MimeType mimeType = mimeTypeInputStream.getBestMimeType(picRes.getExtension());
      picRes.setMimeType(mimeType);
    } finally {
      IoUtil.safeClose(mimeTypeInputStream);
    }
  }

  /**
   * Nothing to do after a file upload; all work happens in preProcess.
   */
  @Override
  public void postProcess(BaseContext context, Media media, File file, long totalLength) {
    // nop
  }

  @Override
  public void postProcess(BaseContext context, Media media, Picture picture, long totalLength) {
    // nop
  }

  @Override
  public void uploadAborted(BaseContext context, Media media, MediaElement picture) {
    // nop
  }
}
