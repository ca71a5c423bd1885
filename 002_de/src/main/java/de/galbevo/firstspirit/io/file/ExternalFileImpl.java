/*
 * Represents one ExternalFile by delegating content, type and listing to a FileProvider, while
 * name, extension and attributes can be overridden locally. The builder sets the provider once;
 * read and length ask the provider for its local File, which for lazy providers triggers
 * generation or download on first use. Attributes are either set directly or produced from a
 * generator the first time getAttributes is called.
 */
package de.galbevo.firstspirit.io.file;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.io.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class ExternalFileImpl implements ExternalFile {
    private FileProvider _provider;
    private String _name;
    private String _extension;
    /**
     * Starts as an empty set, so files built without setAttributes still return attributes.
     */
    private ExternalFileAttributes _attributes = new ExternalFileAttributesImpl();
    private Generator<ExternalFileAttributes> _attributesGenerator;

    void setFileProvider(final FileProvider provider) {
        _provider = provider;
    }

    @Override
    public String getName() {
        // An explicitly set name wins over the provider's; with neither, the name is an empty
        // string, not null.
        if (_name != null) {
            return _name;
        } else if (_provider != null) {
            return _provider.getName();
        }
        return "";
    }

    public void setName(final String name) {
        _name = name;
    }

    @Override
    public String getExtension() {
        if (_extension != null) {
            return _extension;
        } else if (_provider != null) {
            return _provider.getExtension();
        }
        return null;
    }

    public void setExtension(final String extension) {
        _extension = extension;
    }

    @Override
    public boolean exists() {
        // An unloaded provider is reported as existing without calling getFile, which would force
        // a generator run or download just to answer.
        if (_provider == null) {
            return false;
        } else if (!_provider.isLoaded()) {
            return true;
        }
        final File file = _provider.getFile(null);
        return file != null && file.exists();
    }

    @Override
    public boolean canRead() {
        if (_provider == null) {
            return false;
        } else if (!_provider.isLoaded()) {
            return true;
        }
        final File file = _provider.getFile(null);
        return file != null && file.canRead();
    }

    @Override
    public ExternalFile[] listFiles() {
        if (_provider != null) {
            return _provider.listFiles();
        }
        return null;
    }

    @Override
    public long length() {
        // Unlike exists, this calls getFile and so loads a lazy provider; a missing file gives 0,
        // as File.length does for paths that do not exist.
        if (_provider != null) {
            final File file = _provider.getFile(null);
            if (file != null) {
                return file.length();
            }
        }
        return 0;
    }

    @Override
    public boolean isLoaded() {
        // Without a provider there is nothing to load, so it counts as loaded.
        return _provider == null ? true : _provider.isLoaded();
    }

    @Override
    public InputStream read() throws IOException {
        if (_provider == null) {
            throw new IOException("FileProvider missing");
        }
        final File file = _provider.getFile(null);
        if (file != null) {
            return new FileInputStream(file);
        }
        throw new IOException("Data unavailable");
    }

    @Override
    public InputStream read(final ProgressListener progressListener) throws IOException {
        if (_provider == null) {
            throw new IOException("FileProvider missing");
        }
        // Lazy providers only pass the listener on while loading, so a provider already loaded by
        // an earlier call reports no progress here.
        final File file = _provider.getFile(progressListener);
        if (file != null) {
            return new FileInputStream(file);
        }
        throw new IOException("Data unavailable");
    }

    @Override
    public FileType getFileType() {
        if (_provider == null) {
            return FileType.UNKNOWN;
        }
        return _provider.getFileType();
    }

    @Override
    public MediaType getMediaType() {
        if (_provider == null) {
            return MediaType.UNKNOWN;
        }
        return _provider.getMediaType();
    }

    @Override
    public ExternalFileAttributes getAttributes() {
        // The generator runs at most once: whether it returns attributes, returns null or throws,
        // it is cleared, and a null or failed result is replaced by an empty
        // ExternalFileAttributesImpl that then stays.
        if (_attributes == null) {
            if (_attributesGenerator != null) {
                try {
                    _attributes = _attributesGenerator.invoke();
                } catch (final Exception e) {
                    Logging.logError("Attribute generation failed: " + e, ExternalFileImpl.class);
                }
                _attributesGenerator = null;
            }
            if (_attributes == null) {
                _attributes = new ExternalFileAttributesImpl();
            }
        }
        return _attributes;
    }

    void setAttributes(final ExternalFileAttributes attributes) {
        _attributes = attributes;
        _attributesGenerator = null;
    }

    void setAttributes(final Generator<ExternalFileAttributes> generator) {
        // Clearing the current set makes getAttributes call the generator on its next use.
        _attributes = null;
        _attributesGenerator = generator;
    }
}
