/*
 * Exports a Script element as a single text file, ViewScript.txt, holding its view script, and
 * claims that file name back for Script elements through isExporterFrom.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.store.access.nexport.DelegatingElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileInfo;

import java.util.Collections;
import java.util.List;

/**
 * Exporter für die Elemente vom Typ {@link de.galbevo.firstspirit.access.store.templatestore.Script}.
 *
 * &lt;p&gt;Erstellt werden diese Dateien:&lt;/p&gt;
 * &lt;ul&gt;
 * &lt;li&gt;Das ViewScript selbst.&lt;/li&gt;&lt;/ul&gt;
 */
public class ScriptExporter implements DelegatingElementExporter {
  public static final String FILE_NAME = "ViewScript.txt";

  @Override
  public List<? extends ExportFileInfo> exportFiles(ExportContext context, IDProvider element) {
    if (element instanceof Script) {
      // The view script is read inside loadContent, not here while the file list is built.
      ExportFileInfo fileInfo = new ByteArrayFileInfo<Script>((Script) element, false) {
        @Override
        byte[] loadContent() {
          final String script = getElement().getViewScript();
          return ExportUtil.toByteArray(script, false);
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

    // Any element that is not a Script yields no files rather than an error.
    return Collections.emptyList();
  }

  @Override
  public boolean isExporterFrom(ExportContext context, IDProvider element, FileInfo fileInfo) {
    // Matches purely by element type and file name, so any Script file called ViewScript.txt is
    // attributed to this exporter.
    return element instanceof Script && fileInfo.getName().equals(FILE_NAME);
  }
}
