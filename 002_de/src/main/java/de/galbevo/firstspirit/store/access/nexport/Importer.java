/*
 * Declares hooks that an import calls with a shared ImportContext: one receives the whole lists of
 * source and target file handles, the rest work on a single ImportElement, and each may throw
 * IOException.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElement;

import java.io.IOException;
import java.util.List;

public interface Importer {

    void contextInit(ImportContext context, List<FileHandle> sources, List<FileHandle> targets) throws IOException;

    void sourceInit(final ImportContext context, final ImportElement entry) throws IOException;

    /**
     * Only this hook also receives an IDProvider with the entry.
     */
    void targetAdjust(final ImportContext context, final ImportElement entry, final IDProvider idProvider) throws IOException;

    void targetImport(final ImportContext context, final ImportElement entry) throws IOException;

    void rootUpdate(final ImportContext context, final ImportElement entry) throws IOException;


}
