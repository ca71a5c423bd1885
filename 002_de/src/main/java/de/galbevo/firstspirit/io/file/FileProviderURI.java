/*
 * Provides an ExternalFile from a URI, taking the name from the last path segment and the
 * extension from MIME type guessing. The content is made local on the first getFile: file URIs are
 * used in place, and any other scheme is copied into a temporary file. Failures are logged and
 * leave the File null rather than throwing.
 */
package de.galbevo.firstspirit.io.file;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.io.ProgressListener;
import de.galbevo.firstspirit.io.ProgressStream;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeUtilFacade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

class FileProviderURI implements FileProvider {
    private static final Class<FileProviderURI> LOGGER = FileProviderURI.class;
    private final URI _uri;
    private boolean _loaded;
    private File _file;

    FileProviderURI(final URI uri) {
        _uri = uri;
    }

    @Override
    public String getName() {
        String path = _uri.getPath();
        // Text after the last slash, e.g. "/pub/docs/manual.pdf" gives "manual.pdf"; a null path
        // or one without a slash gives an empty string.
        if (path != null && path.lastIndexOf('/') != -1) {
            return path.substring(path.lastIndexOf('/') + 1);
        }
        return "";
    }

    @Override
    public String getExtension() {
        String path = _uri.getPath();
        if (path != null && path.lastIndexOf('/') != -1) {
            try {
                // Combines the MIME types guessed for the URL with the extension of the last path
                // segment to choose the result; any exception is logged as a warning and yields
                // null.
                final List<MimeType> mimeTypes = MimeUtilFacade.guessMimeTypes(_uri.toURL());
                final String extension = FileUtilities.extractExtension(path.substring(path.lastIndexOf('/') + 1));
                final MimeType bestMimeType = MimeUtilFacade.getBestMimeType(mimeTypes, extension);
                return MimeUtilFacade.getBestExtension(bestMimeType, extension);
            } catch (Exception e) {
                Logging.logWarning("URI=" + _uri, e, LOGGER);
            }
        }
        return null;
    }

    @Override
    public boolean isLoaded() {
        return _loaded;
    }

    @Override
    public File getFile(final ProgressListener progress) {
        if (_loaded) {
            return _file;
        }

        // Marked loaded first, so a failed access is not retried; later calls return the stored
        // File, which stays null after a failure.
        _loaded = true;
        try {
            final URL url = _uri.normalize().toURL();
            if ("file".equals(url.getProtocol())) {
                // Local files are referenced directly and not copied.
                _file = new File(_uri);
            } else {
                final File tmpFile = FileUtilities.createTempFile(getName());
                final FileOutputStream out = new FileOutputStream(tmpFile);
                if (progress != null) {
                    final URLConnection connection = url.openConnection();
                    final InputStream in = connection.getInputStream();
                    try {
                        // The content length from the connection lets ProgressStream measure
                        // progress; URLConnection reports -1 when the length is unknown.
                        final int length = connection.getContentLength();
                        final ProgressStream inprogress = new ProgressStream(in, length, progress);
                        IoUtil.copyStream(inprogress, out, true);
                    } finally {
                        IoUtil.safeClose(in);
                    }
                } else {
                    IoUtil.copyStream(url.openStream(), out, true);
                }
                _file = tmpFile;
            }
        } catch (IOException e) {
            // The stack trace is logged only at debug level; otherwise just the message is logged
            // as a warning.
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug(e.getMessage(), e, LOGGER);
            } else {
                Logging.logWarning(e.getMessage(), LOGGER);
            }
        } catch (IllegalArgumentException e) {
            // toURL throws IllegalArgumentException for a URI that is not absolute.
            Logging.logError("URI (" + _uri + ") is not absolute", e, LOGGER);
        }

        return _file;
    }

    @Override
    public ExternalFile[] listFiles() {
        return null;
    }

    @Override
    public ExternalFile.FileType getFileType() {
        return ExternalFile.FileType.FILE;
    }

    @Override
    public ExternalFile.MediaType getMediaType() {
        // Decided from getExtension without loading the content; a null extension, or one not in
        // PICTURE_EXTENSIONS, gives FILE.
        final String extension = getExtension();
        if (extension != null
                && ImageUtil.PICTURE_EXTENSIONS.contains(extension.toLowerCase(Locale.ENGLISH))) {
            return ExternalFile.MediaType.PICTURE;
        }
        return ExternalFile.MediaType.FILE;
    }
}
