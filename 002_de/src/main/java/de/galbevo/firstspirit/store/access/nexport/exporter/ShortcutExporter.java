/*
 * Exports the key stroke bound to a Script or Workflow element as Shortcut.txt, looking the
 * shortcut up through ShortcutManager by project id and element id; elements without a shortcut
 * produce no file. isExporterFrom claims that file name for the same two element types.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.client.Shortcut;
import de.galbevo.firstspirit.manager.ShortcutManager;
import de.galbevo.firstspirit.store.access.nexport.DelegatingElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileInfo;

import java.util.Collections;
import java.util.List;

/**
 * Exporter für die Elemente vom den Typen {@link de.galbevo.firstspirit.access.store.templatestore.Script}
 * und {@link Workflow}.
 *
 * &lt;p&gt;Erstellt werden diese Dateien:&lt;/p&gt;
 * &lt;ul&gt;
 * &lt;li&gt;Die Tastenkombination für den Aufruf.&lt;/li&gt;&lt;/ul&gt;
 */
public class ShortcutExporter implements DelegatingElementExporter {
  public static final String FILE_NAME = "Shortcut.txt";

  @Override
  public List<? extends ExportFileInfo> exportFiles(final ExportContext context, IDProvider element) {
    if (element instanceof Script || element instanceof Workflow) {
      ShortcutManager shortcutManager = context.getManager(ShortcutManager.class);
      // The shortcut is fetched once here and captured by the anonymous file info, so loadContent
      // writes the key stroke of the shortcut found at this point.
      final Shortcut shortcut = shortcutManager.getShortcut(context.getProject().getId(), element.getId());
      // A missing shortcut falls through to the empty list below rather than giving an empty file.
      if (shortcut != null) {
        ExportFileInfo fileInfo = new ByteArrayFileInfo<IDProvider>(element, false) {
          @Override
          byte[] loadContent() {
            return ExportUtil.toByteArray(shortcut.getKeyStroke().toString(), false);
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

  @Override
  public boolean isExporterFrom(ExportContext context, IDProvider element, FileInfo fileInfo) {
    // Unlike exportFiles, this check does not consult ShortcutManager, so a Shortcut.txt under a
    // Script or Workflow is claimed whether or not a shortcut currently exists.
    if (!(element instanceof Script) && !(element instanceof Workflow)) {
      return false;
    }
    return fileInfo.getName().equals(FILE_NAME);
  }
}
