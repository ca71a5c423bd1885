/*
 * Reads fs-database.conf or content.ini as a Java properties file during analysis and keeps it in
 * the context; transfer does nothing.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * <p>The import handler for the fs-database.conf and content.ini files.</p>
 */
public class ContentIniHandler
    implements ImportEntryHandler {

    public boolean accept(final String entryName) {
        return entryName.equals("fs-database.conf") || entryName.equals("content.ini");
    }

    public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
        try {
            Properties properties = new Properties();
            properties.load(inputStream);
            // Both accepted names are stored under the same key, so whichever is analysed later
            // replaces the other.
            context.setAttribute("fs-database.conf", properties);
            // Logs "null" as the layer list when the DATABASES key is absent.
            context.log("Database layers: " + properties.getProperty("DATABASES"));
        }
        catch(IOException e) {
            context.log("Error parsing fs-database.conf - " + e, e, true);
        }
    }

    public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {
        // nothing to do
    }
}
