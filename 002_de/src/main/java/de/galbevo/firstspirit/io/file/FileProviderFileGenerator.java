/*
 * Provides an ExternalFile from a function that produces a File on demand, given a
 * ProgressListener. Name, extension, listing and types all go through getFile, so whichever of
 * them is called first runs the generator; progress reaches the generator only when the first call
 * to getFile carries a listener.
 */
package de.galbevo.firstspirit.io.file;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.io.ProgressListener;

import java.io.File;
import java.util.Locale;

class FileProviderFileGenerator implements FileProvider {
    private final UnaryFunction<File, ProgressListener> _generator;
    private boolean _loaded;
    private File _file;

    FileProviderFileGenerator(final UnaryFunction<File, ProgressListener> generator) {
        _generator = generator;
    }

    @Override
    public String getName() {
        // Empty string when the generator yields no File, so getExtension still gets a non-null
        // name.
        final File file = getFile(null);
        if (file != null) {
            return file.getName();
        }
        return "";
    }

    @Override
    public String getExtension() {
        return FileUtilities.extractExtension(getName());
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

        // Marked loaded before invoking, so the generator runs at most once: a null result, or an
        // exception thrown from it, is not retried, and later calls return the stored File,
        // possibly null.
        _loaded = true;
        _file = _generator.invoke(progress);
        return _file;
    }

    @Override
    public ExternalFile[] listFiles() {
        final File file = getFile(null);
        File[] files;
        // The assignment inside the condition runs only once file is known to be a directory;
        // children are wrapped as plain FileProviderFile, since they already exist locally.
        if (file != null && file.isDirectory() && (files = file.listFiles()) != null) {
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
        final File file = getFile(null);
        if (file != null) {
            if (file.isFile()) {
                return ExternalFile.FileType.FILE;
            } else if (file.isDirectory()) {
                return ExternalFile.FileType.DIRECTORY;
            }
        }
        return ExternalFile.FileType.UNKNOWN;
    }

    @Override
    public ExternalFile.MediaType getMediaType() {
        final File file = getFile(null);
        if (file != null && file.isFile()) {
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
