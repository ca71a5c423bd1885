/*
 * Imports conversion tables entirely in the analysis phase. The entry is deserialised into a list
 * of tables, and each table whose name the TemplateManager does not yet know is registered with
 * it. Tables whose name already exists are left untouched.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.manager.TemplateManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.server.templatemanagement.ConversionTableImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * <p>The import handler for the ConversionTables.xml file.</p>
 */
public class ConversionTableHandler
    implements ImportEntryHandler {

    public static final String MAPPING = "ConversionTables.xml";

    public boolean accept(final String entryName) {
        return entryName.equals(MAPPING);
    }

    @SuppressWarnings("unchecked")
    public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
        // The manager is fetched by name and cast, so the context must provide a TemplateManager
        // under "TemplateManager".
        TemplateManager templateManager = (TemplateManager)context.getManager("TemplateManager");

        context.setStatus("Importing conversion tables");
        try {
            // The cast is unchecked, so the entry must hold a list of ConversionTableImpl.
            List<ConversionTableImpl> tables = (List<ConversionTableImpl>) XmlSerializer.fromXml(ExportUtil.getXmlReader(context, entryName, inputStream), context.getClassMapper());
            for(ConversionTableImpl table : tables) {
                ConversionTableImpl oldTable = templateManager.getConversionTable(table.getName());
                // An existing table of the same name wins, and the imported one is dropped without
                // a log entry.
                if(oldTable == null) {
                    try {
                        templateManager.setConversionTable(table);
                        context.setStatus("Importing ConversionTable '" + table.getName() + "'");
                    }
                    catch(CMSException e) {
                        // A failure for one table is logged and the loop continues with the next
                        // table.
                        context.log("Cannot import ConversionTable '" + table.getName() + "'", e, true);
                    }
                }
            }
        }
        catch(IOException e) {
            context.log("Error importing conversion tables - " + e, e, true);
        }
    }

    public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {
        // nothing to do, the tables are imported in the analyse phase
    }

}
