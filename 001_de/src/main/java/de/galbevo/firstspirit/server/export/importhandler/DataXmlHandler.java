/*
 * Copies DataXML files from the export into repository storage during transfer, while analysis
 * does nothing. Accepted entries under dataxmlstore/ or release/dataxmlstore/ are written only if
 * they end in .data.xml. The number in each file's name is mapped to a new id through the context.
 * The file's storage type comes from the dataXmlTypes map that GlobalStoreHandler fills during
 * analysis, with plain DATA_XML as the fallback.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * <p>The import handler for the DataXML files and the release DataXML files.</p>
 */
public class DataXmlHandler
    implements ImportEntryHandler {

    public static final String DATA_XML_DIR = "dataxmlstore/";
    public static final String RELEASE_DIR = "release/";
    public static final String FILENAME_SUFFIX = ".data.xml";

    public boolean accept(final String entryName) {
        return entryName.startsWith(DATA_XML_DIR)
            || entryName.startsWith(RELEASE_DIR + DATA_XML_DIR);
    }

    public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
        // do nothing
    }

    public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {
        if(entryName.endsWith(FILENAME_SUFFIX)) {
            @SuppressWarnings("unchecked")
            Map<Long, Type> dataXmlTypes = (Map<Long, Type>)context.getAttribute("dataXmlTypes");
            @SuppressWarnings("unchecked")
            Set<Long> savedSchemaData = (Set<Long>)context.getAttribute("savedSchemaData");

            // Any entry name containing "release/" goes to the release revision; all others go to
            // the current one.
            RevisionImpl revision = (entryName.contains(RELEASE_DIR) ? context.getReleaseRevision() : context.getCurrentRevision()).getStorageRevision();
            // The old id is the part of the name between the last slash and the suffix, e.g.
            // "release/dataxmlstore/123.data.xml" gives 123.
            long oldId = Long.parseLong(entryName.substring(entryName.lastIndexOf("/") + 1, entryName.length() - FILENAME_SUFFIX.length()));
            if(savedSchemaData != null && savedSchemaData.contains(oldId)) {
                // DataXML file is already saved - no need to re-import
                return;
            }
            // dataXmlTypes is read without a null check, so it must already be in the context.
            Type type = dataXmlTypes.get(oldId);
            if(type == null) {
                type = Types.DATA_XML;
            }
            try {
                context.setStatus("Importing " + entryName, false);
                long newId = context.getNewId(oldId);
                // The file is created or looked up for the new id in the chosen revision, then
                // filled with the entry's bytes using the declared length.
                File file = context.getManager(ServerRepositoryManager.class).getCreateFile(
                    context.getProject().getID(),
                    revision, type, newId);
                context.getManager(ServerRepositoryManager.class).setContent(
                    context.getProject().getID(),
                    file,
                    streamContent.getLength(),
                    streamContent.getInputStream());
            }
            catch(IOException e) {
                context.log("Error importing DataXML - " + e, e, true);
            }
        }
    }
}
