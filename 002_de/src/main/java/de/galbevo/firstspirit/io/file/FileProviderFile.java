/*
 * Provides an ExternalFile from an existing local File that needs no loading; name, type and media
 * type are read from that File directly.
 */
package de.galbevo.firstspirit.io.file;

import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.io.ProgressListener;

import java.io.File;
import java.util.Locale;

class FileProviderFile implements FileProvider {
    private final File _file;

    FileProviderFile(final File file) {
        _file = file;
    }

    @Override
    public String getName() {
        return _file.getName();
    }

    @Override
    public String getExtension() {
        return FileUtilities.extractExtension(_file.getName());
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public File getFile(final ProgressListener progress) {
        return _file;
    }

    @Override
    public ExternalFile[] listFiles() {
        // File.listFiles returns null for a non-directory or an I/O error, which passes through as
        // null; each child gets its own ExternalFileImpl backed by a new FileProviderFile.
        File[] files = _file.listFiles();
        if (files != null) {
            final ExternalFile[] result = new ExternalFile[files.length];
            for (int i = 0; i < files.length; ++i) {
                final ExternalFileImpl child = new ExternalFileImpl();
                child.setFileProvider(new FileProviderFile(files[i]));
                result[i] = child;
            }
            return result;
        }
        return null;
    }

    @Override
    public ExternalFile.FileType getFileType() {
        if (_file.isFile()) {
            return ExternalFile.FileType.FILE;
        } else if (_file.isDirectory()) {
            return ExternalFile.FileType.DIRECTORY;
        }
        return ExternalFile.FileType.UNKNOWN;
    }

    @Override
    public ExternalFile.MediaType getMediaType() {
        // Only regular files get a media type; a picture is one whose extension, lowercased with
        // the English locale so "JPG" is looked up as "jpg", is in ImageUtil.PICTURE_EXTENSIONS.
        if (_file.isFile()) {
            final String extension = getExtension();
            if (extension != null
                    && ImageUtil.PICTURE_EXTENSIONS.contains(extension.toLowerCase(Locale.ENGLISH))) {
                return ExternalFile.MediaType.PICTURE;
            }
            return ExternalFile.MediaType.FILE;
        }
        return ExternalFile.MediaType.UNKNOWN;
    }
}
