/*
 * Exports a table template's mappings as one XML file named Mapping.xml and recognises that file
 * again when reading it back. The content is built lazily: loadContent reads the element's
 * mappings, serializes them to an XML string and turns that into bytes.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.store.access.nexport.DelegatingElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileInfo;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlSerializerUtil;

import java.util.Collections;
import java.util.List;

/**
 * {@inheritDoc}
 */
public class TableTemplateExporter implements DelegatingElementExporter {

  /**
   * The default text file.
   */
  public static final String FILE_NAME = "Mapping.xml";

  /**
   * {@inheritDoc}
   */
  @Override
  public List<? extends ExportFileInfo> exportFiles(final ExportContext context, final IDProvider element) {

    // Only table templates produce a file; any other element gets an empty list, so callers can
    // offer every element to this exporter.
    if (element instanceof TableTemplate) {
      final ExportFileInfo fileInfo = new ByteArrayFileInfo<TableTemplate>((TableTemplate) element, false) {

        /**
         * {@inheritDoc}
         */
        @Override
        byte[] loadContent() {
          // The mappings are fetched when content is loaded, not when the file info is created, so
          // they reflect the element's state at that moment.
          final Object o = getElement().getMappings();
          final String xml = XmlSerializerUtil.toXml(o);
          return ExportUtil.toByteArray(xml, false);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getName() {
          return FILE_NAME;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        String calculateMimeType() {
          return ExportUtil.getXmlMimeType();
        }
      };
      return Collections.singletonList(fileInfo);
    }

    return Collections.emptyList();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isExporterFrom(final ExportContext context, final IDProvider element, final FileInfo fileInfo) {
    // The match is case-sensitive on the exact name, so "mapping.xml" is not claimed by this
    // exporter.
    return (element instanceof TableTemplate && fileInfo.getName().equals(FILE_NAME));
  }
}
