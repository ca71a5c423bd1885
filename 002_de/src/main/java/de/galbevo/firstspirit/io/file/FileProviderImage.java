/*
 * Provides an ExternalFile from an in-memory Image by writing it once to a temporary file whose
 * format follows the image's pixel type. Type and media type are fixed to FILE and PICTURE, and
 * there are no children.
 */
package de.galbevo.firstspirit.io.file;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.io.ProgressListener;
import de.galbevo.firstspirit.io.file.ExternalFile.FileType;
import de.galbevo.firstspirit.io.file.ExternalFile.MediaType;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class FileProviderImage implements FileProvider {
    private static final Class<FileProviderImage> LOGGER = FileProviderImage.class;
    private final Image _image;
    private boolean _loaded;
    private File _file;

    FileProviderImage(final Image image) {
        _image = image;
    }

    @Override
    public String getName() {
        return "image." + getExtension();
    }

    @Override
    public String getExtension() {
        // BufferedImage types with alpha map to png, binary, gray and indexed types to gif; any
        // other type, or an Image that is not a BufferedImage, gets jpg. For example TYPE_INT_ARGB
        // gives "png" and a name of "image.png".
        if (_image instanceof BufferedImage) {
            final int type = ((BufferedImage) _image).getType();
            if (type == BufferedImage.TYPE_4BYTE_ABGR
                    || type == BufferedImage.TYPE_4BYTE_ABGR_PRE
                    || type == BufferedImage.TYPE_INT_ARGB
                    || type == BufferedImage.TYPE_INT_ARGB_PRE) {
                return "png";
            } else if (type == BufferedImage.TYPE_BYTE_BINARY
                    || type == BufferedImage.TYPE_BYTE_GRAY
                    || type == BufferedImage.TYPE_BYTE_INDEXED) {
                return "gif";
            }
        }

        return "jpg";
    }

    @Override
    public ExternalFile[] listFiles() {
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

        // Set before writing so saving is attempted only once; only a BufferedImage can be saved,
        // and any other Image yields null.
        _loaded = true;
        if (_image instanceof BufferedImage) {
            try {
                // The temporary file is named from getName so its suffix matches the format passed
                // to saveImage.
                _file = FileUtilities.createTempFile(getName());
                final FileOutputStream out = new FileOutputStream(_file);
                try {
                    ImageUtil.saveImage((BufferedImage) _image, out, getExtension());
                } finally {
                    FileUtilities.safeClose(out);
                }
                return _file;
            } catch (IOException e) {
                // A failed save is logged and this call returns null instead of throwing.
                Logging.logError("Failed to save image: " + e, e, LOGGER);
            }
        }

        return null;
    }

    @Override
    public ExternalFile.FileType getFileType() {
        return FileType.FILE;
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.PICTURE;
    }
}
