/*
 * Rebuilds an element's data XML from the per-language data files by way of DataMerger.
 * targetAdjust does this for source elements that are MutableDataContainers, except
 * SectionReferences. rootUpdate does it for the target element. Runtime failures while merging are
 * logged as warnings and do not abort the import.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.MutableDataContainer;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;

import java.io.IOException;

/**
 * Importer for data.
 */
public class DataImporter extends AbstractImporter {

    @Override
    public void targetAdjust(final ImportContext context, final ImportElement importElement, final IDProvider targetElement) throws IOException {
        final IDProvider sourceElement = importElement.getSourceElement();
        // SectionReference elements are excluded even when they are MutableDataContainers, so
        // their data XML is not rebuilt here.
        if (sourceElement instanceof MutableDataContainer && !(sourceElement instanceof SectionReference)) {
            importDataXml(context, importElement, sourceElement);
        }
    }

    @Override
    public void rootUpdate(final ImportContext context, final ImportElement importElement) throws IOException {
        final DefaultStoreElement local = (DefaultStoreElement) importElement.getTargetElement();
        if (local instanceof MutableDataContainer) {
            importDataXml(context, importElement, local);
        }
    }

    /**
     * Only RuntimeExceptions are turned into warnings; an IOException from reading the files still
     * propagates. DataMerger returns "" when no FIELD entries are found, and since that is not
     * null the element's data XML is set to an empty string.
     */
    private static void importDataXml(final ImportContext context, final ImportElement importElement, final IDProvider global) throws IOException {
        try {
            final MutableDataContainer dataContainer = (MutableDataContainer) global;
            final DataMerger importer = new DataMerger(context, importElement);
            final String newDataXml = importer.buildDataXml(global);
            if (newDataXml != null) {
                dataContainer.setDataXml(newDataXml);
            }
        } catch (RuntimeException e) {
            context.logWarning("Failed to import data for element '" + importElement.getPathString() + "' - " + e, DataImporter.class);
        }
    }
}
