package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.firstspirit.access.project.ConversionTable;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplateChannel;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.manager.TemplateManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Export handler for the conversion table.
 * Writes xml export data into an entry "ConversionTables.xml".
 * All conversion tables that are referenced by the existing format
 * templates or template sets are exported.
 */
public class ConversionTableHandler implements ExportHandler {

    /**
     * Always writes "ConversionTables.xml", even when the list it contains is empty.
     */
    @Override
    public void transfer(final ProjectExporter exporter, final TgzOutputStream tgzOut) throws IOException {
        exporter.setStatus("Writing ConversionTables.xml", true);

        final TemplateManager templateManager = (TemplateManager) exporter.getManager("TemplateManager");

        // collect the names of all conversion tables that are referenced by any format templates or template sets
        final HashSet<String> conversionTableNames = new HashSet<String>();

        //Wir iterieren über alle Formattemplates, um die Konvertierungstabellen zu ermitteln
        final TemplateStoreRoot templateStore = (TemplateStoreRoot) exporter.getStoreManager().getAccessStore(exporter.getProject().getID(), Store.Type.TEMPLATESTORE.getName(), false);

        final Project project = templateStore.getProject();
        final List<TemplateSet> allSetsList = project.getTemplateSets();

        for (final TemplateSet templateSet : allSetsList) {
            final ConversionTable conversionTableDefault = templateSet.getConversionTable();
            if (conversionTableDefault != null) {
                conversionTableNames.add(conversionTableDefault.getName());
            }
        }

        // Checks every format template against every template set, so the work grows with
        // templates × sets.
        for (final FormatTemplate formatTemplate : templateStore.getChildren(FormatTemplate.class, true)) {
            for (final TemplateSet templateSet : allSetsList) {
                final FormatTemplateChannel channel = formatTemplate.getChannel(templateSet);
                if (channel != null) {
                    final String tableName = channel.getConversion();
                    if (tableName != null) {
                        conversionTableNames.add(tableName);
                    }
                }
            }
        }

        // now gather and write all the used conversion tables
        List<ConversionTable> conversionTableDTAs = new ArrayList<ConversionTable>(conversionTableNames.size());
        for (String conversionTableName : conversionTableNames) {
            final ConversionTable conversionTable = templateManager.getConversionTable(conversionTableName);
            // A name that the template manager cannot resolve is skipped without any message.
            if (conversionTable != null) {
                conversionTableDTAs.add(conversionTable);
            }
        }

        ExportUtil.writeExportEntry(tgzOut, "ConversionTables.xml", XmlSerializer.toXml(conversionTableDTAs));
    }
}
