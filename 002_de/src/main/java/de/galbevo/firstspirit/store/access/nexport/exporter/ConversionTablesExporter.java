/*
 * Collects the names of conversion tables referenced by the project's template sets and by each
 * format template channel, and offers a single buffered file Project/ConversionTables.xml when at
 * least one name is found. The tables are looked up by those names and serialized to UTF-8 XML
 * only when the buffer is first filled. isExporterFrom recognises the same path.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.project.ConversionTable;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplateChannel;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.manager.TemplateManager;
import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlSerializerUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A global exporter, which collects all conversion tables used in format template channels and template sets.
 */
public class ConversionTablesExporter extends AbstractGlobalExporter {
  public static final String CONVERSION_TABLES_NAME = "ConversionTables.xml"; // NON-NLS

  /**
   * Create a new instance of this exporter.
   */
  public ConversionTablesExporter() {
    // Registers the exporter under the template-set global export constraint.
    super(ExportUtil.GlobalExport.TEMPLATESETS);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isExporterFrom(final List<String> path) throws IOException {
    // Only the last two path elements are checked, so ["a", "Project", "ConversionTables.xml"]
    // gives true, while a one-element path gives false.
    if (path.size() >= 2) {
      // path = .../Project/<name>.xml
      final String dir = path.get(path.size() - 2);
      final String name = path.get(path.size() - 1);
      return "Project".equals(dir) && (CONVERSION_TABLES_NAME.equals(name)); // NON-NLS
    }
    return false;
  }

  @Override
  public List<? extends GlobalFileInfo> exportFiles(final BaseExportContext context) {
    // find conversion tables in template store and project
    final SortedSet<String> conversionTableNames = new TreeSet<String>();
    // The sorted set drops duplicate names and keeps the serialized tables in name order.
    final TemplateStoreRoot ts = context.getUserService().getTemplateStore();
    final Project project = context.getProject();
    final List<TemplateSet> templateSets = project.getTemplateSets();
    for (final TemplateSet templateSet : templateSets) {
      final ConversionTable conversionTable = templateSet.getConversionTable();
      if (conversionTable != null) {
        conversionTableNames.add(conversionTable.getName());
      }
    }

    // Every format template is checked against every template set; a missing channel or a missing
    // conversion adds nothing.
    for (final FormatTemplate formatTemplate : ts.getChildren(FormatTemplate.class, true)) {
      for (final TemplateSet templateSet : templateSets) {
        final FormatTemplateChannel dataChannel = formatTemplate.getChannel(templateSet);
        if (dataChannel != null) {
          final String name = dataChannel.getConversion();
          if (name != null) {
            conversionTableNames.add(name);
          }
        }
      }
    }

    // With no referenced table, no file is produced at all.
    if (!conversionTableNames.isEmpty()) {
      // after use of conversion tables is found, generate file with all conversion tables
      final BufferedFileInfo conversionTableInfo = new BufferedFileInfo(CONVERSION_TABLES_NAME, false, getLastModified(context), "text/xml", "Project") {

        // Runs from BufferedFileInfo.fillBuffer on the first export, size or CRC request; a
        // collected name that the TemplateManager cannot resolve is left out.
        @Override
        public void loadContent(final FileBufferedOutputStream out) throws IOException {
          final TemplateManager templateManager = context.getManager(TemplateManager.class);
          final List<ConversionTable> conversionTables = new ArrayList<ConversionTable>(conversionTableNames.size());
          for (final String uid : conversionTableNames) {
            final ConversionTable conversionTable = templateManager.getConversionTable(uid);
            if (conversionTable != null) {
              conversionTables.add(conversionTable);
            }
          }

          // Closing the writer flushes the encoded text into out and closes out as well.
          Writer writer = null;
          try {
            writer = new OutputStreamWriter(out, "UTF-8"); // write UTF-8
            XmlSerializerUtil.save(conversionTables, writer);
          } finally {
            IoUtil.safeClose(writer);
          }
        }
      };
      // Its last-modified time is the global export time stored in the context, shared by the
      // global exporters that use it.
      return Collections.singletonList(conversionTableInfo);
    } else
      return Collections.emptyList();
  }
}
