/*
 * Builder that fills one ExternalFileImpl, created together with the builder and tied to the given
 * FileProvider, and hands it out from create.
 */
package de.galbevo.firstspirit.io.file;

import de.galbevo.common.function.Generator;

public class ExternalFileBuilderImpl implements ExternalFileBuilder {
    private final ExternalFileImpl _file = new ExternalFileImpl();

    public ExternalFileBuilderImpl(final FileProvider fileProvider) {
        _file.setFileProvider(fileProvider);
    }

    @Override
    public ExternalFileBuilder setName(final String name) {
        _file.setName(name);
        return this;
    }

    @Override
    public ExternalFileBuilder setExtension(final String extension) {
        _file.setExtension(extension);
        return this;
    }

    @Override
    public ExternalFileBuilder setAttributes(final ExternalFileAttributes attributes) {
        _file.setAttributes(attributes);
        return this;
    }

    @Override
    public ExternalFileBuilder setAttributes(final Generator<ExternalFileAttributes> attributes) {
        _file.setAttributes(attributes);
        return this;
    }

    @Override
    public ExternalFile create() {
        // Returns the same instance on every call, so setters called after create still change
        // files already returned.
        return _file;
    }
}
