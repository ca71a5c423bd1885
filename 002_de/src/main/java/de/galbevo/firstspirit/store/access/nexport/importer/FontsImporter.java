/*
 * Imports the TrueType fonts from the global export's "Fonts" directory. It registers each font
 * with the server font manager if it is missing, and then records the font name in the project's
 * "Fonts" custom properties. An already registered font is not loaded again, but it is still added
 * to the project properties.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.admin.FontAlreadyExistsException;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.manager.FontManager;
import de.galbevo.firstspirit.server.fontmanagement.CMSFont;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileHandleProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Importer for project wide fonts.
 */
public class FontsImporter extends AbstractGlobalImporter {
  public FontsImporter() {
    super(ExportUtil.GlobalExport.FONTS);
  }

  @Override
  public void importFiles(final BaseImportContext context,
                          final FileHandleProvider fileHandleProvider) throws IOException {
    final Project project = context.getProject();
    final FileHandle dir = fileHandleProvider.getFileHandle("Fonts", false);
    // A missing or nonexistent Fonts directory simply means no fonts to import.
    if (dir != null && dir.exists()) {
      final FontManager fontManager = context.getManager(FontManager.class);
      for (final FileHandle file : dir.listFiles()) {
        String name = file.getName();
        // Only names ending in lowercase ".ttf" are handled. The extension is removed to form the
        // font name, so "Title.ttf" becomes "Title".
        if (name.endsWith(".ttf")) {
          final int i = name.lastIndexOf('.');
          if (i != -1) {
            name = name.substring(0, i);
            // A FontAlreadyExistsException can only arise if the font appears between this lookup
            // and addFont. It is rethrown as IllegalStateException.
            final CMSFont font = fontManager.getCMSFont(name);
            if (font == null) {
              try {
                fontManager.addFont(name, file.load());
              } catch (FontAlreadyExistsException e) {
                throw new IllegalStateException(e);
              }
            }
            boolean changed = false;
            // The existing map is extended, or a new one is created when the project has none. New
            // names get an empty value.
            Map<String, String> projectFonts = project.getCustomProperties("Fonts");
            if (projectFonts == null) {
              projectFonts = new HashMap<String, String>();
            }
            if (!projectFonts.containsKey(name)) {
              projectFonts.put(name, "");
              changed = true;
            }
            // The properties are written back only when a name was added, so fonts that are
            // already listed cause no property update.
            if (changed) {
              project.setCustomProperties("Fonts", projectFonts);
            }
          }
        }
      }
    }
  }
}
