/*
 * For snippet containers, builds a fresh snippet from the optional extract, header and thumbnail
 * text files and sets it on the target. A part whose file is missing or empty is simply not set on
 * the new snippet. Because the snippet is always a new object, no values from the container's
 * previous snippet are carried into it.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.SnippetContainer;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;
import de.galbevo.firstspirit.store.access.templatestore.SnippetImpl;

import java.io.IOException;

/**
 * Imports a snippet element.
 *
 */
public class SnippetImporter extends AbstractImporter {

  /**
   * Constructor.
   */
  public SnippetImporter() {
  }

  @Override
  public void targetImport(final ImportContext context, final ImportElement importElement) throws IOException {
    final IDProvider targetElement = importElement.getTargetElement();
    if (targetElement instanceof SnippetContainer) {
      final SnippetContainer snippetContainer = (SnippetContainer)targetElement;
      final SnippetImpl snippet = new SnippetImpl();
      String extract;
      if ((extract = ExportUtil.getStringFileContent(context, importElement, false, "SnippetExtract.txt")) != null && !extract.isEmpty()) {
        snippet.setExtract(extract);
      }
      String header;
      if ((header = ExportUtil.getStringFileContent(context, importElement, false, "SnippetHeader.txt")) != null && !header.isEmpty()) {
        snippet.setHeader(header);
      }
      String thumb;
      if ((thumb = ExportUtil.getStringFileContent(context, importElement, false, "SnippetThumb.txt")) != null && !thumb.isEmpty()) {
        snippet.setThumbnail(thumb);
      }
      // Set even when all three files are missing, in which case the snippet has none of the three
      // parts set.
      snippetContainer.setSnippet(snippet);
    }
  }
}
