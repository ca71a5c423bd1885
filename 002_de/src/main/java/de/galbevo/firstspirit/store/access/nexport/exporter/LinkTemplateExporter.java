/*
 * For a link template whose parent is a link template folder, exports that folder's type as a text
 * file named FolderType.txt next to the template. Any other element, or a link template with a
 * different parent, yields an empty list.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.store.access.nexport.ElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;

import java.util.Collections;
import java.util.List;

public class LinkTemplateExporter implements ElementExporter {

  public static final String FILE_NAME = "FolderType.txt";

  @Override
  public List<? extends ExportFileInfo> exportFiles(ExportContext context, final IDProvider element) {
    if (element instanceof LinkTemplate) {
      final IDProvider folder = element.getParent();
      if (folder instanceof LinkTemplateFolder) {

        final ExportFileInfo fileInfo = new ByteArrayFileInfo<LinkTemplate>((LinkTemplate) element, false) {
          @Override
          byte[] loadContent() {
            // The folder captured in exportFiles is read only when the content is loaded, so the
            // type written is the one current at load time.
            return ExportUtil.toByteArray(((LinkTemplateFolder) folder).getType(), false);
          }

          @Override
          public String getName() {
            return FILE_NAME;
          }

          @Override
          String calculateMimeType() {
            return ExportUtil.getTextMimeType();
          }
        };

        return Collections.singletonList(fileInfo);
      }
    }
    return Collections.emptyList();
  }

}
