/*
 * Exports the snippet of a SnippetContainer element as three text files, SnippetThumb.txt,
 * SnippetHeader.txt and SnippetExtract.txt, holding its thumbnail, header and extract. Each file
 * info reads its part of the snippet in loadContent, and a null part becomes an empty file, so all
 * three files are always listed for a container. isExporterFrom claims exactly these three names
 * for SnippetContainer elements.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Snippet;
import de.galbevo.firstspirit.access.store.templatestore.SnippetContainer;
import de.galbevo.firstspirit.store.access.nexport.DelegatingElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Exporter für die Elemente vom Typ {@link de.galbevo.firstspirit.access.store.templatestore.SnippetContainer}.
 */
public class SnippetExporter implements DelegatingElementExporter {
  public static final String THUMB_FILE_NAME = "SnippetThumb.txt";
  public static final String HEADER_FILE_NAME = "SnippetHeader.txt";
  public static final String EXTRACT_FILE_NAME = "SnippetExtract.txt";

  @Override
  public List<? extends ExportFileInfo> exportFiles(ExportContext context, IDProvider element) {
    if (element instanceof SnippetContainer) {
      // Capacity 3 matches the three file infos added below.
      List<ExportFileInfo> files = new ArrayList<ExportFileInfo>(3);

      files.add(new ByteArrayFileInfo<IDProvider>(element, false) {
        @Override
        byte[] loadContent() {
          // The snippet is fetched anew inside each loadContent, so the three files read it
          // independently when their content is loaded.
          final Snippet snippet = ((SnippetContainer)getElement()).getSnippet();
          String thumb = snippet.getThumbnail();
          if (thumb != null) {
            return ExportUtil.toByteArray(thumb, false);
          }
          // A null thumbnail yields ExportUtil.EMPTY_BYTE_ARRAY, so the file exists but is empty
          // instead of being omitted.
          return ExportUtil.EMPTY_BYTE_ARRAY;
        }

        @Override
        public String getName() {
          return THUMB_FILE_NAME;
        }

        @Override
        String calculateMimeType() {
          return ExportUtil.getTextMimeType();
        }
      });

      files.add(new ByteArrayFileInfo<IDProvider>(element, false) {
        @Override
        byte[] loadContent() {
          final Snippet snippet = ((SnippetContainer)getElement()).getSnippet();
          String header = snippet.getHeader();
          // Same null rule as the thumbnail: an absent header gives an empty file.
          if (header != null) {
            return ExportUtil.toByteArray(header, false);
          }
          return ExportUtil.EMPTY_BYTE_ARRAY;
        }

        @Override
        public String getName() {
          return HEADER_FILE_NAME;
        }

        @Override
        String calculateMimeType() {
          return ExportUtil.getTextMimeType();
        }
      });

      files.add(new ByteArrayFileInfo<IDProvider>(element, false) {
        @Override
        byte[] loadContent() {
          final Snippet snippet = ((SnippetContainer)getElement()).getSnippet();
          String extract = snippet.getExtract();
          // Same null rule again: an absent extract gives an empty file.
          if (extract != null) {
            return ExportUtil.toByteArray(extract, false);
          }
          return ExportUtil.EMPTY_BYTE_ARRAY;
        }

        @Override
        public String getName() {
          return EXTRACT_FILE_NAME;
        }

        @Override
        String calculateMimeType() {
          return ExportUtil.getTextMimeType();
        }
      });

      return files;
    }

    return Collections.emptyList();
  }

  @Override
  public boolean isExporterFrom(ExportContext context, IDProvider element, FileInfo fileInfo) {
    // Only containers match; for them the file name must equal one of the three names exactly,
    // case included, since String.equals is used.
    if (element instanceof SnippetContainer) {
      String name = fileInfo.getName();
      return name.equals(THUMB_FILE_NAME)
          || name.equals(HEADER_FILE_NAME)
          || name.equals(EXTRACT_FILE_NAME);
    }

    return false;
  }
}
