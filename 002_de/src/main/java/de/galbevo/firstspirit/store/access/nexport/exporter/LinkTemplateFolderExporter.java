/*
 * Exports a link template folder's configuration as Config.xml, and recognises that file again
 * through isExporterFrom. A folder without a configuration gets an empty file rather than no file;
 * other element types produce no files.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.store.access.nexport.DelegatingElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileInfo;

import java.util.Collections;
import java.util.List;

public class LinkTemplateFolderExporter implements DelegatingElementExporter {

  public static final String FILE_NAME = "Config.xml";

  @Override
  public List<? extends ExportFileInfo> exportFiles(ExportContext context, final IDProvider element) {
    if (element instanceof LinkTemplateFolder) {
      final ExportFileInfo fileInfo = new ByteArrayFileInfo<LinkTemplateFolder>((LinkTemplateFolder) element, false) {
        @Override
        byte[] loadContent() {
          final String config = getElement().getConfiguration();
          // A null configuration becomes an empty byte array, so Config.xml is still produced.
          if (config != null) {
            return ExportUtil.toByteArray(config, true);
          } else {
            return ExportUtil.EMPTY_BYTE_ARRAY;
          }
        }

        @Override
        public String getName() {
          return FILE_NAME;
        }

        @Override
        String calculateMimeType() {
          return ExportUtil.getXmlMimeType();
        }
      };

      return Collections.singletonList(fileInfo);

    }
    return Collections.emptyList();
  }

  @Override
  public boolean isExporterFrom(final ExportContext context, final IDProvider element, final FileInfo fileInfo) {
    return (element instanceof LinkTemplateFolder) && fileInfo.getName().equals(FILE_NAME);
  }
}
