/*
 * Writes each file below "properties/" into the project's repository during transfer. analyse does
 * nothing. The path after the prefix is split at its last slash: the directory part, with '$'
 * turned into '/', names the repository Type, and the file name must contain '_'. Each file gets
 * its own revision, filled with content converted by the type's RepositoryFileImporter and then
 * committed. For TASK_INDEX files the content is also parsed into the "TASK_INDEX" attribute.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.RepositoryFileImporter;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;

/**
 * Import handler for export file entries in the "properties/" subdirectory.
 */
public class PropertiesHandler implements ImportEntryHandler {
    public static final String ENTRY_PREFIX = "properties/";

    public boolean accept(String entryName) {
        // Directory entries, which end with '/', are not accepted.
        return entryName.startsWith(ENTRY_PREFIX) && !entryName.endsWith("/");
    }

    public void analyse(ImportContext context, String entryName, InputStream inputStream) {
    }

    public void transfer(ImportContext context, String entryName, StreamContent streamContent) {
        if(entryName.startsWith(ENTRY_PREFIX)) {
            ServerRepositoryManager repositoryManager = context.getManager(ServerRepositoryManager.class);
            long projectId = context.getProject().getID();
            // For example, "properties/a$b/x_1" leaves "a$b/x_1". That gives the type "a/b" and
            // the name "x_1", which passes because it contains '_'.
            String name = entryName.substring(ENTRY_PREFIX.length());
            Type type;
            int index = name.lastIndexOf('/');
            if(index != -1) {
                type = Type.createType(name.substring(0, index).replace('$', '/'));
                name = name.substring(index + 1);
                // Only the presence of '_' is checked. The file is found or created from the
                // imported type and the project id, not from this name.
                index = name.indexOf('_');
                if(index != -1) {
                    context.setStatus("Importing repository file " + entryName, false);
                    try {
                        RevisionImpl revision = repositoryManager.createRevision(0, null, "project import");
                        RepositoryFileImporter importer = ExportUtil.getRepositoryFileImporter(type);
                        File file = repositoryManager.getCreateFile(0, revision.getStorageRevision(), importer.importType(context, -1, type),
                            projectId);

                        // The importer's converted stream is read fully into memory before it is
                        // stored.
                        byte[] bytes = ExportUtil.readStreamContent(importer.importData(context, entryName, null, streamContent));
                        repositoryManager.setContent(0, file, bytes);

                        // The commit comes only after the content is set. An IOException before
                        // this point leaves the revision uncommitted and is logged.
                        repositoryManager.commitRevision(0, revision.getId());

                        // TASK_INDEX content is additionally kept as a context attribute
                        if(type.getStringExtension().equals("TASK_INDEX")) {
                            // The charset comes from the XML bytes themselves, and the parsed
                            // value is expected to be an Integer.
                            String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
                            Integer taskIndexVersion = (Integer)XmlSerializer.fromXml(xml);
                            context.setAttribute("TASK_INDEX", taskIndexVersion);
                        }

                    } catch(IOException e) {
                        context.log("Error importing repository file - " + e, e, true);
                    }
                } else {
                    // File names without '_' are logged and skipped.
                    context.log("Unknown entry name: " + entryName);
                }
            } else {
                // Entries directly under "properties/", with no type directory, are logged and
                // skipped.
                context.log("Unknown entry name: " + entryName);
            }
        }
    }
}
