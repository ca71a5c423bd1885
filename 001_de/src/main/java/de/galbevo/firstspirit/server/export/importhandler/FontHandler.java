/*
 * Installs fonts from the fonts/ directory of the export during analysis, using the file name
 * without its extension as the font name; transfer does nothing. A font is added through the
 * FontManager only if no font of that name is installed. Otherwise only a warning status is set.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.firstspirit.access.admin.FontAlreadyExistsException;
import de.galbevo.firstspirit.manager.FontManager;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.server.fontmanagement.CMSFont;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>The import handler for the fonts in the fonts directory.</p>
 */
public class FontHandler
    implements ImportEntryHandler {

    public boolean accept(final String entryName) {
        return entryName.startsWith("fonts/");
    }

    public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
        FontManager fontManager = (FontManager)context.getManager("FontManager");

        // font name
        int i = entryName.indexOf("/");
        // Everything after the first slash is kept, e.g. "fonts/Arial.ttf" gives "Arial.ttf" and
        // then the font name "Arial", while a nested "fonts/sub/x.ttf" gives "sub/x".
        String fileName = entryName.substring(i + 1);
        i = fileName.lastIndexOf('.');
        // Names without a dot are skipped entirely.
        if(i != -1) {
            String fontName = fileName.substring(0, i);
            // is font already installed ?
            CMSFont font = fontManager.getCMSFont(fontName);
            if(font == null) {
                context.setStatus("Importing font '" + fontName + "'");
                try {
                    fontManager.addFont(fontName, inputStream);
                }
                catch(FontAlreadyExistsException e) {
                    // A duplicate reported by addFont is handled like an installed font: it gets a
                    // warning status, not a log entry.
                    context.setStatus("Warning: Font '" + fontName + "' already exists!");
                }
                catch(IOException e) {
                    context.log("Error importing font '" + fontName + "' - " + e, e, true);
                }
            }
            else {
                context.setStatus("Warning: Font '" + fontName + "' already exists!");
            }
        }
    }

    public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {
        // do nothing
    }

}
