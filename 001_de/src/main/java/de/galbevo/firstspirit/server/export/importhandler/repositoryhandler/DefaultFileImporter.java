/*
 * Imports repository entries of any type with only their id remapped through the import context;
 * the type and the content stream come back unchanged.
 */
package de.galbevo.firstspirit.server.export.importhandler.repositoryhandler;

import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;

import java.io.IOException;

public class DefaultFileImporter implements RepositoryFileImporter {

    @Override
    public boolean accept(Type type) {
        return true;
    }

    @Override
    public long importId(ImportContext context, long oldId, Type oldType) throws IOException {
        return context.getNewId(oldId);
    }

    @Override
    public Type importType(ImportContext importer, long oldId, Type oldType) throws IOException {
        return oldType;
    }

    @Override
    public StreamContent importData(ImportContext importer, String entry, RevisionImpl oldRevision, StreamContent inputStream) throws IOException {
        // The same StreamContent instance that was passed in is returned.
        return inputStream;
    }
}
