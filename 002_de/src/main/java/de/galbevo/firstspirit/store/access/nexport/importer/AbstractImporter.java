/*
 * Gives per-element importers a base class whose five Importer hooks (context init, source init,
 * target adjust, target import, root update) are all empty. A subclass overrides only the phases
 * it takes part in. The static setImporting helper passes an importing flag to elements that
 * implement ExternalExportHook.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.io.ExternalExportHook;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;
import de.galbevo.firstspirit.store.access.nexport.Importer;

import java.io.IOException;
import java.util.List;

/**
 * An <code>AbstractImporter</code> is a <em>no action</em> implementation
 * of {@link Importer}.
 */
public abstract class AbstractImporter implements Importer {

    @Override
    public void contextInit(final ImportContext context, final List<FileHandle> globalFiles, final List<FileHandle> projectFiles)
            throws IOException {
    }

    @Override
    public void sourceInit(final ImportContext context, final ImportElement importElement) throws IOException {
    }

    @Override
    public void targetAdjust(final ImportContext context, final ImportElement importElement, final IDProvider targetElement)
            throws IOException {
    }

    @Override
    public void targetImport(final ImportContext context, final ImportElement importElement) throws IOException {
    }

    @Override
    public void rootUpdate(final ImportContext context, final ImportElement importElement) throws IOException {
    }

    /**
     * Utility to notify an {@link ExternalExportHook external export hook}
     * about beginning or end of importing activity.
     */
    static void setImporting(final StoreElement element, final boolean importing) {
        // Elements that do not implement ExternalExportHook are ignored, so callers can pass any
        // StoreElement.
        if (element instanceof ExternalExportHook) {
            ((ExternalExportHook)element).setImporting(importing);
        }
    }
}
