package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.store.access.MetaDataContainer;
import de.galbevo.firstspirit.store.access.nexport.DelegatingElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.FileInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Für jedes Objekt, das Beschreibungseigenschaften hat, speichert dieser Exporter diese Eigenschaften.
 * Der Exporter behandelt alle Objekte, die das Interface {@link MetaDataContainer} unterstützen.
 * <p>{@link #isExporterFrom(ExportContext, IDProvider, FileInfo)} akzeptiert Dateien, deren Namen
 * mit {@value #FILENAME_PREFIX}. oder {@value #FILENAME_PREFIX}@ beginnen.</p>
 * <p>Zusätzlich werden ID und Name des Metadaten-Templates in den Info-Eigenschaften abgelegt.</p>
 */
public class MetaExporter implements DelegatingElementExporter {

    /**
     * Alle Dateien, deren Namen mit "{@value}" beginnen, gehören zu diesem Exporter.
     */
    public static final String FILENAME_PREFIX = "meta";

    @Override
    public List<? extends ExportFileInfo> exportFiles(final ExportContext context, final IDProvider element) {
        if (element instanceof MetaDataContainer) {
            final MetaDataContainer metaDataContainer = (MetaDataContainer) element;
            if (metaDataContainer.hasMeta()) {
                // Info properties are written before the meta data is read, so the template ID is
                // recorded even when getMeta() returns null.
                addInfoProperties(context, element.getId(), metaDataContainer);

                final Data meta = metaDataContainer.getMeta();
                if (meta != null) {
                    final DataSplitter dataSplitter = new DataSplitter(element, meta, FILENAME_PREFIX);
                    return dataSplitter.createExportFiles();
                }
            }
        }
        return Collections.emptyList();
    }

    @Override
    public boolean isExporterFrom(final ExportContext context, final IDProvider element, final FileInfo fileInfo) {
        if (element instanceof MetaDataContainer) {
            final MetaDataContainer metaDataContainer = (MetaDataContainer) element;
            // Called on import as well, so the template properties are present when files are
            // matched back to an element.
            addInfoProperties(context, element.getId(), metaDataContainer);
            final String name = fileInfo.getName();
            // Dateien, deren Namen mit "meta." oder "meta@" beginnen, stammen vom MetaExporter.
            return name.startsWith(FILENAME_PREFIX + '.') || name.startsWith(FILENAME_PREFIX + '@');
        } else {
            return false;
        }
    }

    private static void addInfoProperties(final ExportContext context, final long id, final MetaDataContainer metaDataContainer) {
        if (metaDataContainer.hasMeta()) {
            final Map<String, String> info = context.getInfoProperties(id, true);
            // An existing "MetaTemplateID" is never overwritten; together with "MetaTemplateName"
            // it is written only once per element.
            if (info != null && !info.containsKey("MetaTemplateID")) {
                final MasterTemplate template = metaDataContainer.getMetaDataTemplate();
                if (template != null) {
                    info.put("MetaTemplateID", String.valueOf(template.getId()));
                    info.put("MetaTemplateName", template.getName());
                }
            }
        }
    }
}
