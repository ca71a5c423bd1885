/*
 * Loads the list of conversion tables from Project/ConversionTables.xml. It adds each table whose
 * name the TemplateManager does not yet know. Tables that already exist under the same name are
 * left as they are.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.project.ConversionTable;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.manager.TemplateManager;
import de.galbevo.firstspirit.server.templatemanagement.ConversionTableImpl;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileHandleProvider;

import java.io.IOException;
import java.util.List;

/**
 * Importer for conversion tables.
 */
public class ConversionTablesImporter extends AbstractGlobalImporter {


    public ConversionTablesImporter() {
        // Reports TEMPLATESETS as the constraint type, tying this importer to the template set
        // global export.
        super(ExportUtil.GlobalExport.TEMPLATESETS);
    }

    @Override
    public void importFiles(final BaseImportContext context, final FileHandleProvider fileHandleProvider)
            throws IOException {
        //noinspection unchecked
        final List<ConversionTable> conversionTables = (List<ConversionTable>) load(context,
                fileHandleProvider, "ConversionTables.xml", "Project");
        // load returns null when the file is absent, and then nothing is imported.
        if (conversionTables != null) {
            try {
                final TemplateManager templateManager = context.getManager(TemplateManager.class);

                for (ConversionTable conversionTable : conversionTables) {
                    final ConversionTableImpl get = templateManager.getConversionTable(conversionTable.getName());
                    // An existing table with the same name is kept and the imported one is
                    // dropped, so an import never overwrites a table.
                    if (get == null) {
                        templateManager.setConversionTable((ConversionTableImpl) conversionTable);
                    }
                }
            } catch (CMSException e) {
                // Rethrows CMSException unchecked because importFiles may only declare
                // IOException.
                throw new IllegalStateException(e);
            }
        }
    }
}
